/*
 * Opens the local foodExchangeDB database and creates eight tables, covering the food catalogue,
 * food groups, user images, records, meal settings, carbon plans, bookmarks and user photos. It
 * then seeds the food-group table. onUpgrade calls onCreate again. That works because every table
 * is created with IF NOT EXISTS and every seed row is inserted with INSERT OR IGNORE, so rerunning
 * it adds only what is missing.
 */
package co.galveren.e2care_foodexchange;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

	  public static final String DATABASE_NAME = "foodExchangeDB";
	  /**
	   * Raising this makes onUpgrade run. That only calls onCreate, which creates the tables that
	   * do not exist yet.
	   */
	  public static final int DATABASE_VERSION = 1;

	  public MySQLiteHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
		  // Several reads go by column index, so the column order of each table matters.
		  // app_fb_foods follows SyncTask's INSERT column list.
		  database.execSQL("CREATE TABLE IF NOT EXISTS app_fb_foods (id INTEGER PRIMARY KEY, foodgroup TEXT, foodgroup_cn TEXT, "
				  + "category TEXT, category_cn TEXT, name TEXT, name_cn TEXT, reference TEXT, reference_cn TEXT, quantity INTEGER, "
				  + "unit TEXT, unit_cn TEXT, display_unit TEXT, display_unit_cn TEXT, gram_per_unit INTEGER, ratio REAL, gram REAL, "
				  + "calorie REAL, protein REAL, carbohydrate REAL, fat REAL, dietary_fiber REAL, suger REAL, saturated_fat REAL, "
				  + "trans_fats REAL, cholesterol REAL, calcium REAL, copper REAL, iron REAL, magnesium REAL, manganese REAL, "
				  + "phosphorus REAL, potassium REAL, sodium REAL, zinc REAL, vitamin_c REAL, file_name TEXT, glucose TEXT, "
				  + "isdisabled INTEGER DEFAULT 0, file_search TEXT, file_bookmark TEXT)");
		  // Group ids are given explicitly by the seed loop below rather than generated, so they
		  // stay 1 to 7 in display order.
		  database.execSQL("CREATE TABLE IF NOT EXISTS app_fb_group (id INTEGER PRIMARY KEY, foodgroup TEXT, file_name TEXT)");
		  database.execSQL("CREATE TABLE IF NOT EXISTS app_fb_usr_img (id INTEGER PRIMARY KEY AUTOINCREMENT, login_id TEXT, "
				  + "food_id INTEGER, file_name TEXT, last_update TEXT)");
		  database.execSQL("CREATE TABLE IF NOT EXISTS app_fb_records (record_id INTEGER PRIMARY KEY AUTOINCREMENT, login_id TEXT, "
				  + "today_weight REAL, is_kg INTEGER, food_selection TEXT, create_date TEXT, record_date TEXT, last_update TEXT, "
				  + "app_id TEXT, non_sync INTEGER DEFAULT 0, gender INTEGER)");
		  database.execSQL("CREATE TABLE IF NOT EXISTS app_fe_setting (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, "
				  + "breakfast INTEGER, morning_meal INTEGER, lunch INTEGER, tea INTEGER, dinner INTEGER, after_dinner INTEGER, "
				  + "created_at TEXT, updated_at TEXT)");
		  database.execSQL("CREATE TABLE IF NOT EXISTS app_carbon_plan (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, "
				  + "intake_date TEXT, food_id INTEGER, is_chosen INTEGER, quant TEXT, created_at TEXT, updated_at TEXT)");
		  database.execSQL("CREATE TABLE IF NOT EXISTS app_fb_bookmark (bookmark_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				  + "login_id TEXT, bookmark_list TEXT, last_update TEXT, non_sync INTEGER DEFAULT 0)");
		  database.execSQL("CREATE TABLE IF NOT EXISTS app_fb_usr_photo (id INTEGER PRIMARY KEY AUTOINCREMENT, login_id TEXT, "
				  + "file_name TEXT, file_desc TEXT, create_date TEXT, last_update TEXT)");
		  // The food groups of the catalogue, in display order, with their icon drawables.
		  String[] groups = { "Grains", "Fruits", "Vegetables", "Dairy", "Meat", "Drinks", "Snacks" };
		  // For example, i = 0 inserts id 1, "Grains", "group_icon_grains"; because of OR IGNORE,
		  // a second run skips ids that already exist.
		  for (int i = 0; i < groups.length; i++) {
			  database.execSQL("INSERT OR IGNORE INTO app_fb_group (id, foodgroup, file_name) VALUES (?, ?, ?)",
					  new Object[] { i + 1, groups[i], "group_icon_" + groups[i].toLowerCase() });
		  }
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(MySQLiteHelper.class.getName(),
	        "Upgrading database"); 
	    // CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so a column added to a
	    // statement above reaches only databases created from scratch.
	    onCreate(db);
	  }
}
