/*
 * Charts a daily emotion indicator against an alert limit, for each day from the start date to the
 * end date inclusive. The limit starts from the response's top-level alert_line and is replaced by
 * any day's emotion_alert_line. From the point a limit is known, each day carries the latest limit
 * forward into limitPoints. The indicator is split into runs by missing days, while the limit is a
 * single set covering every day from the first known limit onward. Axes, the marker and the
 * placeholder are set up last.
 */
package co.galveren.e2care_foodexchange.chart;

import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.R;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class EmotionChartProcessor {

    //TODO: Remove below useless properties
    private String mLoginID, mLoginToken;

    public static void drawChart(SMTLineChart chart, final String rsp_str) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));

        ArrayList<Entry> indicatorPoints = new ArrayList<>();
        ArrayList<Entry> limitPoints = new ArrayList<>();
        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();

        Calendar current = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        long dayDiff = 0;
        try {
            Date startDate = dateFormat.parse(chart.getStartDate());
            current.setTime(startDate);
            Date endDate = dateFormat.parse(chart.getEndDate());
            end.setTime(endDate);
            // Rounding keeps the day count whole across a daylight-saving change.
            dayDiff = Math.round((endDate.getTime() - startDate.getTime()) / (86400000.0));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        //fetch actual value, if we don't have today's, just ignore it
        int dayCount = (int) dayDiff + 1;
        // -1 means no limit is known yet. Only values above -1 are plotted, so a limit of -1 or
        // less is treated as absent.
        float currentLimit = -1;

        boolean runOpen = true; //set continue flag

        try {
            final JSONObject rspJson = new JSONObject(rsp_str);
            if(rspJson.has("all_events")){
                chart.fetchEvents(rspJson.getJSONArray("all_events"));
            }

            if (rspJson.has("alert_line") && !rspJson.isNull("alert_line")) {
                // The top-level limit is rounded to two decimals with US symbols. Per-day limits
                // below are parsed as given.
                currentLimit = Float.valueOf(df.format(Double.parseDouble(rspJson.getString("alert_line"))));
            }

            for (int i = 0; i < dayCount; i++) {
                String variance_date = dateFormat.format(current.getTime()); // 每一天的日期格式化成字串

                if (!rspJson.has(variance_date) || rspJson.isNull(variance_date)) { //如果沒有資料

                    if (runOpen) {
                        //Emotion
                        if (!indicatorPoints.isEmpty()) {
                            LineDataSet tmpset = new LineDataSet(indicatorPoints, "emotion_indicator");
                            tmpset.setColor(ContextCompat.getColor(chart.getActivity(), R.color.emotion_current_line));
                            tmpset.setLineWidth(1f);
                            tmpset.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.emotion_current_line));
                            tmpset.setCircleRadius(3f);
                            tmpset.setDrawCircleHole(true);
                            tmpset.setDrawValues(false);
                            lineDataSets.add(tmpset);

                            runOpen = false;
                        }
                    }
                } else { //如果有資料
                    // Only element 0 of the day's array is read.
                    JSONObject variance_json = rspJson.getJSONArray(variance_date).getJSONObject(0);

                    // A per-day limit replaces the current one and stays in effect for later days
                    // until another day sets a new one.
                    if (variance_json.has("emotion_alert_line") && !variance_json.isNull("emotion_alert_line")) {
                        currentLimit = Float.parseFloat(variance_json.getString("emotion_alert_line"));
                    }

                    // A day that is present but has no indicator neither closes nor extends the
                    // run.
                    if (variance_json.has("emotion_indicator") && !variance_json.isNull("emotion_indicator")) {
                        float emoValue = Float.parseFloat(variance_json.getString("emotion_indicator"));

                        if ( !runOpen ){ //如果要延續資料(continue)
                            // A new list is needed because the previous run's list is already held
                            // by a data set.
                            indicatorPoints = new ArrayList<>();

                            runOpen = true;
                        }

                        //Draw indicator value
                        indicatorPoints.add(new Entry(i, emoValue));
                    }
                }
                // This runs for every day, including days with no data. A limit first set on day 2
                // gives limit points at x 2 onward, while a top-level alert_line gives points from
                // x 0.
                if ( currentLimit > -1 ){
                    limitPoints.add(new Entry(i, currentLimit)); // 當Limit線 > -1, 就填入資料去畫
                }

                current.add(Calendar.DAY_OF_MONTH, 1); // 日期+=1，不断的把日期加1
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(chart.getActivity(), "Internal error", Toast.LENGTH_LONG).show();
            return;
        }

        // Closes a run that was still open when the loop ended.
        if( runOpen ){
            //Emotion
            if( !indicatorPoints.isEmpty()){
                LineDataSet tmpset = new LineDataSet(indicatorPoints, "emotion_indicator");
                tmpset.setColor(ContextCompat.getColor(chart.getActivity(), R.color.emotion_current_line));
                tmpset.setLineWidth(1f);
                tmpset.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.emotion_current_line));
                tmpset.setCircleRadius(3f);
                tmpset.setDrawCircleHole(true);
                tmpset.setDrawValues(false);
                lineDataSets.add(tmpset);
            }
        }

        // The limit set is added after the indicator sets, so it comes last in lineDataSets, and
        // it is drawn without circles.
        if ( currentLimit > -1 ){
            // create a dataset and give it a type
            LineDataSet tmpset = new LineDataSet(limitPoints, "emotion_limit");
            tmpset.setColor(ContextCompat.getColor(chart.getActivity(), R.color.emotion_limit_line));
            tmpset.setLineWidth(1f);
            tmpset.setDrawCircleHole(false);
            tmpset.setDrawCircles(false);
            tmpset.setDrawValues(false);
            lineDataSets.add(tmpset);
        }

        // set x-axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(new DayAxisValueFormatter(chart));
        xAxis.setGranularity(1f);
        xAxis.setLabelRotationAngle(90f); //將標籤旋轉x度
        xAxis.setAxisMinValue(0f);
        xAxis.setAxisMaxValue(dayCount-1f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(dayCount);

        // Set y-axis
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinValue(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);  //set invisible y-axis on right side

        chart.setDrawBorders(true);

        // The placeholder is used only when there are neither indicator points nor a limit, and it
        // keeps the x range with dayCount invisible points.
        if(lineDataSets.isEmpty()){
            ArrayList<Entry> defaultSet = new ArrayList<>();
            for ( int i = 0; i < dayCount; i++ ){
                defaultSet.add(new Entry(i, 10f));
            }
            LineDataSet tmpset = new LineDataSet(defaultSet, "default");
            tmpset.setVisible(false);
            tmpset.setDrawValues(false);
            lineDataSets.add(tmpset);
            chart.setMarker(null);
        }
        else{
            SMTMarkerView markerView = new SMTMarkerView(chart.getActivity(), R.layout.custom_marker_view2, lineDataSets, chart);
            chart.setMarker(markerView);
        }

        LineData data = new LineData(lineDataSets);
        // Old values are cleared only when the chart already holds data sets.
        if (chart.getData() != null &&  chart.getData().getDataSetCount() > 0) {
            chart.clearValues();
        }
        chart.setData(data);
        chart.animateX(1000);
    }
}
