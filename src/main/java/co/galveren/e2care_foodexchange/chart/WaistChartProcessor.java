/*
 * Builds the waist chart over the chart's date range. Each day index, from the start date up to
 * the end date, gets a point on two flat reference lines, one for the male norm and one for the
 * female norm, with values chosen by the chart's unit. Each day found in the JSON adds its first
 * recorded waist at that same index. Readings on consecutive days form one data set and a day
 * without data closes it, so the measured line breaks at gaps while the reference lines span the
 * whole range. The axes, a marker and the new LineData are then applied to the chart.
 */
package co.galveren.e2care_foodexchange.chart;

import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.utils.Constants;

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

public class WaistChartProcessor {

    private String mLoginID;
    private String mLoginToken;

    /**
     * rawJSON must be a JSON object keyed by yyyy-MM-dd day strings, each mapping to an array
     * whose first object carries waist as a numeric string. An optional all_events array is handed
     * to the chart first.
     */
    public static void drawChart(SMTLineChart smtLineChart, String rawJSON){

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DecimalFormat df = new DecimalFormat("#.##");
        ArrayList<Entry> valueList = new ArrayList<>();
        ArrayList<Entry> valueListMale = new ArrayList<>();
        ArrayList<Entry> valueListFemale = new ArrayList<>();
        ArrayList<ILineDataSet> waistList = new ArrayList<>();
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
            // give 2.96, which rounds to 3, so lineMax is 4 and the day indexes run from 0 to 3.
            distance = Math.round(diff / (24 * 60 * 60 * 1000.0));
        }catch (Exception e){
            e.printStackTrace();
            // If either date fails to parse, the method returns before touching the chart, so the
            // chart keeps its earlier state.
            return;
        }

        // runOpen is true while valueList is the run being filled. It starts true with an empty
        // list, so the first reading uses the initial list.
        boolean runOpen = true;

        try{

            int lineMax = (int) distance + 1;
            JSONObject rawData = new JSONObject(rawJSON);

            if(rawData.has("all_events")){
                smtLineChart.fetchEvents(rawData.getJSONArray("all_events"));
            }

            for (int i=0;i<lineMax;i++) {

                // Reference points are added for every day, with or without data, so both norm
                // lines run from x 0 to distance. A unit matching cm in any letter case selects
                // the CM constants, and any other unit selects the INCH constants.
                valueListMale.add(new Entry(i, smtLineChart.getUnit().equalsIgnoreCase("cm") ? Constants.MALE_WAIST_NORM_CM : Constants.MALE_WAIST_NORM_INCH)); // male
                valueListFemale.add(new Entry(i, smtLineChart.getUnit().equalsIgnoreCase("cm") ? Constants.FEMALE_WAIST_NORM_CM : Constants.FEMALE_WAIST_NORM_INCH)); // female
                String keyDate = sdf.format(currentDate.getTime());

                if(rawData.has(keyDate) && !rawData.isNull(keyDate)){
                    JSONArray rawArray = rawData.getJSONArray(keyDate);
                    // Only the first object of a day's array is read. An empty array makes
                    // getJSONObject(0) throw, and a non-numeric waist makes parseFloat throw; both
                    // land in the catch below, which shows the error toast.
                    JSONObject jsonObject = rawArray.getJSONObject(0);
                    float dailyWaist = Float.parseFloat(jsonObject.getString("waist"));

                    // runOpen false means the previous run was already added as a data set, so
                    // a new run starts with a fresh list.
                    if(!runOpen){
                        valueList = new ArrayList<>();
                        runOpen = true;
                    }
                    // The x value is the day index i, so a given day sits at the same x on all
                    // three lines. For example, data on days 0, 1 and 3 gives one set at x 0 and
                    // 1, closed by day 2, and a second set at x 3.
                    valueList.add(new Entry(i, dailyWaist));

                }else{

                    // An empty day closes the open run by wrapping its list in a data set; further
                    // empty days in a row add nothing.
                    if (runOpen && !valueList.isEmpty()) {
                        LineDataSet waistPerDay = new LineDataSet(valueList, "current_waist");
                        waistPerDay.setColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.waist_current_line));
                        waistPerDay.setLineWidth(2f);
                        waistPerDay.setCircleColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.waist_current_line));
                        waistPerDay.setCircleRadius(3f);
                        waistPerDay.setDrawCircleHole(true);
                        waistPerDay.setDrawValues(false);
                        waistList.add(waistPerDay);
                        runOpen = false;
                    }
                }

                currentDate.add(Calendar.DAY_OF_MONTH, 1);
            }

        }catch (Exception e){
            e.printStackTrace();
            // A JSON or number error shows a toast and returns before the axes or data are
            // changed.
            Toast.makeText(smtLineChart.getActivity(), "Internal error", Toast.LENGTH_LONG).show();
            return;
        }

        // The loop closes a run only on an empty day, so a run that reaches the last day is added
        // here.
        if (runOpen && !valueList.isEmpty()) {
            LineDataSet waistPerDay = new LineDataSet(valueList, "current_waist");
            waistPerDay.setColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.waist_current_line));
            waistPerDay.setLineWidth(2f);
            waistPerDay.setCircleColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.waist_current_line));
            waistPerDay.setCircleRadius(3f);
            waistPerDay.setDrawCircleHole(true);
            waistPerDay.setDrawValues(false);
            waistList.add(waistPerDay);
        }

        LineDataSet waistPerMale = new LineDataSet(valueListMale, "male_waist");
        waistPerMale.setColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.waist_male_line));
        waistPerMale.setLineWidth(1f);
        waistPerMale.setDrawCircleHole(false);
        waistPerMale.setDrawCircles(false);
        waistPerMale.setDrawValues(false);
        LineDataSet waistPerFemale = new LineDataSet(valueListFemale, "female_waist");
        waistPerFemale.setColor(ContextCompat.getColor(smtLineChart.getActivity(), R.color.waist_female_line));
        waistPerFemale.setLineWidth(1f);
        waistPerFemale.setDrawCircleHole(false);
        waistPerFemale.setDrawCircles(false);
        waistPerFemale.setDrawValues(false);
        // The reference sets go after the measured runs, so the list order is the measured runs,
        // then male, then female. The marker view receives this same list.
        waistList.add(waistPerMale);
        waistList.add(waistPerFemale);

        // X-axis setting
        XAxis xAxisValue = smtLineChart.getXAxis();
        xAxisValue.setValueFormatter(new DayAxisValueFormatter(smtLineChart));
        xAxisValue.setGranularity(1f);
        xAxisValue.setLabelRotationAngle(90f);
        xAxisValue.setAxisMinValue(0f);
        // The axis spans 0 to distance with one label per day index. A distance of 3 gives four
        // labels at x 0 to 3, formatted by the DayAxisValueFormatter that was given the chart.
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

        // If the list is empty, hidden points at y 10 for each day give the axes something to lay
        // out, and no marker is set.
        if(waistList.isEmpty()){
            ArrayList<Entry> defaultPoints = new ArrayList<>();
            for(int i = 0; i < distance + 1; i++) {
                defaultPoints.add(new Entry(i, 10)) ;
            }
            LineDataSet defaultData = new LineDataSet(defaultPoints, "default");
            defaultData.setVisible(false);
            defaultData.setDrawValues(false);
            waistList.add(defaultData);
            smtLineChart.setMarker(null);
        }else{
            smtLineChart.setMarker(new SMTMarkerView(smtLineChart.getActivity(), R.layout.custom_marker_view2, waistList, smtLineChart));
        }

        LineData lineData = new LineData(waistList);

        // Any existing data sets are cleared before the new LineData replaces them.
        if(smtLineChart.getData() != null && smtLineChart.getData().getDataSetCount() > 0){
            smtLineChart.clearValues();
        }

        smtLineChart.setData(lineData);
        smtLineChart.animateX(1000);
    }
}
