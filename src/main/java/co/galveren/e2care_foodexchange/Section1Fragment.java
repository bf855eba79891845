/*
 * Shows a food browser: a search box with autocomplete suggestions and an expandable list of food
 * groups, each opening onto its food categories, all loaded from the local database on every
 * resume. Searching or tapping a category hands a parameter to the host activity through
 * onPageChangeListener and asks it to switch to the detail page. The panel and back buttons also
 * delegate to the host, so the host activity must implement both callback interfaces. The list's
 * scroll state is saved into the host's mFoodExpandList bundle on pause and read back on the next
 * resume.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.onPageChangeListener;
import co.galveren.e2care_foodexchange.utils.onPanelActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Section1Fragment extends Fragment {

    private ExpandableListView mListView;
    private List<FoodObj> mListHeader;
    /**
     * Child rows keyed by the group's name, matching the names of the FoodObj entries in
     * mListHeader.
     */
    private HashMap<String, List<FoodObj>> mListChild;

    private AutoCompleteTextView mSearchBox;
    /**
     * Autocomplete suggestions, copied from the database list into an array for the ArrayAdapter.
     */
    private String[] mTextList;
    private onPanelActionListener mListener;
    private onPageChangeListener mChange;
    /**
     * Page index read from the "from_page" argument or, failing that, from shared preferences.
     */
    private int mPreviousPage;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyCustomActivity activity = ((MyCustomActivity) getActivity());
        activity.changeSelected(1);

        // Setup a list
        mListHeader = new ArrayList<FoodObj>();
        mListChild = new HashMap<String, List<FoodObj>>();
        // Replaces the two empty collections above when the query succeeds; if it throws partway,
        // whatever was assigned before the failure stays.
        getListData();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, mTextList);
        ExpandAdapter listAdapter = new ExpandAdapter(getActivity(), mListHeader, mListChild);

        // Both adapters are rebuilt on each resume, so the list starts collapsed and at the top
        // until the saved state below is applied.
        try {
            mSearchBox.setAdapter(adapter);
            mListView.setAdapter(listAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if(activity.mFoodExpandList!=null){
                mListView.onRestoreInstanceState(activity.mFoodExpandList.getParcelable("listState"));
                // The saved first visible position and its pixel offset put the list back where it
                // was; for example, position 5 with offset -40 shows row 5 with 40 px scrolled
                // above the top edge.
                mListView.setSelectionFromTop(activity.mFoodExpandList.getInt("listPosition"), activity.mFoodExpandList.getInt("itemPosition"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The topmost visible row, or null when the list is empty, in which case the offset below
        // falls back to 0.
        View v = mListView.getChildAt(0);

        //Save the scroll state of Child ListView then restore later
        Parcelable listState = mListView.onSaveInstanceState();
        // Both position and offset are needed because the first visible row may be only partly on
        // screen.
        int itemPosition = mListView.getFirstVisiblePosition();
        int itemOffset = (v == null) ? 0 : v.getTop();

        Bundle listData = new Bundle();
        listData.putParcelable("listState", listState);
        listData.putInt("listPosition", itemPosition);
        listData.putInt("itemPosition", itemOffset);

        ((MyCustomActivity) getActivity()).mFoodExpandList = listData;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Find a xml layout and inflate
        View v = inflater.inflate(R.layout.fragment_section1, container, false);

        ImageView leftPanel = (ImageView) v.findViewById(R.id.btn_panel_left);
        leftPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onLeftPanelClicked();
            }
        });

        ImageView rightPanel = (ImageView) v.findViewById(R.id.btn_panel_right);
        rightPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onRightPanelClicked();
            }
        });

        RelativeLayout backBtn = (RelativeLayout) v.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mChange.backBtnClick();
            }
        });

        // Declared final so the search box's editor listener can trigger the same click.
        final ImageView searchBtn = (ImageView) v.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mChange.pageParams("food_name", mSearchBox.getText().toString());
                mChange.pageChange(Constants.SECTION1_FRAGMENT_DETAIL, true);
            }
        });

        mSearchBox = (AutoCompleteTextView) v.findViewById(R.id.search_box);
        // Suggestions appear after a single typed character.
        mSearchBox.setThreshold(1);
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key runs the same path as tapping the search button;
                // returning true consumes the action, other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });

        mListView = (ExpandableListView) v.findViewById(R.id.item_list);
        // A null indicator hides the default expand arrow; the row's own btn_down image is
        // switched instead.
        mListView.setGroupIndicator(null);
        mListView.setOnGroupClickListener(new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                // ** When group collapsed/expanded **
                try {
                    ImageView downArrow = (ImageView) v.findViewById(R.id.btn_down);

                    // The adapter's mSelected holds group positions as strings; a group already in
                    // it gets btn_down, any other gets btn_down_on.
                    if (((ExpandAdapter) parent.getExpandableListAdapter()).mSelected
                            .contains(String.valueOf(groupPosition))) {
                        downArrow.setImageDrawable(getResources().getDrawable(R.drawable.btn_down));
                    } else {
                        downArrow
                                .setImageDrawable(getResources().getDrawable(R.drawable.btn_down_on));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning false lets the list carry on with its default expand or collapse.
                return false;
            }
        });
        mListView.setOnChildClickListener(new OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {

                LinearLayout childLayout = (LinearLayout) v.findViewById(R.id.child_container);
                // Highlights the tapped row before the page change.
                childLayout.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.group_food_child_on));

                FoodObj food = (FoodObj) parent.getExpandableListAdapter().getChild(groupPosition,
                        childPosition);

                // The category name, not the typed text, is passed under "food_category", so the
                // detail page can tell a category pick from a search.
                mChange.pageParams("food_category", food.getName());
                mChange.pageChange(Constants.SECTION1_FRAGMENT_DETAIL, true);

                // False leaves the click unconsumed, so default child handling still runs.
                return false;
            }
        });

        return v;

    }

    public void onAttach(Activity activity) {

        // Must call these methods first!
        super.onAttach(activity);
        getPreference();
        getParams();

        // Make sure that container activity implement the callback interface
        if (activity instanceof onPanelActionListener) {
            // Both callbacks are used by the click handlers set up in onCreateView; a host lacking
            // either interface fails here with a ClassCastException.
            mListener = (onPanelActionListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }

        if (activity instanceof onPageChangeListener) {
            mChange = (onPageChangeListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void getPreference() {
        SharedPreferences setting = getActivity().getSharedPreferences(
                "user_data", Context.MODE_PRIVATE);
        // Falls back to Constants.SECTION0_FRAGMENT when no value has been stored yet.
        mPreviousPage = setting.getInt("from_page", Constants.SECTION0_FRAGMENT);
    }

    private void savePreference() {
        SharedPreferences setting = getActivity().getSharedPreferences(
                "user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("from_page", mPreviousPage);
        // apply writes in the background, so the call returns without waiting for the disk.
        editor.apply();
    }

    private void getParams() {
        Bundle bundle = getArguments();
        try {
            if (bundle != null) {
                // The argument is a string and is parsed here; for example "3" becomes 3 and is
                // saved. A non-numeric value throws, is caught below, and leaves the value from
                // preferences in place.
                mPreviousPage = Integer.valueOf(bundle.getString("from_page",
                        String.valueOf(Constants.SECTION0_FRAGMENT)));
                // Saved only when arguments exist, so a later launch without arguments reuses this
                // value.
                savePreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getListData() {
        MySQLDataSource dbAccess = new MySQLDataSource(getActivity());

        try {
            // Load data for Auto Search
            dbAccess.open();

            List<String> textList = dbAccess.getAutoTextList("");
            // Sized from the query result so every suggestion fits exactly.
            mTextList = new String[textList.size()];
            for (int i = 0; i < textList.size(); i++) {
                mTextList[i] = textList.get(i);
            }

            // Get food group list.
            mListHeader = dbAccess.getFoodGroup();

            // Adding child data
            HashMap<String, List<FoodObj>> listDetail = new HashMap<String, List<FoodObj>>();
            // One category query per group, keyed by the group's name; two groups with the same
            // name would leave only the later list in the map.
            for (FoodObj food : mListHeader) {
                // For each Header, find category data
                List<FoodObj> list = dbAccess.getFoodCategory(food.getName());
                listDetail.put(food.getName(), list);
            }

            // Assigned only after every group has been queried, so a failure in the loop leaves
            // the previous map untouched.
            mListChild = listDetail;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is closed whether the queries succeed or throw.
            dbAccess.close();
        }

    }

}
