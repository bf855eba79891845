/*
 * Edits one day's blood glucose data: four threshold fields (low, start and end of the normal
 * range, high), a hemoglobin percentage, and rows of before- and after-meal readings, each with a
 * unit spinner and a remark, one per meal type added. Loading is a chain of requests to
 * glucoseController.php: getUnit sets the display unit, getCustomGlucoseLevel fills the
 * thresholds, and fetchAllMealRecords builds the rows. Each step starts the next from its
 * callback, so the unit is known before any stored value is converted. Threshold edits recolor
 * every row's indicators, and checkGlucoseLevels guards focus loss, unit switches, date changes
 * and leaving the page, requiring low < from < to < high. Saving sends thresholds, one request per
 * meal row, and hemoglobin as separate asynchronous posts.
 */
package co.galveren.e2care_foodexchange.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.obj.MealRecord;
import co.galveren.e2care_foodexchange.service.AsyncWebService;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.DecimalDigitsInputFilter;
import co.galveren.e2care_foodexchange.utils.EmojiInputFilter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own CalendarClickListener, so date changes pass through onCalendarClick and
 * onCalendarReset, which check and save before the date moves.
 */
public class GlucoseFragment extends MgntToolBaseFragment implements MgntToolBaseFragment.CalendarClickListener {
	private EditText
			mLow,
			mMediumFrom,
			mMediumTo,
			mHigh,
			mHemoglobin;
	private Spinner
			lowSpinner,
			mediumSpinner,
			highSpinner;
	private LinearLayout
			mealRecordsLinearLayout,
			addNewReminder,
			saveButton;

	private AsyncWebService.OnCallBackInterface mCallback;
	private AsyncWebService.OnCallBackInterface callbackForSaveBtn;
	/**
	 * One flag per meal type, true while that type has a row. The meal buttons refuse to add a
	 * second row of a flagged type, removeMealRecordFromView clears the flag, and
	 * processMealRecords reads the flags to know which rows to remove before reloading.
	 */
	private boolean
			addedMorningMeal = false,
			addedBreakFast = false,
			addedLunch = false,
			addedTea = false,
			addedDinner = false,
			addedAfterDinner = false;
	private ImageView
			morningMeal,
			breakFast,
			lunch,
			tea,
			dinner,
			afterDinner,
			topInfo,
			middleInfo;
	/**
	 * Multiplier from mmol/L to mg/dL. For example, 3.9 mmol/L becomes 3.9 × 18.018 = 70.2702,
	 * shown as "70.27".
	 */
	private Double mmolTOmg = 18.018;
	/**
	 * Multiplier from mg/dL to mmol/L. For example, 70.27 × 0.0555 = 3.899985, shown as "3.90", so
	 * this round trip lands back on the starting two-decimal value.
	 */
	private Double mgTOmmol = 0.0555;
	/**
	 * Threshold defaults in mmol/L, used by setDefaultValue when the server has no indicator for
	 * the date. They already pass checkGlucoseLevels, since 3.9 < 4.0 < 6.0 < 7.8.
	 */
	private Double
			defaultLow = 3.9,
			defaultMediumFrom = 4.0,
			defaultMediumTo = 6.0,
			defaultHigh = 7.8;
	/**
	 * Value and field captured when a threshold field gains focus, used to undo an invalid edit.
	 * Nothing is restored while mLastFocus is null: before any field has had focus, or after an
	 * empty one gained it.
	 */
	private Double mLastValue = -1.0;
	private EditText mLastFocus = null;
	/**
	 * mDialog is rebuilt by every promptInputCorrectData call. mGlucoseLevelDialog is built in
	 * onAfterResume and shown by checkGlucoseLevels.
	 */
	private AlertDialog
			mDialog,
			mGlucoseLevelDialog;

	/**
	 * Every value this class writes into a field goes through this pattern, so fields hold two
	 * decimals. For example, 108.108 becomes "108.11".
	 */
	private DecimalFormat df = new DecimalFormat("0.00");
	/**
	 * Unit name that stored values are compared to. It is "mg", or "mmol" for anything else the
	 * server returns.
	 */
	private String defaultUnit;
	/**
	 * Spinner position of the display unit: 0 for mmol/L and 1 for mg/dL. It picks the conversion
	 * factor for stored values and the starting selection of every unit spinner.
	 */
	private int defaultUnitPos;
	/**
	 * One listener shared by the three threshold unit spinners, so a touch on any of them arms the
	 * next selection.
	 */
	private SpinnerInteractionListener unitSpinnerTouchListener;
	private View.OnClickListener mealTypeSwitcher;

	/**
	 * Meal records loaded for the shown date, plus those added by the meal buttons. showRecords
	 * builds rows from this list, while saving reads the row views instead (see
	 * prepareMealRecords).
	 */
	private ArrayList<MealRecord> mealRecords = new ArrayList<>();

	final String regex;

	public GlucoseFragment() {
		regex = "(\\d{0,2}|\\d{0,2}\\.\\d{0,2})$";
	}

	/**
	 * Builds the ordering-error dialog that checkGlucoseLevels shows. A level check that ran
	 * before this method would find mGlucoseLevelDialog unset.
	 */
	@Override
	public void onAfterResume() {
		super.onAfterResume();

		mActivity.changeSelected(4);

		// prompt failure of glucose level
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getResources().getString(R.string.invalid_number_title))
			.setNeutralButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// stub for click dismiss
				}
			})
			.setMessage(mActivity.getResources().getString(R.string.glucose_level_error))
			.setIcon(android.R.drawable.ic_dialog_alert);
		mGlucoseLevelDialog = builder.create();
	}

	/**
	 * Starts the load chain at getUnit once the hosting activity exists.
	 */
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		//GET UNIT
		getUnit();
	}

	/**
	 * Sets up the shared menus and the date input, and registers this fragment so calendar clicks
	 * come back through onCalendarClick and onCalendarReset.
	 */
	@Override
	public void createBasicElements(View mainView){
		createTopLeftMenu(mainView);
		createTopRightMenu(mainView);
		createBottomMenu(mainView);
		createTopBackButton(mainView);

		BaseCalendarClickListener cl = new BaseCalendarClickListener();
		cl.setCalendarClickListener(this);
		createTopDateInput(mainView, cl);
	}

	/**
	 * Looks up every view and attaches the filters, watchers and listeners, and prepares the save
	 * and error callbacks. No data is loaded here; getUnit runs from onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View mainView = inflater.inflate(R.layout.fragment_bloodsugar_addrecord,container,false);

		createBasicElements(mainView);

		// restart our events list
		mEventList = new ArrayList<>();

		//LOW
		mLow = (EditText) mainView.findViewById(R.id.bloodsugar_low_value);
		//MEDIUM FROM
		mMediumFrom = (EditText) mainView.findViewById(R.id.bloodsugar_medium_from_value);
		//MEDIUM TO
		mMediumTo = (EditText) mainView.findViewById(R.id.bloodsugar_medium_to_value);
		//HIGH
		mHigh = (EditText) mainView.findViewById(R.id.bloodsugar_high_value);
		//Hemoglobin
		mHemoglobin = (EditText) mainView.findViewById(R.id.hemoglobin_value);
		//ADD NEW REMINDER
		addNewReminder = (LinearLayout) mainView.findViewById(R.id.bloodsugar_addreminds);

		mLow.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(getActivity(),3,2, false)});
		mMediumFrom.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(getActivity(),3,2, false)});
		mMediumTo.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(getActivity(),3,2, false)});
		mHigh.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(getActivity(),3,2, false)});
		mHemoglobin.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(getActivity(),2,2, false)});

		// One watcher serves all four thresholds. Each keystroke recolors every meal row's
		// indicators against the current bounds, even while those bounds are out of order.
		TextWatcher valueWatch = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//stub
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateIndicatorColor();
			}

			@Override
			public void afterTextChanged(Editable s) {
				//stub
			}
		};

		mLow.addTextChangedListener(valueWatch);
		mMediumFrom.addTextChangedListener(valueWatch);
		mMediumTo.addTextChangedListener(valueWatch);
		mHigh.addTextChangedListener(valueWatch);

		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) { //On focused
					// On gaining focus, remember the field and its value so a later failed level
					// check can put that value back. An empty field has no value to put back, so
					// none is remembered for it.
					String value = ((EditText)view).getText().toString();
					mLastFocus = value.isEmpty() ? null : (EditText)view;
					if (mLastFocus != null) {
						mLastValue = Double.parseDouble(value);
					}
				} else { //On focus changed
					// On losing focus, the whole set of thresholds is rechecked, and if the order
					// breaks, the value remembered at focus gain is written back. Example: low
					// holds 3.90, the user types 5 and leaves; 5 is not below 4.00, so the dialog
					// shows and low returns to "3.90".
					if (!checkGlucoseLevels()) {
						if (mLastFocus != null) {
							mLastFocus.setText(df.format(mLastValue));
						}
					} else {
						// Only a valid set recolors here; the watcher has already recolored on
						// each keystroke.
						updateIndicatorColor();
					}
				}
			}
		};
		mLow.setOnFocusChangeListener(focusListener);
		mMediumFrom.setOnFocusChangeListener(focusListener);
		mMediumTo.setOnFocusChangeListener(focusListener);
		mHigh.setOnFocusChangeListener(focusListener);

		// Switches straight to the reminder page; no threshold check or save runs on this path.
		addNewReminder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// go to remind fragment
				mChange.pageChange(Constants.GLUCOSE_REMINDER_FRAGMENT, false);
			}
		});

		//MEAL RECORDS
		mealRecordsLinearLayout = (LinearLayout) mainView.findViewById(R.id.bloodsugar_meal_records);

		//MEAL BUTTONS
		breakFast = (ImageView)mainView.findViewById(R.id.bloodsugar_meal_section01);
		morningMeal = (ImageView)mainView.findViewById(R.id.bloodsugar_meal_section02);
		lunch = (ImageView)mainView.findViewById(R.id.bloodsugar_meal_section03);
		tea = (ImageView)mainView.findViewById(R.id.bloodsugar_meal_section04);
		dinner = (ImageView)mainView.findViewById(R.id.bloodsugar_meal_section05);
		afterDinner = (ImageView)mainView.findViewById(R.id.bloodsugar_meal_section06);

		// Each meal button adds a row for its type at most once. The flag is set, the row goes in
		// at its sorted place, the record joins mealRecords, and the button shows its selected
		// icon. Another tap on that type does nothing until the row is deleted. Any other view id
		// falls back to breakfast.
		mealTypeSwitcher = new View.OnClickListener() {
			public void onClick(View v) {
				int insertPosition;
				MealRecord newMealRecord;

				switch (v.getId()) {
					case R.id.bloodsugar_meal_section01:
						if (!addedBreakFast){
							newMealRecord = new MealRecord("breakfast");
							addedBreakFast = true;
							insertPosition = findInsertPosition(newMealRecord);
							addRecordToMealRecordList(newMealRecord, insertPosition);
							mealRecords.add(newMealRecord);
							breakFast.setBackgroundResource(R.drawable.menu_item01_selected);
						}
						break;
					case R.id.bloodsugar_meal_section02:
						if (!addedMorningMeal){
							newMealRecord = new MealRecord("morning_meal");
							addedMorningMeal = true;
							insertPosition = findInsertPosition(newMealRecord);
							addRecordToMealRecordList(newMealRecord, insertPosition);
							mealRecords.add(newMealRecord);
							morningMeal.setBackgroundResource(R.drawable.menu_item02_selected);
						}
						break;
					case R.id.bloodsugar_meal_section03:
						if (!addedLunch){
							newMealRecord = new MealRecord("lunch");
							addedLunch = true;
							insertPosition = findInsertPosition(newMealRecord);
							addRecordToMealRecordList(newMealRecord, insertPosition);
							mealRecords.add(newMealRecord);
							lunch.setBackgroundResource(R.drawable.menu_item03_selected);
						}
						break;
					case R.id.bloodsugar_meal_section04:
						if (!addedTea){
							newMealRecord = new MealRecord("tea");
							addedTea = true;
							insertPosition = findInsertPosition(newMealRecord);
							addRecordToMealRecordList(newMealRecord, insertPosition);
							mealRecords.add(newMealRecord);
							tea.setBackgroundResource(R.drawable.menu_item04_selected);
						}
						break;
					case R.id.bloodsugar_meal_section05:
						if (!addedDinner){
							newMealRecord = new MealRecord("dinner");
							addedDinner = true;
							insertPosition = findInsertPosition(newMealRecord);
							addRecordToMealRecordList(newMealRecord, insertPosition);
							mealRecords.add(newMealRecord);
							dinner.setBackgroundResource(R.drawable.menu_item05_selected);
						}
						break;
					case R.id.bloodsugar_meal_section06:
						if (!addedAfterDinner){
							newMealRecord = new MealRecord("after_dinner");
							addedAfterDinner = true;
							insertPosition = findInsertPosition(newMealRecord);
							addRecordToMealRecordList(newMealRecord, insertPosition);
							mealRecords.add(newMealRecord);
							afterDinner.setBackgroundResource(R.drawable.menu_item06_selected);
						}
						break;
					default:
						if (!addedBreakFast){
							newMealRecord = new MealRecord("breakfast");
							addedBreakFast = true;
							insertPosition = findInsertPosition(newMealRecord);
							addRecordToMealRecordList(newMealRecord, insertPosition);
							mealRecords.add(newMealRecord);
							breakFast.setBackgroundResource(R.drawable.menu_item01_selected);
						}
						break;
				}
			}
		};

		breakFast.setOnClickListener(mealTypeSwitcher);
		morningMeal.setOnClickListener(mealTypeSwitcher);
		lunch.setOnClickListener(mealTypeSwitcher);
		tea.setOnClickListener(mealTypeSwitcher);
		dinner.setOnClickListener(mealTypeSwitcher);
		afterDinner.setOnClickListener(mealTypeSwitcher);

		lowSpinner = (Spinner)mainView.findViewById(R.id.bloodsugar_low_unit);
		mediumSpinner = (Spinner)mainView.findViewById(R.id.bloodsugar_medium_unit);
		highSpinner = (Spinner)mainView.findViewById(R.id.bloodsugar_high_unit);

		// initialize the unit spinner listener
		unitSpinnerTouchListener = new GlucoseFragment.SpinnerInteractionListener();

		// Touch and selection go to the same object, which lets onItemSelected tell a user's pick
		// from setSelection calls made by code.
		lowSpinner.setOnTouchListener(unitSpinnerTouchListener);
		mediumSpinner.setOnTouchListener(unitSpinnerTouchListener);
		highSpinner.setOnTouchListener(unitSpinnerTouchListener);

		lowSpinner.setOnItemSelectedListener(unitSpinnerTouchListener);
		mediumSpinner.setOnItemSelectedListener(unitSpinnerTouchListener);
		highSpinner.setOnItemSelectedListener(unitSpinnerTouchListener);

		//SAVE TO DB -------------------------------------------------------------------------------------
		callbackForSaveBtn = new AsyncWebService.OnCallBackInterface(){
			@Override
			public void onFinished(Boolean ret, String jsonString, String errMsg) {
				String message = (ret)?
						(getResources().getString(R.string.bloodsugar_save_successfully)):
						(getResources().getString(R.string.bloodsugar_save_failed));
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		};
		saveButton = (LinearLayout)mainView.findViewById(R.id.savedata);
		saveButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// Taking focus here, when the button can take it, makes a focused threshold field
				// lose focus first, so its focus listener runs before validation reads the values.
				view.requestFocus();
				// updateDB runs only when every field passes; a failed validation has already
				// shown its dialogs.
				if (validation()) {
					updateDB(callbackForSaveBtn);
				}
			}
		});
		// prompt if login session is missing
		mCallback = new AsyncWebService.OnCallBackInterface() {
			public void onFinished(Boolean ret, String result, String errMsg) {
				if (!ret) {
					errMsg = (errMsg == null || errMsg.isEmpty()) ?
							getResources().getString(R.string.login_fail) :
							errMsg;
					Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
				}
			}
		};

		// The two info icons open fixed help texts through the activity's popup.
		topInfo = (ImageView) mainView.findViewById(R.id.bloodsugar_top_info);
		topInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.openPopup(R.string.glucose_standard_level);
			}
		});
		middleInfo = (ImageView) mainView.findViewById(R.id.bloodsugar_middle_info);
		middleInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.openPopup(R.string.glucose_meal_glucose_tip);
			}
		});

		return mainView;
	}

	/**
	 * Handles the date picked in request 1. The date is parsed and reformatted with SDF_YMD,
	 * stored through updatePreference, and the whole load chain reruns through getUnit. A parse
	 * failure is printed and leaves the shown date unchanged. keepLocale runs for every result,
	 * including other request codes and cancels.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			try {
				String eventDateStr = data.getStringExtra("date");
				Date eventDate = Constants.SDF_YMD.parse(eventDateStr);

				mDateText.setText(Constants.SDF_YMD.format(eventDate));

				updatePreference(Constants.SDF_YMD.format(eventDate));

				getUnit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		((MyCustomActivity)getActivity()).keepLocale();
	}

	/**
	 * Returns how many leading rows carry a tag no greater than the new record's type number,
	 * which keeps rows sorted by tag. Example: with rows tagged 0, 2 and 4 and a new type number
	 * of 3, tags 0 and 2 count, 4 stops the loop, and 2 is returned, so the row goes between them.
	 * An empty layout returns 0.
	 */
	private int findInsertPosition(MealRecord newMealRecord) {
		int positionCount = 0;
		int mealRecordCount = mealRecordsLinearLayout.getChildCount();
		int mealType = MealRecord.mealTypeToInt(newMealRecord.getMealType());
		LinearLayout rowLayout;
		for(int j=0; j<mealRecordCount; j++){
			rowLayout = (LinearLayout)mealRecordsLinearLayout.getChildAt(j);
			int rowMealType =  Integer.parseInt(rowLayout.getTag().toString());
			if(rowMealType <= mealType) {
				positionCount++;
			} else {
				break;
			}
		}
		return positionCount;
	}

	// importance factor check
	private boolean validation() {
		boolean validLow = validateGlucoseLevel(mLow);
		boolean validMediumFrom = validateGlucoseLevel(mMediumFrom);
		boolean validMediumTo = validateGlucoseLevel(mMediumTo);
		boolean validHigh = validateGlucoseLevel(mHigh);

		boolean validHemoglobin = validateHemoglobin(mHemoglobin);

		boolean validOrder = checkGlucoseLevels();

		return validLow && validMediumFrom && validMediumTo && validHigh && validHemoglobin && validOrder;
	}

	/**
	 * Hemoglobin may be left empty. A number above 30 shows error type 3, so 30 passes and 30.5
	 * fails. Text that does not parse shows type 1.
	 */
	private boolean validateHemoglobin(EditText hemoEditText) {
		boolean valid = true;

		if (!hemoEditText.getText().toString().isEmpty()) {
			try {
				Double hemoglobin = Double.parseDouble(hemoEditText.getText().toString());
				if (hemoglobin > 30) {
					promptInputCorrectData(3);
					valid = false;
				}
			} catch (Exception e) {
				promptInputCorrectData(1);
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * A threshold is valid only when it parses to a nonzero number. A value of 0 or 0.00 gives
	 * error type 2, and text that does not parse gives type 1.
	 */
	private boolean validateGlucoseLevel(EditText thisLevel) {
		boolean valid = false;
		if (thisLevel.getText().toString().isEmpty()) {
			promptInputCorrectData(2);
		}
		try {
			Double thisValue = Double.parseDouble(thisLevel.getText().toString());
			if (thisValue != 0) {
				valid = true;
			} else {
				promptInputCorrectData(2);
			}
		} catch(Exception e) {
			promptInputCorrectData(1);
		}
		return valid;
	}

	/**
	 * Error types: 1 is a malformed number, with 2 and 2 filled into the message's format
	 * placeholders; 2 is an empty or zero threshold; 3 is hemoglobin over 30. Any other type shows
	 * the dialog with an empty message. A new dialog replaces mDialog on every call, so several
	 * failing fields each get one.
	 */
	private void promptInputCorrectData(int errorType) {
		String msg = "";

		if (errorType == 1) {
			msg = String.format(mActivity.getResources().getString(R.string.invalid_number_msg), 2, 2);
		} else if (errorType == 2) {
			msg = mActivity.getResources().getString(R.string.bloodsugar_prompt_empty);
		} else if (errorType == 3) {
			msg = mActivity.getResources().getString(R.string.bloodsugar_hemoglobin_prompt_less_than_30);
		}

		// prompt failure
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(mActivity.getResources().getString(R.string.invalid_number_title))
				.setNeutralButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// stub for click dismiss
					}
				})
				.setMessage(msg)
				.setIcon(android.R.drawable.ic_dialog_alert);
		mDialog = builder.create();
		if(!mDialog.isShowing()){
			mDialog.show();
		}
	}

	/**
	 * Inflates one meal row and tags it with its type number, breakfast 0 through after_dinner 5.
	 * It fills in the stored readings converted to the display unit, wires the watchers, unit
	 * spinners, delete button and remark, and inserts the row at insertPosition. The tag is the
	 * only link back to the type: findInsertPosition, removeMealRecordFromView and
	 * prepareMealRecords all read it.
	 */
	private void addRecordToMealRecordList(MealRecord newRecord, int insertPosition) {
		final String mealType = newRecord.getMealType();
		// Stored values in the other unit are converted toward the display unit: a mmol display
		// multiplies by mgTOmmol, and a mg display multiplies by mmolTOmg.
		Double conversionFactor = 0.0;
		if (defaultUnitPos == 0) {
			//mmol/L
			conversionFactor = mgTOmmol;
		} else {
			//mg/dl
			conversionFactor = mmolTOmg;
		}

		LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View menuItem = inflater.inflate(R.layout.custom_listview_bloodsugar_menu, null);

		ImageView mealImage = (ImageView)menuItem.findViewById(R.id.bloodsugar_meal);
		TextView timeSection = (TextView)menuItem.findViewById(R.id.bloodsugar_meal_timesection);
		if(newRecord.getMealType().equals("breakfast")){
			menuItem.setTag(0);
			timeSection.setText(getResources().getString(R.string.bloodsugar_timesection01));
			mealImage.setBackgroundResource(R.drawable.menu_item01_selected);
		} else if (newRecord.getMealType().equals("morning_meal")){
			menuItem.setTag(1);
			timeSection.setText(getResources().getString(R.string.bloodsugar_timesection02));
			mealImage.setBackgroundResource(R.drawable.menu_item02_selected);
		} else if (newRecord.getMealType().equals("lunch")){
			menuItem.setTag(2);
			timeSection.setText(getResources().getString(R.string.bloodsugar_timesection03));
			mealImage.setBackgroundResource(R.drawable.menu_item03_selected);
		} else if (newRecord.getMealType().equals("tea")){
			menuItem.setTag(3);
			timeSection.setText(getResources().getString(R.string.bloodsugar_timesection04));
			mealImage.setBackgroundResource(R.drawable.menu_item04_selected);
		} else if (newRecord.getMealType().equals("dinner")){
			menuItem.setTag(4);
			timeSection.setText(getResources().getString(R.string.bloodsugar_timesection05));
			mealImage.setBackgroundResource(R.drawable.menu_item05_selected);
		} else if (newRecord.getMealType().equals("after_dinner")){
			menuItem.setTag(5);
			timeSection.setText(getResources().getString(R.string.bloodsugar_timesection06));
			mealImage.setBackgroundResource(R.drawable.menu_item06_selected);
		}

		//BEFORE MEAL VALUE
		EditText beforemeal = (EditText)menuItem.findViewById(R.id.bloodsugar_beforemeal_value);

		// set value from existing
		Double existingValue;
		// Example: a record holding "7.2" with unit "mmol" and a mg display becomes 7.2 × 18.018 =
		// 129.7296, shown as "129.73". A record already in the display unit is only reformatted.
		if (!newRecord.getBefore().isEmpty() && newRecord.getBefore() != null) {
			existingValue = Double.parseDouble(newRecord.getBefore());
			if (!newRecord.getUnit().equalsIgnoreCase(defaultUnit)) {
				beforemeal.setText(df.format(existingValue * conversionFactor));
			} else {
				beforemeal.setText(df.format(existingValue));
			}
		}

		// filter input for 2 digit only
		beforemeal.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(getActivity(), 4, 2, false)});

		final View before_indicator = menuItem.findViewById(R.id.bloodsugar_beforemeal_indicator);

		beforemeal.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//stub
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setIndicatorColor(s, before_indicator);

				// Each keystroke recolors this reading's indicator and makes the save button
				// visible again after getUnit hid it, except for the one login id compared here.
				if (!mLoginID.equalsIgnoreCase("43164")) {
					saveButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				//stub
			}
		});

		//AFTER MEAL VALUE
		TextView aftermeal = (TextView) menuItem.findViewById(R.id.bloodsugar_aftermeal_value);
		// set value form existing
		if (!newRecord.getAfter().isEmpty() && newRecord.getAfter() != null) {
			// Same conversion as the before-meal value; the record's single unit applies to both
			// readings.
			existingValue = Double.parseDouble(newRecord.getAfter());
			if (!newRecord.getUnit().equalsIgnoreCase(defaultUnit)) {
				aftermeal.setText(df.format(existingValue * conversionFactor));
			} else {
				aftermeal.setText(df.format(existingValue));
			}
		}

		// filter input for 2 digit only
		aftermeal.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(getActivity(), 4, 2, false)});

		final View after_indicator = menuItem.findViewById(R.id.bloodsugar_aftermeal_indicator);

		aftermeal.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				//stub
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//stub
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setIndicatorColor(s, after_indicator);

				if (!mLoginID.equalsIgnoreCase("43164")) {
					saveButton.setVisibility(View.VISIBLE);
				}
			}
		});

		//UNIT SPINNER
		Spinner beforemealUnit = (Spinner) menuItem.findViewById(R.id.bloodsugar_beforemeal_unit);
		Spinner aftermealUnit = (Spinner) menuItem.findViewById(R.id.bloodsugar_aftermeal_unit);

		// Row spinners start on the display unit whatever the record's stored unit, because the
		// values above are already converted.
		beforemealUnit.setSelection(defaultUnitPos);
		aftermealUnit.setSelection(defaultUnitPos);

		// initialize the unit spinner listener
		GlucoseFragment.SpinnerInteractionListener spinnerInteractionListener = new GlucoseFragment.SpinnerInteractionListener();

		beforemealUnit.setOnTouchListener(spinnerInteractionListener);
		aftermealUnit.setOnTouchListener(spinnerInteractionListener);

		beforemealUnit.setOnItemSelectedListener(spinnerInteractionListener);
		aftermealUnit.setOnItemSelectedListener(spinnerInteractionListener);

		//DELETE MEAL RECORD BUTTON
		Button deleteButton = (Button)menuItem.findViewById(R.id.bloodsugar_delete_item);
		// Deletion asks for confirmation, then removes the row locally and, for a logged-in
		// non-guest user, on the server. mealType is captured per row, so the handler knows which
		// type to drop.
		deleteButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getActivity().getResources().getString(R.string.confirm_delete_title))
						.setMessage(getActivity().getResources().getString(R.string.confirm_delete_msg))
						.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// delete from view and arraylist
								removeMealRecordFromView(mealType);
								// delete from database records node
								removeMealRecordFromDB(mealType);
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create();
				builder.show();
			}
		});

		//ADD REMARKS
		EditText remarkLayout = (EditText)menuItem.findViewById(R.id.bloodsugar_remarks);
		// Remarks pass through EmojiInputFilter and are capped at 300 characters by LengthFilter.
		remarkLayout.setText(newRecord.getRemark());

		// filter input for emoji and char limit
		remarkLayout.setFilters(
				new InputFilter[]{new EmojiInputFilter(), new InputFilter.LengthFilter(300)}
		);

		//ADD CHILDVIEWS TO PARENT
		mealRecordsLinearLayout.addView(menuItem,
				insertPosition,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Removes the first row whose tag matches the type and drops the mealRecords entry at the same
	 * index. It then clears that type's flag and restores the unselected icon. The flag and icon
	 * are reset even when no matching row exists.
	 */
	private void removeMealRecordFromView(String mealType) {
		// remove child views from layout
		int mealRecordSize = mealRecordsLinearLayout.getChildCount();
		LinearLayout rowLayout;
		for(int j=0; j<mealRecordSize; j++){
			rowLayout = (LinearLayout)mealRecordsLinearLayout.getChildAt(j);
			int rowMealType =  Integer.parseInt(rowLayout.getTag().toString());
			if(rowMealType == MealRecord.mealTypeToInt(mealType)){
				mealRecordsLinearLayout.removeViewAt(j);
				// remove data from arraylist
				mealRecords.remove(j);
				break;
			}
		}
		// reset meal record boolean
		if(mealType.equals("breakfast")){
			breakFast.setBackgroundResource(R.drawable.menu_item01);
			addedBreakFast = false;
		} else if (mealType.equals("morning_meal")){
			morningMeal.setBackgroundResource(R.drawable.menu_item02);
			addedMorningMeal = false;
		} else if (mealType.equals("lunch")){
			lunch.setBackgroundResource(R.drawable.menu_item03);
			addedLunch = false;
		} else if (mealType.equals("tea")){
			tea.setBackgroundResource(R.drawable.menu_item04);
			addedTea = false;
		} else if (mealType.equals("dinner")){
			dinner.setBackgroundResource(R.drawable.menu_item05);
			addedDinner = false;
		} else if (mealType.equals("after_dinner")){
			afterDinner.setBackgroundResource(R.drawable.menu_item06);
			addedAfterDinner = false;
		}
	}

	/**
	 * Classifies one reading against the thresholds in order: at or below low is low, inside from
	 * to to (inclusive) is normal, at or above high is high, and anything else is out of range.
	 * Example with 3.90, 4.00, 6.00 and 7.80: 3.95 and 6.50 fall in the gaps and show out of
	 * range, while 7.80 is high. Empty or unparsable reading text gives the empty color.
	 */
	private void setIndicatorColor(CharSequence s, View indicator) {
		Double value = null;
		Double levelLow = null;
		Double levelFrom = null;
		Double levelTo = null;
		Double levelHigh = null;
		// Parsing stops at the first failure, so a bad threshold leaves it and every later one
		// null, and their branches are skipped.
		try {
			value = Double.valueOf(String.valueOf(s));
			levelLow = Double.valueOf(mLow.getText().toString());
			levelFrom = Double.valueOf(mMediumFrom.getText().toString());
			levelTo = Double.valueOf(mMediumTo.getText().toString());
			levelHigh = Double.valueOf(mHigh.getText().toString());
		} catch (Exception e) {
			ContextCompat.getColor(getActivity(), R.color.bloodsugar_backg_indicator_empty);
		}

		int color;
		if (value == null) {
			color = ContextCompat.getColor(getActivity(), R.color.bloodsugar_backg_indicator_empty);
		} else if (levelLow != null && value <= levelLow) { // LOW READING
			color = ContextCompat.getColor(getActivity(), R.color.bloodsugar_backg_indicator_low);
		} else if (levelFrom != null && levelTo != null && value >= levelFrom && value <= levelTo) { // MEDIUM READING
			color = ContextCompat.getColor(getActivity(), R.color.bloodsugar_backg_indicator_normal);
		} else if (levelHigh != null && value >= levelHigh) { // HIGH READING
			color = ContextCompat.getColor(getActivity(), R.color.bloodsugar_backg_indicator_high);
		} else { // UNKNOWN READING
			color = ContextCompat.getColor(getActivity(), R.color.bloodsugar_backg_indicator_out_of_range);
		}

		indicator.setBackgroundColor(color);
	}

	/**
	 * With a login token, asks the server for all of the user's meal events and hands the body to
	 * processMealRecords; a failed request toasts. Without a token, the fixed sample array goes
	 * through the same path.
	 */
	private void fetchAllMealRecords() {
		if (!mLoginToken.isEmpty()) {
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("section", "getEvent"));
				nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));

				new AsyncWebService(getActivity(), Constants.REQUEST_GET, "glucoseController.php", nameValuePairs, new AsyncWebService.OnCallBackInterface() {
					@Override
					public void onFinished(Boolean ret, String jsonString, String errMsg) {
						if (ret) {
							try {
								if (jsonString != null) {
									processMealRecords(jsonString);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							errMsg = (errMsg == null || errMsg.isEmpty()) ?
									getResources().getString(R.string.login_fail) :
									errMsg;
							Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
						}
					}
				}).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			//GUEST MODE
			String sampleJSON = "[{\"id\":\"111\",\"user_id\":\"99999999\",\"record_date\":\"2016-10-18\",\"exe_order\":\"1\",\"exe_type\":\"exercise_stretch,exercise_aero\",\"exe_record_time\":\"00:30\",\"exe_duration\":\"20\",\"exe_steps\":null,\"remark\":null,\"created_at\":\"2016-10-19 16:29:35\",\"updated_at\":\"2016-10-19 16:29:55\"}," +
					"{\"id\":\"112\",\"user_id\":\"99999999\",\"record_date\":\"2016-10-18\",\"exe_order\":\"2\",\"exe_type\":\"exercise_resis\",\"exe_record_time\":\"08:00\",\"exe_duration\":\"60\",\"exe_steps\":null,\"remark\":null,\"created_at\":\"2016-10-19 16:29:56\",\"updated_at\":\"2016-10-19 16:30:12\"}," +
					"{\"id\":\"113\",\"user_id\":\"99999999\",\"record_date\":\"2016-10-18\",\"exe_order\":\"3\",\"exe_type\":\"exercise_stretch,exercise_aero,exercise_resis\",\"exe_record_time\":\"09:00\",\"exe_duration\":\"90\",\"exe_steps\":null,\"remark\":null,\"created_at\":\"2016-10-19 17:18:26\",\"updated_at\":\"2016-10-19 17:18:35\"}," +
					"{\"id\":\"114\",\"user_id\":\"99999999\",\"record_date\":\"2016-10-18\",\"exe_order\":\"4\",\"exe_type\":\"exercise_resis\",\"exe_record_time\":\"10:30\",\"exe_duration\":\"15\",\"exe_steps\":null,\"remark\":null,\"created_at\":\"2016-10-19 17:24:27\",\"updated_at\":\"2016-10-19 17:24:34\"}]";

			processMealRecords(sampleJSON);
		}
	}

	/**
	 * Clears every row, mEventList and mealRecords before parsing, so the result replaces rather
	 * than merges. Each entry with a meal adds its record_date to mEventList, but only entries
	 * dated the same as the shown date become MealRecords, with the unit taken from
	 * after_meal_indicator_unit. Rows are rebuilt and recolored only when the array is non-empty.
	 * A body that fails to parse is printed and leaves the rows cleared.
	 */
	private void processMealRecords(String jsonString) {
		// reset all meal records
		if (addedBreakFast){
			removeMealRecordFromView("breakfast");
		}
		// also remove remaining records of other type
		if (addedMorningMeal){
			removeMealRecordFromView("morning_meal");
		}
		if (addedLunch){
			removeMealRecordFromView("lunch");
		}
		if (addedTea){
			removeMealRecordFromView("tea");
		}
		if (addedDinner){
			removeMealRecordFromView("dinner");
		}
		if (addedAfterDinner){
			removeMealRecordFromView("after_dinner");
		}

		// remove all events from arraylist
		mEventList.clear();

		// reset all meal records from arraylist
		mealRecords.clear();

		try {
			JSONArray array = new JSONArray(jsonString);
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject row = array.getJSONObject(i);
					if (row.has("meal")) {
						mEventList.add(row.getString("record_date"));
						if (mDateText.getText().toString().equals(row.getString("record_date"))) {
							MealRecord newMealRecord = new MealRecord();
							if (row.has("after_meal_value")) {
								newMealRecord.setAfter(row.getString("after_meal_value"));
							}
							if (row.has("before_meal_value")) {
								newMealRecord.setBefore(row.getString("before_meal_value"));
							}
							if (row.has("remark")) {
								newMealRecord.setRemark(row.getString("remark"));
							}
							if (row.has("meal")) {
								newMealRecord.setMealType(row.getString("meal"));
							}
							if (row.has("after_meal_indicator_unit")) {
								newMealRecord.setUnit(row.getString("after_meal_indicator_unit"));
							}

							mealRecords.add(newMealRecord);
						}
					}
				}

				// update the views and indicator color
				showRecords();
				updateIndicatorColor();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// saves indicator, meal records and hemoglobin; true if any save could not be sent
	private boolean updateDB(AsyncWebService.OnCallBackInterface callback) {
		boolean error = false;
		if (updateIndicatorAndMealRecords (mCallback)) {
			error = true;
		}
		if (saveHemoglobin(callback)) {
			error = true;
		}
		return error;
	}

	// saves custom indicator and meal records; true if any save could not be sent
	private boolean updateIndicatorAndMealRecords(AsyncWebService.OnCallBackInterface callback) {
		boolean error = false;

		if (saveCustomIndicator (callback)) {
			error = true;
		}
		if (saveMealRecords(callback)) {
			error = true;
		}

		return error;
	}

	/**
	 * Posts a REMOVE for this meal type on the shown date. Nothing is sent without a token or for
	 * a guest, and a failed request only toasts.
	 */
	private void removeMealRecordFromDB(String mealType) {
		if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("section", "s2"));
				nameValuePairs.add(new BasicNameValuePair("opt", "REMOVE"));
				nameValuePairs.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));
				nameValuePairs.add(new BasicNameValuePair("meal", mealType));

				new AsyncWebService(getActivity(), Constants.REQUEST_POST, "glucoseController.php", nameValuePairs, new AsyncWebService.OnCallBackInterface() {
					@Override
					public void onFinished(Boolean ret, String jsonString, String errMsg) {
						if (!ret) {
							errMsg = (errMsg == null || errMsg.isEmpty()) ?
									getResources().getString(R.string.login_fail) :
									errMsg;
							Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
						}
					}
				}).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the value as a string, or "" when the key is missing, is JSON null, holds the text
	 * null in any letter case, or is empty, so callers need to test only for emptiness. Errors
	 * while reading the value are printed and also give "".
	 */
	private String getStringFromJSON(JSONObject json, String key) {
		try {
			if (json.has(key) && !json.isNull(key) && !json.getString(key).equalsIgnoreCase("null") && !json.getString(key).isEmpty()) {
				return json.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * First link of the load chain. On success it hides the save button, sets defaultUnit and
	 * defaultUnitPos, and only then calls getCustomGlucoseLevel. Without a token nothing loads,
	 * and the later steps are skipped too.
	 */
	private void getUnit() {
		if (!mLoginToken.isEmpty()) {
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("section", "getUnit"));
				nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));

				new AsyncWebService(getActivity(), Constants.REQUEST_GET, "glucoseController.php", nameValuePairs, new AsyncWebService.OnCallBackInterface() {
					@Override
					public void onFinished(Boolean ret, String jsonString, String errMsg) {
						if (ret) {
							try {
								saveButton.setVisibility(View.GONE);
								if (jsonString != null) {
									JSONObject json = new JSONObject(jsonString);
									defaultUnit = getStringFromJSON(json, "unit");

									// Only "mg" selects position 1. Any other value falls back to
									// mmol/L at position 0, including the empty string
									// getStringFromJSON returns for a missing unit, and stored
									// units are then compared with "mmol".
									if (defaultUnit.equals("mg")) {
										defaultUnitPos = 1;
									} else {
										defaultUnitPos = 0;
										defaultUnit = "mmol";
									}

									//get custom glucose level
									getCustomGlucoseLevel();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							errMsg = (errMsg == null || errMsg.isEmpty()) ?
									getResources().getString(R.string.login_fail) :
									errMsg;
							Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
						}
					}
				}).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Second link of the load chain. It requests section s1 for the shown date, fills the
	 * thresholds, then calls fetchAllMealRecords. A null body stops the chain before the meal rows
	 * load, and a failed request toasts.
	 */
	private void getCustomGlucoseLevel(){
		if(!mLoginToken.isEmpty()) {
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("section", "s1"));
				nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));
				nameValuePairs.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));

				Log.d("check boold", "mLoginID : "+mLoginID);

				new AsyncWebService(getActivity(),
						Constants.REQUEST_GET,
						"glucoseController.php",
						nameValuePairs,
						new AsyncWebService.OnCallBackInterface() {

							@Override
							public void onFinished(Boolean ret, String jsonString, String errMsg) {
								if (ret) {
									try {
										if(jsonString != null){
											processCustomGlucoseLevel(jsonString);
											fetchAllMealRecords();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else{
									errMsg = (errMsg == null || errMsg.isEmpty()) ?
											getResources().getString(R.string.login_fail) :
											errMsg;
									Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
								}
							}

						}).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With no indicator, the defaults are filled in the display unit and hemoglobin is left as is.
	 * Otherwise hemoglobin comes from last_percent (cleared when absent), and the indicator value,
	 * itself a JSON string, is parsed a second time. Each threshold present is converted when its
	 * stored unit differs from defaultUnit. Example: low stored as 126 in "mg" with a mmol display
	 * becomes 126 × 0.0555 = 6.993, shown as "6.99". Both normal bounds use
	 * custom_normal_glucose_unit.
	 */
	private void processCustomGlucoseLevel(String jsonString) {
		try {
			Double conversionFactor = 0.0;
			if (defaultUnitPos == 0) {
				//mmol/L
				conversionFactor = mgTOmmol;
			} else {
				//mg/dl
				conversionFactor = mmolTOmg;
			}
			JSONObject json = new JSONObject(jsonString);

			String indicator = getStringFromJSON(json, "indicator");
			if (indicator.isEmpty()) {
				Log.d("check boold","no record");
				//ADD new one
				setDefaultValue();
			} else {

				String lastPercent =
						getStringFromJSON(json,"last_percent");
				if(!lastPercent.isEmpty()){
					Log.d("check boold","not empty");
					Double hemoglobin = Double.parseDouble(getStringFromJSON(json,"last_percent"));

					mHemoglobin.setText(df.format(hemoglobin));
				}else{
					Log.d("check boold","not empty");
					mHemoglobin.setText("");
				}

				// get from valid value
				JSONObject indicatorObj = new JSONObject(getStringFromJSON(json, "indicator"));
				Double existingValue;

				//SET TEXTS
				//LOW
				if (!getStringFromJSON(indicatorObj, "custom_low_glucose_value").equalsIgnoreCase("null") && !getStringFromJSON(indicatorObj, "custom_low_glucose_value").isEmpty()) {
					existingValue = Double.parseDouble(getStringFromJSON(indicatorObj, "custom_low_glucose_value"));
					if (!getStringFromJSON(indicatorObj, "custom_low_glucose_unit").equalsIgnoreCase(defaultUnit)) {
						mLow.setText(df.format(existingValue * conversionFactor));
					} else {
						mLow.setText(df.format(existingValue));
					}
				}

				//MEDIUM FROM
				if (!getStringFromJSON(indicatorObj, "custom_normal_glucose_lower").equalsIgnoreCase("null") && !getStringFromJSON(indicatorObj, "custom_normal_glucose_lower").isEmpty()) {
					existingValue = Double.parseDouble(getStringFromJSON(indicatorObj, "custom_normal_glucose_lower"));
					if (!getStringFromJSON(indicatorObj, "custom_normal_glucose_unit").equalsIgnoreCase(defaultUnit)) {
						mMediumFrom.setText(df.format(existingValue * conversionFactor));
					} else {
						mMediumFrom.setText(df.format(existingValue));
					}
				}

				//MEDIUM TO
				if (!getStringFromJSON(indicatorObj, "custom_normal_glucose_upper").equalsIgnoreCase("null") && !getStringFromJSON(indicatorObj, "custom_normal_glucose_upper").isEmpty()) {
					existingValue = Double.parseDouble(getStringFromJSON(indicatorObj, "custom_normal_glucose_upper"));
					if (!getStringFromJSON(indicatorObj, "custom_normal_glucose_unit").equalsIgnoreCase(defaultUnit)) {
						mMediumTo.setText(df.format(existingValue * conversionFactor));
					} else {
						mMediumTo.setText(df.format(existingValue));
					}
				}

				//HIGH
				if (!getStringFromJSON(indicatorObj, "custom_high_glucose_value").equalsIgnoreCase("null") && !getStringFromJSON(indicatorObj, "custom_high_glucose_value").isEmpty()) {
					existingValue = Double.parseDouble(getStringFromJSON(indicatorObj, "custom_high_glucose_value"));
					if (!getStringFromJSON(indicatorObj, "custom_high_glucose_unit").equalsIgnoreCase(defaultUnit)) {
						mHigh.setText(df.format(existingValue * conversionFactor));
					} else {
						mHigh.setText(df.format(existingValue));
					}
				}
			}

			// These selections come from code, so without a preceding touch the spinner listener
			// ignores them.
			lowSpinner.setSelection(defaultUnitPos);
			mediumSpinner.setSelection(defaultUnitPos);
			highSpinner.setSelection(defaultUnitPos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds every row from mealRecords in sorted order and marks each loaded type as added with
	 * its selected icon, so the meal buttons will not add that type again.
	 */
	private void showRecords() {
		mealRecordsLinearLayout.removeAllViews();

		int mealRecordsLength = mealRecords.size();
		int insertPosition = 0;
		for (int i = 0; i < mealRecordsLength; i++) {
			insertPosition = findInsertPosition(mealRecords.get(i));
			addRecordToMealRecordList(mealRecords.get(i), insertPosition);
			if(mealRecords.get(i).getMealType().equals("breakfast")){
				breakFast.setBackgroundResource(R.drawable.menu_item01_selected);
				addedBreakFast = true;
			} else if(mealRecords.get(i).getMealType().equals("morning_meal")){
				morningMeal.setBackgroundResource(R.drawable.menu_item02_selected);
				addedMorningMeal = true;
			} else if(mealRecords.get(i).getMealType().equals("lunch")){
				lunch.setBackgroundResource(R.drawable.menu_item03_selected);
				addedLunch = true;
			} else if(mealRecords.get(i).getMealType().equals("tea")){
				tea.setBackgroundResource(R.drawable.menu_item04_selected);
				addedTea = true;
			} else if(mealRecords.get(i).getMealType().equals("dinner")){
				dinner.setBackgroundResource(R.drawable.menu_item05_selected);
				addedDinner = true;
			} else if(mealRecords.get(i).getMealType().equals("after_dinner")){
				afterDinner.setBackgroundResource(R.drawable.menu_item06_selected);
				addedAfterDinner = true;
			}
		}
	}

	/**
	 * Recolors both indicators of every row against the current thresholds; this runs after
	 * threshold edits and after records load.
	 */
	private void updateIndicatorColor() {
		LinearLayout layout;
		View indicator;

		int mealRecordCount = mealRecordsLinearLayout.getChildCount();
		for (int i = 0; i < mealRecordCount; i++) {
			layout = (LinearLayout) mealRecordsLinearLayout.getChildAt(i);

			EditText before = (EditText) layout.findViewById(R.id.bloodsugar_beforemeal_value);
			indicator = layout.findViewById(R.id.bloodsugar_beforemeal_indicator);

			setIndicatorColor(before.getText().toString(), indicator);

			EditText after = (EditText) layout.findViewById(R.id.bloodsugar_aftermeal_value);
			indicator = layout.findViewById(R.id.bloodsugar_aftermeal_indicator);

			setIndicatorColor(after.getText().toString(), indicator);
		}
	}

	/**
	 * Fills the thresholds from the mmol/L defaults, scaled to mg/dL when that unit is shown.
	 * Example in mg: 3.9, 4.0, 6.0 and 7.8 become "70.27", "72.07", "108.11" and "140.54".
	 */
	private void setDefaultValue() {
		Double conversionFactor = 1.0;
		if (defaultUnitPos == 0) {
			//mmol/L
			conversionFactor = 1.0;
		} else {
			//mg/dl
			conversionFactor = mmolTOmg;
		}

		mLow.setText(df.format(defaultLow * conversionFactor));
		mMediumFrom.setText(df.format(defaultMediumFrom * conversionFactor));
		mMediumTo.setText(df.format(defaultMediumTo * conversionFactor));
		mHigh.setText(df.format(defaultHigh * conversionFactor));
	}

	/**
	 * Rechecks the thresholds before leaving. An invalid set restores the remembered value and
	 * returns false with nothing saved. Otherwise the save runs, and the page changes only from
	 * the callback, once the hemoglobin request succeeds: backBtnClick for PREVIOUS_FRAGMENT,
	 * pageChange to goToFragment for anything else. The return value is updateDB's, true when some
	 * save could not be sent, including for guests and users without a token.
	 */
	public boolean onLeaveFragment(final int goToFragment){
		//SAVE CHANGES
		AsyncWebService.OnCallBackInterface callback;

		if (goToFragment == Constants.PREVIOUS_FRAGMENT) {
			//BACK
			callback = new AsyncWebService.OnCallBackInterface() {
				@Override
				public void onFinished(Boolean ret, String jsonString, String errMsg) {
					if (ret) {
						//SAVE SUCCESS BACK
						mChange.backBtnClick(true);
					} else {
						errMsg = (errMsg == null || errMsg.isEmpty()) ?
								getResources().getString(R.string.login_fail) :
								errMsg;
						Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
					}
				}
			};
		} else {
			//GO TO
			callback = new AsyncWebService.OnCallBackInterface() {
				@Override
				public void onFinished(Boolean ret, String jsonString, String errMsg) {
					if (ret) {
						//SAVE SUCCESS GOTO
						mChange.pageChange(goToFragment, true);
					} else {
						errMsg = (errMsg == null || errMsg.isEmpty()) ?
								getResources().getString(R.string.login_fail) :
								errMsg;
						Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
					}
				}
			};
		}

		if (!checkGlucoseLevels()) {
			if (mLastFocus != null) {
				mLastFocus.setText(df.format(mLastValue));
			}
			return false;
		}
		return updateDB(callback);
	}

	/**
	 * Tells a user's picks from selections made by code. Lifting a finger sets userSelect, and
	 * onItemSelected acts only while it is set, then clears it. Returning false from onTouch lets
	 * the spinner open as usual.
	 */
	private class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
		boolean userSelect = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP){
				userSelect = true;
			}
			return false;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
			// A user's pick first requires valid thresholds; then changeValue converts every value
			// and changeUnitTo moves all spinners. If either step refuses, the spinner is set back
			// to the other position, which assumes a two-item list: a rejected pick of 1 returns
			// to 0.
			if (userSelect) {
				if (!checkGlucoseLevels()) {
					if (mLastFocus != null) {
						mLastFocus.setText(df.format(mLastValue));
					}
					parent.setSelection((pos == 0)?1:0);
				} else if (changeValue(pos)) {
					changeUnitTo(pos);
					// Saves thresholds and meal rows right away in the new unit; hemoglobin is not
					// resent.
					updateIndicatorAndMealRecords(mCallback);
				} else {
					parent.setSelection((pos == 0)?1:0);
				}
				userSelect = false;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// When nothing is selected, the thresholds are only rechecked, and an invalid set gets
			// the remembered value back.
			if (!checkGlucoseLevels()) {
				if (mLastFocus != null) {
					mLastFocus.setText(df.format(mLastValue));
				}
			}
		}
	}

	/**
	 * Moves the three threshold spinners and both spinners of every row to pos, then records pos
	 * as defaultUnitPos so rows added later open on the same unit. This changes selections only;
	 * changeValue has already converted the values.
	 */
	private void changeUnitTo(int pos) {
		// default_unit = value
		// 0 = mmol
		// 1 = mg
		// set unit combo boxes to be current
		lowSpinner.setSelection(pos, true);
		mediumSpinner.setSelection(pos, true);
		highSpinner.setSelection(pos, true);

		// unit
		LinearLayout layout;
		Spinner spinnerBefore;
		Spinner spinnerAfter;

		// set meal record unit
		int mealRecordCount = mealRecordsLinearLayout.getChildCount();
		for (int i = 0; i < mealRecordCount; i++) {
			layout = (LinearLayout) mealRecordsLinearLayout.getChildAt(i);

			spinnerBefore = (Spinner) layout.findViewById(R.id.bloodsugar_beforemeal_unit);
			spinnerAfter = (Spinner) layout.findViewById(R.id.bloodsugar_aftermeal_unit);

			spinnerBefore.setSelection(pos, true);
			spinnerAfter.setSelection(pos, true);
		}

		defaultUnitPos = pos;
	}

	/**
	 * Converts toward the unit at pos: 0 multiplies by mgTOmmol, 1 by mmolTOmg. Thresholds go
	 * first and are rechecked; if the converted set fails, their old texts are put back and false
	 * is returned with the rows untouched. Example to mg: 3.90, 4.00, 6.00 and 7.80 become 70.27,
	 * 72.07, 108.11 and 140.54, still increasing, so the row readings are converted next.
	 */
	private boolean changeValue(int pos) {
		Double conversionFactor;
		if (pos == 0) {
			conversionFactor = mgTOmmol;
		} else {
			conversionFactor = mmolTOmg;
		}

		//CHANGE VALUE OF TOP PANEL FIRST
		String lowOld="", mediumFromOld="", mediumToOld="", highOld="";
		//LOW VALUE
		if (!mLow.getText().toString().isEmpty()) {
			lowOld = mLow.getText().toString();
			Double lowV = Double.valueOf(mLow.getText().toString());
			mLow.setText(df.format(lowV * conversionFactor));
		}

		//MEDIUM FROM
		if (!mMediumFrom.getText().toString().isEmpty()) {
			mediumFromOld = mMediumFrom.getText().toString();
			Double mediumFromV = Double.valueOf(mMediumFrom.getText().toString());
			mMediumFrom.setText(df.format(mediumFromV * conversionFactor));
		}

		//MEDIUM TO VALUE
		if (!mMediumTo.getText().toString().isEmpty()) {
			mediumToOld = mMediumTo.getText().toString();
			Double mediumToV = Double.valueOf(mMediumTo.getText().toString());
			mMediumTo.setText(df.format(mediumToV * conversionFactor));
		}

		//HIGH VALUE
		if (!mHigh.getText().toString().isEmpty()) {
			highOld = mHigh.getText().toString();
			Double highV = Double.valueOf(mHigh.getText().toString());
			mHigh.setText(df.format(highV * conversionFactor));
		}

		if (!checkGlucoseLevels()) {
			mLow.setText(lowOld);
			mMediumFrom.setText(mediumFromOld);
			mMediumTo.setText(mediumToOld);
			mHigh.setText(highOld);
			return false;
		}

		//THEN CHANGE VALUES OF MEALRECORDS
		// selected value
		// 0 = mmol/L
		// 1 = mg

		//if unit boxes has values
		LinearLayout layout;
		EditText value;
		int mealRecordCount = mealRecordsLinearLayout.getChildCount();

		// set meal record value
		for (int i = 0; i < mealRecordCount; i++) {
			layout = (LinearLayout) mealRecordsLinearLayout.getChildAt(i);

			//BEFORE
			value = (EditText) layout.findViewById(R.id.bloodsugar_beforemeal_value);
			if (!value.getText().toString().isEmpty() && !value.getText().toString().equalsIgnoreCase("null")){
				Double valueV = Double.valueOf(value.getText().toString());
				value.setText(df.format(valueV * conversionFactor));
			}

			//AFTER
			value = (EditText) layout.findViewById(R.id.bloodsugar_aftermeal_value);
			if (!value.getText().toString().isEmpty() && !value.getText().toString().equalsIgnoreCase("null")){
				Double valueV = Double.valueOf(value.getText().toString());
				value.setText(df.format(valueV * conversionFactor));
			}
		}

		return true;
	}

	/**
	 * Posts all four thresholds for the shown date under section s1, with one unit, taken from the
	 * low spinner, for all three unit fields. Returns false once the request is dispatched, which
	 * says nothing about the server's answer. Returns true when nothing was sent: for a guest,
	 * without a token, or when building the request threw.
	 */
	private boolean saveCustomIndicator(AsyncWebService.OnCallBackInterface callback) {
		if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
			try {
				// default_unit
				// 0 = mmol
				// 1 = mg
				String s_default_unit = (lowSpinner.getSelectedItemPosition() == 0) ? "mmol" : "mg";

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("section", "s1"));
				nameValuePairs.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));
				nameValuePairs.add(new BasicNameValuePair("custom_low_glucose_value", mLow.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("custom_low_glucose_unit", s_default_unit));
				nameValuePairs.add(new BasicNameValuePair("custom_normal_glucose_lower", mMediumFrom.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("custom_normal_glucose_upper", mMediumTo.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("custom_normal_glucose_unit", s_default_unit));
				nameValuePairs.add(new BasicNameValuePair("custom_high_glucose_value", mHigh.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("custom_high_glucose_unit", s_default_unit));

				new AsyncWebService(getActivity(), Constants.REQUEST_POST, "glucoseController.php", nameValuePairs, callback).execute();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
		}

		return true;
	}

	/**
	 * Posts the hemoglobin text as typed, empty included, under section s1p; returns false or true
	 * on the same rule as saveCustomIndicator.
	 */
	private boolean saveHemoglobin(AsyncWebService.OnCallBackInterface callback) {
		if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("section", "s1p"));
				nameValuePairs.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));
				nameValuePairs.add(new BasicNameValuePair("blood_glocuse_percent", mHemoglobin.getText().toString()));

				new AsyncWebService(getActivity(), Constants.REQUEST_POST, "glucoseController.php", nameValuePairs, callback).execute();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
		}
		return true;
	}

	/**
	 * Posts one meal row under section s2, sending the record's single unit for both readings;
	 * returns false or true on the same rule as saveCustomIndicator.
	 */
	private boolean saveMeal(AsyncWebService.OnCallBackInterface callback, MealRecord mealRecord) {
		if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("section", "s2"));
				nameValuePairs.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));
				nameValuePairs.add(new BasicNameValuePair("meal", mealRecord.getMealType()));
				nameValuePairs.add(new BasicNameValuePair("after_meal_value", mealRecord.getAfter()));
				nameValuePairs.add(new BasicNameValuePair("before_meal_value", mealRecord.getBefore()));
				nameValuePairs.add(new BasicNameValuePair("after_meal_indicator_unit", mealRecord.getUnit()));
				nameValuePairs.add(new BasicNameValuePair("before_meal_indicator_unit", mealRecord.getUnit()));
				nameValuePairs.add(new BasicNameValuePair("remark", mealRecord.getRemark()));

				new AsyncWebService(getActivity(), Constants.REQUEST_POST, "glucoseController.php", nameValuePairs, callback).execute();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
		}

		return true;
	}

	/**
	 * Sends one request per row currently shown, not per mealRecords entry. Returns true if any
	 * row was not sent, and false when there are no rows.
	 */
	private boolean saveMealRecords(AsyncWebService.OnCallBackInterface callback) {
		ArrayList<MealRecord> mealRecords = prepareMealRecords();
		boolean error = false;
		for (int i = 0; i < mealRecords.size(); i++) {
			if (saveMeal(callback, mealRecords.get(i))) {
				error = true;
			}
		}
		return error;
	}

	/**
	 * Builds records from the row views as they stand. The type comes from the row tag through
	 * intToMealType, the unit from the before-meal spinner only, and the before, after and remark
	 * values as typed, empty included.
	 */
	private ArrayList<MealRecord> prepareMealRecords() {
		ArrayList<MealRecord> tempRecords = new ArrayList<>();
		int mealRecordCount = mealRecordsLinearLayout.getChildCount();

		for (int i = 0; i < mealRecordCount; i++) {
			LinearLayout layout = (LinearLayout) mealRecordsLinearLayout.getChildAt(i);

			EditText before = (EditText) layout.findViewById(R.id.bloodsugar_beforemeal_value);
			EditText after = (EditText) layout.findViewById(R.id.bloodsugar_aftermeal_value);

			Spinner unit = (Spinner) layout.findViewById(R.id.bloodsugar_beforemeal_unit);

			EditText remarks = (EditText) layout.findViewById(R.id.bloodsugar_remarks);

			int meal = Integer.valueOf(layout.getTag().toString());

			MealRecord newRecord = new MealRecord();
			newRecord.setMealType(MealRecord.intToMealType(meal));
			newRecord.setRemark(remarks.getText().toString());

			// default_unit
			// 0 = mmol
			// 1 = mg
			if (unit.getSelectedItemPosition() == 0) {
				newRecord.setUnit("mmol");
			} else {
				newRecord.setUnit("mg");
			}

			newRecord.setBefore(before.getText().toString());
			newRecord.setAfter(after.getText().toString());

			tempRecords.add(newRecord);
		}

		return tempRecords;
	}

	/**
	 * The thresholds must be valid before the date picker opens. An invalid set restores the
	 * remembered value and stops. A non-guest saves first and continues only once the hemoglobin
	 * request reports success; a guest continues at once without saving.
	 */
	@Override
	public void onCalendarClick(final BaseCalendarClickListener cl) {
		//BEFORE CHANGE DATE, CHECK GLUCOSE LEVELS AND SAVE RECORDS

		AsyncWebService.OnCallBackInterface afterSave = new AsyncWebService.OnCallBackInterface(){
			@Override
			public void onFinished(Boolean ret, String jsonString, String errMsg) {
				if (ret) {
					cl.onPreCalendarClick();
				} else {
					errMsg = (errMsg == null || errMsg.isEmpty()) ?
							getResources().getString(R.string.login_fail) :
							errMsg;
					Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
				}
			}
		};
		if (!checkGlucoseLevels()) {
			if (mLastFocus != null) {
				mLastFocus.setText(df.format(mLastValue));
			}
		} else if (!mActivity.isGuestLogin()) {
			updateDB(afterSave);
		} else {
			cl.onPreCalendarClick();
		}
	}

	/**
	 * Same gate as onCalendarClick, but the continuation moves the date to today, stores it with
	 * updatePreference and reruns the load chain through getUnit.
	 */
	@Override
	public void onCalendarReset(final BaseCalendarClickListener cl) {
		AsyncWebService.OnCallBackInterface afterSave = new AsyncWebService.OnCallBackInterface(){
			@Override
			public void onFinished(Boolean ret, String jsonString, String errMsg) {
				if (ret) {
					Date d = new Date();

					mDateText.setText(Constants.SDF_YMD.format(d));

					updatePreference(Constants.SDF_YMD.format(d));

					getUnit();
				} else {
					errMsg = (errMsg == null || errMsg.isEmpty()) ?
							getResources().getString(R.string.login_fail) :
							errMsg;
					Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
				}
			}
		};

		if (!checkGlucoseLevels()) {
			if (mLastFocus != null) {
				mLastFocus.setText(df.format(mLastValue));
			}
		} else if (!mActivity.isGuestLogin()) {
			updateDB(afterSave);
		} else {
			Date d = new Date();

			mDateText.setText(Constants.SDF_YMD.format(d));

			updatePreference(Constants.SDF_YMD.format(d));

			getUnit();
		}
	}

	/**
	 * True only when all four thresholds are present, nonzero and strictly increasing: low < from
	 * < to < high. Example: 3.90, 4.00, 6.00 and 7.80 pass, but raising low to 4.00 fails because
	 * it equals from. Any failure shows mGlucoseLevelDialog unless it is already open.
	 */
	private boolean checkGlucoseLevels() {
		boolean valid;

		if (mLow.getText().toString().isEmpty() ||
			mMediumFrom.getText().toString().isEmpty() ||
			mMediumTo.getText().toString().isEmpty() ||
			mHigh.getText().toString().isEmpty()) {
			valid = false;
		} else {
			Double glucoseLow = Double.valueOf(mLow.getText().toString());
			Double glucoseMedFrom = Double.valueOf(mMediumFrom.getText().toString());
			Double glucoseMedTo = Double.valueOf(mMediumTo.getText().toString());
			Double glucoseHigh = Double.valueOf(mHigh.getText().toString());

			valid = (glucoseLow != 0 && glucoseMedFrom != 0 && glucoseMedTo != 0 && glucoseHigh != 0);
			// The negated comparisons demand strict order, so equal neighbours fail.
			valid = valid && (!(glucoseLow >= glucoseMedFrom) && !(glucoseMedFrom >= glucoseMedTo) && !(glucoseMedTo >= glucoseHigh));
		}


		if (!valid) {
			if (!mGlucoseLevelDialog.isShowing()) {
				mGlucoseLevelDialog.show();
			}
		}

		return valid;
	}
}
