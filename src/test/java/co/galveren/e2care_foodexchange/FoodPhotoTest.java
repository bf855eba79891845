/*
 * Robolectric tests for setting a food's own photo from the food page and from a favourites row.
 * Each test uses the four entries of the photo source dialog in order: camera, gallery, library,
 * then default. The later steps rely on the photos added by the earlier ones being in the library.
 * The camera, gallery, library-size and pixel-colour helpers come from PhotoLibraryTest. foodImage
 * reads the stored path straight from the local database, so each step is checked both on screen
 * and in storage. A third test checks that a guest's edit controls are dimmed and open no dialog.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import static co.galveren.e2care_foodexchange.PhotoLibraryTest.GREEN;
import static co.galveren.e2care_foodexchange.PhotoLibraryTest.ORANGE;
import static co.galveren.e2care_foodexchange.PhotoLibraryTest.library;
import static co.galveren.e2care_foodexchange.PhotoLibraryTest.pick;
import static co.galveren.e2care_foodexchange.PhotoLibraryTest.settle;
import static co.galveren.e2care_foodexchange.PhotoLibraryTest.shoot;
import static co.galveren.e2care_foodexchange.PhotoLibraryTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A food's own photo, from the food page (912) and from favourites (970). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoodPhotoTest {

    @Before
    public void media() {
        // Registering PhotoLibraryTest.Media under MediaStore.AUTHORITY before each test lets the
        // MediaStore lookups made while picking from the gallery reach the test's media provider.
        Robolectric.setupContentProvider(PhotoLibraryTest.Media.class, MediaStore.AUTHORITY);
    }

    /** Picks an entry of the photo source dialog: 0 camera, 1 gallery, 2 library, 3 default. */
    static void choose(int source) {
        // This acts on the latest alert dialog, so the source dialog has to be the last one shown
        // when it is called.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
    }

    static String foodImage(Activity portal, String login, int food) {
        // The data source is closed in finally even if the lookup throws; after the default choice
        // the stored file is null.
        MySQLDataSource ds = new MySQLDataSource(portal);
        try {
            ds.open();
            return ds.getFoodImage(login, food).getFile();
        } finally {
            ds.close();
        }
    }

    /**
     * This returns the first row of favorite_list that has a descendant whose text contains the
     * name, ignoring case, or null when no row matches.
     */
    static View favourite(PortalScene portal, String name) {
        LinearLayout list = (LinearLayout) portal.findViewById(R.id.favorite_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        return null;
    }

    /** In the library opened for a food: no ticks, no camera; the tapped photo is confirmed with OK. */
    static void pickFromLibrary(PortalScene portal, int position) throws Exception {
        // settle() lets the page change to the library finish before its grid is inspected.
        settle();
        assertTrue(Portal.page(portal) instanceof Section5Fragment);
        GridView grid = (GridView) portal.findViewById(R.id.gridview);
        // Only the first cell is checked, for the hidden tick box that marks the picking mode,
        // along with the camera button dimmed to 0.5.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.checkbox).getVisibility());
        assertEquals(0.5f, portal.findViewById(R.id.btn_photo).getAlpha(), 0f);
        // The position is also used as the child index, which only matches while the grid is
        // scrolled to its top.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        settle();
        assertEquals(View.VISIBLE, portal.findViewById(R.id.control_panel).getVisibility());
        portal.findViewById(R.id.btn_ok).performClick();
        settle();
    }

    static void waitUntilNot(final ImageView view, final int color) throws Exception {
        // The default picture appears later, so this polls; the assertFalse after it fails the
        // test if the wait ends with the photo still orange.
        Stub.until(() -> !PhotoLibraryTest.near(view.getDrawable(), color));
        assertFalse(PhotoLibraryTest.near(view.getDrawable(), color));
    }

    @Test
    public void foodPageTakesCameraGalleryLibraryAndDefault() throws Exception {
        // The demo user's login is "1001", which is used in every lookup below.
        PortalScene portal = Portal.demo();
        portal.pageParams("food_id", "7");
        Portal.go(portal, 912);
        portal.findViewById(R.id.btn_edit).performClick();
        choose(0);
        File shot = shoot(portal, 1600, 2000);
        // The camera picture is stored as is: the food's path is the shot's own file, and the
        // library then holds that single photo.
        assertEquals(shot.getPath(), foodImage(portal, "1001", 7));
        assertTrue(shows((ImageView) portal.findViewById(R.id.photo), ORANGE));
        assertEquals(1, library(portal, "1001").size());

        Thread.sleep(1001); // camera file names have one-second resolution
        portal.findViewById(R.id.btn_edit).performClick();
        choose(1);
        File original = pick(portal, GREEN);
        // A gallery pick is stored as a copy under portal.mFilePath, never as the original file.
        // The copy becomes entry 0 of the library, the newest.
        String copy = foodImage(portal, "1001", 7);
        assertNotEquals(original.getPath(), copy);
        assertTrue(copy.startsWith(portal.mFilePath.getPath()));
        assertTrue(shows((ImageView) portal.findViewById(R.id.photo), GREEN));
        assertEquals(copy, library(portal, "1001").get(0).getFileName());

        // Back from the library picker returns to the food page.
        portal.findViewById(R.id.btn_edit).performClick();
        // Choosing the library moves to the library page; its back button has to return to the
        // page that opened it.
        choose(2);
        settle();
        portal.findViewById(R.id.backBtn).performClick();
        settle();
        assertTrue(Portal.page(portal) instanceof Section1Fragment_select);

        portal.findViewById(R.id.btn_edit).performClick();
        choose(2);
        // Position 1 is the older library photo, the camera shot, since entry 0 is the gallery
        // copy; the food's path goes back to the shot.
        pickFromLibrary(portal, 1);
        assertTrue(Portal.page(portal) instanceof Section1Fragment_select);
        assertEquals(shot.getPath(), foodImage(portal, "1001", 7));
        ImageView photo = (ImageView) portal.findViewById(R.id.photo);
        assertTrue(shows(photo, ORANGE));
        Stub.screen(portal, "FoodPhoto");

        portal.findViewById(R.id.btn_edit).performClick();
        // The default choice clears the stored path, so the lookup returns null, and the orange
        // photo is replaced.
        choose(3);
        assertNull(foodImage(portal, "1001", 7));
        waitUntilNot(photo, ORANGE);
    }

    @Test
    public void favouriteTakesCameraGalleryLibraryAndDefault() throws Exception {
        PortalScene portal = Portal.demo();
        portal.pageParams("food_id", "7");
        Portal.go(portal, 912);
        portal.findViewById(R.id.btn_favorite).performClick();
        // Idling lets the bookmark finish before favourites is opened, so food 7 ("Apple") has a
        // row there.
        Stub.idle();
        Portal.go(portal, 970);
        View row = favourite(portal, "Apple");
        // Tapping the row is what makes its itemEdit control visible, as the guest test checks.
        row.performClick();
        row.findViewById(R.id.itemEdit).performClick();
        choose(0);
        File shot = shoot(portal, 1600, 2000);
        assertEquals(shot.getPath(), foodImage(portal, "1001", 7));
        assertTrue(shows((ImageView) row.findViewById(R.id.itemPhoto), ORANGE));

        // The gallery picture is copied and the food gets the copy.
        Thread.sleep(1001);
        row.findViewById(R.id.itemEdit).performClick();
        choose(1);
        File original = pick(portal, GREEN);
        String copy = foodImage(portal, "1001", 7);
        // The gallery copy is a new file, distinct from both the earlier shot and the picked
        // original.
        assertNotEquals(shot.getPath(), copy);
        assertNotEquals(original.getPath(), copy);
        assertEquals(copy, library(portal, "1001").get(0).getFileName());
        assertTrue(shows((ImageView) row.findViewById(R.id.itemPhoto), GREEN));

        row.findViewById(R.id.itemEdit).performClick();
        choose(2);
        pickFromLibrary(portal, 1);
        // After the library pick the app returns to favourites, which is built again, so the row
        // is looked up afresh instead of reusing the old view.
        assertTrue(Portal.page(portal) instanceof Section7Fragment);
        assertEquals(shot.getPath(), foodImage(portal, "1001", 7));
        row = favourite(portal, "Apple");
        ImageView photo = (ImageView) row.findViewById(R.id.itemPhoto);
        assertTrue(shows(photo, ORANGE));
        Stub.screen(portal, "FavouritePhoto");

        row.findViewById(R.id.itemEdit).performClick();
        choose(3);
        assertNull(foodImage(portal, "1001", 7));
        waitUntilNot(photo, ORANGE);
    }

    @Test
    public void guestCannotChangeFoodPhotos() throws Exception {
        // The guest's login is "43164". Writing the bookmark straight into the local database
        // gives favourites a row without any server call.
        PortalScene portal = Portal.guest();
        // A bookmark already on this device, so favourites has a row.
        MySQLDataSource ds = new MySQLDataSource(portal);
        ds.open();
        BookmarkObj bookmark = new BookmarkObj();
        bookmark.setBookmark("7");
        bookmark.setUpdateDate("2017-02-01 10:00:00");
        ds.updateBookmark("43164", bookmark);
        ds.close();

        portal.pageParams("food_id", "7");
        Portal.go(portal, 912);
        View edit = portal.findViewById(R.id.btn_edit);
        // For a guest the edit button is drawn at 0.3 alpha.
        assertEquals(0.3f, edit.getAlpha(), 0.01f);
        // The dialog that is latest before the click must still be latest afterwards, which shows
        // the click opened no source dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        edit.performClick();
        assertSame(shown, ShadowDialog.getLatestDialog());

        Portal.go(portal, 970);
        View row = favourite(portal, "Apple");
        row.performClick();
        edit = row.findViewById(R.id.itemEdit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(0.3f, edit.getAlpha(), 0.01f);
        shown = ShadowDialog.getLatestDialog();
        edit.performClick();
        assertSame(shown, ShadowDialog.getLatestDialog());
        // Nothing was added to the guest's photo library either.
        assertTrue(library(portal, "43164").isEmpty());
        Stub.screen(portal, "GuestFavourite");
    }
}
