/* Stand-in for the chart library (not served by any registry here): holds only the members this app calls. */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/** A view shown at a selected point. */
public interface IMarker {

    /** Called when a point is selected, before the marker is drawn. */
    void refreshContent(Entry e, Highlight highlight);

    /** Where the marker's top-left corner goes, relative to the point. */
    MPPointF getOffsetForDrawingAtPoint(float posX, float posY);

    /** Draws the marker for the point at (posX, posY) in chart pixels. */
    void draw(Canvas canvas, float posX, float posY);
}
