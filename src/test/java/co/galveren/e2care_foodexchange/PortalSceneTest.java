/*
 * Drives PortalScene under Robolectric against the stub server and checks what a user sees: the
 * home summary cards, the guest sample, the left panel's pages and back history, the right panel's
 * text size, language and logout, deep links, and the food catalogue download. The tests enter
 * through the Portal helpers and call Stub.idle after each action, so background calls and their
 * callbacks finish before a page is read from the fragment container. Stored state is checked in
 * the user_data preferences and the app's SQLite database. Stub.screen saves screenshots along the
 * way.
 */
package co.galveren.e2care_foodexchange;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import co.galveren.e2care_foodexchange.fragment.ChartFragment;
import co.galveren.e2care_foodexchange.fragment.GlucoseFragment;
import co.galveren.e2care_foodexchange.fragment.MedicineFragment;
import co.galveren.e2care_foodexchange.fragment.MedicineNoteFragment;
import co.galveren.e2care_foodexchange.fragment.NoticeFragment;
import co.galveren.e2care_foodexchange.utils.Constants;

import static co.galveren.e2care_foodexchange.Portal.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortalSceneTest {

    /**
     * The preferences file the app keeps its login, theme, locale and catalogue values in; tests
     * read loginID, themeControl, localeControl, loginToken and fb_version from it.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }

    /**
     * RecyclerView makes its children only during layout, so the list is measured and laid out by
     * hand at 1080 by 4000 pixels before a child is taken; i is a child index in that layout, not
     * an adapter position.
     */
    private static View card(PortalScene portal, int i) {
        RecyclerView list = (RecyclerView) portal.findViewById(R.id.summary_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(i);
    }

    @Test
    public void homeShowsTheCardsOfTheOrderWithTheServersValues() throws Exception {
        // A freshly registered user, so the only glucose records are the two posted below.
        PortalScene portal = Portal.newUser();
        String user = prefs().getString("loginID", null);
        String url = "https://www.app-server.example/self_tool_hk/controller/glucoseController.php";
        // An older breakfast reading of 6 and today's reading of 5: the card is expected to show
        // 5.00, with 1.00 as the difference from the earlier value.
        Stub.post(url, "section=s2&user_id=" + user + "&record_date=2026-01-01&meal=breakfast&before_meal_value=6&before_meal_indicator_unit=mmol");
        Stub.post(url, "section=s2&user_id=" + user + "&record_date=" + Constants.SDF_YMD.format(new java.util.Date())
                + "&meal=breakfast&before_meal_value=5&before_meal_indicator_unit=mmol");
        // The first portal loaded home before these records existed, so a new one is opened to
        // load them.
        portal = Portal.open(new Intent(portal, PortalScene.class));
        Stub.screen(portal, "Home");
        View glucose = card(portal, 0);
        assertEquals(portal.getString(R.string.section_dashboard_bloodsugar), text(glucose, R.id.item_title));
        assertEquals("5.00", text(glucose, R.id.item_value));
        assertEquals("1.00", text(glucose, R.id.delta_value));
        // A new user gets three cards, with glucose at position 0 and calorie at position 2.
        assertEquals(3, ((RecyclerView) portal.findViewById(R.id.summary_list)).getAdapter().getItemCount());

        glucose.findViewById(R.id.item_layout).performClick();
        Stub.idle();
        assertTrue(Portal.page(portal) instanceof GlucoseFragment);
        // Back returns home before the second card action, and card is called again to read the
        // list as it stands after returning.
        portal.backBtnClick(true);
        Stub.idle();
        card(portal, 0).findViewById(R.id.dashboard_analysis).performClick();
        Stub.idle();
        assertTrue(Portal.page(portal) instanceof ChartFragment);

        // The glucose card's holder bound again to the calorie card, as when the list recycles
        // it: the calorie card has no page, so a tap keeps home showing.
        portal.backBtnClick(true);
        Stub.idle();
        RecyclerView list = (RecyclerView) portal.findViewById(R.id.summary_list);
        RecyclerView.ViewHolder holder = list.getChildViewHolder(card(portal, 0));
        // Binds position 2 into the holder that was laid out for position 0, so the click listener
        // set during binding is the one the calorie card gets.
        list.getAdapter().bindViewHolder(holder, 2);
        assertEquals(portal.getString(R.string.section_dashboard_calorie), text(holder.itemView, R.id.item_title));
        holder.itemView.findViewById(R.id.item_layout).performClick();
        Stub.idle();
        // MainFragment is the home page, so no page change happened.
        assertTrue(Portal.page(portal) instanceof MainFragment);
    }

    @Test
    public void guestHomeShowsTheGuestSample() throws Exception {
        PortalScene portal = Portal.guest();
        Stub.screen(portal, "GuestHome");
        // Of GuestData's order: upper and lower pressure, glucose, temperature, fat, BMI, exercise, weight.
        assertEquals(8, ((RecyclerView) portal.findViewById(R.id.summary_list)).getAdapter().getItemCount());
        // Child 1 of the laid-out list is expected to be the weight card, carrying the guest
        // sample's value.
        View weight = card(portal, 1);
        assertEquals(portal.getString(R.string.section_dashboard_weight), text(weight, R.id.item_title));
        assertEquals("149.91", text(weight, R.id.item_value));
    }

    @Test
    public void leftPanelOpensEachPageAndBackReturns() throws Exception {
        PortalScene portal = Portal.demo();
        // The page expected for each left-panel row, in row order; the row count has to match.
        Class<?>[] pages = { MainFragment.class, Section1Fragment.class, Section2Fragment.class,
                Section3Fragment.class, GlucoseFragment.class, Section5Fragment.class, ChartFragment.class,
                Section7Fragment.class, MedicineFragment.class, MedicineNoteFragment.class,
                NoticeFragment.class, OrganisationFragment.class };
        ViewGroup menu = (ViewGroup) portal.findViewById(R.id.left_panel);
        assertEquals(pages.length, menu.getChildCount());
        // Rows are walked from last to first, so Home ends up open and Section1Fragment (row 1) is
        // the page opened just before it, which the back check below relies on.
        for (int i = pages.length - 1; i >= 0; i--) {
            // Each row is tapped after opening the panel, as a user would.
            portal.findViewById(R.id.btn_panel_left).performClick();
            menu.getChildAt(i).performClick();
            Stub.idle();
            assertEquals(pages[i], Portal.page(portal).getClass());
            assertTrue(menu.getChildAt(i).isSelected());
        }
        Stub.screen(portal, "LeftPanel");
        // Back goes to the page opened before the current one and moves the panel's selection to
        // its row.
        portal.backBtnClick(true);
        Stub.idle();
        assertEquals(Section1Fragment.class, Portal.page(portal).getClass());
        assertTrue(menu.getChildAt(1).isSelected());
    }

    @Test
    public void aPageCodeWithNoPageLeavesThePage() throws Exception {
        PortalScene portal = Portal.demo();
        Fragment home = Portal.page(portal);
        // Neither the bottom button nor a page code with no page behind it replaces home: the very
        // same fragment instance stays in the container.
        portal.findViewById(R.id.bottommenu_button2).performClick();
        assertSame(home, Portal.go(portal, Constants.WEIGHT_FRAGMENT));
        assertSame(home, Portal.page(portal));
    }

    /**
     * The text of the first left-panel row, which changes with the chosen language.
     */
    private static String firstMenuEntry(PortalScene portal) {
        return ((TextView) ((ViewGroup) portal.findViewById(R.id.left_panel)).getChildAt(0)).getText().toString();
    }

    @Test
    public void rightPanelChangesTextSizeAndLanguageAndLogsOut() throws Exception {
        PortalScene portal = Portal.demo();
        // Section1 is opened first so that the page after the text-size change can be compared
        // with it.
        Fragment before = Portal.go(portal, Constants.SECTION1_FRAGMENT);
        portal.findViewById(R.id.btn_text_large).performClick();
        Stub.idle();
        // The large-text button stores 3 under themeControl and the page is rebuilt: a new
        // Section1Fragment instance replaces the old one, and the button is marked selected.
        assertEquals(3, prefs().getInt("themeControl", 0));
        Fragment after = Portal.page(portal);
        assertNotSame(before, after);
        assertEquals(Section1Fragment.class, after.getClass());
        assertTrue(portal.findViewById(R.id.btn_text_large).isSelected());

        // After switching to zh, the food group list on the page and the left panel's first row
        // both come out in Chinese, and switching back to en restores the English row text.
        portal.findViewById(R.id.btn_lang_zh).performClick();
        Stub.idle();
        assertEquals("zh", prefs().getString("localeControl", null));
        ExpandableListView groups = (ExpandableListView) portal.findViewById(R.id.item_list);
        FoodObj first = (FoodObj) groups.getExpandableListAdapter().getGroup(0);
        assertEquals("穀物", first.getName());
        assertEquals("主頁", firstMenuEntry(portal));
        Stub.screen(portal, "RightPanel");
        portal.findViewById(R.id.btn_lang_en).performClick();
        Stub.idle();
        assertEquals("Home", firstMenuEntry(portal));

        // Logout starts LoginScene, removes loginToken from the preferences and finishes the
        // portal.
        portal.findViewById(R.id.btn_logout).performClick();
        assertEquals(LoginScene.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().contains("loginToken"));
        assertTrue(portal.isFinishing());
    }

    @Test
    public void deepLinkOpensTheRequestedPage() throws Exception {
        // The intent is built here, not through Portal.login, so the stub server has to be started
        // first.
        Stub.start();
        Intent intent = LoginSceneTest.login("demo", "demo1234");
        // The pushnote-goto extra carries a page code that the portal opens on start instead of
        // home.
        intent.putExtra("pushnote-goto", Constants.NOTICE_FRAGMENT);
        PortalScene portal = Portal.open(intent);
        assertTrue(Portal.page(portal) instanceof NoticeFragment);

        // IntroScene hands its extras on to the portal.
        IntroScene intro = Robolectric.buildActivity(IntroScene.class, intent).setup().get();
        intro.findViewById(R.id.btn_skip).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(PortalScene.class.getName(), next.getComponent().getClassName());
        assertEquals(Constants.NOTICE_FRAGMENT, next.getIntExtra("pushnote-goto", 0));

        // A glucose reminder opens the glucose page first.
        intent.putExtra("pushnote-goto", Constants.GLUCOSE_FRAGMENT);
        assertTrue(Portal.page(Portal.open(intent)) instanceof GlucoseFragment);
    }

    @Test
    public void catalogueDownloadFillsTheFoodsOnceAndKeepsTheVersion() throws Exception {
        // Offline, nothing arrives, so no catalogue version is kept.
        Stub.start();
        Intent login = LoginSceneTest.login("demo", "demo1234");
        // The current network info is kept so it can be restored; setting it to null makes the
        // device report no connection.
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        // With no connection the portal stores nothing under fb_version.
        Portal.open(login);
        assertFalse(prefs().contains("fb_version"));

        shadowOf(net).setActiveNetworkInfo(online);
        PortalScene portal = Portal.open(login);
        // Online, the download stores version 22 and fills app_fb_foods with 40 rows.
        assertEquals(22, prefs().getInt("fb_version", 0));
        SQLiteDatabase db = new MySQLiteHelper(portal).getReadableDatabase();
        // max(file_search) picks one stored photo path, which must lie in the portal's mFilePath
        // directory and be non-empty.
        Cursor cursor = db.rawQuery("SELECT count(*), max(file_search) FROM app_fb_foods", null);
        cursor.moveToFirst();
        assertEquals(40, cursor.getInt(0));
        File photo = new File(cursor.getString(1));
        cursor.close();
        assertTrue(photo.getParentFile().equals(portal.mFilePath) && photo.length() > 0);

        // A second start asks for foods newer than 22: none, so nothing is fetched again.
        assertTrue(photo.delete());
        // The deleted photo would come back if the catalogue were fetched again, so its absence
        // afterwards shows that nothing was downloaded.
        Portal.open(new Intent(portal, PortalScene.class));
        assertFalse(photo.exists());
        assertEquals(22, prefs().getInt("fb_version", 0));
    }
}
