/*
 * Builds the weight chart over the chart's date range. An optional target weight from the JSON
 * becomes a flat line across every day index, and each day key found adds its first recorded
 * current weight at that day's index. Readings on consecutive days form one data set and a day
 * without data closes it, so the weight line breaks at gaps. If there are neither readings nor a
 * target, a hidden placeholder set keeps the axes laid out. The axes, a marker and the new
 * LineData are then applied to the chart, replacing any earlier data.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class WeightChartProcessor {

    private String mLoginID;
    private String mLoginToken;

    /**
     * rawJSON must be a JSON object keyed by yyyy-MM-dd day strings, each mapping to an array
     * whose first object carries current_weight as a numeric string. It may also hold
     * target_weight and an all_events array, which is handed to the chart.
     */
    public static void drawChart(SMTLineChart smtLineChart, String rawJSON){
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Fixed symbols so the formatted value can be parsed back with Float.valueOf
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        ArrayList<Entry> valueList = new ArrayList<>();
        ArrayList<Entry> targetList = new ArrayList<>();
        ArrayList<ILineDataSet> weightList = new ArrayList<>();
        long distance = 0;
        Calendar currentDate = Calendar.getInstance();
        Calendar cEndDate = Calendar.getInstance();

        try {
            Date startDate = sdf.parse(smtLineChart.getStartDate());
            currentDate.setTime(startDate);
            Date endDate = sdf.parse(smtLineChart.getEndDate());
            cEndDate.setTime(endDate);
            long diff = endDate.getTime() - startDate.getTime();
            // Rounding to whole days absorbs a daylight-saving hour: 71 hours across three days
            // give 2.96, which rounds to 3, so there are four day indexes, 0 to 3.
            distance = Math.round(diff / (24 * 60 * 60 * 1000.0));
        }catch (Exception e){
            e.printStackTrace();
            // If either date fails to parse, the method returns with the chart untouched.
            return;
        }

        // runOpen is true while valueList is the run being filled. Starting true with an empty
        // list lets the first reading use the initial list.
        boolean runOpen = true;
        // noTarget stays true when no target is given; false means a target line is
        // drawn.
        boolean noTarget = true;

        try{

            int lineMax = (int)distance + 1;
            JSONObject rawData = new JSONObject(rawJSON);
            double targetDouble = 0;
            float targetWeight = 0;

            if(rawData.has("all_events")){
                smtLineChart.fetchEvents(rawData.getJSONArray("all_events"));
            }

            if(rawData.has("target_weight") && !rawData.isNull("target_weight")){
                // The target is read as a string and parsed. A non-numeric value throws, and the
                // catch below turns that into the error toast.
                targetDouble = Double.parseDouble(rawData.getString("target_weight"));
                // This rounds the target to at most two decimals by way of text: 65.456 formats as
                // "65.46" and parses back to 65.46f, while 70.0 formats as "70".
                targetWeight = Float.valueOf(df.format(targetDouble));
                noTarget = false;
            }

            for (int i = 0; i < lineMax; i++) {

                // One target point is added for every day, so the target line spans x 0 to
                // distance at the same x values as the readings.
                if(!noTarget){
                    targetList.add(new Entry(i, targetWeight));
                }

                String keyDate = sdf.format(currentDate.getTime());

                if(rawData.has(keyDate) && !rawData.isNull(keyDate)){

                    JSONArray rawArray = rawData.getJSONArray(keyDate);
                    // Only the first object of a day's array is read. An empty array or a
                    // non-numeric current_weight throws, and the method ends in the catch below.
                    JSONObject jsonObject = rawArray.getJSONObject(0);
                    float dailyWeight = Float.parseFloat(jsonObject.getString("current_weight"));

                    // runOpen false means the last run was already added, so a new run starts
                    // with a fresh list.
                    if(!runOpen){
                        valueList = new ArrayList<>();
                        runOpen = true;
                    }
                    // The x value is the day index. For example, readings on days 0 and 1, none on
                    // day 2 and one on day 3 give two sets, at x 0 to 1 and at x 3.
                    valueList.add(new Entry(i, dailyWeight));

                }else{

                    // An empty day closes the open run as its own data set; later empty days in a
                    // row add nothing more.
                    if (runOpen && !valueList.isEmpty()) {
                        LineDataSet weightPerDay = new LineDataSet(valueList, "current_weight");
                        weightPerDay.setColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.weight_current_line));
                        weightPerDay.setLineWidth(1f);
                        weightPerDay.setCircleColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.weight_current_line));
                        weightPerDay.setCircleRadius(3f);
                        weightPerDay.setDrawCircleHole(true);
                        weightPerDay.setDrawValues(false);
                        weightList.add(weightPerDay);
                        runOpen = false;
                    }
                }

                currentDate.add(Calendar.DAY_OF_MONTH, 1);
            }

        }catch (Exception e){
            e.printStackTrace();
            // On a JSON or number error the toast shows and the method returns before the axes or
            // data change.
            Toast.makeText(smtLineChart.getActivity(), "Internal error", Toast.LENGTH_LONG).show();
            return;
        }

        // The loop closes a run only on an empty day, so a run that reaches the last day is added
        // here.
        if (runOpen && !valueList.isEmpty()) {
            LineDataSet weightPerDay = new LineDataSet(valueList, "current_weight");
            weightPerDay.setColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.weight_current_line));
            weightPerDay.setLineWidth(1f);
            weightPerDay.setCircleColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.weight_current_line));
            weightPerDay.setCircleRadius(3f);
            weightPerDay.setDrawCircleHole(true);
            weightPerDay.setDrawValues(false);
            weightList.add(weightPerDay);
        }

        // The target set comes after the measured runs and is drawn as a plain line without
        // circles.
        if(!noTarget) {
            LineDataSet weightPerTarget = new LineDataSet(targetList, "target_weight");
            weightPerTarget.setColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.weight_target_line));
            weightPerTarget.setLineWidth(1f);
            weightPerTarget.setDrawCircleHole(false);
            weightPerTarget.setDrawCircles(false);
            weightPerTarget.setDrawValues(false);
            weightList.add(weightPerTarget);
        }

        // X-axis setting
        XAxis xAxisValue = smtLineChart.getXAxis();
        xAxisValue.setValueFormatter(new DayAxisValueFormatter(smtLineChart));
        xAxisValue.setGranularity(1f);
        xAxisValue.setLabelRotationAngle(90f);
        xAxisValue.setAxisMinValue(0f);
        // The axis spans 0 to distance with one label per day index, formatted by the
        // DayAxisValueFormatter that was given the chart.
        xAxisValue.setAxisMaxValue(distance + 0f);
        xAxisValue.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxisValue.setLabelCount((int)distance+1);

        // Y-axis setting
        YAxis yLeftAxisValue = smtLineChart.getAxisLeft();
        yLeftAxisValue.setAxisMinValue(0f); // minimum axis value

        // Setting of Y right axis
        YAxis yRightAxisValue = smtLineChart.getAxisRight();
        yRightAxisValue.setEnabled(false);

        // Border of the entire graph
        smtLineChart.setDrawBorders(true);

        // The list is empty only when there were no readings and no target. In that case distance
        // + 1 hidden points at y 10 give the axes data, and the marker is removed.
        if(weightList.isEmpty()){
            ArrayList<Entry> defaultPoints = new ArrayList<>();
            for(int i = 0; i < distance + 1; i++) {
                defaultPoints.add(new Entry(i, 10)) ;
            }
            LineDataSet defaultData = new LineDataSet(defaultPoints, "default");
            defaultData.setVisible(false);
            defaultData.setDrawValues(false);
            weightList.add(defaultData);
            smtLineChart.setMarker(null);
        }else{
            smtLineChart.setMarker(new SMTMarkerView(smtLineChart.getActivity(), R.layout.custom_marker_view2, weightList, smtLineChart));
        }

        LineData lineData = new LineData(weightList);

        // Any existing data sets are cleared before the new LineData is set, and the lines then
        // animate in over 1000 ms.
        if(smtLineChart.getData() != null && smtLineChart.getData().getDataSetCount() > 0){
            smtLineChart.clearValues();
        }

        smtLineChart.setData(lineData);
        smtLineChart.animateX(1000);
    }
}
