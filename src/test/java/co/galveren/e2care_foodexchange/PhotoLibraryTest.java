/*
 * Robolectric tests of the photo library page 950 and the photo detail page, with the camera,
 * gallery and media store answered in-process. Media is registered under the MediaStore authority
 * before each test. It records the paths passed to its call method, returns content URIs numbered
 * by them, and answers every query with the last gallery path. shoot and pick write a solid-colour
 * JPEG where the app expects it and deliver the activity result across a pause and resume. Results
 * are checked in the views, in the files on disk and in the photo list read through
 * MySQLDataSource.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo library (950) and photo detail (951), with the camera answered as a device would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoLibraryTest {

    /**
     * Orange and green differ by more than 12 in every channel, so near tells a picture of one
     * from the other.
     */
    static final int ORANGE = Color.rgb(200, 120, 40);
    static final int GREEN = Color.rgb(40, 160, 60);

    /**
     * Test stand-in for the device's media store, as far as the app reaches it: the scan that turns
     * a file:// capture target into a media item (Intent does this for targetSdk < 30), and the
     * _data path of a gallery pick.
     */
    public static class Media extends ContentProvider {
        /**
         * Path that query returns for every URI; pick sets it before answering the gallery.
         */
        static String picked;
        /**
         * Paths in the order call received them; the item number in each returned URI is the
         * position plus one.
         */
        static final List<String> files = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            files.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + files.size()));
            return out;
        }
        static File file(Uri item) {
            // Turns an item URI from call back into its file; item 1 reads files.get(0). Only URIs
            // handed out by call map back.
            return new File(files.get(Integer.parseInt(item.getLastPathSegment()) - 1));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Answers any query with one row holding picked in the _data column, whatever the URI,
            // projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { picked });
            return cursor;
        }
        /**
         * Every item is reported as JPEG; insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void media() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    static void writeJpeg(File file, int width, int height, int color) throws Exception {
        // One colour fills the whole picture, so its centre pixel is that colour up to JPEG error.
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        shot.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** The portal goes behind the started activity, gets its result, and comes back. */
    static void answer(Activity portal, Intent started, int resultCode, Intent data) throws Exception {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing before the result and resuming after it gives the page the same call order as
        // returning from another app.
        instrumentation.callActivityOnPause(portal);
        shadowOf(portal).receiveResult(started, resultCode, data);
        instrumentation.callActivityOnResume(portal);
        settle();
    }

    static Intent started(Activity portal, String action) {
        // Takes the next intent started for a result, which removes it from the queue, and asserts
        // its action; successive calls check the started activities in order.
        ShadowActivity.IntentForResult next = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals(action, next.intent.getAction());
        return next.intent;
    }

    /** Answers the started camera with a width x height shot written into its output. */
    static File shoot(Activity portal, int width, int height) throws Exception {
        return shoot(portal, width, height, ExifInterface.ORIENTATION_NORMAL);
    }

    /** As above, with the orientation the camera tags the shot with. */
    static File shoot(Activity portal, int width, int height, int orientation) throws Exception {
        Intent camera = started(portal, MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture intent's EXTRA_OUTPUT must be a URI Media.call produced, since Media.file
        // maps it back to the path where the shot is written.
        File file = Media.file((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        writeJpeg(file, width, height, ORANGE);
        // The orientation tag is written into the EXIF only when it differs from normal.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        // The OK result carries no data Intent; the picture exists only in the output file.
        answer(portal, camera, Activity.RESULT_OK, null);
        return file;
    }

    /** Answers the started gallery with a picture of the given colour. */
    static File pick(Activity portal, int color) throws Exception {
        Intent gallery = started(portal, Intent.ACTION_PICK);
        File file = new File(portal.getCacheDir(), "gallery.jpg");
        writeJpeg(file, 400, 300, color);
        // Set before answering, so Media.query, which ignores the item number in the URI, returns
        // this file's path.
        Media.picked = file.getPath();
        answer(portal, gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/99")));
        return file;
    }

    static void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        Stub.idle();
    }

    /** Waits for the image loader; true once the view shows a picture of that colour. */
    static boolean shows(final ImageView view, final int color) throws Exception {
        // Waits through Stub.until on the view's picture, then checks once more, so false comes
        // back if the wait ends without a match.
        Stub.until(() -> near(view.getDrawable(), color));
        return near(view.getDrawable(), color);
    }

    static boolean near(Drawable drawable, int color) {
        // Only a BitmapDrawable counts, and its centre pixel must be within 11 of the colour in
        // each channel. E.g. a centre of (205, 118, 44) against ORANGE (200, 120, 40) differs by
        // 5, 2 and 4 and matches.
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int p = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(p) - Color.red(color)) < 12 && Math.abs(Color.green(p) - Color.green(color)) < 12
                && Math.abs(Color.blue(p) - Color.blue(color)) < 12;
    }

    static List<PhotoObj> library(Activity portal, String login) {
        MySQLDataSource ds = new MySQLDataSource(portal);
        // Reads the stored photo list for the login from the data source; the finally block closes
        // it even when the read throws.
        try {
            ds.open();
            return ds.getPhotoList(login);
        } finally {
            ds.close();
        }
    }

    static GridView grid(PortalScene portal) throws Exception {
        // Opens the library page and returns the grid of the page just opened.
        Portal.go(portal, 950);
        return (GridView) portal.findViewById(R.id.gridview);
    }

    @Test
    public void takenPhotoIsDownsizedShownAndListed() throws Exception {
        PortalScene portal = Portal.demo();
        Portal.go(portal, 950);
        portal.findViewById(R.id.btn_photo).performClick();
        File shot = shoot(portal, 1600, 2000);

        // The new photo opens on its detail page.
        assertTrue(Portal.page(portal) instanceof Section5Fragment_detail);
        // The detail page shows the orange shot once the image loader has run.
        assertTrue(shows((ImageView) portal.findViewById(R.id.photo), ORANGE));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // The shot file is rewritten in place at half size: 1600x2000 becomes 800x1000.
        BitmapFactory.decodeFile(shot.getPath(), size);
        assertEquals(800, size.outWidth);
        assertEquals(1000, size.outHeight);
        // One photo row is stored for login "1001", pointing at the shot file itself.
        List<PhotoObj> rows = library(portal, "1001");
        assertEquals(1, rows.size());
        assertEquals(shot.getPath(), rows.get(0).getFileName());

        // Back on the library, the grid has one cell showing the same picture.
        portal.findViewById(R.id.backBtn).performClick();
        settle();
        GridView grid = (GridView) portal.findViewById(R.id.gridview);
        assertEquals(1, grid.getCount());
        assertTrue(shows((ImageView) grid.getChildAt(0).findViewById(R.id.photo), ORANGE));
        Stub.screen(portal, "PhotoLibrary");

        // A shot the camera tagged as turned by 270 degrees is saved upright.
        Thread.sleep(1001); // camera file names have one-second resolution
        portal.findViewById(R.id.btn_photo).performClick();
        File turned = shoot(portal, 1600, 2000, ExifInterface.ORIENTATION_ROTATE_270);
        // size still has inJustDecodeBounds set, so only bounds are read. The tagged shot is
        // downsized and turned upright: 1000x800 instead of 800x1000.
        BitmapFactory.decodeFile(turned.getPath(), size);
        assertEquals(1000, size.outWidth);
        assertEquals(800, size.outHeight);
    }

    @Test
    public void cancelledOrEmptyCameraAddsNothing() throws Exception {
        PortalScene portal = Portal.demo();
        Portal.go(portal, 950);
        portal.findViewById(R.id.btn_photo).performClick();
        // A cancelled camera leaves the library page with an empty grid.
        answer(portal, started(portal, MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        assertTrue(Portal.page(portal) instanceof Section5Fragment);
        assertEquals(0, ((GridView) portal.findViewById(R.id.gridview)).getCount());

        // OK without a picture in the output: nothing to rewrite, so nothing is recorded.
        portal.findViewById(R.id.btn_photo).performClick();
        answer(portal, started(portal, MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
        assertTrue(Portal.page(portal) instanceof Section5Fragment);
        // Checked in the data source as well as on the page.
        assertTrue(library(portal, "1001").isEmpty());

        // The food page keeps its own picture after a cancelled camera.
        portal.pageParams("food_id", "7");
        // The food page, opened with food_id 7, starts the camera after choice 0. Cancelling it
        // lands on Section1Fragment_select with no image stored for that food and no library
        // photo.
        Portal.go(portal, 912);
        portal.findViewById(R.id.btn_edit).performClick();
        FoodPhotoTest.choose(0);
        answer(portal, started(portal, MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        assertTrue(Portal.page(portal) instanceof Section1Fragment_select);
        assertNull(FoodPhotoTest.foodImage(portal, "1001", 7));
        assertTrue(library(portal, "1001").isEmpty());
        Stub.screen(portal, "FoodCameraCancelled");
    }

    @Test
    public void detailKeepsDescriptionSharesAndDeletes() throws Exception {
        PortalScene portal = Portal.demo();
        Portal.go(portal, 950);
        portal.findViewById(R.id.btn_photo).performClick();
        // Two shots a second apart give two files and two library photos.
        File first = shoot(portal, 800, 600);
        Thread.sleep(1001); // camera file names have one-second resolution
        Portal.go(portal, 950);
        portal.findViewById(R.id.btn_photo).performClick();
        File second = shoot(portal, 800, 600);

        // Several ticked photos go out in one send intent.
        GridView grid = grid(portal);
        // With no ticks, the share button is half transparent.
        assertEquals(0.5f, portal.findViewById(R.id.btn_share).getAlpha(), 0f);
        CheckBox tick = (CheckBox) grid.getChildAt(0).findViewById(R.id.checkbox);
        tick.setChecked(true);
        // A ticked cell that scrolling hands to another photo shows that photo's own tick.
        View cell = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertFalse(tick.isChecked());
        grid.getAdapter().getView(0, cell, grid);
        assertTrue(tick.isChecked());
        ((CheckBox) grid.getChildAt(1).findViewById(R.id.checkbox)).setChecked(true);
        // With two ticks, the share button is fully opaque.
        assertEquals(1f, portal.findViewById(R.id.btn_share).getAlpha(), 0f);
        portal.findViewById(R.id.btn_share).performClick();
        Intent send = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // The send intent carries file URIs for both ticked shots.
        assertTrue(files.contains(Uri.fromFile(first)) && files.contains(Uri.fromFile(second)));

        // The description is kept when the page is left, and goes with the detail's share.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        settle();
        ((EditText) portal.findViewById(R.id.input_desc)).setText("Lunch at work");
        portal.findViewById(R.id.backBtn).performClick();
        settle();
        grid = (GridView) portal.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        settle();
        // The text typed before leaving is back after reopening the same photo.
        assertEquals("Lunch at work", ((EditText) portal.findViewById(R.id.input_desc)).getText().toString());
        portal.findViewById(R.id.btn_share).performClick();
        send = shadowOf(portal).getNextStartedActivity();
        // The detail share sends the description as EXTRA_TEXT and the photo's file first in
        // EXTRA_STREAM.
        assertEquals("Lunch at work", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(first), send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));

        // Delete asks first; cancel keeps the photo, OK removes row and file.
        View panel = portal.findViewById(R.id.control_panel);
        // Delete only opens the control panel; cancel hides it and keeps the photo.
        portal.findViewById(R.id.btn_delete).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        portal.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        portal.findViewById(R.id.btn_delete).performClick();
        // OK deletes: the page returns to the library, the first file is gone from disk, the
        // second remains, and the only stored row is the second shot.
        portal.findViewById(R.id.btn_ok).performClick();
        settle();
        assertTrue(Portal.page(portal) instanceof Section5Fragment);
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, ((GridView) portal.findViewById(R.id.gridview)).getCount());
        assertEquals(second.getPath(), library(portal, "1001").get(0).getFileName());
        Stub.screen(portal, "PhotoDeleted");
    }
}
