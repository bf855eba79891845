/*
 * Lists the user's notices grouped by day. Once the activity is created, notices are fetched for
 * the logged-in user and flattened into day-header and item rows, which are handed to the adapter.
 * Ticking an item posts its finished state. Clicking an item stores its order and date in the
 * shared preferences and switches to the add-record page for its type. Both callbacks index
 * mNoticeData by adapter position, so that list must stay in the adapter's order.
 */
package co.galveren.e2care_foodexchange.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.adapter.NoticeListAdapter;
import co.galveren.e2care_foodexchange.model.NoticeHeader;
import co.galveren.e2care_foodexchange.model.NoticeItem;
import co.galveren.e2care_foodexchange.model.TypedData;
import co.galveren.e2care_foodexchange.service.AsyncWebService;
import co.galveren.e2care_foodexchange.utils.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the adapter's ItemListener, so row checks and clicks come back here by position.
 */
public class NoticeFragment extends MgntToolBaseFragment implements NoticeListAdapter.ItemListener {

	private RecyclerView mNoticeListView;
	private NoticeListAdapter mAdapter;
	/**
	 * Headers and items in the same order given to the adapter; the positions the adapter reports
	 * index straight into it.
	 */
	private List<TypedData> mNoticeData = new ArrayList<>();
	private LinearLayoutManager mLayoutManager;

	/**
	 * super sets mActivity and reloads the preferences first, then the selection is replaced with
	 * 12.
	 */
	@Override
	public void onAfterResume() {
		super.onAfterResume();
		((MyCustomActivity)getActivity()).changeSelected(12);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fetching here runs after onCreateView has built mAdapter, and after onAttach has loaded
		// mLoginToken.
		fetchNoticeData();
	}

	@Override
	public void createBasicElements(View view) {
		createTopLeftMenu(view);
		createTopRightMenu(view);
		createBottomMenu(view);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		// Inflates its own layout rather than using the base's decor view.
		View view = inflater.inflate(R.layout.fragment_remindnote, container, false);
		createBasicElements(view);

		mAdapter = new NoticeListAdapter(getActivity(), this);
		mNoticeListView = (RecyclerView) view.findViewById(R.id.remindnote_list);
		mNoticeListView.setHasFixedSize(false);
		mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mNoticeListView.setLayoutManager(mLayoutManager);
		mNoticeListView.setAdapter(mAdapter);
		mNoticeListView.setItemAnimator(new DefaultItemAnimator());


		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * A header row is added whenever a row's "day" differs, ignoring case, from the previous
	 * row's. Rows for one day must therefore be adjacent, or that day gets a second header. Any
	 * failure toasts its message and skips addAll, so the adapter, already cleared, stays empty.
	 */
	private void populateNoticeList(JSONArray jsonArray){

		try {
			int i;
			JSONObject jsonObject;
			mAdapter.clear();
			mNoticeData.clear();

			String previousDay = "";
			// One Calendar is reused for every header; only its time is reset per day.
			Calendar calendar = Calendar.getInstance();
			String[] dayOfWeekArray = getResources().getStringArray(R.array.day_of_week_array);

			for (i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);

				// A header row starts each new day
				if(!previousDay.equalsIgnoreCase(jsonObject.getString("day"))){
					NoticeHeader headerItem = new NoticeHeader();
					headerItem.dateStr = jsonObject.getString("day");
					calendar.setTime(Constants.SDF_YMD.parse(headerItem.dateStr));
					// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and indexes the array
					// directly, so a Monday reads entry 2 and entry 0 is never used.
					int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
					headerItem.dateStr = headerItem.dateStr + dayOfWeekArray[dayOfWeek];

					TypedData data = new TypedData();
					data.data = headerItem;
					data.type = Constants.NOTICE_HEADER;

					mNoticeData.add(data);

					previousDay = jsonObject.getString("day");
				}

				NoticeItem noticeItem = new NoticeItem();
				noticeItem.record_date = jsonObject.getString("record_date");
				noticeItem.alert_order = jsonObject.getString("alert_order");
				noticeItem.notice_type = jsonObject.getString("alert_type");
				// The shown message is the remind time, then a space, then the reminder text.
				noticeItem.notice_message = jsonObject.getString("remind_time") + " "
						+ jsonObject.getString("remind_msg");
				// "id" arrives as a string and is parsed to int; is_finished is true only when the
				// server sends 1.
				noticeItem.alert_id = Integer.parseInt(jsonObject.getString("id"));
				noticeItem.is_finished = jsonObject.getInt("is_finished") == 1;
				noticeItem.notice_date = jsonObject.getString("day");

				TypedData data = new TypedData();
				data.data = noticeItem;
				data.type = Constants.NOTICE_ITEM;

				mNoticeData.add(data);
			}
			mAdapter.addAll(mNoticeData);

		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Does nothing without a login token. A successful reply with a JSON body is parsed as an
	 * array and rendered. A failure with no message falls back to the no-connection string.
	 */
	private void fetchNoticeData() {

		if (!mLoginToken.isEmpty()) {
			try {
				List<NameValuePair> params = new ArrayList<>();

				params.add(new BasicNameValuePair("section", "getNoticeForApp"));
				params.add(new BasicNameValuePair("user_id", mLoginID));

				AsyncWebService task = new AsyncWebService(getActivity(), Constants.REQUEST_GET,
						"dashboardController.php", params, new AsyncWebService.OnCallBackInterface() {

							@Override
							public void onFinished(Boolean result, String json, String exception) {

								if (result) {
									if(json != null) {
										try {
											JSONArray jsonArray= new JSONArray(json);
											populateNoticeList(jsonArray);
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								} else {
									if(exception == null || exception.isEmpty()) {
										exception = getResources().getString(R.string.no_connection_msg);
									}
									Toast.makeText(getActivity(), exception, Toast.LENGTH_LONG).show();
								}
							}
						});
				task.execute(new String[0]);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Skipped for guests and without a token. The row at layoutPosition is cast to NoticeItem, so
	 * it must be an item row, not a header. The checked state is sent as "1" or "0", and only
	 * failures are reported.
	 */
	@Override
	public void onItemCheck(int layoutPosition, boolean checked){
		if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
			try {
				List<NameValuePair> params = new ArrayList<>();

				TypedData typedData = mNoticeData.get(layoutPosition);

				params.add(new BasicNameValuePair("section", "updateAlertForApp"));
				params.add(new BasicNameValuePair("user_id", mLoginID));
				params.add(new BasicNameValuePair("is_finished", checked ? "1" : "0"));
				params.add(new BasicNameValuePair("notice_id", Integer.toString(((NoticeItem)typedData.data).alert_id)));
				params.add(new BasicNameValuePair("notice_date", ((NoticeItem)typedData.data).notice_date));

				AsyncWebService task = new AsyncWebService(getActivity(), Constants.REQUEST_POST,
						"dashboardController.php", params, new AsyncWebService.OnCallBackInterface() {

					@Override
					public void onFinished(Boolean result, String json, String exception) {

						if (!result) {
							if(exception == null || exception.isEmpty()) {
								exception = getResources().getString(R.string.no_connection_msg);
							}
							Toast.makeText(getActivity(), exception, Toast.LENGTH_LONG).show();
						}
					}
				});
				task.execute(new String[0]);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each known type stores its order under its own key, and stores the record date as
	 * target_date, the key getPreference reads. It then switches page; any other type does
	 * nothing.
	 */
	@Override
	public void onItemClick(int layoutPosition){
		TypedData typedData = mNoticeData.get(layoutPosition);

		SharedPreferences sp = getActivity().getSharedPreferences("user_data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		switch(((NoticeItem)typedData.data).notice_type){
			case "medic":
				editor = sp.edit();
				editor.putString("medicineNoteExeOrder", ((NoticeItem)typedData.data).alert_order);
				editor.putString("target_date", ((NoticeItem)typedData.data).record_date);
				editor.apply();

				mChange.pageChange(Constants.MEDIC_NOTE_ADD_RECORD_FRAGMENT, false);
				break;

			case "booking":

				editor = sp.edit();
				editor.putString("medicAppointmentOrder", ((NoticeItem)typedData.data).alert_order);
				editor.putString("target_date", ((NoticeItem)typedData.data).record_date);
				editor.apply();

				mChange.pageChange(Constants.MEDIC_APPOINTMENT_ADD_RECORD_FRAGMENT, false);
				break;

			case "glucose":

				editor = sp.edit();
				editor.putString("glucoseReminderAlertOrder", ((NoticeItem)typedData.data).alert_order);
				editor.putString("target_date", ((NoticeItem)typedData.data).record_date);
				editor.apply();

				mChange.pageChange(Constants.GLUCOSE_ADD_REMINDER_FRAGMENT, false);
				break;

			default:
				break;
		}

	}

	@Override
	public boolean onLeaveFragment(int nextView){
		return true;	// Always permit leaving this fragment
	}
}
