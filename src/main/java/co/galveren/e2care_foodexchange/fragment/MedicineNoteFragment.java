/*
 * Shows a date-scoped list of medicine reminder records fetched from a remote controller script,
 * and lets the user add, open or delete them. onActivityCreated loads two index-aligned string
 * arrays and then fetches the list; each reply goes through populateAlertList, which maps server
 * reminder keys to localized text, tracks whether the record with the highest order is complete,
 * and fills the adapter in reverse of server order. Adding or opening a record writes its alert
 * order under "medicineNoteExeOrder" in the "user_data" preferences before switching to the
 * add-record page. Date changes from the picker result or a calendar reset refetch the list, while
 * onAfterResume separately refreshes the event dates kept in mEventList.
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
 * Receives row clicks from MedicineListAdapter and calendar click and reset callbacks from the
 * base fragment's date input.
 */
public class MedicineNoteFragment extends MgntToolBaseFragment
				implements MedicineListAdapter.ItemClickListener, MgntToolBaseFragment.CalendarClickListener {
	
	private RecyclerView mMedicListView;

	private LinearLayout mBtnAddRecord;

	private MedicineListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

	/**
	 * Holds the same entries as the adapter in the same reversed order, so a position reported by
	 * onItemClick is used directly as an index here.
	 */
	private List<TypedData> mAlertData = new ArrayList<>();

	/**
	 * Reminder keys as the server sends and stores them; remindArrayLocal holds the display text
	 * at the same indexes, so the two arrays must line up entry for entry.
	 */
	private String[] remindArray;
	private String[] remindArrayLocal;

	@SuppressWarnings("unused")
	private String mSortOrder = "sortorder";

	/**
	 * Copy of "total_record" from the last reply; the record whose alert_order equals it is
	 * treated as the last one.
	 */
	private int numOfRec = 0;

	/**
	 * Starts true so adding works before any reply arrives; it turns false only when the last
	 * record has an empty or missing field, and then blocks adding while the list is non-empty.
	 */
	private boolean isLastRecComplete = true;

	@Override
	public void onAfterResume() {
		super.onAfterResume();

		mActivity.changeSelected(9);

		if (mActivity.isGuestLogin()) {
			// Only dims the button; the click handler and addRecord each refuse guest actions on
			// their own.
			mBtnAddRecord.setAlpha(Constants.GUEST_UI_OPACITY);
		}

		// Runs on every resume, so mEventList is refreshed each time the page comes back.
		fetchEvents();

	}

	@Override
	public void createBasicElements(View rootView) {
		
		createTopLeftMenu(rootView);
		
		createTopRightMenu(rootView);
		
		createBottomMenu(rootView);
		
		createTopBackButton(rootView);

		// The listener forwards calendar clicks and resets back to onCalendarClick and
		// onCalendarReset below.
		BaseCalendarClickListener calendarlistener = new BaseCalendarClickListener();
		calendarlistener.setCalendarClickListener(this);

		createTopDateInput(rootView, calendarlistener);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_medicinenote, container, false);

		// create basic components including title, menu, content header
		createBasicElements(rootView);

        /* record list view */
		mEventList = new ArrayList<>();
		// Passing this registers the fragment as the adapter's ItemClickListener for SHOW and
		// DELETE clicks.
		mAdapter = new MedicineListAdapter(getActivity(), this);
		
		/* list view */
		mMedicListView = (RecyclerView) rootView.findViewById(R.id.record_list);
		mMedicListView.setHasFixedSize(false);
		// use a linear layout manager
	    mLayoutManager = new LinearLayoutManager(getActivity(), 
	    		LinearLayoutManager.VERTICAL, false);
	    mMedicListView.setLayoutManager(mLayoutManager);

		mMedicListView.setAdapter(mAdapter);
		mMedicListView.setItemAnimator(new DefaultItemAnimator());


		mBtnAddRecord = (LinearLayout) rootView.findViewById(R.id.medicinenote_addrecord);

		mBtnAddRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (mActivity.isGuestLogin()) {
					return;
				}

				// Adding is refused only when records exist and the last one is incomplete; for
				// example with total_record 3 and record 3 missing its end_time, the dialog
				// appears instead of a new record.
				if (mAlertData.size() > 0 && !isLastRecComplete) {

					String message = String.format(mActivity.getResources().getString(R.string.missing_info_msg));

					new AlertDialog.Builder(mActivity)
							.setNeutralButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
								// The button has no action beyond closing the dialog.
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setMessage(message)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();

				}else {

					addRecord();

				}
			}
		});

		return rootView;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both arrays must be loaded before a fetch reply arrives, since populateAlertList reads
		// them to translate reminder keys.
		remindArray = getResources().getStringArray(R.array.medicine_note_message_base_array);
		remindArrayLocal = getResources().getStringArray(R.array.medicine_note_message_array);

		fetchAlertData();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // A missing extra, null data or a date that fails to parse lands in the catch, leaving the
	   // date text, preference and list unchanged.
	   if (requestCode == 1) {
	      if(resultCode == Activity.RESULT_OK) {
                try {
                    String str = data.getStringExtra("date");
                    Date date = Constants.SDF_YMD.parse(str);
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

	@Override
	public void onPause(){
		super.onPause();
	}
	
	private void populateAlertList(JSONObject reply) {
        
        try {
            
        	JSONArray recordsData;
        	JSONObject item;

            // Reset before parsing so a reply with no record matching total_record leaves adding
            // allowed.
            isLastRecComplete = true;//always true before adapter reset

            // Both lists are emptied first, so if "total_record" is missing getInt throws and the
            // page shows an empty list plus an error toast.
            mAdapter.clear();
            mAlertData.clear();

            numOfRec = reply.getInt("total_record");//number of records

            // Without a "record" array the list stays empty, though numOfRec has already been
            // updated.
            if (reply.has("record")) {
                recordsData = reply.getJSONArray("record");
            }else {
                return;
            }

            for (int i = 0; i < recordsData.length(); i++) {
                item = recordsData.getJSONObject(i);

                MedicNoteItem entry = new MedicNoteItem();

                // alert_order arrives as a string; a non-numeric value throws and skips the
                // reverse and addAll below, so the adapter stays empty.
                entry.alert_order = Integer.parseInt(item.getString("alert_order"));

                // The key is matched case-insensitively against remindArray; when nothing matches,
                // this loop leaves message unset.
                if (!item.isNull("remind")) {

                    for (int j = 0; j < remindArray.length; j++) {
                        if (item.getString("remind").equalsIgnoreCase(remindArray[j])) {
                            entry.message = remindArrayLocal[j];//display localized string
                            break;
                        }
                    }
                }else {
                    // Null fields show the "please enter" placeholder instead of a value; the same
                    // applies to both dates below.
                    entry.message = getResources().getString(R.string.please_enter_str);
                }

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

                // Only the record whose order equals total_record decides completeness, e.g.
                // total_record 4 selects alert_order 4; "medic_list", "alert_day" and "alert_time"
                // must be present arrays, otherwise getJSONArray throws and population aborts with
                // a toast.
                if (entry.alert_order == numOfRec) {

                    // the last record is complete only when every field is filled in
                    isLastRecComplete = !item.isNull("remind") && !item.getString("remind").isEmpty()
                            && !item.isNull("start_time") && !item.getString("start_time").isEmpty()
                            && !item.isNull("end_time") && !item.getString("end_time").isEmpty()
                            && item.getJSONArray("medic_list").length() > 0
                            && item.getJSONArray("alert_day").length() > 0
                            && item.getJSONArray("alert_time").length() > 0;

                }
            }

            // Reversing shows the server's last entry first, and reversing mAlertData itself keeps
            // adapter positions aligned with it.
            Collections.reverse(mAlertData);
            mAdapter.addAll(mAlertData);

        }catch (Exception e) {
            e.printStackTrace();

            // The raw exception message is shown to the user.
            Toast.makeText(getActivity(),
                    e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

	private void fetchAlertData() {
		
		// Without a login token no request is sent and the list keeps its previous contents.
		if (mLoginToken.isEmpty()) {
			return;
		}
		
		try {
			
			List<NameValuePair> params = new ArrayList<>();
			
			params.add(new BasicNameValuePair("user_id", mLoginID));
			// The visible date text is the query date, so it must hold the SDF_YMD form written by
			// onActivityResult and onCalendarReset.
			params.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));
			params.add(new BasicNameValuePair("section", "s3"));
			// Asks for up to 999 records in one page, so the list is not paged.
			params.add(new BasicNameValuePair("pagesize", "999"));
			
			String controller = "medicAlertController.php";
			
			// JSON parse failures of the reply are only printed here, with no toast, unlike errors
			// raised inside populateAlertList.
			new AsyncWebService(getActivity(), Constants.REQUEST_GET, controller, params, new AsyncWebService.OnCallBackInterface() {
				@Override
				public void onFinished(Boolean success, String response, String errorMsg) {

					if (success) {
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

						if (msg == null || msg.isEmpty()) {
							// Falls back to a generic no-connection message when the service gives
							// no error text.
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
	
	@SuppressWarnings("deprecation")
	private void fetchEvents() {
        
        if (mLoginToken.isEmpty()) {
            return;
        }
        
        try {
            
        	List<NameValuePair> params = new ArrayList<>();
            
            params.add(new BasicNameValuePair("section", "getEvent"));
            params.add(new BasicNameValuePair("user_id", mLoginID));

            String controller = "medicAlertController.php";

            new AsyncWebService(getActivity(), Constants.REQUEST_GET, controller, params, new AsyncWebService.OnCallBackInterface() {
                @Override
                public void onFinished(Boolean success, String response, String errorMsg) {

                    try {
                        // Cleared as soon as the reply arrives and before the success check, so a
                        // failed request leaves the event list empty.
                        mEventList.clear();
                        if (success) {
                            if (response != null) {
                                processEvents(response);
                            }
                        }else {

                            String msg = errorMsg;

                            if (msg == null || msg.isEmpty()) {
                                msg = getResources().getString(R.string.login_fail);
                            }
                            Toast.makeText(getActivity(),
                                    msg, Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).execute();
            
        }catch (Exception e) {

            mEventList.clear();
            e.printStackTrace();

        }
    }
    
    /* The web-service response is a JSON array of objects, each holding a "record_date" */
    public void processEvents(String response) {
        try {

            // A reply that is not a JSON array throws; events added before a failing entry stay in
            // the list, and optString gives an empty string for a missing "record_date".
            JSONArray events = new JSONArray(response);

            for(int i=0; i < events.length(); i++){
                JSONObject event = events.getJSONObject(i);
                mEventList.add(event.optString("record_date"));
            }


        }catch (Exception e) {

            e.printStackTrace();
        }

    }

	@Override
	public void onItemClick(int position, Constants.CLICK_MODE mode) {

		switch (mode) {

			case SHOW:
				// SHOW stores the clicked record's alert_order as text and opens the add-record
				// page to edit it.
				TypedData data = mAlertData.get(position);

				SharedPreferences.Editor editor = getActivity().getSharedPreferences(
						"user_data", Activity.MODE_PRIVATE).edit();

				editor.putString("medicineNoteExeOrder", Integer.toString(((MedicNoteItem) data.data).alert_order));
				editor.apply();

				mChange.pageChange(Constants.MEDIC_NOTE_ADD_RECORD_FRAGMENT, false);

				break;

			case DELETE:
				// Deletion needs a login token and a non-guest user; on success the list is
				// refetched from the server rather than edited locally.
				if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {

					try {

						List<NameValuePair> deleteParams = new ArrayList<>();

						TypedData currentData = mAlertData.get(position);

						deleteParams.add(new BasicNameValuePair("section", "removeAlert"));
						deleteParams.add(new BasicNameValuePair("user_id", mLoginID));
						// The record is identified by its alert_order together with the currently
						// shown date.
						deleteParams.add(new BasicNameValuePair("alert_order", Integer.toString(((MedicNoteItem) currentData.data).alert_order)));
						deleteParams.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));

						String deleteController = "medicAlertController.php";
						new AsyncWebService(getActivity(), Constants.REQUEST_POST, deleteController, deleteParams, new AsyncWebService.OnCallBackInterface() {
							@Override
							public void onFinished(Boolean success, String response, String errorMsg) {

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
		
		if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
			
			try {
	        	
	            List<NameValuePair> params = new ArrayList<>();

				// Index 0 of the server key array is sent as the default reminder for a new
				// record.
				String[] remindArrayBase = getResources().getStringArray(R.array.medicine_note_message_base_array);
	            
	            params.add(new BasicNameValuePair("section", "main"));
	            params.add(new BasicNameValuePair("user_id", mLoginID));
	            params.add(new BasicNameValuePair("record_date", mDateText.getText().toString()));
	            // The new order is the list size plus one, e.g. three records give order 4, which
	            // relies on existing orders running from 1 upward.
	            params.add(new BasicNameValuePair("alert_order", Integer.toString(mAlertData.size() + 1)));
	            params.add(new BasicNameValuePair("remind", remindArrayBase[0]));//default reminder
	            
	            String controller = "medicAlertController.php";

	            new AsyncWebService(getActivity(), Constants.REQUEST_POST, controller, params, new AsyncWebService.OnCallBackInterface() {
	                @Override
	                public void onFinished(Boolean success, String response, String errorMsg) {
	                    if (success) {

							SharedPreferences.Editor editor = getActivity().getSharedPreferences(
									"user_data", Activity.MODE_PRIVATE).edit();

							// Recomputed from the list size when the reply arrives; mAlertData has
							// not been refetched at this point.
							editor.putString("medicineNoteExeOrder", Integer.toString(mAlertData.size() + 1));

							editor.apply();

							mChange.pageChange(Constants.MEDIC_NOTE_ADD_RECORD_FRAGMENT, false);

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

		// Leaving this page is never blocked.
		return true;// allow fragment change
	}

	@Override
	public void onCalendarClick(BaseCalendarClickListener listener) {
		// Hands the click back to the listener's own pre-click handling.
		listener.onPreCalendarClick();
	}

	@Override
	public void onCalendarReset(BaseCalendarClickListener listener) {

		// Reset jumps to today, stores it with updatePreference and reloads the records for that
		// date.
		Date date = new Date();
		mDateText.setText(Constants.SDF_YMD.format(date));
		updatePreference(Constants.SDF_YMD.format(date));

		fetchAlertData();

	}
}
