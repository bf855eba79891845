/*
 * Robolectric tests for the medicine reminder list and the reminder form, driven through their
 * views with the tap, picker and row helpers imported from MedicineTest. Each test starts from
 * Portal.newUser. The first test adds a medicine on page 41 before opening page 42, because the
 * form lists the account's medicines and a reminder has one chosen. The tests check three things:
 * the total of chosen weekdays follows the dates, a saved reminder reopens with the values it was
 * saved with, and changing a date clears the weekdays and the total.
 */
package co.galveren.e2care_foodexchange;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import co.galveren.e2care_foodexchange.fragment.MedicineNoteAddRecordFragment;
import co.galveren.e2care_foodexchange.fragment.MedicineNoteFragment;

import static co.galveren.e2care_foodexchange.MedicineTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Medicine reminders (page 42) and a reminder's page (421). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MedicineReminderTest {

    /** From page 42: adds a reminder for the user's first medicine on the given days at h:m; back on 42. */
    static void addReminder(PortalScene p, LocalDate start, LocalDate end, int[] days, int h, int m) throws Exception {
        // Dates are set before the weekday toggles because a date change clears the chosen
        // weekdays; the other order would save a reminder with no days.
        click(v(p, R.id.medicinenote_addrecord));
        date(p, R.id.medicinenote_startdate, start.toString());
        date(p, R.id.medicinenote_enddate, end.toString());
        for (int day : days) click(v(p, day));
        time(p, R.id.medicinenote_time_layout, h, m);
        // Row 0, the account's first medicine, is selected before saving, as the first test does
        // before it finds the save button shown.
        click(row(p, R.id.medicine_list, 0));
        click(v(p, R.id.savedata));
        assertTrue(Portal.page(p) instanceof MedicineNoteFragment);
    }

    /**
     * Counts the dates from from to to, both included, whose weekday is one of days, to match the
     * total the form shows on any run date. Example: a 13-day span starting on a Tuesday holds one
     * Monday and two Saturdays, so MONDAY and SATURDAY give 3. If from is after to, the loop never
     * runs and 0 is returned.
     */
    static int count(LocalDate from, LocalDate to, DayOfWeek... days) {
        int n = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) if (Arrays.asList(days).contains(d.getDayOfWeek())) n++;
        return n;
    }

    /**
     * The status area holds a child view tagged "message"; its text is the save prompt the tests
     * compare against string resources.
     */
    static String status(PortalScene p) {
        return ((TextView) v(p, R.id.save_status).findViewWithTag("message")).getText().toString();
    }

    @Test
    public void addsAReminderWithMedicinesDaysAndTimes() throws Exception {
        PortalScene p = Portal.newUser();
        LocalDate start = LocalDate.now().plusDays(1);
        // Starting tomorrow and spanning 13 days, the period always holds every weekday at least
        // once, so the Monday and Saturday total is never 0.
        LocalDate end = start.plusDays(12);
        Portal.go(p, 41);
        addMedicine(p, "Aspirin", 2, start.toString(), end.toString(), 1);
        Portal.go(p, 42);
        click(v(p, R.id.medicinenote_addrecord));
        assertTrue(Portal.page(p) instanceof MedicineNoteAddRecordFragment);
        assertEquals("1", text(p, R.id.exe_order));
        // The warning stays hidden because the account already has a medicine; the second test
        // shows it with none.
        assertEquals(View.GONE, v(p, R.id.medicine_warning).getVisibility());
        // Entry 2 of the message spinner is saved as "Take medicine after a meal", as the list row
        // later shows.
        pick(p, R.id.medicinenote_message, 2);
        date(p, R.id.medicinenote_startdate, start.toString());
        date(p, R.id.medicinenote_enddate, end.toString());
        click(v(p, R.id.medicinenote_day_mon));
        click(v(p, R.id.medicinenote_day_sat));
        assertEquals("" + count(start, end, DayOfWeek.MONDAY, DayOfWeek.SATURDAY), text(p, R.id.medicinenote_totalday));
        time(p, R.id.medicinenote_time_layout, 21, 0);
        time(p, R.id.medicinenote_time_layout, 9, 30);
        click(row(p, R.id.medicinenote_time, 0).findViewById(R.id.btn_remove));
        // Removing the first time row leaves only 09:30, so 21:00 was that first row.
        assertEquals(Arrays.asList("09:30"), rows(p, R.id.medicinenote_time, R.id.time_value));

        assertEquals(Arrays.asList("Aspirin"), rows(p, R.id.medicine_list, R.id.medic_name));
        click(row(p, R.id.medicine_list, 0));
        assertTrue(rows(p, R.id.selected_medicine_list, R.id.medic_detail).get(0).contains("Medicine: Aspirin"));
        assertEquals(p.getString(R.string.record_savestatus_done), status(p));
        // A second tap on the same medicine unselects it: the selected list empties and the status
        // falls back to the medicine prompt.
        click(row(p, R.id.medicine_list, 0));
        assertEquals(0, MedicineTest.count(p, R.id.selected_medicine_list));
        assertEquals(p.getString(R.string.medicine_savestatus), status(p));
        // Selected again, the form can be saved and the save button shows.
        click(row(p, R.id.medicine_list, 0));
        assertEquals(View.VISIBLE, v(p, R.id.savedata).getVisibility());
        click(v(p, R.id.savedata));

        // Each list row joins its number, message and duration with "|", the duration reading
        // start " to " end.
        assertEquals(Arrays.asList("1|Take medicine after a meal|" + start + " to " + end), rows(p, R.id.record_list,
                R.id.medicinenote_item_number, R.id.medicinenote_item_message, R.id.medicinenote_duration));
        // Opening the saved row loads every value back into the form, including the ticked
        // medicine and the one remaining time.
        click(row(p, R.id.record_list, 0));
        assertEquals(2, ((Spinner) v(p, R.id.medicinenote_message)).getSelectedItemPosition());
        assertEquals(start.toString(), text(p, R.id.medicinenote_startdate));
        assertEquals(end.toString(), text(p, R.id.medicinenote_enddate));
        assertEquals("" + count(start, end, DayOfWeek.MONDAY, DayOfWeek.SATURDAY), text(p, R.id.medicinenote_totalday));
        assertTrue(((ToggleButton) v(p, R.id.medicinenote_day_mon)).isChecked());
        assertTrue(((ToggleButton) v(p, R.id.medicinenote_day_sat)).isChecked());
        assertFalse(((ToggleButton) v(p, R.id.medicinenote_day_sun)).isChecked());
        assertEquals(Arrays.asList("09:30"), rows(p, R.id.medicinenote_time, R.id.time_value));
        assertTrue(((ToggleButton) row(p, R.id.medicine_list, 0).findViewById(R.id.selected_checkbox)).isChecked());
        assertEquals(1, MedicineTest.count(p, R.id.selected_medicine_list));
        scrollTo(p, R.id.medicinenote_totalday);
        Stub.screen(p, "MedicineReminder");

        // Back on the list, the row's own delete button asks first, and confirming empties the
        // list.
        click(v(p, R.id.btn_back));
        click(row(p, R.id.record_list, 0).findViewById(R.id.medicinenote_delete_item));
        confirm();
        assertEquals(0, MedicineTest.count(p, R.id.record_list));
    }

    @Test
    public void changingADateClearsTheWeekdaysAndTheTotal() throws Exception {
        PortalScene p = Portal.newUser();
        LocalDate start = LocalDate.now().plusDays(1);
        Portal.go(p, 42);
        click(v(p, R.id.medicinenote_addrecord));
        // This account has no medicines yet.
        assertEquals(View.VISIBLE, v(p, R.id.medicine_warning).getVisibility());
        date(p, R.id.medicinenote_startdate, start.toString());
        // A 14-day span holds each weekday exactly twice, so ticking Monday gives a total of 2
        // whatever day tomorrow is.
        date(p, R.id.medicinenote_enddate, start.plusDays(13).toString());
        click(v(p, R.id.medicinenote_day_mon));
        assertEquals("2", text(p, R.id.medicinenote_totalday));

        // Moving only the end date unticks Monday and resets the total to 0.
        date(p, R.id.medicinenote_enddate, start.plusDays(20).toString());
        assertFalse(((ToggleButton) v(p, R.id.medicinenote_day_mon)).isChecked());
        assertEquals("0", text(p, R.id.medicinenote_totalday));
        // Leaving with the back button still stores the reminder: it reopens as row 0 with the new
        // end date and no weekdays.
        click(v(p, R.id.btn_back));
        click(row(p, R.id.record_list, 0));
        assertEquals(start.plusDays(20).toString(), text(p, R.id.medicinenote_enddate));
        assertFalse(((ToggleButton) v(p, R.id.medicinenote_day_mon)).isChecked());
        assertEquals("0", text(p, R.id.medicinenote_totalday));

        // Deleting from the form itself returns to the list, which is empty again.
        click(v(p, R.id.btn_delete));
        confirm();
        assertTrue(Portal.page(p) instanceof MedicineNoteFragment);
        assertEquals(Collections.emptyList(), rows(p, R.id.record_list, R.id.medicinenote_item_number));
    }
}
