/*
 * Edits one glucose reminder on the server: its message, date range, weekdays and times of day.
 * The reminder is picked by the stored alert order and the target date. On open it fetches the
 * record and fills the spinner, dates, weekday toggles and time list. After that, each toggle
 * flip, time added or deleted, and date change is posted at once to the same controller. The
 * weekday toggles are shown only for weekdays that fall inside the chosen range. Their checked
 * days live in selectedDayOfWeek, which calDays turns into the total-day count. That count,
 * together with the number of times, decides whether the save button and the "saved" status show.
 * Guest users only change local state and never reach the server.
 */
package co.galveren.e2care_foodexchange.fragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.activity.DatePickerActivity;
import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.adapter.TimeListAdapter;
import co.galveren.e2care_foodexchange.model.TimeItem;
import co.galveren.e2care_foodexchange.model.TypedData;
import co.galveren.e2care_foodexchange.obj.GlucoseReminder;
import co.galveren.e2care_foodexchange.service.AsyncWebService;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.MyTimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment screen that also serves as the time list's click listener and the time picker's
 * callback, so onTimeItemClick and onTimeSet are where rows get removed and added.
 */
public class GlucoseAddReminderFragment extends MgntToolBaseFragment implements
		TimeListAdapter.TimeItemClickListener,
		TimePickerDialog.OnTimeSetListener {

	/**
	 * Request codes passed to startActivityForResult by the two date fields; onActivityResult uses
	 * them to decide which field receives the picked date.
	 */
	public final static int START_DATE = 2222;
	public final static int TO_DATE = 2223;
	/**
	 * Shared callback for background posts (toggle changes, addAlertDay, updateDB from toggles);
	 * success does nothing and failure shows a toast with the server message or the no-connection
	 * text.
	 */
	private AsyncWebService.OnCallBackInterface callback;
	private TextWatcher dateChangeWatcher;
	private TextView mStartDate;
	private TextView mEndDate;
	private TextView mTVAlertOrder;
	private EditText mTotalDay;
	private Spinner mRemind;
	private ToggleButton mMon, mTue, mWed, mThu, mFri, mSat, mSun;
	private MyTimePicker mPicker;
	private RecyclerView mTimeList;
	private TimeListAdapter mAdapter;
	private LinearLayoutManager mLayoutManager;
	private LinearLayout mTimeLayout;
	private ImageView btnRemove;
	private LinearLayout saveBtn;
	private TextView recordStatus;
	private LinearLayout recordStatusBG;
	private ImageView saveIcon;

	/**
	 * Local copy of the time rows shown by mAdapter; getTimeList joins it and onTimeItemClick
	 * indexes it by adapter position, so it must stay in the same order as the adapter.
	 */
	private List<TypedData> mTimeData = new ArrayList<TypedData>();

	private CompoundButton.OnCheckedChangeListener toggleListener;
	/**
	 * Calendar.DAY_OF_WEEK values of the checked toggles, in the order they were checked or in the
	 * order the server listed them; calDays, getDateList and setAppropriateToggleButtonChecked all
	 * read it.
	 */
	private ArrayList<Integer> selectedDayOfWeek = new ArrayList<>();

	/**
	 * Key of the reminder being edited, read from preferences and sent as alert_order with every
	 * request.
	 */
	private String mAlertOrder;
	/**
	 * Remind message values in spinner order; the spinner position indexes it when sending
	 * "remind", and processData matches the server value against it to restore the selection.
	 */
	private String[] remindArray;

	/**
	 * Runs each time the screen comes back, including after a date picker returns.
	 */
	@Override
	public void onAfterResume() {
		super.onAfterResume();
		// Guests see the delete icon dimmed and never get a save button; checkStatus also keeps
		// the button hidden for them.
		if(mActivity.isGuestLogin()){
			btnRemove.setAlpha(Constants.GUEST_UI_OPACITY);
			saveBtn.setVisibility(View.GONE);
		}
		mActivity.changeSelected(4);
		// The date click handlers disable their field before launching the picker, so a second tap
		// cannot open another one; the fields are enabled again here once the screen resumes.
		mStartDate.setEnabled(true);
		mEndDate.setEnabled(true);
	}

	/**
	 * Builds the shared top and bottom navigation from the base class before any screen-specific
	 * views are looked up.
	 */
	@Override
	public void createBasicElements(View mainView) {
		createTopLeftMenu(mainView);
		createTopRightMenu(mainView);
		createTopBackButton(mainView);
		createBottomMenu(mainView);
	}

	/**
	 * Inflates the layout and wires every view and listener; the spinner, dates and lists stay
	 * empty until fetchData in onActivityCreated fills them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_bloodsugar_addremind_addrecord, container,
				false);
		createBasicElements(rootView);

		recordStatus = (TextView) rootView.findViewById(R.id.record_status);
		recordStatusBG = (LinearLayout) rootView.findViewById(R.id.record_status_bg);

		mRemind = (Spinner) rootView.findViewById(R.id.bloodpressure_message);

		mStartDate = (TextView) rootView.findViewById(R.id.bloodpressure_startdate);

		// Opens the date picker for the start date, preselecting the current text or today when
		// the field is empty.
		mStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStartDate.setEnabled(false);
				String pickDate;
				if (mStartDate.getText().toString().isEmpty()) {
					pickDate = Constants.SDF_YMD.format(new Date());
				} else {
					pickDate = mStartDate.getText().toString();
				}
				Intent intent = new Intent(getActivity(),
						DatePickerActivity.class);
				intent.putExtra("set_month_to_target", true);
				intent.putExtra("selected_date", pickDate);
				// The start date can't be earlier than today, and when an end date exists it can't
				// be later than that end date.
				intent.putExtra("min_date",
						Constants.SDF_YMD.format(new Date()));
				if (!mEndDate.getText().toString().isEmpty()) {
					intent.putExtra("max_date", mEndDate.getText().toString());
				}
				startActivityForResult(intent, START_DATE);
			}
		});

		mEndDate = (TextView) rootView.findViewById(R.id.bloodpressure_enddate);

		mEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled until onAfterResume so repeated taps launch only one picker.
				mEndDate.setEnabled(false);
				String pickDate;
				if (mEndDate.getText().toString().isEmpty()) {
					pickDate = Constants.SDF_YMD.format(new Date());
				} else {
					pickDate = mEndDate.getText().toString();
				}

				Calendar c = Calendar.getInstance();

				// Formatting today and parsing it back gives today at the start of the day, so
				// adding days below yields a plain date.
				String currentTime = Constants.SDF_YMD.format(new Date());
				try {
					c.setTime(Constants.SDF_YMD.parse(currentTime));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The end date may lie at most 999 days after today; its lower bound is the start
				// date when one is set.
				c.add(Calendar.DATE, 999);
				String maxDate = Constants.SDF_YMD
						.format(c.getTime());

				Intent intent = new Intent(getActivity(),
						DatePickerActivity.class);
				intent.putExtra("set_month_to_target", true);
				intent.putExtra("selected_date", pickDate);
				if (!mStartDate.getText().toString().isEmpty()) {
					intent.putExtra("min_date", mStartDate.getText().toString());
				}
				intent.putExtra("max_date", maxDate);
				startActivityForResult(intent, TO_DATE);
			}
		});

		// Single listener shared by all seven toggles; it updates the local selection, posts the
		// change, then recomputes the day count and save status.
		toggleListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// dayOfWeek follows Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7). The same mapping is
				// used in processDay, getDateList and setAppropriateToggleButtonChecked.
				int dayOfWeek = 0;
				String day = "";
				switch (buttonView.getId()) {
				case R.id.bloodpressure_day_sun:
					dayOfWeek = 1;
					day = "sunday";
					break;
				case R.id.bloodpressure_day_mon:
					dayOfWeek = 2;
					day = "monday";
					break;
				case R.id.bloodpressure_day_tue:
					dayOfWeek = 3;
					day = "tuesday";
					break;
				case R.id.bloodpressure_day_wed:
					dayOfWeek = 4;
					day = "wednesday";
					break;
				case R.id.bloodpressure_day_thu:
					dayOfWeek = 5;
					day = "thursday";
					break;
				case R.id.bloodpressure_day_fri:
					dayOfWeek = 6;
					day = "friday";
					break;
				case R.id.bloodpressure_day_sat:
					dayOfWeek = 7;
					day = "saturday";
					break;
				}

				// Checking posts the day through addAlertDay and unchecking posts a removal
				// through removeAlertDay; each is a separate request from the updateDB call below.
				if (isChecked) {
					selectedDayOfWeek.add(dayOfWeek);
					addAlertDay(day);
				} else {
					removeDayOfWeekFromList(dayOfWeek);
					removeAlertDay(day);
				}
				// calDays must run before checkStatus because checkStatus reads the total-day text
				// that calDays writes.
				calDays();
				checkStatus();
				updateDB(callback);
			}

		};

		mMon = (ToggleButton) rootView.findViewById(R.id.bloodpressure_day_mon);
		mTue = (ToggleButton) rootView.findViewById(R.id.bloodpressure_day_tue);
		mWed = (ToggleButton) rootView.findViewById(R.id.bloodpressure_day_wed);
		mThu = (ToggleButton) rootView.findViewById(R.id.bloodpressure_day_thu);
		mFri = (ToggleButton) rootView.findViewById(R.id.bloodpressure_day_fri);
		mSat = (ToggleButton) rootView.findViewById(R.id.bloodpressure_day_sat);
		mSun = (ToggleButton) rootView.findViewById(R.id.bloodpressure_day_sun);

		// Listeners are attached before the toggles are hidden; hiding doesn't change the checked
		// state, so no callback fires here.
		setupToggleButtonListener();
		hideAllToggleButton(); // default hide all toggle button

		// Tapping the time layout shows this picker, and the chosen hour and minute arrive in
		// onTimeSet because this fragment is passed as its listener.
		mPicker = new MyTimePicker(getActivity(), this, 0, 0, true,
				R.string.medicine_reminds_time);

		mTimeLayout = (LinearLayout) rootView
				.findViewById(R.id.glucose_reminder_time_layout);
		mTimeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPicker.show();
			}
		});

		// The adapter reports row clicks back to onTimeItemClick because this fragment is passed
		// as its listener.
		mAdapter = new TimeListAdapter(getActivity(), this);

		mTimeList = (RecyclerView) rootView
				.findViewById(R.id.gluclose_reminder_time);
		mTimeList.setHasFixedSize(false);
		mLayoutManager = new LinearLayoutManager(getActivity(),
				LinearLayoutManager.VERTICAL, false);
		mTimeList.setLayoutManager(mLayoutManager);
		mTimeList.setAdapter(mAdapter);
		mTimeList.setItemAnimator(new DefaultItemAnimator());
		mTVAlertOrder = (TextView) rootView.findViewById(R.id.exe_order);
		// mAlertOrder must already hold the stored value here, or the order label shows null.
		mTVAlertOrder.setText(mAlertOrder);

		btnRemove = (ImageView) rootView.findViewById(R.id.bloodpressure_delete_record);
		btnRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Guests can't delete; the tap is ignored.
				if(mActivity.isGuestLogin()){
					return;
				}

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.confirm_delete_title))
						// 設置對話框出現的訊息提示
						.setMessage(getActivity().getResources().getString(R.string.confirm_delete_msg))
						.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() { // 選擇是的話的處理
							// removeRecord only starts the request, so the page switches to the
							// reminder list without waiting for the server's answer.
							public void onClick(DialogInterface dialog, int id) {
								removeRecord();
								dialog.dismiss();
								mChange.pageChange(Constants.GLUCOSE_REMINDER_FRAGMENT, true);
							}
						}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

				// 建立對話框
				alertDialogBuilder.create();
				// 顯示對話框
				alertDialogBuilder.show();
			}
		});

		mTotalDay = (EditText) rootView.findViewById(R.id.bloodpressure_totalday);
		// The total-day field is read-only; only calDays and processData write it.
		mTotalDay.setEnabled(false);

		callback = new AsyncWebService.OnCallBackInterface() {
			@Override
			public void onFinished(Boolean status, String json,
									   String errorMessage) {
				if (status == true) {

				} else {
					String message = (errorMessage == null || errorMessage
							.isEmpty()) ? getResources().getString(
							R.string.no_connection_msg) : errorMessage;

					Toast.makeText(getActivity(), message,
							Toast.LENGTH_LONG).show();
				}
			}
		};

		saveBtn = (LinearLayout) rootView.findViewById(R.id.saveBtn);

		saveIcon = (ImageView) rootView.findViewById(R.id.savedata);

		// The save button sends nothing itself; it only calls mChange.backBtnClick with false.
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mChange.backBtnClick(false);
			}
		});
		
		return rootView;
	}

	/**
	 * remindArray is loaded before fetchData, because processData and every later post index into
	 * it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		remindArray = getResources().getStringArray(
				R.array.glucose_note_message_base_array);
		// Cleared so a re-created view starts with no weekdays before the server's list is
		// applied.
		selectedDayOfWeek.clear();

		fetchData();
	}

	/**
	 * Removes only the first entry equal to dayOfWeek and stops, so the loop never runs past the
	 * shrunk list.
	 */
	private void removeDayOfWeekFromList(int dayOfWeek) {
		int length = selectedDayOfWeek.size();
		for (int i = 0; i < length; i++) {
			if (selectedDayOfWeek.get(i) == dayOfWeek) {
				selectedDayOfWeek.remove(i);
				break;
			}
		}
	}

	/**
	 * Decides the save button and status from two counts. Both the total days and the number of
	 * reminder times must be above zero to show "saved". Text that is not a number, such as an
	 * empty field, counts as zero.
	 */
	private void checkStatus() {
		int totalDay = 0;

		try {
			totalDay = Integer.parseInt(mTotalDay.getText().toString());
		} catch (Exception ignored) {
		}

		int timeCount = mAdapter.getItemCount();

		// For example, 4 days and 2 times shows the button (unless guest) and the confirmed
		// colour, while 4 days and 0 times hides it and shows the not-saved colour.
		if (totalDay > 0 && timeCount > 0) {
			if(!mActivity.isGuestLogin()) {
				saveBtn.setVisibility(View.VISIBLE);
			}
			showSavedMsg();
		} else {
			saveBtn.setVisibility(View.GONE);
			showUnsaveMsg();
		}
	}

	private void showSavedMsg(){
		recordStatusBG.setBackgroundResource(R.color.bloodsugar_backg_savestatus_confirmed);
		recordStatus.setText(getResources().getString(R.string.record_savestatus_done));
	}

	private void showUnsaveMsg(){
		recordStatusBG.setBackgroundResource(R.color.medical_backg_savestatus_already);
		recordStatus.setText(getResources().getString(R.string.record_savestatus_notdone));
	}

	/**
	 * Loads the login id, token, target date and alert order from the "user_data" preferences; the
	 * target date falls back to today and the alert order to "0".
	 */
	@Override
	protected void getPreference() {
		SharedPreferences sp = getActivity().getSharedPreferences("user_data",
				Context.MODE_PRIVATE);
		mLoginID = sp.getString("loginID", "0");
		mLoginToken = sp.getString("loginToken", "");
		mTargetDate = sp.getString("target_date",
				Constants.SDF_YMD.format(new Date()));
		mAlertOrder = sp.getString("glucoseReminderAlertOrder", "0");
	}

	/**
	 * Counts the days from start to end, both included, whose weekday is selected. It returns
	 * early while either date is empty. For a range from a Monday to the Wednesday of the
	 * following week (ten days) with Monday and Wednesday selected, the count is 2 + 2 = 4.
	 */
	private void calDays() {
		if (mStartDate.getText().toString().isEmpty()) {
			return;
		}
		if (mEndDate.getText().toString().isEmpty()) {
			return;
		}

		// Get day of week
		GregorianCalendar gc = new GregorianCalendar();

		Date startDay = null;
		Date endDay = null;

		try {
			startDay = Constants.SDF_YMD.parse(mStartDate.getText()
					.toString());
			endDay = Constants.SDF_YMD.parse(mEndDate.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both dates are parsed with SDF_YMD, so they sit at the start of their day; stepping one
		// calendar day at a time therefore lands exactly on endDay and the compareTo test includes
		// it.
		gc.setTime(startDay);

		int dayCount = 0;
		// When the start is after the end the loop never runs and the total becomes 0.
		while (gc.getTime().before(endDay) || gc.getTime().compareTo(endDay) == 0) {
			int length = selectedDayOfWeek.size();
			int checkDay = gc.get(Calendar.DAY_OF_WEEK);
			for (int i = 0; i < length; i++) {
				if (selectedDayOfWeek.get(i) == checkDay) {
					dayCount += 1;
				}
			}
			gc.add(Calendar.DATE, 1);
		}

		// Refreshes toggle visibility for the current range before writing the count.
		showAppropriateToggleButton();
		mTotalDay.setText(String.valueOf(dayCount));
	}

	/**
	 * Handles the date picker result for either field; a cancelled pick leaves the field and the
	 * selection unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case START_DATE:
			if (resultCode == MyCustomActivity.RESULT_OK) {
				try {
					String date = data.getStringExtra("date");
					Date startDate = Constants.SDF_YMD.parse(date);
					mStartDate.setText(Constants.SDF_YMD.format(startDate));
					// Changing either date resets every weekday selection, through the server
					// first for logged-in users, after which visibility and the total are rebuilt
					// for the new range.
					removeAllAlertDay();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case TO_DATE:
			if (resultCode == MyCustomActivity.RESULT_OK) {
				try {
					String date = data.getStringExtra("date");
					Date toDate = Constants.SDF_YMD.parse(date);
					mEndDate.setText(Constants.SDF_YMD.format(toDate));
					removeAllAlertDay();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}

		((MyCustomActivity) getActivity()).keepLocale();
	}

	/**
	 * Only the remind text and the two dates are copied; updateDB uses the dates to decide which
	 * of start_time and end_time to send.
	 */
	private GlucoseReminder prepareRecord() {
		GlucoseReminder record = new GlucoseReminder();
		record.setRemind(mRemind.getSelectedItem().toString());
		record.setStartDate(mStartDate.getText().toString());
		record.setEndDate(mEndDate.getText().toString());
		return record;
	}

	/**
	 * Returns the field's string, or an empty string when the field is missing, JSON null, the
	 * text "null" in any case, or empty; any JSON error also gives an empty string.
	 */
	private String getStringFromJSON(JSONObject json, String fieldName) {
		String result = "";
		try {
			if (json.has(fieldName) && !json.isNull(fieldName)
					&& !json.getString(fieldName).equalsIgnoreCase("null")
					&& !json.getString(fieldName).isEmpty()) {
				result = json.getString(fieldName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Loads the reminder with a GET of section s3 and opt SPECIFIC; with no stored token nothing
	 * is requested and the screen stays empty.
	 */
	private void fetchData() {
		if (!mLoginToken.isEmpty()) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("section", "s3"));
				params.add(new BasicNameValuePair("alert_order", mAlertOrder));
				params.add(new BasicNameValuePair("user_id", mLoginID));
				params.add(new BasicNameValuePair("record_date", mTargetDate));
				params.add(new BasicNameValuePair("opt","SPECIFIC"));

				AsyncWebService task = new AsyncWebService(
						getActivity(), Constants.REQUEST_GET,
						"glucoseController.php", params,
						new AsyncWebService.OnCallBackInterface() {

							@Override
							public void onFinished(Boolean status,
												   String json, String errorMessage) {
								// A successful call with a null body is ignored; otherwise the
								// record is applied and the save status recomputed.
								if (status == true) {
									if (json != null) {
										processData(json);
										checkStatus();
									}
								} else {
									String message = (errorMessage == null || errorMessage
											.isEmpty()) ? getResources()
											.getString(R.string.no_connection_msg)
											: errorMessage;

									Toast.makeText(getActivity(),
											message, Toast.LENGTH_LONG)
											.show();
								}
							}
						});
				task.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applies a fetched record to the views. A missing "remind" or day or time array throws, and
	 * the catch then leaves any later fields unset.
	 */
	private void processData(String json) {
		try {
			JSONObject data = new JSONObject(json);

			// The first case-insensitive match selects the spinner row; with no match the spinner
			// keeps its current selection.
			for (int i = 0; i < remindArray.length; i++) {
				if (data.getString("remind").equalsIgnoreCase(remindArray[i])) {
					mRemind.setSelection(i);
					break;
				}
			}

			// The dates are set before processDay because processDay's visibility pass reads them
			// from the date fields.
			mTotalDay.setText(getStringFromJSON(data, "total_day"));
			mStartDate.setText(getStringFromJSON(data, "start_time"));
			mEndDate.setText(getStringFromJSON(data, "end_time"));
			processDay(data.getJSONArray("alert_day"));
			processTime(data.getJSONArray("alert_time"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds selectedDayOfWeek from the server's day names. It hides every toggle, then shows
	 * only the weekdays in range, then checks the stored ones. Names outside the seven weekdays
	 * are skipped.
	 */
	private void processDay(JSONArray array) {
		selectedDayOfWeek.clear();

		try {
			// default hide all toggle button
			hideAllToggleButton();

			// remove toggle listener
			removeToggleButtonListener();

			// The listener is detached first because setChecked fires it. Otherwise each restored
			// day would be added to the list a second time and posted back to the server.
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String remindDay = object.getString("remind_day");

				if (remindDay.equals("monday")) {
					selectedDayOfWeek.add(2);
				} else if (remindDay.equals("tuesday")) {
					selectedDayOfWeek.add(3);
				} else if (remindDay.equals("wednesday")) {
					selectedDayOfWeek.add(4);
				} else if (remindDay.equals("thursday")) {
					selectedDayOfWeek.add(5);
				} else if (remindDay.equals("friday")) {
					selectedDayOfWeek.add(6);
				} else if (remindDay.equals("saturday")) {
					selectedDayOfWeek.add(7);
				} else if (remindDay.equals("sunday")) {
					selectedDayOfWeek.add(1);
				}
			}

			// Visibility is applied before checking, then the listener is reattached so later user
			// taps are tracked again.
			showAppropriateToggleButton();
			setAppropriateToggleButtonChecked();

			setupToggleButtonListener();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attaches the shared toggleListener to all seven toggles; each remove-and-set pair around
	 * programmatic setChecked calls must end here.
	 */
	private void setupToggleButtonListener() {
		mMon.setOnCheckedChangeListener(toggleListener);
		mTue.setOnCheckedChangeListener(toggleListener);
		mWed.setOnCheckedChangeListener(toggleListener);
		mThu.setOnCheckedChangeListener(toggleListener);
		mFri.setOnCheckedChangeListener(toggleListener);
		mSat.setOnCheckedChangeListener(toggleListener);
		mSun.setOnCheckedChangeListener(toggleListener);
	}

	/**
	 * Detaching lets setChecked change toggles without adding or removing days or sending
	 * requests.
	 */
	private void removeToggleButtonListener() {
		mMon.setOnCheckedChangeListener(null);
		mTue.setOnCheckedChangeListener(null);
		mWed.setOnCheckedChangeListener(null);
		mThu.setOnCheckedChangeListener(null);
		mFri.setOnCheckedChangeListener(null);
		mSat.setOnCheckedChangeListener(null);
		mSun.setOnCheckedChangeListener(null);
	}

	private void hideAllToggleButton() {
		mMon.setVisibility(View.GONE);
		mTue.setVisibility(View.GONE);
		mWed.setVisibility(View.GONE);
		mThu.setVisibility(View.GONE);
		mFri.setVisibility(View.GONE);
		mSat.setVisibility(View.GONE);
		mSun.setVisibility(View.GONE);
	}

	/**
	 * Should only be called while the listener is detached, as removeAllAlertDay does, or each
	 * uncheck would post a removal.
	 */
	private void uncheckAllToggleButton() {
		mMon.setChecked(false);
		mTue.setChecked(false);
		mWed.setChecked(false);
		mThu.setChecked(false);
		mFri.setChecked(false);
		mSat.setChecked(false);
		mSun.setChecked(false);
	}

	/**
	 * Joins the listed times with commas, for example "07:05,12:30"; an empty list gives an empty
	 * string, which addAlertDay checks before sending.
	 */
	private String getTimeList() {
		ArrayList<String> times = new ArrayList<String>();
		int length = mTimeData.size();
		for (int i = 0; i < length; i++) {
			TimeItem item = (TimeItem) mTimeData.get(i).data;
			times.add(item.time);
		}
		return TextUtils.join(",", times);
	}

	/**
	 * Turns the selected weekday numbers back into lowercase names in selection order, for example
	 * [4, 2] becomes "wednesday,monday"; numbers outside 1 to 7 add nothing.
	 */
	private String getDateList() {
		ArrayList<String> daysOfWeek = new ArrayList<String>();
		int length = selectedDayOfWeek.size();
		for (int i = 0; i < length; i++) {
			if (selectedDayOfWeek.get(i) == 2) {
				daysOfWeek.add("monday");
			}
			if (selectedDayOfWeek.get(i) == 3) {
				daysOfWeek.add("tuesday");
			}
			if (selectedDayOfWeek.get(i) == 4) {
				daysOfWeek.add("wednesday");
			}
			if (selectedDayOfWeek.get(i) == 5) {
				daysOfWeek.add("thursday");
			}
			if (selectedDayOfWeek.get(i) == 6) {
				daysOfWeek.add("friday");
			}
			if (selectedDayOfWeek.get(i) == 7) {
				daysOfWeek.add("saturday");
			}
			if (selectedDayOfWeek.get(i) == 1) {
				daysOfWeek.add("sunday");
			}
		}
		return TextUtils.join(",", daysOfWeek);
	}

	/**
	 * Checks the toggle for each stored day; it only ever checks, so callers clear or hide first
	 * and detach the listener beforehand.
	 */
	private void setAppropriateToggleButtonChecked() {
		int length = selectedDayOfWeek.size();
		for (int i = 0; i < length; i++) {
			int day = selectedDayOfWeek.get(i);
			if (day == Calendar.MONDAY) {
				mMon.setChecked(true);
			} else if (day == Calendar.TUESDAY) {
				mTue.setChecked(true);
			} else if (day == Calendar.WEDNESDAY) {
				mWed.setChecked(true);
			} else if (day == Calendar.THURSDAY) {
				mThu.setChecked(true);
			} else if (day == Calendar.FRIDAY) {
				mFri.setChecked(true);
			} else if (day == Calendar.SATURDAY) {
				mSat.setChecked(true);
			} else if (day == Calendar.SUNDAY) {
				mSun.setChecked(true);
			}
		}
	}

	/**
	 * Makes visible only the toggles whose weekday occurs between start and end. It does nothing
	 * while either date is empty, and it never hides a toggle. Any range of seven or more days
	 * shows all seven.
	 */
	private void showAppropriateToggleButton() {
		if (mStartDate.getText().toString().isEmpty()) {
			return;
		}
		if (mEndDate.getText().toString().isEmpty()) {
			return;
		}

		// Get day of week
		GregorianCalendar gc = new GregorianCalendar();

		Date startDay = null;
		Date endDay = null;

		try {
			startDay = Constants.SDF_YMD.parse(mStartDate.getText()
					.toString());
			endDay = Constants.SDF_YMD.parse(mEndDate.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		gc.setTime(startDay);

		// Each day is tested against one weekday, and a toggle that is already visible is skipped.
		while (gc.getTime().before(endDay) || gc.getTime().compareTo(endDay) == 0) {
			int checkDay = gc.get(Calendar.DAY_OF_WEEK);
			if (checkDay == Calendar.SUNDAY
					&& mSun.getVisibility() == View.GONE) {
				mSun.setVisibility(View.VISIBLE);
			} else if (checkDay == Calendar.MONDAY
					&& mMon.getVisibility() == View.GONE) {
				mMon.setVisibility(View.VISIBLE);
			} else if (checkDay == Calendar.TUESDAY
					&& mTue.getVisibility() == View.GONE) {
				mTue.setVisibility(View.VISIBLE);
			} else if (checkDay == Calendar.WEDNESDAY
					&& mWed.getVisibility() == View.GONE) {
				mWed.setVisibility(View.VISIBLE);
			} else if (checkDay == Calendar.THURSDAY
					&& mThu.getVisibility() == View.GONE) {
				mThu.setVisibility(View.VISIBLE);
			} else if (checkDay == Calendar.FRIDAY
					&& mFri.getVisibility() == View.GONE) {
				mFri.setVisibility(View.VISIBLE);
			} else if (checkDay == Calendar.SATURDAY
					&& mSat.getVisibility() == View.GONE) {
				mSat.setVisibility(View.VISIBLE);
			}

			gc.add(Calendar.DATE, 1);
		}
	}

	/**
	 * Posts the reminder's message, total days and any set dates as section s3. It returns false
	 * once the request has started. It returns true when nothing was sent, either because there is
	 * no token or the user is a guest, or because building the request threw.
	 */
	private boolean updateDB(final AsyncWebService.OnCallBackInterface finish) {
		if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
			try {
				GlucoseReminder record = prepareRecord();

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("section", "s3"));
				params.add(new BasicNameValuePair("record_date", mTargetDate));
				params.add(new BasicNameValuePair("user_id", mLoginID));
				params.add(new BasicNameValuePair("alert_order", mAlertOrder));
				// The message is sent as the remindArray entry at the spinner position, the same
				// list processData matches against.
				params.add(new BasicNameValuePair("remind", remindArray[mRemind
						.getSelectedItemPosition()]));
				params.add(new BasicNameValuePair("total_day", mTotalDay.getText().toString()));
				// Empty dates are left out rather than sent blank.
				if (!record.getEndDate().isEmpty()) {
					params.add(new BasicNameValuePair("end_time", record
							.getEndDate()));
				}
				if (!record.getStartDate().isEmpty()) {
					params.add(new BasicNameValuePair("start_time", record
							.getStartDate()));
				}

				AsyncWebService task = new AsyncWebService(
						getActivity(), Constants.REQUEST_POST,
						"glucoseController.php", params, finish);
				task.execute();

				// The request runs in the background; finish reports the outcome, so the return
				// value only tells whether a request was started.
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
		}
		return true;
	}

	// =============================================//
	// Add alert day to database //
	// =============================================//

	private boolean addAlertDay(String day) {
		// Posts one added weekday. The time list and both dates go along only when all three are
		// present, which lets the server create reminders right away. It returns true when
		// skipped, and false when sent or when building the request failed.
		if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("section", "alert_day"));
				params.add(new BasicNameValuePair("record_date", mTargetDate));
				params.add(new BasicNameValuePair("user_id", mLoginID));
				params.add(new BasicNameValuePair("alert_order", mAlertOrder));
				params.add(new BasicNameValuePair("remind_day", day));
				params.add(new BasicNameValuePair("remind", remindArray[mRemind.getSelectedItemPosition()]));

				String timeList = getTimeList();
				if (!timeList.isEmpty()
						&& !mStartDate.getText().toString().isEmpty()
						&& !mEndDate.getText().toString().isEmpty()) {
					params.add(new BasicNameValuePair("remind_time_list",
							timeList));
					params.add(new BasicNameValuePair("start_time", mStartDate
							.getText().toString()));
					params.add(new BasicNameValuePair("end_time", mEndDate
							.getText().toString()));
				}

				AsyncWebService task = new AsyncWebService(
						getActivity(), Constants.REQUEST_POST,
						"glucoseController.php", params, callback);
				task.execute();

				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	// =============================================//
	// Delete remind record from database //
	// =============================================//

	private void removeRecord() {
		// Asks the server to delete the whole reminder identified by alert order and target date;
		// failure shows a toast with the server message or the login-fail text.
		if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("section", "removeAlert"));
				params.add(new BasicNameValuePair("record_date", mTargetDate));
				params.add(new BasicNameValuePair("user_id", mLoginID));
				params.add(new BasicNameValuePair("alert_order", mAlertOrder));

				AsyncWebService task = new AsyncWebService(
						getActivity(), Constants.REQUEST_POST,
						"glucoseController.php", params,
						new AsyncWebService.OnCallBackInterface() {

							@Override
							public void onFinished(Boolean status,
												   String json, String errorMessage) {
								if (status == true) {

								} else {
									String message = (errorMessage == null || errorMessage
											.isEmpty()) ? getResources()
											.getString(R.string.login_fail)
											: errorMessage;

									Toast.makeText(getActivity(),
											message, Toast.LENGTH_LONG)
											.show();
								}
							}
						});

				task.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// =============================================//
	// Delete alert day from database //
	// =============================================//

	private void removeAlertDay(String day) {
		// Posts removal of one weekday; the local list was already updated by the caller whether
		// or not this succeeds.
		if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("section", "alert_day"));
				params.add(new BasicNameValuePair("opt", "REMOVE"));
				params.add(new BasicNameValuePair("record_date", mTargetDate));
				params.add(new BasicNameValuePair("user_id", mLoginID));
				params.add(new BasicNameValuePair("alert_order", mAlertOrder));
				params.add(new BasicNameValuePair("remind_day", day));

				AsyncWebService task = new AsyncWebService(
						getActivity(), Constants.REQUEST_POST,
						"glucoseController.php", params,
						new AsyncWebService.OnCallBackInterface() {

							@Override
							public void onFinished(Boolean status,
												   String json, String errorMessage) {
								if (status == true) {

								} else {
									String message = (errorMessage == null || errorMessage
											.isEmpty()) ? getResources()
											.getString(R.string.login_fail)
											: errorMessage;

									Toast.makeText(getActivity(),
											message, Toast.LENGTH_LONG)
											.show();
								}
							}
						});
				task.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// =============================================//
	// Remove all alert day from database //
	// =============================================//

	private void removeAllAlertDay() {
		// Reset shared by both branches below: the listener is detached so unchecking sends no
		// per-day removals, toggles are rebuilt for the current range, then the count and status
		// are recomputed.
		AsyncWebService.OnCallBackInterface finish = new AsyncWebService.OnCallBackInterface() {
			@Override
			public void onFinished(Boolean status, String json,
								   String errorMessage) {
				if (status == true) {
					selectedDayOfWeek.clear();
					removeToggleButtonListener();
					uncheckAllToggleButton();
					hideAllToggleButton();
					showAppropriateToggleButton();
					calDays();
					checkStatus();
					setupToggleButtonListener();
				} else {
					String message = (errorMessage == null || errorMessage
							.isEmpty()) ? getResources().getString(
							R.string.login_fail) : errorMessage;

					Toast.makeText(getActivity(), message,
							Toast.LENGTH_LONG).show();
				}
			}
		};

		// Logged-in users reset the UI only after the server confirms; on failure a toast is shown
		// and the old selection stays.
		if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("section", "alert_day"));
				params.add(new BasicNameValuePair("opt", "REMOVEALL"));
				params.add(new BasicNameValuePair("record_date", mTargetDate));
				params.add(new BasicNameValuePair("user_id", mLoginID));
				params.add(new BasicNameValuePair("alert_order", mAlertOrder));

				AsyncWebService task = new AsyncWebService(
						getActivity(), Constants.REQUEST_POST,
						"glucoseController.php", params, finish);
				task.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Guests, or users without a token, are reset locally at once.
			selectedDayOfWeek.clear();
			removeToggleButtonListener();
			uncheckAllToggleButton();
			hideAllToggleButton();
			showAppropriateToggleButton();
			calDays();
			checkStatus();
			setupToggleButtonListener();
		}
	}

	/**
	 * Replaces both the adapter rows and mTimeData with the times in the array. A row missing
	 * "remind_time" stops the loop, and the adapter is then left empty.
	 */
	private void processTime(JSONArray array) {
		try {
			mAdapter.clear();
			mTimeData.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				TimeItem time = new TimeItem();
				time.time = obj.getString("remind_time");
				TypedData<TimeItem> typedData = new TypedData<TimeItem>();
				typedData.data = time;
				typedData.type = Constants.TIME_ITEM;
				mTimeData.add(typedData);
			}

			mAdapter.addAll(mTimeData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A logged-in delete is sent to the server with the item's time. The reply is expected to be
	 * the remaining times, which replace the list. Otherwise, for a guest or any mode other than
	 * DELETE, the row is removed from mTimeData only.
	 */
	@Override
	public void onTimeItemClick(final int position, Constants.CLICK_MODE mode) {
		if (mode == Constants.CLICK_MODE.DELETE && !mActivity.isGuestLogin()) {
			try {
				TypedData<TimeItem> item = mTimeData.get(position);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("section", "alert_time"));
				params.add(new BasicNameValuePair("opt", "REMOVE"));
				params.add(new BasicNameValuePair("user_id", mLoginID));
				params.add(new BasicNameValuePair("alert_order", mAlertOrder));
				params.add(new BasicNameValuePair("remind_time",
						item.data.time));
				params.add(new BasicNameValuePair("record_date", mTargetDate));

				AsyncWebService task = new AsyncWebService(
						getActivity(), Constants.REQUEST_POST,
						"glucoseController.php", params,
						new AsyncWebService.OnCallBackInterface() {

							@Override
							public void onFinished(Boolean status,
												   String json, String errorMessage) {
								if (status == true) {
									try {
										JSONArray array = new JSONArray(json);
										processTime(array);
										checkStatus();
									} catch (Exception e) {
										e.printStackTrace();
									}

								} else {
									String message = (errorMessage == null || errorMessage
											.isEmpty()) ? getResources()
											.getString(
													R.string.no_connection_msg)
											: errorMessage;

									Toast.makeText(getActivity(),
											message, Toast.LENGTH_LONG)
											.show();
								}
							}
						});
				task.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Removing by position shifts later rows down, and the adapter is refilled from
			// mTimeData so both stay aligned.
			mTimeData.remove(position);
			mAdapter.addAll(mTimeData);
			checkStatus();
		}
	}

	/**
	 * Adds a reminder time, formatted with two digits each, so 7 and 5 become "07:05". A logged-in
	 * user's time is posted and the reply's time array replaces the list. A guest's time is
	 * appended locally.
	 */
	@Override
	public void onTimeSet(TimePicker view, final int hourOfDay, final int minute) {
		if (!mActivity.isGuestLogin()) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("section", "alert_time"));
				params.add(new BasicNameValuePair("user_id", mLoginID));
				params.add(new BasicNameValuePair("alert_order", mAlertOrder));
				params.add(new BasicNameValuePair("remind_time", String.format(
						"%02d:%02d", hourOfDay, minute)));
				params.add(new BasicNameValuePair("record_date", mTargetDate));
				params.add(new BasicNameValuePair("remind", remindArray[mRemind
						.getSelectedItemPosition()]));

				// The weekday list and both dates are sent only when all three are present,
				// matching what addAlertDay does from the day side.
				String dateList = getDateList();
				if (!dateList.isEmpty()
						&& !mStartDate.getText().toString().isEmpty()
						&& !mEndDate.getText().toString().isEmpty()) {
					params.add(new BasicNameValuePair("remind_day_list",
							dateList));
					params.add(new BasicNameValuePair("start_time", mStartDate
							.getText().toString()));
					params.add(new BasicNameValuePair("end_time", mEndDate
							.getText().toString()));
				}

				AsyncWebService task = new AsyncWebService(
						getActivity(), Constants.REQUEST_POST,
						"glucoseController.php", params,
						new AsyncWebService.OnCallBackInterface() {

							@Override
							public void onFinished(Boolean status,
												   String json, String errorMessage) {
								// A reply that isn't a JSON array throws and leaves the list
								// unchanged.
								if (status == true) {
									try {
										JSONArray array = new JSONArray(json);
										processTime(array);
										checkStatus();
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									String message = (errorMessage == null || errorMessage
											.isEmpty()) ? getResources()
											.getString(
													R.string.no_connection_msg)
											: errorMessage;

									Toast.makeText(getActivity(),
											message, Toast.LENGTH_LONG)
											.show();
								}
							}
						});
				task.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {

			// The guest path never calls the server, so the time exists only until the view is
			// rebuilt.
			TimeItem time = new TimeItem();
			time.time = String.format("%02d:%02d", hourOfDay,
					minute);

			TypedData<TimeItem> typedData = new TypedData<TimeItem>();
			typedData.data = time;
			typedData.type = Constants.TIME_ITEM;

			mTimeData.add(typedData);
			mAdapter.addAll(mTimeData);
			checkStatus();
		}
	}

	/**
	 * Saves the record through updateDB before leaving. The page changes only inside the callback,
	 * after a successful post, and a failure keeps the user here with a toast. The returned value
	 * is updateDB's: false once a request has started, true when none was sent.
	 */
	@Override
	public boolean onLeaveFragment(final int toFragment) {
		AsyncWebService.OnCallBackInterface toPage = new AsyncWebService.OnCallBackInterface() {
			@Override
			public void onFinished(Boolean status, String json,
								   String errorMessage) {
				if (status == true) {
					mChange.pageChange(toFragment, true);
				} else {
					String message = (errorMessage == null || errorMessage
							.isEmpty()) ? getResources().getString(
							R.string.login_fail) : errorMessage;

					Toast.makeText(getActivity(), message,
							Toast.LENGTH_LONG).show();
				}
			}
		};

		AsyncWebService.OnCallBackInterface toBack = new AsyncWebService.OnCallBackInterface() {
			@Override
			public void onFinished(Boolean status, String json,
								   String errorMessage) {
				if (status == true) {
					mChange.backBtnClick(true);
				} else {
					String message = (errorMessage == null || errorMessage
							.isEmpty()) ? getResources().getString(
							R.string.login_fail) : errorMessage;

					Toast.makeText(getActivity(), message,
							Toast.LENGTH_LONG).show();
				}
			}
		};

		// -1 means leaving through the back button
		if (toFragment != Constants.PREVIOUS_FRAGMENT) {
			return updateDB(toPage);
		} else {
			return updateDB(toBack);
		}
	}
}
