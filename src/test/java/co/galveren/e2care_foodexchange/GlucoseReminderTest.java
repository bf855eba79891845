/*
 * Robolectric tests that drive the glucose reminder pages by taps, as a user would, from the
 * glucose day into the reminder list and on into a single reminder. Each step taps a view and then
 * runs the main looper and Stub.idle(), so the next page or dialog is in place before it is read.
 * click() returns the view of whatever page is current afterwards, so callers must reassign v.
 * Dialogs are answered through their buttons, and pick() hands the date picker's result back to
 * the activity by hand. Counts are compared with the count read at the start of a test rather than
 * with fixed numbers.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import co.galveren.e2care_foodexchange.fragment.GlucoseAddReminderFragment;
import co.galveren.e2care_foodexchange.fragment.GlucoseReminderFragment;

import static co.galveren.e2care_foodexchange.Portal.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pages 51 (glucose reminders) and 511 (one reminder). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlucoseReminderTest {

    /** Opens the reminder list from the glucose day's "add reminders" row. */
    static View list(PortalScene portal) throws Exception {
        // Page 7 is the glucose day, and its add-reminders row is the way in used here. The
        // assertion below fails at once if the tap landed on another page.
        Portal.go(portal, 7).getView().findViewById(R.id.bloodsugar_addreminds).performClick();
        Stub.idle();
        assertTrue(Portal.page(portal) instanceof GlucoseReminderFragment);
        return Portal.page(portal).getView();
    }

    /**
     * The looper runs before Stub.idle() so that posted navigation finishes first. The current
     * page's view is then read again, because a tap may replace the fragment and leave the passed
     * view stale.
     */
    static View click(PortalScene portal, View v) throws Exception {
        v.performClick();
        ShadowLooper.idleMainLooper();
        Stub.idle();
        return Portal.page(portal).getView();
    }

    static RecyclerView rows(View v) {
        return v.findViewById(R.id.record_list);
    }

    @Test
    public void reminderListAddsOpensAndDeletes() throws Exception {
        PortalScene portal = Portal.newUser();
        View v = list(portal);
        // Read first because the list may already hold reminders; the later counts are checked
        // against this number plus or minus one.
        int before = rows(v).getAdapter().getItemCount();

        v = click(portal, v.findViewById(R.id.bloodsugar_addremind_addrecord));
        assertTrue(Portal.page(portal) instanceof GlucoseAddReminderFragment);
        // The add page numbers the new reminder one past the existing rows, so with 2 rows it
        // shows 3.
        String order = String.valueOf(before + 1);
        assertEquals(order, text(v, R.id.exe_order));

        // Going back keeps the unfinished reminder, so the list grows by one even though nothing
        // was filled in.
        v = click(portal, v.findViewById(R.id.btn_back));
        assertEquals(before + 1, rows(v).getAdapter().getItemCount());
        View row = rows(v).getChildAt(0);
        // The row shows the default message and the placeholder text for both dates, because no
        // date was picked.
        assertEquals(order + " Check glucose before a meal Please enter to Please enter", text(row, R.id.medicinenote_item_number)
                + " " + text(row, R.id.medicinenote_item_message) + " " + text(row, R.id.medicinenote_duration));

        // The new reminder has no dates, days or times yet, so another cannot be added.
        v = click(portal, v.findViewById(R.id.bloodsugar_addremind_addrecord));
        assertTrue(Portal.page(portal) instanceof GlucoseReminderFragment);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(portal.getString(R.string.missing_info_msg), shadowOf(d).getMessage().toString());
        // The neutral button closes the dialog, so a later getLatestAlertDialog lookup does not
        // find this one still open.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        v = click(portal, rows(v).getChildAt(0));
        assertEquals(order, text(v, R.id.exe_order));
        v = click(portal, v.findViewById(R.id.btn_back));

        // The delete tap only opens a confirm dialog; the row goes after its positive button and
        // the idle calls below.
        rows(v).getChildAt(0).findViewById(R.id.medicinenote_delete_item).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Stub.idle();
        assertEquals(before, rows(v).getAdapter().getItemCount());
        Stub.screen(portal, "GlucoseReminders");
    }

    /** Answers the date picker that the tap started. */
    static void pick(PortalScene portal, View field, String date) throws Exception {
        field.performClick();
        // The date field starts an activity for result instead of showing a dialog, so the test
        // takes that request and answers it itself.
        ShadowActivity.IntentForResult started = shadowOf(portal).getNextStartedActivityForResult();
        // Passing the started intent back lets the activity match the result to its request; the
        // date travels as the "date" extra.
        shadowOf(portal).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("date", date));
        Stub.idle();
    }

    static String shown(View v) {
        StringBuilder sb = new StringBuilder();
        // The seven day toggles are read Sunday first, so the string lists the days in week order.
        for (int id : new int[]{R.id.bloodpressure_day_sun, R.id.bloodpressure_day_mon, R.id.bloodpressure_day_tue, R.id.bloodpressure_day_wed,
                R.id.bloodpressure_day_thu, R.id.bloodpressure_day_fri, R.id.bloodpressure_day_sat}) {
            ToggleButton b = v.findViewById(id);
            // Hidden days are skipped and a ticked day is wrapped in brackets. Three visible days
            // with only Tuesday ticked give "Mon [Tue] Wed".
            if (b.getVisibility() == View.VISIBLE) sb.append(b.isChecked() ? "[" + b.getText() + "]" : b.getText()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void reminderEditIsKeptAndDoneOnceADayAndATimeAreSet() throws Exception {
        PortalScene portal = Portal.newUser();
        View v = click(portal, list(portal).findViewById(R.id.bloodsugar_addremind_addrecord));
        // The status label switches between these two strings as the form becomes complete or
        // incomplete.
        String notDone = portal.getString(R.string.record_savestatus_notdone), done = portal.getString(R.string.record_savestatus_done);
        assertEquals(notDone, text(v, R.id.record_status));

        ((Spinner) v.findViewById(R.id.bloodpressure_message)).setSelection(2);
        pick(portal, v.findViewById(R.id.bloodpressure_startdate), "2031-01-06");
        pick(portal, v.findViewById(R.id.bloodpressure_enddate), "2031-01-08");
        // With a start and an end three days apart, only those three weekdays are made visible.
        assertEquals("Mon Tue Wed", shown(v));
        v.findViewById(R.id.bloodpressure_day_tue).performClick();
        Stub.idle();
        // Ticking one day sets the total to 1, but the status stays not done until a time is added
        // below.
        assertEquals("1 " + notDone, text(v, R.id.bloodpressure_totalday) + " " + text(v, R.id.record_status));

        v.findViewById(R.id.glucose_reminder_time_layout).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker's hour and minute before the positive button commits them, as
        // if the user had scrolled to them.
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.idle();
        assertEquals(done, text(v, R.id.record_status));
        assertEquals(View.VISIBLE, v.findViewById(R.id.saveBtn).getVisibility());

        v = click(portal, v.findViewById(R.id.saveBtn));
        int count = rows(v).getAdapter().getItemCount();
        View row = rows(v).getChildAt(0);
        assertEquals("Check fasting glucose 2031-01-06 to 2031-01-08", text(row, R.id.medicinenote_item_message) + " " + text(row, R.id.medicinenote_duration));

        v = click(portal, row);
        // Reopening the reminder from the list must restore the spinner position chosen earlier,
        // not the first item.
        assertEquals(2, ((Spinner) v.findViewById(R.id.bloodpressure_message)).getSelectedItemPosition());
        assertEquals("2031-01-06 2031-01-08 Mon [Tue] Wed 1", text(v, R.id.bloodpressure_startdate) + " " + text(v, R.id.bloodpressure_enddate)
                + " " + shown(v) + " " + text(v, R.id.bloodpressure_totalday));
        RecyclerView times = v.findViewById(R.id.gluclose_reminder_time);
        assertEquals("08:30 " + done, text(times.getChildAt(0), R.id.time_value) + " " + text(v, R.id.record_status));
        Stub.screen(portal, "GlucoseReminderEdit");

        // Without a time it is no longer done.
        times.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        Stub.idle();
        assertEquals(0, times.getAdapter().getItemCount());
        assertEquals(notDone, text(v, R.id.record_status));

        // Deleting it here goes back to the list, without it.
        v.findViewById(R.id.bloodpressure_delete_record).performClick();
        // Confirming deletes the reminder and leaves the edit page, so click() returns the list's
        // view.
        v = click(portal, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Portal.page(portal) instanceof GlucoseReminderFragment);
        assertEquals(count - 1, rows(v).getAdapter().getItemCount());
    }
}
