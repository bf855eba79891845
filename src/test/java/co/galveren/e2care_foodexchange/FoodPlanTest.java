/*
 * Robolectric tests for the six per-meal carbohydrate targets and for the plan checked against
 * them. targets() types the six values on page 930 and confirms, which also opens the plan. The
 * first test reads the targets back from local storage, from the server after the local row is
 * deleted, and while offline. The second adds foods to the plan from the food page, chooses a
 * quantity for one of them, and checks the totals, the remaining amounts, the tips activity, the
 * stars that survive a sort, and deletion. Rows are found by name among the list's visible
 * children.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The per-meal carbohydrate targets (930) and the plan against them (931). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class FoodPlanTest {
    /**
     * The order follows the meals: item1 is breakfast and item6 is the night snack, as the limit
     * checks in the first test show.
     */
    private static final int[] TARGETS = {R.id.item1_input, R.id.item2_input, R.id.item3_input,
            R.id.item4_input, R.id.item5_input, R.id.item6_input};

    /** Types the six targets on 930 and confirms, which opens the plan. */
    private static void targets(PortalScene portal, String... values) throws Exception {
        Food.open(portal, 930);
        // values must hold at least six strings; fewer throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 6; i++) Food.type(portal, TARGETS[i], values[i]);
        Food.click(portal, R.id.btn_confirm);
    }

    private static String targetsShown(PortalScene portal) {
        StringBuilder sb = new StringBuilder();
        for (int id : TARGETS) sb.append(Food.text(portal, id)).append(' ');
        // trim drops the space left after the sixth value.
        return sb.toString().trim();
    }

    /** The plan row showing the food, found by name. */
    private static View row(PortalScene portal, String name) {
        ListView list = (ListView) portal.findViewById(R.id.listview);
        // Only visible children are scanned, so a row scrolled out of view is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Portal.text(list.getChildAt(i), R.id.name).equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not in the plan");
    }

    private static boolean starred(PortalScene portal, String name) {
        // A row counts as starred when its star shares its ConstantState with btn_bookmark_remove,
        // meaning the same drawable resource is shown.
        return ((ImageView) row(portal, name).findViewById(R.id.btn_star)).getDrawable().getConstantState()
                == portal.getResources().getDrawable(R.drawable.btn_bookmark_remove).getConstantState();
    }

    private static String totals(PortalScene portal) {
        return Food.text(portal, R.id.food_count) + " / " + Food.text(portal, R.id.txt_carbon_value)
                + " / " + Food.text(portal, R.id.txt_sugar_value);
    }

    @Test
    public void targetsAreStoredAndReadBack() throws Exception {
        PortalScene portal = Portal.newUser();
        Food.open(portal, 930);
        assertEquals("0 0 0 0 0 0", targetsShown(portal));
        targets(portal, "50", "15", "60", "15", "60", "10");
        assertTrue(Portal.page(portal) instanceof Section3Fragment_detail);
        assertEquals("50 g", Food.text(portal, R.id.breakfast_limit));
        assertEquals("10 g", Food.text(portal, R.id.nightsnack_limit));

        // From the server when the local copy is gone.
        Food.exec("DELETE FROM app_fe_setting");
        Food.open(portal, 930);
        assertEquals("50 15 60 15 60 10", targetsShown(portal));
        Stub.screen(portal, "PlanTargets");

        // Offline the stored values are shown, and leaving the page keeps them.
        shadowOf((ConnectivityManager) portal.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Food.open(portal, 930);
        assertEquals("50 15 60 15 60 10", targetsShown(portal));
        Food.open(portal, 910);
        // After the page is left offline, the stored breakfast target is still 50.
        assertEquals("50", Food.query("SELECT breakfast FROM app_fe_setting"));
    }

    @Test
    public void planFoodsAreChosenWeighedAgainstTheTargetsAndDeleted() throws Exception {
        PortalScene portal = Portal.newUser();
        // Only breakfast (120) and lunch (50) get targets.
        targets(portal, "120", "0", "50", "0", "0", "0");
        // Food 8 is added twice. The second add is refused with the plan_fail toast, so the plan
        // ends up with two rows.
        for (String food : new String[]{"1", "8", "8"}) {
            Food.open(portal, 912, "food_id", food);
            Food.click(portal, R.id.btn_addPlan);
        }
        assertEquals(portal.getString(R.string.plan_fail), ShadowToast.getTextOfLatestToast());
        Food.open(portal, 931);
        assertEquals(2, ((ListView) portal.findViewById(R.id.listview)).getCount());
        // Nothing is chosen yet, so the count and both sums are zero.
        assertEquals("0 / 0.00 / 0.00", totals(portal));

        // Choose the rice, two bowls of it.
        View rice = row(portal, "Cooked white rice");
        rice.findViewById(R.id.checkbox).performClick();
        Food.idle();
        EditText quantity = (EditText) rice.findViewById(R.id.input_quantity);
        quantity.setText("2");
        // The Done action commits the typed quantity.
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The row's exchanges and carbohydrate as recalculated at once, while the server is asked.
        assertEquals("10.15 101.52", Portal.text(rice, R.id.lbl_column1) + " " + Portal.text(rice, R.id.lbl_column2));
        Food.idle();
        assertEquals("10.15 101.52", Portal.text(rice, R.id.lbl_column1) + " " + Portal.text(rice, R.id.lbl_column2));
        // Totals: one chosen food, 101.52 g carbohydrate and 10.15 exchanges for two bowls of
        // rice.
        assertEquals("1 / 101.52 / 10.15", totals(portal));
        // Breakfast has 120 − 101.52 = 18.48 g left. Lunch is 101.52 − 50 = 51.52 g over, which is
        // why its label differs from breakfast's.
        assertEquals("18.48 g", Food.text(portal, R.id.breakfast_remain));
        assertEquals(portal.getString(R.string.section3_bar_label_3), Food.text(portal, R.id.breakfast_label));
        assertEquals("51.52 g", Food.text(portal, R.id.lunch_remain));
        assertEquals(portal.getString(R.string.section3_bar_label_4), Food.text(portal, R.id.lunch_label));

        Food.click(portal, R.id.lunch_container);
        Intent intent = shadowOf(portal).getNextStartedActivity();
        Activity tips = Robolectric.buildActivity(Section3Fragment_Tips.class, intent).setup().get();
        assertEquals("50 g", ((TextView) tips.findViewById(R.id.value_1)).getText().toString());
        // 101.52 / 50 × 100 = 203.04% of the lunch target.
        assertEquals("101.52 g (203.04%)", ((TextView) tips.findViewById(R.id.value_2)).getText().toString());
        assertEquals(portal.getString(R.string.section3_bar_label_4), ((TextView) tips.findViewById(R.id.label_3)).getText().toString());
        Stub.screen(tips, "PlanTips");

        // Both stars stay on when the list is drawn again (here by a sort).
        row(portal, "Cooked white rice").findViewById(R.id.btn_star).performClick();
        Food.idle();
        row(portal, "Banana").findViewById(R.id.btn_star).performClick();
        Food.idle();
        // sort_item opens the sort choices and sort_item2 applies one, which redraws the list.
        Food.click(portal, R.id.sort_item);
        Food.click(portal, R.id.sort_item2);
        assertTrue(starred(portal, "Cooked white rice") && starred(portal, "Banana"));

        // The plan comes back from the server, then a sorted list loses the deleted row.
        Food.open(portal, 931);
        // The reopened plan keeps the chosen rice and its quantity, so the totals match those from
        // before.
        assertEquals("1 / 101.52 / 10.15", totals(portal));
        Food.click(portal, R.id.sort_item);
        Food.click(portal, R.id.sort_item2);
        row(portal, "Cooked white rice").findViewById(R.id.btn_delete).performClick();
        Food.idle();
        assertEquals(1, ((ListView) portal.findViewById(R.id.listview)).getCount());
        // Deleting the only chosen food brings the totals back to zero.
        assertEquals("0 / 0.00 / 0.00", totals(portal));
        Food.open(portal, 931);
        assertEquals(1, ((ListView) portal.findViewById(R.id.listview)).getCount());
        // row() throws if the banana is missing, so this line checks that the reloaded plan kept
        // it.
        row(portal, "Banana");
        Stub.screen(portal, "Plan");
    }
}
