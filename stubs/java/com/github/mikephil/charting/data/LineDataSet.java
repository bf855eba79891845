/* Stand-in for the chart library (not served by any registry here): holds only the members this app calls. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A list of entries drawn as one polyline, with its label and look. Sizes are in dp. */
public class LineDataSet implements ILineDataSet {

    private final List<Entry> mEntries;
    private final String mLabel;
    /**
     * Gray is this stub's default line colour; the real library starts each data set with a light
     * blue.
     */
    private int mColor = Color.GRAY;
    private float mLineWidth = 1f;
    private int mCircleColor = Color.GRAY;
    private float mCircleRadius = 4f;
    private boolean mDrawCircles = true;
    private boolean mDrawCircleHole = true;
    private boolean mDrawValues = true;
    private boolean mVisible = true;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public void setColor(int color) { mColor = color; }
    /**
     * Stores the width as given; the real library caps it at 10 dp and keeps it in pixels.
     */
    public void setLineWidth(float width) { mLineWidth = width; }
    public void setCircleColor(int color) { mCircleColor = color; }
    public void setCircleRadius(float radius) { mCircleRadius = radius; }
    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }
    public void setDrawCircleHole(boolean enabled) { mDrawCircleHole = enabled; }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public void setVisible(boolean visible) { mVisible = visible; }
    @Override
    public String getLabel() { return mLabel; }
    @Override
    public List<Entry> getEntries() { return mEntries; }
    @Override
    public boolean isVisible() { return mVisible; }
    @Override
    public int getColor() { return mColor; }
    @Override
    public float getLineWidth() { return mLineWidth; }
    @Override
    public int getCircleColor() { return mCircleColor; }
    @Override
    public float getCircleRadius() { return mCircleRadius; }
    @Override
    public boolean isDrawCirclesEnabled() { return mDrawCircles; }
    @Override
    public boolean isDrawCircleHoleEnabled() { return mDrawCircleHole; }
    @Override
    public boolean isDrawValuesEnabled() { return mDrawValues; }
}
