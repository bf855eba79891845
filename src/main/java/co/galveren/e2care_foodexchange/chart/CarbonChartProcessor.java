/*
 * Builds a line chart of per-meal carbon values. The x axis has one slot for each meal of each day
 * from start to end inclusive, in the order chart.getMeals() returns them. The loop index runs
 * over day_count*meal_count slots, picks the meal with i % meal_count, and moves the calendar
 * forward a day after each day's last meal. A slot whose day or meal value is missing or null ends
 * the current run, so gaps split the line into separate data sets. Axis setup, the marker choice
 * and the empty-data placeholder follow the same path as in the calorie chart.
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

public class CarbonChartProcessor {

    //TODO: Remove below useless properties
    private String mLoginID, mLoginToken;

    /**
     * Draws one point per meal per day, for every day between the start and end dates inclusive.
     * The meals come from chart.getMeals(), in that order.
     */
    public static void drawChart(SMTLineChart chart, final String rsp_str) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // US symbols make format always use a dot as the decimal separator, which Float.valueOf at
        // the rounding step needs to parse the result.
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));

        ArrayList<Entry> carbonPoints = new ArrayList<>();
        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();

        Calendar current = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        long dayDiff = 0;
        try {
            Date startDate = dateFormat.parse(chart.getStartDate());
            current.setTime(startDate);
            Date endDate = dateFormat.parse(chart.getEndDate());
            end.setTime(endDate);
            // Rounding keeps the day count whole across a daylight-saving change, where the span
            // is 23 or 25 hours.
            dayDiff = Math.round((endDate.getTime() - startDate.getTime()) / (86400000.0));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        //fetch actual value, if we don't have today's, just ignore it
        int day_count, meal_count;
        // For example, a 3-day span with 4 meals gives 12 slots, indices 0 to 11. With an empty
        // meal list the loop never runs, so i % meal_count is never evaluated.
        day_count = (int) dayDiff + 1;
        meal_count = chart.getMeals().size();

        boolean runOpen = true; //set continue flag

        // Old values are cleared before the response is parsed, so the clear happens even when
        // parsing fails below.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            chart.clearValues();
        }

        try {
            // fetch carbon
            final JSONObject rspJson = new JSONObject(rsp_str);
            if(rspJson.has("all_events")){
                chart.fetchEvents(rspJson.getJSONArray("all_events"));
            }

            for (int i = 0; i < day_count*meal_count; i++) {
                String variance_date = dateFormat.format(current.getTime()); // 每一天的日期格式化成字串

                // Picks the meal for this slot; with 4 meals, i = 6 is meal index 2 of day 1.
                String mealCode = chart.getMeals().get(i % meal_count);

                // has and isNull short-circuit before getJSONArray, so a missing day never reaches
                // the meal lookup. isNull is also true for an absent meal key, so a missing meal
                // ends the run in the same way a null one does.
                if (!rspJson.has(variance_date) || rspJson.isNull(variance_date) || rspJson.getJSONArray(variance_date).getJSONObject(0).isNull(mealCode)) { //如果沒有資料

                    if (runOpen) {
                        //Carbon
                        if (!carbonPoints.isEmpty()) {
                            LineDataSet tmpset = new LineDataSet(carbonPoints, "current_carbon");
                            tmpset.setColor(ContextCompat.getColor(chart.getActivity(), R.color.current_carbon_line));
                            tmpset.setLineWidth(1f);
                            tmpset.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.current_carbon_line));
                            tmpset.setCircleRadius(3f);
                            tmpset.setDrawCircleHole(true);
                            tmpset.setDrawValues(false);
                            lineDataSets.add(tmpset);
                            runOpen = false;
                        }
                    }
            }
            else{
                    // Formatting and reparsing rounds the value to at most two decimals; for
                    // example, 12.3456 becomes 12.35 and 4.0 becomes 4. A non-numeric meal value
                    // throws and aborts the chart.
                    float carbValue = Float.valueOf(df.format(Double.parseDouble( rspJson.getJSONArray(variance_date).getJSONObject(0).getString(mealCode) ) ));
                    if ( !runOpen ){ //如果要延續資料(continue)
                        // A new list is used because the previous one now belongs to a data set.
                        carbonPoints = new ArrayList<>();

                        runOpen = true;
                    }
                    // x is the slot index, so each meal keeps its own column even after a gap.
                    carbonPoints.add(new Entry(i, carbValue));
                }
                // The date advances only after the last meal of a day; with 3 meals it moves after
                // i = 2, 5 and 8.
                if( i%meal_count == meal_count - 1 ){
                    current.add(Calendar.DAY_OF_MONTH, 1); // 日期+=1，不断的把日期加1
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(chart.getActivity(), "Internal error", Toast.LENGTH_LONG).show();
            return;
        }

        // Closes a run that was still open when the loop ended.
        if( runOpen ){
            //Carbon
            if( !carbonPoints.isEmpty()){
                LineDataSet tmpset = new LineDataSet(carbonPoints, "current_carbon");
                tmpset.setColor(ContextCompat.getColor(chart.getActivity(), R.color.current_carbon_line));
                tmpset.setLineWidth(1f);
                tmpset.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.current_carbon_line));
                tmpset.setCircleRadius(3f);
                tmpset.setDrawCircleHole(true);
                tmpset.setDrawValues(false);
                lineDataSets.add(tmpset);
            }
        }

        // set x-axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(new MealAxisValueFormatter(chart.getActivity(), chart));
        xAxis.setGranularity(1f);
        xAxis.setLabelRotationAngle(90f); //將標籤旋轉x度
        xAxis.setAxisMinValue(0f);
        // The range matches the slot indices, so 12 slots span 0 to 11, with one label per slot.
        xAxis.setAxisMaxValue(day_count*meal_count-1f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(day_count*meal_count);

        // Set y-axis
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinValue(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);  //set invisible y-axis on right side

        chart.setDrawBorders(true);

        // If no slot had data, an invisible placeholder of day_count*meal_count points at y 10
        // keeps the x range, and the marker is removed.
        if(lineDataSets.isEmpty()){
            ArrayList<Entry> defaultSet = new ArrayList<>();
            for ( int i = 0; i < day_count*meal_count; i++ ){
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
        // No clear is done here, because it already happened before parsing.
        chart.setData(data);
        chart.animateX(1000);
    }
}
