/* Stand-in for the chart library (not served by any registry here): holds only the members this app calls. */
package com.github.mikephil.charting.listener;

/** Holds the kinds of gesture a chart reports to its OnChartGestureListener. */
public class ChartTouchListener {

    public enum ChartGesture { NONE, DRAG, SINGLE_TAP }
}
