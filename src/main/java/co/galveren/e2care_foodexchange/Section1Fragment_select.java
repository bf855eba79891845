/*
 * Shows one food item picked from a list and lets the user log amounts of it for six meals on a
 * chosen date, convert between portion weight and carbohydrate, bookmark it, change its photo and
 * add it to a plan. onAttach reads login data from shared preferences, overrides them with
 * fragment arguments, then loads the food and bookmark rows from the local database; onCreateView
 * builds the form from that food object. On the usual resume path, onResume syncs with the server
 * and then fills the meal fields from the local record. Meal and bookmark saves are written
 * locally and then posted with the stored login token, while plan additions go to the server first
 * and are stored once it answers. Camera and gallery results return through onActivityResult,
 * which uses a photo path kept in preferences and sets mResult so onResume knows whether to show a
 * new photo.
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
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
 * The host activity must implement onPanelActionListener and onPageChangeListener, which onAttach
 * checks with casts that throw ClassCastException. Several methods also cast the host to
 * MyCustomActivity for toasts, page selection, the file folder and locale handling.
 */
public class Section1Fragment_select extends Fragment {
    private onPanelActionListener           mListener;
    private onPageChangeListener            mChange;

    private Activity                        mActivity;
    /**
     * Set just before the tips activity starts, so the next onResume skips the record reload once
     * and clears the flag.
     */
    private Boolean                         mTips = false;

    /**
     * Food row loaded in getData; onCreateView, the conversion math and every save read it, so it
     * must exist before the view is built.
     */
    private FoodObj                         mObj;
    private BookmarkObj                     mFavorite;
    private String                          mLoginID, mLoginToken, mTargetDate;
    /**
     * mResult keeps the last camera or gallery result code, so onResume shows a new photo only
     * after RESULT_OK.
     */
    private int                             mLoginGender, mFoodId, mPreviousPage, mResult;
    /**
     * Ordering and search text taken from the arguments and handed back to the page listener on
     * each resume when they are non-empty, so the list page can restore them.
     */
    private String                          mOrder = "", mSearch = "";
    private TextView                        mDateText;
    private EditText                        mInputBreakfast;
    private EditText                        mInputLightBreak;
    private EditText                        mInputLunch;
    private EditText                        mInputTea;
    private EditText                        mInputDinner;
    private EditText                        mInputNightSnack;
    private EditText                        mConvertQuantity;
    private EditText                        mConvertCarbohydrate;
    private ListView                        mListView;
    private ElementAdapter                  mAdapter;
    private ImageView                       mPhoto, mBookmark;
    /**
     * True when the current food is in the user's bookmark list; it picks the bookmark icon and
     * the insert flag passed to updateFavorite.
     */
    private Boolean                         mBookmarkIsOn;


    /* photo */
    private CameraObj                       mCamera;

    /* Date */
    private SimpleDateFormat                mDMY, mYMD;

    /**
     * Set to "1" in onPause; the reload branch of onResume leaves it at "0".
     */
    private String                          mPausedFlag;
    /**
     * Static, so every instance shares the countdown most recently started by SyncFailMsg.
     */
    static CountDownTimer                   timer;
    /**
     * Toast that the SyncFailMsg countdown shows on each tick; each call replaces it.
     */
    public Toast                            toast;


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            mPhoto.setImageBitmap(null);
            mAdapter.clear();
            mAdapter        = null;
            mCamera         = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Marks this page's entry, index 1, in the host's selection.
        MyCustomActivity activity = (MyCustomActivity)mActivity;
        activity.changeSelected(1);

        // Hands the list state from the arguments back to the listener so the previous page can
        // rebuild its ordering and search.
        if (!mOrder.isEmpty()) {
            mChange.restoreOrder(mOrder);
        }
        if (!mSearch.isEmpty()) {
            mChange.restoreSearch(mSearch);
        }

        /* show the photo just taken */
        if (mCamera != null && mResult == Activity.RESULT_OK) {
            CameraObj.displayPhoto(mCamera.getFile().getAbsolutePath(), mPhoto, "");
            mCamera = null;
        }
        else {
            if (mTips) {
                mTips = false;
            }
            else {
                // A food object with ID 0 sends the user back to mPreviousPage instead of loading
                // records.
                if (mObj.getId() == 0) {
                    Log.d("checkcheck", "interal back from select");
                    mChange.pageChange(mPreviousPage, true);
                } else {
                    // When offline, only the toast is shown; the meal fields and the conversion
                    // keep their current text.
                    if (!checkNetworkConnection()) {
                        activity.showToastMsg(R.string.offline_msg);
                    } else {
                        // When a login token exists, initRecord starts an asynchronous sync, and
                        // the conversion below runs at once without waiting for it.
                        initRecord();
                        if (mPausedFlag == "1") {
                            mPausedFlag = "0";
                        } else {
                            mPausedFlag = "0";
                        }

                        // Recomputes the carbohydrate field and the nutrient list from the current
                        // quantity text. On this path the list adapter is created for the first
                        // time, because onCreateView never calls calculateElement.
                        float value = calculateElement(formatInput(mConvertQuantity.getText().toString()), "quantity");
                        mConvertCarbohydrate.setText(String.format(Locale.US, "%.2f", value));
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recorded on every pause, before the fragment can be stopped.
        mPausedFlag = "1";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Used by all six meal fields: at most four characters, plus the DecimalInputFilter(1)
        // rule.
        InputFilter [] filters = {new InputFilter.LengthFilter(4), new DecimalInputFilter(1)};

        /* Inflate the layout for this fragment */
        final View rootView                             = inflater.inflate(R.layout.fragment_section1_fragment_select, container, false);
        final ImageView             btnPanelLeft        = (ImageView)   rootView.findViewById(R.id.btn_panel_left);
        final ImageView             btnPanelRight       = (ImageView)   rootView.findViewById(R.id.btn_panel_right);
        final RelativeLayout        backBtn             = (RelativeLayout) rootView.findViewById(R.id.backBtn);
        final TextView              desc;
        final TextView              ref;
        final ImageView             iconBreakfast;
        final ImageView             iconLightbreak;
        final ImageView             iconLunch;
        final ImageView             iconTea;
        final ImageView             iconDinner;
        final ImageView             iconNightsnack;
        final ImageView             btnEdit;
        final Button                btnUpdate;
        final TextView              tvAddPlan;

        // Both panel arrows only forward the tap to the host's panel listener.
        btnPanelLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onLeftPanelClicked();
            }
        });
        btnPanelRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onRightPanelClicked();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is decided by the page listener, not here.
                mChange.backBtnClick();
            }
        });


        mDateText = (TextView) rootView.findViewById(R.id.date_input);
        mDateText.setText(mTargetDate);

        // The date text and the calendar icon both start the date picker with request code 1,
        // which onActivityResult turns into a new field value and a saved target_date.
        mDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent datePicker = new Intent(getActivity(), DatePickerActivity.class);
                startActivityForResult(datePicker, 1);
            }
        });
        final ImageView btnCalendar = (ImageView) rootView.findViewById(R.id.btn_calendar);
        btnCalendar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent datePicker = new Intent(getActivity(), DatePickerActivity.class);
                startActivityForResult(datePicker, 1);
            }
        });


        // The photo comes from mObj's bookmark file, with a fallback name built from the food ID;
        // for example, ID 12 gives "bookmark/12.jpg".
        mPhoto = (ImageView) rootView.findViewById(R.id.photo);

        /* Library photo */
        CameraObj.displayPhoto(mObj.getFileBookmark(), mPhoto, "bookmark/" +String.valueOf(mObj.getId()) + ".jpg");

        /* Display name and reference */
        desc = (TextView)rootView.findViewById(R.id.food_desc);
        desc.setText(mObj.getName());
        // The name label is marked selected five seconds after the view is built; the reference
        // label below gets the same delayed call.
        desc.postDelayed(new Runnable() {
            @Override
            public void run() {
                desc.setSelected(true);
            }
        }, 5000);

        ref = (TextView)rootView.findViewById(R.id.food_ref);
        ref.postDelayed(new Runnable() {
            @Override
            public void run() {
                ref.setSelected(true);
            }
        }, 5000);
        // The text is set after the delayed call is posted, and the call still runs five seconds
        // later on this text.
        ref.setText(mObj.getReference());

        /* Display editing fields related to the item */
        String unit = mObj.getDisplayUnit();
        ((TextView)rootView.findViewById(R.id.unit_breakfast)).setText(unit);
        ((TextView)rootView.findViewById(R.id.unit_lightbreak)).setText(unit);
        ((TextView)rootView.findViewById(R.id.unit_lunch)).setText(unit);
        ((TextView)rootView.findViewById(R.id.unit_tea)).setText(unit);
        ((TextView)rootView.findViewById(R.id.unit_dinner)).setText(unit);
        ((TextView)rootView.findViewById(R.id.unit_nightsnack)).setText(unit);

        // Each meal block follows one pattern. The second setFilters call replaces the one-filter
        // array, so the field ends with the shared length and decimal filters. Tapping the meal
        // icon focuses the field and forces the soft keyboard up. After each text change the icon
        // switches between its on and off drawable.
        mInputBreakfast = (EditText) rootView.findViewById(R.id.input_breakfast);
        mInputBreakfast.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        mInputBreakfast.setFilters(filters);
        iconBreakfast = (ImageView) rootView.findViewById(R.id.icon_breakfast);
        iconBreakfast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputBreakfast.requestFocus();
                showKeyboard();
            }
        });
        mInputBreakfast.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text that is empty or does not parse counts as 0 through formatInput, so "" or
                // "." shows meal_icon_1_off, while "1.5" shows meal_icon_1.
                float value = formatInput(mInputBreakfast.getText().toString());
                if (value == 0f) iconBreakfast.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_1_off));
                else             iconBreakfast.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_1));
            }
        });

        // Light break follows the breakfast pattern with the meal_icon_2 pair; getDBRecord and
        // updateRecord use key b for it.
        mInputLightBreak = (EditText) rootView.findViewById(R.id.input_lightbreak);
        mInputLightBreak.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        mInputLightBreak.setFilters(filters);
        iconLightbreak = (ImageView) rootView.findViewById(R.id.icon_lightbreak);
        iconLightbreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputLightBreak.requestFocus();
                showKeyboard();
            }
        });
        mInputLightBreak.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                float value = formatInput(mInputLightBreak.getText().toString());
                if (value == 0f) iconLightbreak.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_2_off));
                else             iconLightbreak.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_2));
            }
        });

        // Lunch follows the same pattern with the meal_icon_3 pair and key c.
        mInputLunch = (EditText) rootView.findViewById(R.id.input_lunch);
        mInputLunch.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        mInputLunch.setFilters(filters);
        iconLunch = (ImageView) rootView.findViewById(R.id.icon_lunch);
        iconLunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputLunch.requestFocus();
                showKeyboard();
            }
        });
        mInputLunch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                float value = formatInput(mInputLunch.getText().toString());
                if (value == 0f) iconLunch.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_3_off));
                else             iconLunch.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_3));
            }
        });

        // Tea follows the same pattern with the meal_icon_4 pair and key d.
        mInputTea = (EditText) rootView.findViewById(R.id.input_tea);
        mInputTea.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        mInputTea.setFilters(filters);
        iconTea = (ImageView) rootView.findViewById(R.id.icon_tea);
        iconTea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputTea.requestFocus();
                showKeyboard();
            }
        });
        mInputTea.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                float value = formatInput(mInputTea.getText().toString());
                if (value == 0f) iconTea.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_4_off));
                else             iconTea.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_4));
            }
        });

        // Dinner follows the same pattern with the meal_icon_5 pair and key e.
        mInputDinner = (EditText) rootView.findViewById(R.id.input_dinner);
        mInputDinner.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        mInputDinner.setFilters(filters);
        iconDinner = (ImageView) rootView.findViewById(R.id.icon_dinner);
        iconDinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputDinner.requestFocus();
                showKeyboard();
            }
        });
        mInputDinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                float value = formatInput(mInputDinner.getText().toString());
                if (value == 0f) iconDinner.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_5_off));
                else             iconDinner.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_5));
            }
        });

        // Night snack follows the same pattern with the meal_icon_6 pair and key f.
        mInputNightSnack = (EditText) rootView.findViewById(R.id.input_nightsnack);
        mInputNightSnack.setFilters(new InputFilter[]{new DecimalInputFilter(1)});
        mInputNightSnack.setFilters(filters);
        iconNightsnack = (ImageView) rootView.findViewById(R.id.icon_nightsnack);
        iconNightsnack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputNightSnack.requestFocus();
                showKeyboard();
            }
        });
        mInputNightSnack.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                float value = formatInput(mInputNightSnack.getText().toString());
                if (value == 0f) iconNightsnack.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_6_off));
                else             iconNightsnack.setImageDrawable(getResources().getDrawable(R.drawable.meal_icon_6));
            }
        });

        btnEdit = (ImageView) rootView.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // For a guest login the click is received but ignored; the guest block at the end
                // of this method only dims the button.
                if (isGuestLogin()) return;
                openSelector();
            }
        });

        /* Favorite button */
        mBookmark = (ImageView) rootView.findViewById(R.id.btn_favorite);
        updateBookmarkIcon();
        mBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGuestLogin()) return;
                // Sends 1 when the food is not yet bookmarked and 0 when it is. The icon and the
                // saved toast change only when updateFavorite returns true, so an offline attempt
                // leaves the icon unchanged.
                if (updateFavorite(!mBookmarkIsOn ? 1 : 0)) {
                    updateBookmarkIcon();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.bookmarkSaved), Toast.LENGTH_LONG).show();
                }
            }
        });

        /* Record updating button */
        btnUpdate = (Button) rootView.findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isGuestLogin()) return;
                // After a successful save the listener gets food_id and a from_page of
                // SECTION3_FRAGMENT, then switches to SECTION2_FRAGMENT. An all-zero form, no
                // network or an exception keeps the user on this page.
                if (updateRecord()) {
                    mChange.pageParams("food_id", String.valueOf(mFoodId));
                    mChange.pageParams("from_page", String.valueOf(Constants.SECTION3_FRAGMENT));
                    mChange.pageChange(Constants.SECTION2_FRAGMENT, true);
                }
            }
        });

        tvAddPlan = (TextView) rootView.findViewById(R.id.btn_addPlan);
        tvAddPlan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isGuestLogin()) return;
                // Adds the food to the plan for the date in the date field; the result is reported
                // by toast, and the page stays.
                updateCarbonRecord();
            }
        });

        /* Weight conversion */
        TextView convertUnit = (TextView)   rootView.findViewById(R.id.convert_quantity_unit);
        convertUnit.setText(unit);


        // Used by both conversion fields: a length limit of 7 together with NumberInputFilter(6,
        // 2).
        InputFilter[] convertFilters = new InputFilter[]{new InputFilter.LengthFilter(7), new NumberInputFilter(6, 2) };

        mConvertQuantity = (EditText) rootView.findViewById(R.id.convert_quantity);
        mConvertQuantity.setFilters(convertFilters);
        // This setText fires the watcher below, but the field has no focus yet, so the watcher
        // does not touch mConvertCarbohydrate, which is still unassigned at this point.
        mConvertQuantity.setText(String.valueOf(mObj.getQuantity()));
        mConvertQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The focus check keeps the two watchers from feeding each other. Only the field
                // being typed in drives the other, and the programmatic setText that follows is
                // ignored by the other field's watcher because that field lacks focus.
                if (mConvertQuantity.hasFocus()) {
                    float value = calculateElement(formatInput(mConvertQuantity.getText().toString()), "quantity");
                    mConvertCarbohydrate.setText(String.format(Locale.US, "%.2f", value));
                }
            }
        });

        mConvertCarbohydrate = (EditText) rootView.findViewById(R.id.convert_carbohydrate);
        mConvertCarbohydrate.setFilters(convertFilters);
        // This starts with the food's quantity, not a carbohydrate figure; the reload path of
        // onResume replaces it with the computed value.
        mConvertCarbohydrate.setText(String.valueOf(mObj.getQuantity()));
        mConvertCarbohydrate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mConvertCarbohydrate.hasFocus()) {
                    // Converts carbohydrate back to a quantity. For example, 0.75 with
                    // carbohydrate "15", ratio "1" and food quantity 100 gives 0.75×10×100/15/1 =
                    // 50.00.
                    float value = calculateElement(formatInput(mConvertCarbohydrate.getText().toString()), "carbohydrate");
                    mConvertQuantity.setText(String.format(Locale.US, "%.2f", value));
                }
            }
        });



        // Filled only by calculateElement, which creates its adapter lazily.
        mListView = (ListView) rootView.findViewById(R.id.elements_list);

        final ImageView btnExamples = (ImageView) rootView.findViewById(R.id.btn_example);
        btnExamples.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must be set before the tips activity opens, so the onResume that follows its
                // close skips the reload.
                mTips = true;
                Intent intent = new Intent(getActivity(), Section1Fragment_Tips.class);
                startActivity(intent);
            }
        });

        /* guest mode */
        if (isGuestLogin()) {
            // Guest mode only dims these four controls; each of their click handlers checks
            // isGuestLogin itself.
            btnEdit.setAlpha(0.3f);
            mBookmark.setAlpha(0.3f);
            btnUpdate.setAlpha(0.3f);
            tvAddPlan.setAlpha(0.3f);
        }

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // super.onAttach has already run, so getActivity() in getPreference returns this activity.
        mActivity       = activity;
        mBookmarkIsOn   = false;

        // mYMD is the format for the date field, the target_date preference and every record
        // lookup by date.
        mDMY            = new SimpleDateFormat("dd-MM-yyyy", java.util.Locale.getDefault());
        mYMD            = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());

        // The order matters: preferences supply defaults, getParams overrides them from the
        // arguments and saves them back, and getData then loads the food for the final mFoodId.
        getPreference();
        getParams();
        getData();

        // Needs mFavorite from getData; the bookmark check uses the food ID as a string.
        mBookmarkIsOn = mFavorite.checkBookmark(String.valueOf(mFoodId));


        /* This makes sure that the container activity has implemented
         * the callback interface. If not, it throws an exception
         */
        try {
            // The host is stored as both listeners; a host missing either interface fails here at
            // attach time, not later on a click.
            mListener = (onPanelActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }
        /* This makes sure that the container activity has implemented
         * the callback interface. If not, it throws an exception
         */
        try {
            mChange = (onPageChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        /* date */
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Parsing and reformatting with yyyy-MM-dd rejects a malformed date before it
                    // reaches the field or the preference; a failure is printed, and both are left
                    // unchanged.
                    String date = intent.getStringExtra("date");
                    final Date d = mYMD.parse(date);
                    mDateText.setText(mYMD.format(d));
                    // Saved as target_date, so the next attach opens on this date through
                    // getPreference.
                    updatePreference(mYMD.format(d));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
       /* take photo */
        else if (requestCode == Constants.REQUEST_TAKE_PHOTO) {
            // Stored for onResume, which runs after this callback and shows the photo only when
            // the code is RESULT_OK.
            mResult = resultCode;
            if (resultCode == Activity.RESULT_OK) {
                /* restore the camera file from the stored path */
                if (mCamera == null) {
                    // Rebuilt from the saved path when this instance lost mCamera while the camera
                    // app was in front.
                    mCamera = new CameraObj("");
                    mCamera.updateFile(getPhotoFilePath());
                }

                /* rewrite the captured file */
                if (mCamera.rewrite()) {
                    Log.d("mCamera path", "" + mCamera.getFile().getAbsolutePath());
                    updateFoodPhoto(mCamera.getFile().getAbsolutePath());
                    /* save in the library */
                    saveLibraryPhoto(mCamera.getFile().getAbsolutePath());
                }
            }
        }
        /* gallery */
        else if (requestCode == Constants.REQUEST_GALLERY_PHOTO) {
            mResult = resultCode;
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    Uri uri = intent.getData();
                    // Reads the file path behind the picked content URI from the DATA column, then
                    // copies that file into a new CameraObj file under the host's mFilePath, so
                    // the food refers to its own copy.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();
                    try {
                        File source = new File(picturePath);

                        MyCustomActivity activity = (MyCustomActivity) getActivity();
                        String absolutePath = activity.mFilePath.getAbsolutePath();

                        mCamera = new CameraObj(absolutePath);
                        // Image row and library entry are written only when the copy succeeds; a
                        // failed copy leaves mCamera set for onResume to display.
                        if (copy(source, mCamera.getFile())) {
                            updateFoodPhoto(mCamera.getFile().getAbsolutePath());
                            /* save in the library */
                            saveLibraryPhoto(mCamera.getFile().getAbsolutePath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        /* keep default locale settings */
        ((MyCustomActivity)getActivity()).keepLocale();
    }






    /**
     * Defaults are login "0", previous page 900, today as target date,
     * food id 0 and gender -1.
     */
    private void getPreference() {
        // Shares the "user_data" preference file with savePreference, updatePreference and the
        // photo path helpers.
        SharedPreferences preferences   = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        mLoginID                        = preferences.getString("loginID", "0");
        mLoginToken                     = preferences.getString("loginToken", "");
        mPreviousPage                   = preferences.getInt("from_page", Constants.SECTION0_FRAGMENT);
        mTargetDate                     = preferences.getString("target_date", mYMD.format(new Date()));
        mFoodId                         = preferences.getInt ("food_id", 0);
        mLoginGender                    = preferences.getInt ("loginGender", -1);
    }

    /**
     * Saves the page and food taken from the arguments, so a later attach without arguments
     * reopens the same food.
     */
    private void savePreference() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putInt("from_page", mPreviousPage);
        editor.putInt("food_id", mFoodId);
        editor.apply();
    }

    /**
     * Only the target date is written; other preference keys are left untouched.
     */
    private void updatePreference(String date) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putString("target_date", date);
        editor.apply();
    }

    /**
     * Argument values arrive as strings. A non-numeric from_page or food_id throws
     * NumberFormatException, which is caught after any earlier assignments, and savePreference is
     * then skipped.
     */
    private void getParams() {
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // A missing key falls back to SECTION0_FRAGMENT, the same default getPreference
                // uses.
                mPreviousPage   = Integer.valueOf(bundle.getString("from_page", String.valueOf(Constants.SECTION0_FRAGMENT)));
                /* record item ID */
                mFoodId         = Integer.valueOf(bundle.getString("food_id", "0"));
                /* sorting condition */
                mOrder          = bundle.getString("ordering", "");
                mSearch         = bundle.getString("food_name", "");

                /* record it */
                savePreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* retrieve food information */
    private void getData() {
        // Food and bookmark rows are read for the stored login ID. If opening or reading fails,
        // mObj and mFavorite keep their earlier values, which are null on a first attach.
        MySQLDataSource database = new MySQLDataSource(getActivity());
        try {
            database.open();
            mObj = database.getFoodRecord(mFoodId, mLoginID);
            mFavorite = database.getFavorite(mLoginID);
            /* Release the database */
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
            /* Release the database */
            database.close();
        }
    }

    /* converts between quantity and carbohydrate and returns the converted value */
    private Float calculateElement(float value, String from) {

        // Both amounts start at 0, so a failed formula leaves 0 for the list and for the returned
        // value.
        Float carbohydrate = 0f;
        Float quantity = 0f;
        List<ElementObj> arrayList = new ArrayList<ElementObj>();
        float ratio = 0f;

        // A ratio that does not parse becomes 0 for the nutrient list, which makes every listed
        // amount 0.00.
        try {
            ratio = Float.parseFloat(mObj.getRatio());
        } catch (Exception ex) {
            ratio = 0f;
        }

        int weight = mObj.getQuantity();

        try {
            // From quantity: carbohydrate × quantity × ratio / 10 / food quantity. For example,
            // carbohydrate "15", ratio "1", food quantity 100 and input 50 give 15×50×1/10/100 =
            // 0.75; the other branch inverts this. A parse error resets both to 0. A zero divisor
            // divides a float by zero, which gives infinity or NaN instead of an exception.
            if (from.equalsIgnoreCase("quantity")) {
                quantity = value;
                carbohydrate = Float.parseFloat(mObj.getCarbohydrate()) * quantity * Float.parseFloat(mObj.getRatio()) / 10 / mObj.getQuantity();
            } else {
                carbohydrate = value;
                quantity = carbohydrate * 10 * mObj.getQuantity() / Float.parseFloat(mObj.getCarbohydrate()) / Float.parseFloat(mObj.getRatio());
            }
        } catch (Exception ex) {
            carbohydrate = 0f;
            quantity = 0f;
        }

        // The list always uses the quantity side, so typing in either field refreshes it. It has
        // five rows in a fixed order: carbohydrate, sugar, fiber, fat and calorie.
        arrayList.add(setupElement(R.string.str_elm_carbohydrate,   ratio, mObj.getCarbohydrate(),      weight, quantity, R.string.str_unit_carbohydrate));
        arrayList.add(setupElement(R.string.str_elm_sugar,          ratio, mObj.getSugar(),             weight, quantity, R.string.str_unit_sugar));
        arrayList.add(setupElement(R.string.str_elm_fiber,          ratio, mObj.getDietaryFiber(),      weight, quantity, R.string.str_unit_fiber));
        arrayList.add(setupElement(R.string.str_elm_fat,            ratio, mObj.getFat(),               weight, quantity, R.string.str_unit_fat));
        arrayList.add(setupElement(R.string.str_elm_calorie,        ratio, mObj.getCalorie(),           weight, quantity, R.string.str_unit_calorie));

        // An existing adapter is refilled in place; otherwise one is created and bound to
        // mListView, which must already be inflated.
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.addAll(arrayList);
            mAdapter.notifyDataSetChanged();
        }
        else {
            mAdapter = new ElementAdapter(getActivity(), arrayList);
            mListView.setAdapter(mAdapter);
        }
        // Returns the side the user did not type: carbohydrate for the quantity field, quantity
        // for the carbohydrate field.
        return from.equalsIgnoreCase("quantity") ? carbohydrate : quantity;
    }

    private ElementObj setupElement(int id, float ratio, String value, int weight, float quantity, int unit) {
        // Scales a per-food amount to the chosen quantity, rounded to two decimals: round(amount ×
        // quantity × ratio × 100 / weight) / 100. For example, amount "4", quantity 50, ratio 1
        // and weight 100 give round(200) / 100 = 2.00. Text that does not parse keeps the raw
        // string as the label and 0 as the value.
        ElementObj element = new ElementObj();
        element.setIcon(0);
        element.setName(getResources().getString(id));
        try {
            /* format as 00.00 */
            float amount = Float.parseFloat(value);
            float plot = Math.round(amount * quantity * ratio * 100 / weight) / 100f;
            element.setValue(plot);
            // This String.format uses the device's default locale, unlike the Locale.US calls for
            // the conversion fields, so the decimal separator follows the device.
            element.setQuantity(String.format("%.2f", plot) + getResources().getString(unit));
        }
        catch (Exception ex) {
            element.setValue(0f);
            element.setQuantity(value);
        }
        return element;
    }


    private void initRecord() {
        // With no login token there is nothing to sync, so the fields are filled directly from the
        // local database.
        if (!mLoginToken.isEmpty()) {
            try {
                // Unsynced local bookmarks and records are sent with the sync request; the reply
                // carries the server copies, which overwrite the local rows.
                String content = getNonSyncData();
                List<NameValuePair> param = new ArrayList<>();
                param.add(new BasicNameValuePair("action", "sync"));
                param.add(new BasicNameValuePair("user_id", mLoginID));
                param.add(new BasicNameValuePair("user_token", mLoginToken));
                param.add(new BasicNameValuePair("data", content));
                new OnCallService(getActivity(), param, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean completed, String response, String description) {
                        // Every other completed or failed path ends in getDBRecord, so the meal
                        // inputs are reloaded from the local database after the sync attempt while
                        // the page still has its view.
                        if (completed) {
                            // Opens the database with the activity saved in onAttach as the
                            // context.
                            MySQLDataSource database = new MySQLDataSource(mActivity);
                            try {
                                database.open();
                                JSONObject json = new JSONObject(response);

                                /* insert bookmark data */
                                if (json.has("bookmark")) {
                                    // The server bookmark list replaces the local one and is
                                    // marked synced. ID 0 means no local row exists yet, so the
                                    // insert path keyed by login is used.
                                    JSONObject bookmark = json.getJSONObject("bookmark");

                                    BookmarkObj record = database.getFavorite(mLoginID);
                                    record.clearBookmark();
                                    record.setBookmark(bookmark.getString("bookmark_list"));
                                    record.setUpdateDate(bookmark.getString("last_update"));
                                    record.setNonSync(0);

                                    if (record.getId() == 0) database.updateBookmark(mLoginID, record);
                                    else database.updateBookmark(record);
                                }

                                /* insert record data */
                                if (json.has("record")) {
                                    // Each server record is merged into the local row for its
                                    // record date. A new row takes the insert path keyed by login,
                                    // and an existing one is updated in place.
                                    JSONArray array = json.getJSONArray("record");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject row = array.getJSONObject(i);
                                        String date = row.getString("record_dt");
                                        // A bad weight or missing key throws, which ends the loop.
                                        // Rows already written stay, and the finally block still
                                        // closes the database and reloads the fields.
                                        float weight = Float.parseFloat(row.getString("weight"));

                                        RecordObj record = database.getRecord(mLoginID, date);
                                        record.setWeight(weight);
                                        record.setIsKg(row.getInt("is_kg"));
                                        record.syncSelection(row.getString("selection"));
                                        record.setCreateDate(row.getString("create_dt"));
                                        record.setUpdateDate(row.getString("update_dt"));
                                        record.setRecordDate(row.getString("record_dt"));
                                        record.setNonSync(0);
                                        // The gender comes from preferences, not from the server
                                        // row.
                                        record.setGender(mLoginGender);

                                        if (record.getId() == 0)
                                            database.syncRecord(mLoginID, record);
                                        else
                                            database.syncRecord(record);
                                    }
                                }

                                /* insert plan data */
                                database.clearCarbonRecord(mLoginID);
                                // The local plan rows were cleared just above, even when the reply
                                // has no plan key, so the server list replaces them completely.
                                if (json.has("plan")) {
                                    JSONArray array = json.getJSONArray("plan");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject row = array.getJSONObject(i);
                                        String intakeDate = row.getString("intake_date");
                                        int foodId = row.getInt("food_id");
                                        int chosen = row.getInt("is_chosen");
                                        float quant = Float.parseFloat(row.getString("quant"));
                                        String createAt = row.getString("created_at");
                                        String updateAt = row.getString("updated_at");


                                        // Plan rows are looked up by login and food ID. ID 0 means
                                        // a new row and takes the insert path.
                                        CarbonObj record = database.getFoodRecord(mLoginID, foodId);
                                        record.setLoginID(mLoginID);
                                        record.setIntakeDate(intakeDate);
                                        record.setFoodId(foodId);
                                        record.setChosen(chosen);
                                        // The quantity is stored as the text of the parsed float;
                                        // for example, "2" becomes "2.0".
                                        record.setQuant(String.valueOf(quant));
                                        record.setCreateDate(createAt);
                                        record.setUpdateDate(updateAt);

                                        if (record.getId() == 0) {
                                            database.syncCarbonRecord(mLoginID, record);
                                        } else {
                                            database.syncCarbonRecord(record);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                /* Release the database */
                                database.close();
                                /* reset, unless the page has lost its view meanwhile */
                                if (getView() != null) getDBRecord();
                            }
                        } else {
                            // A network-error description only shows the offline toast and leaves
                            // the fields as they are. Other failures reload from the database when
                            // the view still exists.
                            if (description != null && description.contains("network error")) {
                                MyCustomActivity activity = (MyCustomActivity) mActivity;
                                activity.showToastMsg(R.string.offline_msg);
                            } else if (getView() != null) {
                                /* reset */
                                getDBRecord();
                            }
                        }
                    }
                }).execute();
            } catch (Exception e) {
                // An exception while building or starting the call falls back to the local reload,
                // without the getView() check used inside the callback.
                e.printStackTrace();
                /* reset */
                getDBRecord();
            }
        } else {
            /* reset */
            getDBRecord();
        }
    }

    /**
     * Builds the sync payload as a JSON-shaped string by concatenation. Each pass of the bookmark
     * loop overwrites bEncoded, so only the last bookmark in the list is sent. With one bookmark
     * and one record the result is [{"bookmarks": [{...}], "records": [{...}]}]; with neither, or
     * on any exception, it is an empty string.
     */
    private String getNonSyncData() {
        MySQLDataSource database = new MySQLDataSource(mActivity);
        try {
            database.open();
            /* get list of record data and shape data to the JSON format */
            List<BookmarkObj> bookmarks = database.getNonSyncBookmark(mLoginID);
            List<RecordObj> records = database.getNonSyncRecord(mLoginID);

            String bEncoded = "";
            for (BookmarkObj bookmark : bookmarks) {
                bEncoded = "\"bookmarks\": [{\"bookmark_list\": \"" + bookmark.getBookmark() + "\", \"last_update\": \"" + bookmark.getUpdateDate() + "\"}]";
            }

            String rEncoded = "";
            if (records.size() > 0) {
                rEncoded = "\"records\": [";
                int count = 0;
                for (RecordObj record : records) {
                    // A comma goes before every record after the first, so two records give
                    // [{...}, {...}].
                    if (count > 0) rEncoded += ", ";
                    rEncoded += "{" +
                            "\"today_weight\": \"" + record.getWeight() + "\", " +
                            "\"is_kg\": \"" + record.getIsKg() + "\", " +
                            "\"food_selection\": \"" + record.getSelection() + "\", " +
                            "\"create_date\": \"" + record.getCreateDate() + "\", " +
                            "\"record_date\": \"" + record.getRecordDate() + "\", " +
                            "\"last_date\": \"" + record.getUpdateDate() + "\"" +
                            "}";
                    count++;
                }
                rEncoded += "]";
            }

            String content = "";
            if (!bEncoded.isEmpty()) content += bEncoded;
            if (!rEncoded.isEmpty()) content += (content.isEmpty() ? "" : ", ") + rEncoded;
            // Only a non-empty body is wrapped in [{...}], so "no data" stays an empty string
            // rather than an empty array.
            content = content.isEmpty() ? "" : "[{" + content + "}]";
            return content;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            /* Release the database */
            database.close();
        }
    }

    /**
     * Loads the record for the date shown in the date field and writes this food's amount for meal
     * keys a to f into the six inputs. Each setText fires that meal's watcher, so the icons
     * follow. A date that fails to parse stops the method before any field changes.
     */
    private void getDBRecord() {
        MySQLDataSource database = new MySQLDataSource(getActivity());
        try {
            database.open();

            final Date d = mYMD.parse(mDateText.getText().toString());
            RecordObj record = database.getRecord(mLoginID, mYMD.format(d));

            // Selections are matched by the food's own ID from mObj, not by mFoodId.
            String id = String.valueOf(mObj.getId());
            mInputBreakfast.setText(record.checkSelection("a", id));
            mInputLightBreak.setText(record.checkSelection("b", id));
            mInputLunch.setText(record.checkSelection("c", id));
            mInputTea.setText(record.checkSelection("d", id));
            mInputDinner.setText(record.checkSelection("e", id));
            mInputNightSnack.setText(record.checkSelection("f", id));

            /* Release the database */
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
            /* Release the database */
            database.close();
        }
    }

    /**
     * Keeps one image row per login and food. ID 0 means none exists, so the login and food IDs
     * are filled in before the write. In both cases the path and a yyyy-MM-dd HH:mm:ss timestamp
     * are replaced, and updateFoodImage stores the row.
     */
    private void updateFoodPhoto(String path) {
        MySQLDataSource database = new MySQLDataSource(getActivity());
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            database.open();
            FoodImageObj record = database.getFoodImage(mLoginID, mFoodId);
            if (record.getId() == 0) {
                /* initialize */
                record.setLoginID(mLoginID);
                record.setFoodID(mFoodId);
            }
            else {
                record.getFile();
            }
            /* update path and last update time */
            record.setFile(path);
            record.setUpdateDate(sdf.format(new Date()));
            /* insert or update */
            database.updateFoodImage(record);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            /* Release the database */
            database.close();
        }
    }

    private Boolean updateRecord() {
        // Returns true only after the local record is saved and the server post has started; the
        // server's answer does not change the result.
        Boolean result = false;

        MySQLDataSource database = new MySQLDataSource(getActivity());
        try {
            float countBreakfast    = formatInput(mInputBreakfast.getText().toString());
            float countLightBreak   = formatInput(mInputLightBreak.getText().toString());
            float countLunch        = formatInput(mInputLunch.getText().toString());
            float countTea          = formatInput(mInputTea.getText().toString());
            float countDinner       = formatInput(mInputDinner.getText().toString());
            float countNightSnack   = formatInput(mInputNightSnack.getText().toString());

            // A form with every meal at 0, which includes blank fields, is refused with a toast
            // before the database is opened.
            if (countBreakfast == 0f && countLightBreak == 0f && countLunch == 0f && countTea == 0f && countDinner == 0f && countNightSnack == 0f) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_no_data), Toast.LENGTH_LONG).show();
                return false;
            }

            // If the date text fails to parse, recordDate stays empty, and the record is then read
            // and saved under that empty date.
            String recordDate = "";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());

            try {
                final Date d = mYMD.parse(mDateText.getText().toString());
                recordDate = mYMD.format(d);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            String name = mObj.getName();
            String id   = String.valueOf(mObj.getId());

            /* Open the database */
            database.open();
            /* get the data */
            RecordObj record = database.getRecord(mLoginID, recordDate);
            // Meal keys a to f stand for breakfast, light break, lunch, tea, dinner and night
            // snack, the same mapping getDBRecord reads.
            record.updateData("a", name, id, countBreakfast, mObj.getDisplayUnit());
            record.updateData("b", name, id, countLightBreak, mObj.getDisplayUnit());
            record.updateData("c", name, id, countLunch, mObj.getDisplayUnit());
            record.updateData("d", name, id, countTea, mObj.getDisplayUnit());
            record.updateData("e", name, id, countDinner, mObj.getDisplayUnit());
            record.updateData("f", name, id, countNightSnack, mObj.getDisplayUnit());

            /* check the connection */
            if (!checkNetworkConnection()) {
                // Offline, the method returns false before anything is written, so the changes
                // made to record above are not stored.
                MyCustomActivity activity = (MyCustomActivity)mActivity;
                activity.showToastMsg(R.string.offline_msg);
                return false;
            }

            // Marked synced before the write, because the server post follows right after.
            record.setNonSync(0);
            /* update or insert admin data */
            if (record.getId() == 0) {
                // A new record gets its record date, a date-only create stamp and a full update
                // stamp; an existing record gets only a new update stamp.
                record.setRecordDate(recordDate);
                record.setCreateDate(mYMD.format(new Date()));
                record.setUpdateDate(sdf.format(new Date()));

                database.updateRecord(mLoginID, record);
            } else {
                record.setUpdateDate(sdf.format(new Date()));
                database.updateRecord(record);
            }

            String selection = "";
            selection += String.valueOf(mFoodId) + "_a@" + countBreakfast + "!";
            selection += String.valueOf(mFoodId) + "_b@" + countLightBreak + "!";
            selection += String.valueOf(mFoodId) + "_c@" + countLunch + "!";
            selection += String.valueOf(mFoodId) + "_d@" + countTea + "!";
            selection += String.valueOf(mFoodId) + "_e@" + countDinner + "!";
            selection += String.valueOf(mFoodId) + "_f@" + countNightSnack;

            // Asynchronous; only network or server failures reach the user, through toasts.
            syncRecord(recordDate, selection);


            result = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            /* record has not been change */
            result = false;
        }
        finally {
            /* Release the database */
            database.close();
        }

        return result;
    }

    /**
     * Posts one day's selection when a token exists; without a token nothing is sent, and the
     * local row stays as written. A network-error description shows the offline toast, and any
     * other failure shows the repeated SyncFailMsg toast.
     */
    private void syncRecord(String date, String record) {
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> param = new ArrayList<>();
                param.add(new BasicNameValuePair("action", "update_food_selection"));
                param.add(new BasicNameValuePair("user_id", mLoginID));
                param.add(new BasicNameValuePair("user_token", mLoginToken));
                param.add(new BasicNameValuePair("selection", record));
                param.add(new BasicNameValuePair("record_dt", date));
                new OnCallService(getActivity(), param, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean completed, String response, String description) {
                        if (description != null && description.contains("network error")) {
                            MyCustomActivity activity = (MyCustomActivity) mActivity;
                            activity.showToastMsg(R.string.offline_msg);
                        } else {
                            if (!completed) SyncFailMsg();
                        }
                    }
                }).execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }



    private void SyncFailMsg() {
        // A 5000 ms countdown with 1000 ms ticks shows the custom toast on each tick and cancels
        // it in onFinish, so the message stays up for about five seconds. The second setGravity
        // call is the one that applies: bottom, raised 100 pixels.
        toast = new Toast(mActivity);
        TextView view = new TextView(mActivity);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
        view.setTextSize(16);
        view.setPadding(25, 25, 25, 25);
        view.setText(mActivity.getResources().getString(R.string.offline_mode));
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setView(view);
        timer = new CountDownTimer(5000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.cancel();
            }
        }.start();
    }

    private void updateCarbonRecord() {
        try {
            // If the date text fails to parse, recordDate stays empty and is sent or stored as it
            // is.
            String recordDate = "";
            try {
                final Date d = mYMD.parse(mDateText.getText().toString());
                recordDate = mYMD.format(d);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // With a token the server is asked first, and the local plan row is written only after
            // it reports completion. Without a token the row is written locally at once.
            if (!mLoginToken.isEmpty()) {
                List<NameValuePair> param = new ArrayList<>();
                param.add(new BasicNameValuePair("action", "insert_carbon_food"));
                param.add(new BasicNameValuePair("user_id", mLoginID));
                param.add(new BasicNameValuePair("user_token", mLoginToken));
                param.add(new BasicNameValuePair("food_id", String.valueOf(mObj.getId())));
                param.add(new BasicNameValuePair("record_dt", recordDate));
                // A final copy so the callback can use the date that was current when the request
                // was built.
                final String dateForCallback = recordDate;
                new OnCallService(getActivity(), param, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean completed, String response, String description) {
                        if (completed) {
                            // The callback reads mObj.getId() when it runs, not when the request
                            // was built.
                            updateCarbonRecord_local(dateForCallback, mObj.getId());
                        } else {
                            if (description != null && description.contains("network error")) {
                                MyCustomActivity activity = (MyCustomActivity) mActivity;
                                activity.showToastMsg(R.string.offline_msg);
                            }
                        }
                    }
                }).execute();
            } else {
                updateCarbonRecord_local(recordDate, mObj.getId());
            }

        } catch (Exception e) {
            e.printStackTrace();
            /* do nothing */
        }
    }

    private void updateCarbonRecord_local(String date, int foodID) {
        MySQLDataSource database = new MySQLDataSource(getActivity());
        try {
            /* Open the database */
            database.open();
            /* get the data */
            CarbonObj record = database.getFoodRecord(mLoginID, foodID);

            if (record.getId() == 0) {
                record.setLoginID(mLoginID);
                record.setIntakeDate(date);
                record.setFoodId(foodID);
                record.setChosen(0);
                record.setQuant("");
                record.setCreateDate(mYMD.format(new Date()));
                record.setUpdateDate(mYMD.format(new Date()));

                database.syncCarbonRecord(mLoginID, record);
                showPlanToast(R.string.plan_msg);
            } else {
                showPlanToast(R.string.plan_fail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            /* do nothing */
        } finally {
            /* Release the database */
            database.close();
        }
    }

    private void showPlanToast(int id) {
        // Short toast using the activity saved in onAttach, so it does not depend on getActivity()
        // at callback time.
        Toast.makeText(mActivity, getResources().getString(id), Toast.LENGTH_SHORT).show();
    }

    /* update bookmark of records */
    private Boolean updateFavorite(int insert) {
        // insert is 1 to add and 0 to remove. It is only sent to the server and copied into
        // mBookmarkIsOn; the local list change is made by BookmarkObj.updateBookmark.
        Boolean result = false;
        MySQLDataSource database = new MySQLDataSource(getActivity());
        try {

            /* Open the database */
            database.open();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());

            /* update bookmark list */
             mFavorite.updateBookmark(String.valueOf(mFoodId));
             mFavorite.setUpdateDate(sdf.format(new Date()));

            // The in-memory bookmark object has already changed when this check runs. Returning
            // offline skips the database write, the server call and the flag update.
            if (!checkNetworkConnection()) {
                MyCustomActivity activity = (MyCustomActivity)mActivity;
                activity.showToastMsg(R.string.offline_msg);
                return false;
            }
            mFavorite.setNonSync(0);

            /* update or insert admin data */
            if (mFavorite.getId() == 0) {
                // A new bookmark row is inserted under the login, and the returned object replaces
                // mFavorite, so the next change takes the update path.
                mFavorite.setLoginID(mLoginID);
                mFavorite = database.updateBookmark(mLoginID, mFavorite);
            }
            else database.updateBookmark(mFavorite);

            // Called after the local write, so the local list is saved even when the server call
            // later fails.
            syncFavorite(insert);

            /* update parameter */
            mBookmarkIsOn           = (insert == 1 ? true : false);
            // Reached only when the local write did not throw.
            result                  = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            /* Release the database */
            database.close();
        }
        return result;
    }

    /**
     * Same pattern as syncRecord: it needs a token, and a network-error description gives the
     * offline toast while other failures give SyncFailMsg.
     */
    private void syncFavorite(int action) {
        if (!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> param = new ArrayList<>();
                param.add(new BasicNameValuePair("action", "update_bookmark"));
                param.add(new BasicNameValuePair("user_id", mLoginID));
                param.add(new BasicNameValuePair("user_token", mLoginToken));
                // The server receives one food ID and the insert flag, not the whole list.
                param.add(new BasicNameValuePair("bookmark", String.valueOf(mFoodId)));
                param.add(new BasicNameValuePair("insert", String.valueOf(action)));
                new OnCallService(getActivity(), param, new OnCallService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean completed, String response, String description) {
                        if (description != null && description.contains("network error")) {
                            MyCustomActivity activity = (MyCustomActivity) mActivity;
                            activity.showToastMsg(R.string.offline_msg);
                        } else {
                            if (!completed) SyncFailMsg();
                        }
                    }
                }).execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void takePhoto() {
        // The target path is saved to preferences before the camera starts, so onActivityResult
        // can rebuild mCamera if this fragment was recreated while the camera app was in front.
        try {
            /* photo file path */
            MyCustomActivity activity = (MyCustomActivity) getActivity();
            String absolutePath = activity.mFilePath.getAbsolutePath();
            mCamera = new CameraObj(absolutePath);

            /* retain photo file path */
            storePhotoFilePath(mCamera.getFile().getAbsolutePath());

            if (mCamera.getFile() != null) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT asks the camera app to write the full picture into this file
                // instead of returning a thumbnail.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCamera.getFile()));
                startActivityForResult(intent, Constants.REQUEST_TAKE_PHOTO);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saved in the same "user_data" file that getPhotoFilePath reads.
     */
    protected void storePhotoFilePath (String path) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putString("photoPath", path);
        editor.apply();
    }

    /**
     * Returns an empty string when no path has been saved.
     */
    protected String getPhotoFilePath () {
        SharedPreferences preferences   = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        return                            preferences.getString("photoPath", "");
    }

    private void showKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up even though the focus comes from tapping an icon
        // rather than the field.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Any text that does not parse, including an empty field or null, becomes 0. For example, ""
     * gives 0 and "2.5" gives 2.5, so blank meals count as zero everywhere.
     */
    private float formatInput(String value) {
        try {
            return Float.parseFloat(value);
        }
        catch (Exception e) {
            return 0f;
        }
    }

    private void updateBookmarkIcon() {
        // The remove drawable shows while the food is bookmarked, and the add drawable otherwise.
        if (mBookmarkIsOn) mBookmark.setImageDrawable(getResources().getDrawable(R.drawable.btn_bookmark_remove));
        else               mBookmark.setImageDrawable(getResources().getDrawable(R.drawable.btn_bookmark_add));
    }


    /**
     * A new PhotoObj on every call, so each capture or gallery copy adds a library entry, even for
     * the same food.
     */
    private void saveLibraryPhoto(String path) {
        MySQLDataSource database = new MySQLDataSource(getActivity());
        try {
            /* Open the database */
            database.open();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());

            /* prepare data */
            PhotoObj record = new PhotoObj();
            record.setFileName(path);
            record.setCreateDate(sdf.format(new Date()));
            record.setLastUpdate(sdf.format(new Date()));

            /* update photo library record */
            database.createPhotoRecord(mLoginID, record);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            /* Release the database */
            database.close();
        }
    }

    /**
     * Has the database restore the saved image for this food and login, then redraws with an empty
     * path and the same bookmark name used in onCreateView.
     */
    private void restorePhoto() {
        MySQLDataSource database = new MySQLDataSource(getActivity());
        try {
            /* Open the database */
            database.open();

            /* getting data */
            database.restoreFoodImage(mLoginID, mFoodId);

            /* update photo */
            CameraObj.displayPhoto("", mPhoto, "bookmark/"+String.valueOf(mObj.getId())+".jpg");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            /* Release the database */
            database.close();
        }
    }

    /**
     * The four list entries map by index: 0 the camera, 1 the gallery picker, 2 the photo library
     * page with action SELECT_PHOTO, 3 a restore from the database. The order of the adapter.add
     * calls must match the switch.
     */
    private void openSelector() {
        /* setup dialog for selecting */
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(getActivity().getResources().getString(R.string.photo_source));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        adapter.add(getActivity().getResources().getString(R.string.photo_source1));
        adapter.add(getActivity().getResources().getString(R.string.photo_source2));
        adapter.add(getActivity().getResources().getString(R.string.photo_source3));
        adapter.add(getActivity().getResources().getString(R.string.photo_source4));

        dialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.photo_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    /* capture */
                    case 0: {
                        takePhoto();
                        break;
                    }
                    /* gallery */
                    case 1: {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, Constants.REQUEST_GALLERY_PHOTO);
                        break;
                    }
                    /* library */
                    case 2: {
                        mChange.pageParams("food_id", String.valueOf(mFoodId));
                        mChange.pageParams("action", "SELECT_PHOTO");
                        mChange.pageChange(Constants.SECTION5_FRAGMENT, true);
                        break;
                    }
                    /* DB */
                    case 3: {
                        restorePhoto();
                        break;
                    }

                    default: {
                        break;
                    }
                }


            }
        });
        dialogBuilder.create().show();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. A missing source returns false. An
     * existing destination is truncated and overwritten, and a new one is created first.
     */
    private Boolean copy(File src, File dst) {
        try {
            if (!src.exists()) throw new Exception();
            if (!dst.exists()) dst.createNewFile();

            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * True only for an active network that reports itself connected. No network or a disconnected
     * one is sent through the catch block, which prints a trace and returns false.
     */
    private Boolean checkNetworkConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            Boolean result = false;
            if (networkInfo != null && networkInfo.isConnected()) result = true;
            else throw new Exception("No Network Connection");

            return result;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Compares the stored login ID with one fixed ID, ignoring case. A match turns on the guest
     * checks in the click handlers and the dimming in onCreateView.
     */
    public boolean isGuestLogin() {
        return !mLoginID.equalsIgnoreCase("43164") ? false : true;
    }


}
