/*
 * Robolectric tests for the day's food diary on a fixed 360×800 dp screen. A new user logs three
 * foods through the Food helper, and the tests read the breakfast and dinner tiles, open the
 * analysis activity from a button and compare its three figures. They also delete a ticked food
 * and reopen the diary after the local records table is emptied, so the shown values have to come
 * back from the server side. The second test changes page while the diary's sync is still pending
 * and checks that the app ends up on the food groups page.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The day's diary (920) and its analysis (Section2Fragment_Tips). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class FoodDiaryTest {

    /** A meal's tiles as "qty unit exchanges" texts. */
    private static String tiles(PortalScene portal, int list) {
        // The tile layout is read by index: child 1 holds the quantity and unit TextViews, and
        // child 2 holds the exchanges text in its first child.
        LinearLayout meal = (LinearLayout) portal.findViewById(list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < meal.getChildCount(); i++) {
            ViewGroup tile = (ViewGroup) meal.getChildAt(i);
            ViewGroup qty = (ViewGroup) tile.getChildAt(1);
            // Entries are joined with ", " with nothing before the first, so an empty meal gives
            // "" and two tiles give e.g. "2.0 bowl 10.15, 1.0 piece 2.69".
            sb.append(i == 0 ? "" : ", ").append(((TextView) qty.getChildAt(0)).getText()).append(' ')
                    .append(((TextView) qty.getChildAt(1)).getText()).append(' ')
                    .append(((TextView) ((ViewGroup) tile.getChildAt(2)).getChildAt(0)).getText());
        }
        return sb.toString();
    }

    /** Opens the analysis the button starts; returns "exchanges / carbohydrate / sugar". */
    private static String analysis(PortalScene portal, int button) {
        portal.findViewById(button).performClick();
        // The click only records the started Intent, so the activity is built by hand from it;
        // each call takes exactly one started activity off the shadow.
        Intent intent = shadowOf(portal).getNextStartedActivity();
        // setup() runs the activity through create, start and resume so its value views are filled
        // before they are read.
        Activity tips = Robolectric.buildActivity(Section2Fragment_Tips.class, intent).setup().get();
        return ((TextView) tips.findViewById(R.id.value_saccharide)).getText() + " / "
                + ((TextView) tips.findViewById(R.id.value_carbohydrate)).getText() + " / "
                + ((TextView) tips.findViewById(R.id.value_sugar)).getText();
    }

    @Test
    public void diaryShowsTheMealsRemovesTickedFoodsAndTotalsTheDay() throws Exception {
        PortalScene portal = Portal.newUser();
        // The tile checks below show where these go: the two logs with meal index 0 land in
        // breakfast, and the one with index 4 lands in dinner.
        Food.log(portal, 1, 0, "2");
        Food.log(portal, 8, 0, "1");
        Food.log(portal, 19, 4, "1.5");
        assertTrue(Portal.page(portal) instanceof Section2Fragment);
        assertEquals("2.0 bowl 10.15, 1.0 piece 2.69", tiles(portal, R.id.list_breakfast));
        assertEquals("1.5 glass 1.76", tiles(portal, R.id.list_dinner));
        assertEquals(View.GONE, portal.findViewById(R.id.label3).getVisibility());

        // Exchanges sum the tiles: 10.15 + 2.69 + 1.76 = 14.60. Carbohydrate runs about ten times
        // the exchanges (145.99 here, 17.57 for 1.76 below).
        assertEquals("14.60 / 145.99 / 33.42", analysis(portal, R.id.btn_wholeDay));
        // This button analyses the dinner meal alone, so its exchanges equal the single dinner
        // tile, 1.76.
        assertEquals("1.76 / 17.57 / 18.66", analysis(portal, R.id.icon5));

        // Tick the banana and delete it; the server drops it too.
        ViewGroup banana = (ViewGroup) ((LinearLayout) portal.findViewById(R.id.list_breakfast)).getChildAt(1);
        ((CheckBox) ((ViewGroup) banana.getChildAt(0)).getChildAt(1)).setChecked(true);
        Food.click(portal, R.id.btn_delete);
        assertEquals("2.0 bowl 10.15", tiles(portal, R.id.list_breakfast));
        // Selection entries have the form id_meal@qty, so "8_a" is the banana in breakfast.
        assertFalse(Food.query("SELECT food_selection FROM app_fb_records").contains("8_a"));
        // With the local records gone, reopening the diary has to fetch the day again, so the
        // checks below show the deletion reached the server.
        Food.exec("DELETE FROM app_fb_records");
        Food.open(portal, 920);
        assertEquals("2.0 bowl 10.15", tiles(portal, R.id.list_breakfast));
        assertEquals("1.5 glass 1.76", tiles(portal, R.id.list_dinner));
        // After the banana is removed, the whole day is 10.15 + 1.76 = 11.91 exchanges.
        assertEquals("11.91 / 119.09 / 19.02", analysis(portal, R.id.btn_wholeDay));
        Stub.screen(portal, "Diary");
    }

    @Test
    public void leavingTheDiaryBeforeItsSyncAnswersKeepsTheApp() throws Exception {
        PortalScene portal = Portal.newUser();
        portal.pageChange(920, false);
        // Idling the main looper lets the diary start and send its sync request before the page is
        // changed.
        ShadowLooper.idleMainLooper();
        // The user goes on to the food groups before the diary's sync reply is handled.
        portal.pageChange(910, false);
        // Committing the swap now makes sure the diary is gone before Stub.idle lets its reply be
        // handled.
        portal.getSupportFragmentManager().executePendingTransactions();
        Stub.idle();
        assertTrue(Portal.page(portal) instanceof Section1Fragment);
    }
}
