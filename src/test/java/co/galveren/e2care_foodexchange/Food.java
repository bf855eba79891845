package co.galveren.e2care_foodexchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Test helpers for the food pages: a fresh account per test (the stub server keeps its state for
 * the whole run), the app's own steps, and reads of the local database.
 */
final class Food {
    static final int[] MEALS = {R.id.input_breakfast, R.id.input_lightbreak, R.id.input_lunch,
            R.id.input_tea, R.id.input_dinner, R.id.input_nightsnack};

    private Food() {}

    /** Hands the page its parameters and opens it, as the app's buttons do. */
    static Fragment open(PortalScene portal, int code, String... params) throws Exception {
        for (int i = 0; i < params.length; i += 2) portal.pageParams(params[i], params[i + 1]);
        return Portal.go(portal, code);
    }

    /** On the food page: types the quantity into one meal's field and presses Update. */
    static void log(PortalScene portal, int foodId, int meal, String qty) throws Exception {
        open(portal, 912, "food_id", String.valueOf(foodId));
        type(portal, MEALS[meal], qty);
        click(portal, R.id.btn_update);
    }

    static void click(PortalScene portal, int id) throws Exception {
        portal.findViewById(id).performClick();
        idle();
    }

    /** After a user action: a page it opens starts its server calls once the main looper runs. */
    static void idle() throws Exception {
        ShadowLooper.idleMainLooper();
        Stub.idle();
    }

    /** Types into a field the way a user does: it has the focus first. */
    static void type(PortalScene portal, int id, String text) {
        EditText field = (EditText) portal.findViewById(id);
        field.requestFocus();
        field.setText(text);
        ShadowLooper.idleMainLooper();
    }

    static String text(PortalScene portal, int id) {
        return Portal.text(portal.getWindow().getDecorView(), id);
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /** The first column of the first row of a query on the app's database, or null. */
    static String query(String sql, String... args) {
        SQLiteDatabase db = new MySQLiteHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Food id -> value of a number expression over app_fb_foods. */
    static Map<Integer, Float> column(String expression) {
        Map<Integer, Float> values = new HashMap<>();
        SQLiteDatabase db = new MySQLiteHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT id, " + expression + " FROM app_fb_foods", null)) {
            while (c.moveToNext()) values.put(c.getInt(0), c.getFloat(1));
        }
        return values;
    }

    static void exec(String sql) {
        new MySQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(sql);
    }
}
