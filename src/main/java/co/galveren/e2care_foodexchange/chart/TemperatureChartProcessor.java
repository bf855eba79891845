/*
 * Builds the temperature line chart for the date range held by the chart. It reads the range from
 * the chart's start and end dates, then walks each day in order, turning the JSON object keyed by
 * yyyy-MM-dd day strings into readings, one per x position, with one labelled slot for each empty
 * day. Consecutive readings form one data set and an empty day closes it, so the line breaks at
 * gaps. The axes, a marker view and the new LineData are then applied to the same chart, replacing
 * any data it held.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class TemperatureChartProcessor {

    private String mLoginID;
    private String mLoginToken;

    /**
     * rawJSON must be a JSON object in which each day key maps to an array of objects carrying
     * temp_record_value and temp_record_time. An optional all_events array is handed to the chart
     * before any day is read.
     */
    public static void drawChart(final SMTLineChart smtLineChart, String rawJSON){
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DecimalFormat df = new DecimalFormat("#.##");
        ArrayList<Entry> valueList = new ArrayList<>();
        ArrayList<String> xLabels  = new ArrayList<>();
        ArrayList<ILineDataSet> tempList = new ArrayList<>();
        long distance = 0;
        Calendar currentDate = Calendar.getInstance();
        Calendar cEndDate = Calendar.getInstance();

        try {
            Date startDate = sdf.parse(smtLineChart.getStartDate());
            currentDate.setTime(startDate);
            Date endDate = sdf.parse(smtLineChart.getEndDate());
            cEndDate.setTime(endDate);
            long diff = endDate.getTime() - startDate.getTime();
            // Rounding to whole days absorbs a daylight-saving hour: two dates three days apart
            // that measure 71 hours give 2.96, which rounds to 3, so lineMax becomes 4.
            distance = Math.round(diff / (24 * 60 * 60 * 1000.0));
        }catch (Exception e){
            e.printStackTrace();
            // If either date fails to parse, the method returns before touching the chart, so the
            // chart keeps what it showed.
            return;
        }

        // X position shared by readings and empty days. It advances in step with xLabels, so each
        // label index matches its entry.
        int currentPos = 0;
        // runOpen is true while valueList is the run being filled. It starts true with an empty
        // list, so the first reading can use the initial list.
        boolean runOpen = true;
        int lineMax;

        try{

            // The day count is inclusive, so a range with distance 0 still covers one day.
            lineMax = (int)distance + 1;
            JSONObject rawData = new JSONObject(rawJSON);

            if(rawData.has("all_events")){
                smtLineChart.fetchEvents(rawData.getJSONArray("all_events"));
            }

            for (int i = 0; i < lineMax; i++) {

                String keyDate = sdf.format(currentDate.getTime());

                // A key that is missing, null or an empty array counts as an empty day.
                if(rawData.has(keyDate) && !rawData.isNull(keyDate) &&
                        rawData.getJSONArray(keyDate).length() > 0){

                    JSONArray dayData = rawData.getJSONArray(keyDate);

                    // runOpen false means the previous run was already added, so a new run
                    // needs its own list.
                    if(!runOpen){
                        valueList = new ArrayList<>();
                        runOpen = true;
                    }

                    for(int j = 0; j < dayData.length(); j++){
                        // A reading with a null value adds no point and no label and does not
                        // advance currentPos. A day whose readings are all null therefore gets no
                        // slot and, because it skips the else branch, leaves the current run open.
                        if(!dayData.getJSONObject(j).isNull("temp_record_value")){
                            // Float.parseFloat throws on a non-numeric value, and getString throws
                            // if temp_record_time is missing; either case ends in the catch below.
                            valueList.add(new Entry(currentPos, Float.parseFloat(dayData.getJSONObject(j).getString("temp_record_value"))));
                            xLabels.add(keyDate + "(" + dayData.getJSONObject(j).getString("temp_record_time")+")");
                            currentPos++;
                        }
                    }


                }else{

                    // An empty day closes the open run by wrapping its list in a data set. A
                    // second empty day in a row finds runOpen false and adds nothing more.
                    if (runOpen && !valueList.isEmpty()) {
                        LineDataSet tempPerDay = new LineDataSet(valueList, "current_temp");
                        tempPerDay.setColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.temp_current_line));
                        tempPerDay.setLineWidth(2f);
                        tempPerDay.setCircleColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.temp_current_line));
                        tempPerDay.setCircleRadius(3f);
                        tempPerDay.setDrawCircleHole(true);
                        tempPerDay.setDrawValues(false);
                        tempList.add(tempPerDay);
                        runOpen = false;
                    }
                    // An empty day still takes one x slot, labelled with the bare day string, so
                    // gaps show as space on the axis.
                    xLabels.add(keyDate);
                    currentPos++;
                }

                currentDate.add(Calendar.DAY_OF_MONTH, 1);
            }


        }catch (Exception e){
            e.printStackTrace();
            // A JSON or number error shows a toast and returns before any axis or data change, so
            // the chart is not left partly updated.
            Toast.makeText(smtLineChart.getActivity(), "Internal error", Toast.LENGTH_LONG).show();
            return;
        }

        // The loop closes a run only on an empty day, so a run that reaches the last day is added
        // here.
        if (runOpen && !valueList.isEmpty()) {
            LineDataSet tempPerDay = new LineDataSet(valueList, "current_temp");
            tempPerDay.setColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.temp_current_line));
            tempPerDay.setLineWidth(2f);
            tempPerDay.setCircleColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.temp_current_line));
            tempPerDay.setCircleRadius(3f);
            tempPerDay.setDrawCircleHole(true);
            tempPerDay.setDrawValues(false);
            tempList.add(tempPerDay);
        }

        // X-axis setting
        XAxis xAxisValue = smtLineChart.getXAxis();
        xAxisValue.setValueFormatter(new SimpleAxisValueFormatter(xLabels));
        // Granularity 1 together with one label per position keeps the labels on whole x values,
        // and those values are the indexes into xLabels.
        xAxisValue.setGranularity(1f);
        xAxisValue.setLabelRotationAngle(90f);
        xAxisValue.setAxisMinValue(0f);
        // Example: day one with two readings, then an empty day, then one reading gives currentPos 4,
        // labels d1(t1), d1(t2), d2, d3(t), and x from 0 to 3.
        xAxisValue.setAxisMaxValue(currentPos - 1f);
        xAxisValue.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxisValue.setLabelCount(currentPos);

        // Y-axis setting
        YAxis yLeftAxisValue = smtLineChart.getAxisLeft();
        yLeftAxisValue.setAxisMinValue(0f); // minimum axis value

        // Setting of Y right axis
        YAxis yRightAxisValue = smtLineChart.getAxisRight();
        yRightAxisValue.setEnabled(false);

        // Border of the entire graph
        smtLineChart.setDrawBorders(true);

        // With no readings every day is empty, so currentPos equals lineMax and the hidden
        // placeholder at y 10 spans the same x range. It gives the axes data to lay out.
        if(tempList.isEmpty()){
            ArrayList<Entry> defaultPoints = new ArrayList<>();
            for(int i=0; i<lineMax; i++) {
                defaultPoints.add(new Entry(i, 10)) ;
            }
            LineDataSet defaultData = new LineDataSet(defaultPoints, "default");
            defaultData.setVisible(false);
            defaultData.setDrawValues(false);
            tempList.add(defaultData);
            smtLineChart.setMarker(null);
        }else{
            // The marker view receives the same data set list that becomes the chart data.
            smtLineChart.setMarker(new SMTMarkerView(smtLineChart.getActivity(), R.layout.custom_marker_view2, tempList, smtLineChart));
        }

        LineData tempData = new LineData(tempList);

        // Any existing data sets are cleared before the new LineData is set.
        if(smtLineChart.getData() != null && smtLineChart.getData().getDataSetCount() > 0){
            smtLineChart.clearValues();
        }

        smtLineChart.setData(tempData);
        // The new lines draw in along x over 1000 ms.
        smtLineChart.animateX(1000);
    }
}
