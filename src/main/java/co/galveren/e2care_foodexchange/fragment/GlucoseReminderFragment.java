/*
 * Shows the glucose reminders saved for the date in the top date field and lets the user add, open
 * or delete them. fetchAlertData asks glucoseController.php (section "s3") for that date, and its
 * callback passes the JSON to populateAlertList, which rebuilds mAlertData and the adapter and
 * works out isLastRecComplete. addRecord posts a new reminder with the next alert_order and opens
 * it through openReminder once the server accepts it. A row click also goes through openReminder,
 * while a delete posts "removeAlert" and then fetches again. Picking a date or resetting the
 * calendar rewrites the date field and the preference, then fetches again.
 */
package co.galveren.e2care_foodexchange.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.adapter.MedicineListAdapter;
import co.galveren.e2care_foodexchange.model.MedicNoteItem;
import co.galveren.e2care_foodexchange.model.TypedData;
import co.galveren.e2care_foodexchange.service.AsyncWebService;
import co.galveren.e2care_foodexchange.utils.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page 51: the glucose reminders of the chosen date. A row opens the edit page 511
 * (GlucoseAddReminderFragment), which reads the chosen reminder from pref "glucoseReminderAlertOrder"
 * and the date from pref "target_date".
 */
public class GlucoseReminderFragment extends MgntToolBaseFragment
				implements MedicineListAdapter.ItemClickListener, MgntToolBaseFragment.CalendarClickListener {

	private RecyclerView mReminderListView;

	private LinearLayout mBtnAddRecord;

	private MedicineListAdapter mAdapter;
	private LinearLayoutManager mLayoutManager;

	/**
	 * Filled in the same order the adapter receives, so onItemClick can index it by the clicked
	 * position; its size also gives the next alert_order.
	 */
	private List<TypedData> mAlertData = new ArrayList<>();

	/**
	 * Reminder codes as the server stores them; remindArrayLocal holds the display text at the
	 * same index, and index 0 is the default for new reminders.
	 */
	private String[] remindArray;
	private String[] remindArrayLocal;

	/**
	 * The reply's total_record; the reminder whose alert_order equals it counts as the last one.
	 */
	private int numOfRec = 0;

	/**
	 * Stays true until a reply shows the last reminder with a missing field; the add button checks
	 * it.
	 */
	private boolean isLastRecComplete = true;

	@Override
	public void onAfterResume() {
		super.onAfterResume();

		mActivity.changeSelected(4);

		if (mActivity.isGuestLogin()) {
			// Only the look changes here; the add click handler is what stops guests.
			mBtnAddRecord.setAlpha(Constants.GUEST_UI_OPACITY);
		}

	}

	@Override
	public void createBasicElements(View rootView) {

		createTopLeftMenu(rootView);

		createTopRightMenu(rootView);

		createBottomMenu(rootView);

		createTopBackButton(rootView);

		BaseCalendarClickListener calendarlistener = new BaseCalendarClickListener();
		// Registers this fragment, so the date input's clicks and resets reach onCalendarClick and
		// onCalendarReset below.
		calendarlistener.setCalendarClickListener(this);

		createTopDateInput(rootView, calendarlistener);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_bloodsugar_addremind, container, false);

		// create basic components including title, menu, content header
		createBasicElements(rootView);

		/* record list view */
		mEventList = new ArrayList<>();
		// This fragment is the click listener, so row taps and delete taps arrive at onItemClick.
		mAdapter = new MedicineListAdapter(getActivity(), this);

		/* list view */
		mReminderListView = (RecyclerView) rootView.findViewById(R.id.record_list);
		mReminderListView.setHasFixedSize(false);
		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(getActivity(),
				LinearLayoutManager.VERTICAL, false);
		mReminderListView.setLayoutManager(mLayoutManager);

		mReminderListView.setAdapter(mAdapter);
		mReminderListView.setItemAnimator(new DefaultItemAnimator());

		// The adapter does not dim the delete icon of reminder rows, so guests get it dimmed here
		// as each row appears. onItemClick ignores their delete.
		mReminderListView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View view) {
				if (((MyCustomActivity) getActivity()).isGuestLogin()) {
					view.findViewById(R.id.medicinenote_delete_item).setAlpha(Constants.GUEST_UI_OPACITY);
				}
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {
			}
		});

		mBtnAddRecord = (LinearLayout) rootView.findViewById(R.id.bloodsugar_addremind_addrecord);

		mBtnAddRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Guests cannot create reminders; the click does nothing.
				if (mActivity.isGuestLogin()) {
					return;
				}

				// Adding is blocked while the last reminder still has empty fields. With no
				// reminders at all, adding is always allowed.
				if (mAlertData.size() > 0 && !isLastRecComplete) {

					String message = mActivity.getResources().getString(R.string.missing_info_msg);

					new AlertDialog.Builder(mActivity)
							.setNeutralButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setMessage(message)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();

				}else {

					// Reached only for non-guests when the list is empty or its last reminder is
					// complete.
					addRecord();

				}
			}
		});

		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loaded before fetchAlertData, because populateAlertList reads them when the response
		// arrives. The server sends the base code; the same index gives the display text.
		remindArray = getResources().getStringArray(R.array.glucose_note_message_base_array);
		remindArrayLocal = getResources().getStringArray(R.array.glucose_note_message_array);

		fetchAlertData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 carries the picked date in the "date" extra.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					String str = data.getStringExtra("date");
					Date date = Constants.SDF_YMD.parse(str);
					// Parsing and formatting again writes the date in SDF_YMD form; text that does
					// not parse throws into the catch, so the date, preference and list stay as
					// they were.
					mDateText.setText(Constants.SDF_YMD.format(date));
					updatePreference(Constants.SDF_YMD.format(date));

					fetchAlertData();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/* For maintaining locale content */
		((MyCustomActivity) getActivity()).keepLocale();
	}

	private void populateAlertList(JSONObject reply) {

		try {

			JSONArray recordsData;
			JSONObject item;

			isLastRecComplete = true;//always true before adapter reset

			// Both lists are emptied first, so a refetch replaces the rows and does not add to
			// them.
			mAdapter.clear();
			mAlertData.clear();

			// A reply without total_record throws here, and the catch shows its message with the
			// list left empty.
			numOfRec = reply.getInt("total_record");//number of records

			if (reply.has("record")) {
				recordsData = reply.getJSONArray("record");
			}else {
				// With no record array the list stays empty and isLastRecComplete stays true, so
				// adding remains allowed.
				return;
			}

			for (int i = 0; i < recordsData.length(); i++) {
				item = recordsData.getJSONObject(i);

				MedicNoteItem entry = new MedicNoteItem();

				// alert_order comes as text; a non-numeric value throws, the catch shows a toast,
				// and the adapter stays empty because addAll is never reached.
				entry.alert_order = Integer.parseInt(item.getString("alert_order"));

				if (!item.isNull("remind")) {

					for (int j = 0; j < remindArray.length; j++) {
						// Codes are matched without regard to case; a code found in neither array
						// leaves entry.message as the new MedicNoteItem holds it.
						if (item.getString("remind").equalsIgnoreCase(remindArray[j])) {
							entry.message = remindArrayLocal[j];//display localized string
							break;
						}
					}
				}else {
					entry.message = getResources().getString(R.string.please_enter_str);
				}

				// A null start or end time is shown as the "please enter" text, so the row tells
				// the user what is missing.
				if (!item.isNull("start_time")) {
					entry.start_date = item.getString("start_time");
				}else {
					entry.start_date = getResources().getString(R.string.please_enter_str);
				}

				if (!item.isNull("end_time")) {
					entry.end_date = item.getString("end_time");
				}else {
					entry.end_date = getResources().getString(R.string.please_enter_str);
				}

				TypedData block = new TypedData();
				block.data = entry;
				block.type = Constants.MEDIC_NOTE_ITEM;

				mAlertData.add(block);

				// With total_record 3, only the reminder with alert_order 3 is checked; if no
				// record has that order, isLastRecComplete stays true.
				if (entry.alert_order == numOfRec) {

					// the last reminder is complete only when every field is filled in
					isLastRecComplete = !item.isNull("remind") && !item.getString("remind").isEmpty()
							&& !item.isNull("start_time") && !item.getString("start_time").isEmpty()
							&& !item.isNull("end_time") && !item.getString("end_time").isEmpty()
							&& item.getJSONArray("alert_day").length() > 0
							&& item.getJSONArray("alert_time").length() > 0;

				}
			}

			// Rows are shown in the reverse of the order the reply lists them.
			Collections.reverse(mAlertData);
			mAdapter.addAll(mAlertData);

		}catch (Exception e) {
			e.printStackTrace();

			Toast.makeText(getActivity(),
					e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	private void fetchAlertData() {

		// With an empty token no request is sent, and the list keeps the rows it has.
		if (mLoginToken.isEmpty()) {
			return;
		}

		try {

			List<NameValuePair> params = new ArrayList<>();

			params.add(new BasicNameValuePair("user_id", mLoginID));
			// The same date text that openReminder saves as target_date, so the edit page works on
			// the same day.
			params.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));
			params.add(new BasicNameValuePair("section", "s3"));
			// The page size of 999 asks for all reminders of the chosen date in one response.
			params.add(new BasicNameValuePair("pagesize", "999"));

			String controller = "glucoseController.php";

			new AsyncWebService(getActivity(), Constants.REQUEST_GET, controller, params, new AsyncWebService.OnCallBackInterface() {
				@Override
				public void onFinished(Boolean success, String response, String errorMsg) {

					if (success) {
						// A successful call with a null body changes nothing; a body that is not
						// JSON is only logged.
						if (response != null) {
							try {
								JSONObject reply = new JSONObject(response);
								populateAlertList(reply);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}else {

						String msg = errorMsg;

						// The server's error text is shown when there is one; otherwise the
						// generic no-connection message.
						if (msg == null || msg.isEmpty()) {
							msg = getResources().getString(R.string.no_connection_msg);
						}
						Toast.makeText(getActivity(),
								msg, Toast.LENGTH_LONG).show();

					}

				}
			}).execute();

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * The edit page (511) reads the reminder number and the date from these preferences, so they
	 * must be written before the page change.
	 */
	private void openReminder(int alertOrder) {

		SharedPreferences.Editor editor = getActivity().getSharedPreferences(
				"user_data", Activity.MODE_PRIVATE).edit();

		// Saved as text; the edit page picks it up after the page change below.
		editor.putString("glucoseReminderAlertOrder", Integer.toString(alertOrder));
		editor.putString("target_date", mDateText.getText().toString());
		editor.apply();

		mChange.pageChange(Constants.GLUCOSE_ADD_REMINDER_FRAGMENT, false);
	}

	@Override
	public void onItemClick(int position, Constants.CLICK_MODE mode) {

		switch (mode) {

			case SHOW:
				// The position is valid for mAlertData because it was filled in the adapter's
				// order.
				TypedData data = mAlertData.get(position);

				openReminder(((MedicNoteItem) data.data).alert_order);

				break;

			case DELETE:
				// Delete is checked again here because the dimmed delete icon still delivers
				// clicks.
				if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {

					try {

						List<NameValuePair> deleteParams = new ArrayList<>();

						TypedData currentData = mAlertData.get(position);

						deleteParams.add(new BasicNameValuePair("section", "removeAlert"));
						deleteParams.add(new BasicNameValuePair("user_id", mLoginID));
						// The server finds the reminder by user, date and alert_order.
						deleteParams.add(new BasicNameValuePair("alert_order", Integer.toString(((MedicNoteItem) currentData.data).alert_order)));
						deleteParams.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));

						String deleteController = "glucoseController.php";
						new AsyncWebService(getActivity(), Constants.REQUEST_POST, deleteController, deleteParams, new AsyncWebService.OnCallBackInterface() {
							@Override
							public void onFinished(Boolean success, String response, String errorMsg) {

								// Fetching again after the delete brings the rows, numOfRec and
								// isLastRecComplete into line with the server.
								if (success) {

									/* Upon webService task done, fetch the list again */
									fetchAlertData();

								} else {
									String msg = errorMsg;

									if (msg == null || msg.isEmpty()) {
										msg = getResources().getString(R.string.no_connection_msg);
									}
									Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
								}
							}
						}).execute();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;

		}
	}

	private void addRecord() {

		// The same token and guest checks as the fetch and delete paths; when they fail, nothing
		// is posted.
		if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {

			try {

				List<NameValuePair> params = new ArrayList<>();

				// New reminders are numbered after the current count: 3 reminders give
				// alert_order 4. This relies on orders running 1..n with no gaps.
				final int alertOrder = mAlertData.size() + 1;

				params.add(new BasicNameValuePair("section", "s3"));
				params.add(new BasicNameValuePair("user_id", mLoginID));
				params.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));
				params.add(new BasicNameValuePair("alert_order", Integer.toString(alertOrder)));
				params.add(new BasicNameValuePair("remind", remindArray[0]));//default reminder

				String controller = "glucoseController.php";

				new AsyncWebService(getActivity(), Constants.REQUEST_POST, controller, params, new AsyncWebService.OnCallBackInterface() {
					@Override
					public void onFinished(Boolean success, String response, String errorMsg) {
						if (success) {

							// The new reminder is opened right away without fetching again; the
							// edit page reads alertOrder from the preference written by
							// openReminder.
							openReminder(alertOrder);

						}else {

							String msg = errorMsg;

							if (msg == null || msg.isEmpty()) {
								msg = getResources().getString(R.string.no_connection_msg);
							}
							Toast.makeText(getActivity(),
									msg, Toast.LENGTH_LONG).show();

						}
					}
				}).execute();

			}catch (Exception e) {

				e.printStackTrace();

			}

		}
	}


	@Override
	public boolean onLeaveFragment(int pageId) {

		return true;// allow fragment change
	}

	@Override
	public void onCalendarClick(BaseCalendarClickListener listener) {
		// Only passes the click on to the listener; the date itself changes when the picker
		// returns to onActivityResult.
		listener.onPreCalendarClick();
	}

	@Override
	public void onCalendarReset(BaseCalendarClickListener listener) {

		Date date = new Date();
		// Resetting the calendar jumps to today, saves it as the selected date and reloads that
		// day's reminders.
		mDateText.setText(Constants.SDF_YMD.format(date));
		updatePreference(Constants.SDF_YMD.format(date));

		fetchAlertData();

	}
}
