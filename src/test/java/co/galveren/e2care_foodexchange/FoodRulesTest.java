/*
 * Plain JUnit tests, with no Android runner, for RecordObj's selection text and BookmarkObj's
 * list. The selection text holds entries of the form id_meal@qty, each ended by "!". syncSelection
 * replaces the parsed entries, while setSelection and updateData change them. Bookmarks are a
 * comma-separated id list that can be checked, toggled and written back.
 */
package co.galveren.e2care_foodexchange;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The food records' selection text (RecordObj) and the bookmark list (BookmarkObj). */
public class FoodRulesTest {

    /**
     * Compared as a set, so entry order doesn't matter. split drops trailing empty strings, so a
     * final "!" adds no empty entry.
     */
    private static Set<String> entries(String selection) {
        return new HashSet<>(Arrays.asList(selection.split("!")));
    }

    private static String ids(RecordObj record, String meal) {
        Set<String> ids = new HashSet<>();
        for (RecordObj.FoodItem item : record.getMealList(meal)) ids.add(item.id + "@" + item.qty);
        return new TreeSet<>(ids).toString();
    }

    @Test
    public void selectionTextIsParsedPerMealAndWrittenBack() {
        RecordObj record = new RecordObj();
        record.setSelection("9_c@3.0!");
        // Parsing replaces what was there; malformed entries and unknown meals are skipped.
        record.syncSelection("5_a@2.0!19_a@1.0!8_b@1.5!21_f@1.0!bad!7_x@1!_c@1!3_c@!4@1!");
        assertEquals("[19@1.0, 5@2.0]", ids(record, "a"));
        assertEquals("[8@1.5]", ids(record, "b"));
        assertEquals("[]", ids(record, "c"));
        assertEquals("[21@1.0]", ids(record, "f"));
        // checkSelection returns the quantity as text, or "0" when the food isn't in that meal.
        assertEquals("2.0", record.checkSelection("a", "5"));
        assertEquals("0", record.checkSelection("b", "5"));
        assertEquals(entries("5_a@2.0!19_a@1.0!8_b@1.5!21_f@1.0"), entries(record.getSelection()));
        assertTrue(record.getSelection().endsWith("!"));

        // setSelection adds to the current entries instead.
        record.setSelection("9_c@3.0!");
        assertEquals("[9@3.0]", ids(record, "c"));
        assertEquals("[19@1.0, 5@2.0]", ids(record, "a"));
        assertTrue(record.foodInRecord());
        // An empty string clears every meal, and the written-back text is then empty too.
        record.syncSelection("");
        assertFalse(record.foodInRecord());
        assertEquals("", record.getSelection());
    }

    @Test
    public void updateDataSetsAddsAndRemovesOneFoodOfOneMeal() {
        RecordObj record = new RecordObj();
        record.syncSelection("1_a@1.0!2_a@1.0!3_a@1.0!");
        // A zero quantity removes food 2 from breakfast, leaving 1 and 3.
        record.updateData("a", "Rice", "2", 0, "bowl");
        // The new food takes a free slot and leaves the others in place.
        record.updateData("a", "Milk", "4", 2, "glass");
        // Setting a food already in the meal changes its quantity from 1.0 to 1.5 and doesn't add
        // a second entry.
        record.updateData("a", "Rice", "1", 1.5f, "bowl");
        record.updateData("e", "Milk", "4", 1, "glass");
        // Meal "z" is unknown, so nothing is added; the selection checked below has no z entry.
        record.updateData("z", "Milk", "4", 1, "glass");
        assertEquals("[1@1.5, 3@1.0, 4@2.0]", ids(record, "a"));
        assertEquals("[4@1.0]", ids(record, "e"));
        assertEquals(entries("1_a@1.5!3_a@1.0!4_a@2.0!4_e@1.0"), entries(record.getSelection()));
        for (RecordObj.FoodItem item : record.getMealList("e")) {
            assertEquals("e", item.type);
            assertEquals("glass", item.unit);
        }
        // Setting the quantity to zero again removes the food from meal e.
        record.updateData("e", "Milk", "4", 0, "glass");
        assertEquals("0", record.checkSelection("e", "4"));

        // Foods added from text also take a free slot, so none that are there is lost.
        record.setSelection("6_a@1.0!");
        assertEquals("[1@1.5, 3@1.0, 4@2.0, 6@1.0]", ids(record, "a"));
    }

    @Test
    public void bookmarkListTogglesChecksAndWritesItsText() {
        BookmarkObj bookmark = new BookmarkObj();
        // The empty entry between the commas is dropped. The space before 7 stays in the text, yet
        // lookups match with or without spaces.
        bookmark.setBookmark("12, 7,,30");
        assertTrue(bookmark.checkBookmark("7"));
        assertTrue(bookmark.checkBookmark(" 12"));
        assertFalse(bookmark.checkBookmark("3"));
        assertEquals("12, 7,30", bookmark.getBookmark());

        // updateBookmark toggles an id: a present one is removed, and a new one is appended at the
        // end.
        bookmark.updateBookmark("7");
        assertFalse(bookmark.checkBookmark("7"));
        bookmark.updateBookmark("5");
        assertTrue(bookmark.checkBookmark("5"));
        // Rewriting the list after the toggles gives text without spaces.
        assertEquals("12,30,5", bookmark.getBookmark());
        assertEquals(Arrays.asList("12", "30", "5"), bookmark.getList());

        bookmark.clearBookmark();
        // A null bookmark after clearing reads back as empty, with no ids.
        bookmark.setBookmark(null);
        assertEquals("", bookmark.getBookmark());
        assertFalse(bookmark.checkBookmark("12"));
    }
}
