/*
 * Edits one medication record held on the server: it loads the record by its order id, fills the
 * form, tracks edits with a dirty flag, and posts the whole form when the user leaves the screen.
 * fetchData and the save and delete requests use mLoginToken, mLoginID and mOrderId, which
 * getPreference reads from shared preferences. Reminder times are not part of that save; each add
 * or remove is its own request, and the list the server returns replaces the local one. Guest
 * users and users with no token get the form without any request being sent.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import co.galveren.e2care_foodexchange.service.AsyncWebService;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.DecimalDigitsInputFilter;
import co.galveren.e2care_foodexchange.utils.EmojiInputFilter;
import co.galveren.e2care_foodexchange.utils.MyTimePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the adapter's click listener and the time picker's callback, so reminder times go from
 * the picker, or from a delete click on a list row, to the server and back into the list through
 * processTime.
 */
public class MedicineAddRecordFragment extends MgntToolBaseFragment implements TimeListAdapter.TimeItemClickListener, TimePickerDialog.OnTimeSetListener{
    private TextView mExeOrder;
    private TextView mRecordDate;
    private TextView mLastUpdate;
    private EditText mMedicineName;
    private EditText mDoctorName;
    private Spinner mMedicineReason;
    private EditText mMedicineReasonOthers;
    private TextView mStartDate;
    private TextView mEndDate;
    private Spinner mMethod;
    private Spinner mFreqPreference;
    private EditText mFreqTimes;
    private EditText mTablets;
    private Spinner mTabletsUnit;
    private ToggleButton mOptionBeforeMeal;
    private ToggleButton mOptionAfterMeal;
    private ToggleButton mOptionNoAlcohol;
    private ToggleButton mOptionInMeal;
    private ToggleButton mOptionEmptyStomach;
    private EditText mDoctorOther;

    private LinearLayout mBtnSaveRecord;
    private ImageView mBtnDeleteRecord;

    /**
     * Dirty flag. Text edits, toggle changes, user spinner picks and returned dates set it;
     * processData clears it once loading is done. updateDB posts only while it is true.
     */
    private boolean mIsChanged;

    private boolean mIsLoadFromDB;

    /**
     * Identifies the record for loading, deleting and the reminder time requests. The save in
     * updateDB sends the order shown in mExeOrder, which processData fills from the server's
     * medic_order.
     */
    private String mOrderId;

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mTimeList;
    private TimeListAdapter mAdapter;
    private MyTimePicker mPicker;
    private LinearLayout mTimeLayout;

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell which date
     * field the returned date belongs to.
     */
    public static final int START_DATE = 101;
    public static final int TO_DATE = 102;

    /**
     * Holds the same items, in the same order, as mAdapter. onTimeItemClick reads it by adapter
     * position, and checkRecordValidForSave reads its size.
     */
    private List<TypedData> mTimeData = new ArrayList<>();

    @Override
    public void createBasicElements(View view) {
        createTopLeftMenu(view);
        createTopRightMenu(view);
        createTopBackButton(view);
        createBottomMenu(view);
    }

    @Override
    protected void getPreference() {
        // The defaults mark a missing session. An empty token makes fetchData, updateDB and the
        // time handlers skip their requests, and an order of "0" is what gets sent when no record
        // was chosen.
        SharedPreferences preferences = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        mLoginID = preferences.getString("loginID", "0");
        mLoginToken = preferences.getString("loginToken", "");
        mTargetDate = preferences.getString("target_date", Constants.SDF_YMD.format(new Date()));
        mOrderId = preferences.getString("medicineExeOrder", "0");
    }

    @Override
    public void onAfterResume() {
        super.onAfterResume();
        // Guests can't delete: the button is dimmed here, and its click handler returns at once
        // for guests.
        if (mActivity.isGuestLogin()) {
            mBtnDeleteRecord.setAlpha(Constants.GUEST_UI_OPACITY);
        }
        mActivity.changeSelected(8);

        // The date fields are disabled while the date picker is open
        mStartDate.setEnabled(true);
        mEndDate.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_medicinelist_addrecord, container, false);
        createBasicElements(view);

        // One instance of each listener is shared by all the widgets below. That works because the
        // handlers only set the fragment's dirty flag and re-check the save button, except for the
        // reason spinner, which the spinner listener checks by identity.
        SpinnerInteractionListener spListener = new SpinnerInteractionListener();
        TextValidator validator = new TextValidator();
        ToggleButtonListener toggleListener = new ToggleButtonListener();

        mExeOrder = (TextView) view.findViewById(R.id.exe_order);
        mRecordDate = (TextView) view.findViewById(R.id.record_date);
        mBtnDeleteRecord = (ImageView) view.findViewById(R.id.btn_delete);
        mBtnDeleteRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests return before the confirmation dialog is built, so deleteRecord only ever
                // runs after the user confirms.
                if (mActivity.isGuestLogin()) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getResources().getString(R.string.confirm_delete_title))
                        .setMessage(getActivity().getResources().getString(R.string.confirm_delete_msg))
                        .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteRecord();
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
        mLastUpdate = (TextView) view.findViewById(R.id.last_update);
        mMedicineName = (EditText) view.findViewById(R.id.medicinelist_name);
        mMedicineName.addTextChangedListener(validator);
        // Emoji are rejected and the length is capped at 100 characters. The doctor name below
        // allows 300, the reason text 100, and the doctor remark has no length cap.
        mMedicineName.setFilters(new InputFilter[]{
                new EmojiInputFilter(),
                new InputFilter.LengthFilter(100)
        });
        mDoctorName = (EditText) view.findViewById(R.id.medicinelist_doctorname);
        mDoctorName.addTextChangedListener(validator);
        mDoctorName.setFilters(new InputFilter[]{
                new EmojiInputFilter(),
                new InputFilter.LengthFilter(300)
        });
        mMedicineReason = (Spinner) view.findViewById(R.id.medicinelist_reason);
        ArrayAdapter<CharSequence> reasonAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.medic_reason_array, android.R.layout.simple_spinner_item);
        reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMedicineReason.setAdapter(reasonAdapter);
        // The touch listener has to be installed with the selection listener, because a selection
        // only counts as a user edit after a touch sets the flag.
        mMedicineReason.setOnTouchListener(spListener);
        mMedicineReason.setOnItemSelectedListener(spListener);
        mMedicineReasonOthers = (EditText) view.findViewById(R.id.medicinelist_others01);
        mMedicineReasonOthers.addTextChangedListener(validator);
        mMedicineReasonOthers.setFilters(new InputFilter[]{
                new EmojiInputFilter(),
                new InputFilter.LengthFilter(100)
        });
        mStartDate = (TextView) view.findViewById(R.id.medicinelist_startdate);
        mStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is disabled so a second tap can't start another picker while one is
                // open. onAfterResume enables it again.
                mStartDate.setEnabled(false);

                Intent i = new Intent(getActivity(), DatePickerActivity.class);
                i.putExtra("set_month_to_target", true);
                i.putExtra("selected_date", mStartDate.getText());
                // The current end date goes along as the upper bound, and the end picker gets the
                // start date as its lower bound. Either may be empty if that date has not been set
                // yet.
                i.putExtra("max_date", mEndDate.getText());
                startActivityForResult(i, START_DATE);
            }
        });
        mEndDate = (TextView) view.findViewById(R.id.medicinelist_enddate);
        mEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEndDate.setEnabled(false);

                Intent i = new Intent(getActivity(), DatePickerActivity.class);
                i.putExtra("set_month_to_target", true);
                i.putExtra("selected_date", mEndDate.getText());
                i.putExtra("min_date", mStartDate.getText());
                startActivityForResult(i, TO_DATE);
            }
        });
        // The picker's result comes back to onTimeSet on this fragment. The picker opens only when
        // the time row below is tapped.
        mPicker = new MyTimePicker(getActivity(), this, 0, 0, true, R.string.medicine_time);
        mTimeLayout = (LinearLayout) view.findViewById(R.id.medicinelist_time_layout);
        mTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPicker.show();
            }
        });
        // The fragment is passed as the listener, so row clicks reach onTimeItemClick with the
        // adapter position.
        mAdapter = new TimeListAdapter(getActivity(), this);
        mTimeList = (RecyclerView) view.findViewById(R.id.medicinelist_time);
        mTimeList.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mTimeList.setLayoutManager(mLayoutManager);
        mTimeList.setAdapter(mAdapter);
        mTimeList.setItemAnimator(new DefaultItemAnimator());

        mMethod = (Spinner) view.findViewById(R.id.medicinelist_method);
        ArrayAdapter<CharSequence> methodAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.medic_method_array, android.R.layout.simple_spinner_item);
        methodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMethod.setAdapter(methodAdapter);
        mMethod.setOnTouchListener(spListener);
        mMethod.setOnItemSelectedListener(spListener);
        mFreqPreference = (Spinner) view.findViewById(R.id.medicinelist_preference);
        ArrayAdapter<CharSequence> freqAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.medic_freq_array, android.R.layout.simple_spinner_item);
        freqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFreqPreference.setAdapter(freqAdapter);
        mFreqPreference.setOnTouchListener(spListener);
        mFreqPreference.setOnItemSelectedListener(spListener);
        mFreqTimes = (EditText) view.findViewById(R.id.medicinelist_preference_times);
        mFreqTimes.addTextChangedListener(validator);
        mTablets = (EditText) view.findViewById(R.id.medicinelist_tablets);
        mTablets.setFilters(new InputFilter[]{
                new DecimalDigitsInputFilter(getActivity(), 4, 2, false)
        });
        mTablets.addTextChangedListener(validator);
        mTabletsUnit = (Spinner) view.findViewById(R.id.medicinelist_tablets_unit);
        ArrayAdapter<CharSequence> tabletsUnitAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.medic_tablets_unit_array, android.R.layout.simple_spinner_item);
        tabletsUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTabletsUnit.setAdapter(tabletsUnitAdapter);
        mTabletsUnit.setOnTouchListener(spListener);
        mTabletsUnit.setOnItemSelectedListener(spListener);

        mOptionBeforeMeal = (ToggleButton) view.findViewById(R.id.medicinelist_optionbutton_checkbox01);
        mOptionBeforeMeal.setOnCheckedChangeListener(toggleListener);
        mOptionAfterMeal = (ToggleButton) view.findViewById(R.id.medicinelist_optionbutton_checkbox02);
        mOptionAfterMeal.setOnCheckedChangeListener(toggleListener);
        mOptionNoAlcohol = (ToggleButton) view.findViewById(R.id.medicinelist_optionbutton_checkbox03);
        mOptionNoAlcohol.setOnCheckedChangeListener(toggleListener);
        mOptionInMeal = (ToggleButton) view.findViewById(R.id.medicinelist_optionbutton_checkbox04);
        mOptionInMeal.setOnCheckedChangeListener(toggleListener);
        mOptionEmptyStomach = (ToggleButton) view.findViewById(R.id.medicinelist_optionbutton_checkbox05);
        mOptionEmptyStomach.setOnCheckedChangeListener(toggleListener);

        LinearLayout beforeMealRow = (LinearLayout) view.findViewById(R.id.medicinelist_optionbutton_layout01);
        LinearLayout afterMealRow = (LinearLayout) view.findViewById(R.id.medicinelist_optionbutton_layout02);
        LinearLayout noAlcoholRow = (LinearLayout) view.findViewById(R.id.medicinelist_optionbutton_layout03);
        LinearLayout inMealRow = (LinearLayout) view.findViewById(R.id.medicinelist_optionbutton_layout04);
        LinearLayout emptyStomachRow = (LinearLayout) view.findViewById(R.id.medicinelist_optionbutton_layout05);

        // Clicking an option row toggles the toggle button inside it
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option row must hold a view tagged "toggle". performClick flips it and
                // fires ToggleButtonListener, so a tap on the row marks the record as changed just
                // as a tap on the toggle would.
                ToggleButton toggle = (ToggleButton) v.findViewWithTag("toggle");
                toggle.performClick();
            }
        };

        beforeMealRow.setOnClickListener(listener);
        afterMealRow.setOnClickListener(listener);
        noAlcoholRow.setOnClickListener(listener);
        inMealRow.setOnClickListener(listener);
        emptyStomachRow.setOnClickListener(listener);

        mDoctorOther = (EditText) view.findViewById(R.id.medicinelist_others02);
        mDoctorOther.setFilters(new InputFilter[]{
                new EmojiInputFilter()
        });
        mDoctorOther.addTextChangedListener(validator);

        mBtnSaveRecord = (LinearLayout) view.findViewById(R.id.savedata);
        mBtnSaveRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is not done here. The button only asks mChange for back navigation,
                // passing false, while the network callbacks pass true after a finished request.
                mChange.backBtnClick(false);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fetchData runs here, after onCreateView, because processData writes straight into the
        // views that onCreateView assigned.
        fetchData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker changes nothing. keepLocale runs after every result, whatever the
        // request code or outcome.
        switch (requestCode) {
            case START_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        String str = data.getStringExtra("date");
                        // Parsing and then formatting again turns the returned text into SDF_YMD
                        // form. If parsing fails, the exception is caught and the field, dirty
                        // flag and save button stay as they were.
                        Date date = Constants.SDF_YMD.parse(str);
                        mStartDate.setText(Constants.SDF_YMD.format(date));
                        mIsChanged = true;
                        checkRecordValidForSave();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TO_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        String str = data.getStringExtra("date");
                        Date date = Constants.SDF_YMD.parse(str);
                        mEndDate.setText(Constants.SDF_YMD.format(date));
                        mIsChanged = true;
                        checkRecordValidForSave();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

        ((MyCustomActivity) getActivity()).keepLocale();
    }

    private void fetchData() {
        // Without a token no request is made, so the form stays empty and the save button stays
        // hidden.
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> params = new ArrayList<>();

                params.add(new BasicNameValuePair("section", "getByOrder"));
                params.add(new BasicNameValuePair("medic_order", mOrderId));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                new AsyncWebService(getActivity(), Constants.REQUEST_GET,
                        "medicController.php", params, new AsyncWebService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean status, String result, String errorMsg) {
                        // A success with a null body leaves the form untouched. processData is
                        // called only when the server sent something.
                        if (status) {
                            if (result != null) {
                                processData(result);
                            }
                        } else {
                            // An empty or null error message falls back to the generic
                            // no-connection text. Every request callback in this fragment uses the
                            // same fallback.
                            String msg = (errorMsg == null || errorMsg.isEmpty()) ?
                                    getResources().getString(R.string.no_connection_msg) : errorMsg;
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills every form field from one JSON object, then the reminder list. Any exception stops the
     * rest of the fill, including the reset of the dirty flag at the end.
     */
    private void  processData(String result) {
        try {
            JSONObject dataJson = new JSONObject(result);
            mExeOrder.setText(getStringFromJSON(dataJson, "medic_order"));
            mRecordDate.setText(getStringFromJSON(dataJson, "record_date"));
            // The field is shown only when the key is present, not JSON null, and not the text
            // "false"; in every other case the label is hidden but still takes up its space.
            if (dataJson.has("updated_at") &&
                    !dataJson.isNull("updated_at") &&
                    !dataJson.getString("updated_at").equalsIgnoreCase("false")) {
                String text = dataJson.getString("updated_at");
                // Only the first ten characters go into the label. A shorter value makes substring
                // throw, and the outer catch ends the fill there.
                mLastUpdate.setText(String.format(getResources().getString(R.string.weight_remark_updatetime), text.substring(0, 10)));
                mLastUpdate.setVisibility(View.VISIBLE);
            } else {
                mLastUpdate.setVisibility(View.INVISIBLE);
            }
            mMedicineName.setText(getStringFromJSON(dataJson, "medic_name"));
            mDoctorName.setText(getStringFromJSON(dataJson, "medic_doctor"));
            if (dataJson.has("medic_reason") &&
                    !dataJson.isNull("medic_reason")) {
                int reason = Integer.parseInt(getStringFromJSON(dataJson, "medic_reason"));
                // 999 means no reason selected
                mMedicineReason.setSelection(( reason == 999 ? 0 : reason));
                // Reason 28 is the only value that enables the free-text reason field and loads
                // medic_other into it. Any other value clears and disables the field, which
                // matches what the spinner listener does when the user picks a reason.
                if (reason == 28) {
                    mMedicineReasonOthers.setEnabled(true);
                    mMedicineReasonOthers.setBackgroundColor(getResources().getColor(R.color.appstyle_white));
                    mMedicineReasonOthers.setText(getStringFromJSON(dataJson, "medic_other"));
                } else {
                    mMedicineReasonOthers.setEnabled(false);
                    mMedicineReasonOthers.setBackgroundColor(getResources().getColor(R.color.weight_backg_input));
                    mMedicineReasonOthers.setText("");
                }
            }
            mStartDate.setText(getStringFromJSON(dataJson, "medic_start_date"));
            mEndDate.setText(getStringFromJSON(dataJson, "medic_end_date"));
            boolean found = false;
            if (dataJson.has("medic_method") &&
                    !dataJson.isNull("medic_method")) {
                String value = getStringFromJSON(dataJson, "medic_method");
                // "999" maps to position 0, the same code updateDB sends for position 0. Any other
                // value is looked up in the base array, whose positions the spinner's display
                // array must match.
                if (!value.equalsIgnoreCase("999")) {
                    String[] array = getResources().getStringArray(R.array.medic_method_base_array);
                    // The match ignores case and stops at the first hit. If nothing matches, the
                    // spinner keeps its current selection and no error is raised.
                    for (int i = 0; i < array.length && !found; i++) {
                        if (array[i].equalsIgnoreCase(value)) {
                            mMethod.setSelection(i);
                            found = true;
                        }
                    }
                } else {
                    mMethod.setSelection(0);
                }
            }
            // The flag is reset before each lookup, because otherwise a hit in the method loop
            // would stop the frequency loop before it starts.
            found = false;
            if (dataJson.has("medic_freq_unit") &&
                    !dataJson.isNull("medic_freq_unit")) {
                String value = getStringFromJSON(dataJson, "medic_freq_unit");
                String[] array = getResources().getStringArray(R.array.medic_freq_base_array);
                for (int i = 0; i < array.length && !found; i++) {
                    if (array[i].equalsIgnoreCase(value)) {
                        mFreqPreference.setSelection(i);
                        found = true;
                    }
                }
            }
            mFreqTimes.setText(getStringFromJSON(dataJson, "medic_freq_value"));
            mTablets.setText(getStringFromJSON(dataJson, "medic_quan_value"));
            found = false;
            if (dataJson.has("medic_quan_unit") &&
                    !dataJson.isNull("medic_quan_unit")) {
                String value = getStringFromJSON(dataJson, "medic_quan_unit");
                String[] array = getResources().getStringArray(R.array.medic_tablets_unit_base_array);
                for (int i = 0; i < array.length && !found; i++) {
                    if (array[i].equalsIgnoreCase(value)) {
                        mTabletsUnit.setSelection(i);
                        found = true;
                    }
                }
            }
            if (dataJson.has("medic_doctor_remark") &&
                    !dataJson.isNull("medic_doctor_remark")) {
                // updateDB writes this value with a trailing comma, as in
                // "no_alcohol,before_meal,". split drops the trailing empty piece, so only the two
                // names are matched.
                String[] remarks = getStringFromJSON(dataJson, "medic_doctor_remark").split(",");
                for (int i = 0; i < remarks.length; i++) {
                    // Each known name turns its toggle on, and any other piece is ignored. No
                    // toggle is turned off here, so a toggle that is already on stays on.
                    switch (remarks[i]) {
                        case "before_meal":
                            mOptionBeforeMeal.setChecked(true);
                            break;
                        case "after_meal":
                            mOptionAfterMeal.setChecked(true);
                            break;
                        case "no_alcohol":
                            mOptionNoAlcohol.setChecked(true);
                            break;
                        case "in_meal":
                            mOptionInMeal.setChecked(true);
                            break;
                        case "stomach":
                            mOptionEmptyStomach.setChecked(true);
                            break;
                    }
                }
            }
            mDoctorOther.setText(getStringFromJSON(dataJson, "medic_doctor_other"));

            // A missing alert_time key throws here. The catch below then skips the reset of the
            // dirty flag.
            processTime(dataJson.getJSONArray("alert_time"));
            // The flag is cleared last because the setText and setChecked calls above fire
            // TextValidator and ToggleButtonListener, which set it. Without this reset a plain
            // load would count as an edit and be posted back on leave.
            mIsChanged = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole list with the server's copy rather than merging. The add and remove calls
     * depend on this because each callback passes the full list returned by the server. mTimeData
     * and the adapter must stay in the same order, since clicks are looked up by adapter position.
     * The save button is re-checked, since a time is one of its conditions.
     */
    private void processTime(JSONArray data) {
        try {
            mAdapter.clear();
            mTimeData.clear();
            // Each entry keeps only its remind_time string, wrapped as a TIME_ITEM. An empty array
            // leaves both lists empty, which hides the save button.
            for(int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                TimeItem item = new TimeItem();
                item.time = obj.getString("remind_time");
                TypedData<TimeItem> typedData = new TypedData<>();
                typedData.data = item;
                typedData.type = Constants.TIME_ITEM;
                mTimeData.add(typedData);
            }
            // The adapter gets the same items in the same order, which keeps the two lists matched
            // by position.
            mAdapter.addAll(mTimeData);
            checkRecordValidForSave();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when nothing is sent: no token, a guest, or no edits since the load. Returns
     * false once a save request has started, and the given callback then does the navigation.
     * Reminder times are not sent; they are saved through their own requests.
     */
    private boolean updateDB(final AsyncWebService.OnCallBackInterface callback) {
        // This check comes before the dirty flag, so guests and users with no session always leave
        // at once without saving.
        if (mLoginToken.isEmpty() || mActivity.isGuestLogin()) {
            return true;
        } else if (mIsChanged) {
            try {
                List<NameValuePair> params = new ArrayList<>();
                String[] freqRecord = getResources().getStringArray(R.array.medic_freq_base_array);
                String[] quantityRecord = getResources().getStringArray(R.array.medic_tablets_unit_base_array);
                String[] methodRecord = getResources().getStringArray(R.array.medic_method_base_array);

                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("medic_order",
                        mExeOrder.getText().toString()));
                params.add(new BasicNameValuePair("medic_name",
                        mMedicineName.getText().toString()));
                params.add(new BasicNameValuePair("medic_doctor",
                        mDoctorName.getText().toString()));
                // Reason is sent as its spinner position, with 999 standing for position 0. For
                // example, position 28 is sent as "28", and processData reads it back with
                // parseInt.
                params.add(new BasicNameValuePair("medic_reason",
                        (mMedicineReason.getSelectedItemPosition() == 0 ? "999" : mMedicineReason.getSelectedItemPosition() + "")));
                params.add(new BasicNameValuePair("medic_start_date",
                        mStartDate.getText().toString()));
                params.add(new BasicNameValuePair("medic_end_date",
                        mEndDate.getText().toString()));
                params.add(new BasicNameValuePair("medic_other",
                        mMedicineReasonOthers.getText().toString()));
                // Method is sent as the base-array string at the selected position, or "999" for
                // position 0. The frequency and quantity units below are sent as base-array
                // strings with no such special case.
                params.add(new BasicNameValuePair("medic_method",
                        mMethod.getSelectedItemPosition() == 0 ? "999" : methodRecord[mMethod.getSelectedItemPosition()]));
                params.add(new BasicNameValuePair("medic_freq_unit",
                        freqRecord[mFreqPreference.getSelectedItemPosition()]));
                params.add(new BasicNameValuePair("medic_freq_value",
                        mFreqTimes.getText().toString()));
                params.add(new BasicNameValuePair("medic_quan_unit",
                        quantityRecord[mTabletsUnit.getSelectedItemPosition()]));
                params.add(new BasicNameValuePair("medic_quan_value",
                        mTablets.getText().toString()));

                // Names are joined in a fixed order, each followed by a comma. With only before
                // meal and no alcohol checked the value is "no_alcohol,before_meal,", and with
                // nothing checked it is an empty string.
                String data = "";
                if (mOptionEmptyStomach.isChecked()) data += "stomach" + ",";
                if (mOptionInMeal.isChecked()) data += "in_meal" + ",";
                if (mOptionNoAlcohol.isChecked()) data += "no_alcohol" + ",";
                if (mOptionAfterMeal.isChecked()) data += "after_meal" + ",";
                if (mOptionBeforeMeal.isChecked()) data += "before_meal" + ",";

                params.add(new BasicNameValuePair("medic_doctor_remark", data));
                params.add(new BasicNameValuePair("medic_doctor_other", mDoctorOther.getText().toString()));

                new AsyncWebService(getActivity(), Constants.REQUEST_POST,
                        "medicController.php", params, callback).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // false is returned even when building or starting the request throws, and in that
            // case no callback will ever run.
            return false;
        } else return true;
    }

    /**
     * Returns "" when the key is missing, is JSON null, holds the text "null" in any case, or is
     * empty, so callers can pass the result straight to setText.
     */
    private String getStringFromJSON(JSONObject dataJson, String key) {
        try {
            if (dataJson.has(key) && !dataJson.isNull(key) &&
                    !dataJson.getString(key).equalsIgnoreCase("null") &&
                    !dataJson.getString(key).isEmpty()) {
                return dataJson.getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Asks the server to remove the record and goes back only once the server reports success. A
     * failed request shows a toast and keeps the user on the form.
     */
    private void deleteRecord() {
        // With no session there is nothing on the server to remove, so the fragment just goes
        // back.
        if (mLoginToken.isEmpty() || mActivity.isGuestLogin()) mChange.backBtnClick(true);
        else {
            try {
                List<NameValuePair> params = new ArrayList<>();
                // The removal is keyed by mOrderId from preferences, not by the order shown in
                // mExeOrder.
                params.add(new BasicNameValuePair("section", "removeAlert"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("medic_order", mOrderId));
                new AsyncWebService(getActivity(), Constants.REQUEST_POST,
                        "medicController.php", params,
                        new AsyncWebService.OnCallBackInterface() {
                            @Override
                            public void onFinished(Boolean status, String result, String errorMsg) {
                                if (status) {
                                    mChange.backBtnClick(true);
                                } else {
                                    String msg = (errorMsg == null || errorMsg.isEmpty()) ?
                                            getResources().getString(R.string.no_connection_msg) : errorMsg;
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves before leaving. The return value comes straight from updateDB, and when a request is
     * sent, its callback finishes the navigation only on success, either back or to toFragment.
     */
    @Override
    public boolean onLeaveFragment(final int toFragment) {
        // Going to the previous fragment ends with backBtnClick; any other target ends with
        // pageChange to that target. Both pass true once the save succeeds.
        if (toFragment == Constants.PREVIOUS_FRAGMENT) {
            return updateDB(new AsyncWebService.OnCallBackInterface() {
                @Override
                public void onFinished(Boolean status, String result, String errorMsg) {
                    if (status) {
                        mChange.backBtnClick(true);
                    } else {
                        String msg = (errorMsg == null || errorMsg.isEmpty()) ?
                                getResources().getString(R.string.no_connection_msg) : errorMsg;
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            return updateDB(new AsyncWebService.OnCallBackInterface() {
                @Override
                public void onFinished(Boolean status, String result, String errorMsg) {
                    if (status) {
                        mChange.pageChange(toFragment, true);
                    } else {
                        String msg = (errorMsg == null || errorMsg.isEmpty()) ?
                                getResources().getString(R.string.no_connection_msg) : errorMsg;
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Only delete clicks are handled, and only with a session that is not a guest's; every other
     * click mode is ignored.
     */
    @Override
    public void onTimeItemClick(int pos, Constants.CLICK_MODE mode) {
        if (mode == Constants.CLICK_MODE.DELETE && !mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
            try {
                // pos is an adapter position, which matches mTimeData only because processTime
                // fills both from the same list in the same order.
                TypedData typed = mTimeData.get(pos);
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("section", "alert_time"));
                // The opt value makes this a removal; the add request in onTimeSet sends the same
                // section with no opt.
                params.add(new BasicNameValuePair("opt", "REMOVE"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("alert_order", mOrderId));
                params.add(new BasicNameValuePair("remind_time",
                        ((TimeItem)typed.data).time));
                new AsyncWebService(getActivity(), Constants.REQUEST_POST,
                        "medicController.php", params, new AsyncWebService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean status, String result, String errorMsg) {
                        if (status) {
                            try {
                                processTime(new JSONArray(result));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            String msg = (errorMsg == null || errorMsg.isEmpty()) ?
                                    getResources().getString(R.string.no_connection_msg) : errorMsg;
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the picked time as a new reminder for this record. The reply must be the full JSON
     * array of reminders, which replaces the local list.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (!mLoginToken.isEmpty() && !mActivity.isGuestLogin()) {
            try {
                List<NameValuePair> params = new ArrayList<>();

                params.add(new BasicNameValuePair("section", "alert_time"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("alert_order", mOrderId));
                // Hour and minute are padded to two digits each, so 7 and 5 become "07:05".
                params.add(new BasicNameValuePair("remind_time",
                        String.format("%02d:%02d", hourOfDay, minute)));
                // The record date is always today's date from the device clock, not the target
                // date read in getPreference.
                params.add(new BasicNameValuePair("record_date",
                        Constants.SDF_YMD.format(new Date())));

                new AsyncWebService(getActivity(), Constants.REQUEST_POST,
                        "medicController.php", params, new AsyncWebService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean status, String result, String errorMsg) {
                        if (status) {
                            try {
                                // A reply that is not a JSON array throws here and is only logged,
                                // so the list on screen stays unchanged.
                                processTime(new JSONArray(result));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            String msg = (errorMsg == null || errorMsg.isEmpty()) ?
                                    getResources().getString(R.string.no_connection_msg) : errorMsg;
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the record as changed without re-checking the save button, because no toggle is one of
     * the save conditions.
     */
    public class ToggleButtonListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mIsChanged = true;
        }
    }

    /**
     * TextWatcher that marks the record as changed and re-checks whether it can be saved.
     */
    public class TextValidator implements TextWatcher {

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public final void afterTextChanged(Editable s) {
            mIsChanged = true;
            checkRecordValidForSave();
        }
    }

    /**
     * Reacts only to selections made by the user touching the spinner, not to programmatic ones.
     */
    public class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener{
        /**
         * Set by any touch on any spinner sharing this listener, and cleared after one handled
         * selection. Calls to setSelection in code leave it false, so loading does not count as an
         * edit.
         */
        boolean userSelect = false;

        @Override
        public boolean onTouch(View v, MotionEvent event){
            userSelect = true;

            // Returning false leaves the touch to the spinner, so its drop-down still opens.
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Without a touch first, the selection is ignored completely: the dirty flag stays as
            // it was and the reason text field keeps its state.
            if(userSelect){
                if(parent == mMedicineReason){
                    // Picking position 28 clears the reason text field and makes it editable; any
                    // other position clears it and locks it. Either way the old text is dropped.
                    if (position == 28) {
                        mMedicineReasonOthers.setEnabled(true);
                        mMedicineReasonOthers.setClickable(true);
                        mMedicineReasonOthers.setFocusable(true);
                        mMedicineReasonOthers.setBackgroundColor(getResources().getColor(R.color.appstyle_white));
                        mMedicineReasonOthers.setText("");
                    } else {
                        mMedicineReasonOthers.setEnabled(false);
                        mMedicineReasonOthers.setClickable(false);
                        mMedicineReasonOthers.setFocusable(false);
                        mMedicineReasonOthers.setBackgroundColor(getResources().getColor(R.color.weight_backg_input));
                        mMedicineReasonOthers.setText("");
                    }
                }
                mIsChanged = true;
                checkRecordValidForSave();
                // The flag is cleared after each handled selection, so only a new touch can make
                // the next selection count.
                userSelect = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * The save button shows only when all of these are set: a name, a reason other than position
     * 0, a start date, at least one reminder time, a frequency count and a quantity. The end date,
     * doctor name and remarks are not required.
     */
    private void checkRecordValidForSave() {
        if (!mMedicineName.getText().toString().isEmpty() &&
                mMedicineReason.getSelectedItemPosition() != 0 &&
                !mStartDate.getText().toString().isEmpty() &&
                mTimeData.size() > 0 &&
                !mFreqTimes.getText().toString().isEmpty() &&
                !mTablets.getText().toString().isEmpty() &&
                !mActivity.isGuestLogin()) {
            mBtnSaveRecord.setVisibility(View.VISIBLE);
        } else {
            mBtnSaveRecord.setVisibility(View.GONE);
        }
    }
}
