/*
 * Chart view that fetches health-record data for one measurement type and hands it to a per-type
 * processor to draw. initialize must run first: it stores the activity, reads the saved login ID
 * and token, creates the event list and builds the progress dialog. Callers then set the type,
 * unit and date range, through setBaseData or the setters, and call drawChart. With no stored
 * token, drawChart draws the embedded weight sample; otherwise it posts a request whose result
 * arrives in onFinished. onFinished picks the processor by the type string and caches the raw
 * response for glucose and carbon, so drawChartSync can redraw those types without a new request.
 */
package co.galveren.e2care_foodexchange.chart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.service.AsyncWebService;
import co.galveren.e2care_foodexchange.utils.Constants;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SMTLineChart extends LineChart implements AsyncWebService.OnCallBackInterface{

    /**
     * Host activity, set only by initialize; preferences, the dialog and the web request all go
     * through it.
     */
    private Activity mActivity;
    private String  mUnit;
    private String  mStart;
    private String  mEnd;
    private String  mType;
    /**
     * Raw JSON of the last successful response, stored only for the glucose and carbon types;
     * drawChartSync draws from it.
     */
    private String mData;
    /**
     * Sent as record_date; only setBaseData sets it, so it stays null until that is called.
     */
    private String  mRecordDate;
    private String  mLoginID;
    private String  mLoginToken;
    /**
     * Spinner shown while a processor draws; it is dismissed at the end of onFinished and
     * drawChartSync.
     */
    private ProgressDialog mDialog;
    /**
     * Selected meal keys, rebuilt by setMeals; which key set is used depends on mType at the
     * moment of that call.
     */
    private ArrayList<String> mMeals = new ArrayList<>();

    /**
     * Record dates collected by fetchEvents; null until initialize creates it.
     */
    protected ArrayList<String> mEventList;

    public SMTLineChart(Context context) {
        super(context);
    }

    public SMTLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SMTLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
    all initialization code should be executed from this function
     */
    public void initialize(Activity activity)
    {
        // Must run before any drawing call, because drawChart, drawChartSync and fetchEvents use
        // fields that are only created here.
        setDrawGridBackground(false);

        setTouchEnabled(true);
        setDragEnabled(true);
        setScaleEnabled(true);

        setPinchZoom(true);

        Legend l = getLegend();
        l.setEnabled(false);
        setDescription(null);

        // The default type is set before setMeals, so setMeals sees a non-glucose type and fills
        // mMeals with the letter keys a to f.
        setType("upper_pressure");
        // mActivity has to be assigned before getPreference, which reads preferences through it.
        mActivity = activity;
        mEventList = new ArrayList<String>();

        setMeals(true, true, true, true, true, true);
        getPreference();

        mDialog = new ProgressDialog(activity, R.style.ProgressSpinnerTheme);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable by touch or back, so the spinner stays until the code dismisses it.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
    }

    private void getPreference(){
        // Reads the saved login from the private user_data preferences; the defaults are "0" for
        // the ID and an empty token, and an empty token sends drawChart down the offline path.
        SharedPreferences pref = mActivity.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        mLoginID = pref.getString("loginID", "0");
        mLoginToken = pref.getString("loginToken", "");
    }

    /**
     * base data for chart generator
     */
    public void setBaseData(String type, String unit, String startdate, String enddate, String recordDate){
        // Sets all five request values at once and, unlike setType, also the record date. mMeals
        // is not rebuilt here, so call setMeals again if the type switches between glucose and the
        // others.
        mType = type;
        mUnit = unit;
        mStart = startdate;
        mEnd = enddate;
        mRecordDate = recordDate;
    }

    public void setType(String type){mType = type;}

    public void setUnit(String unit){mUnit = unit;}

    public void setStartDate(String startDate){mStart = startDate;}

    public void setEndDate(String endDate){mEnd = endDate;}

    /**
     * set meal visibility
     */
    public void setMeals(boolean breakfast, boolean morningMeal, boolean lunch, boolean tea, boolean dinner, boolean afterDinner){
        // Cleared first, so each call replaces the whole selection; passing all false leaves an
        // empty list.
        mMeals.clear();
        // Glucose uses named meal keys, and every other type, including a null type, uses letters;
        // for example, with only lunch and dinner true the list is [lunch, dinner] for glucose and
        // [c, e] otherwise.
        if (mType != null && mType.equalsIgnoreCase("glucose")) {
            if (breakfast)
                mMeals.add("breakfast");
            if (morningMeal)
                mMeals.add("morning_meal");
            if (lunch)
                mMeals.add("lunch");
            if (tea)
                mMeals.add("tea");
            if (dinner)
                mMeals.add("dinner");
            if (afterDinner)
                mMeals.add("after_dinner");
        }
        else{
            if (breakfast)
                mMeals.add("a");
            if (morningMeal)
                mMeals.add("b");
            if (lunch)
                mMeals.add("c");
            if (tea)
                mMeals.add("d");
            if (dinner)
                mMeals.add("e");
            if (afterDinner)
                mMeals.add("f");
        }

    }

    public String getType(){return mType;}

    public String getStartDate(){return mStart;}

    public String getEndDate(){return mEnd;}

    public String getUnit(){return mUnit;}

    public Activity getActivity(){return mActivity;}

    /**
     * Returns the live list, so later setMeals calls change what a caller already holds.
     */
    public ArrayList<String> getMeals(){return mMeals;}

    public void drawChart(){
        // mLoginToken is set only by getPreference, so initialize must have run before this call.
        if (mLoginToken.isEmpty()) {
            // without a login only the weight chart is drawn, from sample data
            switch (mType) {
                // On the offline path every type other than weight draws nothing; mType must not
                // be null here, since switching on a null String throws NullPointerException.
                case "weight":
                    String strData = "{\"all_events\":[{\"id\":\"72\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"68.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":\"20.00\",\"waist\":\"30.00\",\"waist_unit\":\"inch\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-18\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:27:22\",\"updated_at\":\"2016-10-19 16:27:30\"},{\"id\":\"73\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"71.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":\"25.00\",\"waist\":\"35.00\",\"waist_unit\":\"inch\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-06\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:28:06\",\"updated_at\":\"2016-10-19 16:28:09\"},{\"id\":\"74\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"72.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":null,\"waist\":null,\"waist_unit\":\"cm\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-17\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:34:44\",\"updated_at\":\"2016-10-19 16:34:44\"},{\"id\":\"75\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"71.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":null,\"waist\":null,\"waist_unit\":\"cm\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-16\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:34:50\",\"updated_at\":\"2016-10-19 16:34:50\"},{\"id\":\"76\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"70.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":null,\"waist\":null,\"waist_unit\":\"cm\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-14\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:34:57\",\"updated_at\":\"2016-10-19 16:34:57\"},{\"id\":\"77\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"71.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":null,\"waist\":null,\"waist_unit\":\"cm\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-13\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:35:03\",\"updated_at\":\"2016-10-19 16:35:03\"}],\"start\":\"2016-10-11\",\"end\":\"2016-10-19\",\"target_weight\":\"70.00\",\"2016-10-13\":[{\"id\":\"77\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"71.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":null,\"waist\":null,\"waist_unit\":\"cm\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-13\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:35:03\",\"updated_at\":\"2016-10-19 16:35:03\"}],\"2016-10-14\":[{\"id\":\"76\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"70.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":null,\"waist\":null,\"waist_unit\":\"cm\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-14\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:34:57\",\"updated_at\":\"2016-10-19 16:34:57\"}],\"2016-10-16\":[{\"id\":\"75\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"71.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":null,\"waist\":null,\"waist_unit\":\"cm\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-16\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:34:50\",\"updated_at\":\"2016-10-19 16:34:50\"}],\"2016-10-17\":[{\"id\":\"74\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"72.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":null,\"waist\":null,\"waist_unit\":\"cm\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-17\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:34:44\",\"updated_at\":\"2016-10-19 16:34:44\"}],\"2016-10-18\":[{\"id\":\"72\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"68.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":\"20.00\",\"waist\":\"30.00\",\"waist_unit\":\"inch\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-18\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:27:22\",\"updated_at\":\"2016-10-19 16:27:30\"}]}";
                    // Drawn at once from the embedded JSON; no request is made and onFinished is
                    // not called.
                    WeightChartProcessor.drawChart(this, strData);
                    break;
            }
        }
        else
        {
            try {
                // Request parameters for the graphForApp section; cat carries the chart type and
                // unit carries the measurement unit.
                final List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("section", "graphForApp"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                params.add(new BasicNameValuePair("record_date", mRecordDate));
                params.add(new BasicNameValuePair("start", mStart));
                params.add(new BasicNameValuePair("end", mEnd));
                params.add(new BasicNameValuePair("cat", mType));
                params.add(new BasicNameValuePair("unit", mUnit));
                Log.d("===user_id", mLoginID);
                Log.d("===record_date", String.valueOf(mRecordDate));
                Log.d("===start", mStart);
                Log.d("===end", mEnd);
                Log.d("===cat", mType);
                Log.d("===unit", mUnit);
                // Runs asynchronously with this chart as the callback, so the response string
                // arrives in onFinished.
                AsyncWebService web = new AsyncWebService(mActivity, Constants.REQUEST_GET, "dashboardController.php", params, this);
                web.execute();
            } catch (Exception e)
            {
                // A failure while building or starting the request is only printed, and the chart
                // stays as it was.
                e.printStackTrace();
            }
        }
    }

    public void drawChartSync(){
        // Shows the spinner only if it is not already visible.
        if(!mDialog.isShowing())
            mDialog.show();
        // Clears any fixed left-axis maximum before redrawing, so a limit set for earlier data
        // does not clip the new values.
        getAxisLeft().resetAxisMaximum();
        // Only carbon and glucose are redrawn, from the response cached by onFinished; for other
        // types this only refits and redraws. mData is null until such a response has arrived.
        switch (mType){
            case "carbon":{
                CarbonChartProcessor.drawChart(this, mData);
                break;
            }
            case "glucose":{
                GlucoseChartProcessor.drawChart(this, mData);
                break;
            }

        }
        // fitScreen resets zoom and pan so all of the new data is visible, then invalidate
        // requests a redraw.
        fitScreen();
        invalidate();

        mDialog.dismiss();
    }

    @Override
    public void onFinished(Boolean result, String data, String message) {
        try {
            // A failed request or a null data string skips drawing, but the view is still refit
            // and redrawn and the dialog is still dismissed.
            if (result && data != null) {
                getAxisLeft().resetAxisMaximum();
                if(!mDialog.isShowing())
                    mDialog.show();
                // The type string chooses the processor: both pressure types share one, and an
                // unmatched type draws nothing.
                switch (mType) {
                    case "weight":{
                        WeightChartProcessor.drawChart(this, data);
                        break;
                    }
                    case "waist":{
                        WaistChartProcessor.drawChart(this, data);
                        break;
                    }
                    case "fat":{
                        FatChartProcessor.drawChart(this, data);
                        break;
                    }
                    case "bmi": {
                        BMIChartProcessor.drawChart(this, data);
                        break;
                    }
                    case "exercise": {
                        ExerciseChartProcessor.drawChart(this, data);
                        break;
                    }
                    case "glucose":{
                        GlucoseChartProcessor.drawChart(this, data);
                        // Cached so drawChartSync can redraw glucose without a new request.
                        mData = data;
                        break;
                    }
                    case "upper_pressure":{
                        BloodPressureChartProcessor.drawChart(this, data);
                        break;
                    }
                    case "lower_pressure":{
                        BloodPressureChartProcessor.drawChart(this, data);
                        break;
                    }
                    case "emotion":{
                        EmotionChartProcessor.drawChart(this, data);
                        break;
                    }
                    case "temp":{
                        TemperatureChartProcessor.drawChart(this, data);
                        break;
                    }
                    case "calorie":{
                        CalorieChartProcessor.drawChart(this, data);
                        break;
                    }
                    case "carbon":{
                        CarbonChartProcessor.drawChart(this, data);
                        Log.d("===pData", data);
                        // Cached for drawChartSync, in the same way as glucose.
                        mData = data;
                        break;
                    }
                }

            }

            fitScreen();
            invalidate();

        } catch (Exception e){
            // An exception from a processor is only printed; the finally block still hides the
            // spinner.
            e.printStackTrace();
        }
        finally {
            mDialog.dismiss();
        }
    }

    public void fetchEvents(JSONArray array){
        try {
            // Cleared first, so the list holds only the dates from the latest array.
            mEventList.clear();
            for(int i=0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // optString does not throw for a missing record_date, so each element adds exactly
                // one entry, in array order.
                String event_date = obj.optString("record_date");
                mEventList.add(event_date);
            }
        } catch (Exception e) {
            // If an element is not an object, the loop stops there and the list keeps the dates
            // read before it.
            e.printStackTrace();
        }
    }

    public ArrayList<String> getEvents() {
        // Returns the live list, which the next fetchEvents call clears and refills.
        return mEventList;
    }
}
