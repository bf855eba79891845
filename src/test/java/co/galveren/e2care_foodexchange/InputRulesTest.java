/*
 * Unit tests of the app's text input filters and of DateParser, each checked on a single
 * keystroke. type() calls a filter as an EditText would for text typed at the end of the field,
 * then applies its answer. A null answer keeps the typed text and anything else replaces it, so an
 * empty result means the keystroke was refused.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import co.galveren.e2care_foodexchange.utils.DateParser;
import co.galveren.e2care_foodexchange.utils.DecimalDigitsInputFilter;
import co.galveren.e2care_foodexchange.utils.EmojiInputFilter;
import co.galveren.e2care_foodexchange.utils.MinMaxInputFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The input filters' and DateParser's rules. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

    /** The text a field holds after typing typed at its end, with filter in force. */
    private static String type(InputFilter filter, String text, String typed) {
        SpannableStringBuilder field = new SpannableStringBuilder(text);
        // dstart and dend both equal the text length, so the filter sees an insert at the end with
        // nothing replaced.
        CharSequence out = filter.filter(typed, 0, typed.length(), field, text.length(), text.length());
        return text + (out == null ? typed : out);
    }

    @Test
    public void numberFiltersKeepTheirDigitLimits() {
        NumberInputFilter number = new NumberInputFilter(5, 2);
        // With 5 integer digits and 2 decimals, a decimal after five integer digits is allowed. A
        // sixth integer digit, a third decimal or a second point is refused.
        assertEquals("12345.6", type(number, "12345.", "6"));
        assertEquals("12345", type(number, "12345", "6"));
        assertEquals("1.23", type(number, "1.23", "4"));
        assertEquals("1.2", type(number, "1.2", "."));

        Activity activity = Robolectric.setupActivity(Activity.class);
        // This filter shows an alert when it refuses a key, so it needs an activity as the
        // dialog's context.
        DecimalDigitsInputFilter digits = new DecimalDigitsInputFilter(activity, 3, 1, false);
        assertEquals("123.4", type(digits, "123.", "4"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("123", type(digits, "123", "4"));
        // Refusing a fourth integer digit is what raises the alert.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        DecimalInputFilter decimal = new DecimalInputFilter(1);
        assertEquals("2.5", type(decimal, "2.", "5"));
        assertEquals("2.5", type(decimal, "2.5", "1"));
        // A comma is refused too; it is not taken as a decimal separator.
        assertEquals("2.5", type(decimal, "2.5", ","));
    }

    @Test
    public void rangeAndEmojiFilters() {
        MinMaxInputFilter range = new MinMaxInputFilter(1, 300);
        assertEquals("30", type(range, "3", "0"));
        assertEquals("30", type(range, "30", "1"));
        assertEquals("", type(range, "", "x"));
        // Bounds given as strings in reverse order still accept a value between them.
        assertEquals("12", type(new MinMaxInputFilter("300", "1"), "1", "2"));
        // Above single digits, the first digit of a value in range is taken, one that cannot lead there is not.
        MinMaxInputFilter from40 = new MinMaxInputFilter(40, 45);
        assertEquals("45", type(from40, type(from40, "", "4"), "5"));
        // 5 cannot begin any value from 40 to 45, so it is refused as a first digit.
        assertEquals("", type(from40, "", "5"));

        EmojiInputFilter emoji = new EmojiInputFilter();
        assertEquals("ok 中", type(emoji, "ok", " 中"));
        // Both escaped characters are dropped whole, while plain text and a CJK character pass.
        assertEquals("ok", type(emoji, "ok", "\uD83D\uDE00"));
        assertEquals("ok", type(emoji, "ok", "\u2602"));
    }

    @Test
    public void dateParserWritesUtcAndReadsItBack() {
        Date date = new Date(1485937800000L);
        assertEquals("2017-02-01 08:30:00.000+0000", DateParser.dateToString(date));
        // The same instant written at +0800, eight hours ahead, parses back to an equal Date.
        assertEquals(date, DateParser.stringToDate("2017-02-01 16:30:00.000+0800"));
        // A string without a time and zone does not parse, and the call returns null rather than
        // throwing.
        assertNull(DateParser.stringToDate("2017-02-01"));
        assertNull(DateParser.stringToDate(null));
        assertNull(DateParser.dateToString(null));
    }
}
