/*
 * Checks the chart label formatters and the glucose chart processor against fixed dates. An x
 * value is a slot: with n meals ticked, slot s is meal s % n of day s / n, counted from the start
 * date, and a fractional value loses its fraction. The formatter tests need only the bare chart
 * from chart(), while glucose() builds a full chart in a live activity and feeds it a JSON
 * response keyed by day. The last two tests change the default time zone or locale and restore it
 * in finally, so later tests run under the defaults.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import co.galveren.e2care_foodexchange.chart.DayAxisValueFormatter;
import co.galveren.e2care_foodexchange.chart.GlucoseChartProcessor;
import co.galveren.e2care_foodexchange.chart.MealAxisValueFormatter;
import co.galveren.e2care_foodexchange.chart.SMTLineChart;
import co.galveren.e2care_foodexchange.chart.SimpleAxisValueFormatter;

import static org.junit.Assert.assertEquals;

/** The chart axes' label rules, and the day and value rules of the chart processors. */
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
        // 3.9 loses its fraction and gives day 3: Jan 31, Feb 1, Feb 2, across the month end.
        assertEquals("2017-02-02", f.getFormattedValue(3.9f, null));
        // With no start date the label is empty rather than an error.
        assertEquals("", new DayAxisValueFormatter(chart("weight", "")).getFormattedValue(1f, null));
    }

    @Test
    public void mealAxisNamesTheTickedMealsAndDatesTheFirstOfEachDay() {
        Context context = RuntimeEnvironment.getApplication();
        SMTLineChart glucose = chart("glucose", "2017-01-31");
        // Three meals ticked, so three slots a day: breakfast, lunch and night snack, the first,
        // third and sixth flags.
        glucose.setMeals(true, false, true, false, false, true);
        MealAxisValueFormatter f = new MealAxisValueFormatter(context, glucose);
        assertEquals("Breakfast 2017-01-31", f.getFormattedValue(0f, null));
        assertEquals("Lunch", f.getFormattedValue(1f, null));
        assertEquals("Night snack", f.getFormattedValue(2f, null));
        // Slot 3 is day 3 / 3 = 1 and meal 3 % 3 = 0, so breakfast again with the next date; only
        // a day's first slot carries its date.
        assertEquals("Breakfast 2017-02-01", f.getFormattedValue(3f, null));

        // The carbohydrate chart's meal letters give the same names.
        SMTLineChart carbs = chart("carbon", "2017-01-31");
        // Flags two, four and five are morning snack, afternoon tea and dinner; slot 6 is 6 / 3 =
        // day 2, which is 2017-02-02.
        carbs.setMeals(false, true, false, true, true, false);
        f = new MealAxisValueFormatter(context, carbs);
        assertEquals("Morning snack 2017-02-02", f.getFormattedValue(6f, null));
        assertEquals("Afternoon tea", f.getFormattedValue(7f, null));
        assertEquals("Dinner", f.getFormattedValue(8f, null));

        // With no meal ticked the formatter still answers, with an empty label.
        carbs.setMeals(false, false, false, false, false, false);
        assertEquals("", new MealAxisValueFormatter(context, carbs).getFormattedValue(0f, null));
    }

    @Test
    public void simpleAxisKeepsItsOwnCopyAndBlanksOutsideIt() {
        ArrayList<String> labels = new ArrayList<>(Arrays.asList("Mon", "Tue", "Wed"));
        SimpleAxisValueFormatter f = new SimpleAxisValueFormatter(labels);
        // Changed after construction, yet the formatter still answers Mon, so it reads its own
        // list.
        labels.set(0, "changed");
        assertEquals("Mon", f.getFormattedValue(0f, null));
        // 2.9 loses its fraction and reads index 2.
        assertEquals("Wed", f.getFormattedValue(2.9f, null));
        // Index 3 is past the three labels and -1 is before them; both give an empty label.
        assertEquals("", f.getFormattedValue(3f, null));
        assertEquals("", f.getFormattedValue(-1f, null));
    }

    /** A glucose chart of every meal from start to end, drawn from the given response. */
    static SMTLineChart glucose(String start, String end, String json) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SMTLineChart chart = new SMTLineChart(activity);
        chart.initialize(activity);
        chart.setBaseData("glucose", "mmol", start, end, start);
        // All six meals ticked: six slots a day.
        chart.setMeals(true, true, true, true, true, true);
        GlucoseChartProcessor.drawChart(chart, json);
        return chart;
    }

    @Test
    public void lastDayIsChartedAcrossASpringDaylightSavingChange() {
        TimeZone zone = TimeZone.getDefault();
        // Under this zone 2017-03-26 lasts only 23 hours, so dividing the milliseconds between the
        // dates by a full day would count one day too few.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            // The clocks went forward on 2017-03-26: three days, eighteen slots, an hour short.
            SMTLineChart chart = glucose("2017-03-25", "2017-03-27",
                    "{\"2017-03-27\":[{\"meal\":\"breakfast\",\"before_meal_value\":\"5.5\"}]}");
            // The axis ends at the last slot: 3 days × 6 − 1 = 17.
            assertEquals(17f, chart.getXAxis().getAxisMax(), 0);
            // 2017-03-27 is day 2 and breakfast is meal 0: 2 × 6 + 0 = 12.
            assertEquals(Float.valueOf(5.5f), ChartTest.points(chart, "before_meal").get(12f));
        } finally {
            // Restored even when an assertion fails, so the zone cannot leak into later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dayKeysAndValuesAreReadUnderALocaleWithOtherDigits() {
        Locale locale = Locale.getDefault();
        // This locale writes numbers with other digits, so day keys and values must not be read or
        // written through the default locale's number format.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            SMTLineChart chart = glucose("2017-03-01", "2017-03-01",
                    "{\"2017-03-01\":[{\"meal\":\"lunch\",\"before_meal_value\":\"5.55\",\"custom_low_glucose_value\":\"3.9\"}]}");
            // Lunch is the third meal flag, so on a one-day chart it sits at slot 2.
            assertEquals(Float.valueOf(5.55f), ChartTest.points(chart, "before_meal").get(2f));
            // The custom low value becomes the low_glucose line; slot 5 is the one day's last
            // slot.
            assertEquals(Float.valueOf(3.9f), ChartTest.points(chart, "low_glucose").get(5f));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
