package co.galveren.e2care_foodexchange;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

	  public static final String DATABASE_NAME = "foodExchangeDB";
	  /**
	   * Raising this makes onUpgrade run. That only calls onCreate, which creates nothing.
	   */
	  public static final int DATABASE_VERSION = 1;

	  public MySQLiteHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
		  // no tables are created
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(MySQLiteHelper.class.getName(),
	        "Upgrading database"); 
	    // Nothing is dropped or migrated, so existing data is left as it is.
	    onCreate(db);
	  }
}
