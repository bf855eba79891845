package co.galveren.e2care_foodexchange;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import co.galveren.e2care_foodexchange.chart.DayAxisValueFormatter;
import co.galveren.e2care_foodexchange.chart.MealAxisValueFormatter;
import co.galveren.e2care_foodexchange.chart.SMTLineChart;
import co.galveren.e2care_foodexchange.chart.SimpleAxisValueFormatter;

import static org.junit.Assert.assertEquals;

/** The chart axes' label rules. */
@RunWith(RobolectricTestRunner.class)
public class ChartRulesTest {

    static SMTLineChart chart(String type, String start) {
        SMTLineChart chart = new SMTLineChart(RuntimeEnvironment.getApplication());
        chart.setType(type);
        chart.setStartDate(start);
        return chart;
    }

    @Test
    public void dayAxisCountsDaysFromTheStartAcrossMonths() {
        DayAxisValueFormatter f = new DayAxisValueFormatter(chart("weight", "2017-01-30"));
        assertEquals("2017-01-30", f.getFormattedValue(0f, null));
        assertEquals("2017-02-02", f.getFormattedValue(3.9f, null));
        assertEquals("", new DayAxisValueFormatter(chart("weight", "")).getFormattedValue(1f, null));
    }

    @Test
    public void mealAxisNamesTheTickedMealsAndDatesTheFirstOfEachDay() {
        Context context = RuntimeEnvironment.getApplication();
        SMTLineChart glucose = chart("glucose", "2017-01-31");
        glucose.setMeals(true, false, true, false, false, true);
        MealAxisValueFormatter f = new MealAxisValueFormatter(context, glucose);
        assertEquals("Breakfast 2017-01-31", f.getFormattedValue(0f, null));
        assertEquals("Lunch", f.getFormattedValue(1f, null));
        assertEquals("Night snack", f.getFormattedValue(2f, null));
        assertEquals("Breakfast 2017-02-01", f.getFormattedValue(3f, null));

        // The carbohydrate chart's meal letters give the same names.
        SMTLineChart carbs = chart("carbon", "2017-01-31");
        carbs.setMeals(false, true, false, true, true, false);
        f = new MealAxisValueFormatter(context, carbs);
        assertEquals("Morning snack 2017-02-02", f.getFormattedValue(6f, null));
        assertEquals("Afternoon tea", f.getFormattedValue(7f, null));
        assertEquals("Dinner", f.getFormattedValue(8f, null));

        carbs.setMeals(false, false, false, false, false, false);
        assertEquals("", new MealAxisValueFormatter(context, carbs).getFormattedValue(0f, null));
    }

    @Test
    public void simpleAxisKeepsItsOwnCopyAndBlanksOutsideIt() {
        ArrayList<String> labels = new ArrayList<>(Arrays.asList("Mon", "Tue", "Wed"));
        SimpleAxisValueFormatter f = new SimpleAxisValueFormatter(labels);
        labels.set(0, "changed");
        assertEquals("Mon", f.getFormattedValue(0f, null));
        assertEquals("Wed", f.getFormattedValue(2.9f, null));
        assertEquals("", f.getFormattedValue(3f, null));
        assertEquals("", f.getFormattedValue(-1f, null));
    }
}
