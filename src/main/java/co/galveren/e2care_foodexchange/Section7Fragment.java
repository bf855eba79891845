/*
 * Shows the user's bookmarked foods as photo rows. The user picks one and enters its amounts for
 * six meals on a chosen date, and can also add it to a plan, remove its bookmark or replace its
 * photo. onAttach reads preferences and arguments. onResume syncs with the server in initFavorite,
 * then getDBRecord reloads the local database and updateList rebuilds the rows. Tapping a row runs
 * highlightItem and initItem to fill the six inputs, and the update button saves them through
 * updateRecord and syncRecord. The photo flow keeps its state across activity results in mCamera
 * and in the photoPath and photoId preferences.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.activity.DatePickerActivity;
import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.onPageChangeListener;
import co.galveren.e2care_foodexchange.utils.onPanelActionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
 * The host activity has to implement onPanelActionListener and onPageChangeListener and be a
 * MyCustomActivity, because onAttach, onResume and several callbacks cast it to these types.
 */
public class Section7Fragment extends Fragment {
    private Activity mActivity;
    private onPanelActionListener mListener;
    private onPageChangeListener mChange;
    /**
     * Font-size theme read from preferences. In createItem, 1 picks the small size, 2 (the
     * default) the normal size and any other value the large one.
     */
    protected int mThemeControl;

    /**
     * Server credentials from preferences. An empty token makes every server call in this class
     * fall through to its local-database path, and the login id also keys every local query.
     */
    private String mLoginID,mLoginToken;
    private int mLoginGender;
    /**
     * mPreviousPage is the page to return to. mReturnID is the food id whose row updateList
     * selects on its own. getParams sets both from the arguments.
     */
    private int mPreviousPage,mReturnID;

    private SimpleDateFormat mYMD,mDMY;
    /**
     * Date in yyyy-MM-dd shown in the date field when the view is created; today when preferences
     * hold none.
     */
    private String mTargetDate;
    /**
     * The user's bookmark list. getDBRecord reloads it and updateFavorite edits this same object
     * in place.
     */
    private BookmarkObj mFavorite;
    /**
     * Enabled foods named by the bookmarks, in mOrder. onResume replaces the list and
     * onDestroyView sets it to null.
     */
    private List<FoodObj> mFood;
    /**
     * Sort key handed to getFoodList, for example calorie_a; empty until a sort menu entry is
     * tapped.
     */
    private String mOrder;

    private TextView mMsg,mDateText;
    private TextView mBreakfastUnit,mLightBreakUnit,mLunchUnit,mTeaUnit,mDinnerUnit,mNightSnackUnit;
    private ScrollView mContent;
    private EditText mInputBreakfast,mInputLightBreak,mInputLunch,mInputTea,mInputDinner,mInputNightSnack;
    private ImageView mIconBreakfast,mIconLightBreak,mIconLunch,mIconTea,mIconDinner,mIconNightSnack;
    private LinearLayout mLayout,mSortMenu;
    private Button mAdd,mUpdate;
    private TextView mSortBtn,mSelectedSort;
    /**
     * Row views in the same order as mLayout's children, so highlightItem can walk every row.
     */
    private List<View> mList;
    /**
     * The selected row, or null when no row is selected. The add and update buttons act only while
     * it is set.
     */
    private View mOnView;
    /**
     * Food of the last row loaded by initItem. updateRecord saves amounts for this food and does
     * nothing while it is null.
     */
    private FoodObj mSelectedFood;


    public Toast toast;
    /**
     * Static, so one countdown is shared by every instance; each call to SyncFailMsg assigns a new
     * one.
     */
    static CountDownTimer timer;

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // The formats have to exist before getPreference runs, because it formats today's date
        // with mYMD for its default.
        mDMY = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        mYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        mOrder = "";

        // Preferences are read before arguments, so a from_page argument overwrites the stored
        // value and savePreference writes it back.
        getPreference();
        getParams();

        // A missing listener throws ClassCastException, which aborts the attach; both interfaces
        // are required.
        if (activity instanceof onPanelActionListener) {
            mListener = (onPanelActionListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }

        if (activity instanceof onPageChangeListener){
            mChange = (onPageChangeListener)activity;
        }else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
    }

    @Override
    public void onDestroyView() {
        // Drops the rows, the lists and any pending photo. An exception during this cleanup is
        // printed and ignored, so the call to super is unaffected.
        super.onDestroyView();
        try{
            mLayout.removeAllViews();
            mFood.clear();
            mFood = null;
            mList.clear();
            mList = null;
            mFavorite = null;
            mSelectedFood = null;
            mCamera = null;
        }catch (Exception e){
            e.printStackTrace();
        }
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();

        MyCustomActivity act = (MyCustomActivity)mActivity;
        act.changeSelected(7);

        // A set mCamera means a photo result was handled just before this resume. The rows are
        // then kept as they are and only the marker is cleared. Otherwise the lists are recreated
        // and the data is reloaded, which also resets every input to 0.
        if (mCamera != null){
            mCamera = null;
        }else {
            mFood = new ArrayList<>();
            mList = new ArrayList<>();
            mSelectedFood = null;

            // Offline, only a toast appears and no rows are built. Online, initFavorite syncs
            // first and then loads the rows.
            if (!checkNetworkConnection()){
                act.showToastMsg(R.string.offline_msg);
            }else {
                initFavorite();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 1 is the date picker, started from the date field or the calendar icon. Its date
        // extra is parsed, reformatted as yyyy-MM-dd, shown and stored as target_date. A parse
        // failure leaves both unchanged.
        if (requestCode == 1){
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String pickedDate = data.getStringExtra("date");
                    Date newDate = mYMD.parse(pickedDate);
                    mDateText.setText(mYMD.format(newDate));

                    updatePreference(mYMD.format(newDate));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if(requestCode == Constants.REQUEST_TAKE_PHOTO){
            if (resultCode == Activity.RESULT_OK){
                // When mCamera is gone, a CameraObj is rebuilt around the file path that takePhoto
                // saved in preferences before the camera started.
                if(mCamera == null){
                    mCamera = new CameraObj("");
                    mCamera.updateFile(getPhotoFilePath());
                }
                // Only when rewrite returns true is the photo shown in mView, stored for the food
                // id held in preferences and added to the photo library.
                if (mCamera.rewrite()){
                    CameraObj.displayPhoto(mCamera.getFile().getAbsolutePath(), mView, "");
                    updateFoodPhoto(mCamera.getFile().getAbsolutePath());
                    saveLibraryPhoto(mCamera.getFile().getAbsolutePath());
                }
            }
        }else if(requestCode == Constants.REQUEST_GALLERY_PHOTO){
            if (resultCode == Activity.RESULT_OK && null != data) {
                // The picked content URI is turned into a file path through the MediaStore DATA
                // column of the first result row.
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                try{
                    // The picked file is copied into a new file under the host's mFilePath. Only a
                    // successful copy updates the food image, the library and the row's view.
                    File src = new File(picturePath);

                    String path = ((MyCustomActivity)getActivity()).mFilePath.getAbsolutePath();
                    mCamera = new CameraObj(path);

                    if (copy(src, mCamera.getFile())){
                        updateFoodPhoto(mCamera.getFile().getAbsolutePath());
                        saveLibraryPhoto(mCamera.getFile().getAbsolutePath());

                        CameraObj.displayPhoto(mCamera.getFile().getAbsolutePath(), mView, "");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Runs for every request code and every result code.
        MyCustomActivity act = (MyCustomActivity)mActivity;
        act.keepLocale();
    }

    /**
     * Wires every control. The watchers and filters are attached once per view, while the data
     * arrives later through onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // One shared length limit of 4 characters with one decimal place: "12.5" fits, "125.5" and
        // "1.25" cannot be typed.
        final InputFilter[] filters =  new InputFilter[] { new InputFilter.LengthFilter(4), new DecimalInputFilter(1) };
        View view = inflater.inflate(R.layout.fragment_section7, container, false);

        ImageView panelLeftBtn = (ImageView) view.findViewById(R.id.btn_panel_left);
        panelLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onLeftPanelClicked();
            }
        });
        ImageView panelRightBtn = (ImageView) view.findViewById(R.id.btn_panel_right);
        panelRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onRightPanelClicked();
            }
        });

        RelativeLayout backBtn = (RelativeLayout) view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.backBtnClick();
            }
        });

        // Both page buttons pass this page as from_page, so the target page can come back here.
        ImageView planBtn = (ImageView)view.findViewById(R.id.scbtn_plan);
        planBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.pageParams("from_page", String.valueOf(Constants.SECTION7_FRAGMENT));
                mChange.pageChange(Constants.SECTION1_FRAGMENT, true);
            }
        });

        ImageView recordBtn = (ImageView)view.findViewById(R.id.scbtn_record);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.pageParams("from_page", String.valueOf(Constants.SECTION7_FRAGMENT));
                mChange.pageChange(Constants.SECTION2_FRAGMENT, true);
            }
        });

        // The date field and the calendar icon start the same picker with request code 1, which
        // onActivityResult handles.
        mDateText = (TextView)view.findViewById(R.id.date_input);
        mDateText.setText(mTargetDate);
        mDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                startActivityForResult(intent,1);
            }
        });

        ImageView calendarIcon = (ImageView)view.findViewById(R.id.btn_calendar);
        calendarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                startActivityForResult(intent,1);
            }
        });

        mSortMenu = (LinearLayout)view.findViewById(R.id.sort_menu);

        mSortBtn = (TextView)view.findViewById(R.id.btn_sort);
        // Toggles the sort menu; refreshListView hides it again after a choice.
        mSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSortMenu.getVisibility() == View.VISIBLE){
                    mSortMenu.setVisibility(View.GONE);
                }else{
                    mSortMenu.setVisibility(View.VISIBLE);
                }
            }
        });

        TextView sortBtn1 = (TextView) view.findViewById(R.id.sortMenu_1);
        sortBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each menu entry sets a sort key ending in _d or _a and reloads. The view passed
                // to refreshListView is the tapped entry, because the click parameter shadows the
                // inflated layout.
                mOrder = "saccharide_d";
                refreshListView(view);
            }
        });

        TextView sortBtn2 = (TextView) view.findViewById(R.id.sortMenu_2);
        sortBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "saccharide_a";
                refreshListView(view);
            }
        });

        TextView sortBtn3 = (TextView) view.findViewById(R.id.sortMenu_3);
        sortBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "sugar_d";
                refreshListView(view);
            }
        });

        TextView sortBtn4 = (TextView) view.findViewById(R.id.sortMenu_4);
        sortBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "sugar_a";
                refreshListView(view);
            }
        });

        TextView sortBtn5 = (TextView) view.findViewById(R.id.sortMenu_5);
        sortBtn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "fiber_d";
                refreshListView(view);
            }
        });

        TextView sortBtn6 = (TextView) view.findViewById(R.id.sortMenu_6);
        sortBtn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "fiber_a";
                refreshListView(view);
            }
        });

        TextView sortBtn7 = (TextView) view.findViewById(R.id.sortMenu_7);
        sortBtn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "fat_d";
                refreshListView(view);
            }
        });

        TextView sortBtn8 = (TextView) view.findViewById(R.id.sortMenu_8);
        sortBtn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "fat_a";
                refreshListView(view);
            }
        });

        TextView sortBtn9 = (TextView) view.findViewById(R.id.sortMenu_9);
        sortBtn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "calorie_d";
                refreshListView(view);
            }
        });

        TextView sortBtn10 = (TextView) view.findViewById(R.id.sortMenu_10);
        sortBtn10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrder = "calorie_a";
                refreshListView(view);
            }
        });

        mContent = (ScrollView)view.findViewById(R.id.mainContent);
        mMsg = (TextView)view.findViewById(R.id.empty_msg);

        mInputBreakfast = (EditText)view.findViewById(R.id.input_breakfast);
        mInputBreakfast.setFilters(new InputFilter[] { new DecimalInputFilter(1)});
        // Tapping a meal icon focuses that meal's field and forces the keyboard open.
        mIconBreakfast = (ImageView)view.findViewById(R.id.icon_breakfast);
        mIconBreakfast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputBreakfast.requestFocus();
                showKeyboard();
            }
        });
        mInputBreakfast.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change swaps the icon. Zero, empty or unparsable text, which
                // formatInput reads as 0, shows the off drawable; anything else shows the on
                // drawable. Text set from code, as in updateList and highlightItem, triggers this
                // as well.
                String val = mInputBreakfast.getText().toString();

                if(formatInput(val) == 0.0f){
                    mIconBreakfast.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_1_off));
                }else{
                    mIconBreakfast.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_1));
                }
            }
        });
        // setFilters replaces the whole filter array. From here on the field keeps the shared
        // 4-character and one-decimal limits; the same holds for the other five meal fields.
        mInputBreakfast.setFilters(filters);

        // The other five meal fields repeat the breakfast wiring, each with its own pair of icon
        // drawables.
        mInputLightBreak = (EditText)view.findViewById(R.id.input_lightbreak);
        mInputLightBreak.setFilters(new InputFilter[] { new DecimalInputFilter(1)});
        mIconLightBreak = (ImageView)view.findViewById(R.id.icon_lightbreak);
        mIconLightBreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputLightBreak.requestFocus();
                showKeyboard();
            }
        });
        mInputLightBreak.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String val = mInputLightBreak.getText().toString();

                if(formatInput(val) == 0.0f){
                    mIconLightBreak.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_2_off));
                }else{
                    mIconLightBreak.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_2));
                }
            }
        });
        mInputLightBreak.setFilters(filters);

        mInputLunch = (EditText)view.findViewById(R.id.input_lunch);
        mInputLunch.setFilters(new InputFilter[] { new DecimalInputFilter(1)});
        mIconLunch = (ImageView)view.findViewById(R.id.icon_lunch);
        mIconLunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputLunch.requestFocus();
                showKeyboard();
            }
        });
        mInputLunch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String val = mInputLunch.getText().toString();

                if(formatInput(val) == 0.0f){
                    mIconLunch.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_3_off));
                }else{
                    mIconLunch.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_3));
                }
            }
        });
        mInputLunch.setFilters(filters);

        mInputTea = (EditText)view.findViewById(R.id.input_tea);
        mInputTea.setFilters(new InputFilter[] { new DecimalInputFilter(1)});
        mIconTea = (ImageView)view.findViewById(R.id.icon_tea);
        mIconTea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputTea.requestFocus();
                showKeyboard();
            }
        });
        mInputTea.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String val = mInputTea.getText().toString();

                if(formatInput(val) == 0.0f){
                    mIconTea.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_4_off));
                }else{
                    mIconTea.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_4));
                }
            }
        });
        mInputTea.setFilters(filters);

        mInputDinner = (EditText)view.findViewById(R.id.input_dinner);
        mInputDinner.setFilters(new InputFilter[] { new DecimalInputFilter(1)});
        mIconDinner = (ImageView)view.findViewById(R.id.icon_dinner);
        mIconDinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputDinner.requestFocus();
                showKeyboard();
            }
        });
        mInputDinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String val = mInputDinner.getText().toString();

                if(formatInput(val) == 0.0f){
                    mIconDinner.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_5_off));
                }else{
                    mIconDinner.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_5));
                }
            }
        });
        mInputDinner.setFilters(filters);

        mInputNightSnack = (EditText)view.findViewById(R.id.input_nightsnack);
        mInputNightSnack.setFilters(new InputFilter[] { new DecimalInputFilter(1)});
        mIconNightSnack = (ImageView)view.findViewById(R.id.icon_nightsnack);
        mIconNightSnack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInputNightSnack.requestFocus();
                showKeyboard();
            }
        });
        mInputNightSnack.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String val = mInputNightSnack.getText().toString();

                if(formatInput(val) == 0.0f){
                    mIconNightSnack.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_6_off));
                }else{
                    mIconNightSnack.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_6));
                }
            }
        });
        mInputNightSnack.setFilters(filters);

        // Unit labels beside the fields; initItem writes the selected food's display unit into all
        // six.
        mBreakfastUnit = (TextView)view.findViewById(R.id.unit_breakfast);
        mLightBreakUnit = (TextView)view.findViewById(R.id.unit_lightbreak);
        mLunchUnit = (TextView)view.findViewById(R.id.unit_lunch);
        mTeaUnit = (TextView)view.findViewById(R.id.unit_tea);
        mDinnerUnit = (TextView)view.findViewById(R.id.unit_dinner);
        mNightSnackUnit = (TextView)view.findViewById(R.id.unit_nightsnack);

        mLayout = (LinearLayout)view.findViewById(R.id.favorite_list);

        mAdd = (Button)view.findViewById(R.id.btn_addPlan);
        // For a guest login the add and update buttons are drawn at 0.3 alpha and their clicks
        // return at once.
        if (isGuestLogin()) {
            mAdd.setAlpha(0.3f);
        }
        mAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGuestLogin()) {
                    return;
                }
                // Adding to the plan needs a selected row.
                if (mOnView != null){
                    updateCarbonRecord();
                }
            }
        });
        mUpdate = (Button)view.findViewById(R.id.btn_update);
        if (isGuestLogin()) {
            mUpdate.setAlpha(0.3f);
        }
        mUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGuestLogin()) {
                    return;
                }
                if (mOnView != null){
                    // Only a successful save moves on to the records page, with this page passed
                    // as from_page.
                    Boolean isSuccess = updateRecord();
                    if (isSuccess) {
                        mChange.pageParams("from_page", String.valueOf(Constants.SECTION7_FRAGMENT));
                        mChange.pageChange(Constants.SECTION2_FRAGMENT, true);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Resets the previously highlighted entry to a white background and light red text. It then
     * sets the sort button to the short label matching the tapped entry, or the generic label when
     * none matches, and gives the tapped entry inverted colors.
     */
    public void highlightSortItem(TextView sender ){


        if(mSelectedSort != null) {
            mSelectedSort.setBackgroundColor(getResources().getColor(android.R.color.white));
            mSelectedSort.setTextColor(getResources().getColor(R.color.light_red));
        }




        // Matching compares the displayed text with ten string resources, so a layout label that
        // differs from its resource string falls to the generic label.
        if(sender.getText().equals(getResources().getString(R.string.sorting_list1)))
        {
            mSortBtn.setText(getResources().getString(R.string.sorting_short1));
        }
        else if(sender.getText().equals(getResources().getString(R.string.sorting_list2)))
        {
            mSortBtn.setText(getResources().getString(R.string.sorting_short2));
        }
        else if(sender.getText().equals(getResources().getString(R.string.sorting_list3)))
        {
            mSortBtn.setText(getResources().getString(R.string.sorting_short3));
        }
        else if(sender.getText().equals(getResources().getString(R.string.sorting_list4)))
        {
            mSortBtn.setText(getResources().getString(R.string.sorting_short4));
        }
        else if(sender.getText().equals(getResources().getString(R.string.sorting_list5)))
        {
            mSortBtn.setText(getResources().getString(R.string.sorting_short5));
        }
        else if(sender.getText().equals(getResources().getString(R.string.sorting_list6)))
        {
            mSortBtn.setText(getResources().getString(R.string.sorting_short6));
        }
        else if(sender.getText().equals(getResources().getString(R.string.sorting_list7)))
        {
            mSortBtn.setText(getResources().getString(R.string.sorting_short7));
        }
        else if(sender.getText().equals(getResources().getString(R.string.sorting_list8)))
        {
            mSortBtn.setText(getResources().getString(R.string.sorting_short8));
        }
        else if(sender.getText().equals(getResources().getString(R.string.sorting_list9)))
        {
            mSortBtn.setText(getResources().getString(R.string.sorting_short9));
        }
        else if(sender.getText().equals(getResources().getString(R.string.sorting_list10)))
        {
            mSortBtn.setText(getResources().getString(R.string.sorting_short10));
        }
        else {
            mSortBtn.setText(getResources().getString(R.string.str_sort_btn));
        }

        //Color Change
        mSelectedSort = sender;


        mSelectedSort.setBackgroundColor(getResources().getColor(R.color.light_red));
        mSelectedSort.setTextColor(getResources().getColor(android.R.color.white)
        );
    }

    /**
     * Reloads the rows from the database in the current mOrder, which also resets all six inputs.
     * It highlights the tapped entry when one is given and closes the menu.
     */
    public void refreshListView(View v){
        getDBRecord();
        if(v!=null)
        {
            highlightSortItem((TextView) v);
        }
        mSortMenu.setVisibility(View.GONE);
    }


    /**
     * Reads user_data. Missing keys fall back to login id 0, an empty token, the start page as
     * from_page, today's date, theme 2 and gender -1.
     */
    private void getPreference(){
        SharedPreferences preferences = getActivity().getSharedPreferences("user_data",Context.MODE_PRIVATE);
        mLoginID = preferences.getString("loginID","0");
        mLoginToken = preferences.getString("loginToken","");
        mPreviousPage = preferences.getInt("from_page",Constants.SECTION0_FRAGMENT);
        mTargetDate = preferences.getString("target_date",mYMD.format(new Date()));
        mThemeControl = preferences.getInt("themeControl",2);
        mLoginGender = preferences.getInt("loginGender", -1);
    }

    /**
     * Persists only from_page, so a later instance reading preferences returns to the same page.
     */
    private void savePreference(){
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putInt("from_page", mPreviousPage);
        editor.apply();
    }

    private void updatePreference(String target_date){
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putString("target_date", target_date);
        editor.apply();
    }

    /**
     * photoPath and photoId carry the photo target through the camera or gallery activity. They
     * are read back in onActivityResult and updateFoodPhoto.
     */
    protected void storePhotoFilePath(String filePath){
        SharedPreferences sh = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sh.edit();

        editor.putString("photoPath", filePath);
        editor.apply();
    }

    protected void storePhotoId(int photoId){
        SharedPreferences sh = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sh.edit();

        editor.putInt("photoId", photoId);
        editor.apply();
    }

    protected String getPhotoFilePath(){
        SharedPreferences sh = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        return sh.getString("photoPath","");
    }

    protected int getPhotoId(){
        SharedPreferences sh = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        return sh.getInt("photoId",0);
    }

    private void getParams(){
        // Argument values are strings. A non-numeric from_page or food_id throws; the exception is
        // printed and nothing is saved. Without arguments, neither field changes and nothing is
        // saved.
        try{

            Bundle bundle = this.getArguments();
            if(bundle != null){
                mPreviousPage = Integer.valueOf(bundle.getString("from_page",String.valueOf(Constants.SECTION0_FRAGMENT)));
                mReturnID = Integer.valueOf(bundle.getString("food_id","0"));

                savePreference();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends unsent local bookmarks and records with the sync action and merges the reply into the
     * database before the rows are built. Without a token, or when building the request throws, it
     * goes straight to getDBRecord.
     */
    private void initFavorite(){

        if (!mLoginToken.isEmpty()) {
            try{
                // The payload is read before the request, so it holds every bookmark and record
                // not yet marked synced.
                String data = getNonSyncData();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("action", "sync"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("data", data));

                new OnCallService(getActivity(), params, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean success, String result, String errorMsg) {
                        if (success) {
                            MySQLDataSource dataSource = new MySQLDataSource(mActivity);
                            try {
                                dataSource.open();
                                // The reply handled here is a JSON object with optional bookmark,
                                // record and plan keys.
                                JSONObject jsonObject = new JSONObject(result);

                                //Set Favorite
                                if(jsonObject.has("bookmark")){
                                    // The server's bookmark list replaces the local one and is
                                    // marked synced. An id of 0 picks the overload that also takes
                                    // the login id.
                                    JSONObject jbookmark = jsonObject.getJSONObject("bookmark");

                                    BookmarkObj bookmark = dataSource.getFavorite(mLoginID);
                                    bookmark.clearBookmark();
                                    String bookmark_values = jbookmark.getString("bookmark_list");
                                    bookmark.setBookmark(bookmark_values);

                                    bookmark.setUpdateDate(jbookmark.getString("last_update"));
                                    bookmark.setNonSync(0);
                                    if(bookmark.getId() == 0){
                                        dataSource.updateBookmark(mLoginID,bookmark);
                                    }else{
                                        dataSource.updateBookmark(bookmark);
                                    }
                                }


                                //Create Result
                                if(jsonObject.has("record")){
                                    JSONArray jrecord = jsonObject.getJSONArray("record");
                                    // Each server record overwrites the local record of the same
                                    // date: weight, unit flag, selections and dates. The record is
                                    // marked synced and given the stored gender.
                                    for(int i=0; i<jrecord.length(); i++){
                                        JSONObject jrecordObject = jrecord.getJSONObject(i);
                                        String record_date = jrecordObject.getString("record_dt");

                                        float weight = Float.parseFloat(jrecordObject.getString("weight"));
                                        RecordObj record = dataSource.getRecord(mLoginID, record_date);
                                        record.setWeight(weight);
                                        record.setIsKg(jrecordObject.getInt("is_kg"));
                                        record.syncSelection(jrecordObject.getString("selection"));
                                        record.setCreateDate(jrecordObject.getString("create_dt"));
                                        record.setUpdateDate(jrecordObject.getString("update_dt"));
                                        record.setRecordDate(jrecordObject.getString("record_dt"));
                                        record.setNonSync(0);
                                        record.setGender(mLoginGender);
                                        if(record.getId() == 0){
                                            dataSource.syncRecord(mLoginID, record);
                                        }else{
                                            dataSource.syncRecord(record);
                                        }
                                    }
                                }

                                // Local plan entries are cleared before the plan array is read.
                                // After a successful reply the plan holds only what the server
                                // sent, and holds nothing when the reply has no plan key.
                                dataSource.clearCarbonRecord(mLoginID);
                                if(jsonObject.has("plan")){
                                    JSONArray jplan = jsonObject.getJSONArray("plan");
                                    for (int i=0; i<jplan.length(); i++){
                                        JSONObject jplanObject = jplan.getJSONObject(i);

                                        String intake_date = jplanObject.getString("intake_date");
                                        int food_id = jplanObject.getInt("food_id");
                                        int is_chosen = jplanObject.getInt("is_chosen");
                                        // The quantity arrives as a string and is parsed, then
                                        // written back as text, so "1" is stored as "1.0".
                                        float quant = Float.parseFloat(jplanObject.getString("quant"));
                                        String create_dt = jplanObject.getString("created_at");
                                        String update_dt = jplanObject.getString("updated_at");

                                        CarbonObj carbonRecord = dataSource.getFoodRecord(mLoginID, food_id);
                                        carbonRecord.setLoginID(mLoginID);
                                        carbonRecord.setIntakeDate(intake_date);
                                        carbonRecord.setFoodId(food_id);
                                        carbonRecord.setChosen(is_chosen);
                                        carbonRecord.setQuant(String.valueOf(quant));
                                        carbonRecord.setCreateDate(create_dt);
                                        carbonRecord.setUpdateDate(update_dt);

                                        if(carbonRecord.getId() == 0){
                                            dataSource.syncCarbonRecord(mLoginID, carbonRecord);
                                        }else{
                                            dataSource.syncCarbonRecord(carbonRecord);
                                        }
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }finally {
                                dataSource.close();
                                // The list is loaded only while the page still has its view.
                                if (getView() != null) getDBRecord();
                            }
                        }else{
                            // A network error only shows the offline toast and builds no rows. Any
                            // other failure builds the rows from the local data as it is.
                            if (errorMsg != null && errorMsg.contains("network error")) {
                                MyCustomActivity act = (MyCustomActivity)mActivity;
                                act.showToastMsg(R.string.offline_msg);
                            }else if (getView() != null){
                                getDBRecord();
                            }
                        }
                    }
                }).execute();
            }catch (Exception e){
                e.printStackTrace();
                getDBRecord();
            }
        }else {
            getDBRecord();
        }
    }

    /**
     * Builds the sync payload as hand-written JSON text from this login's unsent bookmarks and
     * records. With one bookmark and two records it gives [{"bookmarks": [...], "records": [{...},
     * {...}]}]. With nothing unsent, or after an exception, it returns the empty string.
     */
    private String getNonSyncData(){
        MySQLDataSource dataSource = new MySQLDataSource(mActivity);
        try {
            dataSource.open();
            List<BookmarkObj> bookmarks = dataSource.getNonSyncBookmark(mLoginID);
            List<RecordObj> records = dataSource.getNonSyncRecord(mLoginID);

            String bookmarkData = "";
            // Each pass overwrites bookmarkData, so only the last bookmark returned is sent.
            for (BookmarkObj rs : bookmarks){
                bookmarkData = "\"bookmarks\": [{" +
                        "\"bookmark_list\": \"" + rs.getBookmark() + "\", " +
                        "\"last_update\": \"" + rs.getUpdateDate() + "\"}]";
            }

            String recordData = "";
            if (records.size() > 0) {
                int i = 0;
                recordData += "\"records\": [";
                for (RecordObj rs : records) {
                    // The counter puts a comma before every record after the first.
                    if (i > 0) {
                        recordData += ", ";
                    }
                    recordData += "{" +
                            "\"today_weight\": \"" + rs.getWeight() + "\", " +
                            "\"is_kg\": \"" + rs.getIsKg() + "\", " +
                            "\"food_selection\": \"" + rs.getSelection() + "\", " +
                            "\"create_date\": \"" + rs.getCreateDate() + "\", " +
                            "\"record_date\": \"" + rs.getRecordDate() + "\", " +
                            "\"last_date\": \"" + rs.getUpdateDate() + "\"}";
                    i++;
                }
                recordData += "]";
            }

            String syncData = "";
            // The two parts are joined with a comma only when both exist, then wrapped in [{ and
            // }].
            if (!bookmarkData.isEmpty()) {
                syncData += bookmarkData;
            }
            if (!recordData.isEmpty()) {
                syncData += syncData.isEmpty() ? "" : ", ";
                syncData += recordData;
            }

            if (syncData.isEmpty()) {
                return "";
            }else {
                syncData = "[{" + syncData + "}]";
            }

            return syncData;

        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            dataSource.close();
        }
        return "";
    }

    /**
     * Reloads the bookmarks and the enabled foods they name. The finally block then rebuilds the
     * rows, even after an exception.
     */
    private void getDBRecord(){
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();

            mFavorite = dataSource.getFavorite(mLoginID);
            List<String> clearIdList = new ArrayList<>();
            if (mFavorite.getList().size() > 0){
                String query = "";
                // Entries pass through toFoodId and are deduplicated before the OR clause is
                // built. For ["12", " 7", "12", "x"] the clause is t1.id = '12' OR t1.id = '7'.
                // Only parsed integers reach the clause.
                for(String entry : mFavorite.getList()){
                    String food_id = toFoodId(entry);
                    if (food_id != null && !clearIdList.contains(food_id)) {
                        query += query.isEmpty() ? " t1.id = '" + food_id + "'" : " OR t1.id = '" + food_id + "'";
                        clearIdList.add(food_id);
                    }
                }

                // mFood is emptied only when there are bookmarks; with none, updateList shows the
                // empty message and ignores mFood.
                mFood.clear();
                List<FoodObj> allFood = dataSource.getFoodList(query, mLoginID, mOrder);

                for (FoodObj rs : allFood){
                    // Disabled foods are dropped here, so they get no row even while bookmarked.
                    if (rs.getIsDisabled() == 1){
                        continue;
                    }
                    mFood.add(rs);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            dataSource.close();
            updateList();
        }
    }

    private static String toFoodId(String value){
        // Trims the entry, parses it as an int and prints it back, so " 007 " becomes "7". Null,
        // "x" or a number outside the int range gives null.
        if (value == null){
            return null;
        }
        try{
            return String.valueOf(Integer.parseInt(value.trim()));
        }catch (NumberFormatException e){
            return null;
        }
    }

    private void updateList(){
        // Resets the six inputs to 0 and the units to empty. It then builds one row for each food
        // in mFood that is still bookmarked and shows either the list or the empty message.
        mInputBreakfast.setText("0");
        mInputLightBreak.setText("0");
        mInputLunch.setText("0");
        mInputTea.setText("0");
        mInputDinner.setText("0");
        mInputNightSnack.setText("0");

        mBreakfastUnit.setText("");
        mLightBreakUnit.setText("");
        mLunchUnit.setText("");
        mTeaUnit.setText("");
        mDinnerUnit.setText("");
        mNightSnackUnit.setText("");

        mLayout.removeAllViews();
        // The rows are new, so none is selected, and mList holds only them.
        mOnView = null;
        mList.clear();
        if (mFavorite.getList().size() > 0){
            View item = null;
            for (final FoodObj food : mFood){
                // The remove dialog calls updateList without reloading, so checkBookmark is what
                // skips a just-removed food that is still in mFood.
                if (mFavorite.checkBookmark(String.valueOf(food.getId()))){
                    View view = createItem(food);
                    mLayout.addView(view);
                    mList.add(view);

                    // The row of the food passed in as food_id is clicked only after the loop. By
                    // then mList holds every row, so highlightItem can dim the others and initItem
                    // can load the amounts.
                    if (food.getId() == mReturnID){
                        item = view;
                    }
                }
            }

            if (item != null){
                item.callOnClick();
            }

            mContent.setVisibility(View.VISIBLE);
            mMsg.setVisibility(View.GONE);
        }else{
            mContent.setVisibility(View.GONE);
            mMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a row 300 px high: a center-cropped photo, edit and remove buttons hidden until
     * selection, a dark bar with the name and a hidden detail button, and a transparent overlay.
     * The ids set on the children let highlightItem find them in any row.
     */
    private RelativeLayout createItem(final FoodObj food){
        int font_size = 0;
        // Theme 1 uses the small dimension, 2 the normal medium one, any other value the large
        // one.
        if (mThemeControl == 1){
            font_size = getActivity().getResources().getDimensionPixelSize(R.dimen.themeSmall_small);
        }else if(mThemeControl == 2){
            font_size = getActivity().getResources().getDimensionPixelSize(R.dimen.themeNormal_medium);
        }else{
            font_size = getActivity().getResources().getDimensionPixelSize(R.dimen.themeSmall_large);
        }

        RelativeLayout.LayoutParams iparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
        iparams.addRule(RelativeLayout.CENTER_VERTICAL);
        iparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        final ImageView photo = new ImageView(getActivity());
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setId(R.id.itemPhoto);
        photo.setLayoutParams(iparams);
        // Passes the food's bookmark photo file to displayPhoto, together with the name
        // bookmark/<id>.jpg.
        CameraObj.displayPhoto(food.getFileBookmark(), photo, "bookmark/" + String.valueOf(food.getId())+".jpg");

        RelativeLayout.LayoutParams editparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        editparams.addRule(RelativeLayout.CENTER_VERTICAL);
        editparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        editparams.setMargins(20,0,0,0);
        ImageView edit = new ImageView(getActivity());
        edit.setImageDrawable(getResources().getDrawable(R.drawable.btn_edit_photo));
        edit.setLayoutParams(editparams);
        edit.setVisibility(View.INVISIBLE);
        edit.setId(R.id.itemEdit);
        if (isGuestLogin()) {
            edit.setAlpha(0.3f);
        }
        // Edit opens the photo source dialog for this row's image view and food id; guest taps are
        // ignored.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isGuestLogin()) {
                    return;
                }
                openSelector(photo,food.getId());
            }
        });

        RelativeLayout.LayoutParams removeparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        removeparams.addRule(RelativeLayout.CENTER_VERTICAL);
        removeparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        removeparams.setMargins(0,0,20,0);
        ImageView remove = new ImageView(getActivity());
        remove.setImageDrawable(getResources().getDrawable(R.drawable.btn_bookmark_remove));
        remove.setLayoutParams(removeparams);
        remove.setVisibility(View.INVISIBLE);
        remove.setId(R.id.itemRemove);
        if (isGuestLogin()) {
            remove.setAlpha(0.3f);
        }
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isGuestLogin()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getResources().getString(R.string.alert_title));
                builder.setMessage(getActivity().getResources().getString(R.string.remove_favorite));
                builder.setNegativeButton(getActivity().getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Confirming removes the bookmark through updateFavorite. On success it rebuilds
                // the rows from the current mFood, which also clears the selection and the inputs.
                builder.setPositiveButton(getActivity().getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String foodIDstr = String.valueOf(food.getId());
                        if(updateFavorite(foodIDstr)){
                            updateList();
                        }
                    }
                });
                builder.create().show();
            }
        });

        RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        sparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        LinearLayout subLayout = new LinearLayout(getActivity());
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        subLayout.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
        subLayout.setAlpha(0.7f);
        subLayout.setLayoutParams(sparams);

        // Weights 75 and 25 split the bar between the name and the detail button.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.FILL_PARENT, 75);
        nameParams.gravity = Gravity.CENTER_VERTICAL;
        final TextView name = new TextView(getActivity());
        name.setPadding(10, 10, 10, 10);
        name.setLayoutParams(nameParams);
        name.setText(food.getName());
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
        name.setTextColor(getResources().getColor(android.R.color.white));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        name.setMarqueeRepeatLimit(-1);
        name.setFocusable(true);
        name.setFocusableInTouchMode(true);
        // The marquee starts five seconds after the row is built, when the text view is selected.
        // A single line with MARQUEE ellipsize and a repeat limit of -1 keeps scrolling.
        name.postDelayed(new Runnable() {
            @Override
            public void run() {
                name.setSelected(true);
            }

        }, 5000);
        subLayout.addView(name);

        LinearLayout.LayoutParams dparams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.FILL_PARENT, 25);
        dparams.gravity = Gravity.CENTER;
        TextView detail = new TextView(getActivity());
        detail.setPadding(10,10,10,10);
        detail.setGravity(Gravity.CENTER_HORIZONTAL);
        detail.setLayoutParams(dparams);
        detail.setText(getResources().getString(R.string.str_detail));
        detail.setBackgroundColor(getResources().getColor(R.color.lighter_grey));
        detail.setVisibility(View.GONE);
        detail.setId(R.id.itemDetail);
        // Detail opens the food's select page with food_id and from_page set.
        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChange.pageParams("food_id", String.valueOf(food.getId()));
                mChange.pageParams("from_page", String.valueOf(Constants.SECTION7_FRAGMENT));
                mChange.pageChange(Constants.SECTION1_FRAGMENT_SELECT, true);
            }
        });
        subLayout.addView(detail);


        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
        // The per-row overlay that highlightItem dims; layout.addView below adds it.
        RelativeLayout overlay = new RelativeLayout(getActivity());
        overlay.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
        overlay.setLayoutParams(overlayParams);
        overlay.setAlpha(0f);
        overlay.setId(R.id.itemOverlay);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                300);
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(params);
        layout.addView(photo);
        layout.addView(edit);
        layout.addView(remove);
        layout.addView(subLayout);
        // The overlay is added last so it draws above the photo and the bar when highlightItem
        // dims unselected rows to 0.5 alpha.
        layout.addView(overlay);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click first toggles the selection; initItem loads the unit and amounts only
                // when the row ends up selected.
                highlightItem(view);
                if(mOnView != null){
                    initItem(food.getId());
                }
            }
        });

        return layout;
    }

    private void highlightItem(View view){
        try{
            // Tapping the selected row again clears the selection. Every row hides its controls
            // and overlay, inputs and units are emptied, icons turn off, and add and update drop
            // to 0.5 alpha.
            if (view == mOnView){
                mOnView = null;
                for(View v : mList){
                    ImageView edit = (ImageView)v.findViewById(R.id.itemEdit);
                    ImageView remove = (ImageView)v.findViewById(R.id.itemRemove);
                    TextView detail = (TextView)v.findViewById(R.id.itemDetail);

                    RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.itemOverlay);
                    edit.setVisibility(View.INVISIBLE);
                    remove.setVisibility(View.INVISIBLE);
                    layout.setAlpha(0f);
                    detail.setVisibility(View.GONE);
                }

                // setText(null) empties each field. Its watcher then reads empty text as 0 and
                // sets the same off icon again.
                mBreakfastUnit.setText(null);
                mInputBreakfast.setText(null);
                mIconBreakfast.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_1_off));
                mLightBreakUnit.setText(null);
                mInputLightBreak.setText(null);
                mIconLightBreak.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_2_off));
                mLunchUnit.setText(null);
                mInputLunch.setText(null);
                mIconLunch.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_3_off));
                mTeaUnit.setText(null);
                mInputTea.setText(null);
                mIconTea.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_4_off));
                mDinnerUnit.setText(null);
                mInputDinner.setText(null);
                mIconDinner.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_5_off));
                mNightSnackUnit.setText(null);
                mInputNightSnack.setText(null);
                mIconNightSnack.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_6_off));

                mAdd.setAlpha(0.5f);
                mUpdate.setAlpha(0.5f);
            }else{
                // Tapping another row selects it, hides the controls of the rest and dims them
                // with their overlays. The buttons return to full alpha unless the login is a
                // guest.
                for(View v : mList){
                    ImageView edit = (ImageView)v.findViewById(R.id.itemEdit);
                    ImageView remove = (ImageView)v.findViewById(R.id.itemRemove);
                    TextView detail = (TextView)v.findViewById(R.id.itemDetail);

                    RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.itemOverlay);
                    if(v == view){
                        mOnView = view;
                        edit.setVisibility(View.VISIBLE);
                        remove.setVisibility(View.VISIBLE);
                        layout.setAlpha(0f);
                        detail.setVisibility(View.VISIBLE);
                    }else{
                        edit.setVisibility(View.INVISIBLE);
                        remove.setVisibility(View.INVISIBLE);
                        layout.setAlpha(0.5f);
                        detail.setVisibility(View.GONE);
                    }
                }

                if (!isGuestLogin()) {
                    mAdd.setAlpha(1f);
                    mUpdate.setAlpha(1f);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initItem(int foodId){
        // Finds the food in mFood and keeps it as mSelectedFood. Amounts and unit labels load only
        // when its display unit is not empty. An id missing from mFood leaves mSelectedFood as it
        // was.
        String unit = "";
        for (FoodObj food : mFood){
            if (food.getId() == foodId){
                unit = food.getDisplayUnit();
                mSelectedFood = food;
                break;
            }
        }

        if (!unit.isEmpty()){
            initRecord(mSelectedFood.getId());

            mBreakfastUnit.setText(unit);
            mLightBreakUnit.setText(unit);
            mLunchUnit.setText(unit);
            mTeaUnit.setText(unit);
            mDinnerUnit.setText(unit);
            mNightSnackUnit.setText(unit);
        }
    }

    private void initRecord(final int pId){
        // Asks the server with check_food_selection for this food's amounts on the shown date.
        // Keys a to f fill breakfast, light break, lunch, tea, dinner and night snack in that
        // order. A missing token, a non-network failure or a bad reply fills them from the local
        // record; a network error only shows the offline toast.
        if (!mLoginToken.isEmpty()) {
            try {
                // The shown date is parsed and reformatted, so text not in yyyy-MM-dd throws and
                // takes the local path.
                Date shownDate = mYMD.parse(mDateText.getText().toString());
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("action", "check_food_selection"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("food_id", String.valueOf(pId)));
                params.add(new BasicNameValuePair("record_dt", mYMD.format(shownDate)));

                new OnCallService(getActivity(), params, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean success, String result, String errorMsg) {
                        if(success){
                            try{
                                JSONObject json = new JSONObject(result);
                                mInputBreakfast.setText(json.getString("a"));
                                mInputLightBreak.setText(json.getString("b"));
                                mInputLunch.setText(json.getString("c"));
                                mInputTea.setText(json.getString("d"));
                                mInputDinner.setText(json.getString("e"));
                                mInputNightSnack.setText(json.getString("f"));
                            }catch (Exception e){
                                e.printStackTrace();
                                getDBRecord(pId);
                            }


                        }else{
                            if(errorMsg != null && errorMsg.contains("network error")){
                                MyCustomActivity act = (MyCustomActivity)mActivity;
                                act.showToastMsg(R.string.offline_msg);
                            }else{
                                getDBRecord(pId);
                            }
                        }
                    }
                }).execute();
            }catch (Exception e){
                e.printStackTrace();
                getDBRecord(pId);
            }
        }else{
            getDBRecord(pId);
        }
    }

    private void getDBRecord(int pId){
        // Fills the six inputs from the local record of the shown date, one checkSelection call
        // per meal letter. Any failure, an unparsable date included, leaves the fields as they
        // are.
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try{
            dataSource.open();

            Date shownDate = mYMD.parse(mDateText.getText().toString());
            RecordObj record = dataSource.getRecord(mLoginID,mYMD.format(shownDate));

            String id_str = String.valueOf(pId);
            mInputBreakfast.setText(record.checkSelection("a", id_str));
            mInputLightBreak.setText(record.checkSelection("b", id_str));
            mInputLunch.setText(record.checkSelection("c", id_str));
            mInputTea.setText(record.checkSelection("d", id_str));
            mInputDinner.setText(record.checkSelection("e", id_str));
            mInputNightSnack.setText(record.checkSelection("f", id_str));
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            dataSource.close();
        }
    }

    private Boolean updateRecord(){
        // Saves the six amounts of mSelectedFood for the shown date locally, then sends them.
        // Returns false for no selected food, unchanged amounts (no_modify toast), all-zero
        // amounts (no_data toast), no network (offline toast) or any exception.
        if (mSelectedFood != null){
            MySQLDataSource dataSource = new MySQLDataSource(getActivity());
            try {
                float a = formatInput(mInputBreakfast.getText().toString());
                float b = formatInput(mInputLightBreak.getText().toString());
                float c = formatInput(mInputLunch.getText().toString());
                float d = formatInput(mInputTea.getText().toString());
                float e = formatInput(mInputDinner.getText().toString());
                float f = formatInput(mInputNightSnack.getText().toString());

                // ymdhms stamps the update time; the create date below uses mYMD and so holds only
                // the day.
                SimpleDateFormat ymdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String record_date = "";
                try {
                    Date newDate = mYMD.parse(mDateText.getText().toString());
                    record_date = mYMD.format(newDate);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                String food_name = mSelectedFood.getName();
                String food_id = String.valueOf(mSelectedFood.getId());


                dataSource.open();
                RecordObj record = dataSource.getRecord(mLoginID, record_date);
                Boolean changes = false;

                // checkSelection returns text, which is parsed here; text that is not a number
                // throws and ends in the catch, giving false.
                float storedA = Float.parseFloat(record.checkSelection("a", food_id));
                float storedB = Float.parseFloat(record.checkSelection("b", food_id));
                float storedC = Float.parseFloat(record.checkSelection("c", food_id));
                float storedD = Float.parseFloat(record.checkSelection("d", food_id));
                float storedE = Float.parseFloat(record.checkSelection("e", food_id));
                float storedF = Float.parseFloat(record.checkSelection("f", food_id));

                // Any meal whose stored amount differs from the typed one counts as a change, for
                // example stored 0 and typed 1.5 for lunch.
                changes = (storedA != a) ? true : changes;
                changes = (storedB != b) ? true : changes;
                changes = (storedC != c) ? true : changes;
                changes = (storedD != d) ? true : changes;
                changes = (storedE != e) ? true : changes;
                changes = (storedF != f) ? true : changes;

                if(changes){
                    // This check comes after the change check, so changing saved amounts to all
                    // zero shows no_data and saves nothing.
                    if(a == 0f && b == 0f && c == 0f && d == 0f && e == 0f && f == 0f){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_no_data), Toast.LENGTH_LONG).show();
                        return false;
                    }

                    if (!checkNetworkConnection()) {
                        MyCustomActivity act = (MyCustomActivity)mActivity;
                        act.showToastMsg(R.string.offline_msg);
                        return false;
                    }

                    record.updateData("a", food_name, food_id,a, mSelectedFood.getDisplayUnit());
                    record.updateData("b", food_name, food_id,b, mSelectedFood.getDisplayUnit());
                    record.updateData("c", food_name, food_id,c, mSelectedFood.getDisplayUnit());
                    record.updateData("d", food_name, food_id,d, mSelectedFood.getDisplayUnit());
                    record.updateData("e", food_name, food_id,e, mSelectedFood.getDisplayUnit());
                    record.updateData("f", food_name, food_id,f, mSelectedFood.getDisplayUnit());
                    // The record is marked synced before it is saved; syncRecord then sends it to
                    // the server.
                    record.setNonSync(0);

                    // An id of 0 picks the overload that also takes the login id, and only then
                    // are the record and create dates set.
                    if(record.getId() == 0){
                        record.setRecordDate(record_date);
                        record.setCreateDate(mYMD.format(new Date()));
                        record.setUpdateDate(ymdhms.format(new Date()));
                        dataSource.updateRecord(mLoginID, record);
                    }else{
                        record.setUpdateDate(ymdhms.format(new Date()));
                        dataSource.updateRecord(record);
                    }

                    String selection = "";
                    selection += food_id +"_a@" + a + "!";
                    selection += food_id +"_b@" + b + "!";
                    selection += food_id +"_c@" + c + "!";
                    selection += food_id +"_d@" + d + "!";
                    selection += food_id +"_e@" + e + "!";
                    selection += food_id +"_f@" + f ;

                    syncRecord(record_date, selection);
                }else{
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_no_modify), Toast.LENGTH_LONG).show();
                    return false;
                }

                // True once the local save is done, while the server request may still be running.
                return  true;
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                dataSource.close();
            }
        }
        return false;
    }

    private void syncRecord(final String record_date, String selections){
        // Sends update_food_selection for the date and selection string; a success needs no
        // action. A network error shows the offline toast and any other failure the repeating
        // sync-fail toast. Without a token nothing is sent.
        if (!mLoginToken.isEmpty()) {
            try{
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("action", "update_food_selection"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("selection", selections));
                params.add(new BasicNameValuePair("record_dt", record_date));

                new OnCallService(getActivity(), params, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean success, String result, String errorMsg) {
                        if(errorMsg != null && errorMsg.contains("network error")){
                            MyCustomActivity act = (MyCustomActivity)mActivity;
                            act.showToastMsg(R.string.offline_msg);
                        }else{
                            if(!success){
                                SyncFailMsg();
                            }
                        }
                    }
                }).execute();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private Boolean updateFavorite(String foodId){
        // Checks the network before changing anything, returning false when offline. It then calls
        // updateBookmark on the in-memory list, stamps and saves it as synced, and sends
        // update_bookmark. An exception also gives false.
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            if (!checkNetworkConnection()) {
                MyCustomActivity act = (MyCustomActivity)mActivity;
                act.showToastMsg(R.string.offline_msg);
                return false;
            }

            mFavorite.updateBookmark(String.valueOf(foodId));
            mFavorite.setUpdateDate(dateFormat.format(new Date()));
            mFavorite.setNonSync(0);
            dataSource.updateBookmark(mFavorite);

            syncFavorite(foodId);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            dataSource.close();
        }
        return false;
    }

    private void syncFavorite(String bookmark){
        // Sends the food id with insert set to 0. The reply is used only to choose a failure
        // toast.
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("action", "update_bookmark"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("bookmark", bookmark));
                params.add(new BasicNameValuePair("insert", "0"));

                new OnCallService(getActivity(), params, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean success, String result, String errorMsg) {
                        if(errorMsg != null && errorMsg.contains("network error")){
                            MyCustomActivity act = (MyCustomActivity)mActivity;
                            act.showToastMsg(R.string.offline_msg);
                        }else{
                            if(!success){
                                SyncFailMsg();
                            }
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateCarbonRecord(){
        // Adds the selected food to the plan for the shown date. With a token the server must
        // accept insert_carbon_food before the local entry is written; without one the local entry
        // is written directly. A date that fails to parse is sent as an empty string.
        try{
            String record_date = "";
            try {
                Date newDate = mYMD.parse(mDateText.getText().toString());
                record_date = mYMD.format(newDate);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (!mLoginToken.isEmpty()) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("action", "insert_carbon_food"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("user_token", mLoginToken));
                params.add(new BasicNameValuePair("food_id", String.valueOf(mSelectedFood.getId())));
                params.add(new BasicNameValuePair("record_dt", record_date));

                final String finalRecord_date = record_date;
                final int foodId = mSelectedFood.getId();
                new OnCallService(getActivity(), params, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean success, String result, String errorMsg) {
                        if (success) {
                            // The food is the one sent, even if another was selected meanwhile.
                            updateCarbonRecord_local(finalRecord_date, foodId);
                        } else {
                            if (errorMsg != null && errorMsg.contains("network error")) {
                                MyCustomActivity act = (MyCustomActivity) mActivity;
                                act.showToastMsg(R.string.offline_msg);
                            }
                        }
                    }
                }).execute();
            }else {
                updateCarbonRecord_local(record_date, mSelectedFood.getId());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateCarbonRecord_local(String record_date,int food_id){

        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try{
            dataSource.open();
            CarbonObj planRecord = dataSource.getFoodRecord(mLoginID, food_id);
            if(planRecord.getId() == 0){
                planRecord.setLoginID(mLoginID);
                planRecord.setIntakeDate(record_date);
                planRecord.setFoodId(food_id);
                planRecord.setChosen(0);
                planRecord.setQuant("");
                planRecord.setCreateDate(mYMD.format(new Date()));
                planRecord.setUpdateDate(mYMD.format(new Date()));
                dataSource.syncCarbonRecord(mLoginID, planRecord);

                showPlanToast(R.string.plan_msg);
            }else{
                showPlanToast(R.string.plan_fail);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            dataSource.close();
        }
    }

    private void showPlanToast(int msgRes) {

        // Short toast with the given string resource, shown through the host activity.
        Toast toast = Toast.makeText(mActivity, getResources().getString(msgRes), Toast.LENGTH_SHORT);
        toast.show();

    }
    
    
    //Camera -----------------------------------------------------
    private ImageView mView;
    /**
     * mView is the image view and mViewID the food id of the photo target, both set before the
     * camera or gallery starts.
     */
    private int mViewID;
    /**
     * Pending capture file. A non-null value also tells onResume that a photo result has just been
     * handled.
     */
    private CameraObj mCamera;

    private void updateFoodPhoto(String path){

        // Points this login's image entry for the food at the new file path with a fresh
        // timestamp. When the lookup returns id 0, it sets the entry's login and food id first.
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try{
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            dataSource.open();

            // mViewID is overwritten with the id from preferences, and the image row is looked up
            // by login and that food id.
            mViewID = getPhotoId();
            FoodImageObj foodImage = dataSource.getFoodImage(mLoginID,mViewID);
            Log.d("checkphotoid", getPhotoId() + " / " + foodImage.getId());
            if(foodImage.getId() == 0){
                foodImage.setLoginID(mLoginID);
                foodImage.setFoodID(mViewID);
            }else{
                foodImage.getFile();
            }
            foodImage.setFile(path);
            foodImage.setUpdateDate(dateFormat.format(new Date()));
            dataSource.updateFoodImage(foodImage);

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            dataSource.close();
        }
    }

    private void takePhoto(ImageView view, int id){
        try{
            // Creates the capture file under the host's mFilePath and saves its path to
            // preferences before launching, so onActivityResult can find the file even without
            // mCamera. The camera then writes to that file through EXTRA_OUTPUT.
            String path = ((MyCustomActivity)getActivity()).mFilePath.getAbsolutePath();
            mCamera = new CameraObj(path);

            storePhotoFilePath(mCamera.getFile().getAbsolutePath());
            if (mCamera.getFile() != null){
                mView = view;
                mViewID = id;
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(mCamera.getFile()));
                startActivityForResult(intent, Constants.REQUEST_TAKE_PHOTO);

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showKeyboard() {
        // Toggles the soft keyboard with SHOW_FORCED so it opens for a field focused from code.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public boolean isGuestLogin() {
        // Compares the stored login id, ignoring case, with a fixed id. A match dims and disables
        // add, update, edit and remove.
        return mLoginID.equalsIgnoreCase("43164");
    }

    private float formatInput(String input){
        // Lenient parse used for every amount. "1.5" gives 1.5 and ".5" gives 0.5, while "" or
        // other unparsable text gives 0 instead of throwing.
        try{
            return Float.parseFloat(input);
        }catch (Exception e){
            return 0.0f;
        }
    }

    private void saveLibraryPhoto(String file){
        // Adds the file to this login's photo library table, with create and update time set to
        // now.
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try{
            dataSource.open();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            PhotoObj photo = new PhotoObj();
            photo.setFileName(file);
            photo.setCreateDate(dateFormat.format(new Date()));
            photo.setLastUpdate(dateFormat.format(new Date()));
            dataSource.createPhotoRecord(mLoginID, photo);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            dataSource.close();
        }

    }

    private void restorePhoto(ImageView view, int pId){
        // Has the database restore the food's image entry, then passes an empty path so
        // displayPhoto gets only the bookmark/<id>.jpg name.
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try{
            dataSource.open();
            dataSource.restoreFoodImage(mLoginID, pId);
            CameraObj.displayPhoto("", view, "bookmark/" + String.valueOf(pId)+".jpg");
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            dataSource.close();
        }
    }

    private void openSelector(final ImageView v, final int foodId){
        // Saves the food id to preferences first, because updateFoodPhoto reads it from there
        // after the activity result. The four list entries map by position to the switch cases, so
        // their order has to match.
        storePhotoId(foodId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.photo_source));

        final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1);
        listAdapter.add(getActivity().getResources().getString(R.string.photo_source1));
        listAdapter.add(getActivity().getResources().getString(R.string.photo_source2));
        listAdapter.add(getActivity().getResources().getString(R.string.photo_source3));
        listAdapter.add(getActivity().getResources().getString(R.string.photo_source4));

        builder.setNegativeButton(getActivity().getResources().getString(R.string.photo_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Position 0 is the camera, 1 the gallery, 2 the photo page with
                        // SELECT_PHOTO_FAVORITE and 3 the restore.
                        takePhoto(v, foodId);
                        break;
                    case 1:
                        // The gallery case sets the photo target itself, as takePhoto does for the
                        // camera.
                        mView = v;
                        mViewID = foodId;
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(photoPickerIntent, Constants.REQUEST_GALLERY_PHOTO);
                        break;
                    case 2:
                        mChange.pageParams("food_id", String.valueOf(foodId));
                        mChange.pageParams("action", "SELECT_PHOTO_FAVORITE");
                        mChange.pageChange(Constants.SECTION5_FRAGMENT, true);
                        break;
                    case 3:
                        restorePhoto(v, foodId);
                        break;
                }

            }
        });

        builder.create().show();
    }
    
    private Boolean copy(File src, File dst){

        // Copies src into dst through a 1 KB buffer, creating dst when needed. Returns false when
        // src is missing or any step throws, and true after both streams are closed.
        try {
            if (src.exists()){
                if (!dst.exists()){
                    dst.createNewFile();
                }

                InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                return true;
            }else {
                throw new Exception();
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    //Toast
    private void SyncFailMsg() {
        // Builds a custom toast with the offline_mode text in white on dark grey.
        toast = new Toast(mActivity);

        TextView text = new TextView(mActivity);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.DKGRAY);
        text.setTextSize(16);
        text.setPadding(25, 25, 25, 25);
        text.setText(mActivity.getResources().getString(R.string.offline_mode));

        // The second setGravity call replaces the first, so the toast sits 100 px above the
        // bottom.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setView(text);

        // The timer shows the toast again on each one-second tick and cancels it after five
        // seconds, keeping it visible for that time.
        timer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                toast.show();
            }
            public void onFinish() {
                toast.cancel();
            }
        }.start();
    }

    private Boolean checkNetworkConnection() {
        // True only when an active network exists and reports connected. Otherwise the thrown
        // exception is printed and the result is false.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            } else {
                throw new Exception("No Network Connection");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
