/* Stand-in for the chart library (not served by any registry here): holds only the members this app calls. */
package com.github.mikephil.charting.components;

/** The chart legend. This chart draws no legend; the flag is only kept. */
public class Legend {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
}
