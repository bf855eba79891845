/*
 * Turns an x-axis slot index into a label. The meal name comes from slot % meal count, and on the
 * first meal of each day the date is appended, computed as start date plus slot / meal count days.
 * This matches the slot layout GlucoseChartProcessor uses, where each day holds one slot per entry
 * of chart.getMeals().
 */
package co.galveren.e2care_foodexchange.chart;

import android.content.Context;

import co.galveren.e2care_foodexchange.R;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MealAxisValueFormatter implements IAxisValueFormatter{

    private Context mContext;
    private SimpleDateFormat mYMD = new SimpleDateFormat("yyyy-MM-dd",
            Locale.getDefault());
    private SMTLineChart chart;
    private int numOfMeals;

    public MealAxisValueFormatter(Context context, SMTLineChart line){
        chart = line;
        // The meal count is captured once here. Later changes to the chart's meal list do not
        // change how slots are split.
        numOfMeals = chart.getMeals().size();
        mContext = context;
    }
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        try {

            // value is index
            ArrayList<String> mealset = chart.getMeals();
            // The float value is truncated to an int slot. For example, with 3 meals, value 7
            // gives meal index 1 on day 2.
            String mealKey = mealset.get((int) value % numOfMeals);

            String mealStr = "";

            // Each meal is recognised by a word key or by a one-letter key. An unmatched key
            // leaves the label empty, apart from any date.
            switch (mealKey) {
                case "breakfast":
                case "a":
                    mealStr = mContext.getResources().getString(R.string.str_breakfast);
                    break;
                case "morning_meal":
                case "b":
                    mealStr = mContext.getResources().getString(R.string.str_lightbreak);
                    break;
                case "lunch":
                case "c":
                    mealStr = mContext.getResources().getString(R.string.str_lunch);
                    break;
                case "tea":
                case "d":
                    mealStr = mContext.getResources().getString(R.string.str_tea);
                    break;
                case "dinner":
                case "e":
                    mealStr = mContext.getResources().getString(R.string.str_dinner);
                    break;
                case "after_dinner":
                case "f":
                    mealStr = mContext.getResources().getString(R.string.str_nightsnack);
                    break;

            }

            // only display date at the first meal
            if ((int)value % numOfMeals == 0) {

                // get the date by positioning the current date according to start date
                Date startDate = mYMD.parse(chart.getStartDate());
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);

                // For example, with 3 meals and a start of 2017-02-22, value 6 gives 6 / 3 = 2
                // days, so the date is 2017-02-24.
                cal.add(Calendar.DATE, (int)value / numOfMeals);
                mealStr = mealStr + " " + mYMD.format(cal.getTime());
            }

            return mealStr;
        }
        catch (Exception e){
            // A start date that fails to parse, or any other error, produces an empty label
            // instead of failing the axis render.
            e.printStackTrace();
            return "";
        }
    }

}
