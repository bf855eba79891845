/*
 * Draws a fat line chart covering the chart's start-to-end date range from a JSON string whose
 * keys are "yyyy-MM-dd" dates. For each day it reads the "fat" value of that date's first event
 * and places it at x = day offset from the start date. Consecutive days with data are joined into
 * one LineDataSet, and a day without data closes the current run, so gaps break the line. After
 * the loop it configures the axes and marker and replaces the chart's data.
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

public class FatChartProcessor {
    private String mLoginID = null;
    private String mLoginToken = null;

    public FatChartProcessor(){
    }

    /**
     * Requires the chart's start and end dates in "yyyy-MM-dd". If either fails to parse, the
     * method returns before touching the chart. If the JSON or a value fails, it shows a toast and
     * returns without replacing the chart data.
     */
    public static void drawChart(SMTLineChart chart, String jObjectStr){
        SimpleDateFormat simpleDateFormatYMD = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US);
        DecimalFormat df2 = new DecimalFormat("#.##");

        int day;

        ArrayList<Entry> yCurrentFat = new ArrayList<>();
        // True while a run of consecutive days is being filled. When false, the next value starts
        // a fresh list, because any earlier list already belongs to a dataset in dataSets.
        boolean hasCurrentFatIncluded = false;
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        // prepare date of start and end date
        Calendar currentDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        long diff = 0;
        int dayCount = 0;
        try {
            Date firstDate = simpleDateFormatYMD.parse(chart.getStartDate());
            currentDate.setTime(firstDate);

            Date lastDate = simpleDateFormatYMD.parse(chart.getEndDate());
            endDate.setTime(lastDate);

            diff = lastDate.getTime() - firstDate.getTime();
            // The range is inclusive of both ends, and the difference is rounded to whole days.
            // For example, 2017-02-22 to 2017-02-28 is 6 days apart, so 7 points.
            dayCount = (int) Math.round(diff / (24 * 60 * 60 * 1000.0)) + 1;
        }
        catch (Exception e){
            e.printStackTrace();
            return;
        }

        // get fat values
        try {
            JSONObject jObjectData = new JSONObject(jObjectStr);
            // real events in the range date
            if (jObjectData.has("all_events")){
                // "all_events" is handed to the chart before the day loop. It is not a date, so no
                // day ever looks it up.
                chart.fetchEvents(jObjectData.getJSONArray("all_events"));
            }

            for (day = 0; day < dayCount; day++) {
                String date = simpleDateFormatYMD.format(currentDate.getTime()); // 2017-02-22

                // A missing key or a JSON null counts as a day without data and ends the open run.
                if (jObjectData.has(date) && !jObjectData.isNull(date)){
                    JSONArray dateEvents = jObjectData.getJSONArray(date);
                    // Only the first event of a day is charted. An empty array throws here, and
                    // control lands in the catch below.
                    JSONObject firstEvent = dateEvents.getJSONObject(0);

                    float fat = Float.parseFloat(firstEvent.getString("fat"));
                    if (!hasCurrentFatIncluded){
                        // A new list is required so that points are not appended to a list already
                        // wrapped by a closed dataset.
                        yCurrentFat = new ArrayList<>();
                        hasCurrentFatIncluded = true;
                    }
                    yCurrentFat.add(new Entry(day, fat));

                }
                else {
                    // Example: days 0 and 1 have data, day 2 has none, day 3 has data. This branch
                    // emits a dataset for [0,1], and later [3] becomes a second dataset.
                    if (hasCurrentFatIncluded && !yCurrentFat.isEmpty()){
                        LineDataSet lineDataSet = new LineDataSet(yCurrentFat,
                                "current_fat");

                        lineDataSet.setColor(ContextCompat.getColor(chart.getActivity(),
                                R.color.fat_current_line));
                        lineDataSet.setLineWidth(2.0f);
                        lineDataSet.setCircleColor(ContextCompat.getColor(chart.getActivity(),
                                R.color.fat_current_line));
                        lineDataSet.setCircleRadius(3.0f);
                        lineDataSet.setDrawCircleHole(true);
                        lineDataSet.setDrawValues(false);

                        dataSets.add(lineDataSet);

                        hasCurrentFatIncluded = false;
                    }

                }


                // Keeps the calendar in step with the day index, so the next iteration formats the
                // next date key.
                currentDate.add(Calendar.DATE, 1);
            } // end for


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(chart.getActivity(), "Internal error",
                    Toast.LENGTH_LONG).show();
            return;
        }

        //------END OF LOOP-------//

        if (hasCurrentFatIncluded && !yCurrentFat.isEmpty()){
            LineDataSet lineDataSet = new LineDataSet(yCurrentFat,
                    "current_fat");

            lineDataSet.setColor(ContextCompat.getColor(chart.getActivity(), R.color.fat_current_line));
            lineDataSet.setLineWidth(2.0f);
            lineDataSet.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.fat_current_line));
            lineDataSet.setCircleRadius(3.0f);
            lineDataSet.setDrawCircleHole(true);
            lineDataSet.setDrawValues(false);

            dataSets.add(lineDataSet);
        }

        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(new DayAxisValueFormatter(chart));
        xAxis.setGranularity(1.0f);
        xAxis.setLabelRotationAngle(90f);
        xAxis.setAxisMinValue(0f);
        // The axis spans every day even when it has no entry. For example, a 7-day range gives x
        // from 0 to 6, with 7 labels.
        xAxis.setAxisMaxValue(dayCount - 1);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(dayCount);

        YAxis leftYAxis = chart.getAxisLeft();
        leftYAxis.setAxisMinValue(0f);

        YAxis rightYAxis = chart.getAxisRight();
        rightYAxis.setEnabled(false);

        chart.setDrawBorders(true);

        // With no data, an invisible dataset of dayCount points at y=10 still covers the whole x
        // range, and the marker is removed.
        if (dataSets.isEmpty()){
            ArrayList<Entry> yDummy = new ArrayList<>();
            for (day = 0; day < dayCount; day++){
                yDummy.add(new Entry(day, 10.0f));
            }
            LineDataSet lineDataSet = new LineDataSet(yDummy, "default");
            lineDataSet.setVisible(false);

            lineDataSet.setDrawValues(false);
            dataSets.add(lineDataSet);

            chart.setMarker(null);
        }
        else {
            SMTMarkerView mv = new SMTMarkerView(chart.getActivity(), R.layout.custom_marker_view2, dataSets, chart);
            chart.setMarker(mv);
        }

        // create a data object with the datasets
        LineData lineData = new LineData(dataSets);

        // set data
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            // Old values are cleared before the new LineData replaces them.
            chart.clearValues();
        }
        chart.setData(lineData);

        chart.animateX(1000);
    }
}
