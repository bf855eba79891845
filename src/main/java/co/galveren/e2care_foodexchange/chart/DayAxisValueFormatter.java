/*
 * Turns an x value, taken as a day offset from the chart's start date, back into a yyyy-MM-dd
 * label for the day axis.
 */
package co.galveren.e2care_foodexchange.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DayAxisValueFormatter implements IAxisValueFormatter
{
    private SMTLineChart chart;

    public DayAxisValueFormatter(SMTLineChart chart)
    {
        this.chart = chart;
    }

    private SimpleDateFormat mYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    @Override
    public String getFormattedValue(float value, AxisBase axis)
    {
        String date = "";
        try
        {
            // The start date is read again on each call, so labels follow the chart's current
            // start; for example, value 3 gives the date three days after the start. Fractions are
            // truncated by the int cast.
            Date d = mYMD.parse(chart.getStartDate());
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.add(Calendar.DATE, (int) value);
            date = mYMD.format(cal.getTime());
        }
        catch (Exception e)
        {
            // On a parse failure the label is an empty string.
            e.printStackTrace();
        }

        return date;
    }

}
