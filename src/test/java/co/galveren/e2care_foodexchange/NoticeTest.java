/*
 * Robolectric test of the notice list on page 5, built after a medicine and a daily reminder are
 * stored through pages 41 and 42 with the helpers of MedicineTest and MedicineReminderTest. It
 * reads the list rows, each a date header or a notice, and checks their order. It also checks that
 * a tick survives reopening the page and that tapping a notice opens its reminder.
 */
package co.galveren.e2care_foodexchange;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import co.galveren.e2care_foodexchange.fragment.MedicineNoteAddRecordFragment;

import static co.galveren.e2care_foodexchange.MedicineTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Notices (page 5), made by the server from the stored medicine reminders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticeTest {

    static ToggleButton check(PortalScene p, int pos) {
        // Returns the tick of a notice row; in this list, odd positions are notices and even ones
        // date headers.
        return row(p, R.id.remindnote_list, pos).findViewById(R.id.remindnote_category_item_checkbox);
    }

    @Test
    public void noticesGroupByDayAndOpenTheirReminder() throws Exception {
        PortalScene p = Portal.newUser();
        LocalDate today = LocalDate.now();
        Portal.go(p, 41);
        addMedicine(p, "Aspirin", 2, today.toString(), today.plusDays(30).toString(), 1);
        Portal.go(p, 42);
        // All seven weekdays are chosen, so every date of the eight-day period gets one 08:00
        // notice.
        MedicineReminderTest.addReminder(p, today, today.plusDays(7), new int[]{R.id.medicinenote_day_sun,
                R.id.medicinenote_day_mon, R.id.medicinenote_day_tue, R.id.medicinenote_day_wed,
                R.id.medicinenote_day_thu, R.id.medicinenote_day_fri, R.id.medicinenote_day_sat}, 8, 0);

        Portal.go(p, 5);
        List<String> expected = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        // Expected rows: for each date from today to today plus 7, a header "date Weekday"
        // followed by "Medicine 08:00", 16 rows in all.
        for (LocalDate d = today; !d.isAfter(today.plusDays(7)); d = d.plusDays(1)) {
            expected.add(d + " " + d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
            expected.add("Medicine 08:00");
        }
        for (int i = 0; i < count(p, R.id.remindnote_list); i++) {
            View row = row(p, R.id.remindnote_list, i);
            TextView header = row.findViewById(R.id.date_str);
            // A row with date_str is a header. Otherwise the category text is joined to the first
            // five characters of the message, which the expected rows show to be the time.
            shown.add(header != null ? header.getText().toString()
                    : ((TextView) row.findViewById(R.id.remindnote_category_item)).getText() + " "
                    + ((TextView) row.findViewById(R.id.remindnote_category_item_message)).getText().toString().substring(0, 5));
        }
        assertEquals(expected, shown);
        Stub.screen(p, "Notices");

        // Ticks the second notice at position 3, then reopens the page: that tick is kept and the
        // first notice stays unticked.
        click(check(p, 3));
        Portal.go(p, 5);
        assertFalse(check(p, 1).isChecked());
        assertTrue(check(p, 3).isChecked());

        // Tapping the notice opens reminder 1 in the form, with today's start date.
        click(row(p, R.id.remindnote_list, 3));
        assertTrue(Portal.page(p) instanceof MedicineNoteAddRecordFragment);
        assertEquals("1", text(p, R.id.exe_order));
        assertEquals(today.toString(), text(p, R.id.medicinenote_startdate));
    }
}
