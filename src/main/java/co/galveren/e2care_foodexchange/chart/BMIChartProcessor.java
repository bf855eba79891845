/*
 * Turns a JSON map of daily BMI readings into line data for an SMTLineChart, with one x position
 * per calendar day from the chart's start date to its end date inclusive. Consecutive days with a
 * reading form one line segment, and a day without a key closes it, so gaps show as breaks between
 * separate data sets. An optional all_events array is handed to the chart first. After the loop
 * the axes are fitted to the day range, and the new data replaces whatever the chart showed, with
 * a marker when there are readings.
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

public class BMIChartProcessor {
    private String mLoginToken;
    private String mLoginID;

    public static void drawChart(SMTLineChart chart, String chartData) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DecimalFormat precision = new DecimalFormat("#.##");

        ArrayList<Entry> currentBMIPoints = new ArrayList<>();

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        Calendar beginCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        int diffDay;
        try {
            Date beginDate = sdf.parse(chart.getStartDate());
            beginCal.setTime(beginDate);
            Date endDate = sdf.parse(chart.getEndDate());
            endCal.setTime(endDate);
            // Whole days between the two dates, rounded so a daylight-saving hour drops no day. A
            // parse failure returns without touching the chart.
            diffDay = ((int) Math.round((endDate.getTime() - beginDate.getTime())/ (1000.0 * 60 * 60 * 24)));
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // One point per day including both ends: equal start and end dates give diffDay 0 and one
        // point.
        int totalPoint = diffDay + 1;
        // True while the current segment is open; it turns false once a gap has stored the
        // segment, so the next reading starts a fresh list.
        boolean newGraph = true;
        try {
            int currentPos = 0;

            JSONObject obj = new JSONObject(chartData);
            JSONArray pastEvents;

            if (obj.has("all_events")) {
                pastEvents = obj.getJSONArray("all_events");
                chart.fetchEvents(pastEvents);
            }

            while (currentPos < totalPoint) {
                String currentTimestamp = sdf.format(beginCal.getTime());

                // Keys are days formatted yyyy-MM-dd, matching sdf.
                if (obj.has(currentTimestamp)
                        && !obj.isNull(currentTimestamp)) {
                    // Only the first reading of a day is plotted; a null bmi_value neither adds a
                    // point nor closes the segment, so the line spans that day.
                    if (!obj.getJSONArray(currentTimestamp).getJSONObject(0).isNull("bmi_value")) {
                        float bmiValue = Float.parseFloat(obj.getJSONArray(currentTimestamp).getJSONObject(0).getString("bmi_value"));
                        if (newGraph == false) {
                            currentBMIPoints = new ArrayList<>();
                            newGraph = true;
                        }
                        // x is the day index: with readings on days 0 and 1, day 2 absent and a
                        // reading on day 3, the result is two data sets, one over x 0 to 1 and one
                        // at x 3.
                        currentBMIPoints.add(new Entry(currentPos, bmiValue));
                    }
                } else {
                    // A day without data closes the current line segment
                    if (newGraph == true) {
                        if (!currentBMIPoints.isEmpty()) {
                            LineDataSet setCurrent = new LineDataSet(currentBMIPoints, "current_bmi");
                            setCurrent.setColor(ContextCompat.getColor(chart.getActivity(), R.color.bmi_current_line));
                            setCurrent.setLineWidth(2f);
                            setCurrent.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.bmi_current_line));
                            setCurrent.setCircleRadius(3f);
                            setCurrent.setDrawCircleHole(true);
                            setCurrent.setDrawValues(false);
                            dataSets.add(setCurrent);
                            newGraph = false;
                        }
                    }
                }
                beginCal.add(Calendar.DATE, 1);
                currentPos++;
            }
        } catch (Exception ex) {
            // Malformed JSON or a non-numeric bmi_value lands here, and the chart keeps its
            // previous data.
            ex.printStackTrace();
            Toast.makeText(chart.getActivity(), "Internal error", Toast.LENGTH_LONG).show();
            return;
        }

        // Stores the segment still open when the range ends; without it the last run of days would
        // be dropped.
        if (newGraph == true) {
            if (!currentBMIPoints.isEmpty()) {
                LineDataSet setCurrent = new LineDataSet(currentBMIPoints, "current_bmi");
                setCurrent.setColor(ContextCompat.getColor(chart.getActivity(), R.color.bmi_current_line));
                setCurrent.setLineWidth(2f);
                setCurrent.setCircleColor(ContextCompat.getColor(chart.getActivity(),R.color.bmi_current_line));
                setCurrent.setCircleRadius(3f);
                setCurrent.setDrawCircleHole(true);
                setCurrent.setDrawValues(false);
                dataSets.add(setCurrent);
            }
        }

        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(new DayAxisValueFormatter(chart));
        xAxis.setGranularity(1f);
        xAxis.setAxisMinValue(0);
        // Fixing the axis to 0 through totalPoint minus 1 keeps every day on the axis even when
        // readings cover only part of the range.
        xAxis.setAxisMaxValue(totalPoint - 1);
        xAxis.setLabelRotationAngle(90);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(totalPoint);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinValue(0);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        chart.setDrawBorders(true);

        // With no readings, an invisible line at 10 on every day still gives the chart data
        // spanning the axis, and the marker is removed as there is nothing to show.
        if (dataSets.isEmpty()) {
            ArrayList<Entry> defaultPoints = new ArrayList<>();

            int currentXPoint = 0;
            while (currentXPoint < totalPoint) {
                defaultPoints.add(new Entry(currentXPoint, 10));
                currentXPoint++;
            }
            LineDataSet defaultData = new LineDataSet(defaultPoints, "default");
            defaultData.setVisible(false);
            defaultData.setDrawValues(false);
            dataSets.add(defaultData);
            chart.setMarker(null);
        } else {
            chart.setMarker(new SMTMarkerView(chart.getActivity(), R.layout.custom_marker_view2, dataSets, chart));
        }

        LineData lineData = new LineData(dataSets);

        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            chart.clearValues();
        }

        chart.setData(lineData);
        chart.animateX(1000);
    }
}
