/*
 * Drives the charts page under Robolectric: glucose readings and diary days are first stored on
 * the stub server over HTTP, the page is opened from the left panel, and the plotted points are
 * read per data-set label, keyed by x slot. Each user step is followed by idling the main looper,
 * so the page can start its loads, and then Stub.idle. Date fields are answered by catching the
 * picker activity the page starts and returning a result, or, in one test, by running the picker
 * itself and tapping its calendar cells. The marker test renders a chart to a bitmap to find a
 * point's circle and sends touch events at it.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import co.galveren.e2care_foodexchange.activity.DatePickerActivity;
import co.galveren.e2care_foodexchange.chart.SMTLineChart;
import co.galveren.e2care_foodexchange.fragment.ChartFragment;
import co.galveren.e2care_foodexchange.utils.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The charts page (960) of the demo user, with glucose rows and diary days stored on the stub
 * server first. Dates are days before today, so they fall in the page's default week.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {

    /**
     * Today plus offset days in the app's date format; the page's default range runs from day(-6)
     * to day(0), seven days.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return Constants.SDF_YMD.format(c.getTime());
    }

    /**
     * kv alternates keys and values and must have even length, or kv[i + 1] runs past the end;
     * only values are URL-encoded, so keys must already be form-safe.
     */
    static void post(String url, String... kv) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With output enabled the connection sends a POST whose body is the form;
        // try-with-resources closes the body before the status is read.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(b.toString().getBytes("UTF-8"));
        }
        // A refused store fails the test here instead of at a later chart assertion.
        assertEquals(200, c.getResponseCode());
    }

    /** What the glucose page's save sends for one meal, in mmol/L. */
    static void glucose(String date, String meal, String before, String after) throws Exception {
        // Both halves are sent in mmol, so the chart tests compare them unconverted; an empty
        // value leaves that half unplotted, as the first test checks.
        post("https://www.app-server.example/self_tool_hk/controller/glucoseController.php", "section", "s2",
                "user_id", "1001", "record_date", date, "meal", meal, "before_meal_value", before,
                "after_meal_value", after, "before_meal_indicator_unit", "mmol", "after_meal_indicator_unit", "mmol",
                "remark", "");
    }

    /** What the food pages send for a day's diary: food id, meal letter and portions. */
    static void diary(String date, String selection) throws Exception {
        // Read at call time from the app's user_data preferences, empty if absent, so the tests
        // store diary days only after opening the portal.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("loginToken", "");
        post("https://www.service-host.example/foodbank_apps/_api/api_service.php", "action", "update_food_selection",
                "user_id", "1001", "user_token", token, "record_dt", date, "selection", selection);
    }

    /** Opens the charts through the left panel's "Charts" entry. */
    static ChartFragment charts(PortalScene portal) throws Exception {
        ((LinearLayout) portal.findViewById(R.id.left_panel)).getChildAt(6).performClick();
        // The click only posts the page change; idling the main looper opens the page and lets it
        // start its loads before Stub.idle.
        ShadowLooper.idleMainLooper();
        Stub.idle();
        return (ChartFragment) Portal.page(portal);
    }

    /** The chart's points of one data set label, slot to value. */
    static Map<Float, Float> points(SMTLineChart chart, String label) {
        // TreeMap keeps slots in order; an unknown label gives an empty map, and sets sharing a
        // label merge, the later one winning on a shared slot.
        Map<Float, Float> out = new TreeMap<>();
        for (ILineDataSet set : chart.getData().getDataSets())
            if (set.getLabel().equals(label)) for (Entry e : set.getEntries()) out.put(e.getX(), e.getY());
        return out;
    }

    static void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        Stub.idle();
    }

    /** Taps a date field and answers the picker it starts with the given day. */
    static Intent pick(PortalScene portal, View root, int field, String date) throws Exception {
        click(root, field);
        // The page starts the picker for a result; the test answers it directly instead of running
        // the picker.
        ShadowActivity.IntentForResult picker = shadowOf(portal).getNextStartedActivityForResult();
        // Only the date extra is returned, the key the picker's own result uses in the picker
        // test.
        shadowOf(portal).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("date", date));
        ShadowLooper.idleMainLooper();
        Stub.idle();
        // Returned so a test can check what the page handed the picker, such as max_date.
        return picker.intent;
    }

    @Test
    public void glucoseChartFollowsStoredValuesRangeMealsAndUnit() throws Exception {
        PortalScene portal = Portal.demo();
        glucose(day(-5), "breakfast", "5.5", "8.0");
        glucose(day(-5), "lunch", "6.2", "9.1");
        // An empty before-meal value: only the after-meal point at 2 × 6 + 4 = 16 appears.
        glucose(day(-4), "dinner", "", "7.4");
        View v = charts(portal).getView();
        SMTLineChart chart = (SMTLineChart) v.findViewById(R.id.chart1);
        // The first chart opens on the glucose type.
        assertEquals(Constants.CHART_GLUCOSE, ((Spinner) v.findViewById(R.id.dashboard_chart01_spn02)).getSelectedItemPosition());
        assertEquals(day(-6), ((TextView) v.findViewById(R.id.chart1_from_date)).getText().toString());
        assertEquals(day(0), ((TextView) v.findViewById(R.id.chart1_to_date)).getText().toString());
        // Slot = day * 6 + meal: day(-5) is day 1 of the week, day(-4) day 2.
        assertEquals(5.5f, points(chart, "before_meal").get(6f), 0);
        assertEquals(6.2f, points(chart, "before_meal").get(8f), 0);
        assertEquals(8.0f, points(chart, "after_meal").get(6f), 0);
        assertEquals(7.4f, points(chart, "after_meal").get(16f), 0);
        assertFalse(points(chart, "before_meal").containsKey(16f));
        // The low line spans the week; its last slot is 7 × 6 − 1 = 41, at 3.9 with no custom low
        // value stored.
        assertEquals(3.9f, points(chart, "low_glucose").get(41f), 0);

        // Lunch off: five slots a day, the lunch values are gone; on again: back in place.
        click(v, R.id.dashboard_chart01_meal03);
        // Five meals a day: day 1 breakfast is 1 × 5 + 0 = 5, and day 2 dinner, now the fourth
        // ticked meal, is 2 × 5 + 3 = 13.
        assertEquals(8.0f, points(chart, "after_meal").get(5f), 0);
        assertEquals(7.4f, points(chart, "after_meal").get(13f), 0);
        assertFalse(points(chart, "after_meal").containsValue(9.1f));
        // A second click ticks lunch again and its value returns to slot 8.
        click(v, R.id.dashboard_chart01_meal03);
        assertEquals(9.1f, points(chart, "after_meal").get(8f), 0);

        // From day(-5) to day(-4): two days, twelve slots.
        Intent from = pick(portal, v, R.id.chart1_from_date, day(-5));
        assertEquals(DatePickerActivity.class.getName(), from.getComponent().getClassName());
        // The from picker's upper bound is the current to-date, today.
        assertEquals(day(0), from.getStringExtra("max_date"));
        pick(portal, v, R.id.chart1_to_date, day(-4));
        assertEquals(day(-5), ((TextView) v.findViewById(R.id.chart1_from_date)).getText().toString());
        // Range day(-5) to day(-4): day 0 breakfast is slot 0, day 1 dinner is 6 + 4 = 10.
        assertEquals(8.0f, points(chart, "after_meal").get(0f), 0);
        assertEquals(7.4f, points(chart, "after_meal").get(10f), 0);
        // One high-line point per slot: 2 × 6 = 12.
        assertEquals(12, points(chart, "high_glucose").size());

        // mg/dL: the same readings, times 18.018 as on the glucose page.
        ((Spinner) v.findViewById(R.id.dashboard_chart01_spn01)).setSelection(1);
        ShadowLooper.idleMainLooper();
        Stub.idle();
        // 8.0 × 18.018 = 144.144, which shows as 144.14, so values are rounded to two decimals.
        assertEquals(144.14f, points(chart, "after_meal").get(0f), 0);
        // 3.9 × 18.018 = 70.27; the low line is converted too.
        assertEquals(70.27f, points(chart, "low_glucose").get(0f), 0.01);
        Stub.screen(portal, "ChartGlucose");
    }

    @Test
    public void carbohydrateChartFollowsTheDiaryByMeal() throws Exception {
        PortalScene portal = Portal.demo();
        // Food 1 (rice) has 50.76 g carbohydrate a portion, food 3 (spaghetti) 61.8 g, food 2 46.08 g.
        diary(day(-3), "1_a@1.0!3_c@1.0!");
        // day(-2) is day 4 and e is dinner: 4 × 6 + 4 = 28, two portions of 46.08 g = 92.16.
        diary(day(-2), "2_e@2.0!");
        View v = charts(portal).getView();
        SMTLineChart chart = (SMTLineChart) v.findViewById(R.id.chart2);
        assertEquals(50.76f, points(chart, "current_carbon").get(18f), 0);
        assertEquals(61.8f, points(chart, "current_carbon").get(20f), 0);
        assertEquals(92.16f, points(chart, "current_carbon").get(28f), 0);

        // Breakfast off: five slots a day, day(-3) lunch at 3 * 5 + 1.
        click(v, R.id.dashboard_chart02_meal01);
        assertEquals(61.8f, points(chart, "current_carbon").get(16f), 0);
        assertFalse(points(chart, "current_carbon").containsValue(50.76f));

        // From day(-3): the chart keeps the meal boxes as they are.
        Intent from = pick(portal, v, R.id.chart2_from_date, day(-3));
        assertEquals(day(0), from.getStringExtra("max_date"));
        // Range day(-3) to day(0), four days of five meals: day 0 lunch at 1, day 1 dinner at 5 +
        // 3 = 8, last slot 4 × 5 − 1 = 19.
        assertEquals(61.8f, points(chart, "current_carbon").get(1f), 0);
        assertEquals(92.16f, points(chart, "current_carbon").get(8f), 0);
        assertEquals(19f, chart.getXAxis().getAxisMax(), 0);

        // The chart sits in a container inside the page's ScrollView; scrolling leaves it 100 px
        // below the top, in view.
        ScrollView scroll = (ScrollView) ((View) chart.getParent()).getParent();
        scroll.scrollTo(0, chart.getTop() - 100);
        Stub.screen(portal, "ChartCarbohydrate");
    }

    /** The centre of the highest drawn circle of the given colour. */
    static Point circle(SMTLineChart chart, int colorRes) {
        // The colour must match a pixel exactly, so blended edge pixels are not counted.
        int color = ContextCompat.getColor(chart.getContext(), colorRes);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int top = -1;
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color && (top < 0 || y - top < 8)) {
                    if (top < 0) top = y;
                    sx += x;
                    sy += y;
                    n++;
                }
        assertTrue(n > 0);
        // Mean of the counted pixels, truncated to whole pixels.
        return new Point((int) (sx / n), (int) (sy / n));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time and meta state is 0; the event is recycled after dispatch,
        // so it is not kept.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    static String marker(SMTLineChart chart) {
        // The marker is a view whose tvContent text describes the highlighted point.
        return ((TextView) ((View) chart.getMarker()).findViewById(R.id.tvContent)).getText().toString();
    }

    @Test
    public void tapShowsThePointsValueAndADragClearsIt() throws Exception {
        PortalScene portal = Portal.demo();
        // Values above any other test's, so that the highest circle of each colour is this point.
        glucose(day(-1), "tea", "22.5", "");
        diary(day(-1), "3_d@5.0!");
        View v = charts(portal).getView();
        SMTLineChart glucose = (SMTLineChart) v.findViewById(R.id.chart1);
        SMTLineChart carbs = (SMTLineChart) v.findViewById(R.id.chart2);

        Point p = circle(glucose, R.color.before_meal_line);
        touch(glucose, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(glucose, MotionEvent.ACTION_UP, p.x, p.y);
        // The marker text gives the label and the value to two decimals.
        assertEquals("Before meal = 22.50", marker(glucose));
        assertEquals(22.5f, glucose.getHighlighted()[0].getY(), 0);
        Point q = circle(carbs, R.color.current_carbon_line);
        touch(carbs, MotionEvent.ACTION_DOWN, q.x, q.y);
        touch(carbs, MotionEvent.ACTION_UP, q.x, q.y);
        assertEquals("Carbohydrate = 309.00", marker(carbs));
        Stub.screen(portal, "ChartMarker");

        // A drag on either chart clears both markers.
        touch(carbs, MotionEvent.ACTION_DOWN, q.x, q.y);
        // The 80 px move between down and up makes a drag instead of a tap.
        touch(carbs, MotionEvent.ACTION_MOVE, q.x - 80, q.y);
        touch(carbs, MotionEvent.ACTION_UP, q.x - 80, q.y);
        assertNull(carbs.getHighlighted());
        assertNull(glucose.getHighlighted());
    }

    /** The from-date picker is bounded by the to-date: a later day gives no result, the to-date does. */
    @Test
    public void fromDateLaterThanToDateIsRefusedByThePicker() throws Exception {
        PortalScene portal = Portal.demo();
        View v = charts(portal).getView();
        SMTLineChart chart = (SMTLineChart) v.findViewById(R.id.chart1);
        click(v, R.id.chart1_from_date);
        ShadowActivity.IntentForResult started = shadowOf(portal).getNextStartedActivityForResult();
        // Runs the real picker with the intent the page built, so the picker's own bounds apply.
        DatePickerActivity picker = Robolectric.buildActivity(DatePickerActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();

        // Tomorrow is past the to-date, today: the picker stays open and the chart keeps day(-6).
        tapDay(picker, day(1));
        assertFalse(picker.isFinishing());
        assertEquals(day(-6), chart.getStartDate());

        tapDay(picker, day(0));
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(day(0), result.getStringExtra("date"));
        // Hands the picker's own result and code back to the page, as the system would.
        shadowOf(portal).receiveResult(started.intent, shadowOf(picker).getResultCode(), result);
        ShadowLooper.idleMainLooper();
        Stub.idle();
        assertEquals(day(0), chart.getStartDate());
        // One day of six meals: last slot 5.
        assertEquals(5f, chart.getXAxis().getAxisMax(), 0);
    }

    /** Taps the picker's cell of a day in the month it shows. */
    static void tapDay(DatePickerActivity picker, String date) {
        CaldroidFragment calendar = (CaldroidFragment) picker.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        // Caldroid keeps four grid fragments in rotation; the pager's current item modulo 4 is the
        // one on screen.
        DateGridFragment page = calendar.getFragments().get(calendar.getDateViewPager().getCurrentItem() % 4);
        GridView grid = page.getGridView();
        for (int i = 0; i < page.getGridAdapter().getCount(); i++) {
            if (page.getGridAdapter().getDatetimeList().get(i).format("YYYY-MM-DD").equals(date)) {
                // Child i is taken as position i, which holds while every cell of the grid is laid
                // out.
                grid.performItemClick(grid.getChildAt(i), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A day outside the shown grid fails the test rather than tapping nothing.
        throw new AssertionError("no cell for " + date);
    }
}
