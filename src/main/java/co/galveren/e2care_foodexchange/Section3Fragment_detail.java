/*
 * Shows the user's food list, totals the carbohydrate and sugar of the chosen foods, and draws
 * that carbohydrate total against six per-meal limits as bars. On resume, unless offline or just
 * back from the tips screen, it syncs plan data from the server into the local database when a
 * login token is stored, then reloads from the database. Sort and order picks reload from the
 * database only. The list adapter calls back to bookmark, update or remove a food; with a token
 * each callback asks the server first and writes locally only after success. getDBRecord fills
 * cList, fObj and mFavorite, which the totals, bars and callbacks share.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.onPageChangeListener;
import co.galveren.e2care_foodexchange.utils.onPanelActionListener;
import co.galveren.e2care_foodexchange.utils.onSection3ActionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter created in initLayout receives this fragment as its onSection3ActionListener, so row
 * actions arrive in updateBookmark, updateSelectFood and removeSelectFood below.
 */
public class Section3Fragment_detail extends Fragment implements onSection3ActionListener {

    /**
     * Set in onAttach from the host activity, which must implement onPanelActionListener; the two
     * header buttons forward their clicks to it.
     */
    private onPanelActionListener mListener;
    private onPageChangeListener mChange;
    private Activity mActivity;

    /**
     * Starts as the stored from_page value and is replaced by the from_page argument when one is
     * given; see getPreference and getParams.
     */
    private int mPreviousPage;
    /**
     * Read from shared preferences in onAttach. The ID defaults to "0". The token defaults to
     * empty, and an empty token makes every action skip the server and work on the local database
     * only.
     */
    private String mLoginID;
    private String mLoginToken;

    private ListView mListView;
    private SimpleDateFormat mYMD;

    /**
     * Null until the first successful load. getDBRecord treats that null as the sign to fetch
     * mFavorite and fObj, and initLayout creates the adapter once and refills it afterwards.
     */
    private CarbonAdapter mAdapter;
    /**
     * Bookmark record for this login, handed to the adapter and updated in place by
     * updateBookmarkDB.
     */
    private BookmarkObj mFavorite;
    /**
     * Holds the six meal limits that calculateBarChart reads; while it is null, the chart step
     * updates no bar.
     */
    private FeObj fObj;
    /**
     * Rows from getCalculatedList for the current sort and order. updateSelectionCount sums over
     * it, and the callbacks look rows up in it by food id.
     */
    private List<CarbonObj> cList;

    private TextView mSort, mOrder;
    private TextView mSortItem1,mSortItem2,mSortItem3,mSortItem4,mSortItem5,mSortItem6;
    private TextView mOrderItem1,mOrderItem2;
    private TextView mCarbonVal, mSugarVal, mHeader;
    private LinearLayout mSortContainer, mOrderContainer;
    private TextView mBreakfastBar1, mLightbreakBar1, mLunchBar1, mTeaBar1, mDinnerBar1, mNightsnackBar1;
    private TextView mBreakfastBar2, mLightbreakBar2, mLunchBar2, mTeaBar2, mDinnerBar2, mNightsnackBar2;
    private LinearLayout mBreakfastContainer, mLightbreakContainer, mLunchContainer, mTeaContainer, mDinnerContainer, mNightsnackContainer;
    private TextView mBreakfastLimit, mLightbreakLimit, mLunchLimit, mTeaLimit, mDinnerLimit, mNightsnackLimit;
    private TextView mBreakfastGet, mLightbreakGet, mLunchGet, mTeaGet, mDinnerGet, mNightsnackGet;
    private TextView mBreakfastGetPercentage, mLightbreakGetPercentage, mLunchGetPercentage, mTeaGetPercentage, mDinnerGetPercentage, mNightsnackGetPercentage;
    private TextView mBreakfastLabel, mLightbreakLabel, mLunchLabel, mTeaLabel, mDinnerLabel, mNightsnackLabel;
    private TextView mBreakfastRemain, mLightbreakRemain, mLunchRemain, mTeaRemain, mDinnerRemain, mNightsnackRemain;
    private TextView mBreakfastPercentage, mLightbreakPercentage, mLunchPercentage, mTeaPercentage, mDinnerPercentage, mNightsnackPercentage;

    /**
     * Codes passed straight to getCalculatedList. Sort takes "1" to "6" and order takes "1" or "2"
     * from the picker items; both start as empty strings in onAttach until the user picks one.
     */
    private String mSelectedSort, mSelectedOrder;

    /**
     * Set true just before a meal's tips screen is started, so the next onResume clears it and
     * skips both the network check and the reload once.
     */
    private Boolean mTips = false;


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host is used as a MyCustomActivity to mark entry 3 as selected and to show the
        // offline toast; a host of another type ends in a ClassCastException here.
        MyCustomActivity base = (MyCustomActivity) mActivity;
        base.changeSelected(3);

        //check network
        if (mTips) {
            // Coming back from the tips screen, the flag is cleared and the list is left as it
            // was, with no network check.
            mTips = false;
        } else if (!checkNetworkConnection()) {
            // When offline, only the toast is shown. Neither the server sync nor the local reload
            // runs, so the list keeps whatever it showed before.
            base.showToastMsg(R.string.offline_msg);
        } else {
            // Online, initRecord syncs when a token is stored. It ends by calling getDBRecord in
            // every case except a request that fails with a network error, or a callback that
            // arrives after the view is gone.
            initRecord();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle saved) {
        // Only finds views and wires listeners; no data is loaded here. The first fill comes from
        // onResume, which runs after this view exists.
        View layout = inflater.inflate(R.layout.fragment_section3_fragment_detail, container, false);

        //action Left
        ImageView btnLeft = layout.findViewById(R.id.btn_panel_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is assigned in onAttach, which runs before this view exists, so it is
                // set whenever the button can be clicked.
                mListener.onLeftPanelClicked();
            }
        });
        //action Right
        ImageView btnRight = layout.findViewById(R.id.btn_panel_right);
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onRightPanelClicked();
            }
        });

        // setupChart and updateSelectionCount write to these fields directly, so each id must
        // exist in the inflated layout.
        mListView = layout.findViewById(R.id.listview);
        mCarbonVal = layout.findViewById(R.id.txt_carbon_value);
        mSugarVal = layout.findViewById(R.id.txt_sugar_value);
        mBreakfastBar1 = layout.findViewById(R.id.breakfast_bar1);
        mBreakfastBar2 = layout.findViewById(R.id.breakfast_bar2);
        mBreakfastContainer = layout.findViewById(R.id.breakfast_container);
        mBreakfastLimit = layout.findViewById(R.id.breakfast_limit);
        mBreakfastGet = layout.findViewById(R.id.breakfast_get);
        mBreakfastGetPercentage = layout.findViewById(R.id.breakfast_get_percentage);
        mBreakfastLabel = layout.findViewById(R.id.breakfast_label);
        mBreakfastRemain = layout.findViewById(R.id.breakfast_remain);
        mBreakfastPercentage = layout.findViewById(R.id.breakfast_percentage);
        mLightbreakBar1 = layout.findViewById(R.id.lightbreak_bar1);
        mLightbreakBar2 = layout.findViewById(R.id.lightbreak_bar2);
        mLightbreakContainer = layout.findViewById(R.id.lightbreak_container);
        mLightbreakLimit = layout.findViewById(R.id.lightbreak_limit);
        mLightbreakGet = layout.findViewById(R.id.lightbreak_get);
        mLightbreakGetPercentage = layout.findViewById(R.id.lightbreak_get_percentage);
        mLightbreakLabel = layout.findViewById(R.id.lightbreak_label);
        mLightbreakRemain = layout.findViewById(R.id.lightbreak_remain);
        mLightbreakPercentage = layout.findViewById(R.id.lightbreak_percentage);
        mLunchBar1 = layout.findViewById(R.id.lunch_bar1);
        mLunchBar2 = layout.findViewById(R.id.lunch_bar2);
        mLunchContainer = layout.findViewById(R.id.lunch_container);
        mLunchLimit = layout.findViewById(R.id.lunch_limit);
        mLunchGet = layout.findViewById(R.id.lunch_get);
        mLunchGetPercentage = layout.findViewById(R.id.lunch_get_percentage);
        mLunchLabel = layout.findViewById(R.id.lunch_label);
        mLunchRemain = layout.findViewById(R.id.lunch_remain);
        mLunchPercentage = layout.findViewById(R.id.lunch_percentage);
        mTeaBar1 = layout.findViewById(R.id.tea_bar1);
        mTeaBar2 = layout.findViewById(R.id.tea_bar2);
        mTeaContainer = layout.findViewById(R.id.tea_container);
        mTeaLimit = layout.findViewById(R.id.tea_limit);
        mTeaGet = layout.findViewById(R.id.tea_get);
        mTeaGetPercentage = layout.findViewById(R.id.tea_get_percentage);
        mTeaLabel = layout.findViewById(R.id.tea_label);
        mTeaRemain = layout.findViewById(R.id.tea_remain);
        mTeaPercentage = layout.findViewById(R.id.tea_percentage);
        mDinnerBar1 = layout.findViewById(R.id.dinner_bar1);
        mDinnerBar2 = layout.findViewById(R.id.dinner_bar2);
        mDinnerContainer = layout.findViewById(R.id.dinner_container);
        mDinnerLimit = layout.findViewById(R.id.dinner_limit);
        mDinnerGet = layout.findViewById(R.id.dinner_get);
        mDinnerGetPercentage = layout.findViewById(R.id.dinner_get_percentage);
        mDinnerLabel = layout.findViewById(R.id.dinner_label);
        mDinnerRemain = layout.findViewById(R.id.dinner_remain);
        mDinnerPercentage = layout.findViewById(R.id.dinner_percentage);
        mNightsnackBar1 = layout.findViewById(R.id.nightsnack_bar1);
        mNightsnackBar2 = layout.findViewById(R.id.nightsnack_bar2);
        mNightsnackContainer = layout.findViewById(R.id.nightsnack_container);
        mNightsnackLimit = layout.findViewById(R.id.nightsnack_limit);
        mNightsnackGet = layout.findViewById(R.id.nightsnack_get);
        mNightsnackGetPercentage = layout.findViewById(R.id.nightsnack_get_percentage);
        mNightsnackLabel = layout.findViewById(R.id.nightsnack_label);
        mNightsnackRemain = layout.findViewById(R.id.nightsnack_remain);
        mNightsnackPercentage = layout.findViewById(R.id.nightsnack_percentage);
        mHeader = layout.findViewById(R.id.food_count);

        // The six meal containers open the same tips screen with different texts. Each passes the
        // label, the limit text, the used amount with its percentage, and the remain or excess
        // amount with its percentage, all read back from the views that setupChart last filled.
        mBreakfastContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String limit = mBreakfastLimit.getText().toString();
                String get = mBreakfastGet.getText().toString() + " " + mBreakfastGetPercentage.getText().toString();
                String remain = mBreakfastRemain.getText().toString() + " " + mBreakfastPercentage.getText().toString();
                String style;
                // Drawables loaded from the same resource share a ConstantState. This comparison
                // therefore tells whether setupChart last gave the container the within-limit
                // background, sent as style "1", or any other background, sent as style "2".
                if (mBreakfastContainer.getBackground().getConstantState() == getResources().getDrawable(R.drawable.section3_round_view1).getConstantState()){
                    style = "1";
                }else{
                    style = "2";
                }
                Bundle bundle = new Bundle();
                bundle.putString("label", getResources().getString(R.string.str_breakfast));
                bundle.putString("data1", limit);
                bundle.putString("data2", get);
                bundle.putString("data3", remain);
                bundle.putString("style", style);
                // Set before startActivity so that the onResume following the tips screen skips
                // the reload.
                mTips = true;
                Intent intent = new Intent(getActivity(),Section3Fragment_Tips.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Same steps as the breakfast handler, using the light break views and label.
        mLightbreakContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String limit = mLightbreakLimit.getText().toString();
                String get = mLightbreakGet.getText().toString() + " " + mLightbreakGetPercentage.getText().toString();
                String remain = mLightbreakRemain.getText().toString() + " " + mLightbreakPercentage.getText().toString();
                String style;
                if (mLightbreakContainer.getBackground().getConstantState() == getResources().getDrawable(R.drawable.section3_round_view1).getConstantState()){
                    style = "1";
                }else{
                    style = "2";
                }

                Bundle bundle = new Bundle();
                bundle.putString("label", getResources().getString(R.string.str_lightbreak));
                bundle.putString("data1", limit);
                bundle.putString("data2", get);
                bundle.putString("data3", remain);
                bundle.putString("style", style);
                mTips = true;
                Intent intent = new Intent(getActivity(),Section3Fragment_Tips.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Same steps as the breakfast handler, using the lunch views and label.
        mLunchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String limit = mLunchLimit.getText().toString();
                String get = mLunchGet.getText().toString() + " " + mLunchGetPercentage.getText().toString();
                String remain = mLunchRemain.getText().toString() + " " + mLunchPercentage.getText().toString();
                String style;
                if (mLunchContainer.getBackground().getConstantState() == getResources().getDrawable(R.drawable.section3_round_view1).getConstantState()){
                    style = "1";
                }else{
                    style = "2";
                }

                Bundle bundle = new Bundle();
                bundle.putString("label", getResources().getString(R.string.str_lunch));
                bundle.putString("data1", limit);
                bundle.putString("data2", get);
                bundle.putString("data3", remain);
                bundle.putString("style", style);
                mTips = true;
                Intent intent = new Intent(getActivity(),Section3Fragment_Tips.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Same steps as the breakfast handler, using the tea views and label.
        mTeaContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String limit = mTeaLimit.getText().toString();
                String get = mTeaGet.getText().toString() + " " + mTeaGetPercentage.getText().toString();
                String remain = mTeaRemain.getText().toString() + " " + mTeaPercentage.getText().toString();
                String style;
                if (mTeaContainer.getBackground().getConstantState() == getResources().getDrawable(R.drawable.section3_round_view1).getConstantState()){
                    style = "1";
                }else{
                    style = "2";
                }

                Bundle bundle = new Bundle();
                bundle.putString("label", getResources().getString(R.string.str_tea));
                bundle.putString("data1", limit);
                bundle.putString("data2", get);
                bundle.putString("data3", remain);
                bundle.putString("style", style);
                mTips = true;
                Intent intent = new Intent(getActivity(),Section3Fragment_Tips.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Same steps as the breakfast handler, using the dinner views and label.
        mDinnerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String limit = mDinnerLimit.getText().toString();
                String get = mDinnerGet.getText().toString() + " " + mDinnerGetPercentage.getText().toString();
                String remain = mDinnerRemain.getText().toString() + " " + mDinnerPercentage.getText().toString();
                String style;
                if (mDinnerContainer.getBackground().getConstantState() == getResources().getDrawable(R.drawable.section3_round_view1).getConstantState()){
                    style = "1";
                }else{
                    style = "2";
                }

                Bundle bundle = new Bundle();
                bundle.putString("label", getResources().getString(R.string.str_dinner));
                bundle.putString("data1", limit);
                bundle.putString("data2", get);
                bundle.putString("data3", remain);
                bundle.putString("style", style);
                mTips = true;
                Intent intent = new Intent(getActivity(),Section3Fragment_Tips.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Same steps as the breakfast handler, using the night snack views and label.
        mNightsnackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String limit = mNightsnackLimit.getText().toString();
                String get = mNightsnackGet.getText().toString() + " " + mNightsnackGetPercentage.getText().toString();
                String remain = mNightsnackRemain.getText().toString() + " " + mNightsnackPercentage.getText().toString();
                String style;
                if (mNightsnackContainer.getBackground().getConstantState() == getResources().getDrawable(R.drawable.section3_round_view1).getConstantState()){
                    style = "1";
                }else{
                    style = "2";
                }

                Bundle bundle = new Bundle();
                bundle.putString("label", getResources().getString(R.string.str_nightsnack));
                bundle.putString("data1", limit);
                bundle.putString("data2", get);
                bundle.putString("data3", remain);
                bundle.putString("style", style);
                mTips = true;
                Intent intent = new Intent(getActivity(),Section3Fragment_Tips.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        mSortContainer = layout.findViewById(R.id.sort_list);
        mSort = layout.findViewById(R.id.sort_item);
        // The sort and order lists act as drop-downs. Opening one closes the other, so at most one
        // is shown at a time, and tapping the same header again closes it.
        mSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSortContainer.getVisibility() == View.VISIBLE) {
                    mSortContainer.setVisibility(View.GONE);
                } else {
                    mSortContainer.setVisibility(View.VISIBLE);
                    mOrderContainer.setVisibility(View.GONE);
                }
            }
        });
        mSortItem1 = layout.findViewById(R.id.sort_item1);
        // Each sort item stores its code, copies its own text into the header, closes the list and
        // reloads from the local database only; no server sync runs for a sort change.
        mSortItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedSort = "1";
                mSort.setText(((TextView) v).getText().toString());
                mSortContainer.setVisibility(View.GONE);
                getDBRecord();
            }
        });
        mSortItem2 = layout.findViewById(R.id.sort_item2);
        mSortItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedSort = "2";
                mSort.setText(((TextView) v).getText().toString());
                mSortContainer.setVisibility(View.GONE);
                getDBRecord();
            }
        });
        mSortItem3 = layout.findViewById(R.id.sort_item3);
        mSortItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedSort = "3";
                mSort.setText(((TextView) v).getText().toString());
                mSortContainer.setVisibility(View.GONE);
                getDBRecord();
            }
        });
        mSortItem4 = layout.findViewById(R.id.sort_item4);
        mSortItem4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedSort = "4";
                mSort.setText(((TextView) v).getText().toString());
                mSortContainer.setVisibility(View.GONE);
                getDBRecord();
            }
        });
        mSortItem5 = layout.findViewById(R.id.sort_item5);
        mSortItem5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedSort = "5";
                mSort.setText(((TextView) v).getText().toString());
                mSortContainer.setVisibility(View.GONE);
                getDBRecord();
            }
        });
        mSortItem6 = layout.findViewById(R.id.sort_item6);
        mSortItem6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedSort = "6";
                mSort.setText(((TextView) v).getText().toString());
                mSortContainer.setVisibility(View.GONE);
                getDBRecord();
            }
        });

        mOrderContainer = layout.findViewById(R.id.order_list);
        mOrder = layout.findViewById(R.id.order_item);
        // Same toggle as the sort header, closing the sort list when the order list opens.
        mOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOrderContainer.getVisibility() == View.VISIBLE) {
                    mOrderContainer.setVisibility(View.GONE);
                } else {
                    mOrderContainer.setVisibility(View.VISIBLE);
                    mSortContainer.setVisibility(View.GONE);
                }

            }
        });
        mOrderItem1 = layout.findViewById(R.id.order_item1);
        // Order items work like the sort items: they store "1" or "2", copy their text into the
        // header and reload from the database.
        mOrderItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedOrder = "1";
                mOrder.setText(((TextView) v).getText().toString());
                mOrderContainer.setVisibility(View.GONE);
                getDBRecord();
            }
        });
        mOrderItem2 = layout.findViewById(R.id.order_item2);
        mOrderItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedOrder = "2";
                mOrder.setText(((TextView) v).getText().toString());
                mOrderContainer.setVisibility(View.GONE);
                getDBRecord();
            }
        });

        return layout;
    }


    @Override
    public void onAttach(Activity activity) {
        // Runs before onCreateView and onResume, so the sort codes, date format, login values and
        // listeners are ready before any load or click.
        super.onAttach(activity);

        mSelectedSort = "";
        mSelectedOrder = "";
        mActivity = activity;

        // Date-only format that updateSelectFood uses to stamp a row's update date; it has no time
        // part.
        mYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // Order matters here. getPreference loads the stored from_page first, then getParams
        // overrides it with the argument and saves it back.
        getPreference();
        getParams();

        // Both interfaces are required. A host missing either one fails at attach time with a
        // ClassCastException, not later on a click.
        if (activity instanceof onPanelActionListener) {
            mListener = (onPanelActionListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement onActivityLister");
        }
        if (activity instanceof onPageChangeListener) {
            mChange = (onPageChangeListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement onActivityLister");
        }
    }

    @Override
    public void onActivityCreated(Bundle saved) {
        super.onActivityCreated(saved);
    }

    private void getPreference() {
        // Missing keys fall back to login ID "0", an empty token and Constants.SECTION0_FRAGMENT
        // as the previous page.
        SharedPreferences pref = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        mLoginID = pref.getString("loginID", "0");
        mLoginToken = pref.getString("loginToken", "");

        mPreviousPage = pref.getInt("from_page", Constants.SECTION0_FRAGMENT);
    }

    private void savePreference() {
        SharedPreferences pref = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Only from_page is written back. The login values are read by this fragment but never
        // saved by it.
        editor.putInt("from_page", mPreviousPage);

        // apply() writes to disk in the background, and the in-memory preferences show the new
        // value at once.
        editor.apply();
    }

    private void getParams() {
        try {
            Bundle data = getArguments();
            if (data != null) {
                // from_page is read as a string and parsed, and the default applies only when the
                // key is absent. Example: "2" sets mPreviousPage to 2 and saves it. A value that
                // is not an integer throws inside the try, so the value from getPreference is kept
                // and nothing is saved.
                mPreviousPage = Integer.valueOf(data.getString("from_page", String.valueOf(Constants.SECTION0_FRAGMENT)));

                savePreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when an active network exists and reports connected. Every other case,
     * including a null connectivity service, goes through the catch, prints a stack trace and
     * returns false.
     */
    private Boolean checkNetworkConnection() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            } else {
                throw new Exception("No Network Connection");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * With a token, asks the server for plan data, writes it into the local database and then
     * reloads the list; without one, it reloads from the database directly. What follows the
     * request is decided in the OnCallService callback.
     */
    private void initRecord() {

        Log.d("aaaaa", "11111111111111111");

        if (!mLoginToken.isEmpty()) {

            Log.d("aaaaa", "yes");
            //get new data from server if have user
            try {
                // The request carries the action name, the user ID and the token. The response is
                // read as a JSON object that may hold a record array and a plan array.
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "sync_plan_data"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));

                Log.d("aaaaa", mLoginID);

                OnCallService service = new OnCallService(getActivity(),
                        params,
                        new OnCallService.OnCallBackInterface() {
                            @Override
                            public void onFinished(Boolean isSucceed, String resultSet, String errMsg) {
                                if (isSucceed) {
                                    MySQLDataSource dataSource = new MySQLDataSource(mActivity);
                                    try {
                                        dataSource.open();

                                        // A response that is not a JSON object throws here, and
                                        // the finally block still closes the database and reloads
                                        // what is stored locally.
                                        JSONObject data = new JSONObject(resultSet);

                                        if (data.has("record")) {
                                            JSONArray record = data.getJSONArray("record");

                                            for (int i = 0; i < record.length(); i++) {
                                                JSONObject objRecord = record.getJSONObject(i);
                                                // Each record element is applied to the FeObj that
                                                // getFeRecord returns for this login. An id of 0
                                                // goes through the syncFeRecord overload that also
                                                // takes the login ID; any other id goes through the
                                                // one-argument form.
                                                FeObj feObj = dataSource.getFeRecord(mLoginID);

                                                feObj.setmBreakfast(objRecord.getInt("breakfast"));
                                                feObj.setmLightbreak(objRecord.getInt("lightbreak"));
                                                feObj.setmLunch(objRecord.getInt("lunch"));
                                                feObj.setmTea(objRecord.getInt("tea"));
                                                feObj.setmDinner(objRecord.getInt("dinner"));
                                                feObj.setmNightsnack(objRecord.getInt("nightsnack"));
                                                feObj.setCreateDate(objRecord.getString("created_dt"));
                                                feObj.setUpdateDate(objRecord.getString("updated_dt"));


                                                if (feObj.getId() == 0) {
                                                    dataSource.syncFeRecord(mLoginID, feObj);
                                                } else {
                                                    dataSource.syncFeRecord(feObj);
                                                }

                                            }
                                        }

                                        //replace carbon records with the server's plan
                                        dataSource.clearCarbonRecord(mLoginID);

                                        // The clear above runs whether or not a plan array is
                                        // present, so a response without one leaves this login
                                        // with no carbon records in the database.
                                        if (data.has("plan")) {

                                            JSONArray plans = data.getJSONArray("plan");

                                            for (int i = 0; i < plans.length(); i++) {
                                                JSONObject objPlan = plans.getJSONObject(i);

                                                String intakeDate = objPlan.getString("intake_date");
                                                int foodId = objPlan.getInt("food_id");
                                                int isChosen = objPlan.getInt("is_chosen");
                                                // A quant that is missing or not a number leaves qty
                                                // at 0, and the row is still stored. Because the
                                                // value is written back with String.valueOf(float),
                                                // "1.5" is stored as "1.5", "2" as "2.0" and "x" as
                                                // "0.0".
                                                float qty = 0;
                                                try {
                                                    qty = Float.parseFloat(objPlan.getString("quant"));
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                String createDate = objPlan.getString("created_at");
                                                String updateDate = objPlan.getString("updated_at");

                                                // getFoodRecord supplies the row object for this
                                                // login and food, and the plan fields overwrite it.
                                                // An id of 0 selects the syncCarbonRecord overload
                                                // that also takes the login ID.
                                                CarbonObj carbonObj = dataSource.getFoodRecord(mLoginID, foodId);
                                                carbonObj.setLoginID(mLoginID);
                                                carbonObj.setIntakeDate(intakeDate);
                                                carbonObj.setFoodId(foodId);
                                                carbonObj.setChosen(isChosen);
                                                carbonObj.setQuant(String.valueOf(qty));
                                                carbonObj.setCreateDate(createDate);
                                                carbonObj.setUpdateDate(updateDate);

                                                if (carbonObj.getId() == 0) {
                                                    dataSource.syncCarbonRecord(mLoginID, carbonObj);
                                                } else {
                                                    dataSource.syncCarbonRecord(carbonObj);
                                                }

                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // The database is closed and the list reloaded even when
                                        // parsing stops part way, so whatever rows were written
                                        // before the failure are shown, while the page has its view.
                                        dataSource.close();
                                        if (getView() != null) getDBRecord();
                                    }

                                } else {
                                    //show local records unless offline
                                    if (errMsg != null && errMsg.contains("network error")) {
                                        MyCustomActivity custom = (MyCustomActivity) mActivity;
                                        custom.showToastMsg(R.string.offline_msg);
                                    } else if (getView() != null) {
                                        getDBRecord();
                                    }
                                }
                            }
                        });
                // The list is reloaded from onFinished, not after this call returns.
                service.execute();
            } catch (Exception e) {
                e.printStackTrace();
                // If building or starting the request throws, the page falls back to the stored
                // local data.
                getDBRecord();
            }

        } else {
            Log.d("aaaaa", "no no no no ");

            //show record
            getDBRecord();
        }
    }

    /**
     * Loads from the local database only and refreshes the list, totals and bars through
     * initLayout. mFavorite and fObj are fetched only while mAdapter is null, that is until the
     * first load succeeds. Later calls re-query cList alone with the current sort and order codes.
     */
    private void getDBRecord() {

        MySQLDataSource dataSource = new MySQLDataSource(getActivity());

        try {
            dataSource.open();

            //show record
            if (mAdapter == null) {
                mFavorite = dataSource.getFavorite(mLoginID);
                fObj = dataSource.getFeRecord(mLoginID);
            }
            // If this query or anything in initLayout throws, the catch leaves the previous list
            // and totals on screen, and finally still closes the database.
            cList = dataSource.getCalculatedList(mLoginID, mSelectedSort, mSelectedOrder);
            initLayout();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
    }

    /**
     * Creates the adapter on the first call, passing this fragment as the callback target along
     * with the favorite record and the login ID. Later calls keep that adapter, replace its rows
     * with cList and notify the list view.
     */
    private void initLayout() {

        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.addAll(cList);

            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new CarbonAdapter(mActivity, this, cList, mFavorite, mLoginID);
            mListView.setAdapter(mAdapter);
        }

        // Totals and bars are recomputed from cList after every reload, so they always match the
        // rows just loaded.
        updateSelectionCount();
    }

    /**
     * Counts the rows whose chosen flag is 1 and sums their food's carbohydrate and saccharide
     * strings. The quantity stored on a row is not read, so each chosen row adds its food's values
     * once.
     */
    private void updateSelectionCount() {

        float qty = 0.00f;
        float carb = 0.00f;
        float sugar = 0.00f;

        for (CarbonObj item : cList) {
            if (item.getChosen() == 1) {
                qty++;
                FoodObj itemFood = item.getFoodObj();
                // Float.parseFloat throws on a value that is not a number. Nothing here catches
                // it, so the exception reaches the caller's catch, and the header, totals and bars
                // keep their old texts.
                carb = carb + Float.parseFloat(itemFood.getCarbohydrate());
                sugar = sugar + Float.parseFloat(itemFood.getSaccharide());
            }
        }

        // The caps limit the display to four and three integer digits. Example: a carb sum of
        // 12345.6 shows 9999.99, while exactly 10000 is not above the cap and shows 10000.00. The
        // bars receive the capped value.
        if (carb > 10000) {
            carb = 9999.99f;
        }
        if (sugar > 1000) {
            sugar = 999.99f;
        }
        // Example: two chosen rows with carbohydrate "12.5" and "30" give a header of 2 and a
        // carbohydrate text of 42.50. String.format uses the default locale, so the decimal mark
        // follows the device setting.
        mHeader.setText(String.valueOf((int)qty));
        mCarbonVal.setText(String.format("%.2f",carb));
        mSugarVal.setText(String.format("%.2f",sugar));

        calculateBarChart(carb);

    }

    /**
     * Reads the six meal limits from fObj, turns each into a float through its string form, and
     * draws every meal against the same total. All six values are read before any setupChart call,
     * so a null fObj or a limit that is not a number updates no bar at all.
     */
    private void calculateBarChart(float pCarb){

        try {
            // Example: a breakfast limit of 60 becomes "60" and then 60.0f.
            float breakfast = Float.parseFloat(String.valueOf(fObj.getmBreakfast()));
            float lightbreak = Float.parseFloat(String.valueOf(fObj.getmLightbreak()));
            float lunch = Float.parseFloat(String.valueOf(fObj.getmLunch()));
            float tea = Float.parseFloat(String.valueOf(fObj.getmTea()));
            float dinner = Float.parseFloat(String.valueOf(fObj.getmDinner()));
            float nightsnack = Float.parseFloat(String.valueOf(fObj.getmNightsnack()));

            setupChart(pCarb, breakfast, "breakfast");
            setupChart(pCarb, lightbreak, "lightbreak");
            setupChart(pCarb, lunch, "lunch");
            setupChart(pCarb, tea, "tea");
            setupChart(pCarb, dinner, "dinner");
            setupChart(pCarb, nightsnack, "nightsnack");
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Fills one meal's bar, texts and colours. pTotal is the carbohydrate of all chosen foods and
     * pLimit is that meal's limit. Every meal gets the same pTotal, not a share of it. pField
     * picks the view set, and any other name returns without touching the screen.
     */
    private void setupChart(float pTotal, float pLimit, String pField){

        LinearLayout.LayoutParams params1, params2;

        TextView bar1,bar2,labelView,getValueView, limitView, remainView, percentView, getPercentView;
        LinearLayout container;

        // Each case picks one meal's nine views; the branches below fill them the same way for
        // every meal.
        switch (pField){
            case "breakfast":
                bar1 = mBreakfastBar1;
                bar2 = mBreakfastBar2;
                labelView = mBreakfastLabel;
                limitView = mBreakfastLimit;
                getValueView = mBreakfastGet;
                remainView = mBreakfastRemain;
                percentView = mBreakfastPercentage;
                getPercentView = mBreakfastGetPercentage;
                container = mBreakfastContainer;
                break;
            case "lightbreak":
                bar1 = mLightbreakBar1;
                bar2 = mLightbreakBar2;
                labelView = mLightbreakLabel;
                limitView = mLightbreakLimit;
                getValueView = mLightbreakGet;
                remainView = mLightbreakRemain;
                percentView = mLightbreakPercentage;
                getPercentView = mLightbreakGetPercentage;
                container = mLightbreakContainer;
                break;
            case "lunch":
                bar1 = mLunchBar1;
                bar2 = mLunchBar2;
                labelView = mLunchLabel;
                limitView = mLunchLimit;
                getValueView = mLunchGet;
                remainView = mLunchRemain;
                percentView = mLunchPercentage;
                getPercentView = mLunchGetPercentage;
                container = mLunchContainer;
                break;
            case "tea":
                bar1 = mTeaBar1;
                bar2 = mTeaBar2;
                labelView = mTeaLabel;
                limitView = mTeaLimit;
                getValueView = mTeaGet;
                remainView = mTeaRemain;
                percentView = mTeaPercentage;
                getPercentView = mTeaGetPercentage;
                container = mTeaContainer;
                break;
            case "dinner":
                bar1 = mDinnerBar1;
                bar2 = mDinnerBar2;
                labelView = mDinnerLabel;
                limitView = mDinnerLimit;
                getValueView = mDinnerGet;
                remainView = mDinnerRemain;
                percentView = mDinnerPercentage;
                getPercentView = mDinnerGetPercentage;
                container = mDinnerContainer;
                break;
            case "nightsnack":
                bar1 = mNightsnackBar1;
                bar2 = mNightsnackBar2;
                labelView = mNightsnackLabel;
                limitView = mNightsnackLimit;
                getValueView = mNightsnackGet;
                remainView = mNightsnackRemain;
                percentView = mNightsnackPercentage;
                getPercentView = mNightsnackGetPercentage;
                container = mNightsnackContainer;
                break;

            default:
                return;
        }

        float remain = 0, excess = 0, percent = 0, getPercent = 0;
        String unit = getResources().getString(R.string.str_section3_carbon_unit);
        // Text colour for the label, remain and percent views. It stays section3_bar_color1 unless
        // the within-limit branch changes it.
        int color = R.color.section3_bar_color1;

        //count percentage
        if (pLimit == 0){
            // getPercent is the used share shown beside the used amount. A zero limit is treated
            // as a limit of 1 so that no division by zero occurs. Example: limit 0 and total 0.5
            // give 50, and limit 80 and total 20 give 25.
            getPercent = pTotal * 100;
        }else {
            getPercent = (pTotal / pLimit) * 100;
        }

        // Within the limit, which includes exactly on it. Example: limit 60 and total 45 give remain
        // = 15 and a first percent of 75, so usedWeight = 75 and remainPercent = 25. The texts then
        // read 15.00 remaining at (25.00%).
        if (pLimit >= pTotal) {
            remain = pLimit - pTotal;
            excess = 0;
            try{
                percent = pLimit == 0 ? 0 : (pTotal / pLimit) * 100;
            }catch (Exception e){
                e.printStackTrace();
            }

            // The floor is taken before the subtraction, so the remaining share always prints with
            // .00. Example: limit 30 and total 10 give percent 33.33, usedWeight 33 and a
            // remaining share of 67, shown as (67.00%).
            float remainPercent = 100 - (float) Math.floor(percent);

            int usedWeight = (int) Math.floor(percent);

            //show the remaining share
            percent = remainPercent;

            // When the total equals the limit, including both at zero, both weights are 0, so
            // neither bar segment takes any height.
            if (pLimit == pTotal) {
                params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                bar1.setBackgroundColor(getResources().getColor(R.color.section3_bar_color3));
                bar1.setLayoutParams(params1);
                params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                bar2.setLayoutParams(params2);
            } else {
                // The two weights add up to 100. bar1 shows the remaining share and bar2 the used
                // share. With limit 60 and total 45, bar1 gets 25 and bar2 gets 75; with limit 30
                // and total 10, bar1 gets 67 and bar2 gets 33.
                params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (100 - usedWeight));
                bar1.setBackgroundColor(getResources().getColor(R.color.section3_bar_color3));
                bar1.setLayoutParams(params1);
                params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, usedWeight);
                bar2.setLayoutParams(params2);
            }

            // The container click handlers compare against this drawable, so having it is what
            // sends style "1" to the tips screen.
            container.setBackgroundDrawable(getResources().getDrawable(R.drawable.section3_round_view1));
            labelView.setText(getResources().getString(R.string.section3_bar_label_3));
            color = R.color.section3_bar_color4;
        }else{
            // Over the limit. Example: limit 40 and total 50 give excess = 10, percent = 25 and
            // getPercent = 125, and bar1 fills the whole height with weight 100.
            remain = 0;
            // Here the total is above the limit, so excess is positive. With a zero limit, percent
            // is the total times 100. Example: limit 0 and total 2 give percent 200 and an excess
            // text of 2.00.
            excess = pTotal - pLimit;
            if (pLimit == 0){
                percent = pTotal / 1 * 100;
            }else{
                percent = excess / pLimit * 100;
            }

            if (pLimit == 0 && pTotal == 0) {
                params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                bar1.setBackgroundColor(getResources().getColor(R.color.section3_bar_color1));
                bar1.setLayoutParams(params1);
                params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                bar2.setLayoutParams(params2);
            }else {
                // Over the limit, bar1 alone takes the full weight of 100 in bar colour 1, and
                // bar2 is collapsed.
                params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100);
                bar1.setBackgroundColor(getResources().getColor(R.color.section3_bar_color1));
                bar1.setLayoutParams(params1);
                params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
                bar2.setLayoutParams(params2);
            }

            // This background makes the click handlers send style "2".
            container.setBackgroundDrawable(getResources().getDrawable(R.drawable.section3_round_view2));
            labelView.setText(getResources().getString(R.string.section3_bar_label_4));
        }
        labelView.setTextColor(getResources().getColor(color));
        remainView.setTextColor(getResources().getColor(color));
        percentView.setTextColor(getResources().getColor(color));

        // The limit is printed with no decimals and the used total with two, each followed by the
        // unit string.
        limitView.setText(String.format("%.0f",pLimit) + unit);
        getValueView.setText(String.format("%.2f",pTotal) + unit);
        // After the branches at most one of remain and excess is non-zero. When the total equals the
        // limit both are 0, and this prints 0.00.
        remainView.setText(String.format("%.2f",remain != 0 ? remain : excess) + unit);

        percentView.setText("(" + String.format("%.2f",percent) + "%)");
        getPercentView.setText("(" + String.format("%.2f",getPercent) + "%)");

        // With both values zero the within-limit branch leaves percent at 100, so the percentage is
        // forced to (0.00%) here.
        if (pLimit == 0 && pTotal == 0){
            percentView.setText("(0.00%)");
        }else {
            percentView.setText("(" + String.format("%.2f", percent) + "%)");
        }
    }

    /**
     * Decides between add and remove from the icon pView shows now. The remove icon means the food
     * is bookmarked, so flag 0 is sent and the add icon is the target; any other icon sends flag 1
     * and targets the remove icon. With a token the server is asked first, and the local record
     * and icon change only after success; without one they change at once.
     */
    @Override
    public void updateBookmark(final int pFood, final ImageView pView) {

        try {
            int flag, result;
            // An ImageView with no drawable throws here, and the outer catch ends the call with
            // nothing changed.
            Drawable.ConstantState flagImage = pView.getDrawable().getConstantState();
            if (flagImage == getResources().getDrawable(R.drawable.btn_bookmark_remove).getConstantState()) {
                flag = 0;
                result = R.drawable.btn_bookmark_add;
            } else { //insert
                flag = 1;
                result = R.drawable.btn_bookmark_remove;
            }

            final int res = result;
            if (!mLoginToken.isEmpty()) {

                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_bookmark"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("bookmark", String.valueOf(pFood)));
                params.add(new BasicNameValuePair("insert", String.valueOf(flag)));

                OnCallService service = new OnCallService(getActivity(),
                        params,
                        new OnCallService.OnCallBackInterface() {
                            @Override
                            public void onFinished(Boolean isSucceed, String resultSet, String errMsg) {
                                if (isSucceed) {
                                    try {
                                        updateBookmarkDB(pFood, pView, res);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    //offline
                                    if ((errMsg != null)) {
                                        // Only a network-error message gives feedback; any other
                                        // failure changes nothing and shows nothing.
                                        if (errMsg.contains("network error")) {
                                            MyCustomActivity custom = (MyCustomActivity) mActivity;
                                            custom.showToastMsg(R.string.offline_msg);
                                        }
                                    }
                                }
                            }
                        });
                service.execute();
            } else {
                updateBookmarkDB(pFood, pView, res);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Records the change on mFavorite, writes it to the database, then swaps the icon to pResult.
     * The add or remove flag chosen in updateBookmark is not passed in, so
     * mFavorite.updateBookmark receives only the food id. If mFavorite is null or the write
     * throws, the icon keeps its old image.
     */
    private void updateBookmarkDB(int pFood, ImageView pView, int pResult) {
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();

            // Stamps the favorite record with full date and time, unlike mYMD, which holds the day
            // only.
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            //save update in database
            mFavorite.updateBookmark(String.valueOf(pFood));
            mFavorite.setUpdateDate(dateTimeFormat.format(new Date()));
            // setNonSync receives 0 on both the online path and the local-only path.
            mFavorite.setNonSync(0);
            // An id of 0 goes through the call that also takes the login ID. mFavorite keeps the
            // new row's id and stays the object the adapter draws its stars from.
            if (mFavorite.getId() == 0) {
                mFavorite.setLoginID(mLoginID);
                mFavorite.setId(dataSource.updateBookmark(mLoginID, mFavorite).getId());
            } else {
                dataSource.updateBookmark(mFavorite);
            }

            //update icon
            pView.setImageDrawable(getResources().getDrawable(pResult));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
    }

    /**
     * Finds the row for pFood in cList, stores the new quantity, flips the chosen flag when pView
     * is an ImageView, and stamps today's date. The row in cList changes at once. With a token,
     * the database write, icon swap and new totals wait for server success; without one they
     * happen immediately.
     */
    @Override
    public void updateSelectFood(int pFood, float pQty, View pView) {

        try {
            //find in list
            CarbonObj found = null;
            // Only the first row with this food id is used. If none matches, the thrown exception
            // is caught below and nothing changes.
            for (CarbonObj item : cList) {
                if (item.getFoodId() == pFood) {
                    found = item;
                    break;
                }
            }
            if (found == null) {
                throw new Exception("Item Not Found");
            }

            // Example: pQty 2 is stored as "2.0", the same string the server request sends as qty.
            found.setQuant(String.valueOf(pQty));
            if (pView != null && pView instanceof ImageView) {
                ImageView planState = (ImageView) pView;
                Drawable.ConstantState flagImage = planState.getDrawable().getConstantState();
                // The icon still shows the old state. An unchecked icon therefore makes the row
                // chosen (1), and any other image makes it unchosen (0).
                found.setChosen(flagImage == getResources().getDrawable(R.drawable.unchecked).getConstantState() ? 1 : 0);
            }
            // mYMD has no time part, so the update date holds only the day.
            found.setUpdateDate(mYMD.format(new Date()));

            final CarbonObj selected = found;

            if (!mLoginToken.isEmpty()) {
                //sync to server

                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "update_carbon_food"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("food_id", String.valueOf(found.getFoodId())));
                // The request sends the values just set on the row, so the server and the later
                // local write agree.
                params.add(new BasicNameValuePair("qty", String.valueOf(found.getQuant())));
                params.add(new BasicNameValuePair("chosen", String.valueOf(found.getChosen())));

                OnCallService service = new OnCallService(getActivity(),
                        params,
                        new OnCallService.OnCallBackInterface() {
                            @Override
                            public void onFinished(Boolean isSucceed, String resultSet, String errMsg) {
                                if (isSucceed) {
                                    try {
                                        updateCarbonDB(selected, pView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    //offline
                                    if (errMsg != null) {
                                        if (errMsg.contains("network error")) {
                                            MyCustomActivity custom = (MyCustomActivity) mActivity;
                                            custom.showToastMsg(R.string.offline_msg);
                                        }
                                    }
                                }
                            }
                        });
                service.execute();
            } else {
                // No view is passed on this path, so updateCarbonDB leaves the icon unchanged and
                // only writes the row and redraws the totals.
                updateCarbonDB(selected, null);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the row with the one-argument syncCarbonRecord, sets the checked or unchecked icon
     * from the row's chosen flag when an ImageView is given, then recomputes totals and bars from
     * cList. The row object is the one held in cList, so the new totals already include the
     * change.
     */
    private void updateCarbonDB(CarbonObj pObj, View pView) {

        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();

            dataSource.syncCarbonRecord(pObj);

            if (pView != null && pView instanceof ImageView){
                int chosen = pObj.getChosen() == 1 ? R.drawable.checked : R.drawable.unchecked ;
                ((ImageView) pView).setImageDrawable(getResources().getDrawable(chosen));
            }

            updateSelectionCount();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
    }

    /**
     * Removes a food from the plan. With a token the server is asked first, and the local removal
     * runs only after success; without one it runs at once. Any failed request keeps the row, and
     * only a network-error failure shows the offline toast.
     */
    @Override
    public void removeSelectFood(final int pFood) {

        try {
            if (!mLoginToken.isEmpty()) {

                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("action", "remove_carbon_food"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("food_id", String.valueOf(pFood)));

                OnCallService service = new OnCallService(getActivity(),
                        params,
                        new OnCallService.OnCallBackInterface() {
                            @Override
                            public void onFinished(Boolean isSucceed, String resultSet, String errMsg) {
                                if (isSucceed) {
                                    try {
                                        removeSelectedDB(pFood);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    //offline
                                    if (errMsg != null) {
                                        if (errMsg.contains("network error")) {
                                            MyCustomActivity custom = (MyCustomActivity) mActivity;
                                            custom.showToastMsg(R.string.offline_msg);
                                        }
                                    }
                                }
                            }
                        });
                service.execute();
            } else {
                removeSelectedDB(pFood);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the database row for this login and food, then drops the first matching row from
     * cList and from the adapter and recomputes the totals. If cList has no such row, the database
     * row is still deleted but the screen stays as it is.
     */
    private void removeSelectedDB(int pFood) {
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();

            // If the delete throws, the catch skips the list update, so the row stays visible.
            dataSource.removeCarbonRecord(mLoginID, pFood);

            //delete from list
            CarbonObj found = null;
            for (CarbonObj item : cList) {
                if (item.getFoodId() == pFood) {
                    found = item;
                    break;
                }
            }
            if (found != null) {
                cList.remove(found);
                // After a reload the adapter holds its first list, not cList, so the row is
                // dropped from it as well; remove() also refreshes the list view.
                mAdapter.remove(found);

                updateSelectionCount();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
    }


}
