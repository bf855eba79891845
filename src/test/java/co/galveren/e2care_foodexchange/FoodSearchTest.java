/*
 * Robolectric tests for finding foods and using the food page on a fixed 360×800 dp screen. They
 * open the list through a group and category, and through the search box and its suggestions. They
 * sort the list in each of the ten orders against values computed by the database, and open a food
 * and come back. On the food page they convert between portion and carbohydrate, log portions for
 * a picked date, and refuse an all-zero entry. Saved portions are checked in the local records
 * table and again after it is emptied, so they have to come back from the server.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import co.galveren.e2care_foodexchange.activity.DatePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Food search (910), the food list (911) and the food page (912). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class FoodSearchTest {

    private static List<String> names(PortalScene portal) {
        ListView list = (ListView) portal.findViewById(R.id.section1_food_list);
        List<String> names = new ArrayList<>();
        // getCount and getItemAtPosition read the adapter, so rows scrolled out of view are
        // included.
        for (int i = 0; i < list.getCount(); i++) names.add(((FoodObj) list.getItemAtPosition(i)).getName());
        return names;
    }

    @Test
    public void groupsAndCategoriesAndSearchOpenTheList() throws Exception {
        PortalScene portal = Portal.newUser();
        Food.open(portal, 910);
        ExpandableListView groups = (ExpandableListView) portal.findViewById(R.id.item_list);
        assertEquals(7, groups.getExpandableListAdapter().getGroupCount());
        assertEquals("Grains", Portal.text(groups.getChildAt(0), R.id.topic_title));
        assertNotNull(((ImageView) groups.getChildAt(0).findViewById(R.id.topic_icon)).getDrawable());

        // Expanding group 0 puts its categories right after it in the flat child list, so Rice is
        // child 1 and Bread is child 3.
        groups.performItemClick(groups.getChildAt(0), 0, groups.getItemIdAtPosition(0));
        Food.idle();
        assertEquals("Rice", Portal.text(groups.getChildAt(1), R.id.child_title));
        assertEquals("Bread", Portal.text(groups.getChildAt(3), R.id.child_title));
        groups.performItemClick(groups.getChildAt(3), 3, groups.getItemIdAtPosition(3));
        Food.idle();
        assertTrue(Portal.page(portal) instanceof Section1Fragment_detail);
        assertEquals("[White bread, Wholemeal bread]", names(portal).toString());

        Food.open(portal, 910);
        AutoCompleteTextView box = (AutoCompleteTextView) portal.findViewById(R.id.search_box);
        Food.type(portal, R.id.search_box, "app");
        // Suggestions are filtered asynchronously, so the test waits until two are listed.
        Stub.until(() -> box.getAdapter().getCount() == 2);
        assertEquals("Apple", box.getAdapter().getItem(0));
        assertEquals("Apple juice", box.getAdapter().getItem(1));
        // The search button uses the box's current text, "juice", not the chosen suggestion.
        box.setText("juice");
        Food.click(portal, R.id.search_btn);
        assertEquals("[Orange juice, Apple juice]", names(portal).toString());
        Stub.screen(portal, "FoodSearchList");
    }

    @Test
    public void listSortsByEachOrderAndOpensTheFood() throws Exception {
        PortalScene portal = Portal.newUser();
        Food.open(portal, 911, "food_name", "o");
        int[] items = {R.id.sortMenu_1, R.id.sortMenu_2, R.id.sortMenu_3, R.id.sortMenu_4, R.id.sortMenu_5,
                R.id.sortMenu_6, R.id.sortMenu_7, R.id.sortMenu_8, R.id.sortMenu_9, R.id.sortMenu_10};
        // The ten sort items cover five keys, each in both directions. i / 2 picks the key, even i
        // must not increase and odd i must not decrease; for example i = 3 is "suger" rising.
        String[] keys = {"carbohydrate / 10", "suger", "dietary_fiber", "fat", "calorie"};
        ListView list = (ListView) portal.findViewById(R.id.section1_food_list);
        int size = list.getCount();
        assertTrue(size > 10);
        for (int i = 0; i < 10; i++) {
            Food.click(portal, R.id.btn_sort);
            Food.click(portal, items[i]);
            assertEquals(size, list.getCount());
            // These are the key values per food id, computed by the database for the same
            // expression the order should follow.
            Map<Integer, Float> values = Food.column("ratio * " + keys[i / 2]);
            // Starting at the extreme lets the first row always pass the comparison.
            float last = i % 2 == 0 ? Float.MAX_VALUE : -Float.MAX_VALUE;
            for (int k = 0; k < size; k++) {
                float key = values.get(((FoodObj) list.getItemAtPosition(k)).getId());
                assertTrue("order " + (i + 1) + " row " + k, i % 2 == 0 ? key <= last : key >= last);
                last = key;
            }
        }
        // The last sort applied was item 10, so the button shows that order's short label.
        assertEquals(portal.getString(R.string.sorting_short10), Food.text(portal, R.id.btn_sort));

        FoodObj first = (FoodObj) list.getItemAtPosition(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Food.idle();
        assertTrue(Portal.page(portal) instanceof Section1Fragment_select);
        assertEquals(first.getName(), Food.text(portal, R.id.food_desc));
        // The food page is told it came from the list page.
        assertEquals("911", Portal.page(portal).getArguments().getString("from_page"));

        // Back on the list, the chosen order is kept.
        Food.click(portal, R.id.backBtn);
        assertTrue(Portal.page(portal) instanceof Section1Fragment_detail);
        assertEquals(portal.getString(R.string.sorting_short10), Food.text(portal, R.id.btn_sort));
        // Back on the list, the same food is still first.
        assertEquals(first.getName(), names(portal).get(0));
        Stub.screen(portal, "FoodList");
    }

    @Test
    public void foodPageConvertsAndLogsPortionsForTheDay() throws Exception {
        PortalScene portal = Portal.newUser();
        // Cream crackers: 11.84 g carbohydrate per 2 pieces.
        Food.open(portal, 912, "food_id", "35");
        assertEquals("2", Food.text(portal, R.id.convert_quantity));
        // The shown value is 11.84 / 10 = 1.18 for the default 2 pieces; four pieces give 23.68 g,
        // shown as 2.37.
        assertEquals("1.18", Food.text(portal, R.id.convert_carbohydrate));
        Food.type(portal, R.id.convert_quantity, "4");
        assertEquals("2.37", Food.text(portal, R.id.convert_carbohydrate));
        ListView elements = (ListView) portal.findViewById(R.id.elements_list);
        assertEquals("23.68 g", ((ElementObj) elements.getItemAtPosition(0)).getQuantity());
        Food.type(portal, R.id.convert_carbohydrate, "3");
        // Going the other way, 3 gives 3 × 10 / 11.84 × 2 ≈ 5.07 pieces.
        assertEquals("5.07", Food.text(portal, R.id.convert_quantity));

        // Portions of another day, picked in the date picker.
        portal.findViewById(R.id.date_input).performClick();
        Intent picker = shadowOf(portal).getNextStartedActivityForResult().intent;
        assertEquals(DatePickerActivity.class.getName(), picker.getComponent().getClassName());
        // Sending the result by hand stands in for the user choosing a date in the picker.
        shadowOf(portal).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("date", "2024-05-01"));
        Food.idle();
        assertEquals("2024-05-01", Food.text(portal, R.id.date_input));
        Food.type(portal, R.id.input_breakfast, "2");
        Food.type(portal, R.id.input_dinner, "1.5");
        Food.click(portal, R.id.btn_update);
        assertTrue(Portal.page(portal) instanceof Section2Fragment);
        assertEquals("2024-05-01", Food.text(portal, R.id.date_input));
        String selection = Food.query("SELECT food_selection FROM app_fb_records WHERE record_date = ?", "2024-05-01");
        assertTrue(selection, selection.contains("35_a@2.0!") && selection.contains("35_e@1.5!"));

        // The server has them too: with the local record gone, the page gets them back.
        Food.exec("DELETE FROM app_fb_records");
        Food.open(portal, 912, "food_id", "35");
        assertEquals("2.0", Food.text(portal, R.id.input_breakfast));
        assertEquals("1.5", Food.text(portal, R.id.input_dinner));
        // A meal without a logged portion shows "0".
        assertEquals("0", Food.text(portal, R.id.input_lunch));
        Stub.screen(portal, "FoodPage");
    }

    @Test
    public void allSixPortionsAtZeroAreRefused() throws Exception {
        PortalScene portal = Portal.newUser();
        Food.open(portal, 912, "food_id", "1");
        // No portion was typed, so all six are zero. The page shows str_no_data, stays on the food
        // page and writes no record row.
        Food.click(portal, R.id.btn_update);
        assertEquals(portal.getString(R.string.str_no_data), ShadowToast.getTextOfLatestToast());
        assertTrue(Portal.page(portal) instanceof Section1Fragment_select);
        assertNull(Food.query("SELECT record_id FROM app_fb_records"));
        Stub.screen(portal, "FoodPageAllZero");
    }
}
