/*
 * Exercises the favourites page for a new account: a food is logged on its food page, foods are
 * starred there, and the favourites list is read back through the names its rows show. Choosing a
 * row loads that food's quantities for today into the meal fields, and Update saves them as the
 * day's record, which the tests read from the local database. The fixed 360 by 800 dp screen keeps
 * the layout the same on every run.
 */
package co.galveren.e2care_foodexchange;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Favourites (970): the foods starred on the food page (912). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class FavouritesTest {

    /**
     * Each row's fourth child is a group whose first child holds the food name; the result prints
     * as [a, b] in row order.
     */
    private static String names(PortalScene portal) {
        LinearLayout list = (LinearLayout) portal.findViewById(R.id.favorite_list);
        List<CharSequence> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) ((ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(3)).getChildAt(0)).getText());
        }
        return names.toString();
    }

    private static View row(PortalScene portal, int index) throws Exception {
        View row = ((LinearLayout) portal.findViewById(R.id.favorite_list)).getChildAt(index);
        // The click chooses the row and fills the meal fields; idling lets the loads it starts
        // finish.
        row.performClick();
        Food.idle();
        return row;
    }

    /** Stars the foods on their pages, then opens the favourites. */
    private static void star(PortalScene portal, int... foods) throws Exception {
        for (int food : foods) {
            Food.open(portal, 912, "food_id", String.valueOf(food));
            Food.click(portal, R.id.btn_favorite);
            // Each star must show the saved toast, so a failed star fails here instead of later.
            assertEquals(portal.getString(R.string.bookmarkSaved), ShadowToast.getTextOfLatestToast());
        }
        Food.open(portal, 970);
    }

    @Test
    public void starredFoodsAreSortedLoggedPlannedAndRemoved() throws Exception {
        PortalScene portal = Portal.newUser();
        // Banana (food 8) gets 1 at meal index 2, lunch, so it has a record for today.
        Food.log(portal, 8, 2, "1");
        star(portal, 8, 3);
        // Spaghetti, starred last, comes first in the default order.
        assertEquals("[Cooked spaghetti, Banana]", names(portal));
        Food.click(portal, R.id.btn_sort);
        Food.click(portal, R.id.sortMenu_2);
        assertEquals("[Banana, Cooked spaghetti]", names(portal));
        // The sort button's label becomes the chosen order's short name.
        assertEquals(portal.getString(R.string.sorting_short2), Food.text(portal, R.id.btn_sort));

        // The banana's quantities of the day, then new ones saved as the day's record.
        row(portal, 0);
        // Lunch shows the logged 1.0 and the untouched meals 0.
        assertEquals("1.0", Food.text(portal, R.id.input_lunch));
        assertEquals("0", Food.text(portal, R.id.input_breakfast));
        assertEquals("piece", Food.text(portal, R.id.unit_lunch));
        Food.type(portal, R.id.input_lunch, "2");
        Food.type(portal, R.id.input_breakfast, "1");
        // A saved update leaves for Section2Fragment.
        Food.click(portal, R.id.btn_update);
        assertTrue(Portal.page(portal) instanceof Section2Fragment);
        String selection = Food.query("SELECT food_selection FROM app_fb_records WHERE record_date = ?", Food.today());
        // a is breakfast and c is lunch, each with the quantity typed.
        assertTrue(selection, selection.contains("8_a@1.0!") && selection.contains("8_c@2.0!"));

        Food.open(portal, 970);
        // After reopening, the banana is the second row, as in the default order.
        View banana = row(portal, 1);
        Food.click(portal, R.id.btn_addPlan);
        assertEquals(portal.getString(R.string.plan_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(Food.today(), Food.query("SELECT intake_date FROM app_carbon_plan WHERE food_id = 8"));
        // A second plan of the same food on the same day is refused.
        Food.click(portal, R.id.btn_addPlan);
        assertEquals(portal.getString(R.string.plan_fail), ShadowToast.getTextOfLatestToast());

        banana.findViewById(R.id.itemRemove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Food.idle();
        assertEquals("[Cooked spaghetti]", names(portal));
        // No row is chosen now, so Update does nothing.
        Food.type(portal, R.id.input_lunch, "3");
        // With the chosen row removed, Update stays on the favourites page.
        Food.click(portal, R.id.btn_update);
        assertTrue(Portal.page(portal) instanceof Section7Fragment);
        Food.open(portal, 970);
        assertEquals("[Cooked spaghetti]", names(portal));
        Stub.screen(portal, "Favourites");
    }

    @Test
    public void unchangedOrAllZeroQuantitiesAreRefused() throws Exception {
        PortalScene portal = Portal.newUser();
        Food.log(portal, 8, 2, "1");
        star(portal, 8);
        row(portal, 0);
        // Nothing changed since the row was loaded, so the update is refused.
        Food.click(portal, R.id.btn_update);
        assertEquals(portal.getString(R.string.str_no_modify), ShadowToast.getTextOfLatestToast());
        // Every meal is now 0, which is refused as no data.
        Food.type(portal, R.id.input_lunch, "0");
        Food.click(portal, R.id.btn_update);
        assertEquals(portal.getString(R.string.str_no_data), ShadowToast.getTextOfLatestToast());
        assertTrue(Portal.page(portal) instanceof Section7Fragment);
        // The only record still holds the first log, lunch 1.0.
        assertEquals("8_c@1.0!", Food.query("SELECT food_selection FROM app_fb_records"));
        Stub.screen(portal, "FavouritesRefused");
    }
}
