/*
 * Charts daily exercise totals and, when any day supplies a ref value, a flat target line at that
 * value across the whole range. Each day from start to end inclusive is looked up by its date key.
 * A present day adds a point at its day index, and an absent or null day closes the current run,
 * which splits the line. The target uses the ref of the last day that had one and applies it to
 * every day, including earlier ones. Axis setup, the marker choice and the placeholder follow.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ExerciseChartProcessor {


    //TODO: Remove below useless properties
    private String mLoginID, mLoginToken;

    public static void drawChart(SMTLineChart chart, final String rsp_str) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        DecimalFormat df = new DecimalFormat("#.##");

        ArrayList<Entry> exercisePoints = new ArrayList<>();
        ArrayList<Entry> targetPoints = new ArrayList<>();

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        Calendar current = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        long dayDiff;

        try {
            Date startDate = dateFormat.parse(chart.getStartDate());
            current.setTime(startDate);
            Date endDate = dateFormat.parse(chart.getEndDate());
            end.setTime(endDate);
            // Rounding keeps the day count whole across a daylight-saving change, where the span
            // is 23 or 25 hours.
            dayDiff = Math.round((endDate.getTime() - startDate.getTime()) / 86400000.0);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        int dayCount = (int) dayDiff + 1;

        // True while exercisePoints is an open run; false once it has been handed to a data set.
        boolean runOpen = true;
        // These are set together whenever a day carries a non-null ref. A later day's ref
        // overwrites an earlier one, so the last value wins.
        boolean draw_limit_line = false;
        float exercise_ref = 0.0f;

        try {
            final JSONObject rspJson = new JSONObject(rsp_str);
            if(rspJson.has("all_events")){
                chart.fetchEvents(rspJson.getJSONArray("all_events"));
            }

            for (int i = 0; i < dayCount; i++) {

                String variance_date = dateFormat.format(current.getTime());

                if (!rspJson.has(variance_date) || rspJson.isNull(variance_date)) {
                    if (runOpen) {
                        if (!exercisePoints.isEmpty()) {
                            LineDataSet tmpset = new LineDataSet(exercisePoints, "current_exe_time");
                            tmpset.setColor(ContextCompat.getColor(chart.getActivity(), R.color.exercise_current_line));
                            tmpset.setLineWidth(2f);
                            tmpset.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.exercise_current_line));
                            tmpset.setCircleRadius(3f);
                            tmpset.setDrawCircleHole(true);
                            tmpset.setDrawValues(false);
                            dataSets.add(tmpset);
                            runOpen = false;
                        }
                    }

                } else {

                    // Every present day must carry total. A missing key or a non-numeric value
                    // throws, and the whole chart falls into the catch below.
                    float nowValue = Float.valueOf(rspJson.getJSONArray(variance_date).getJSONObject(0).getString("total"));


                    if (!runOpen) {
                        // A new list is needed because the previous run's list is already held by
                        // a data set.
                        exercisePoints = new ArrayList<>();
                        runOpen = true;
                    }


                    // ref is optional per day, and days without it leave the earlier value in
                    // place.
                    if (rspJson.getJSONArray(variance_date).getJSONObject(0).has("ref")
                            && !rspJson.getJSONArray(variance_date).getJSONObject(0).isNull("ref")) {

                        exercise_ref = Float.parseFloat(rspJson.getJSONArray(variance_date).getJSONObject(0).getString("ref"));
                        draw_limit_line = true;

                    }

                    // x is the day index, so values on days 0, 1 and 4 give one set at x 0–1 and a
                    // second at x 4.
                    exercisePoints.add(new Entry(i, nowValue));

                }

                current.add(Calendar.DAY_OF_MONTH, 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(chart.getActivity(), "Internal error", Toast.LENGTH_LONG).show();
            return;
        }

        // Closes a run that was still open when the loop ended.
        if (runOpen) {

            if (!exercisePoints.isEmpty()) {
                LineDataSet tmpset = new LineDataSet(exercisePoints, "current_exe_time");
                tmpset.setColor(ContextCompat.getColor(chart.getActivity(), R.color.exercise_current_line));
                tmpset.setLineWidth(2f);
                tmpset.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.exercise_current_line));
                tmpset.setCircleRadius(3f);
                tmpset.setDrawCircleHole(true);
                tmpset.setDrawValues(false);
                dataSets.add(tmpset);

            }
        }

        if(draw_limit_line){

            // The target covers every day from 0 to dayCount-1, not only the days that had data.
            for (int i = 0; i < dayCount; i++) {
                targetPoints.add(new Entry(i, exercise_ref));
            }

            LineDataSet tmpset = new LineDataSet(targetPoints, "target_exe_time");
            tmpset.setColor(ContextCompat.getColor(chart.getActivity(), R.color.exercise_target_line));
            tmpset.setLineWidth(1f);
            tmpset.setDrawCircleHole(false);
            tmpset.setDrawCircles(false);
            tmpset.setDrawValues(false);
            dataSets.add(tmpset);

        }

        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(new DayAxisValueFormatter(chart));
        xAxis.setGranularity(1f);
        xAxis.setLabelRotationAngle(90f);
        xAxis.setAxisMinValue(0f);
        xAxis.setAxisMaxValue(dayCount - 1f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(dayCount);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinValue(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);  //set invisible y-axis on right side

        chart.setDrawBorders(true);

        // If there are no exercise points and no target, an invisible set of dayCount points at y
        // 10 keeps the x range, and the marker is removed.
        if (dataSets.isEmpty()) {
            ArrayList<Entry> defaultSet = new ArrayList<>();
            for (int i = 0; i < dayCount; i++) {
                defaultSet.add(new Entry(i, 10f));
            }
            LineDataSet tmpset = new LineDataSet(defaultSet, "default");
            tmpset.setVisible(false);
            tmpset.setDrawValues(false);
            dataSets.add(tmpset);
            chart.setMarker(null);
        } else {
            SMTMarkerView markerView = new SMTMarkerView(chart.getActivity(), R.layout.custom_marker_view2, dataSets, chart);
            chart.setMarker(markerView);
        }

        LineData data = new LineData(dataSets);
        // Old values are cleared only when the chart already holds data sets, just before the new
        // data replaces them.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            chart.clearValues();
        }
        chart.setData(data);
        chart.animateX(1000);
    }
}
