/*
 * Robolectric tests for the medicine list page and the medicine form, plus the view helpers that
 * the reminder and notice tests import statically. The helpers search the page Portal.page
 * currently returns, tap views, answer date and time pickers and read RecyclerView rows. The
 * helpers that tap drain the main looper and then call Stub.idle, so the next lookup sees the
 * updated page. The tests cover a full edit round trip, the six sort orders with a delete, and the
 * rule that no medicine can be added while the last one is incomplete.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.galveren.e2care_foodexchange.fragment.MedicineAddRecordFragment;
import co.galveren.e2care_foodexchange.fragment.MedicineFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Medicines (page 41) and a medicine's page (411). Each test works as a new account of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MedicineTest {
    @SuppressWarnings("unchecked")
    static <T extends View> T v(PortalScene p, int id) {
        // Searches only inside the view of the fragment Portal.page returns. The cast to T is
        // unchecked, so a wrong type fails where the caller uses the result, and an id not on the
        // page gives null.
        return (T) Portal.page(p).getView().findViewById(id);
    }

    static String text(PortalScene p, int id) {
        return ((TextView) v(p, id)).getText().toString();
    }

    /**
     * Sets the text with no tap and no looper drain; anything the page posts in answer runs at the
     * next helper that drains.
     */
    static void type(PortalScene p, int id, String s) {
        ((EditText) v(p, id)).setText(s);
    }

    static void click(View view) throws Exception {
        // The main looper is drained after the click so posted UI work has run before Stub.idle
        // and before the next lookup.
        view.performClick();
        ShadowLooper.idleMainLooper();
        Stub.idle();
    }

    /** Confirms the dialog now showing. */
    static void confirm() throws Exception {
        // Takes the most recent AlertDialog of the test, so it must be called while the intended
        // dialog is the latest one.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Chooses a spinner entry as a finger does: a touch, then the selection. */
    static void pick(PortalScene p, int id, int pos) throws Exception {
        Spinner s = v(p, id);
        // The down and cancel pair gives the spinner a touch that never completes as a click, so
        // the selection that follows comes after a touch, as a user's would.
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        s.setSelection(pos);
        ShadowLooper.idleMainLooper();
        Stub.idle();
    }

    /** Taps a date field and answers the date picker it starts with ymd. */
    static void date(PortalScene p, int id, String ymd) throws Exception {
        // The tap must start an activity. getNextStartedActivity takes that intent off the started
        // list, and it is answered with RESULT_OK and the date under the "date" extra.
        v(p, id).performClick();
        Intent started = shadowOf(p).getNextStartedActivity();
        shadowOf(p).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("date", ymd));
        ShadowLooper.idleMainLooper();
        Stub.idle();
    }

    /** Taps a time row and sets h:m in the time picker it shows. */
    static void time(PortalScene p, int id, int h, int m) throws Exception {
        v(p, id).performClick();
        // The latest dialog must be a TimePickerDialog or the cast fails; its positive button goes
        // through click, so the time is applied and drained.
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(h, m);
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Scrolls the page so that the view is at the top, for the saved screen. */
    static void scrollTo(PortalScene p, int id) {
        View view = v(p, id);
        // The view must sit inside a ScrollView; the climb stops at the nearest one.
        View parent = (View) view.getParent();
        while (!(parent instanceof ScrollView)) parent = (View) parent.getParent();
        // getTop is measured from the view's own parent, so the view lands exactly at the top only
        // when that parent starts at the top of the scrolled content.
        parent.scrollTo(0, view.getTop());
        ShadowLooper.idleMainLooper();
    }

    /** The row view at an adapter position, scrolled into view. */
    static View row(PortalScene p, int listId, int pos) {
        RecyclerView list = v(p, listId);
        // Scrolling and draining first gets the row laid out; findViewHolderForAdapterPosition
        // returns null for rows that are not, and that would throw here.
        list.scrollToPosition(pos);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    static int count(PortalScene p, int listId) {
        // Counts the adapter's items, not the rows laid out on screen.
        return ((RecyclerView) v(p, listId)).getAdapter().getItemCount();
    }

    /** The rows of a list as the texts of the given views, joined by "|". */
    static List<String> rows(PortalScene p, int listId, int... ids) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(p, listId); i++) {
            // Each row is scrolled into view in turn, so lists longer than the screen are read in
            // full.
            View row = row(p, listId, i);
            StringBuilder sb = new StringBuilder();
            // The separator goes only between fields, so one id gives the plain text and three
            // give values such as "1|Zinc|2030-01-10".
            for (int id : ids) sb.append(sb.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
            out.add(sb.toString());
        }
        return out;
    }

    static List<String> medicines(PortalScene p) {
        // Order number, name, and a third column whose value follows the chosen sort, as
        // listSortsSixWaysAndDeletes shows.
        return rows(p, R.id.record_list, R.id.medic_order, R.id.medical_medicine, R.id.medical_type);
    }

    /** From page 41: adds a complete medicine through its page and saves it, back on 41. */
    static void addMedicine(PortalScene p, String name, int reason, String start, String end, int method) throws Exception {
        // Fills the fields these tests give every complete medicine, including one time at 08:00.
        // Reason and method are spinner positions, and save stays hidden before the first time, as
        // editsAMedicineAndReadsItBack shows.
        click(v(p, R.id.btn_add_record));
        type(p, R.id.medicinelist_name, name);
        pick(p, R.id.medicinelist_reason, reason);
        date(p, R.id.medicinelist_startdate, start);
        date(p, R.id.medicinelist_enddate, end);
        pick(p, R.id.medicinelist_method, method);
        type(p, R.id.medicinelist_preference_times, "2");
        type(p, R.id.medicinelist_tablets, "1");
        time(p, R.id.medicinelist_time_layout, 8, 0);
        click(v(p, R.id.savedata));
        assertTrue(Portal.page(p) instanceof MedicineFragment);
    }

    @Test
    public void editsAMedicineAndReadsItBack() throws Exception {
        PortalScene p = Portal.newUser();
        Portal.go(p, 41);
        click(v(p, R.id.btn_add_record));
        assertTrue(Portal.page(p) instanceof MedicineAddRecordFragment);
        assertEquals("1", text(p, R.id.exe_order));
        type(p, R.id.medicinelist_name, "Aspirin");
        type(p, R.id.medicinelist_doctorname, "Dr Lee");
        pick(p, R.id.medicinelist_reason, 28);
        type(p, R.id.medicinelist_others01, "Headache");
        date(p, R.id.medicinelist_startdate, "2030-01-05");
        date(p, R.id.medicinelist_enddate, "2030-02-05");
        pick(p, R.id.medicinelist_method, 2);
        pick(p, R.id.medicinelist_preference, 1);
        type(p, R.id.medicinelist_preference_times, "3");
        type(p, R.id.medicinelist_tablets, "1.5");
        pick(p, R.id.medicinelist_tablets_unit, 2);
        // Tapping the second option row ticks checkbox02, as the read-back pattern false, true,
        // false, false, true shows; checkbox05 is ticked directly.
        click(v(p, R.id.medicinelist_optionbutton_layout02));
        click(v(p, R.id.medicinelist_optionbutton_checkbox05));
        type(p, R.id.medicinelist_others02, "With water");
        assertEquals(View.GONE, v(p, R.id.savedata).getVisibility());
        // The first time completes the record, so the save button appears.
        time(p, R.id.medicinelist_time_layout, 20, 0);
        assertEquals(View.VISIBLE, v(p, R.id.savedata).getVisibility());
        // Times are listed in ascending order, so 08:05 comes before 20:00 and removing row 1
        // drops 20:00.
        time(p, R.id.medicinelist_time_layout, 8, 5);
        assertEquals(Arrays.asList("08:05", "20:00"), rows(p, R.id.medicinelist_time, R.id.time_value));
        click(row(p, R.id.medicinelist_time, 1).findViewById(R.id.btn_remove));
        click(v(p, R.id.savedata));

        // With the default sort the third column is the record's date, here today.
        assertEquals(Arrays.asList("1|Aspirin|" + LocalDate.now()), medicines(p));
        click(row(p, R.id.record_list, 0));
        assertEquals("Aspirin", text(p, R.id.medicinelist_name));
        assertEquals("Dr Lee", text(p, R.id.medicinelist_doctorname));
        assertEquals(28, ((Spinner) v(p, R.id.medicinelist_reason)).getSelectedItemPosition());
        assertEquals("Headache", text(p, R.id.medicinelist_others01));
        assertEquals("2030-01-05", text(p, R.id.medicinelist_startdate));
        assertEquals("2030-02-05", text(p, R.id.medicinelist_enddate));
        assertEquals(2, ((Spinner) v(p, R.id.medicinelist_method)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) v(p, R.id.medicinelist_preference)).getSelectedItemPosition());
        assertEquals("3", text(p, R.id.medicinelist_preference_times));
        assertEquals("1.5", text(p, R.id.medicinelist_tablets));
        assertEquals(2, ((Spinner) v(p, R.id.medicinelist_tablets_unit)).getSelectedItemPosition());
        boolean[] checked = new boolean[5];
        int[] toggles = {R.id.medicinelist_optionbutton_checkbox01, R.id.medicinelist_optionbutton_checkbox02,
                R.id.medicinelist_optionbutton_checkbox03, R.id.medicinelist_optionbutton_checkbox04,
                R.id.medicinelist_optionbutton_checkbox05};
        for (int i = 0; i < 5; i++) checked[i] = ((ToggleButton) v(p, toggles[i])).isChecked();
        assertTrue(Arrays.equals(new boolean[]{false, true, false, false, true}, checked));
        assertEquals("With water", text(p, R.id.medicinelist_others02));
        assertEquals(Arrays.asList("08:05"), rows(p, R.id.medicinelist_time, R.id.time_value));
        assertEquals(View.VISIBLE, v(p, R.id.last_update).getVisibility());
        scrollTo(p, R.id.medicinelist_startdate);
        Stub.screen(p, "MedicineEdit");
    }

    @Test
    public void listSortsSixWaysAndDeletes() throws Exception {
        PortalScene p = Portal.newUser();
        Portal.go(p, 41);
        addMedicine(p, "Zinc", 1, "2030-01-10", "2030-03-01", 1);
        addMedicine(p, "Aspirin", 2, "2030-01-05", "2030-04-01", 2);
        String today = LocalDate.now().toString();
        // Each entry of sorted is the expected list for the sort position with the same index. The
        // third column shows the sorted field: record date, start date, end date, reason in one
        // order and then the other, and method.
        String[][] sorted = {
                {"2|Aspirin|" + today, "1|Zinc|" + today},
                {"1|Zinc|2030-01-10", "2|Aspirin|2030-01-05"},
                {"2|Aspirin|2030-04-01", "1|Zinc|2030-03-01"},
                {"1|Zinc|Diabetes", "2|Aspirin|High blood pressure"},
                {"2|Aspirin|High blood pressure", "1|Zinc|Diabetes"},
                {"1|Zinc|By mouth", "2|Aspirin|Injection"}};
        // Runs from 5 down to 0 so every selection differs from the one before. A Spinner does not
        // report a selection of the position it already holds, and this one starts at 0.
        for (int sort = 5; sort >= 0; sort--) {
            ((Spinner) v(p, R.id.medic_sort_order)).setSelection(sort);
            ShadowLooper.idleMainLooper();
            Stub.idle();
            assertEquals("sort " + sort, Arrays.asList(sorted[sort]), medicines(p));
        }
        // Under sort 0, row 1 is Zinc; after the confirmed delete, Aspirin is renumbered from 2 to
        // 1.
        click(row(p, R.id.record_list, 1).findViewById(R.id.btn_remove));
        confirm();
        assertEquals(Arrays.asList("1|Aspirin|" + today), medicines(p));
        Stub.screen(p, "MedicineList");
    }

    @Test
    public void addIsBlockedWhileTheLastMedicineIsIncomplete() throws Exception {
        PortalScene p = Portal.newUser();
        Portal.go(p, 41);
        click(v(p, R.id.btn_add_record));
        // Backing out with only a name filled in still saves the record, dated today.
        type(p, R.id.medicinelist_name, "Insulin");
        click(v(p, R.id.btn_back));
        assertEquals(Arrays.asList("1|Insulin|" + LocalDate.now()), medicines(p));

        // While the last medicine is incomplete, add shows the missing-info dialog and stays on
        // the list.
        click(v(p, R.id.btn_add_record));
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.missing_info_msg), shadowOf(blocked).getMessage().toString());
        assertTrue(Portal.page(p) instanceof MedicineFragment);
        Stub.screen(p, "MedicineIncomplete");
        click(blocked.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(1, count(p, R.id.record_list));

        // Completed, the next one can be added; deleted from its page, the list is as before.
        click(row(p, R.id.record_list, 0));
        // Reason, start date, times per day, tablets and one time are filled in. Going back then
        // saves a record complete enough for add to open a new form numbered 2.
        pick(p, R.id.medicinelist_reason, 1);
        date(p, R.id.medicinelist_startdate, "2030-01-05");
        type(p, R.id.medicinelist_preference_times, "1");
        type(p, R.id.medicinelist_tablets, "1");
        time(p, R.id.medicinelist_time_layout, 7, 0);
        click(v(p, R.id.btn_back));
        click(v(p, R.id.btn_add_record));
        assertTrue(Portal.page(p) instanceof MedicineAddRecordFragment);
        assertEquals("2", text(p, R.id.exe_order));
        // Deleting the new record from its own page, once confirmed, returns to the list with only
        // the first medicine.
        click(v(p, R.id.btn_delete));
        confirm();
        assertTrue(Portal.page(p) instanceof MedicineFragment);
        assertEquals(1, count(p, R.id.record_list));
    }
}
