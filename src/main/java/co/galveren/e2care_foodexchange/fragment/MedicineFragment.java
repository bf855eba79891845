/*
 * Shows the medicine records for one date as a list, and lets the user re-sort it, open a record,
 * delete one or start a new one. Choosing a spinner entry stores its index in the "user_data"
 * preferences as mSort and calls fetchMedicData, which sends a matching sort key to
 * medicController.php. The JSON reply goes to populateMedicList, which rebuilds mMedicData and the
 * adapter in the same reversed order, so adapter positions index mMedicData directly. Opening or
 * adding a record writes "medicineExeOrder" to the same preferences before switching page.
 * fetchEvents fills the inherited mEventList with record dates from a separate request.
 */
package co.galveren.e2care_foodexchange.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.adapter.MedicineListAdapter;
import co.galveren.e2care_foodexchange.model.MedicItem;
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

public class MedicineFragment extends MgntToolBaseFragment implements MedicineListAdapter.ItemClickListener, MgntToolBaseFragment.CalendarClickListener {
	private RecyclerView mMedicListView;
	private MedicineListAdapter mAdapter;
	private LinearLayoutManager mLayoutManager;
	private LinearLayout mBtnReorder;

	private Spinner mSpnSortOrder;
	private LinearLayout mBtnAddRecord;
	/**
	 * Parsed records in the order the adapter shows them, the reverse of the reply order;
	 * onItemClick and addRecord rely on this list matching the adapter.
	 */
	private List<TypedData> mMedicData = new ArrayList<TypedData>();
	private String mSortOrder = "sortorder";
	/**
	 * Spinner index from 0 to 5, compared against the SORT_ constants; populateMedicList reads it
	 * to choose which field becomes each item's subtext.
	 */
	private int mSort;

    /**
     * The spinner position is used directly as one of these values, so their order must follow the
     * entries of medic_sort_order_array.
     */
    private final static int SORT_RECORD = 0;
    private final static int SORT_START = 1;
    private final static int SORT_END = 2;
    private final static int SORT_NAME = 3;
    private final static int SORT_REASON = 4;
    private final static int SORT_METHOD = 5;
	/**
	 * Copied from "total_record" in each reply; the record whose medic_order equals it is treated
	 * as the newest one.
	 */
	private int numOfRec = 0;
	/**
	 * Starts true and is reset to true on each reply, so with no matching record the add button is
	 * not blocked.
	 */
	private boolean isLastRecComplete = true;

	/**
	 * Events are fetched on every resume; for a guest the add button is only dimmed here, and its
	 * click listener ignores the tap.
	 */
	public void onAfterResume(){
		super.onAfterResume();
		mActivity.changeSelected(8);
        if(mActivity.isGuestLogin()){
            mBtnAddRecord.setAlpha(Constants.GUEST_UI_OPACITY);
        }
		fetchEvents();
	}

	/**
	 * Calendar clicks are routed through a BaseCalendarClickListener back to this fragment's
	 * onCalendarClick and onCalendarReset.
	 */
	public void createBasicElements(View v){
		createTopLeftMenu(v);
		createTopRightMenu(v);
		createBottomMenu(v);
		createTopBackButton(v);
		BaseCalendarClickListener listener = new BaseCalendarClickListener();
		listener.setCalendarClickListener(this);
		createTopDateInput(v,listener);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_medicinelist, container, false);
        createBasicElements(v);

		// Filled by processEvents with the record dates returned by fetchEvents.
		mEventList = new ArrayList<String>();
		mAdapter = new MedicineListAdapter(getActivity(), this);

		mMedicListView = (RecyclerView)v.findViewById(R.id.record_list);
		mMedicListView.setHasFixedSize(false);

		mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mMedicListView.setLayoutManager(mLayoutManager);


		mMedicListView.setAdapter(mAdapter);

		mMedicListView.setItemAnimator(new DefaultItemAnimator());

		mBtnReorder = (LinearLayout)v.findViewById(R.id.btn_reorder);
		mSpnSortOrder = (Spinner)v.findViewById(R.id.medic_sort_order);

		ArrayAdapter<CharSequence> sortOrderAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.medic_sort_order_array, R.layout.fragment_sport_sort_spinner);
		sortOrderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpnSortOrder.setAdapter(sortOrderAdapter);
		// Each selection both persists the index and reloads the records; this listener,
		// onActivityResult, onCalendarReset and a successful delete are the only callers of
		// fetchMedicData.
		mSpnSortOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				SharedPreferences.Editor pref = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
				pref.putInt("sortBy", pos);
				pref.apply();
				mSort = pos;
				fetchMedicData(pos);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// Opens the sort spinner's dropdown, so picking an order goes through the spinner listener
		// above.
		mBtnReorder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSpnSortOrder.performClick();
			}
		});

		mBtnAddRecord = (LinearLayout)v.findViewById(R.id.btn_add_record);
		mBtnAddRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(mActivity.isGuestLogin()){
                    return;
                }
				// While the newest record lacks required fields, an alert is shown instead of
				// creating another record.
				if(!isLastRecComplete){
					String message = String.format(mActivity.getResources().getString(R.string.missing_info_msg));
					new AlertDialog.Builder(mActivity)
							.setNeutralButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setMessage(message)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				}else{
					addRecord();
				}

			}
		});

		return v;

	}

	/**
	 * Restores the sort index saved by the spinner listener; it falls back to 0 (SORT_RECORD) when
	 * nothing has been stored yet.
	 */
	@Override
	protected void getPreference(){
		super.getPreference();
		SharedPreferences pref = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
		mSort = pref.getInt("sortBy", 0);
	}
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
		// Applies the restored index to the spinner, so the list opens in the order chosen last
		// time.
		mSpnSortOrder.setSelection(mSort);
    }

	/**
	 * Request code 1 carries a "date" extra. keepLocale runs for every request code and result.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if(resultCode == Activity.RESULT_OK){
				try{
					String date = data.getStringExtra("date");
					// Parsing and then formatting again normalises the date to SDF_YMD. An
					// unparsable or missing extra throws, which is caught, and the text,
					// preference and list stay as they were.
					Date d = Constants.SDF_YMD.parse(date);

					mDateText.setText(Constants.SDF_YMD.format(d));
					this.updatePreference(Constants.SDF_YMD.format(d));
					fetchMedicData(mSpnSortOrder.getSelectedItemPosition());

				}catch(Exception e){
					e.printStackTrace();
				}

			}
		}
		((MyCustomActivity)getActivity()).keepLocale();
	}

	@Override
	public void onPause(){
		super.onPause();
	}
	/**
	 * Each call replaces the list. Any exception, such as a missing key or a bad index, stops the
	 * loop before the adapter is refilled and shows the exception message in a Toast.
	 */
	private void populateMedicList(JSONObject jobj){
		try{
			isLastRecComplete = true;
			mAdapter.clear();
			mMedicData.clear();
			// getInt throws when "total_record" is absent, so no records are read at all.
			numOfRec = jobj.getInt("total_record");
			if(jobj.has("record")) {
				JSONArray jMedicList = jobj.getJSONArray("record");
				String[] reasonList = getResources().getStringArray(R.array.medic_reason_array);
				// medicCodeBase and medicValue are parallel arrays: a method code found at index j
				// is shown as medicValue[j].
				String[]medicCodeBase = getResources().getStringArray(R.array.medic_method_base_array);
				String[]medicValue = getResources().getStringArray(R.array.medic_method_array);
				for (int i = 0; i < jMedicList.length(); i++) {
					JSONObject jMedic = jMedicList.getJSONObject(i);
					MedicItem medicItem = new MedicItem();

					// medic_order arrives as a string; a non-numeric value throws and ends the
					// parse.
					medicItem.medic_order = Integer.parseInt(jMedic.getString("medic_order"));

					if(jMedic.isNull("medic_name") || jMedic.getString("medic_name").isEmpty()){
						medicItem.medic_name = getResources().getString(R.string.please_enter_str);
					}else {
						medicItem.medic_name = jMedic.getString("medic_name");
					}
					// The subtext shows the field the list is sorted by, but SORT_NAME shows the
					// reason just as SORT_REASON does. A reason or method of "999" and an empty or
					// null date all show the please-enter text.
					switch(mSort){
						case SORT_RECORD:
							if(jMedic.isNull("record_date") || jMedic.getString("record_date").isEmpty()){
								medicItem.medic_subtext = getResources().getString(R.string.please_enter_str);
							}else {
								medicItem.medic_subtext = jMedic.getString("record_date");
							}
							break;
						case SORT_START:
							if(jMedic.isNull("medic_start_date") || jMedic.getString("medic_start_date").isEmpty()){
								medicItem.medic_subtext = getResources().getString(R.string.please_enter_str);
							}else {
								medicItem.medic_subtext = jMedic.getString("medic_start_date");
							}
							break;
						case SORT_END:
							if(jMedic.isNull("medic_end_date") || jMedic.getString("medic_end_date").isEmpty()){
								medicItem.medic_subtext = getResources().getString(R.string.please_enter_str);
							}else {
								medicItem.medic_subtext = jMedic.getString("medic_end_date");
							}
							break;
						case SORT_NAME:
						case SORT_REASON:
							if(jMedic.getString("medic_reason").equalsIgnoreCase("999")){
								medicItem.medic_subtext = getResources().getString(R.string.please_enter_str);
							}else{
								// The reason code indexes reasonList directly, e.g. "2" shows
								// reasonList[2]; a code outside the array throws and is handled by
								// the catch below.
								medicItem.medic_subtext = reasonList[Integer.parseInt(jMedic.getString("medic_reason"))];
							}
							break;
						case SORT_METHOD:
							if(jMedic.getString("medic_method").equalsIgnoreCase("999")){
								medicItem.medic_subtext = getResources().getString(R.string.please_enter_str);
							}else {
								boolean found = false;
								// A case-insensitive linear search over the method codes. When no
								// code matches, medic_subtext is never assigned for this item.
								for(int j =0 ; j < medicCodeBase.length && !found; j++){
									if(medicCodeBase[j].equalsIgnoreCase(jMedic.getString("medic_method"))){
										medicItem.medic_subtext = medicValue[j];
										found = true;
									}
								}
							}
							break;
					}
					TypedData<MedicItem> typedData = new TypedData<MedicItem>();
					typedData.data = medicItem;
					typedData.type = Constants.MEDIC_ITEM;
					mMedicData.add(typedData);
					// The newest record is complete only if it has a name, a reason other than
					// "999", frequency, quantity and start date values, and at least one
					// alert_time entry.
					if(medicItem.medic_order == numOfRec){
						isLastRecComplete = ( !jMedic.isNull("medic_name") && !jMedic.getString("medic_name").isEmpty()
								&& !jMedic.getString("medic_reason").equalsIgnoreCase("999")
								&& !jMedic.isNull("medic_freq_value") && !jMedic.getString("medic_freq_value").isEmpty()
								&& !jMedic.isNull("medic_quan_value") && !jMedic.getString("medic_quan_value").isEmpty()
								&& !jMedic.isNull("medic_start_date") && !jMedic.getString("medic_start_date").isEmpty()
								&& jMedic.getJSONArray("alert_time").length()> 0) ;
					}

				}
				// For example, a reply holding records A, B, C is shown as C, B, A.
				Collections.reverse(mMedicData);
				mAdapter.addAll(mMedicData);
			}

		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Unknown indices fall back to "sortrecord". No request is sent when the login token is empty,
	 * and the list then keeps its old contents.
	 */
	private void fetchMedicData(int sortType){
		String sortOrder = "";
		switch (sortType){
			case SORT_RECORD:
				sortOrder = "sortrecord";
				break;
			case SORT_START:
				sortOrder = "sortstart";
				break;
			case SORT_END:
				sortOrder = "sortend";
				break;
			case SORT_NAME:
				sortOrder = "sortmedic";
				break;
			case SORT_REASON:
				sortOrder = "sortreason";
				break;
			case SORT_METHOD:
				sortOrder = "sorttreat";
				break;
			default:
				sortOrder = "sortrecord";
		}
		if(!mLoginToken.isEmpty()){
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));
				nameValuePairs.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("sort", sortOrder));
				nameValuePairs.add(new BasicNameValuePair("pagesize", "999"));

				AsyncWebService service = new AsyncWebService(getActivity(), Constants.REQUEST_GET, "medicController.php", nameValuePairs,
						new AsyncWebService.OnCallBackInterface() {
							@SuppressWarnings("unchecked")
							@Override
							public void onFinished(Boolean result, String response, String message) {
								// A successful call with a null response changes nothing, and a
								// JSON parse failure is only logged.
								if (result ) {
									if (response != null) {
										try {
											JSONObject jOb = new JSONObject(response);
											populateMedicList(jOb);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} else {
									String msg = "";
									if (message == null || message.isEmpty()) {
										msg = getResources().getString(R.string.no_connection_msg);
									} else {
										msg = message;
									}
									Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
								}
							}
						});
				service.execute();
			}catch (Exception e){

				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends section "getEvent" for the user; the callback clears mEventList before handling each
	 * reply, so dates from an earlier reply never remain, even when the call fails.
	 */
	private void fetchEvents(){
		if(!mLoginToken.isEmpty()){
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("section", "getEvent"));
				nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));
				AsyncWebService service = new AsyncWebService(getActivity(), Constants.REQUEST_GET, "medicController.php", nameValuePairs,
						new AsyncWebService.OnCallBackInterface() {
							@SuppressWarnings("unchecked")
							@Override
							public void onFinished(Boolean result, String response, String message) {
								try {
									mEventList.clear();
									if (result) {
										if (response != null) {
											processEvents(response);;
										}
									} else {
										String msg = "";
										if (message == null || message.isEmpty()) {
											// A failed event request without a message falls back
											// to the login_fail string, not no_connection_msg.
											msg = getResources().getString(R.string.login_fail);
										} else {
											msg = message;
										}
										Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

				service.execute();
			}catch (Exception e){
				mEventList.clear();
				e.printStackTrace();
			}
		}
	}
	/**
	 * Expects a JSON array of objects. optString yields an empty string for an object without
	 * "record_date", and that string is still added. A parse error keeps the dates added so far.
	 */
	public void processEvents(String data){
		try{
			JSONArray events = new JSONArray(data);
			int size = events.length();

			for(int i = 0 ; i < size ; i++){
				JSONObject event = events.getJSONObject(i);
				String date = event.optString("record_date");
				mEventList.add(date);
			}
		}catch(Exception e){
			e.printStackTrace();
		}



	}
	/**
	 * The position indexes mMedicData, which holds the same reversed order as the adapter.
	 */
	@Override
	public void onItemClick(int position, Constants.CLICK_MODE mode) {
		TypedData item;
		switch (mode) {
			case SHOW:
				 item = mMedicData.get(position);
				SharedPreferences.Editor pref = getActivity().getSharedPreferences("user_data",Context.MODE_PRIVATE).edit();;
				// The record's medic_order is stored as a string under "medicineExeOrder" before
				// the add-record page is opened.
				pref.putString("medicineExeOrder",Integer.toString(((MedicItem) item.data).medic_order));
				pref.apply();

				mChange.pageChange(Constants.MEDIC_ADD_RECORD_FRAGMENT,false);

				break;
			case DELETE:
				// Guests and logged-out users cannot delete. Deletion posts section "removeAlert"
				// with the record's medic_order and the shown date, and on success reloads with
				// the current spinner position.
				if(!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
					try {

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						// position is in the reversed list, matching the adapter.
						item = mMedicData.get(position);

						nameValuePairs.add(new BasicNameValuePair("section", "removeAlert"));
						nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));
						nameValuePairs.add(new BasicNameValuePair("medic_order", Integer.toString(((MedicItem) item.data).medic_order)));
						nameValuePairs.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));

						AsyncWebService service = new AsyncWebService(getActivity(), Constants.REQUEST_POST, "medicController.php", nameValuePairs,
								new AsyncWebService.OnCallBackInterface() {
									@SuppressWarnings("unchecked")
									@Override
									public void onFinished(Boolean result, String response, String message) {
										if (result) {
											fetchMedicData(mSpnSortOrder.getSelectedItemPosition());
										} else {
											String msg = "";
											if (message == null || message.isEmpty()) {
												msg = getResources().getString(R.string.no_connection_msg);
											} else {
												msg = message;
											}
											Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
										}
									}
								});
						service.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}
	/**
	 * The new record's order is the current count plus one; e.g. with 3 records the server gets
	 * medic_order "4".
	 */
	private void addRecord() {
		if(!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));
				nameValuePairs.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("medic_order", Integer.toString(mMedicData.size()+1)));

				AsyncWebService service = new AsyncWebService(getActivity(), Constants.REQUEST_POST, "medicController.php", nameValuePairs,
						new AsyncWebService.OnCallBackInterface() {
							@SuppressWarnings("unchecked")
							@Override
							public void onFinished(Boolean result, String response, String message) {
								if (result) {

									SharedPreferences.Editor pref = getActivity().getSharedPreferences("user_data",Context.MODE_PRIVATE).edit();;
									// This is recomputed from mMedicData.size() when the reply
									// arrives, so it matches the value sent only if the list has
									// not been reloaded in between.
									pref.putString("medicineExeOrder",Integer.toString(mMedicData.size()+1));
									pref.apply();
									mChange.pageChange(Constants.MEDIC_ADD_RECORD_FRAGMENT,false);
								} else {
									String msg = "";
									if (message == null || message.isEmpty()) {
										msg = getResources().getString(R.string.no_connection_msg);
									} else {
										msg = message;
									}
									Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
								}
							}
						});
				service.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCalendarClick(BaseCalendarClickListener listener) {
		listener.onPreCalendarClick();
	}

	@Override
	public void onCalendarReset(BaseCalendarClickListener listener) {
		Date date = new Date();
		mDateText.setText(Constants.SDF_YMD.format(date));
		this.updatePreference(Constants.SDF_YMD.format(date));
		fetchMedicData(mSpnSortOrder.getSelectedItemPosition());
	}

	@Override
	public boolean onLeaveFragment(int dest){
		return true;
	}
}
