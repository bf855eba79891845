/*
 * Robolectric tests of the glucose day page: they type thresholds, HbA1c and meal readings, tap
 * the page's buttons, then leave and come back to read what was stored. open() chooses the day by
 * writing target_date to the "user_data" preferences before it navigates to page 7. reopen()
 * relies on leaving the page to save it. type() moves focus into the field it fills, so the field
 * left behind loses focus and runs its check, and several tests use this to trigger validation.
 * alert() reads and closes alerts and confirm() accepts confirmations; each runs the looper so the
 * next dialog lookup is not stale.
 */
package co.galveren.e2care_foodexchange;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import co.galveren.e2care_foodexchange.activity.DatePickerActivity;
import co.galveren.e2care_foodexchange.fragment.GlucoseFragment;
import co.galveren.e2care_foodexchange.utils.Constants;
import hirondelle.date4j.DateTime;

import static co.galveren.e2care_foodexchange.Portal.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Page 7, the glucose day: thresholds, HbA1c, meal rows, units and the date picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlucoseTest {

    /** Opens page 7 on a date, as after picking that date. */
    static View open(PortalScene portal, String date) throws Exception {
        // commit() writes synchronously, so the page sees the new date as soon as it is opened.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .edit().putString("target_date", date).commit();
        return Portal.go(portal, 7).getView();
    }

    /** Leaves the page (which saves it) and comes back to it. */
    static View reopen(PortalScene portal) throws Exception {
        // Moving to page 1 takes the glucose page off screen, which is the step these tests rely
        // on to store its values.
        Portal.go(portal, 1);
        return Portal.go(portal, 7).getView();
    }

    /** Taps a field and types into it; the field left behind loses focus. */
    static void type(View v, int id, String s) {
        EditText e = v.findViewById(id);
        // Focus moves before the text is set, so the field's check sees the typed text only when
        // focus later leaves it.
        e.requestFocus();
        e.setText(s);
    }

    static LinearLayout rows(View v) {
        return v.findViewById(R.id.bloodsugar_meal_records);
    }

    /** The message of the alert now showing, closed with its button as a user does. */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when nothing is showing, so a test can tell whether a check fired at all. A
        // dialog closed earlier is not reported again.
        if (d == null || !d.isShowing()) return null;
        // The dialog is closed before its message is read; the shadow still holds the message
        // after closing.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(d).getMessage().toString();
    }

    /** Saves the screen scrolled down to the meal rows. */
    static void screen(PortalScene portal, View v, String name) throws Exception {
        ((View) rows(v).getParent().getParent()).scrollTo(0, rows(v).getTop());
        Stub.screen(portal, name);
    }

    static void confirm() throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.idle();
    }

    @Test
    public void dayIsSavedReadBackAndRowsDeleted() throws Exception {
        PortalScene portal = Portal.newUser();
        View v = open(portal, "2030-01-08");
        // The thresholds are typed from high down to low and stay in order at each step: 4.00 <
        // 4.50 < 7.00 < 9.00.
        type(v, R.id.bloodsugar_high_value, "9.00");
        type(v, R.id.bloodsugar_medium_to_value, "7.00");
        type(v, R.id.bloodsugar_medium_from_value, "4.50");
        type(v, R.id.bloodsugar_low_value, "4.00");
        type(v, R.id.hemoglobin_value, "6.5");
        // Lunch's section is tapped before breakfast's, yet breakfast's row is child 0 below, so
        // the rows are kept in meal order rather than tap order.
        v.findViewById(R.id.bloodsugar_meal_section03).performClick();
        v.findViewById(R.id.bloodsugar_meal_section01).performClick();
        View breakfast = rows(v).getChildAt(0), lunch = rows(v).getChildAt(1);
        type(breakfast, R.id.bloodsugar_beforemeal_value, "5.5");
        type(breakfast, R.id.bloodsugar_aftermeal_value, "8");
        type(breakfast, R.id.bloodsugar_remarks, "Oats");
        type(lunch, R.id.bloodsugar_beforemeal_value, "6.1");
        // The explicit save shows a confirmation toast, which is checked next.
        v.findViewById(R.id.savedata).performClick();
        Stub.idle();
        assertEquals("Glucose record saved.", ShadowToast.getTextOfLatestToast());

        v = reopen(portal);
        // Values read back are formatted to two decimals, so "6.5" shows as "6.50" and "8" as
        // "8.00".
        assertEquals("4.00 4.50 7.00 9.00 6.50", text(v, R.id.bloodsugar_low_value) + " " + text(v, R.id.bloodsugar_medium_from_value)
                + " " + text(v, R.id.bloodsugar_medium_to_value) + " " + text(v, R.id.bloodsugar_high_value) + " " + text(v, R.id.hemoglobin_value));
        assertEquals(2, rows(v).getChildCount());
        breakfast = rows(v).getChildAt(0);
        assertEquals("Breakfast 5.50 8.00 Oats", text(breakfast, R.id.bloodsugar_meal_timesection) + " " + text(breakfast, R.id.bloodsugar_beforemeal_value)
                + " " + text(breakfast, R.id.bloodsugar_aftermeal_value) + " " + text(breakfast, R.id.bloodsugar_remarks));
        assertEquals("Lunch 6.10", text(rows(v).getChildAt(1), R.id.bloodsugar_meal_timesection) + " " + text(rows(v).getChildAt(1), R.id.bloodsugar_beforemeal_value));

        // Deleting lunch's row takes effect only after confirm(). The reopen then proves the
        // deletion was stored and not just taken off the screen.
        rows(v).getChildAt(1).findViewById(R.id.bloodsugar_delete_item).performClick();
        confirm();
        v = reopen(portal);
        assertEquals(1, rows(v).getChildCount());
        assertEquals("Breakfast", text(rows(v).getChildAt(0), R.id.bloodsugar_meal_timesection));
        screen(portal, v, "GlucoseDay");
    }

    @Test
    public void aUserWithNoUnitSeesStoredMmolValuesAsTheyAre() throws Exception {
        PortalScene portal = Portal.newUser();
        String user = RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("loginID", null);
        // Stub.post sends form data straight to the stubbed server, seeding records the page did
        // not create.
        String url = "https://www.app-server.example/self_tool_hk/controller/glucoseController.php";
        // These two posts store one day's thresholds and a lunch row, each naming the mmol unit.
        Stub.post(url, "section=s1&user_id=" + user + "&record_date=2030-04-01&custom_low_glucose_value=3.5&custom_low_glucose_unit=mmol"
                + "&custom_normal_glucose_lower=4&custom_normal_glucose_upper=6.5&custom_normal_glucose_unit=mmol"
                + "&custom_high_glucose_value=8&custom_high_glucose_unit=mmol");
        Stub.post(url, "section=s2&user_id=" + user + "&record_date=2030-04-01&meal=lunch&before_meal_value=6.1&after_meal_value=7&after_meal_indicator_unit=mmol");
        // Another client then leaves the user's unit empty.
        Stub.post(url, "section=s1&user_id=" + user + "&record_date=2031-01-01&custom_low_glucose_unit=");
        View v = open(portal, "2030-04-01");
        // With no unit set, the stored numbers are shown unconverted: 3.5 as 3.50 and 8 as 8.00.
        assertEquals("3.50 8.00", text(v, R.id.bloodsugar_low_value) + " " + text(v, R.id.bloodsugar_high_value));
        View lunch = rows(v).getChildAt(0);
        assertEquals("6.10 7.00", text(lunch, R.id.bloodsugar_beforemeal_value) + " " + text(lunch, R.id.bloodsugar_aftermeal_value));
    }

    @Test
    public void emptyThresholdsCanBeTypedInto() throws Exception {
        // Opened without a login, the page loads nothing and its thresholds are empty.
        Stub.start();
        // A bare intent opens the portal with no login extras.
        PortalScene portal = Portal.open(new Intent(RuntimeEnvironment.getApplication(), PortalScene.class));
        View v = Portal.go(portal, 7).getView();
        // An unloaded threshold shows empty text, not zero.
        assertEquals("", text(v, R.id.bloodsugar_low_value));
        type(v, R.id.bloodsugar_low_value, "3.50");
        type(v, R.id.bloodsugar_high_value, "9.00");
        // Moving to the high field makes the low field's check show the level error. Unlike a
        // value typed out of order, neither typed value is put back.
        assertEquals(portal.getString(R.string.glucose_level_error), alert());
        assertEquals("3.50 9.00", text(v, R.id.bloodsugar_low_value) + " " + text(v, R.id.bloodsugar_high_value));
    }

    /** The page's unit spinner as a user picks in it: a touch, then the pick. */
    static void pickUnit(View v, int pos) throws Exception {
        Spinner s = v.findViewById(R.id.bloodsugar_low_unit);
        // The touch listener is fetched from the shadow and called directly with an ACTION_UP
        // event at the origin.
        shadowOf(s).getOnTouchListener().onTouch(s, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The selection comes after the touch, in the order a user's pick happens.
        s.setSelection(pos);
        Stub.idle();
    }

    @Test
    public void unitSwitchConvertsEveryValueAndIsKept() throws Exception {
        PortalScene portal = Portal.newUser();
        View v = open(portal, "2030-02-11");
        type(v, R.id.bloodsugar_low_value, "3.50");
        v.findViewById(R.id.bloodsugar_meal_section05).performClick();
        type(rows(v).getChildAt(0), R.id.bloodsugar_aftermeal_value, "10");
        // Position 1 is the second unit; picking it converts the thresholds and the meal values
        // alike.
        pickUnit(v, 1);
        // Both values scale by the same factor, 18.018: 3.50 gives 63.06 and 10 gives 180.18, kept
        // to two decimals.
        assertEquals("63.06 180.18", text(v, R.id.bloodsugar_low_value) + " " + text(rows(v).getChildAt(0), R.id.bloodsugar_aftermeal_value));
        // The meal row's own unit spinner follows the pick made on the page.
        assertEquals(1, ((Spinner) rows(v).getChildAt(0).findViewById(R.id.bloodsugar_aftermeal_unit)).getSelectedItemPosition());

        v = reopen(portal);
        // After reopening, the high threshold's unit spinner shows the same unit, so the choice
        // carries across the thresholds.
        assertEquals(1, ((Spinner) v.findViewById(R.id.bloodsugar_high_unit)).getSelectedItemPosition());
        assertEquals("63.06 180.18", text(v, R.id.bloodsugar_low_value) + " " + text(rows(v).getChildAt(0), R.id.bloodsugar_aftermeal_value));
        screen(portal, v, "GlucoseUnitMg");

        // Switching back to position 0 divides again: 63.06 comes back as 3.50 after rounding, and
        // 180.18 as 10.00.
        pickUnit(v, 0);
        v = reopen(portal);
        assertEquals("3.50 10.00", text(v, R.id.bloodsugar_low_value) + " " + text(rows(v).getChildAt(0), R.id.bloodsugar_aftermeal_value));
    }

    @Test
    public void thresholdsOutOfOrderAndHbA1cOver30AreRefused() throws Exception {
        PortalScene portal = Portal.newUser();
        View v = open(portal, "2019-05-06");
        // Kept so it can be compared once the wrong high value is put back.
        String high = text(v, R.id.bloodsugar_high_value);
        String levelError = portal.getString(R.string.glucose_level_error);

        // A high level under the low one is put back when the field is left.
        type(v, R.id.bloodsugar_high_value, "1.00");
        // Retyping the low field's own value only moves focus, which makes the high field's check
        // run.
        type(v, R.id.bloodsugar_low_value, text(v, R.id.bloodsugar_low_value));
        assertEquals(levelError, alert());
        assertEquals(high, text(v, R.id.bloodsugar_high_value));

        // Typed but not yet left, the wrong order blocks saving; leaving puts the value back.
        v.findViewById(R.id.bloodsugar_meal_section02).performClick();
        type(rows(v).getChildAt(0), R.id.bloodsugar_beforemeal_value, "5");
        String to = text(v, R.id.bloodsugar_medium_to_value);
        // An upper normal bound of 0.50 falls below the lower one. The field keeps focus, so its
        // check has not run yet.
        type(v, R.id.bloodsugar_medium_to_value, "0.50");
        v.findViewById(R.id.savedata).performClick();
        assertEquals(levelError, alert());
        // Leaving for page 1 is refused: the page stays the glucose page and shows the same error.
        Portal.go(portal, 1);
        assertTrue(Portal.page(portal) instanceof GlucoseFragment);
        assertEquals(levelError, alert());
        // The refused value is back in the field after that second alert.
        assertEquals(to, text(v, R.id.bloodsugar_medium_to_value));

        // 31 is just over the HbA1c limit.
        type(v, R.id.hemoglobin_value, "31");
        // Toasts are reset so the count below sees only what this save shows.
        ShadowToast.reset();
        v.findViewById(R.id.savedata).performClick();
        Stub.idle();
        assertEquals(portal.getString(R.string.bloodsugar_hemoglobin_prompt_less_than_30), alert());
        // The refused save shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        // 30 itself is accepted, so the limit is inclusive.
        type(v, R.id.hemoglobin_value, "30");
        v.findViewById(R.id.savedata).performClick();
        Stub.idle();
        assertEquals("Glucose record saved.", ShadowToast.getTextOfLatestToast());
        Stub.screen(portal, "GlucoseRefused");
    }

    static int colour(CaldroidFragment cal, String day) {
        // The calendar's background map is keyed by date4j DateTime at midnight with nine
        // fractional digits, so the key must be built in that form to match.
        return colour(cal.getBackgroundForDateTimeMap().get(new DateTime(day + " 00:00:00.000000000")));
    }

    static int colour(int drawable) {
        return colour(RuntimeEnvironment.getApplication().getDrawable(drawable));
    }

    private static int colour(Drawable mark) {
        // Drawables are compared by their top-left pixel, which tells the marker images apart
        // without comparing whole bitmaps.
        return ((BitmapDrawable) mark).getBitmap().getPixel(0, 0);
    }

    @Test
    public void pickedDayComesBackAndRecordDaysAreMarked() throws Exception {
        PortalScene portal = Portal.newUser();
        View v = open(portal, "2030-03-12");
        v.findViewById(R.id.bloodsugar_meal_section01).performClick();
        type(rows(v).getChildAt(0), R.id.bloodsugar_beforemeal_value, "5.5");
        // Opening another date moves off the first one; the test relies on that to store its
        // breakfast reading, since no save is pressed.
        v = open(portal, "2030-03-05");
        v.findViewById(R.id.bloodsugar_meal_section04).performClick();
        type(rows(v).getChildAt(0), R.id.bloodsugar_beforemeal_value, "6.5");
        // reopen() stores the second date's row the same way.
        v = reopen(portal);

        v.findViewById(R.id.date_input).performClick();
        Stub.idle();
        ShadowActivity.IntentForResult started = shadowOf(portal).getNextStartedActivityForResult();
        // The picker is built from the intent the page started, so it gets the same extras a real
        // launch would.
        DatePickerActivity picker = Robolectric.buildActivity(DatePickerActivity.class, started.intent).setup().get();
        CaldroidFragment cal = (CaldroidFragment) picker.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        // The picker shows its calendar in Traditional Chinese (Taiwan).
        assertEquals("週日", cal.getWeekdayGridView().getAdapter().getItem(0));
        // Each record day gets its own marker drawable, and the current day, formatted with the
        // app's date pattern, gets a third.
        assertEquals(colour(R.drawable.calendar_r_item), colour(cal, "2030-03-12"));
        assertEquals(colour(R.drawable.calendar_rs_item), colour(cal, "2030-03-05"));
        assertEquals(colour(R.drawable.calendar_c_item), colour(cal, Constants.SDF_YMD.format(new Date())));
        Stub.screen(picker, "GlucosePicker");

        // Caldroid cycles four page fragments through its pager, so the current item modulo four
        // finds the fragment on screen.
        DateGridFragment page = cal.getFragments().get(cal.getDateViewPager().getCurrentItem() % 4);
        GridView grid = page.getGridView();
        // The day's index in the adapter's date list is used as the child position, the item
        // position and the id alike.
        int pos = page.getGridAdapter().getDatetimeList().indexOf(new DateTime("2030-03-12 00:00:00.000000000"));
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        // Picking a day finishes the picker at once.
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back to the portal by hand, as the system
        // would on return.
        shadowOf(portal).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Stub.idle();
        v = Portal.page(portal).getView();
        assertEquals("2030-03-12", text(v, R.id.date_input));
        // Coming back with a picked date loads that day's stored rows.
        assertEquals("Breakfast 5.50", text(rows(v).getChildAt(0), R.id.bloodsugar_meal_timesection) + " " + text(rows(v).getChildAt(0), R.id.bloodsugar_beforemeal_value));
        screen(portal, v, "GlucosePicked");
    }
}
