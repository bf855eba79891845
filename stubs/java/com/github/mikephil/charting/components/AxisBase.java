/* Stand-in for the chart library (not served by any registry here): holds only the members this app calls. */
package com.github.mikephil.charting.components;

/** What both axes share: on/off and an optional fixed minimum and maximum. */
public class AxisBase {

    private boolean mEnabled = true;
    private Float mMin;
    private Float mMax;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isEnabled() { return mEnabled; }
    public void setAxisMinValue(float min) { mMin = min; }
    public void setAxisMaxValue(float max) { mMax = max; }
    public void resetAxisMaximum() { mMax = null; }

    /** The fixed minimum, or null when the data decides. */
    public Float getAxisMin() { return mMin; }

    /** The fixed maximum, or null when the data decides. */
    public Float getAxisMax() { return mMax; }
}
