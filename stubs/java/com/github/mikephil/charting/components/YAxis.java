/* Stand-in for the chart library (not served by any registry here): holds only the members this app calls. */
package com.github.mikephil.charting.components;

/** A value axis; everything it needs is in AxisBase. */
public class YAxis extends AxisBase {
}
