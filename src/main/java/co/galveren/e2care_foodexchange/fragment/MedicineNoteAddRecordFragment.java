/*
 * Edits a single medicine reminder, which is loaded from and saved to the server piece by piece
 * through medicAlertController.php. The reminder has a date range, a message choice, the medicines
 * taken, the reminder times and the weekdays. fetchData loads the record and processData fills
 * every view from it. After that, each edit (a weekday, a medicine, a time, the message, a date)
 * sends its own request, and the local lists and counters change only when that request succeeds.
 * When the login token is empty or the session is a guest, the same edits are applied locally
 * without any request. Every change ends in checkRecordValidForSave, which sets the save status
 * banner and shows or hides the save button.
 */
package co.galveren.e2care_foodexchange.fragment;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.activity.DatePickerActivity;
import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.adapter.MedicineListAdapter;
import co.galveren.e2care_foodexchange.adapter.TimeListAdapter;
import co.galveren.e2care_foodexchange.model.MedicNoteMedicineDetail;
import co.galveren.e2care_foodexchange.model.MedicNoteMedicineItem;
import co.galveren.e2care_foodexchange.model.TimeItem;
import co.galveren.e2care_foodexchange.model.TypedData;
import co.galveren.e2care_foodexchange.service.AsyncWebService;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.MyTimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is the listener for three sources: the time rows, the time picker dialog and both
 * medicine lists. The medicine lists report through onItemClick. Most state changes go through the
 * same cycle: a request is built from the current view contents, and the counters are updated in
 * the callback, followed by checkRecordValidForSave.
 */
public class MedicineNoteAddRecordFragment extends MgntToolBaseFragment
        implements TimeListAdapter.TimeItemClickListener, TimePickerDialog.OnTimeSetListener,
        MedicineListAdapter.ItemClickListener {

    /**
     * Request code for the date picker opened from the start date; onActivityResult uses it to
     * know which TextView to fill.
     */
    public final static int START_DATE = 101;
    /**
     * Request code for the date picker opened from the end date.
     */
    public final static int TO_DATE = 102;

    /**
     * Tells a user's spinner choice apart from a selection made by code. setSelection in
     * processData and the spinner's first layout both fire onItemSelected, and those calls must
     * not mark the record changed or send an update.
     */
    public class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener,
            View.OnTouchListener {
        /**
         * Set by a touch and cleared after the next selection is handled, so only the first
         * selection after a touch counts as the user's.
         */
        boolean userSelect = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false so the spinner still gets the touch and opens its dropdown as usual.
            userSelect = true;
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Sends the new message choice to the server through updateMain only when a touch came
            // first. A selection made by code leaves mIsChanged untouched.
            if (userSelect) {
                mIsChanged = true;
                updateMain();
                userSelect = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    }

    /**
     * Tapping anywhere in this layout opens the time picker.
     */
    private RelativeLayout mTimeLayout;
    /**
     * Root view of the inflated layout; processDay searches it by tag to find the toggle for a
     * weekday.
     */
    private View view;
    private LinearLayout mBtnSaveRecord;
    private LinearLayout mSaveStatus;
    private LinearLayout mMedicineWarning;
    /**
     * List of all available medicines, each with a selected flag, built from avail_medic_list.
     */
    private RecyclerView mMedicineList;
    private MedicineListAdapter mMedicineListAdapter;
    private LinearLayoutManager mMedicineLayoutManager;
    /**
     * List of detail rows for the medicines already attached to this reminder.
     */
    private RecyclerView mSelectedList;
    private MedicineListAdapter mSelectedListAdapter;
    private LinearLayoutManager mSelectedListLayoutManager;
    private ImageView mBtnDeleteRecord;
    private TextView mStartDate;
    private TextView mEndDate;
    /**
     * Shows the reminder's alert_order as the server returned it. Medicine and time additions send
     * this text rather than mOrderId.
     */
    private TextView mExeOrder;
    /**
     * Number of dates in the range whose weekday toggle is checked. It is recounted locally and
     * sent as total_day by updateMain.
     */
    private TextView mTotalDays;
    private MyTimePicker mPicker;
    private Spinner mMessage;
    private RecyclerView mTimeList;
    private TimeListAdapter mTimeListAdapter;
    private LinearLayoutManager mTimeLayoutManager;
    /**
     * Seven toggles indexed Sunday = 0 to Saturday = 6, so Calendar.DAY_OF_WEEK (SUNDAY = 1 …
     * SATURDAY = 7) minus one selects the toggle. Each toggle's tag is the day code sent to the
     * server.
     */
    private ToggleButton[] mDayToggle;

    /**
     * Order key of the reminder being edited, read from preferences; it identifies the record in
     * most requests.
     */
    private String mOrderId;
    /**
     * True once the user has changed anything since the last load; checkRecordValidForSave only
     * changes the save button's visibility while this is set.
     */
    private boolean mIsChanged;

    /**
     * Backing data for the available-medicines list; items hold MedicNoteMedicineItem.
     */
    private List<TypedData> mMedicineListData = new ArrayList<>();
    /**
     * Backing data for the selected-medicines list; items hold MedicNoteMedicineDetail, and
     * getSelectedMedicList reads their ids from here.
     */
    private List<TypedData> mSelectedListData = new ArrayList<>();
    /**
     * Reminder times as "HH:mm" TimeItem entries, kept in the order they were added. Their count
     * is one of the save conditions.
     */
    private List<TypedData> mTimeData = new ArrayList<>();
    /**
     * Number of attached medicines. It is set from the loaded list, raised or lowered only after
     * an add or remove succeeds, and must be above zero for the record to count as complete.
     */
    private int mNumMedicSelected = 0;
    /**
     * Number of checked weekdays. It is reset by adjustDayToggle and changed by processDay and
     * addRemoveDay, and must be above zero for the record to count as complete.
     */
    private int mDaysSelected = 0;

    @Override
    public void createBasicElements(View view) {
        createTopLeftMenu(view);
        createTopRightMenu(view);
        createTopBackButton(view);
        createBottomMenu(view);
    }

    @Override
    protected void getPreference() {
        // Reads the session and the target record from private preferences. A missing token gives
        // an empty string, and every request method below treats that as local-only mode. A
        // missing order defaults to "0".
        SharedPreferences preferences =
                getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        mLoginID = preferences.getString("loginID", "0");
        mLoginToken = preferences.getString("loginToken", "");
        // Without a stored target date, today's date is used in the shared year-month-day format.
        mTargetDate =
                preferences.getString("target_date",
                        Constants.SDF_YMD.format(new Date()));
        mOrderId = preferences.getString("medicineNoteExeOrder", "0");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_medicinenote_addrecord, container, false);

        // Builds the shared menus and back button before the form's own views are looked up.
        createBasicElements(view);

        // A single listener instance serves both as the spinner's touch listener and as its
        // selection listener, so the flag set by onTouch is the one onItemSelected reads.
        SpinnerInteractionListener interactionListener = new SpinnerInteractionListener();

        mExeOrder = (TextView) view.findViewById(R.id.exe_order);
        mSaveStatus = (LinearLayout) view.findViewById(R.id.save_status);
        mMedicineWarning = (LinearLayout) view.findViewById(R.id.medicine_warning);

        // The available and selected medicine lists are wired the same way and both report clicks
        // to this fragment. Fixed size is off because their row count changes as medicines are
        // added or removed.
        mMedicineLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mMedicineListAdapter = new MedicineListAdapter(getActivity(), this);
        mMedicineList = (RecyclerView) view.findViewById(R.id.medicine_list);
        mMedicineList.setHasFixedSize(false);
        mMedicineList.setLayoutManager(mMedicineLayoutManager);
        mMedicineList.setAdapter(mMedicineListAdapter);
        mMedicineList.setItemAnimator(new DefaultItemAnimator());

        mSelectedListLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mSelectedListAdapter = new MedicineListAdapter(getActivity(), this);
        mSelectedList = (RecyclerView) view.findViewById(R.id.selected_medicine_list);
        mSelectedList.setHasFixedSize(false);
        mSelectedList.setLayoutManager(mSelectedListLayoutManager);
        mSelectedList.setAdapter(mSelectedListAdapter);
        mSelectedList.setItemAnimator(new DefaultItemAnimator());

        // delete record onClick listener
        mBtnDeleteRecord = (ImageView) view.findViewById(R.id.btn_delete);
        mBtnDeleteRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests cannot delete; the tap does nothing and no dialog opens.
                if (MedicineNoteAddRecordFragment.this.mActivity.isGuestLogin()) return;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getActivity().getResources().getString(R.string.confirm_delete_title))
                        .setMessage(getActivity().getResources().getString(R.string.confirm_delete_msg))
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteRecord();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // show() builds the dialog itself, so the separate create() call has no visible
                // effect on what appears.
                alertDialog.create();
                alertDialog.show();
            }
        });

        // message dropdown
        mMessage = (Spinner) view.findViewById(R.id.medicinenote_message);
        // The spinner shows the display array, while requests send the entry at the same position
        // in medicine_note_message_base_array. The two arrays must keep matching order and length.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.medicine_note_message_array,
                android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMessage.setAdapter(spinnerAdapter);
        mMessage.setOnTouchListener(interactionListener);
        mMessage.setOnItemSelectedListener(interactionListener);

        // start and end date
        mStartDate = (TextView) view.findViewById(R.id.medicinenote_startdate);
        mStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is disabled until onAfterResume so a second tap cannot start another
                // picker while one is open.
                mStartDate.setEnabled(false);
                Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                intent.putExtra("set_month_to_target", true);
                intent.putExtra("selected_date", mStartDate.getText());
                // The start date is limited to today or later and to no later than the current end
                // date. The texts are passed as they are, so an empty end date sends an empty
                // bound.
                intent.putExtra("min_date", Constants.SDF_YMD.format(new Date()));
                intent.putExtra("max_date", mEndDate.getText());
                startActivityForResult(intent, START_DATE);
            }
        });

        mEndDate = (TextView) view.findViewById(R.id.medicinenote_enddate);
        mEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEndDate.setEnabled(false);
                Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                intent.putExtra("set_month_to_target", true);
                intent.putExtra("selected_date", mEndDate.getText());
                // The end date cannot be earlier than the current start date.
                intent.putExtra("min_date", mStartDate.getText());
                startActivityForResult(intent, TO_DATE);
            }
        });

        // time
        mPicker = new MyTimePicker(getActivity(), this, 0, 0, true,
                R.string.medicine_reminds_time);

        mTimeLayout = (RelativeLayout) view.findViewById(R.id.medicinenote_time_layout);
        mTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPicker.show();
            }
        });

        mTotalDays = (TextView) view.findViewById(R.id.medicinenote_totalday);

        // Time list set up like the medicine lists; deletions come back through onTimeItemClick.
        mTimeLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mTimeListAdapter = new TimeListAdapter(getActivity(), this);
        mTimeList = (RecyclerView) view.findViewById(R.id.medicinenote_time);
        mTimeList.setHasFixedSize(false);
        mTimeList.setLayoutManager(mTimeLayoutManager);
        mTimeList.setAdapter(mTimeListAdapter);
        mTimeList.setItemAnimator(new DefaultItemAnimator());

        // day toggle
        mDayToggle = new ToggleButton[7];
        // The order here must follow Calendar's week, Sunday first, because adjustDayToggle and
        // countTotalDays index the array by DAY_OF_WEEK - 1.
        mDayToggle[0] = (ToggleButton) view.findViewById(R.id.medicinenote_day_sun);
        mDayToggle[1] = (ToggleButton) view.findViewById(R.id.medicinenote_day_mon);
        mDayToggle[2] = (ToggleButton) view.findViewById(R.id.medicinenote_day_tue);
        mDayToggle[3] = (ToggleButton) view.findViewById(R.id.medicinenote_day_wed);
        mDayToggle[4] = (ToggleButton) view.findViewById(R.id.medicinenote_day_thu);
        mDayToggle[5] = (ToggleButton) view.findViewById(R.id.medicinenote_day_fri);
        mDayToggle[6] = (ToggleButton) view.findViewById(R.id.medicinenote_day_sat);

        View.OnClickListener toggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When onClick runs the toggle has already flipped, so isChecked is the new state.
                // The total is recounted from that state right away, and updateMain then sends it,
                // without waiting for addRemoveDay's request.
                ToggleButton dayButton = (ToggleButton)v;
                addRemoveDay((String)dayButton.getTag(), dayButton.isChecked());
                mTotalDays.setText(countTotalDays() + "");
                updateMain();
            }
        };

        for (int i = 0; i < 7; i++) {
            mDayToggle[i].setOnClickListener(toggleListener);
        }

        mBtnSaveRecord = (LinearLayout) view.findViewById(R.id.savedata);
        mBtnSaveRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving only navigates back. Every edit was already sent when it was made, so no
                // save request is issued here.
                mChange.backBtnClick(false);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts once the activity exists, because the request and its callback use
        // getActivity and resources.
        fetchData();
    }

    @Override
    public void onAfterResume() {
        // Runs on every return to the fragment, including after the date picker closes, so the
        // date fields disabled on tap are enabled again here.
        super.onAfterResume();
        if (mActivity.isGuestLogin()) {
            // Guests see the delete icon dimmed; its click handler ignores them.
            mBtnDeleteRecord.setAlpha(Constants.GUEST_UI_OPACITY);
        }
        mActivity.changeSelected(9);
        mStartDate.setEnabled(true);
        mEndDate.setEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the date and the weekday toggles as they were.
        switch (requestCode) {
            case START_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        String dateString = data.getStringExtra("date");
                        // Parsing and formatting again stores the date in the shared format. A
                        // string that cannot be parsed is caught, and the field keeps its old
                        // value.
                        Date date = Constants.SDF_YMD.parse(dateString);
                        mStartDate.setText(Constants.SDF_YMD.format(date));
                        mIsChanged = true;
                        // Changing either end of the range invalidates the chosen weekdays, so
                        // they are cleared (and the total recounted) before the new dates are
                        // pushed; clearDays sends them.
                        clearDays();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TO_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        String dateString = data.getStringExtra("date");
                        Date date = Constants.SDF_YMD.parse(dateString);
                        mEndDate.setText(Constants.SDF_YMD.format(date));
                        mIsChanged = true;
                        clearDays();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        ((MyCustomActivity)getActivity()).keepLocale();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    ////////////////Private Methods//////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////

    private void fetchData() {
        // With no token nothing is loaded, and the form stays at its empty layout defaults.
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // A GET keyed by section, record date, order and user. On success the raw body
                // goes to processData; on failure a toast shows the server's message, or a generic
                // no-connection text when there is none.
                params.add(new BasicNameValuePair("section", "getAlertByOrder"));
                params.add(new BasicNameValuePair("record_date", mTargetDate));
                params.add(new BasicNameValuePair("alert_order", mOrderId));
                params.add(new BasicNameValuePair("user_id", mLoginID));

                AsyncWebService asyncWebService = new AsyncWebService(getActivity(), Constants.REQUEST_GET,
                        "medicAlertController.php", params, new AsyncWebService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean status, String result, String error_message) {
                        if (status) {
                            if (result != null) {
                                processData(result);
                            }
                        } else {
                            if (error_message == null || error_message.isEmpty()) {
                                error_message = getResources().getString(R.string.no_connection_msg);
                            }
                            Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                asyncWebService.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects an object with a record and an avail_medic_list. Any missing required key or bad
     * JSON stops the fill at that point, with the exception caught and printed.
     */
    private void processData(String result) {
        try {
            JSONObject alert = new JSONObject(result);
            JSONObject record = alert.getJSONObject("record");
            mExeOrder.setText(getStringFromJSON(record, "alert_order"));
            mStartDate.setText(getStringFromJSON(record, "start_time"));
            mEndDate.setText(getStringFromJSON(record, "end_time"));
            // Dates are set before processDay runs, because adjustDayToggle reads them to decide
            // which weekdays to show.
            mTotalDays.setText(getStringFromJSON(record, "total_day"));

            // The stored message code is matched case-insensitively against the base array, and
            // the matching position is selected. An unknown code leaves the spinner where it was.
            // The selection is made by code, so SpinnerInteractionListener sends nothing.
            String messageCode = getStringFromJSON(record, "remind");
            String[] medicMessageArray = getResources().getStringArray(R.array.medicine_note_message_base_array);
            boolean found = false;
            for (int i = 0; i < medicMessageArray.length && !found; i++) {
                if (medicMessageArray[i].equalsIgnoreCase(messageCode)) {
                    mMessage.setSelection(i);
                    found = true;
                }
            }
            // The selected medicines are read first because processMedicineList needs their ids to
            // pre-mark the available list.
            int[] medicIdArray = processSelectedMedicine(record.getJSONArray("medic_list"));
            processTime(record.getJSONArray("alert_time"));
            processDay(record.getJSONArray("alert_day"));
            processMedicineList(alert.getJSONArray("avail_medic_list"), medicIdArray);

            // Loading is not a user change. Clearing the flag before the check means the save
            // button's visibility stays as it was even when the loaded record is complete.
            mIsChanged = false;
            checkRecordValidForSave();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * adjustDayToggle first unchecks every toggle, zeroes the counter and shows only the weekdays
     * that fall in the range. Each day from the server then checks the toggle whose tag equals its
     * code and adds one to the counter, so a day listed twice counts twice.
     */
    private void processDay(JSONArray alertDays) {
        adjustDayToggle();
        try {
            for (int i = 0; i < alertDays.length(); i++) {
                JSONObject alertDay = alertDays.getJSONObject(i);
                String day = alertDay.getString("remind_day");
                ToggleButton dayToggle = (ToggleButton) view.findViewWithTag(day);
                dayToggle.setChecked(true);
                mDaysSelected++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the selected list and returns the medicine ids in server order, e.g. [3, 7], for
     * processMedicineList to match. The counter is taken from the array length before any entry is
     * parsed.
     */
    private int[] processSelectedMedicine(JSONArray medicList) {
        int[] medicIdArray = new int[medicList.length()];
        try {
            mSelectedListAdapter.clear();
            mSelectedListData.clear();
            mNumMedicSelected = medicList.length();
            for (int i = 0; i < medicList.length(); i++) {
                JSONObject medic = medicList.getJSONObject(i);
                // The id is parsed from its string form; a non-numeric id throws, and the catch
                // ends the loop.
                medicIdArray[i] = Integer.parseInt(medic.getString("medic_id"));

                MedicNoteMedicineDetail medicineDetail = new MedicNoteMedicineDetail();
                medicineDetail.medic_id = Integer.parseInt(medic.getString("medic_id"));
                medicineDetail.medic_detail = getMedicDetailString(medic.getJSONObject("details"));
                TypedData<MedicNoteMedicineDetail> details = new TypedData<MedicNoteMedicineDetail>();
                details.data = medicineDetail;
                details.type = Constants.MEDIC_NOTE_MEDICINE_DETAIL;
                mSelectedListData.add(details);
            }
            // The adapter is cleared first and then given the whole rebuilt list.
            mSelectedListAdapter.addAll(mSelectedListData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return medicIdArray;
    }

    /**
     * Replaces the time list with the server's remind_time strings, kept in server order.
     */
    private void processTime(JSONArray alertTimes) {
        try {
            mTimeListAdapter.clear();
            mTimeData.clear();
            for (int i = 0; i < alertTimes.length(); i++) {
                JSONObject alertTime = alertTimes.getJSONObject(i);
                TimeItem time = new TimeItem();
                time.time = alertTime.getString("remind_time");
                TypedData<TimeItem> typedData = new TypedData<TimeItem>();
                typedData.data = time;
                typedData.type = Constants.TIME_ITEM;
                mTimeData.add(typedData);
            }
            mTimeListAdapter.addAll(mTimeData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the available list and marks each medicine as selected when its id is in
     * medicIdArray. The inner loop stops at the first match; for example, ids [3, 7] mark only the
     * medicines with id 3 and id 7.
     */
    private void processMedicineList(JSONArray availableMedicList, int[] medicIdArray) {
        try {
            mMedicineListAdapter.clear();
            mMedicineListData.clear();
            for (int i = 0; i < availableMedicList.length(); i++) {
                JSONObject medicInfo = availableMedicList.getJSONObject(i);
                MedicNoteMedicineItem medicine = new MedicNoteMedicineItem();
                medicine.medic_id = Integer.parseInt(medicInfo.getString("id"));
                medicine.medic_name = medicInfo.getString("medic_name");
                medicine.isSelected = false;

                boolean found = false;
                for (int j = 0; j < medicIdArray.length && !found; j++) {
                    if (medicIdArray[j] == medicine.medic_id) {
                        medicine.isSelected = true;
                        found = true;
                    }
                }
                TypedData<MedicNoteMedicineItem> medicineItem = new TypedData<MedicNoteMedicineItem>();
                medicineItem.data = medicine;
                medicineItem.type = Constants.MEDIC_NOTE_MEDICINE_ITEM;
                mMedicineListData.add(medicineItem);
            }

            mMedicineListAdapter.addAll(mMedicineListData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the formatted medicine_detail text from one medicine's details object. Any exception
     * returns an empty string.
     */
    private String getMedicDetailString(JSONObject details) {
        try {
            String[] medicReasonArray = getResources().getStringArray(R.array.medic_reason_array);
            // A reason code of 999 shows as blank. Any other code is used directly as an index
            // into the reason array, so it must be a valid position.
            int medicReason = Integer.parseInt(getStringFromJSON(details, "medic_reason"));
            String[] medicMethodArray = getResources().getStringArray(R.array.medic_method_array);
            String medicMethodCode = getStringFromJSON(details, "medic_method");
            // The method code is matched against the base array to find the display position. Code
            // "999", an unknown code and a match at position 0 all leave the position at 0, and
            // position 0 shows as blank.
            int medicMethodPosition = 0;
            if (!medicMethodCode.equalsIgnoreCase("999")) {
                String[] medicMethodBaseArray = getResources().getStringArray(R.array.medic_method_base_array);
                boolean found = false;
                for (int i = 0; i < medicMethodBaseArray.length && !found; i++) {
                    if (medicMethodBaseArray[i].equalsIgnoreCase(medicMethodCode)) {
                        medicMethodPosition = i;
                        found = true;
                    }
                }
            }

            // The reminder times are joined with ", ", for example "08:00, 20:00". An empty array
            // gives an empty string.
            JSONArray alertTimes = details.getJSONArray("alert_time");
            String medicTime = "";
            for (int i = 0; i < alertTimes.length(); i++) {
                if (i > 0) {
                    medicTime = medicTime + ", ";
                }
                JSONObject alertTime = alertTimes.getJSONObject(i);
                medicTime = medicTime + alertTime.getString("remind_time");
            }

            // The doctor's remarks are stored as comma-separated keys, and each known key is
            // replaced by its string resource. A key that matches no case adds no text but still
            // gets its separator. An empty field splits into one empty key and gives "".
            String[] doctorRemarks = getStringFromJSON(details, "medic_doctor_remark").split(",");
            String medicRemark = "";
            for (int i = 0; i < doctorRemarks.length; i++) {
                if (i > 0) {
                    medicRemark = medicRemark + ", ";
                }
                switch (doctorRemarks[i]) {
                    case "before_meal":
                        medicRemark = medicRemark + getResources().getString(R.string.medicine_checkbox01);
                        break;

                    case "after_meal":
                        medicRemark = medicRemark + getResources().getString(R.string.medicine_checkbox02);
                        break;

                    case "no_alcohol":
                        medicRemark = medicRemark + getResources().getString(R.string.medicine_checkbox03);
                        break;

                    case "in_meal":
                        medicRemark = medicRemark + getResources().getString(R.string.medicine_checkbox04);
                        break;

                    case "stomach":
                        medicRemark = medicRemark + getResources().getString(R.string.medicine_checkbox05);
                        break;
                }
            }

            // Fills the format in this order: name, doctor, reason, method, frequency, times,
            // quantity and remarks. Frequency is the unit followed by the value and a fixed
            // suffix; quantity is the value followed by the unit.
            return String.format(getResources().getString(R.string.medicine_detail),
                    getStringFromJSON(details, "medic_name"),
                    getStringFromJSON(details, "medic_doctor"),
                    medicReason == 999 ? "" : medicReasonArray[medicReason],
                    medicMethodPosition == 0 ? "" : medicMethodArray[medicMethodPosition],
                    getStringFromJSON(details, "medic_freq_unit")+getStringFromJSON(details, "medic_freq_value") + "次", medicTime,
                    getStringFromJSON(details, "medic_quan_value")+getStringFromJSON(details, "medic_quan_unit"),
                    medicRemark);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Called after the toggle has already flipped. In local mode the counter changes at once.
     * Otherwise a request is sent and the counter changes only on success, so a failed request
     * leaves the toggle changed but the counter unchanged.
     */
    private void addRemoveDay(String day, final boolean isAdding) {
        if (mLoginToken.isEmpty() || mActivity.isGuestLogin()) {
            if (isAdding) {
                // Local mode changes only the counter; the day has no other local record, since
                // getRemindDayList reads the toggles themselves.
                mDaysSelected++;
            } else {
                mDaysSelected--;
            }
            mIsChanged = true;
            checkRecordValidForSave();
            return;
        }

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String[] medicMessageArray = getResources().getStringArray(R.array.medicine_note_message_base_array);
            params.add(new BasicNameValuePair("section", "alert_day"));
            params.add(new BasicNameValuePair("user_id", mLoginID));
            params.add(new BasicNameValuePair("alert_order", mOrderId));
            params.add(new BasicNameValuePair("record_date", mTargetDate));
            params.add(new BasicNameValuePair("remind_day", day));

            // A removal sends only the day and opt REMOVE. An addition sends the whole alert with
            // it: the dates, the message code, the medicine ids and the reminder times.
            if (!isAdding) {
                params.add(new BasicNameValuePair("opt", "REMOVE"));
            } else {
                params.add(new BasicNameValuePair("start_time", mStartDate.getText().toString()));
                params.add(new BasicNameValuePair("end_time", mEndDate.getText().toString()));
                // The spinner position indexes the base array, which is why both arrays must stay
                // the same length.
                params.add(new BasicNameValuePair("remind", medicMessageArray[mMessage.getSelectedItemPosition()]));
                params.add(new BasicNameValuePair("medic_alert_list", getSelectedMedicList()));
                params.add(new BasicNameValuePair("remind_time_list", getRemindTimeList()));
            }

            AsyncWebService asyncWebService = new AsyncWebService(getActivity(), Constants.REQUEST_POST,
                    "medicAlertController.php", params, new AsyncWebService.OnCallBackInterface() {
                @Override
                public void onFinished(Boolean status, String result, String error_message) {
                    if (status) {
                        try {
                            if (isAdding) {
                                mDaysSelected++;
                            } else {
                                mDaysSelected--;
                            }
                            mIsChanged = true;
                            checkRecordValidForSave();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (error_message == null || error_message.isEmpty()) {
                            error_message = getResources().getString(R.string.no_connection_msg);
                        }
                        Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();
                    }
                }
            });
            asyncWebService.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the selected medicine ids with commas in list order, e.g. "3,7"; an empty list gives
     * "".
     */
    private String getSelectedMedicList() {
        String medicList = "";
        for (int i = 0; i < mSelectedListData.size(); i++) {
            if (!medicList.isEmpty()) {
                medicList += ",";
            }
            MedicNoteMedicineDetail medicDetail = (MedicNoteMedicineDetail) mSelectedListData.get(i).data;
            medicList = medicList + medicDetail.medic_id;
        }
        return medicList;
    }

    /**
     * Joins the reminder times with commas in list order, e.g. "08:00,20:30"; an empty list gives
     * "".
     */
    private String getRemindTimeList() {
        String remindTimeList = "";
        for (int i = 0; i < mTimeData.size(); i++) {
            if (!remindTimeList.isEmpty()) {
                remindTimeList += ",";
            }
            TimeItem time = (TimeItem) mTimeData.get(i).data;
            remindTimeList = remindTimeList + time.time;
        }

        return remindTimeList;
    }

    /**
     * Joins the tags of the checked toggles in Sunday-to-Saturday order, e.g. "mon,wed" if those
     * were the tags. The toggles' checked state is used, not mDaysSelected.
     */
    private String getRemindDayList() {
        String remindDayList = "";
        for (int i = 0; i < 7; i++) {
            if (mDayToggle[i].isChecked()) {
                if (!remindDayList.isEmpty()) {
                    remindDayList += ",";
                }
                String day = (String) mDayToggle[i].getTag();
                remindDayList = remindDayList + day;
            }
        }

        return remindDayList;
    }

    /**
     * In local mode the request is skipped and nothing is changed, so the counter and the selected
     * list stay as they were. The position indexes mMedicineListData, the available list.
     */
    private void addRemoveMedicine(int position, final boolean isAdding) {
        if (mLoginToken.isEmpty() || mActivity.isGuestLogin()) {
            return;
        }

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The entry is held in a final variable so the callback can find the same medicine
            // after the request returns.
            final TypedData typedData = mMedicineListData.get(position);
            MedicNoteMedicineItem medicInfo = (MedicNoteMedicineItem) typedData.data;
            params.add(new BasicNameValuePair("section", "addMedic"));
            params.add(new BasicNameValuePair("user_id", mLoginID));
            params.add(new BasicNameValuePair("record_date", mTargetDate));
            // The displayed order from the loaded record is used as the key here, not mOrderId.
            params.add(new BasicNameValuePair("alert_order", mExeOrder.getText().toString()));
            params.add(new BasicNameValuePair("medic_id", medicInfo.medic_id + ""));
            params.add(new BasicNameValuePair("is_add", isAdding ? "1" : "0"));

            AsyncWebService asyncWebService = new AsyncWebService(getActivity(), Constants.REQUEST_POST,
                    "medicAlertController.php", params, new AsyncWebService.OnCallBackInterface() {
                @Override
                public void onFinished(Boolean status, String result, String error_message) {
                    if (status) {
                        try {
                            if (isAdding) {
                                mNumMedicSelected++;
                                // On an add, the response body is parsed as the new medicine's
                                // details object (its id under "id") and turned into a detail row,
                                // and the selected adapter is given the whole list again.
                                JSONObject medic = new JSONObject(result);
                                MedicNoteMedicineDetail medicineDetail = new MedicNoteMedicineDetail();
                                medicineDetail.medic_id = Integer.parseInt(medic.getString("id"));
                                medicineDetail.medic_detail = getMedicDetailString(medic);
                                TypedData<MedicNoteMedicineDetail> details = new TypedData<MedicNoteMedicineDetail>();
                                details.data = medicineDetail;
                                details.type = Constants.MEDIC_NOTE_MEDICINE_DETAIL;
                                mSelectedListData.add(details);
                                mSelectedListAdapter.addAll(mSelectedListData);
                            } else {
                                mNumMedicSelected--;
                                MedicNoteMedicineItem medic = (MedicNoteMedicineItem)typedData.data;
                                boolean found = false;
                                // On a removal, only the first detail row with the same id is
                                // dropped, and the loop stops there.
                                for (int i = 0; i < mSelectedListData.size() && !found; i++) {
                                    MedicNoteMedicineDetail medicDetail = (MedicNoteMedicineDetail)mSelectedListData.get(i).data;
                                    if (medicDetail.medic_id == medic.medic_id) {
                                        mSelectedListData.remove(i);
                                        found = true;
                                    }
                                }
                                mSelectedListAdapter.addAll(mSelectedListData);
                            }
                            // Both outcomes mark the record changed and check again whether it can
                            // be saved.
                            mIsChanged = true;
                            checkRecordValidForSave();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (error_message == null || error_message.isEmpty()) {
                            error_message = getResources().getString(R.string.no_connection_msg);
                        }
                        Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();
                    }
                }
            });
            asyncWebService.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the reminder's header: the message code always, plus total_day and the dates when they
     * are non-empty. Empty fields are left out of the request instead of being sent blank.
     */
    private void updateMain() {
        if (mLoginToken.isEmpty() || mActivity.isGuestLogin()) {
            return;
        }

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String[] medicMessageArray = getResources().getStringArray(R.array.medicine_note_message_base_array);
            params.add(new BasicNameValuePair("section", "main"));
            params.add(new BasicNameValuePair("user_id", mLoginID));
            params.add(new BasicNameValuePair("alert_order", mOrderId));
            params.add(new BasicNameValuePair("record_date", mTargetDate));
            params.add(new BasicNameValuePair("remind", medicMessageArray[mMessage.getSelectedItemPosition()]));
            if (!mTotalDays.getText().toString().isEmpty()) {
                params.add(new BasicNameValuePair("total_day", mTotalDays.getText().toString()));
            }
            if (!mStartDate.getText().toString().isEmpty()) {
                params.add(new BasicNameValuePair("start_time", mStartDate.getText().toString()));
            }
            if (!mEndDate.getText().toString().isEmpty()) {
                params.add(new BasicNameValuePair("end_time", mEndDate.getText().toString()));
            }

            AsyncWebService asyncWebService = new AsyncWebService(getActivity(), Constants.REQUEST_POST,
                    "medicAlertController.php", params, new AsyncWebService.OnCallBackInterface() {
                @Override
                public void onFinished(Boolean status, String result, String error_message) {
                    if (status) {
                        try {
                            // Success only marks the record changed and checks it again; the
                            // fields were already set in the views before the request.
                            mIsChanged = true;
                            checkRecordValidForSave();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (error_message == null || error_message.isEmpty()) {
                            error_message = getResources().getString(R.string.no_connection_msg);
                        }
                        Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();
                    }
                }
            });
            asyncWebService.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @return true if nothing has to be sent
     */
    private boolean updateDb(AsyncWebService.OnCallBackInterface callback) {
        if (mLoginToken.isEmpty() || mActivity.isGuestLogin()) {
            return true;
        }

        if (!mIsChanged) {
            return true;
        }

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            getResources().getStringArray(R.array.medicine_note_message_base_array);
            params.add(new BasicNameValuePair("user_id", mLoginID));
            params.add(new BasicNameValuePair("medic_order", mExeOrder.getText().toString()));
            params.add(new BasicNameValuePair("medic_start_date", mStartDate.getText().toString()));
            params.add(new BasicNameValuePair("medic_end_date", mEndDate.getText().toString()));

            AsyncWebService asyncWebService = new AsyncWebService(getActivity(), Constants.REQUEST_POST,
                    "medicAlertController.php", params, callback);
            asyncWebService.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the named value as a string, or "" when it is missing, JSON null, the literal text
     * "null" in any case, or empty. For example {"a": null} and {"a": "NULL"} both give "" for
     * "a".
     */
    private String getStringFromJSON(JSONObject json, String name) {
        try {
            if (json.has(name) && !json.isNull(name)
                    && !json.getString(name).equalsIgnoreCase("null")
                    && !json.getString(name).isEmpty()) {
                return json.getString(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * In local mode there is nothing on the server to remove, so the fragment goes back at once.
     * Otherwise it goes back only after the server confirms, and a failure shows a toast and
     * stays.
     */
    private void deleteRecord() {
        if (mLoginToken.isEmpty() || mActivity.isGuestLogin()) {
            mChange.backBtnClick(true);
            return;
        }

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("section", "removeAlert"));
            params.add(new BasicNameValuePair("user_id", mLoginID));
            params.add(new BasicNameValuePair("alert_order", mOrderId));
            params.add(new BasicNameValuePair("record_date", mTargetDate));

            AsyncWebService asyncWebService = new AsyncWebService(getActivity(), Constants.REQUEST_POST,
                    "medicAlertController.php", params, new AsyncWebService.OnCallBackInterface() {
                @Override
                public void onFinished(Boolean status, String result, String error_message) {
                    if (status) {
                        mChange.backBtnClick(true);
                    } else {
                        if (error_message == null || error_message.isEmpty()) {
                            error_message = getResources().getString(R.string.no_connection_msg);
                        }
                        Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();
                    }
                }
            });
            asyncWebService.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all weekdays on the server; the toggles are reset, the total recounted and the header
     * pushed only after success. Guest or tokenless sessions reset them locally.
     */
    private void clearDays() {
        // adjustDayToggle unchecks every toggle, so the recount that follows gives 0. If either
        // date is empty, adjustDayToggle returns early and leaves the toggles as they were.
        if (mLoginToken.isEmpty() || mActivity.isGuestLogin()) {
            adjustDayToggle();
            mTotalDays.setText(countTotalDays() + "");
            checkRecordValidForSave();
            return;
        }

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("section", "alert_day"));
            params.add(new BasicNameValuePair("opt", "REMOVEALL"));
            params.add(new BasicNameValuePair("user_id", mLoginID));
            params.add(new BasicNameValuePair("alert_order", mOrderId));
            params.add(new BasicNameValuePair("record_date", mTargetDate));

            AsyncWebService asyncWebService = new AsyncWebService(getActivity(), Constants.REQUEST_POST,
                    "medicAlertController.php", params, new AsyncWebService.OnCallBackInterface() {
                @Override
                public void onFinished(Boolean status, String result, String error_message) {
                    // Order matters: the toggles are reset before the recount so that updateMain
                    // sends the new total of 0, together with the new dates.
                    if (status) {
                        adjustDayToggle();
                        mTotalDays.setText(countTotalDays() + "");
                        checkRecordValidForSave();
                        updateMain();
                    } else {
                        if (error_message == null || error_message.isEmpty()) {
                            error_message = getResources().getString(R.string.no_connection_msg);
                        }
                        Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();
                    }
                }
            });
            asyncWebService.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeItemClick(final int position, Constants.CLICK_MODE clickMode) {
        switch (clickMode) {
            case DELETE:
                // Local mode removes the row at once. In server mode the row is removed only after
                // the server confirms, at the position captured when the tap happened.
                if (mLoginToken.isEmpty() || mActivity.isGuestLogin()) {
                    mTimeData.remove(position);
                    mTimeListAdapter.addAll(mTimeData);
                    mIsChanged = true;
                    checkRecordValidForSave();
                    return;
                }

                try {
                    TypedData typedData = mTimeData.get(position);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("section", "alert_time"));
                    params.add(new BasicNameValuePair("opt", "REMOVE"));
                    params.add(new BasicNameValuePair("user_id", mLoginID));
                    params.add(new BasicNameValuePair("alert_order", mOrderId));
                    // The server identifies the time to remove by its "HH:mm" text, not by its
                    // position in the list.
                    params.add(new BasicNameValuePair("remind_time", ((TimeItem)typedData.data).time));
                    params.add(new BasicNameValuePair("record_date", mTargetDate));

                    AsyncWebService asyncWebService = new AsyncWebService(getActivity(), Constants.REQUEST_POST,
                            "medicAlertController.php", params, new AsyncWebService.OnCallBackInterface() {
                        @Override
                        public void onFinished(Boolean status, String result, String error_message) {
                            if (status) {
                                try {
                                    mTimeData.remove(position);
                                    mTimeListAdapter.addAll(mTimeData);
                                    mIsChanged = true;
                                    checkRecordValidForSave();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (error_message == null || error_message.isEmpty()) {
                                    error_message = getResources().getString(R.string.no_connection_msg);
                                }
                                Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    asyncWebService.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, final int hourOfDay, final int minute) {
        // The picked time is formatted with two-digit hours and minutes, e.g. 8 and 5 become
        // "08:05". A time already in the list is ignored without any message.
        if (isTimeSelected(String.format("%02d:%02d", hourOfDay, minute))) return;

        if (mLoginToken.isEmpty() || mActivity.isGuestLogin()) {
            TimeItem time = new TimeItem();
            time.time = String.format("%02d:%02d", hourOfDay, minute);
            TypedData<TimeItem> typedData = new TypedData<TimeItem>();
            typedData.data = time;
            typedData.type = Constants.TIME_ITEM;
            mTimeData.add(typedData);
            mTimeListAdapter.addAll(mTimeData);
            mIsChanged = true;
            checkRecordValidForSave();
            return;
        }

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String[] medicMessageArray = getResources().getStringArray(R.array.medicine_note_message_base_array);
            params.add(new BasicNameValuePair("section", "alert_time"));
            params.add(new BasicNameValuePair("user_id", mLoginID));
            // The displayed order is used as the key, as in addRemoveMedicine.
            params.add(new BasicNameValuePair("alert_order", mExeOrder.getText().toString()));
            params.add(new BasicNameValuePair("remind_time", String.format("%02d:%02d", hourOfDay,
                    minute)));
            params.add(new BasicNameValuePair("record_date", mTargetDate));
            // alert data
            params.add(new BasicNameValuePair("start_time", mStartDate.getText().toString()));
            params.add(new BasicNameValuePair("end_time", mEndDate.getText().toString()));
            params.add(new BasicNameValuePair("remind", medicMessageArray[mMessage.getSelectedItemPosition()]));
            params.add(new BasicNameValuePair("medic_alert_list", getSelectedMedicList()));
            params.add(new BasicNameValuePair("remind_day_list", getRemindDayList()));

            AsyncWebService asyncWebService = new AsyncWebService(getActivity(), Constants.REQUEST_POST,
                    "medicAlertController.php", params, new AsyncWebService.OnCallBackInterface() {
                @Override
                public void onFinished(Boolean status, String result, String error_message) {
                    if (status) {
                        try {
                            TimeItem time = new TimeItem();
                            // The row is built only after success, from the hour and minute
                            // captured when the time was picked.
                            time.time = String.format("%02d:%02d", hourOfDay, minute);
                            TypedData<TimeItem> typedData = new TypedData<TimeItem>();
                            typedData.data = time;
                            typedData.type = Constants.TIME_ITEM;
                            mTimeData.add(typedData);
                            mTimeListAdapter.addAll(mTimeData);
                            mIsChanged = true;
                            checkRecordValidForSave();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (error_message == null || error_message.isEmpty()) {
                            error_message = getResources().getString(R.string.no_connection_msg);
                        }
                        Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();
                    }
                }
            });
            asyncWebService.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position, Constants.CLICK_MODE clickMode) {
        switch (clickMode) {
            case CHECK:
            case UNCHECK:
                addRemoveMedicine(position, clickMode == Constants.CLICK_MODE.CHECK);
                break;
        }
    }

    /**
     * Linear scan for an existing row with the same "HH:mm" text; it stops at the first match.
     */
    private boolean isTimeSelected(String time) {
        boolean found = false;
        for (int i = 0; i < mTimeData.size() && !found; i++) {
            TypedData typedData = mTimeData.get(i);
            if (((TimeItem)typedData.data).time.equalsIgnoreCase(time)) {
                found = true;
            }
        }
        return found;
    }

    /**
     * The record counts as complete only when both dates are set and there is at least one
     * medicine, one weekday and one time. When complete and changed, the save button is shown,
     * except for guests. When incomplete and changed, it is hidden. When unchanged, its visibility
     * is left as it was.
     */
    private void checkRecordValidForSave() {
        if (!mStartDate.getText().toString().isEmpty()
                && !mEndDate.getText().toString().isEmpty()
                && mNumMedicSelected > 0
                && mDaysSelected > 0
                && mTimeData.size() > 0) {
            mSaveStatus.setBackgroundColor(getResources().getColor(R.color.medical_backg_savestatus));
            // The status text is found by the tag "message" inside the status layout, so the
            // layout must keep that tag.
            TextView saveStatus = (TextView) mSaveStatus.findViewWithTag("message");
            saveStatus.setText(R.string.record_savestatus_done);
            if (mIsChanged && !mActivity.isGuestLogin()) {
                mBtnSaveRecord.setVisibility(View.VISIBLE);
            }
        } else {
            mSaveStatus.setBackgroundColor(getResources().getColor(R.color.medical_backg_savestatus_already));
            TextView saveStatus = (TextView) mSaveStatus.findViewWithTag("message");
            saveStatus.setText(R.string.medicine_savestatus);
            if (mIsChanged) {
                mBtnSaveRecord.setVisibility(View.GONE);
            }
        }

        // The warning shows when there are no medicines to choose from at all, whatever has been
        // selected.
        if (mMedicineListData.size() > 0) {
            mMedicineWarning.setVisibility(View.GONE);
        } else {
            mMedicineWarning.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the weekday toggles for the current range. A range of 7 or more dates shows all seven
     * toggles. A shorter range shows only the weekdays it covers. Every toggle is unchecked and
     * the counter is zeroed. With either date empty it does nothing.
     */
    private void adjustDayToggle() {
        if (mStartDate.getText().toString().isEmpty() || mEndDate.getText().toString().isEmpty()) {
            return;
        }

        try {
            mDaysSelected = 0;
            Date startDay = Constants.SDF_YMD.parse(mStartDate.getText().toString());
            Date endDay = Constants.SDF_YMD.parse(mEndDate.getText().toString());
            // The number of days is the difference in milliseconds divided by one day, plus one
            // for the inclusive end. A start and end on the same day give 1. A Monday-to-Wednesday
            // range gives 2 + 1 = 3, so only the Mon, Tue and Wed toggles are shown.
            int totalDays = (int) (((endDay.getTime() - startDay.getTime()) / (1000 * 60 * 60 * 24)) + 1);
            if (totalDays >= 7) {
                for (int i = 0; i < 7; i++) {
                    mDayToggle[i].setChecked(false);
                    mDayToggle[i].setVisibility(View.VISIBLE);
                }
            } else {
                for (int i = 0; i < 7; i++) {
                    mDayToggle[i].setChecked(false);
                    mDayToggle[i].setVisibility(View.GONE);
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDay);
                // The walk starts at the start date and steps one day at a time, showing each
                // date's weekday toggle.
                for (int i = 0; i < totalDays; i++) {
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    mDayToggle[dayOfWeek - 1].setVisibility(View.VISIBLE);
                    calendar.add(Calendar.DATE, 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the dates in the inclusive range whose weekday toggle is checked. For example, a
     * 10-day range starting on a Monday with only Monday checked covers Mondays at offsets 0 and
     * 7, so it gives 2. An empty or unparsable date is caught and gives 0.
     */
    private int countTotalDays() {
        int totalDays = 0;
        try {
            Date startDay = Constants.SDF_YMD.parse(mStartDate.getText().toString());
            Date endDay = Constants.SDF_YMD.parse(mEndDate.getText().toString());
            int numDaySelected = (int) (((endDay.getTime() - startDay.getTime()) / (1000 * 60 * 60 * 24)) + 1);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDay);
            for (int i = 0; i < numDaySelected; i++) {
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                if (mDayToggle[dayOfWeek - 1].isChecked()) {
                    totalDays++;
                }
                calendar.add(Calendar.DATE, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return totalDays;
    }

    @Override
    public boolean onLeaveFragment(int menuId) {
        // Returns true for every menu id.
        return true;
    }
}
