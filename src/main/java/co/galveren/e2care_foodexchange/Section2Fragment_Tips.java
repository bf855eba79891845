/*
 * Shows a dialog-styled window with nutrient totals from one day's food record, either for the
 * whole day or for one meal chosen by the showItem extra. onCreate applies the stored text-size
 * theme, reads the date, login ID and meal choice, and sets the title. onResume then empties the
 * meal lists and zeroes the totals before calling getDBRecord. getDBRecord loads the day's record
 * and the details of every distinct food in it from the local database, and always ends by calling
 * calculate. calculate sums each selected meal's items through calculateItem and writes six
 * values, rounded to two decimals, into the text views.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Section2Fragment_Tips extends Activity {

	private String mLoginID;
	private String mDate;
	private String mShowItem;

	/**
	 * Meal lists for the day's record, replaced on each resume by the lists read from the
	 * database, or left empty when no record exists.
	 */
	private List<RecordObj.FoodItem> mBreakfast;
	private List<RecordObj.FoodItem> mLightbreak;
	private List<RecordObj.FoodItem> mLunch;
	private List<RecordObj.FoodItem> mTea;
	private List<RecordObj.FoodItem> mDinner;
	private List<RecordObj.FoodItem> mNightsnack;
	/**
	 * Food details for every distinct food in the record; calculateItem looks up each eaten item
	 * here by ID.
	 */
	private List<FoodObj> mFood = new ArrayList<FoodObj>();

	private TextView mViewSaccharide;
	private TextView mViewCarbohydrate;
	private TextView mViewSugar;
	private TextView mViewFiber;
	private TextView mViewFat;
	private TextView mViewCalorie;

	/**
	 * Running totals, zeroed in onResume and increased by calculateItem; saccharide has no field
	 * because it is derived from mCarbohydrate when shown.
	 */
	private float mCarbohydrate;
	private float mSugar;
	private float mFiber;
	private float mFat;
	private float mCalorie;

	/**
	 * Runs after onCreate on every return to the screen; resetting the lists and totals first
	 * keeps a second resume from adding the same items twice.
	 */
	@Override
	public void onResume(){
		super.onResume();

		mBreakfast  = new ArrayList<>();
		mLightbreak = new ArrayList<>();
		mLunch      = new ArrayList<>();
		mTea        = new ArrayList<>();
		mDinner     = new ArrayList<>();
		mNightsnack = new ArrayList<>();

		mCarbohydrate = 0;
		mSugar        = 0;
		mFiber        = 0;
		mFat          = 0;
		mCalorie      = 0;

		getDBRecord();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences pref = this.
				getSharedPreferences("user_data", MODE_PRIVATE);
		// Theme 1, 2 or 3 picks a smaller, normal or larger dialog style; a missing preference
		// gives 2, and any other value falls back to the normal style. setTheme runs before
		// setContentView so the layout is inflated with it.
		int theme = pref.getInt("themeControl", 2);
		switch (theme){
			case 1 : setTheme(R.style.SmallerDialog); break;
			case 2 : setTheme(R.style.NormalDialog); break;
			case 3 : setTheme(R.style.LargerDialog); break;
			default: setTheme(R.style.NormalDialog); break;
		}

		// Android requires the title feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_section2_fragment_tips);
		// The window background is transparent, so only the dialog layout itself is drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// Set parameters
		Bundle args = this.getIntent().getExtras();
		// All three extras are read without a null check; showItem must be present because both
		// the title choice below and calculate call equalsIgnoreCase on it.
		mDate = args.getString("calDate");
		mLoginID = args.getString("loginID");
		mShowItem = args.getString("showItem");

		// Initial view items
		mViewSaccharide = (TextView) findViewById(R.id.value_saccharide);
		mViewCarbohydrate = (TextView) findViewById(R.id.value_carbohydrate);
		mViewSugar = (TextView) findViewById(R.id.value_sugar);
		mViewFiber = (TextView) findViewById(R.id.value_fiber);
		mViewFat = (TextView) findViewById(R.id.value_fat);
		mViewCalorie = (TextView) findViewById(R.id.value_calorie);

		Button close = (Button) findViewById(R.id.btn_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		TextView viewTitle = (TextView) findViewById(R.id.view_title);

		// A showItem value matching none of these leaves the layout's default title, and calculate
		// then adds no meal at all.
		if (mShowItem.equalsIgnoreCase("all") ){
			viewTitle.setText(getResources().getString(R.string.str_wholeDay));
		} else if (mShowItem.equalsIgnoreCase("breakfast")){
			viewTitle.setText(getResources().getString(R.string.str_breakfast));
		} else if (mShowItem.equalsIgnoreCase("lightbreak")){
			viewTitle.setText(getResources().getString(R.string.str_lightbreak));
		} else if (mShowItem.equalsIgnoreCase("lunch")){
			viewTitle.setText(getResources().getString(R.string.str_lunch));
		} else if (mShowItem.equalsIgnoreCase("tea")){
			viewTitle.setText(getResources().getString(R.string.str_tea));
		} else if (mShowItem.equalsIgnoreCase("dinner")){
			viewTitle.setText(getResources().getString(R.string.str_dinner));
		} else if (mShowItem.equalsIgnoreCase("nightsnack")){
			viewTitle.setText(getResources().getString(R.string.str_nightsnack));
		}
	}

	/**
	 * Reads the record for the login ID and date; the meal lists are keyed "a" to "f" in the same
	 * order as the fields.
	 */
	private void getDBRecord() {
		MySQLDataSource dataSource = new MySQLDataSource(
				getApplicationContext());
		try {
			dataSource.open();
			RecordObj record = dataSource.getRecord(mLoginID, mDate);
			// An ID of 0 means no record was found, so the lists are cleared and every total stays
			// 0.
			if (record.getId() != 0) {
				mBreakfast  = record.getMealList("a");
				mLightbreak = record.getMealList("b");
				mLunch      = record.getMealList("c");
				mTea        = record.getMealList("d");
				mDinner     = record.getMealList("e");
				mNightsnack = record.getMealList("f");

				// Collects each food ID once, in order of first appearance across the six meals,
				// so the detail query names each food only once.
				List<String> foodList = new ArrayList<>();
				for (RecordObj.FoodItem f: mBreakfast){
					if (!foodList.contains(f.id)){
						foodList.add(f.id);
					}
				}
				for (RecordObj.FoodItem f: mLightbreak){
					if (!foodList.contains(f.id)){
						foodList.add(f.id);
					}
				}
				for (RecordObj.FoodItem f: mLunch){
					if (!foodList.contains(f.id)){
						foodList.add(f.id);
					}
				}
				for (RecordObj.FoodItem f: mTea){
					if (!foodList.contains(f.id)){
						foodList.add(f.id);
					}
				}
				for (RecordObj.FoodItem f: mDinner){
					if (!foodList.contains(f.id)){
						foodList.add(f.id);
					}
				}
				for (RecordObj.FoodItem f: mNightsnack){
					if (!foodList.contains(f.id)){
						foodList.add(f.id);
					}
				}

				// Builds an OR clause with each ID escaped as a quoted SQL literal; for IDs 3 and
				// 7 it becomes " t1.id = '3' OR t1.id = '7'".
				String where = "";
				for (String s: foodList){
					String idLiteral = DatabaseUtils.sqlEscapeString(s);
					where += where.isEmpty() ? " t1.id = " + idLiteral : " OR t1.id = " + idLiteral;
				}
				mFood = dataSource.getFoodList_detail(where, mLoginID, "");

			} else {
				mBreakfast.clear();
				mLightbreak.clear();
				mLunch.clear();
				mTea.clear();
				mDinner.clear();
				mNightsnack.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing and calculating in finally means the totals are written to the screen even
			// when the read fails, using whatever lists were set before the failure.
			dataSource.close();
			calculate();
		}
	}

	/**
	 * Sums either every meal or only the one named by showItem, matched ignoring case.
	 */
	private void calculate(){
		boolean showAll = mShowItem.equalsIgnoreCase("all");
		if (showAll || mShowItem.equalsIgnoreCase("breakfast")){
			for (RecordObj.FoodItem item : mBreakfast ){
				calculateItem(item);
			}
		}
		if (showAll || mShowItem.equalsIgnoreCase("lightbreak")){
			for (RecordObj.FoodItem item : mLightbreak ){
				calculateItem(item);
			}
		}
		if (showAll || mShowItem.equalsIgnoreCase("lunch")){
			for (RecordObj.FoodItem item : mLunch ){
				calculateItem(item);
			}
		}
		if (showAll || mShowItem.equalsIgnoreCase("tea")){
			for (RecordObj.FoodItem item : mTea){
				calculateItem(item);
			}
		}
		if (showAll || mShowItem.equalsIgnoreCase("dinner")){
			for (RecordObj.FoodItem item : mDinner ){
				calculateItem(item);
			}
		}
		if (showAll || mShowItem.equalsIgnoreCase("nightsnack")){
			for (RecordObj.FoodItem item : mNightsnack ){
				calculateItem(item);
			}
		}

		// Saccharide is shown as one tenth of the carbohydrate total, so 30 gives "3.00";
		// String.format uses the default locale, so the decimal mark follows the device.
		mViewSaccharide.setText(String.format("%.2f", (mCarbohydrate / 10)));
		mViewCarbohydrate.setText(String.format("%.2f", mCarbohydrate));
		mViewSugar.setText(String.format("%.2f", mSugar));
		mViewFiber.setText(String.format("%.2f", mFiber));
		mViewFat.setText(String.format("%.2f", mFat));
		mViewCalorie.setText(String.format("%.2f", mCalorie));
	}

	/**
	 * Adds one eaten item to the running totals.
	 */
	private void calculateItem(RecordObj.FoodItem item){
		float ratio        = 0;
		float carbohydrate = 0;
		float sugar        = 0;
		float fiber        = 0;
		float fat          = 0;
		float calorie      = 0;
		int   quantity     = 0;

		// The first food whose ID, turned into text, equals the item's ID ignoring case supplies
		// the values; when none matches, every value stays 0.
		for (FoodObj f : mFood) {
			if (String.valueOf(f.getId()).equalsIgnoreCase(item.id)){
				try {
					// parseInput turns unreadable numbers into 0; the catch covers any getter that
					// throws.
					ratio = parseInput(f.getRatio());
					carbohydrate = parseInput(f.getCarbohydrate());
					sugar = parseInput(f.getSugar());
					fiber = parseInput(f.getDietaryFiber());
					fat = parseInput(f.getFat());
					calorie = parseInput((f.getCalorie()));
					quantity = f.getQuantity();
				} catch (Exception ignored){
					// A failed read counts the item as empty
					ratio        = 0;
					carbohydrate = 0;
					sugar        = 0;
					fiber        = 0;
					fat          = 0;
					calorie      = 0;
					quantity     = 0;
				}
				break;
			}
		}

		// Each nutrient is scaled by the eaten amount times ratio over the food's base quantity
		// and rounded to two decimals: carbohydrate 10, qty "1.5", ratio 0.5 and quantity 2 give
		// 10 * 1.5 * 0.5 * 100 / 2 = 375, which is divided by 100 to add 3.75.
		this.mCarbohydrate += Math.round(carbohydrate * Float.parseFloat(item.qty) * ratio * 100 / quantity) / 100f;
		this.mSugar        += Math.round(sugar * Float.parseFloat(item.qty) * ratio * 100 / quantity) / 100f;
		this.mFiber        += Math.round(fiber * Float.parseFloat(item.qty) * ratio * 100 / quantity) / 100f;
		this.mFat          += Math.round(fat * Float.parseFloat(item.qty) * ratio * 100 / quantity) / 100f;
		this.mCalorie      += Math.round(calorie * Float.parseFloat(item.qty) * ratio * 100 / quantity) / 100f;
	}

	/**
	 * Returns 0 for null or non-numeric text, so "12.5" gives 12.5 and "abc" gives 0.
	 */
	private float parseInput(final String input) {
		float value;
		try {
			value = Float.parseFloat(input);
		} catch (Exception e) {
			value = 0;
		}
		return value;
	}

	/**
	 * Returning true lets the inflated menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_section3_tips, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is reported as handled; any other item goes to the default
			// handling.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
