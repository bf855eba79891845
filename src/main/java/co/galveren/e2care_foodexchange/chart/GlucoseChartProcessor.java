/*
 * Draws a blood-glucose line chart with one x slot per meal of each day, so slot = dayIndex ×
 * mealCount + mealIndex, in the order of chart.getMeals(). For each slot it looks up that date's
 * JSON array, finds the first element whose "meal" matches, and adds its before-meal and
 * after-meal values to two separate runs. A slot with no matching element closes both open runs,
 * so gaps break the lines. Threshold values (low, high, normal lower and upper) are read from the
 * first element that carries each one and are drawn as flat lines across all slots. The x labels
 * come from MealAxisValueFormatter, which decodes the same slot layout.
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

public class GlucoseChartProcessor {
    private String mLoginID = null;
    private String mLoginToken = null;

    public GlucoseChartProcessor(){
    }

    /**
     * Requires the chart's start and end dates in "yyyy-MM-dd" and a meal list from
     * chart.getMeals(). On a date parse failure it returns silently. On a JSON or number failure
     * it shows a toast and returns without replacing the chart data.
     */
    public static void drawChart(SMTLineChart chart, String jObjectStr){
        SimpleDateFormat simpleDateFormatYMD = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US);
        // Rounds to at most two decimals. US symbols guarantee a '.' separator, so Float.valueOf
        // can parse the formatted text. For example, 5.678 gives "5.68", which gives 5.68f.
        DecimalFormat df2 = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));

        float num;
        int slot;

        int yCount;
        ArrayList<Entry> yBeforeMeal = new ArrayList<>();
        ArrayList<Entry> yAfterMeal = new ArrayList<>();
        ArrayList<String> yBeforeMealNotes = new ArrayList<>();
        ArrayList<String> yAfterMealNotes = new ArrayList<>();
        ArrayList<String> elementDates = new ArrayList<>();
        ArrayList<String> elementMeals = new ArrayList<>();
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
            dayCount = (int) Math.round(diff / (24 * 60 * 60 * 1000.0)) + 1;
        }
        catch (Exception e){
            e.printStackTrace();
            return;
        }


        // -1 means "not yet read". Each threshold keeps the first value found and then ignores
        // later elements.
        float lowGlucose = -1;
        float highGlucose = -1;
        float normalGlucoseLow = -1;
        float normalGlucoseHigh = -1;

        // The runs start open because the initial lists are empty, so the first value simply
        // appends. After a run is closed, the next value allocates a fresh list.
        boolean beforeMealRunOpen = true;
        boolean afterMealRunOpen = true;

        // For example, 7 days with 3 meals give 21 slots, numbered 0 to 20.
        yCount = dayCount * chart.getMeals().size();
        int mealIndex;
        // get glucose values
        try {
            JSONObject jObjectData = new JSONObject(jObjectStr);
            // real events in the range date
            if (jObjectData.has("all_events")){
                chart.fetchEvents(jObjectData.getJSONArray("all_events"));
            }

            // slot is the x index, one per meal of each day.
            for (slot = 0; slot < yCount; slot++) {
                boolean hasValue = false;
                String date = simpleDateFormatYMD.format(currentDate.getTime()); // 2017-02-22
                // The meal for this slot cycles through the meal list: with 3 meals, slots 0, 3
                // and 6 are all the first meal.
                String meal = chart.getMeals().get(slot % chart.getMeals().size());

                if (jObjectData.has(date) && !jObjectData.isNull(date)){
                    JSONArray dateEvents = jObjectData.getJSONArray(date);

                    // Stops at the first matching element, so duplicate entries for the same meal
                    // on one date are ignored. An element without "meal" throws and ends in the
                    // catch.
                    for (int index = 0; index < dateEvents.length() && !hasValue; index++) {
                        JSONObject element = dateEvents.getJSONObject(index);
                        String mealName = element.getString("meal");

                        if (mealName.equalsIgnoreCase(meal)) {
                            if (element.has("before_meal_value")
                                    && !element.isNull("before_meal_value")) {
                                String strValue = element.getString("before_meal_value");
                                double value = Double.parseDouble(strValue);

                                num = Float.valueOf(df2.format(value));
                                if (!beforeMealRunOpen){
                                    yBeforeMeal = new ArrayList<>();
                                    beforeMealRunOpen = true;
                                }
                                // x is the slot index, not the day, so the points line up with
                                // MealAxisValueFormatter's labels.
                                yBeforeMeal.add(new Entry(slot, num));

                            }
                            if (element.has("after_meal_value")
                                    && !element.isNull("after_meal_value")) {
                                String strValue = element.getString("after_meal_value");

                                double value = Double.parseDouble(strValue);
                                num = Float.valueOf(df2.format(value));

                                if (!afterMealRunOpen) {
                                    yAfterMeal = new ArrayList<>();
                                    afterMealRunOpen = true;
                                }
                                yAfterMeal.add(new Entry(slot, num));
                            }

                            // only setup once
                            if (lowGlucose == -1) {
                                if (element.has("custom_low_glucose_value")
                                        && !element.isNull("custom_low_glucose_value")) {
                                    lowGlucose = Float.valueOf(df2.format(
                                            Double.parseDouble(element.getString("custom_low_glucose_value"))));
                                }
                            }
                            // only setup once
                            if (highGlucose == -1) {
                                if (element.has("custom_high_glucose_value")
                                        && !element.isNull("custom_high_glucose_value")) {
                                    highGlucose = Float.valueOf(df2.format(
                                            Double.parseDouble(element.getString("custom_high_glucose_value"))));
                                }
                            }

                            if (normalGlucoseHigh == -1) {
                                if (element.has("custom_normal_glucose_upper")
                                        && !element.isNull("custom_normal_glucose_upper")) {
                                    normalGlucoseHigh = Float.valueOf(df2.format(
                                            Double.parseDouble(element.getString("custom_normal_glucose_upper"))));
                                }
                            }

                            if (normalGlucoseLow == -1) {
                                if (element.has("custom_normal_glucose_lower")
                                        && !element.isNull("custom_normal_glucose_lower")) {
                                    normalGlucoseLow = Float.valueOf(df2.format(
                                            Double.parseDouble(element.getString("custom_normal_glucose_lower"))));
                                }
                            }

                            // A match counts as a value even if one or both readings are absent.
                            // In that case the corresponding run stays open, and its line connects
                            // across this slot.
                            hasValue = true;

                        }
                    }


                }


                // Example with 3 meals: slots 0 and 1 have readings, slot 2 has no element. Both
                // runs close here, and a later reading starts new before_meal and after_meal
                // datasets.
                if (!hasValue) {
                    if (beforeMealRunOpen && !yBeforeMeal.isEmpty()){

                        LineDataSet lineDataSet = new LineDataSet(yBeforeMeal,
                                "before_meal");

                        lineDataSet.setColor(ContextCompat.getColor(chart.getActivity(),
                                R.color.before_meal_line));
                        lineDataSet.setLineWidth(1.0f);
                        lineDataSet.setCircleColor(ContextCompat.getColor(chart.getActivity(),
                                R.color.before_meal_line));
                        lineDataSet.setCircleRadius(3.0f);
                        lineDataSet.setDrawCircleHole(true);
                        lineDataSet.setDrawValues(false);

                        dataSets.add(lineDataSet);

                        beforeMealRunOpen = false;
                    }

                    if (afterMealRunOpen && !yAfterMeal.isEmpty()){

                        LineDataSet lineDataSet = new LineDataSet(yAfterMeal,
                                "after_meal");
                        lineDataSet.setColor(ContextCompat.getColor(chart.getActivity(),
                                R.color.after_meal_line));
                        lineDataSet.setLineWidth(1.0f);
                        lineDataSet.setCircleColor(ContextCompat.getColor(chart.getActivity(),
                                R.color.after_meal_line));
                        lineDataSet.setCircleRadius(3.0f);
                        lineDataSet.setDrawCircleHole(true);
                        lineDataSet.setDrawValues(false);

                        dataSets.add(lineDataSet);

                        afterMealRunOpen = false;
                    }

                } // end if (!hasValue)

                // The date advances only after the last meal of a day. With 3 meals, slots 0–2 use
                // the start date and slot 3 uses the next day.
                mealIndex = slot % chart.getMeals().size();

                if (mealIndex == chart.getMeals().size() - 1) {
                    currentDate.add(Calendar.DATE, 1);
                }

            } // end for


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(chart.getActivity(), "Internal error",
                    Toast.LENGTH_LONG).show();
            return;
        }

        //------END OF LOOP-------//
        if (beforeMealRunOpen && !yBeforeMeal.isEmpty()){

            LineDataSet lineDataSet = new LineDataSet(yBeforeMeal,
                    "before_meal");

            lineDataSet.setColor(ContextCompat.getColor(chart.getActivity(), R.color.before_meal_line));
            lineDataSet.setLineWidth(1.0f);
            lineDataSet.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.before_meal_line));
            lineDataSet.setCircleRadius(3.0f);
            lineDataSet.setDrawCircleHole(true);
            lineDataSet.setDrawValues(false);

            dataSets.add(lineDataSet);
        }

        if (afterMealRunOpen && !yAfterMeal.isEmpty()){
            LineDataSet lineDataSet = new LineDataSet(yAfterMeal,
                    "after_meal");

            lineDataSet.setColor(ContextCompat.getColor(chart.getActivity(), R.color.after_meal_line));
            lineDataSet.setLineWidth(1.0f);
            lineDataSet.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.after_meal_line));
            lineDataSet.setCircleRadius(3.0f);
            lineDataSet.setDrawCircleHole(true);
            lineDataSet.setDrawValues(false);

            dataSets.add(lineDataSet);
        }


        // finalize dataset
        if (lowGlucose != -1) {
            ArrayList<Entry> yLimit = new ArrayList<>();
            for (slot = 0; slot < yCount; slot++) {
                yLimit.add(new Entry(slot, lowGlucose));
            }

            LineDataSet lineDataSet = new LineDataSet(yLimit, "low_glucose");
            lineDataSet.setColor(ContextCompat.getColor(chart.getActivity(),
                    R.color.low_glucose_line));
            lineDataSet.setLineWidth(1.0f);
            lineDataSet.setDrawCircleHole(false);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawValues(false);

            dataSets.add(lineDataSet);

        }
        if (highGlucose != -1){
            ArrayList<Entry> yLimit = new ArrayList<>();

            for (slot = 0; slot < yCount; slot++) {
                yLimit.add(new Entry(slot, highGlucose));
            }
            LineDataSet lineDataSet = new LineDataSet(yLimit, "high_glucose");
            lineDataSet.setColor(ContextCompat.getColor(chart.getActivity(),
                    R.color.high_glucose_line));
            lineDataSet.setLineWidth(1.0f);
            lineDataSet.setDrawCircleHole(false);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawValues(false);

            dataSets.add(lineDataSet);

        }

        // add normal glucose lower bound data
        if (normalGlucoseLow != -1){
            ArrayList<Entry> yLimit = new ArrayList<>();

            for (slot = 0; slot < yCount; slot++) {
                yLimit.add(new Entry(slot, normalGlucoseLow));
            }
            LineDataSet lineDataSet = new LineDataSet(yLimit, "normal_glucose_low");
            lineDataSet.setColor(ContextCompat.getColor(chart.getActivity(),
                    R.color.normal_glucose_low_line));
            lineDataSet.setLineWidth(1.0f);
            lineDataSet.setDrawCircleHole(false);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawValues(false);

            dataSets.add(lineDataSet);

        }

        // add normal glucose high bound data
        if (normalGlucoseHigh != -1){
            ArrayList<Entry> yLimit = new ArrayList<>();

            for (slot = 0; slot < yCount; slot++) {
                yLimit.add(new Entry(slot, normalGlucoseHigh));
            }
            LineDataSet lineDataSet = new LineDataSet(yLimit, "normal_glucose_high");
            lineDataSet.setColor(ContextCompat.getColor(chart.getActivity(),
                    R.color.normal_glucose_high_line));
            lineDataSet.setLineWidth(1.0f);
            lineDataSet.setDrawCircleHole(false);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawValues(false);

            dataSets.add(lineDataSet);

        }

        XAxis xAxis = chart.getXAxis();
        // The formatter maps each slot back to a meal and date. It depends on the same meal order
        // and start date used above.
        xAxis.setValueFormatter(new MealAxisValueFormatter(chart.getActivity(), chart));
        xAxis.setGranularity(1.0f);
        xAxis.setLabelRotationAngle(90f);
        xAxis.setAxisMinValue(0f);
        // The axis covers every slot, from 0 to yCount-1, with one label per slot.
        xAxis.setAxisMaxValue(yCount - 1);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(yCount);

        YAxis leftYAxis = chart.getAxisLeft();
        leftYAxis.setAxisMinValue(0f);

        YAxis rightYAxis = chart.getAxisRight();
        rightYAxis.setEnabled(false);

        chart.setDrawBorders(true);

        // With no readings and no thresholds, an invisible dataset at y=10 keeps the full slot
        // range supplied, and the marker is removed.
        if (dataSets.isEmpty()){
            ArrayList<Entry> yDummy = new ArrayList<>();
            for (slot = 0; slot < yCount; slot++){
                yDummy.add(new Entry(slot, 10.0f));
            }
            LineDataSet lineDataSet = new LineDataSet(yDummy, "default");
            lineDataSet.setVisible(false);

            lineDataSet.setDrawValues(false);
            dataSets.add(lineDataSet);

            chart.setMarker(null);
        }
        else {
            // The marker receives the finished dataSets list, so it must be built after every
            // dataset has been added.
            SMTMarkerView mv = new SMTMarkerView(chart.getActivity(), R.layout.custom_marker_view2, dataSets, chart);
            chart.setMarker(mv);
        }

        // create a data object with the datasets
        LineData lineData = new LineData(dataSets);

        // set data
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            // Clears the previous values before the new LineData replaces them.
            chart.clearValues();
        }
        chart.setData(lineData);

        chart.animateX(1000);
    }
}
