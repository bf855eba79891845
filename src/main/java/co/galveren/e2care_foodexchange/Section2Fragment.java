/*
 * Shows one day's food diary for the logged-in user as six meal lists of photo tiles, each tile
 * giving a quantity, a unit and a carbohydrate value. On attach it reads the login and the target
 * date from the "user_data" shared preferences and any page arguments. On each resume it loads
 * data in one of two ways: with a token, it sends unsynced local bookmarks and records to the
 * server and merges the reply into the local database; with an empty token, it reads the local
 * database directly. Either way, getDBRecord then feeds updateLists, which builds tiles with
 * createItem. Ticked tiles collect in mDeleteList until the delete button removes them locally and
 * on the server, and every navigation or panel action is handed to the host activity through the
 * two listener interfaces it must implement.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.activity.DatePickerActivity;
import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.onPageChangeListener;
import co.galveren.e2care_foodexchange.utils.onPanelActionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Section2Fragment extends Fragment {
    /**
     * Static, so it is shared by every instance; it holds the countdown that keeps re-showing the
     * sync-failure toast.
     */
    static CountDownTimer timer;
    /**
     * Food rows for the ids found in the day's meals, filled by getDBRecord and searched by
     * createItem for unit, photo and carbohydrate figures.
     */
    private List<FoodObj> mFood;
    /**
     * One list per meal for the shown day, plus mDeleteList holding the items whose tiles are
     * ticked; onResume replaces all seven with empty lists before each reload.
     */
    private List<RecordObj.FoodItem> mBreakfast, mLightbreak, mLunch, mTea, mDinner, mNightsnack, mDeleteList;
    private TextView mMsg, mDateText;
    /**
     * mPreviousPage and mFoodId start from preferences and are overridden by page arguments when
     * present, which are then written back.
     */
    private int mLoginGender, mPreviousPage, mFoodId;
    /**
     * mTargetDate is the last picked date in yyyy-MM-dd form, shown in the date field when the
     * view is built; an empty mLoginToken sends loading down the local-only path.
     */
    private String mLoginID, mLoginToken, mTargetDate;
    private LinearLayout mContent, mBreakfastList, mLightbreakList, mLunchList, mTeaList, mDinnerList, mNightsnackList;
    private LinearLayout mBreakfastLabel, mLightbreakLabel, mLunchLabel, mTeaLabel, mDinnerLabel, mNightsnackLabel;
    private ImageView mBtnDelete;
    /**
     * Built in onAttach before the preferences are read, because the default target date is
     * formatted with mYMD.
     */
    private SimpleDateFormat mDMY, mYMD;
    public Toast toast;
    private Activity mActivity;
    /**
     * mWarning asks onResume to show a one-time warning toast after loading; mTips tells onResume
     * to skip the reload once, on return from the tips screen.
     */
    private Boolean mWarning = false, mTips = false;
    /**
     * Both listeners are the host activity itself, cast in onAttach.
     */
    private onPanelActionListener mListener;
    private onPageChangeListener mChange;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_section2, container, false);

        ImageView leftPanel = (ImageView) rootView.findViewById(R.id.btn_panel_left);
        leftPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLeftPanelClicked();
            }
        });

        ImageView rightPanel = (ImageView) rootView.findViewById(R.id.btn_panel_right);
        rightPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRightPanelClicked();
            }
        });

        RelativeLayout backBtn = (RelativeLayout) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back is handled by the host's page listener, not by this fragment.
                mChange.backBtnClick();
            }
        });

        ImageView plan = (ImageView) rootView.findViewById(R.id.scbtn_plan);
        plan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records this page as from_page before switching, so the target page knows where
                // it was opened from.
                mChange.pageParams("from_page", String.valueOf(Constants.SECTION2_FRAGMENT));
                mChange.pageChange(Constants.SECTION1_FRAGMENT, true);
            }
        });

        ImageView fav = (ImageView) rootView.findViewById(R.id.scbtn_favoriate);
        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChange.pageParams("from_page", String.valueOf(Constants.SECTION2_FRAGMENT));
                // Favorites open the same way, with this page as the one to return to.
                mChange.pageChange(Constants.SECTION7_FRAGMENT, true);
            }
        });

        mDateText = (TextView) rootView.findViewById(R.id.date_input);
        mDateText.setText(mTargetDate);
        mDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dateIntent = new Intent(getActivity(),
                        DatePickerActivity.class);
                // Request code 1 is the one onActivityResult checks before taking the picked date.
                startActivityForResult(dateIntent, 1);
            }
        });

        ImageView calendar = (ImageView) rootView.findViewById(R.id.btn_calendar);
        calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                // Same request as tapping the date field, so both controls lead to the same result
                // handling.
                startActivityForResult(intent, 1);
            }
        });

        mBtnDelete = (ImageView) rootView.findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest logins cannot delete; the button is also faded for them below.
                if (isGuestLogin())
                    return;

                // With no ticked tiles nothing happens; after a successful removal the day is
                // reloaded so the tiles match the database, and the button is faded again since
                // the list is now empty.
                if (mDeleteList.size() > 0) {
                    if (removeItem()) {
                        initRecord();
                        checkDeleteList();
                    }
                }
            }
        });

        Button wholeDayBtn = (Button) rootView.findViewById(R.id.btn_wholeDay);
        wholeDayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument tells the tips screen which meal to show; the whole-day button
                // passes all.
                openTips("all");
            }
        });

        ImageView breakfastTip = (ImageView) rootView.findViewById(R.id.icon1);
        breakfastTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTips("breakfast");
            }
        });

        ImageView lightbreakTip = (ImageView) rootView.findViewById(R.id.icon2);
        lightbreakTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTips("lightbreak");
            }
        });

        ImageView lunchTip = (ImageView) rootView.findViewById(R.id.icon3);
        lunchTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTips("lunch");
            }
        });

        ImageView teaTip = (ImageView) rootView.findViewById(R.id.icon4);
        teaTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTips("tea");
            }
        });

        ImageView dinnerTip = (ImageView) rootView.findViewById(R.id.icon5);
        dinnerTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTips("dinner");
            }
        });

        ImageView nightsnackTip = (ImageView) rootView.findViewById(R.id.icon6);
        nightsnackTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTips("nightsnack");
            }
        });

        // Each label heads one meal list and is hidden by updateLists when that meal has no items.
        mBreakfastLabel = (LinearLayout) rootView.findViewById(R.id.label1);
        mLightbreakLabel = (LinearLayout) rootView.findViewById(R.id.label2);
        mLunchLabel = (LinearLayout) rootView.findViewById(R.id.label3);
        mTeaLabel = (LinearLayout) rootView.findViewById(R.id.label4);
        mDinnerLabel = (LinearLayout) rootView.findViewById(R.id.label5);
        mNightsnackLabel = (LinearLayout) rootView.findViewById(R.id.label6);
        mContent = (LinearLayout) rootView.findViewById(R.id.mainContent);
        // The empty message replaces mainContent when no meal has any items.
        mMsg = (TextView) rootView.findViewById(R.id.empty_msg);
        mBreakfastList = (LinearLayout) rootView.findViewById(R.id.list_breakfast);
        mLightbreakList = (LinearLayout) rootView.findViewById(R.id.list_lightbreak);
        mLunchList = (LinearLayout) rootView.findViewById(R.id.list_lunch);
        mTeaList = (LinearLayout) rootView.findViewById(R.id.list_tea);
        mDinnerList = (LinearLayout) rootView.findViewById(R.id.list_dinner);
        mNightsnackList = (LinearLayout) rootView.findViewById(R.id.list_nightsnack);

        ImageView btnAdd = (ImageView) rootView.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGuestLogin())
                    return;

                // Adding food opens the food list page with this page recorded as the one to
                // return to.
                backToFoodList();
            }
        });

        Button btnAnalyze = (Button) rootView.findViewById(R.id.btn_analyze);
        btnAnalyze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGuestLogin())
                    return;

                // Analyze saves the record with the weight cleared and sends it to the server; see
                // updateRecord.
                updateRecord();
            }
        });

        // Guests see add and delete faded to 0.3, and checkDeleteList never sets full opacity on
        // delete for them.
        if (isGuestLogin()) {
            btnAdd.setAlpha(0.3f);
            mBtnDelete.setAlpha(0.3f);
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

        // These formats must exist before getPreference runs, because the default target date is
        // today in mYMD form.
        mDMY = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        mYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // Arguments are read after the stored values, so a from_page or food_id passed in
        // overrides the saved one and is then saved.
        getPreference();
        getParams();

        // A host lacking either interface fails here at attach time instead of on the first click.
        if (activity instanceof onPanelActionListener)
            mListener = (onPanelActionListener) activity;
        else
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");

        if (activity instanceof onPageChangeListener)
            mChange = (onPageChangeListener) activity;
        else
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host must also be a MyCustomActivity, or this cast throws.
        MyCustomActivity activity = (MyCustomActivity) mActivity;
        activity.changeSelected(2);

        // Returning from the tips screen keeps the current lists and skips the reload; clearing
        // the flag makes the next resume reload again.
        if (mTips) {
            mTips = false;
        } else {
            // Fresh empty lists drop the ticks and meal data held from the previous load.
            mDeleteList = new ArrayList<RecordObj.FoodItem>();
            mBreakfast = new ArrayList<RecordObj.FoodItem>();
            mLightbreak = new ArrayList<RecordObj.FoodItem>();
            mLunch = new ArrayList<RecordObj.FoodItem>();
            mTea = new ArrayList<RecordObj.FoodItem>();
            mDinner = new ArrayList<RecordObj.FoodItem>();
            mNightsnack = new ArrayList<RecordObj.FoodItem>();

            // Offline, only a toast is shown and no record is loaded.
            if (!checkNetworkConnection()) {
                activity.showToastMsg(R.string.offline_msg);
            } else {
                initRecord();

                // The warning comes from the "warning" page argument and appears once, after the
                // load has been started.
                if (mWarning) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_chk1),
                            Toast.LENGTH_LONG).show();
                    // Reset so a later resume, such as after the date picker, does not warn again.
                    mWarning = false;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // To handle the selected date from date picker activity
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                // The picker returns yyyy-MM-dd; parsing and formatting again gives the form
                // stored as target_date, and a date that fails to parse leaves both the field and
                // the preference unchanged.
                String date = data.getStringExtra("date");
                Date myDate = mYMD.parse(date);
                // getDBRecord, removeItem, updateRecord and openTips all read the date from this
                // field, so later loads use the picked date.
                mDateText.setText(mYMD.format(myDate));
                updatePreference(mYMD.format(myDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((MyCustomActivity) getActivity()).keepLocale();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any exception during this cleanup is only logged, so the view teardown still finishes;
        // System.gc afterwards only requests a collection.
        try {
            mFood.clear();
            mFood = null;
            mBreakfast.clear();
            mBreakfast = null;
            mBreakfastList.removeAllViews();
            mLightbreak.clear();
            mLightbreak = null;
            mLightbreakList.removeAllViews();
            mLunch.clear();
            mLunch = null;
            mLunchList.removeAllViews();
            mTea.clear();
            mTea = null;
            mTeaList.removeAllViews();
            mDinner.clear();
            mDinner = null;
            mDinnerList.removeAllViews();
            mNightsnack.clear();
            mNightsnack = null;
            mNightsnackList.removeAllViews();
            mDeleteList.clear();
            mDeleteList = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    private void getPreference() {
        // All values live in the private "user_data" file; defaults are login ID "0", an empty
        // token, gender -1, SECTION0_FRAGMENT as previous page and food id 0.
        SharedPreferences sp = getActivity().getSharedPreferences("user_data",
                Context.MODE_PRIVATE);
        mLoginID = sp.getString("loginID", "0");
        mLoginToken = sp.getString("loginToken", "");
        mLoginGender = sp.getInt("loginGender", -1);
        mPreviousPage = sp.getInt("from_page", Constants.SECTION0_FRAGMENT);
        // Without a stored date the page opens on today.
        mTargetDate = sp.getString("target_date", mYMD.format(new Date()));
        mFoodId = sp.getInt("food_id", 0);
    }

    private void savePreference() {
        // Only from_page and food_id are written; apply saves in the background.
        SharedPreferences sp = getActivity().getSharedPreferences("user_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("from_page", mPreviousPage);
        ed.putInt("food_id", mFoodId);
        ed.apply();
    }

    private void updatePreference(String date) {
        // Keeps the picked date so the page reopens on it.
        SharedPreferences sp = getActivity().getSharedPreferences("user_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("target_date", date);
        ed.apply();
    }

    private void getParams() {
        try {
            // Arguments arrive as strings; a from_page or food_id that is not a number throws, the
            // catch then skips savePreference, and Boolean.valueOf yields false for any text other
            // than true, ignoring case.
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                mPreviousPage = Integer.valueOf(bundle.getString("from_page", String
                        .valueOf(Constants.SECTION0_FRAGMENT)));
                mFoodId = Integer.valueOf(bundle.getString("food_id", "0"));
                mWarning = Boolean.valueOf(bundle.getString("warning", "false"));
                savePreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty token means no server session, so only the local database is read; with a token,
     * unsynced local changes go out with action sync and the reply is merged before the lists are
     * drawn.
     */
    private void initRecord() {
        if (mLoginToken.isEmpty()) {
            getDBRecord("Guest User");
        } else {
            try {
                // Local changes are gathered first so the server receives them in the same call
                // that returns its data; "" is sent when there are none.
                String jsonData = getNonSyncData();
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("action", "sync"));
                nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));
                nameValuePairs.add(new BasicNameValuePair("user_token", mLoginToken));
                nameValuePairs.add(new BasicNameValuePair("data", jsonData));
                // The request starts at task.execute(); the callback receives a success flag, the
                // reply text in msg and an error text.
                OnCallService task = new OnCallService(getActivity(), nameValuePairs,
                        new OnCallService.OnCallBackInterface() {
                            @Override
                            public void onFinished(Boolean result, String msg,
                                                   String error) {
                                if (result) {
                                    MySQLDataSource datasource = new MySQLDataSource(mActivity);
                                    try {
                                        datasource.open();
                                        // The reply is a JSON object with optional bookmark,
                                        // record and plan sections; each missing one is skipped.
                                        JSONObject reply = new JSONObject(msg);

                                        if (reply.has("bookmark")) {
                                            JSONObject object = reply
                                                    .getJSONObject("bookmark");
                                            // An id of 0 is taken as no stored row, so the
                                            // overload with the login ID is used, otherwise the
                                            // existing row is updated; the server's bookmark list
                                            // replaces the local one and is marked synced.
                                            BookmarkObj bObj = datasource
                                                    .getFavorite(mLoginID);
                                            bObj.clearBookmark();
                                            bObj.setBookmark(object
                                                    .getString("bookmark_list"));
                                            bObj.setUpdateDate(object
                                                    .getString("last_update"));
                                            bObj.setNonSync(0);
                                            if (bObj.getId() == 0) {
                                                datasource.updateBookmark(mLoginID,
                                                        bObj);
                                            } else {
                                                datasource.updateBookmark(bObj);
                                            }
                                        }

                                        if (reply.has("record")) {
                                            JSONArray record = reply
                                                    .getJSONArray("record");
                                            // Each server record overwrites the local record for
                                            // the same record date, taking weight (sent as text
                                            // and parsed to float), unit flag, selection and dates
                                            // from the reply and gender from preferences.
                                            for (int i=0; i<record.length(); i++) {
                                                JSONObject object = record.getJSONObject(i);
                                                String recordDate = object.getString("record_dt");
                                                float weight = Float.parseFloat(object.getString("weight"));

                                                RecordObj rObj = datasource.getRecord(mLoginID, recordDate);
                                                rObj.setWeight(weight);
                                                rObj.setIsKg(object.getInt("is_kg"));
                                                // The meal lists are later read from this selection
                                                // by getMealList.
                                                rObj.syncSelection(object.getString("selection"));
                                                rObj.setCreateDate(object.getString("create_dt"));
                                                rObj.setUpdateDate(object.getString("update_dt"));
                                                rObj.setRecordDate(object.getString("record_dt"));

                                                // Clearing the non-sync flag keeps this record out
                                                // of the next getNonSyncData upload.
                                                rObj.setNonSync(0);
                                                rObj.setGender(mLoginGender);
                                                if (rObj.getId() == 0) {
                                                    datasource.syncRecord(mLoginID, rObj);
                                                } else {
                                                    datasource.syncRecord(rObj);
                                                }
                                            }
                                        }

                                        // Local carbon records are cleared even when the reply has
                                        // no plan section, so after a successful sync they hold
                                        // only what the server sent.
                                        datasource.clearCarbonRecord(mLoginID);
                                        if (reply.has("plan")) {
                                            JSONArray plan = reply
                                                    .getJSONArray("plan");
                                            for (int i = 0; i < plan.length(); i++) {
                                                JSONObject object = plan
                                                        .getJSONObject(i);
                                                String intake_date = object
                                                        .getString("intake_date");
                                                int food_id = object
                                                        .getInt("food_id");
                                                int ischosen = object
                                                        .getInt("is_chosen");
                                                // quant arrives as text and is stored as the text of
                                                // the parsed float, so "2" becomes "2.0".
                                                float quant = Float
                                                        .parseFloat(object
                                                                .getString("quant"));
                                                String created_at = object
                                                        .getString("created_at");
                                                String updated_at = object
                                                        .getString("updated_at");

                                                CarbonObj cObj = datasource
                                                        .getFoodRecord(
                                                                mLoginID,
                                                                food_id);
                                                cObj.setLoginID(mLoginID);
                                                cObj.setIntakeDate(intake_date);
                                                cObj.setFoodId(food_id);
                                                cObj.setChosen(ischosen);
                                                cObj.setQuant(String
                                                        .valueOf(quant));
                                                cObj.setCreateDate(created_at);
                                                cObj.setUpdateDate(updated_at);

                                                // Same rule as bookmarks: id 0 means the entry is
                                                // stored with the login ID, otherwise the existing
                                                // row is updated.
                                                if (cObj.getId() == 0) {
                                                    datasource.syncCarbonRecord(
                                                            mLoginID, cObj);
                                                } else {
                                                    datasource
                                                            .syncCarbonRecord(cObj);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Runs on every outcome of the merge, so the lists are
                                        // redrawn from the database while the page still has its
                                        // view; a reply after onDestroyView only merges.
                                        datasource.close();
                                        if (getView() != null) getDBRecord("Complete Sync");
                                    }
                                } else {
                                    // A network error only shows the offline toast and leaves the
                                    // current lists as they are.
                                    if (error != null && error.contains("network error")) {
                                        MyCustomActivity activity = (MyCustomActivity) mActivity;
                                        activity.showToastMsg(R.string.offline_msg);
                                    } else {
                                        // Any other server failure falls back to what is already
                                        // stored locally, while the page still has its view.
                                        if (getView() != null) getDBRecord("Fail Sync1");
                                    }
                                }
                            }
                        });
                task.execute();
            } catch (Exception e) {
                e.printStackTrace();
                // If building or starting the request throws, the page falls back to local data at
                // once.
                getDBRecord("Fail Sync2");
            }
        }
    }

    /**
     * Builds the upload text by hand, joining a bookmarks array and a records array into one
     * object inside a one-element array, or returning "" when neither has data; one record and no
     * bookmark give the form [{"records": [{"today_weight": "...", ...}]}].
     */
    private String getNonSyncData() {
        String jsonData = "";
        MySQLDataSource datasource = new MySQLDataSource(mActivity);
        try {
            datasource.open();
            List<BookmarkObj> favorites = datasource
                    .getNonSyncBookmark(mLoginID);
            List<RecordObj> records = datasource.getNonSyncRecord(mLoginID);
            String book_list = "", record_list = "";
            // Each pass replaces book_list, so with several unsynced bookmarks the text holds the
            // last one returned.
            for (BookmarkObj bObj : favorites) {
                book_list = "\"bookmarks\": [{"
                        + "\"bookmark_list\": \"" + bObj.getBookmark()
                        + "\", \"last_update\": \"" + bObj.getUpdateDate()
                        + "\"}]";
            }
            if (records.size() > 0) {
                int i = 0;
                record_list = record_list + "\"records\": [";
                for (RecordObj rObj : records) {
                    // A comma goes before every record except the first.
                    if (i > 0) {
                        record_list = record_list + ", ";
                    }
                    record_list = record_list
                            + "{\"today_weight\": \""
                            + rObj.getWeight()
                            + "\", \"is_kg\": \""
                            + rObj.getIsKg()
                            + "\", \"food_selection\": \""
                            + rObj.getSelection()
                            + "\", \"create_date\": \""
                            + rObj.getCreateDate()
                            + "\", \"record_date\": \""
                            + rObj.getRecordDate()
                            + "\", \"last_date\": \""
                            + rObj.getUpdateDate()
                            + "\"}";
                    i++;
                }
                record_list = record_list + "]";
            }
            if (!book_list.isEmpty()) {
                jsonData = jsonData + book_list;
            }
            if (!record_list.isEmpty()) {
                // The separating comma is added only when bookmarks came first.
                jsonData = jsonData
                        + (jsonData.isEmpty() ? "" : ", ")
                        + record_list;
            }
            if (!jsonData.isEmpty()) {
                jsonData = "[{" + jsonData + "}]";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            datasource.close();
        }
        return jsonData;
    }

    /**
     * Loads the stored record for the date in the field and splits its selection into the six meal
     * lists; finally always calls updateLists, even after a failure, so the page is redrawn from
     * whatever the lists hold.
     */
    private void getDBRecord(String syncStatus) {
        MySQLDataSource datasource = new MySQLDataSource(getActivity());
        try {
            datasource.open();
            Date myDate = mYMD.parse(mDateText.getText()
                    .toString());
            RecordObj rObj = datasource.getRecord(mLoginID, mYMD.format(myDate));
            if (mLoginToken.isEmpty()) {
                rObj.getWeight().floatValue();
            }

            // A record id of 0 means there is no row for that day, so all six lists are emptied.
            if (rObj.getId() != 0) {
                // Codes a to f fill the fields in order: breakfast, light break, lunch, tea,
                // dinner and night snack.
                mBreakfast = rObj.getMealList("a");
                mLightbreak = rObj.getMealList("b");
                mLunch = rObj.getMealList("c");
                mTea = rObj.getMealList("d");
                mDinner = rObj.getMealList("e");
                mNightsnack = rObj.getMealList("f");

                // Each id is collected once across all meals, so a food eaten at two meals is
                // fetched once.
                List<String> idList = new ArrayList<String>();
                for (RecordObj.FoodItem fItem : mBreakfast) {
                    if (!idList.contains(fItem.id)) {
                        idList.add(fItem.id);
                    }
                }
                for (RecordObj.FoodItem fItem : mLightbreak) {
                    if (!idList.contains(fItem.id)) {
                        idList.add(fItem.id);
                    }
                }
                for (RecordObj.FoodItem fItem : mLunch) {
                    if (!idList.contains(fItem.id)) {
                        idList.add(fItem.id);
                    }
                }
                for (RecordObj.FoodItem fItem : mTea) {
                    if (!idList.contains(fItem.id)) {
                        idList.add(fItem.id);
                    }
                }
                for (RecordObj.FoodItem fItem : mDinner) {
                    if (!idList.contains(fItem.id)) {
                        idList.add(fItem.id);
                    }
                }
                for (RecordObj.FoodItem fItem : mNightsnack) {
                    if (!idList.contains(fItem.id)) {
                        idList.add(fItem.id);
                    }
                }
                // Builds an OR filter on t1.id, each id quoted by sqlEscapeString; ids "3" and "8"
                // give " t1.id = '3' OR t1.id = '8'".
                String whereClause = "";
                for (String id : idList) {
                    String quotedId = DatabaseUtils.sqlEscapeString(id);
                    whereClause = whereClause
                            + (whereClause.isEmpty() ? " t1.id = " + quotedId : " OR t1.id = " + quotedId);
                }
                // mFood ends up holding only foods that appear in the day's meals, which is the
                // set createItem searches.
                mFood = datasource.getFoodList(whereClause, mLoginID, "");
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
            datasource.close();
            updateLists();
        }
    }

    /**
     * Shows each meal's label only when that meal has items, rebuilds every tile list from
     * scratch, and shows the empty message instead of the content when all six are empty.
     */
    private void updateLists() {
        // isEmpty becomes true as soon as any meal has an item; true shows the content, false the
        // empty message.
        Boolean isEmpty = false;

        if (mBreakfast.size() > 0) {
            isEmpty = true;
            mBreakfastLabel.setVisibility(View.VISIBLE);
        } else {
            mBreakfastLabel.setVisibility(View.GONE);
        }

        if (mLightbreak.size() > 0) {
            isEmpty = true;
            mLightbreakLabel.setVisibility(View.VISIBLE);
        } else {
            mLightbreakLabel.setVisibility(View.GONE);
        }

        if (mLunch.size() > 0) {
            isEmpty = true;
            mLunchLabel.setVisibility(View.VISIBLE);
        } else {
            mLunchLabel.setVisibility(View.GONE);
        }

        if (mTea.size() > 0) {
            isEmpty = true;
            mTeaLabel.setVisibility(View.VISIBLE);
        } else {
            mTeaLabel.setVisibility(View.GONE);
        }

        if (mDinner.size() > 0) {
            isEmpty = true;
            mDinnerLabel.setVisibility(View.VISIBLE);
        } else {
            mDinnerLabel.setVisibility(View.GONE);
        }

        if (mNightsnack.size() > 0) {
            isEmpty = true;
            mNightsnackLabel.setVisibility(View.VISIBLE);
        } else {
            mNightsnackLabel.setVisibility(View.GONE);
        }

        // Old tiles are removed first so a reload does not add to what is already shown.
        mBreakfastList.removeAllViews();
        for (final RecordObj.FoodItem item : mBreakfast) {
            mBreakfastList.addView(createItem(item));
        }

        mLightbreakList.removeAllViews();
        for (final RecordObj.FoodItem item : mLightbreak) {
            mLightbreakList.addView(createItem(item));
        }

        mLunchList.removeAllViews();
        for (final RecordObj.FoodItem item : mLunch) {
            mLunchList.addView(createItem(item));
        }

        mTeaList.removeAllViews();
        for (final RecordObj.FoodItem item : mTea) {
            mTeaList.addView(createItem(item));
        }

        mDinnerList.removeAllViews();
        for (final RecordObj.FoodItem item : mDinner) {
            mDinnerList.addView(createItem(item));
        }

        mNightsnackList.removeAllViews();
        for (final RecordObj.FoodItem item : mNightsnack) {
            mNightsnackList.addView(createItem(item));
        }

        if (!isEmpty) {
            mContent.setVisibility(View.GONE);
            mMsg.setVisibility(View.VISIBLE);
        } else {
            mContent.setVisibility(View.VISIBLE);
            mMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one square tile from three rows: the photo with a tick box (weight 60 of 100), the
     * quantity row (20) and the carbohydrate row (20), taking unit, photo name and figures from
     * the matching food in mFood.
     */
    private LinearLayout createItem(final RecordObj.FoodItem item) {
        String display_unit = "", photo_name = "";
        float ratio = 0, carb_gram = 0;
        int quantity = 0;
        Boolean enable = true;

        // Matches by comparing the food's numeric id as text with item.id, ignoring case; with no
        // match the tile keeps an empty unit and photo name, zero figures and stays enabled.
        for (FoodObj fObj : mFood) {
            if (String.valueOf(fObj.getId()).equalsIgnoreCase(item.id)) {
                display_unit = fObj.getDisplayUnit();
                photo_name = fObj.getFileName();
                // If the ratio or carbohydrate text is not a number, all three figures return to
                // 0, which leaves the carbohydrate value blank.
                try {
                    ratio = Float.parseFloat(fObj.getRatio());
                    carb_gram = Float.parseFloat(fObj.getCarbohydrate());
                    quantity = fObj.getQuantity();
                } catch (Exception e) {
                    ratio = 0;
                    carb_gram = 0;
                    quantity = 0;
                }
                // A disabled food stays listed, but tapping its photo shows a toast instead of
                // opening the selection page.
                if (fObj.getIsDisabled() == 1)
                    enable = false;
                break;
            }
        }

        LinearLayout.LayoutParams photoRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 60f);

        RelativeLayout photoRow = new RelativeLayout(getActivity());
        photoRow.setLayoutParams(photoRowParams);

        RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView food_pic = new ImageView(getActivity());
        food_pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        food_pic.setLayoutParams(photoParams);

        if (enable) {
            food_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the food selection page for this food, with this page as from_page.
                    mChange.pageParams("from_page", String.valueOf(Constants.SECTION2_FRAGMENT));
                    mChange.pageParams("food_id", item.id);
                    mChange.pageChange(Constants.SECTION1_FRAGMENT_SELECT, true);
                }
            });
        } else {
            food_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (FoodObj fObj : mFood) {
                        // Looks the food up again by id to show its name together with the
                        // disabled message.
                        if (fObj.getId() == Integer.parseInt(item.id)) {
                            AlertMsg(fObj.getName() + "\n" + getResources().getString(R.string.str_disable_food));
                            break;
                        }
                    }
                }
            });
        }

        CameraObj.displayPhoto(photo_name, food_pic, "record/" + item.id + ".jpg");

        RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The tick box sits at the bottom right, over the photo.
        checkParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        checkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // A new tick box starts unticked, so tiles built after a reload match the emptied
        // mDeleteList.
        CheckBox item_check = new CheckBox(getActivity());
        item_check.setLayoutParams(checkParams);
        item_check.setButtonDrawable(getResources().getDrawable(
                R.drawable.chkbox_style));
        item_check
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // The item object captured for this tile is added or removed, and either
                        // way the delete button's opacity is refreshed.
                        if (isChecked) {
                            mDeleteList.add(item);
                        } else {
                            mDeleteList.remove(item);
                        }
                        checkDeleteList();
                    }
                });

        photoRow.addView(food_pic);
        photoRow.addView(item_check);

        LinearLayout.LayoutParams qtyRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 20f);

        LinearLayout qtyRow = new LinearLayout(getActivity());
        qtyRow.setOrientation(LinearLayout.HORIZONTAL);
        // Weight sum 5 splits the row 3 to 2 between the quantity and the unit.
        qtyRow.setWeightSum(5f);
        qtyRow.setBackgroundColor(getResources().getColor(R.color.grey));
        qtyRow.setLayoutParams(qtyRowParams);

        LinearLayout.LayoutParams qtyParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 3f);
        qtyParams.gravity = Gravity.CENTER_VERTICAL;
        qtyParams.setMargins(10, 5, 10, 5);

        TextView item_qty = new TextView(getActivity());
        item_qty.setGravity(Gravity.CENTER);
        // The stored quantity text is shown as is; the calculation below parses the same text.
        item_qty.setText(item.qty);
        item_qty.setBackgroundColor(getResources().getColor(R.color.deep_grey));
        item_qty.setTextColor(getResources().getColor(android.R.color.white));
        item_qty.setLayoutParams(qtyParams);

        LinearLayout.LayoutParams unitParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 2f);
        unitParams.gravity = Gravity.CENTER_VERTICAL;

        TextView item_unit = new TextView(getActivity());
        item_unit.setGravity(Gravity.CENTER);
        item_unit.setText(display_unit);
        item_unit.setTextColor(getResources().getColor(android.R.color.white));
        item_unit.setLayoutParams(unitParams);

        qtyRow.addView(item_qty);
        qtyRow.addView(item_unit);

        // Carbohydrate shown = qty × carb_gram × ratio / 10 / quantity, with two decimals. For
        // example, qty 2, carb_gram 15, ratio 1 and quantity 1 give 3.00. If item.qty is not a
        // number, or quantity is 0 (food not found or not read), the value stays empty.
        float qty = 0;
        String item_carb = "";
        try {
            qty = Float.parseFloat(item.qty);
            if (quantity != 0) item_carb = String.format("%.2f", (qty * carb_gram * ratio) / 10 / quantity);
        } catch (Exception e) {
        }

        LinearLayout.LayoutParams carbRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 20f);

        LinearLayout carbRow = new LinearLayout(getActivity());
        carbRow.setOrientation(LinearLayout.HORIZONTAL);
        // The carbohydrate row splits 3 : 1 : 1 between the value, the spoon icon and the label.
        carbRow.setWeightSum(5f);
        carbRow.setBackgroundColor(getResources().getColor(R.color.grey));
        carbRow.setLayoutParams(carbRowParams);

        LinearLayout.LayoutParams carbValueParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 3f);
        carbValueParams.gravity = Gravity.CENTER_VERTICAL;
        carbValueParams.setMargins(10, 5, 10, 5);

        TextView item_carb_value = new TextView(getActivity());
        item_carb_value.setGravity(Gravity.CENTER);
        item_carb_value.setText(item_carb);
        item_carb_value.setBackgroundColor(getResources().getColor(
                R.color.deep_grey));
        item_carb_value.setTextColor(getResources().getColor(
                android.R.color.white));
        item_carb_value.setLayoutParams(carbValueParams);

        LinearLayout.LayoutParams spoonParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        spoonParams.gravity = Gravity.CENTER_VERTICAL;

        ImageView item_spoon = new ImageView(getActivity());
        item_spoon.setImageDrawable(getResources().getDrawable(R.drawable.icon_spoon));
        item_spoon.setLayoutParams(spoonParams);

        LinearLayout.LayoutParams carbLabelParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        carbLabelParams.gravity = Gravity.CENTER_VERTICAL;

        TextView item_carb_label = new TextView(getActivity());
        item_carb_label.setGravity(Gravity.CENTER);
        item_carb_label.setText(getResources().getString(R.string.str_carbohydrate_2));
        item_carb_label.setTextColor(getResources().getColor(android.R.color.white));
        item_carb_label.setLayoutParams(carbLabelParams);

        carbRow.addView(item_carb_value);
        carbRow.addView(item_spoon);
        carbRow.addView(item_carb_label);

        // Width and height both come from the diary_item dimension, so every tile is square.
        int tileSize = (int) getResources().getDimension(R.dimen.diary_item);
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(tileSize, tileSize);

        LinearLayout tile = new LinearLayout(getActivity());
        tile.setOrientation(LinearLayout.VERTICAL);
        // A sum of 100 lets the row weights 60, 20 and 20 fill the tile exactly.
        tile.setWeightSum(100);
        tile.setLayoutParams(tileParams);

        tile.addView(photoRow);
        tile.addView(qtyRow);
        tile.addView(carbRow);

        return tile;
    }

    /**
     * Same navigation as the plan button, with this page as from_page.
     */
    private void backToFoodList() {
        mChange.pageParams("from_page", String.valueOf(Constants.SECTION2_FRAGMENT));
        mChange.pageChange(Constants.SECTION1_FRAGMENT, true);
    }

    /**
     * Removes the ticked items from the shown day's record and returns true only when the local
     * update ran and the server request was started; when offline nothing changes and false is
     * returned, so the caller neither reloads nor resets the button.
     */
    private Boolean removeItem() {
        MySQLDataSource datasource = new MySQLDataSource(getActivity());
        try {
            RecordObj rObj;
            // The update time has second resolution, in yyyy-MM-dd HH:mm:ss form.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String updateDate, recordDate = "";
            updateDate = format.format(new Date());
            // If the field's date cannot be parsed, recordDate stays "" and the lookup below uses
            // that.
            try {
                Date rDate = mYMD.parse(mDateText.getText()
                        .toString());
                recordDate = mYMD.format(rDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            datasource.open();
            rObj = datasource.getRecord(mLoginID, recordDate);
            // A day without a stored record counts as failure: the exception is logged and false
            // is returned.
            if (rObj.getId() == 0) {
                throw new Exception("Record Not Found.");
            } else {
                if (!checkNetworkConnection()) {// Check Network Connection
                    MyCustomActivity activity = (MyCustomActivity) mActivity;
                    activity.showToastMsg(R.string.offline_msg);
                } else {
                    // Each ticked item is written back into the record with quantity 0.
                    for (RecordObj.FoodItem item : mDeleteList) {
                        rObj.updateData(item.type, item.name, item.id, 0, item.unit);
                    }
                    // The record is marked synced locally because the removal is sent straight to
                    // the server below.
                    rObj.setNonSync(0);
                    rObj.setUpdateDate(updateDate);
                    datasource.updateRecord(rObj);

                    String strSelection = "";
                    for (RecordObj.FoodItem item : mDeleteList) {
                        // Each item becomes id_type followed by !, so id 12 of type a and id 7 of
                        // type c give "12_a!7_c!".
                        strSelection = strSelection + item.id + "_" + item.type + "!";
                    }
                    syncRemoveItem(recordDate, strSelection);
                    // Clearing here stops the same items from being sent again; the reload that
                    // follows builds new, unticked tiles.
                    mDeleteList.clear();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            datasource.close();
        }
        return false;
    }

    /**
     * Posts action remove_food_selection with the selection text and date; without a token nothing
     * is sent and the change stays local.
     */
    private void syncRemoveItem(String recordDate, String strSelection) {
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("action", "remove_food_selection"));
                nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));
                nameValuePairs.add(new BasicNameValuePair("user_token", mLoginToken));
                nameValuePairs.add(new BasicNameValuePair("selection", strSelection));
                nameValuePairs.add(new BasicNameValuePair("record_dt", recordDate));
                OnCallService task = new OnCallService(getActivity(), nameValuePairs,
                        new OnCallService.OnCallBackInterface() {
                            @Override
                            public void onFinished(Boolean result, String msg, String error) {
                                // A network error gets the offline toast; any other failed result
                                // gets the longer sync-failure toast.
                                if (error != null && error.contains("network error")) {
                                    MyCustomActivity activity = (MyCustomActivity) mActivity;
                                    activity.showToastMsg(R.string.offline_msg);
                                } else {
                                    if (!result)
                                        SyncFailMsg();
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
     * Saves the shown day's record with weight 0, unit flag -1 and gender -1, then sends the same
     * weight and flag to the server; returns false when offline, when the day has no stored
     * record, or on any failure.
     */
    private Boolean updateRecord() {
        MySQLDataSource datasource = new MySQLDataSource(getActivity());
        try {
            RecordObj rObj;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String updateDate, recordDate = "";
            updateDate = format.format(new Date());
            try {
                Date rDate = mYMD.parse(mDateText.getText()
                        .toString());
                recordDate = mYMD.format(rDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            datasource.open();
            // Same record lookup and offline check as removeItem.
            rObj = datasource.getRecord(mLoginID, recordDate);
            if (rObj.getId() == 0) {
                throw new Exception("Record Not Found.");
            } else {
                if (!checkNetworkConnection()) {// Check Network Connection
                    MyCustomActivity activity = (MyCustomActivity) mActivity;
                    activity.showToastMsg(R.string.offline_msg);
                } else {
                    Float weight = 0f;
                    rObj.setUpdateDate(updateDate);
                    rObj.setWeight(weight);
                    rObj.setIsKg(-1);
                    rObj.setGender(-1);
                    rObj.setNonSync(0);
                    datasource.submitRecord(rObj);
                    // The server gets the same weight and unit flag that were just stored locally.
                    syncRecord(weight, -1, recordDate);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            datasource.close();
        }
        return false;
    }

    /**
     * Posts action update_record with weight, unit flag and date; without a token nothing is sent,
     * and errors are handled as in syncRemoveItem.
     */
    private void syncRecord(Float weight, int isKg, String calDate) {
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("action", "update_record"));
                nameValuePairs.add(new BasicNameValuePair("user_id", mLoginID));
                nameValuePairs.add(new BasicNameValuePair("user_token", mLoginToken));
                nameValuePairs.add(new BasicNameValuePair("today_weight", String.valueOf(weight)));
                nameValuePairs.add(new BasicNameValuePair("is_kg", String.valueOf(isKg)));
                nameValuePairs.add(new BasicNameValuePair("record_dt", calDate));
                OnCallService task = new OnCallService(getActivity(), nameValuePairs,
                        new OnCallService.OnCallBackInterface() {
                            @Override
                            public void onFinished(Boolean result, String msg, String error) {
                                if (error != null && error.contains("network error")) {
                                    MyCustomActivity activity = (MyCustomActivity) mActivity;
                                    activity.showToastMsg(R.string.offline_msg);
                                } else {
                                    if (!result)
                                        SyncFailMsg();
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
     * With ticked items the delete button turns fully opaque, except for guests; with none it
     * drops to 0.5.
     */
    private void checkDeleteList() {
        if (mDeleteList.size() > 0) {
            if (!isGuestLogin()) {
                mBtnDelete.setAlpha(1f);
            }
        } else {
            mBtnDelete.setAlpha(0.5f);
        }
    }

    /**
     * Builds a custom toast with a dark grey text view holding the offline-mode string; the later
     * setGravity call decides its place, at the bottom and 100 pixels up.
     */
    private void SyncFailMsg() {
        toast = new Toast(mActivity);

        TextView tv = new TextView(mActivity);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(Color.DKGRAY);
        tv.setTextSize(16f);
        tv.setPadding(25, 25, 25, 25);
        tv.setText(mActivity.getResources().getString(R.string.offline_mode));
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setView(tv);

        // Keep the toast visible for about five seconds
        timer = new CountDownTimer(5000, 1000) {
            // Showing it again on each one-second tick keeps the toast up past its own duration
            // until onFinish cancels it.
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            public void onFinish() {
                toast.cancel();
            }
        }.start();
    }

    /**
     * Uses the long toast duration; its caller is the disabled-food message.
     */
    private void AlertMsg(String text) {
        Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Returns true only when an active network exists and is connected; a missing network or any
     * exception is logged and gives false.
     */
    private Boolean checkNetworkConnection() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) mActivity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                throw new Exception("No Network Connection");
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the tips screen as a separate activity with the shown date, login ID and meal mode;
     * mTips is set first, so onResume on return keeps the current lists.
     */
    private void openTips(String mode) {
        try {
            if (!checkNetworkConnection()) {
                MyCustomActivity activity = (MyCustomActivity) mActivity;
                activity.showToastMsg(R.string.offline_msg);
                return;
            } else {
                mTips = true;
                Bundle param = new Bundle();
                Date rDate = mYMD.parse(mDateText.getText()
                        .toString());
                // The date is reformatted through mYMD, the same form the records are stored
                // under.
                param.putString("calDate", mYMD.format(rDate));
                param.putString("loginID", mLoginID);
                param.putString("showItem", mode);
                Intent screen = new Intent(getActivity(), Section2Fragment_Tips.class);
                screen.putExtras(param);
                startActivity(screen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A guest is recognised by one fixed login ID, compared ignoring case; guests cannot add,
     * delete or analyze.
     */
    public boolean isGuestLogin() {
        return mLoginID.equalsIgnoreCase("43164");
    }
}
