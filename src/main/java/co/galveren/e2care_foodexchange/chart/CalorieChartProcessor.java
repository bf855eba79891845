/*
 * Turns a JSON response of per-day calorie totals into a line chart that covers each day from the
 * chart's start date to its end date, inclusive. drawChart parses both dates and steps one
 * calendar day at a time. Each day's total_energy becomes a point whose x is that day's offset
 * from the start. Consecutive days with values form one run, and a day that is absent or null ends
 * the run, so gaps show as breaks between separate data sets. After the loop it sets up the axes,
 * installs either a marker or a hidden placeholder line, and hands the data to the chart.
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

public class CalorieChartProcessor {

    //TODO: Remove below useless properties
    private String mLoginID, mLoginToken;

    /**
     * Returns before any axis or data is set if either date fails to parse. If the response can't
     * be read, it shows a toast and returns at the same point.
     */
    public static void drawChart(SMTLineChart chart, final String rsp_str) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        DecimalFormat df = new DecimalFormat("#.##");

        ArrayList<Entry> caloriePoints = new ArrayList<>();
        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();

        Calendar current = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        int dayDiff = 0;
        try {
            // Dates are parsed with the same yyyy-MM-dd pattern used to build the per-day JSON
            // keys below. The rounding keeps the day count whole when a daylight-saving change
            // makes the span 23 or 25 hours.
            Date startDate = dateFormat.parse(chart.getStartDate());
            current.setTime(startDate);
            Date endDate = dateFormat.parse(chart.getEndDate());
            end.setTime(endDate);
            // Whole days between the two dates; a start and end six days apart give dayDiff = 6.
            dayDiff = (int) Math.round((endDate.getTime() - startDate.getTime()) / (86400000.0));

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        //fetch actual value, if we don't have today's, just ignore it
        int day_count;
        // The count is inclusive, so dayDiff = 6 gives 7 days at x = 0..6.
        day_count = dayDiff + 1; // 一共幾天

        // True while caloriePoints is an open run that later days may extend. False once that run has
        // been handed to a data set.
        boolean runOpen = true; //set continue flag

        try{
            // A malformed response, a day value that isn't an array, or a non-numeric total_energy
            // all throw here or in the loop and land in the catch below.
            final JSONObject rspJson = new JSONObject(rsp_str);
            if(rspJson.has("all_events")){
                chart.fetchEvents(rspJson.getJSONArray("all_events"));
            }

            for ( int i = 0; i < day_count; i++){

                // The response is keyed by this date string, and only element 0 of the day's array
                // is read below.
                String variance_date = dateFormat.format(current.getTime()); // 每一天的日期格式化成字串

                if( !rspJson.has(variance_date) || rspJson.isNull(variance_date) ){

                    // A missing or null day closes the open run. Further missing days add nothing,
                    // because runOpen is already false.
                    if ( runOpen ){
                        // An empty run never becomes a data set, so leading missing days add
                        // nothing and leave runOpen true.
                        if ( !caloriePoints.isEmpty() ){
                            LineDataSet tmpset = new LineDataSet(caloriePoints, "current_calorie");
                            tmpset.setColor(ContextCompat.getColor(chart.getActivity(), R.color.calorie_current_line));
                            tmpset.setLineWidth(2f);
                            tmpset.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.calorie_current_line));
                            tmpset.setCircleRadius(3f);
                            tmpset.setDrawCircleHole(true);
                            tmpset.setDrawValues(false);
                            lineDataSets.add(tmpset);
                            runOpen = false;
                        }
                    }
                }
                else{

                    // A day that is present but has a null total_energy neither adds a point nor
                    // closes the run, so the line joins across it.
                    if( !( rspJson.getJSONArray(variance_date).getJSONObject(0).isNull("total_energy") ) ){

                        // total_energy is read as a string and parsed, so a non-numeric value
                        // throws and aborts the whole chart.
                        float value = Float.parseFloat(rspJson.getJSONArray(variance_date).getJSONObject(0).getString("total_energy"));

                        if (!runOpen){
                            // A fresh list is needed here rather than clearing the old one,
                            // because the old list is already held by a data set in lineDataSets.
                            caloriePoints = new ArrayList<>();
                            runOpen = true;
                        }

                        // x is the day index, not a count of points, so a run after a gap keeps
                        // its true position. For example, values on days 0, 1 and 4 give one set
                        // at x 0–1 and a second at x 4.
                        caloriePoints.add(new Entry(i, value));

                    }
                }

                current.add(Calendar.DAY_OF_MONTH, 1); // 日期+=1，不断的把日期加1
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(chart.getActivity(), "Internal error", Toast.LENGTH_LONG).show();
            return;
        }

        // If the loop ends on a day with data, the last run is still open and would be dropped
        // without this step.
        if( runOpen && !caloriePoints.isEmpty()){
            LineDataSet tmpset = new LineDataSet(caloriePoints, "current_calorie");
            tmpset.setColor(ContextCompat.getColor(chart.getActivity(), R.color.calorie_current_line));
            tmpset.setLineWidth(2f);
            tmpset.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.calorie_current_line));
            tmpset.setCircleRadius(3f);
            tmpset.setDrawCircleHole(true);
            tmpset.setDrawValues(false);
            lineDataSets.add(tmpset);
        }

        XAxis xAxis = chart.getXAxis();
        // The formatter turns each x index back into a date by adding it to the start date.
        xAxis.setValueFormatter(new DayAxisValueFormatter(chart));
        xAxis.setGranularity(1f);
        xAxis.setAxisMinValue(0f);
        // The range matches the day indices, so 7 days span 0 to 6, with one label per day below.
        xAxis.setAxisMaxValue(day_count-1f);

        xAxis.setLabelRotationAngle(90f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setLabelCount(day_count);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinValue(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        chart.setDrawBorders(true);

        // With no data at all, an invisible set of day_count points at y 10 still gives the chart
        // an x range to lay out. The marker is removed in this case.
        if(lineDataSets.isEmpty()){
            ArrayList<Entry> defaultSet = new ArrayList<>();
            for ( int i = 0; i < day_count; i++ ){
                defaultSet.add(new Entry(i, 10f));
            }
            LineDataSet tmpset = new LineDataSet(defaultSet, "default");
            tmpset.setVisible(false);
            tmpset.setDrawValues(false);
            lineDataSets.add(tmpset);
            chart.setMarker(null);
        }
        else{
            // The marker is built over the same list of data sets the chart will display.
            SMTMarkerView markerView = new SMTMarkerView(chart.getActivity(), R.layout.custom_marker_view2, lineDataSets, chart);
            chart.setMarker(markerView);
        }

        LineData data = new LineData(lineDataSets);

        // Old values are cleared only when the chart already holds data sets, just before the new
        // data replaces them.
        if (chart.getData() != null &&  chart.getData().getDataSetCount() > 0) {
            chart.clearValues();
        }

        chart.setData(data);
        chart.animateX(1000);
    }
}
