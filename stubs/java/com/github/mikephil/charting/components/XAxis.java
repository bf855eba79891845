/* Stand-in for the chart library (not served by any registry here): holds only the members this app calls. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** The horizontal axis and how its labels are made. */
public class XAxis extends AxisBase {

    /** Labels are always drawn below the chart; BOTTOM is the one position. */
    public enum XAxisPosition { BOTTOM }

    private IAxisValueFormatter mFormatter;
    private float mGranularity;
    private float mLabelRotationAngle;
    private int mLabelCount = 6;
    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    public void setValueFormatter(IAxisValueFormatter formatter) { mFormatter = formatter; }
    public IAxisValueFormatter getValueFormatter() { return mFormatter; }
    public void setGranularity(float granularity) { mGranularity = granularity; }
    public float getGranularity() { return mGranularity; }
    public void setLabelRotationAngle(float angle) { mLabelRotationAngle = angle; }
    public float getLabelRotationAngle() { return mLabelRotationAngle; }
    public void setLabelCount(int count) { mLabelCount = count; }
    public int getLabelCount() { return mLabelCount; }
    public void setPosition(XAxisPosition position) { mPosition = position; }
}
