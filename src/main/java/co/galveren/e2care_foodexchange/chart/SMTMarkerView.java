/*
 * Tooltip shown when a chart point is highlighted. It looks up the highlighted data set by index,
 * picks a localized caption from that set's label, and writes the caption and the value into the
 * layout's text view. The data set list passed to the constructor must be in the same order as the
 * chart's data, because the highlight's data set index is used directly on it. Placement flips
 * with the touch position so the marker stays inside the chart.
 */
package co.galveren.e2care_foodexchange.chart;

import android.content.Context;
import android.widget.TextView;

import co.galveren.e2care_foodexchange.R;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SMTMarkerView extends MarkerView{

    /**
     * Text view found in the given layout; the layout must contain R.id.tvContent, otherwise this
     * is null and refreshContent fails.
     */
    private TextView tvContent;
    private Context mContext;
    private Chart mChart;
    /**
     * Looked up by the highlight's data set index to find the label of the touched line.
     */
    private ArrayList<ILineDataSet> mDataSets;
    private int mTargetDatasetIndex;
    /**
     * Two-decimal format for measured values; 68 becomes "68.00" and, because the integer part is
     * optional, 0.5 becomes ".50".
     */
    private DecimalFormat mDf = new DecimalFormat("#.00");


    public SMTMarkerView(Context context, int layoutResource, ArrayList<ILineDataSet> set, Chart chart) {
        super(context, layoutResource);
        mContext = context;
        mDataSets = set;
        mChart = chart;
        tvContent = (TextView) findViewById(R.id.tvContent);
        // this marker view only displays a text
    }


    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // An index outside mDataSets throws IndexOutOfBoundsException.
        int datasetIndex = highlight.getDataSetIndex();
        String datasetName = mDataSets.get(datasetIndex).getLabel();

        // The label decides both the caption and the number style; a label not listed leaves the
        // text from the previous highlight unchanged.
        switch(datasetName){
            case "target_weight":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_target_weight) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "current_weight":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_current_weight) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "current_waist":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_current_waist) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "male_waist":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_male_waist) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "female_waist":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_female_waist) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "current_fat":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_current_fat) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "current_bmi":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_current_bmi) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "current_exe_time":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_current_exe_time) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "target_exe_time":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_target_exe_time) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "low_glucose":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_low_glucose) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "high_glucose":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_high_glucose) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "normal_glucose_low":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_normal_glucose_low) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "normal_glucose_high":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_normal_glucose_high) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "before_meal":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_before_meal) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "after_meal":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_after_meal) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "upper_pressure":{
                // Blood pressure and emotion values are cast to int, which truncates, so 120.7
                // shows as 120.
                tvContent.setText(mContext.getResources().getString(R.string.marker_upper_bp) + " = " + String.valueOf((int)e.getY()));
                break;
            }
            case "lower_pressure":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_lower_bp) + " = " + String.valueOf((int)e.getY()));
                break;
            }
            case "upper_bp_limit":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_upper_bp_limit) + " = " + String.valueOf((int)e.getY()));
                break;
            }
            case "lower_bp_limit":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_lower_bp_limit) + " = " + String.valueOf((int)e.getY()));
                break;
            }
            case "emotion_indicator":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_emotion) + " = " + String.valueOf((int)e.getY()));
                break;
            }
            case "emotion_limit":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_emotion_limit) + " = " + String.valueOf((int)e.getY()));
                break;
            }
            case "current_temp":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_current_temp) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "current_calorie":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_current_calorie) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
            case "current_carbon":{
                tvContent.setText(mContext.getResources().getString(R.string.marker_current_carbon) + " = " + String.valueOf(mDf.format(e.getY())));
                break;
            }
        }

        // Called after the text is set, so the base class handles the view with its new content.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffsetForDrawingAtPoint(float xpos, float ypos) {

        // Points in the left half, using integer half width, get the marker drawn to their right;
        // with a 1000 px chart, xpos 500 keeps offset 0.
        if(xpos <= mChart.getWidth() / 2) {
            return new MPPointF(0, 0);
        }

        // In the right half the marker shifts left by its own width so that it ends at the point;
        // a 200 px marker at xpos 600 spans 400 to 600.
        return new MPPointF(-getWidth(), 0);
    }


}
