/*
 * Turns a JSON map of daily blood pressure readings into upper and lower pressure lines for an
 * SMTLineChart, plus two flat reference lines at UPPER_BP_NORM and LOWER_BP_NORM. Each reading
 * gets its own x position and each day with no reading takes one position, so the x range depends
 * on the data. timeValueAxis collects one label per position in the same order and feeds the x
 * axis formatter. As in the BMI chart, a day without readings closes the current pair of segments,
 * and any parse error leaves the chart's data untouched.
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

public class BloodPressureChartProcessor {
    private String mLoginToken;
    private String mLoginID;

    public static void drawChart(SMTLineChart chart, String chartData) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DecimalFormat precision = new DecimalFormat("#.##");

        ArrayList<Entry> upperLimitPoints = new ArrayList<>();
        ArrayList<Entry> lowerLimitPoints = new ArrayList<>();
        ArrayList<Entry> currentBPPressureUpperPoints = new ArrayList<>();
        ArrayList<Entry> currentBPPressureLowerPoints = new ArrayList<>();

        ArrayList<String> timeValueAxis = new ArrayList<>();
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        Calendar beginCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        try {
            Date beginDate = sdf.parse(chart.getStartDate());
            beginCal.setTime(beginDate);
            Date endDate = sdf.parse(chart.getEndDate());
            endCal.setTime(endDate);
        } catch (Exception ex) {
            // An unparseable start or end date ends the call with no toast and no change to the
            // chart.
            ex.printStackTrace();
            return;
        }

        // x position of the next point; one per reading, one per day without readings
        int currentPos = 0;
        // True while the current upper and lower segments are open; a day without readings stores
        // them and sets it false.
        boolean newGraph = true;

        try {
            // Whole days between start and end, rounded over a daylight-saving hour; the loop visits
            // diffDay + 1 days.
            int diffDay = ((int) Math.round((endCal.getTime().getTime() - beginCal.getTime().getTime())/ (1000.0 * 60 * 60 * 24)));
            int totalDays = diffDay + 1;
            JSONObject obj = new JSONObject(chartData);
            JSONArray pastEvents;

            // Handed to the chart before the loop, so this happens even when a later reading fails
            // to parse.
            if (obj.has("all_events")) {
                pastEvents = obj.getJSONArray("all_events");
                chart.fetchEvents(pastEvents);
            }

            int currentDay = 0;
            while (currentDay < totalDays) {
                String currentTimestamp = sdf.format(beginCal.getTime());

                // An empty array counts as a day without readings, so it breaks the lines and gets
                // a single date label.
                if (obj.has(currentTimestamp)
                        && !obj.isNull(currentTimestamp)
                        && obj.getJSONArray(currentTimestamp).length() > 0) {
                    JSONArray dateValues = obj.getJSONArray(currentTimestamp);
                    // First reading after a gap: fresh lists, since the old ones now belong to
                    // stored data sets.
                    if (newGraph == false) {
                        currentBPPressureUpperPoints = new ArrayList<>();
                        currentBPPressureLowerPoints = new ArrayList<>();
                        newGraph = true;
                    }
                    // Example: two readings on day 0, none on day 1 and one on day 2 give
                    // positions 0 and 1 for day 0, 2 for day 1 and 3 for day 2. The labels are
                    // date(time), date(time), date, date(time), and the pressure sets span x 0 to
                    // 1 and x 3.
                    for (int index = 0; index < dateValues.length(); index++) {
                        // Values arrive as strings and are parsed; a missing key or non-numeric
                        // text throws and ends in the toast below.
                        currentBPPressureUpperPoints.add(new Entry(currentPos, Float.parseFloat(dateValues.getJSONObject(index).getString("bp_upper"))));
                        currentBPPressureLowerPoints.add(new Entry(currentPos, Float.parseFloat(dateValues.getJSONObject(index).getString("bp_lower"))));
                        // Label for this position: the day with the reading's bp_record_time in
                        // brackets.
                        timeValueAxis.add(currentTimestamp + "(" + dateValues.getJSONObject(index).getString("bp_record_time") + ")");
                        currentPos++;
                    }
                } else {
                    if (newGraph == true) {
                        if (!currentBPPressureUpperPoints.isEmpty()
                                && !currentBPPressureLowerPoints.isEmpty()) {
                            LineDataSet setCurrentUpper = new LineDataSet(currentBPPressureUpperPoints, "upper_pressure");
                            setCurrentUpper.setColor(ContextCompat.getColor(chart.getActivity(), R.color.bp_upper_line));
                            setCurrentUpper.setLineWidth(2f);
                            setCurrentUpper.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.bp_upper_line));
                            setCurrentUpper.setCircleRadius(3f);
                            setCurrentUpper.setDrawCircleHole(true);
                            setCurrentUpper.setDrawValues(false);
                            dataSets.add(setCurrentUpper);

                            LineDataSet setCurrentLower = new LineDataSet(currentBPPressureLowerPoints, "lower_pressure");
                            setCurrentLower.setColor(ContextCompat.getColor(chart.getActivity(), R.color.bp_lower_line));
                            setCurrentLower.setLineWidth(2f);
                            setCurrentLower.setCircleColor(ContextCompat.getColor(chart.getActivity(), R.color.bp_lower_line));
                            setCurrentLower.setCircleRadius(3f);
                            setCurrentLower.setDrawCircleHole(true);
                            setCurrentLower.setDrawValues(false);
                            dataSets.add(setCurrentLower);
                            newGraph = false;
                        }
                    }
                    // The empty day still gets an x position and a plain date label, keeping
                    // labels and positions aligned.
                    timeValueAxis.add(currentTimestamp);
                    currentPos++;
                }
                beginCal.add(Calendar.DATE, 1);
                currentDay++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(chart.getActivity(), "Internal error", Toast.LENGTH_LONG).show();
            return;
        }

        // Stores the pair still open when the range ends; without it the last run of readings
        // would be lost.
        if (newGraph == true) {
            if (!currentBPPressureUpperPoints.isEmpty()
                    && !currentBPPressureLowerPoints.isEmpty()) {
                LineDataSet setCurrentUpper = new LineDataSet(currentBPPressureUpperPoints, "upper_pressure");
                setCurrentUpper.setColor(ContextCompat.getColor(chart.getActivity(), R.color.bp_upper_line));
                setCurrentUpper.setLineWidth(2f);
                setCurrentUpper.setCircleColor(ContextCompat.getColor(chart.getActivity(),R.color.bp_upper_line));
                setCurrentUpper.setCircleRadius(3f);
                setCurrentUpper.setDrawCircleHole(true);
                setCurrentUpper.setDrawValues(false);
                dataSets.add(setCurrentUpper);

                LineDataSet setCurrentLower = new LineDataSet(currentBPPressureLowerPoints, "lower_pressure");
                setCurrentLower.setColor(ContextCompat.getColor(chart.getActivity(), R.color.bp_lower_line));
                setCurrentLower.setLineWidth(2f);
                setCurrentLower.setCircleColor(ContextCompat.getColor(chart.getActivity(),R.color.bp_lower_line));
                setCurrentLower.setCircleRadius(3f);
                setCurrentLower.setDrawCircleHole(true);
                setCurrentLower.setDrawValues(false);
                dataSets.add(setCurrentLower);
            }
        }

        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(new SimpleAxisValueFormatter(timeValueAxis));
        xAxis.setGranularity(1f);
        xAxis.setLabelRotationAngle(90);
        xAxis.setAxisMinValue(0);
        // currentPos now equals the number of positions, so the axis spans exactly 0 to the last
        // one; in the example above that is 0 to 3 with 4 labels.
        xAxis.setAxisMaxValue(currentPos - 1);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(currentPos);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinValue(0);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        chart.setDrawBorders(true);

        // currentPos is reused as a counter; timeValueAxis has one entry per position, so the
        // limit lines span the same range as the axis.
        currentPos = 0;
        while (currentPos < timeValueAxis.size()) {
            // Flat reference line at the norm on every position, drawn thinner than the reading
            // lines and without circles.
            upperLimitPoints.add(new Entry(currentPos, Constants.UPPER_BP_NORM));
            currentPos++;
        }
        LineDataSet upperLimitData = new LineDataSet(upperLimitPoints, "upper_bp_limit");
        upperLimitData.setColor(ContextCompat.getColor(chart.getActivity(), R.color.bp_upper_limit));
        upperLimitData.setLineWidth(1f);
        upperLimitData.setDrawCircleHole(false);
        upperLimitData.setDrawCircles(false);
        upperLimitData.setDrawValues(false);
        dataSets.add(upperLimitData);

        currentPos = 0;
        while (currentPos < timeValueAxis.size()) {
            lowerLimitPoints.add(new Entry(currentPos, Constants.LOWER_BP_NORM));
            currentPos++;
        }
        LineDataSet lowerLimitData = new LineDataSet(lowerLimitPoints, "lower_bp_limit");
        lowerLimitData.setColor(ContextCompat.getColor(chart.getActivity(), R.color.bp_lower_limit));
        lowerLimitData.setLineWidth(1f);
        lowerLimitData.setDrawCircleHole(false);
        lowerLimitData.setDrawCircles(false);
        lowerLimitData.setDrawValues(false);
        dataSets.add(lowerLimitData);

        LineData lineData = new LineData(dataSets);

        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            chart.clearValues();
        }

        // The marker is set even when there are no readings, and it receives every data set, limit
        // lines included.
        SMTMarkerView markerView = new SMTMarkerView(chart.getActivity(), R.layout.custom_marker_view2, dataSets, chart);
        chart.setMarkerView(markerView);

        chart.setData(lineData);
        chart.animateX(1000);
    }
}
