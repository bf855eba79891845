/* Stand-in for the chart library (not served by any registry here): holds only the members this app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws each visible data set of its LineData as a polyline with circles. X runs over the X axis
 * minimum/maximum (else the data's); Y runs from 0 (or the left axis minimum) to a rounded
 * maximum over all sets, invisible ones included. A tap selects the nearest visible entry and
 * shows the marker there. There is no zoom, panning, animation or legend.
 */
public class LineChart extends Chart {

    private static final int Y_INTERVALS = 5;

    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private Description mDescription;
    private IMarker mMarker;
    private Highlight mHighlight;
    private OnChartGestureListener mGestureListener;
    private OnChartValueSelectedListener mSelectionListener;

    private boolean mTouchEnabled = true;
    // Kept for the callers; this chart does not zoom or pan.
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private boolean mDrawGridBackground;
    private boolean mDrawBorders;
    /** Extra space in dp: left, top, right, bottom. */
    private final float[] mExtraOffsets = new float[4];

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mNumberFormat = new DecimalFormat("#.##");

    // Layout from the last prepare(): the plot area, the value ranges and the axis labels.
    private final RectF mContent = new RectF();
    private float mXMin, mXMax, mYMin, mYMax, mYStep;
    private final List<Float> mXLabelValues = new ArrayList<>();
    private final List<String> mXLabels = new ArrayList<>();

    private float mDownX, mDownY;
    private boolean mMoved;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    /**
     * In the library these switch dragging, scaling and pinch zoom on and off; in this stub the
     * flags are only stored and nothing reads them.
     */
    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { mScaleEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
        invalidate();
    }

    public Legend getLegend() { return mLegend; }

    /** This chart draws no description; the value is only kept. */
    public void setDescription(Description description) { mDescription = description; }

    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }

    public void setMarker(IMarker marker) {
        mMarker = marker;
        invalidate();
    }

    public void setMarkerView(IMarker marker) { setMarker(marker); }

    public IMarker getMarker() { return mMarker; }

    /** The selected point, or null when nothing is selected. */
    public Highlight[] getHighlighted() {
        return mHighlight == null ? null : new Highlight[]{mHighlight};
    }

    public LineData getData() { return mData; }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public void clearValues() {
        mData = null;
        mHighlight = null;
        invalidate();
    }

    /** There is no zoom to undo, so this only redraws. */
    public void fitScreen() {
        invalidate();
    }

    /** There is no animation: the chart is drawn at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left;
        mExtraOffsets[1] = top;
        mExtraOffsets[2] = right;
        mExtraOffsets[3] = bottom;
        invalidate();
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) { mGestureListener = listener; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { mSelectionListener = listener; }

    /** Null or empty clears the selection; otherwise the first highlight is shown (no listener call). */
    public void highlightValues(Highlight[] highs) {
        mHighlight = null;
        if (highs != null && highs.length > 0 && mData != null
                && highs[0].getDataSetIndex() < mData.getDataSetCount()) {
            Highlight h = highs[0];
            for (Entry e : mData.getDataSets().get(h.getDataSetIndex()).getEntries()) {
                if (e.getX() == h.getX()) {
                    mHighlight = h;
                    if (mMarker != null) {
                        mMarker.refreshContent(e, h);
                    }
                    break;
                }
            }
        }
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float toPixelX(float x) {
        return mContent.left + (x - mXMin) / (mXMax - mXMin) * mContent.width();
    }

    private float toPixelY(float y) {
        return mContent.bottom - (y - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    private String xLabel(float value) {
        return mXAxis.getValueFormatter() != null
                ? mXAxis.getValueFormatter().getFormattedValue(value, mXAxis)
                : mNumberFormat.format(value);
    }

    /** Works out the value ranges, the plot area and the X labels for the current size. */
    private void prepare() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = 0f, yMax = -Float.MAX_VALUE;
        if (mData != null) {
            for (ILineDataSet set : mData.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 1f;
        }
        mXMin = mXAxis.getAxisMin() != null ? mXAxis.getAxisMin() : xMin;
        mXMax = mXAxis.getAxisMax() != null ? mXAxis.getAxisMax() : xMax;
        if (mXMax <= mXMin) {
            mXMax = mXMin + 1f;
        }

        mYMin = mAxisLeft.getAxisMin() != null ? mAxisLeft.getAxisMin() : yMin;
        if (mAxisLeft.getAxisMax() != null && mAxisLeft.getAxisMax() > mYMin) {
            mYMax = mAxisLeft.getAxisMax();
            mYStep = (mYMax - mYMin) / Y_INTERVALS;
        } else {
            // Room above the highest point, then round up to a step of 1, 2 or 5 times a power of 10.
            float span = Math.max(yMax - mYMin, 1f) * 1.1f;
            double raw = span / Y_INTERVALS;
            double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
            double m = raw / magnitude;
            mYStep = (float) ((m <= 1 ? 1 : m <= 2 ? 2 : m <= 5 ? 5 : 10) * magnitude);
            mYMax = mYMin + (float) Math.ceil(span / mYStep) * mYStep;
        }

        float textSize = dp(10f);
        mTextPaint.setTextSize(textSize);
        float yLabelWidth = 0f;
        for (float v = mYMin; v <= mYMax + mYStep / 2; v += mYStep) {
            yLabelWidth = Math.max(yLabelWidth, mTextPaint.measureText(mNumberFormat.format(v)));
        }
        float left = dp(4f + mExtraOffsets[0]) + (mAxisLeft.isEnabled() ? yLabelWidth + dp(4f) : 0f);
        // Half a text height on the right keeps the last (rotated) X label inside the view.
        float right = dp(4f + mExtraOffsets[2]) + textSize / 2 + (mAxisRight.isEnabled() ? yLabelWidth + dp(4f) : 0f);
        float top = dp(4f + mExtraOffsets[1]) + textSize / 2;
        float width = getWidth() - left - right;

        // X labels: labelCount values from the minimum, steps rounded up to the granularity and
        // widened until neighbouring labels no longer overlap.
        float angle = mXAxis.getLabelRotationAngle();
        double rad = Math.toRadians(angle);
        float g = mXAxis.getGranularity();
        float range = mXMax - mXMin;
        float step = range / Math.max(1, mXAxis.getLabelCount() - 1);
        if (g > 0) {
            step = Math.max(g, (float) Math.ceil(step / g - 0.001f) * g);
        }
        float minGap = textSize * 1.2f;
        if (angle == 0) {
            minGap = Math.max(mTextPaint.measureText(xLabel(mXMin)), mTextPaint.measureText(xLabel(mXMax))) + dp(4f);
        }
        while (width > 0 && step * width / range < minGap && step < range) {
            step += g > 0 ? g : step;
        }
        mXLabelValues.clear();
        mXLabels.clear();
        float labelHeight = textSize;
        for (int i = 0; mXMin + i * step <= mXMax + step * 0.001f; i++) {
            float v = mXMin + i * step;
            String label = xLabel(v);
            mXLabelValues.add(v);
            mXLabels.add(label);
            float w = mTextPaint.measureText(label);
            labelHeight = Math.max(labelHeight,
                    (float) (Math.abs(w * Math.sin(rad)) + Math.abs(textSize * Math.cos(rad))));
        }
        float bottom = dp(8f + mExtraOffsets[3]) + labelHeight;
        mContent.set(left, top, getWidth() - right, getHeight() - bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data the library writes its no-data text in the middle of the view; this stub
        // draws nothing at all.
        if (mData == null) {
            return;
        }
        prepare();
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }
        mFillPaint.setStyle(Paint.Style.FILL);
        if (mDrawGridBackground) {
            mFillPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mFillPaint);
        }

        // Data, clipped near the plot area so that circles on its edges stay whole.
        int saved = canvas.save();
        float margin = dp(8f);
        canvas.clipRect(mContent.left - margin, mContent.top - margin, mContent.right + margin, mContent.bottom + margin);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (ILineDataSet set : mData.getDataSets()) {
            if (!set.isVisible() || set.getEntries().isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < set.getEntries().size(); i++) {
                Entry e = set.getEntries().get(i);
                if (i == 0) {
                    path.moveTo(toPixelX(e.getX()), toPixelY(e.getY()));
                } else {
                    path.lineTo(toPixelX(e.getX()), toPixelY(e.getY()));
                }
            }
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, mLinePaint);

            float radius = dp(set.getCircleRadius());
            for (Entry e : set.getEntries()) {
                float px = toPixelX(e.getX());
                float py = toPixelY(e.getY());
                if (set.isDrawCirclesEnabled()) {
                    mFillPaint.setColor(set.getCircleColor());
                    canvas.drawCircle(px, py, radius, mFillPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mFillPaint.setColor(Color.WHITE);
                        canvas.drawCircle(px, py, radius / 2, mFillPaint);
                    }
                }
                if (set.isDrawValuesEnabled()) {
                    mTextPaint.setColor(set.getColor());
                    canvas.drawText(mNumberFormat.format(e.getY()), px, py - radius - dp(2f), mTextPaint);
                }
            }
        }
        canvas.restoreToCount(saved);

        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStrokeWidth(dp(1f));
        if (mDrawBorders) {
            canvas.drawRect(mContent, mLinePaint);
        }

        // Y labels on each enabled side.
        mTextPaint.setColor(Color.DKGRAY);
        float textSize = mTextPaint.getTextSize();
        for (float v = mYMin; v <= mYMax + mYStep / 2; v += mYStep) {
            String label = mNumberFormat.format(v);
            float py = toPixelY(v) + textSize / 3;
            if (mAxisLeft.isEnabled()) {
                mTextPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, mContent.left - dp(4f), py, mTextPaint);
            }
            if (mAxisRight.isEnabled()) {
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, mContent.right + dp(4f), py, mTextPaint);
            }
        }

        // X labels below the plot area, turned by the rotation angle around their tick.
        float angle = mXAxis.getLabelRotationAngle();
        for (int i = 0; mXAxis.isEnabled() && i < mXLabels.size(); i++) {
            float px = toPixelX(mXLabelValues.get(i));
            float py = mContent.bottom + dp(4f);
            if (angle == 0) {
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mXLabels.get(i), px, py + textSize, mTextPaint);
            } else {
                int s = canvas.save();
                canvas.translate(px, py);
                canvas.rotate(angle);
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(mXLabels.get(i), 0, textSize / 3, mTextPaint);
                canvas.restoreToCount(s);
            }
        }

        if (mHighlight != null && mMarker != null) {
            mMarker.draw(canvas, toPixelX(mHighlight.getX()), toPixelY(mHighlight.getY()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (!mTouchEnabled) {
            return super.onTouchEvent(me);
        }
        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = me.getX();
                mDownY = me.getY();
                mMoved = false;
                if (mGestureListener != null) {
                    mGestureListener.onChartGestureStart(me, ChartGesture.NONE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(me.getX() - mDownX, me.getY() - mDownY) > slop) {
                    mMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    selectNearest(me.getX(), me.getY());
                    if (mGestureListener != null) {
                        mGestureListener.onChartSingleTapped(me);
                        mGestureListener.onChartGestureEnd(me, ChartGesture.SINGLE_TAP);
                    }
                } else if (mGestureListener != null) {
                    mGestureListener.onChartGestureEnd(me, ChartGesture.DRAG);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mGestureListener != null) {
                    mGestureListener.onChartGestureEnd(me, mMoved ? ChartGesture.DRAG : ChartGesture.NONE);
                }
                break;
        }
        return true;
    }

    /** Selects the visible entry nearest to the tap, or clears the selection when there is none. */
    private void selectNearest(float x, float y) {
        Entry best = null;
        int bestSet = -1;
        float bestDistance = Float.MAX_VALUE;
        if (mData != null) {
            prepare();
            List<ILineDataSet> sets = mData.getDataSets();
            for (int i = 0; i < sets.size(); i++) {
                if (!sets.get(i).isVisible()) {
                    continue;
                }
                for (Entry e : sets.get(i).getEntries()) {
                    float dx = toPixelX(e.getX()) - x;
                    float dy = toPixelY(e.getY()) - y;
                    if (dx * dx + dy * dy < bestDistance) {
                        bestDistance = dx * dx + dy * dy;
                        best = e;
                        bestSet = i;
                    }
                }
            }
        }
        if (best == null) {
            mHighlight = null;
            if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        } else {
            mHighlight = new Highlight(best.getX(), best.getY(), bestSet);
            if (mSelectionListener != null) {
                mSelectionListener.onValueSelected(best, mHighlight);
            }
            if (mMarker != null) {
                mMarker.refreshContent(best, mHighlight);
            }
        }
        invalidate();
    }
}
