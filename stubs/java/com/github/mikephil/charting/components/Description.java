/* Stand-in for the chart library (not served by any registry here): holds only the members this app calls. */
package com.github.mikephil.charting.components;

/** A chart description. The app only ever passes null, so it carries nothing. */
public class Description {
}
