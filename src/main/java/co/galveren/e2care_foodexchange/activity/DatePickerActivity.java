/*
 * Shows a Caldroid month calendar as a transparent, untitled dialog and returns the tapped day to
 * the caller as a yyyy-MM-dd string in the result extra "date". The launching intent can bound the
 * selectable range, choose the day to mark, open on that day's month and supply dates to
 * highlight. Each month change rebuilds a map from Date to background drawable that marks today,
 * the target day and the days with records, then hands that map to the fragment and redraws it.
 * The target day and login ID come from the "user_data" preferences, read once in onCreate.
 */
package co.galveren.e2care_foodexchange.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import co.galveren.e2care_foodexchange.MySQLDataSource;
import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.RecordObj;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DatePickerActivity extends FragmentActivity {

    private String mLoginID;
    private String mTarget;
    private SimpleDateFormat mDMY;
    private SimpleDateFormat mYMD;
    /**
     * Parsed from the selected_date extra, or from the stored target when that extra is null or
     * empty; used only to pick the month the calendar opens on.
     */
    private Date mSelectedDate;
    /**
     * Today as day-month-year without zero padding, for example 5-3-2024; mDMY accepts the short
     * fields when parsing it back, which gives today at midnight.
     */
    private String mCurrent;
    private Boolean mWithWeight;
    /**
     * Dates passed in highlight_dates; when the list is non-empty it replaces the database lookup
     * in getMonthlyRecord.
     */
    ArrayList<String> mEvents;

    /**
     * Rebuilt on every month change; keys are midnight Dates, so a later put for the same day
     * replaces the drawable put earlier.
     */
    private HashMap<Date, Drawable> mDateBackgrounds;

    private CaldroidFragment caldroidFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces Traditional Chinese for the default locale and this activity's resources, so
        // calendar text and both date formatters follow it.
        Locale locale = new Locale("zh", "TW");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        mDMY = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        mYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Log.d("check date", "mDMY : " + mDMY.toString());
        Log.d("check date", "mYMD : " + mYMD.toString());

        mDateBackgrounds = new HashMap<>();

        // Must run after mYMD is created, since it formats today's date as the fallback target.
        getPreference();

        Intent intent = getIntent();
        mWithWeight = intent.getBooleanExtra("with_weight", false);

        String maxDate = intent.getStringExtra("max_date");
        String minDate = intent.getStringExtra("min_date");
        String selectedDate = intent.getStringExtra("selected_date");
        if (selectedDate == null || selectedDate.isEmpty()) {
            selectedDate = mTarget;
        }
        Boolean shouldSetMonthToTarget = intent.getBooleanExtra("set_month_to_target", false);
        mEvents = intent.getStringArrayListExtra("highlight_dates");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_date_picker);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Calendar cal = Calendar.getInstance();
        // Calendar months are 0-based while Caldroid takes 1-based ones, so March gives 2 + 1 = 3.
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        mCurrent = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "-" + month + "-" + year;

        try {
            // A string that does not parse is only logged; mSelectedDate is then not set from it.
            mSelectedDate = mYMD.parse(selectedDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Without set_month_to_target the calendar opens on the current month; with it, on the
        // month of mSelectedDate.
        if (shouldSetMonthToTarget) {
            cal.setTime(mSelectedDate);
            month = cal.get(Calendar.MONTH) + 1;
            year = cal.get(Calendar.YEAR);
        }
        // Setup caldroid to use as dialog
        Bundle args = new Bundle();
        args.putInt(CaldroidFragment.MONTH, month);
        args.putInt(CaldroidFragment.YEAR, year);
        caldroidFragment = new CaldroidFragment();

        caldroidFragment.setArguments(args);

        // Both bounds are optional and must use the yyyy-MM-dd pattern.
        if (maxDate != null && !maxDate.isEmpty()) {
            caldroidFragment.setMaxDateFromString(maxDate, "yyyy-MM-dd");
        }

        if (minDate != null && !minDate.isEmpty()) {
            caldroidFragment.setMinDateFromString(minDate, "yyyy-MM-dd");
        }

        // Attach to the activity
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar1, caldroidFragment);
        t.commit();

        // Setup listener
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                String selectedDate;
                // Formats with a fresh yyyy-MM-dd formatter, returns it with RESULT_OK and closes,
                // so one tap both picks the day and dismisses the dialog.
                selectedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
                Intent intent = new Intent();
                intent.putExtra("date", selectedDate);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Rebuilds the background map for the month and year the calendar now reports.
                getMonthlyRecord(month, year);
            }

        };

        // Setup Caldroid
        caldroidFragment.setCaldroidListener(listener);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_date_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void getPreference() {
        SharedPreferences sp = this.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // The login ID defaults to "0" and the target date to today in yyyy-MM-dd.
        mLoginID = sp.getString("loginID", "0");
        mTarget = sp.getString("target_date", mYMD.format(new Date()));
    }

    /**
     * Marks today and the target day first, then puts one entry per record day whose drawable
     * tells whether that day is also today, the target, or both. Example: if today is also the
     * target and has a record, the crs drawable replaces the cs one put first.
     */
    private void getMonthlyRecord(int month, int year) {

        MySQLDataSource mds = new MySQLDataSource(this);
        try {

            // Drops the markers of the month shown before.
            mDateBackgrounds.clear();

            // Both dates parse to midnight, so equals compares calendar days.
            Date today = mDMY.parse(mCurrent);
            Date selectedDate = mYMD.parse(mTarget);

            // set up calendar key color & today
            if (today.equals(selectedDate)) {
                mDateBackgrounds.put(today, getResources().getDrawable(R.drawable.calendar_cs_item));
            } else {
                mDateBackgrounds.put(today, getResources().getDrawable(R.drawable.calendar_c_item));
                mDateBackgrounds.put(selectedDate, getResources().getDrawable(R.drawable.calendar_s_item));
            }

            // Passed-in dates are used as a whole, not filtered to the month and year, and no
            // database query is made in this branch.
            if (mEvents != null && !mEvents.isEmpty()) {
                for (int index = 0; index < mEvents.size(); index++) {
                    String eventDate = mEvents.get(index);
                    Log.d("check date", "NEW : " + eventDate);
                    Date record = mYMD.parse(eventDate);
                    int drawableResId;
                    if (record.equals(selectedDate)) {
                        if (record.equals(today)) {
                            drawableResId = R.drawable.calendar_crs_item;
                        } else {
                            drawableResId = R.drawable.calendar_rs_item;
                        }
                    } else {
                        if (record.equals(today)) {
                            drawableResId = R.drawable.calendar_cr_item;
                        } else {
                            drawableResId = R.drawable.calendar_r_item;
                        }
                    }
                    mDateBackgrounds.put(record, ContextCompat.getDrawable(getApplicationContext(), drawableResId));
                }

            } else {
                mds.open();
                List<RecordObj> recordObjList = mds.getMonthlyRecord(mLoginID, month, year, mWithWeight);
                for (RecordObj recordObj : recordObjList) {
                    // Only records whose foodInRecord() is true get a marker.
                    if (recordObj.foodInRecord()) {
                        Log.d("check date", "OLD : " + recordObj.getRecordDate());
                        Date record = mYMD.parse(recordObj.getRecordDate());
                        int drawableResId;
                            if (record.equals(today)) {
                                if (record.equals(selectedDate)) {
                                    drawableResId = R.drawable.calendar_crs_item;
                                } else {
                                    drawableResId = R.drawable.calendar_cr_item;
                                }
                            } else {
                                if (record.equals(selectedDate)) {
                                    drawableResId = R.drawable.calendar_rs_item;
                                } else {
                                    drawableResId = R.drawable.calendar_r_item;
                                }
                            }
                        mDateBackgrounds.put(record, getResources().getDrawable(drawableResId));
                    }
                }
            }
        } catch (Exception e) {

            // A parse or query failure stops the loop, but the entries put before it still show,
            // because finally closes the data source and refreshes anyway.
            e.printStackTrace();
        } finally {


            mds.close();
            refreshView();
        }
    }

    private void refreshView() {

        // Pushes the whole map to Caldroid and redraws so the new backgrounds appear.
        caldroidFragment.setBackgroundDrawableForDates(mDateBackgrounds);
        caldroidFragment.refreshView();
    }



}
