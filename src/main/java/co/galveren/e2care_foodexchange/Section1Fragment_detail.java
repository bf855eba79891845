/*
 * Shows one food category as a list that can be searched and sorted, and opens an item's detail
 * page when it is tapped. On attach it reads the login ID, category and search name from the
 * user_data preferences. Fragment arguments, if present, override those values and are written
 * back. onResume queries MySQLDataSource for search suggestions and for the food rows, dropping
 * disabled rows. Search and sort taps change mName or mOrder and call refreshListView to run the
 * query again. The host activity must implement onPanelActionListener and onPageChangeListener and
 * must be a MyCustomActivity.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.onPageChangeListener;
import co.galveren.e2care_foodexchange.utils.onPanelActionListener;

import java.util.ArrayList;
import java.util.List;

public class Section1Fragment_detail extends Fragment{
    /**
     * Host activity cast in onAttach; receives the left and right panel taps.
     */
    private onPanelActionListener mListener;
    /**
     * Host activity cast in onAttach; receives back taps and the parameters and page change for
     * the detail page.
     */
    private onPageChangeListener mChange;
    /**
     * Suggestion strings for the search box, rebuilt from the category on every onResume.
     */
    private String[] mTextList;
    /**
     * Rows shown in the list, without disabled items; getFoodList clears and refills this list in
     * place.
     */
    private List<FoodObj> mData;
    private FoodAdapter mAdapter;
    private AutoCompleteTextView mSearchBox;
    private ListView mListView;
    private String mLoginID;
    private String mCategory;
    private String mName;
    /**
     * Sort key passed to the query, such as "fat_a". Empty means no sort is chosen and nothing is
     * highlighted.
     */
    private String mOrder = "";
    private TextView mSortItem1;
    private TextView mSortItem2;
    private TextView mSortItem3;
    private TextView mSortItem4;
    private TextView mSortItem5;
    private TextView mSortItem6;
    private TextView mSortItem7;
    private TextView mSortItem8;
    private TextView mSortItem9;
    private TextView mSortItem10;
    /**
     * Sort menu entry now drawn as selected, so the next highlight can restore its colours; null
     * until the first highlight.
     */
    private TextView mSelectedSort;
    private TextView mSortBtn;
    private LinearLayout mSortMenu;

    /**
     * Page number taken from preferences or the from_page argument; it is only stored back to
     * preferences here.
     */
    private int mPreviousPage;
    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public Section1Fragment_detail(){
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a request to the runtime, which may or may not run a collection.
        System.gc();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_section1_fragment_detail, container, false);

        ImageView leftPanelBtn = (ImageView)view.findViewById(R.id.btn_panel_left);
        leftPanelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onLeftPanelClicked();
            }
        });

        ImageView rightPanelBtn = (ImageView)view.findViewById(R.id.btn_panel_right);
        rightPanelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onRightPanelClicked();
            }
        });

        RelativeLayout backBtn = (RelativeLayout)view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.backBtnClick();
            }
        });

        final ImageView searchBtn = (ImageView)view.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text becomes the name filter for the query; an empty box gives an
                // empty name.
                mName = mSearchBox.getText().toString();
                // Passing null re-queries without changing the highlighted sort entry, but it
                // still closes the sort menu.
                refreshListView(null);
            }
        });

        mSearchBox = (AutoCompleteTextView)view.findViewById(R.id.search_box);
        // Suggestions drop down after a single typed character.
        mSearchBox.setThreshold(1);
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(i== EditorInfo.IME_ACTION_SEARCH){
                    // The keyboard's search key reuses the search button's handler, so both paths
                    // set mName and refresh in the same way.
                    searchBtn.callOnClick();
                    return true;
                }
                return false;
            }
        });

        mSortMenu = (LinearLayout)view.findViewById(R.id.sort_menu);
        mSortBtn = (TextView)view.findViewById(R.id.btn_sort);
        mSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the menu: a visible menu is removed from layout with GONE, any other
                // state makes it visible.
                if(mSortMenu.getVisibility()==View.VISIBLE){
                    mSortMenu.setVisibility(View.GONE);
                }else{mSortMenu.setVisibility(View.VISIBLE);}
            }
        });

        mSortItem1 =  (TextView)view.findViewById(R.id.sortMenu_1);
        mSortItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each sort entry sets a column key with a _d or _a suffix and passes the tapped
                // TextView on, so refreshListView also highlights it. Example: tapping sortMenu_3
                // sets "sugar_d", re-runs the query and highlights entry 3.
                mOrder = "saccharide_d";
                refreshListView(view);
            }
        });

        mSortItem2 =  (TextView)view.findViewById(R.id.sortMenu_2);
        mSortItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "saccharide_a";
                refreshListView(view);
            }
        });

        mSortItem3 =  (TextView)view.findViewById(R.id.sortMenu_3);
        mSortItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "sugar_d";
                refreshListView(view);
            }
        });

        mSortItem4 =  (TextView)view.findViewById(R.id.sortMenu_4);
        mSortItem4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "sugar_a";
                refreshListView(view);
            }
        });

        mSortItem5 =  (TextView)view.findViewById(R.id.sortMenu_5);
        mSortItem5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "fiber_d";
                refreshListView(view);
            }
        });

        mSortItem6 =  (TextView)view.findViewById(R.id.sortMenu_6);
        mSortItem6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "fiber_a";
                refreshListView(view);
            }
        });

        mSortItem7 =  (TextView)view.findViewById(R.id.sortMenu_7);
        mSortItem7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "fat_d";
                refreshListView(view);
            }
        });

        mSortItem8 =  (TextView)view.findViewById(R.id.sortMenu_8);
        mSortItem8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "fat_a";
                refreshListView(view);
            }
        });

        mSortItem9 =  (TextView)view.findViewById(R.id.sortMenu_9);
        mSortItem9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "calorie_d";
                refreshListView(view);
            }
        });

        mSortItem10 =  (TextView)view.findViewById(R.id.sortMenu_10);
        mSortItem10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "calorie_a";
                refreshListView(view);
            }
        });

        mListView = (ListView)view.findViewById(R.id.section1_food_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Marks the tapped row with a green background and a lit arrow before leaving, so
                // the chosen row shows feedback.
                ImageView rightBtn = (ImageView)view.findViewById(R.id.btn_arrow);
                view.setBackgroundColor(getResources().getColor(R.color.lighter_green));
                rightBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_right2_on));

                // Hands the detail page (912) this page's number (911) together with the current
                // order and search text, under the same keys getParams reads. Returning here can
                // then restore the same list.
                FoodObj obj = (FoodObj)adapterView.getAdapter().getItem(position);
                mChange.pageParams("from_page",String.valueOf(Constants.SECTION1_FRAGMENT_DETAIL));
                mChange.pageParams("food_id",String.valueOf(obj.getId()));
                mChange.pageParams("ordering",mOrder);
                mChange.pageParams("food_name",mName);
                mChange.pageChange(Constants.SECTION1_FRAGMENT_SELECT,true);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MyCustomActivity)getActivity()).changeSelected(1);
        // A fresh list is made on every resume; the new FoodAdapter below is built over it after
        // getFoodList has filled it.
        mData = new ArrayList<>();
        getSuggestList();
        getFoodList();

        // mTextList comes from getSuggestList just above; if that query fails, mTextList keeps its
        // earlier contents.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line,mTextList);
        mAdapter = new FoodAdapter(getActivity(),mData);
        mSearchBox.setAdapter(adapter);
        mListView.setAdapter(mAdapter);

        // Restores the highlight for an order that came in through arguments, for example
        // "ordering" set to "fiber_a" when returning from the detail page highlights entry 6. An
        // empty order skips this, and an unknown key matches no case.
        if(!mOrder.isEmpty()){
            switch (mOrder){
                case "saccharide_d":
                    highlightSortItem(mSortItem1);
                    break;
                case "saccharide_a":
                    highlightSortItem(mSortItem2);
                    break;
                case "sugar_d":
                    highlightSortItem(mSortItem3);
                    break;
                case "sugar_a":
                    highlightSortItem(mSortItem4);
                    break;
                case "fiber_d":
                    highlightSortItem(mSortItem5);
                    break;
                case "fiber_a":
                    highlightSortItem(mSortItem6);
                    break;
                case "fat_d":
                    highlightSortItem(mSortItem7);
                    break;
                case "fat_a":
                    highlightSortItem(mSortItem8);
                    break;
                case "calorie_d":
                    highlightSortItem(mSortItem9);
                    break;
                case "calorie_a":
                    highlightSortItem(mSortItem10);
                    break;
            }
        }
    }

    /**
     * Moves the selection look to s: the old entry goes back to white with light_red text, and s
     * gets light_red with white text. The sort button label comes from matching the entry's text
     * against sorting_list1..10. Example: text equal to sorting_list4 makes the button show
     * sorting_short4. Text matching none of them restores the default str_sort_btn label.
     */
    public void highlightSortItem(TextView s){
        if(mSelectedSort!=null) {
            mSelectedSort.setBackgroundColor(getResources().getColor(android.R.color.white));
            mSelectedSort.setTextColor(getResources().getColor(R.color.light_red));
        }

        if(s.getText().equals(getResources().getString(R.string.sorting_list1))){
            mSortBtn.setText(getResources().getString(R.string.sorting_short1));
        }
        else if(s.getText().equals(getResources().getString(R.string.sorting_list2))){
            mSortBtn.setText(getResources().getString(R.string.sorting_short2));
        }
        else if(s.getText().equals(getResources().getString(R.string.sorting_list3))){
            mSortBtn.setText(getResources().getString(R.string.sorting_short3));
        }
        else if(s.getText().equals(getResources().getString(R.string.sorting_list4))){
            mSortBtn.setText(getResources().getString(R.string.sorting_short4));
        }
        else if(s.getText().equals(getResources().getString(R.string.sorting_list5))){
            mSortBtn.setText(getResources().getString(R.string.sorting_short5));
        }
        else if(s.getText().equals(getResources().getString(R.string.sorting_list6))){
            mSortBtn.setText(getResources().getString(R.string.sorting_short6));
        }
        else if(s.getText().equals(getResources().getString(R.string.sorting_list7))){
            mSortBtn.setText(getResources().getString(R.string.sorting_short7));
        }
        else if(s.getText().equals(getResources().getString(R.string.sorting_list8))){
            mSortBtn.setText(getResources().getString(R.string.sorting_short8));
        }
        else if(s.getText().equals(getResources().getString(R.string.sorting_list9))){
            mSortBtn.setText(getResources().getString(R.string.sorting_short9));
        }
        else if(s.getText().equals(getResources().getString(R.string.sorting_list10))){
            mSortBtn.setText(getResources().getString(R.string.sorting_short10));
        }
        else{
            mSortBtn.setText(getResources().getString(R.string.str_sort_btn));
        }

        // Kept so the next call can undo these colours.
        mSelectedSort = s;
        mSelectedSort.setBackgroundColor(getResources().getColor(R.color.light_red));
        mSelectedSort.setTextColor(getResources().getColor(android.R.color.white));
    }

    /**
     * Re-runs the query with the current mCategory, mName, mOrder and mLoginID, then tells the
     * adapter the data changed. A non-null view must be a TextView, the sort entry to highlight.
     */
    public void refreshListView(View view){
        mAdapter.clear();
        getFoodList();
        mAdapter.notifyDataSetChanged();
        if(view!=null){
            highlightSortItem((TextView)view);
        }
        // The sort menu is hidden after every refresh, whether it came from a sort tap or a
        // search.
        mSortMenu.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Clears any order left from an earlier attach, so only an "ordering" argument can set it;
        // preferences do not store the order.
        mOrder = "";
        getPreference();
        // Runs after getPreference so that argument values replace the stored ones.
        getParams();

        if (activity instanceof onPanelActionListener) {
            mListener = (onPanelActionListener) activity;
        } else {
            // Both interfaces are required because the click handlers call mListener and mChange
            // without null checks.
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    private void getPreference(){
        SharedPreferences sp = getActivity().getSharedPreferences("user_data", Activity.MODE_PRIVATE);
        // Defaults when nothing is stored: login "0", previous page SECTION0_FRAGMENT, and empty
        // category and name.
        mLoginID = sp.getString("loginID","0");
        mPreviousPage = sp.getInt("from_page", Constants.SECTION0_FRAGMENT);
        mCategory = sp.getString("food_category","");
        mName = sp.getString("food_name","");
    }

    private void savePreference(){
        SharedPreferences sp = getActivity().getSharedPreferences("user_data", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("from_page",mPreviousPage);
        ed.putString("food_category",mCategory);
        ed.putString("food_name",mName);
        ed.apply();
    }

    private void getParams(){
        try{
            Bundle bundle = getArguments();
            if( bundle != null ) {
                // The page number arrives as a string and is parsed. A non-numeric value throws
                // here, before the other fields are set, so the catch leaves category, name and
                // order as they were and nothing is saved.
                mPreviousPage = Integer.valueOf(bundle.getString("from_page",String.valueOf(Constants.SECTION1_FRAGMENT)));
                mCategory = bundle.getString("food_category","");
                mName = bundle.getString("food_name","");
                mOrder = bundle.getString("ordering","");
                // Writes the argument values back, so a later attach without arguments still finds
                // this category and name.
                savePreference();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    private void getSuggestList(){
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());

        try {
            dataSource.open();

            List<String> list = dataSource.getAutoTextList(mCategory);
            // The list is copied into an array because the search box's ArrayAdapter is built from
            // mTextList.
            mTextList = new String[list.size()];
            for(int i=0;i<list.size();i++){
                mTextList[i] = list.get(i);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            // The source is closed even when open or the query fails.
            dataSource.close();
        }
    }

    private void getFoodList(){
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());

        try {
            dataSource.open();
            // Cleared only after open succeeds, so a failing open leaves the old rows in place,
            // while a failing query leaves the list empty.
            mData.clear();
            List<FoodObj> list = dataSource.getFoodList(mCategory,mName,mOrder,mLoginID);

            for(FoodObj fo : list){
                // Rows flagged with 1 are never shown; any other flag value keeps the row.
                if(fo.getIsDisabled()==1){
                    continue;
                }else {
                    mData.add(fo);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            dataSource.close();
        }
    }
}
