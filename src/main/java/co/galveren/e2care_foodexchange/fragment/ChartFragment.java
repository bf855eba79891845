/*
 * Shows two line charts, each with a from/to date range, six meal check boxes and type and unit
 * spinners, and redraws a chart whenever one of its inputs changes. onCreateView wires every view,
 * puts both charts in their default state and starts loading event dates. onStart then gives both
 * charts a seven-day range and draws them. Tapping a date field opens DatePickerActivity under one
 * of four request codes, and onActivityResult sends the picked date back to the matching field and
 * chart. The isReset flag is shared between resetMeals and the meal click handler.
 */
package co.galveren.e2care_foodexchange.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.activity.DatePickerActivity;
import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.adapter.DashboardSummaryAdapter;
import co.galveren.e2care_foodexchange.chart.SMTLineChart;
import co.galveren.e2care_foodexchange.decorator.SpacesItemDecoration;
import co.galveren.e2care_foodexchange.service.AsyncWebService;
import co.galveren.e2care_foodexchange.utils.Constants;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the gesture and value-selection listener of both charts, as the item
 * listener for the summary adapter, and as the calendar listener for the top date input, so every
 * callback below can come from either chart or from the shared header.
 */
public class ChartFragment extends MgntToolBaseFragment
        implements
        DashboardSummaryAdapter.ItemClickListener, OnChartGestureListener,
        OnChartValueSelectedListener, MgntToolBaseFragment.CalendarClickListener {

    /**
     * Request codes for the four chart date pickers, matched in onActivityResult; they stay clear
     * of request code 1, which is handled there for the top date input.
     */
    public static final int CALENDAR_CHART1_TO = 101;
    public static final int CALENDAR_CHART1_FROM = 102;
    public static final int CALENDAR_CHART2_TO = 103;
    public static final int CALENDAR_CHART2_FROM = 104;

    private StaggeredGridLayoutManager mLayoutManager;
    private RecyclerView mSummaryItemListView;
    private SpacesItemDecoration mSpace;
    private DashboardSummaryAdapter mAdapter;
        private SMTLineChart mChart1, mChart2;
    private LinearLayout mChart1Checkboxes, mChart2Checkboxes;
    /**
     * Six meal boxes per chart, passed to setMeals in this order: breakfast, light breakfast,
     * lunch, teatime, dinner, Siuyeh, matching layout ids checkbox01 to checkbox06.
     */
    private CheckBox mChart1Breakfast, mChart1LightBreakfast, mChart2LightBreakfast, mChart1Lunch, mChart1Teatime, mChart1Dinner,
            mChart1Siuyeh, mChart2Breakfast, mChart2Lunch, mChart2Teatime, mChart2Dinner, mChart2Siuyeh;
    private TextView mChart1ToDate, mChart1FromDate, mChart2ToDate, mChart2FromDate;
    private Spinner mChart1Type, mChart1Unit, mChart2Type, mChart2Unit;
    /**
     * Current type and unit strings per chart, passed to setType, setUnit and setBaseData; chart
     * 1's unit is rewritten by its unit spinner.
     */
    private String mChart1TypeSelection, mChart1UnitSelection, mChart2TypeSelection, mChart2UnitSelection;
    private ArrayAdapter<CharSequence> glucoseUnitAdapter, carbonUnitAdapter;
    /**
     * True only while resetMeals is checking boxes, so mealClick does not redraw partway through a
     * reset.
     */
    private boolean isReset = false;
    private RelativeLayout backBtn;
    /**
     * Rebuilt in onStart on every start, so the default range is always worked out from the
     * current time or target date.
     */
    private Calendar mCal;

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public ChartFragment() {}

    /**
     * The date-field click handlers disable their field before opening the picker, which stops a
     * second picker from being opened; this is where all four become tappable again. It also marks
     * menu entry 6 as selected and clears the activity's back-press count.
     */
    @Override
    public void onAfterResume() {
        MyCustomActivity act = (MyCustomActivity) getActivity();
        act.changeSelected(6);
        act.mBackPress = 0;
        mChart1ToDate.setEnabled(true);
        mChart1FromDate.setEnabled(true);
        mChart2ToDate.setEnabled(true);
        mChart2FromDate.setEnabled(true);
    }

    /**
     * Builds the shared menus and the top date input, with this fragment wrapped as the calendar
     * listener that input is given.
     */
    @Override
    public void createBasicElements(View v) {
        createTopLeftMenu(v);
        createTopRightMenu(v);
        createBottomMenu(v);
        MgntToolBaseFragment.BaseCalendarClickListener listener = new BaseCalendarClickListener();
        listener.setCalendarClickListener(this);
        createTopDateInput(v, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout chart1BreakfastRow, chart1LightBreakfastRow, chart1LunchRow, chart1TeatimeRow, chart1DinnerRow, chart1SiuyehRow,
                chart2BreakfastRow, chart2LightBreakfastRow, chart2LunchRow, chart2TeatimeRow, chart2DinnerRow, chart2SiuyehRow;
        // Any chart-1 box re-reads all six chart-1 boxes and redraws chart 1 synchronously, and
        // likewise for chart 2, so the chart always gets the full meal set and not just the box
        // that changed. Example: unchecking only lunch on chart 1 sends (true, true, false, true,
        // true, true).
        CheckBox.OnClickListener mealClick = new CheckBox.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isReset) {
                    switch (view.getId()) {
                        case R.id.dashboard_chart01_checkbox01:
                        case R.id.dashboard_chart01_checkbox02:
                        case R.id.dashboard_chart01_checkbox03:
                        case R.id.dashboard_chart01_checkbox04:
                        case R.id.dashboard_chart01_checkbox05:
                        case R.id.dashboard_chart01_checkbox06:
                            mChart1.setMeals(mChart1Breakfast.isChecked(), mChart1LightBreakfast.isChecked(), mChart1Lunch.isChecked(),
                                    mChart1Teatime.isChecked(), mChart1Dinner.isChecked(), mChart1Siuyeh.isChecked());
                            mChart1.drawChartSync();
                            break;
                        case R.id.dashboard_chart02_checkbox01:
                        case R.id.dashboard_chart02_checkbox02:
                        case R.id.dashboard_chart02_checkbox03:
                        case R.id.dashboard_chart02_checkbox04:
                        case R.id.dashboard_chart02_checkbox05:
                        case R.id.dashboard_chart02_checkbox06:
                            mChart2.setMeals(mChart2Breakfast.isChecked(), mChart2LightBreakfast.isChecked(), mChart2Lunch.isChecked(),
                                    mChart2Teatime.isChecked(), mChart2Dinner.isChecked(), mChart2Siuyeh.isChecked());
                            mChart2.drawChartSync();
                            break;
                    }
                }
            }
        };
        // createBasicElements runs before the date fields are looked up, and mEventList must exist
        // before fetchEvents, because processEvents clears it and adds to it.
        View v = inflater.inflate(R.layout.fragment_chart, container, false);
        this.createBasicElements(v);
        mEventList = new ArrayList<String>();
        // For a logged-in user this returns at once and the list fills later in the web callback;
        // with no token it is filled here from the embedded sample.
        fetchEvents();
        backBtn = (RelativeLayout) v.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.backBtnClick(true);
            }
        });
        // Date fields hold yyyy-MM-dd style text in the Constants.SDF_YMD format, which is sent to
        // the picker as its selected and limit dates.
        mChart1ToDate = (TextView) v.findViewById(R.id.chart1_to_date);
        mChart1FromDate = (TextView) v.findViewById(R.id.chart1_from_date);
        // Opens the picker for chart 1's end date, with the start date as its minimum so the end
        // can't fall before the start, and with chart 1's own event dates highlighted.
        mChart1ToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChart1ToDate.setEnabled(false);
                Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                intent.putExtra("set_month_to_target", true);
                intent.putExtra("selected_date", mChart1ToDate.getText());
                intent.putExtra("min_date", mChart1FromDate.getText());
                intent.putStringArrayListExtra("highlight_dates", mChart1.getEvents());
                startActivityForResult(intent, CALENDAR_CHART1_TO);
            }
        });
        // Start-date picker for chart 1, bounded above by the end date, the mirror of the handler
        // above.
        mChart1FromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChart1FromDate.setEnabled(false);
                Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                intent.putExtra("set_month_to_target", true);
                intent.putExtra("selected_date", mChart1FromDate.getText());
                intent.putExtra("max_date", mChart1ToDate.getText());
                intent.putStringArrayListExtra("highlight_dates", mChart1.getEvents());
                startActivityForResult(intent, CALENDAR_CHART1_FROM);
            }
        });
        mChart2ToDate = (TextView) v.findViewById(R.id.chart2_to_date);
        mChart2FromDate = (TextView) v.findViewById(R.id.chart2_from_date);
        // Same end-date flow for chart 2, answered under CALENDAR_CHART2_TO.
        mChart2ToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChart2ToDate.setEnabled(false);
                Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                intent.putExtra("set_month_to_target", true);
                intent.putExtra("selected_date", mChart2ToDate.getText());
                intent.putExtra("min_date", mChart2FromDate.getText());
                intent.putStringArrayListExtra("highlight_dates", mChart2.getEvents());
                startActivityForResult(intent, CALENDAR_CHART2_TO);
            }
        });
        // Same start-date flow for chart 2, answered under CALENDAR_CHART2_FROM.
        mChart2FromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChart2FromDate.setEnabled(false);
                Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                intent.putExtra("set_month_to_target", true);
                intent.putExtra("selected_date", mChart2FromDate.getText());
                intent.putExtra("max_date", mChart2ToDate.getText());
                intent.putStringArrayListExtra("highlight_dates", mChart2.getEvents());
                startActivityForResult(intent, CALENDAR_CHART2_FROM);
            }
        });
        // Unit adapters are built before the spinners that use them; the glucose list goes to
        // chart 1 and the carbon list to chart 2.
        glucoseUnitAdapter =
                ArrayAdapter.createFromResource(getContext(), R.array.glucose_unit_array, android.R.layout.simple_spinner_item);
        glucoseUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        carbonUnitAdapter =
                ArrayAdapter.createFromResource(getContext(), R.array.carbon_unit_array, android.R.layout.simple_spinner_item);
        carbonUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Container for chart 1's meal boxes, made visible when chart 1 is set up.
        mChart1Checkboxes = (LinearLayout) v.findViewById(R.id.dashboad_chart01_checkbox_bloodpressure);
        mChart1Breakfast = (CheckBox) v.findViewById(R.id.dashboard_chart01_checkbox01);
        mChart1LightBreakfast = (CheckBox) v.findViewById(R.id.dashboard_chart01_checkbox02);
        mChart1Lunch = (CheckBox) v.findViewById(R.id.dashboard_chart01_checkbox03);
        mChart1Teatime = (CheckBox) v.findViewById(R.id.dashboard_chart01_checkbox04);
        mChart1Dinner = (CheckBox) v.findViewById(R.id.dashboard_chart01_checkbox05);
        mChart1Siuyeh = (CheckBox) v.findViewById(R.id.dashboard_chart01_checkbox06);

        mChart1Breakfast.setOnClickListener(mealClick);
        mChart1LightBreakfast.setOnClickListener(mealClick);
        mChart1Lunch.setOnClickListener(mealClick);
        mChart1Teatime.setOnClickListener(mealClick);
        mChart1Dinner.setOnClickListener(mealClick);
        mChart1Siuyeh.setOnClickListener(mealClick);
        mChart1Type = (Spinner) v.findViewById(R.id.dashboard_chart01_spn02);
        // Starting values only; chart 1's type and unit are set again just before the chart is
        // configured.
        mChart1TypeSelection = "glucose";
        mChart1UnitSelection = "mmol";

        mChart2Checkboxes = (LinearLayout) v.findViewById(R.id.dashboad_chart02_checkbox_bloodpressure);
        mChart2Breakfast = (CheckBox) v.findViewById(R.id.dashboard_chart02_checkbox01);
        mChart2LightBreakfast = (CheckBox) v.findViewById(R.id.dashboard_chart02_checkbox02);
        mChart2Lunch = (CheckBox) v.findViewById(R.id.dashboard_chart02_checkbox03);
        mChart2Teatime = (CheckBox) v.findViewById(R.id.dashboard_chart02_checkbox04);
        mChart2Dinner = (CheckBox) v.findViewById(R.id.dashboard_chart02_checkbox05);
        mChart2Siuyeh = (CheckBox) v.findViewById(R.id.dashboard_chart02_checkbox06);

        mChart2Breakfast.setOnClickListener(mealClick);
        mChart2LightBreakfast.setOnClickListener(mealClick);
        mChart2Lunch.setOnClickListener(mealClick);
        mChart2Teatime.setOnClickListener(mealClick);
        mChart2Dinner.setOnClickListener(mealClick);
        mChart2Siuyeh.setOnClickListener(mealClick);
        mChart2Type = (Spinner) v.findViewById(R.id.dashboard_chart02_spn02);
        // Chart 2's unit is set when the chart is configured below.
        mChart2TypeSelection = "carbon";

        chart1BreakfastRow = (LinearLayout) v.findViewById(R.id.dashboard_chart01_meal01);
        chart1LightBreakfastRow = (LinearLayout) v.findViewById(R.id.dashboard_chart01_meal02);
        chart1LunchRow = (LinearLayout) v.findViewById(R.id.dashboard_chart01_meal03);
        chart1TeatimeRow = (LinearLayout) v.findViewById(R.id.dashboard_chart01_meal04);
        chart1DinnerRow = (LinearLayout) v.findViewById(R.id.dashboard_chart01_meal05);
        chart1SiuyehRow = (LinearLayout) v.findViewById(R.id.dashboard_chart01_meal06);
        chart2BreakfastRow = (LinearLayout) v.findViewById(R.id.dashboard_chart02_meal01);
        chart2LightBreakfastRow = (LinearLayout) v.findViewById(R.id.dashboard_chart02_meal02);
        chart2LunchRow = (LinearLayout) v.findViewById(R.id.dashboard_chart02_meal03);
        chart2TeatimeRow = (LinearLayout) v.findViewById(R.id.dashboard_chart02_meal04);
        chart2DinnerRow = (LinearLayout) v.findViewById(R.id.dashboard_chart02_meal05);
        chart2SiuyehRow = (LinearLayout) v.findViewById(R.id.dashboard_chart02_meal06);

        // Tapping a meal row toggles the checkbox inside it
        LinearLayout.OnClickListener rowClick = new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each meal row must contain a view tagged "cbox". performClick toggles it and
                // runs mealClick, so tapping a row redraws the chart just as tapping the box does.
                CheckBox checkBox = (CheckBox) view.findViewWithTag("cbox");
                checkBox.performClick();
            }
        };
        chart1BreakfastRow.setOnClickListener(rowClick);
        chart1LightBreakfastRow.setOnClickListener(rowClick);
        chart1LunchRow.setOnClickListener(rowClick);
        chart1TeatimeRow.setOnClickListener(rowClick);
        chart1DinnerRow.setOnClickListener(rowClick);
        chart1SiuyehRow.setOnClickListener(rowClick);
        chart2BreakfastRow.setOnClickListener(rowClick);
        chart2LightBreakfastRow.setOnClickListener(rowClick);
        chart2LunchRow.setOnClickListener(rowClick);
        chart2TeatimeRow.setOnClickListener(rowClick);
        chart2DinnerRow.setOnClickListener(rowClick);
        chart2SiuyehRow.setOnClickListener(rowClick);
        // Chart 1's type spinner only shows its choice; no selection listener is attached to
        // either type spinner, so the chart types stay at the values set below.
        ArrayAdapter<CharSequence> chart1TypeAdapter =
                ArrayAdapter.createFromResource(getContext(), R.array.graph_type_array, android.R.layout.simple_spinner_item);
        chart1TypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChart1Type.setAdapter(chart1TypeAdapter);
        // Chart 1 always draws glucose, so its type spinner shows that entry.
        mChart1Type.setSelection(Constants.CHART_GLUCOSE);
        ArrayAdapter<CharSequence> chart2TypeAdapter =
                ArrayAdapter.createFromResource(getContext(), R.array.graph_type_array2, android.R.layout.simple_spinner_item);
        chart2TypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChart2Type.setAdapter(chart2TypeAdapter);

        mChart1Unit = (Spinner) v.findViewById(R.id.dashboard_chart01_spn01);
        // Placeholder units, replaced before either chart is drawn: chart 1 by the glucose
        // default, chart 2 by mmHg.
        mChart1UnitSelection = "kg";
        mChart2Unit = (Spinner) v.findViewById(R.id.dashboard_chart02_spn01);
        mChart2UnitSelection = "kg";
        mChart1Unit.setAdapter(glucoseUnitAdapter);
        mChart2Unit.setAdapter(carbonUnitAdapter);
        // For glucose, position 0 maps to mmol and any other position to mg; other types keep
        // their current unit. The new unit is applied and chart 1 redrawn. Android delivers the
        // first selection after layout, once mChart1 has been assigned below, so position 0 then
        // gives mmol again.
        mChart1Unit.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (mChart1TypeSelection) {
                    case "glucose":
                        if (position == 0) mChart1UnitSelection = "mmol";
                        else mChart1UnitSelection = "mg";
                        break;
                    default:
                        break;
                }
                mChart1.setUnit(mChart1UnitSelection);
                mChart1.drawChart();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Set-up order matters: resetMeals calls mChart1.setMeals, so the chart must be found and
        // initialized first, and type, meals and unit are all set before the first drawChart. The
        // extra offset of 10 adds room below the plot.
        mChart1 = (SMTLineChart) v.findViewById(R.id.chart1);
        mChart1.initialize(getActivity());
        mChart1.setOnChartGestureListener(this);
        mChart1.setOnChartValueSelectedListener(this);
        mChart1.setExtraOffsets(0, 0, 0, 10);
        mChart1TypeSelection = "glucose";
        mChart1UnitSelection = "mmol";
        mChart1.setType(mChart1TypeSelection);
        mChart1Checkboxes.setVisibility(View.VISIBLE);
        resetMeals(1);
        mChart1.setUnit(mChart1UnitSelection);
        mChart1.drawChart();

        // Chart 2 goes through the same steps as chart 1, with type carbon and unit mmHg.
        mChart2 = (SMTLineChart) v.findViewById(R.id.chart2);
        mChart2.initialize(getActivity());
        mChart2.setOnChartGestureListener(this);
        mChart2.setOnChartValueSelectedListener(this);
        mChart2.setExtraOffsets(0, 0, 0, 10);
        mChart2TypeSelection = "carbon";
        mChart2UnitSelection = "mmHg";
        mChart2.setType(mChart2TypeSelection);
        mChart2Checkboxes.setVisibility(View.VISIBLE);
        resetMeals(2);
        mChart2.setUnit(mChart2UnitSelection);
        mChart2.drawChart();
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Gives both charts a seven-day inclusive range. For the guest login it starts at mTargetDate
     * and ends six days later; otherwise it ends today and starts six days earlier. Example: a
     * target on day 10 gives day 10 to day 16, and today being day 20 gives day 14 to day 20. The
     * header date text is passed to each chart as the last argument.
     */
    @Override
    public void onStart() {
        super.onStart();
        mCal = Calendar.getInstance();
        if (isGuestLogin()) {
            try {
                // If mTargetDate doesn't parse, the rest of this block is skipped, leaving fields
                // and chart data as they were, but both charts are still redrawn below.
                mCal.setTime(Constants.SDF_YMD.parse(mTargetDate));
                mCal.add(Calendar.DATE, 6);
                mChart1ToDate.setText(Constants.SDF_YMD.format(mCal.getTime()));
                mChart1FromDate.setText(mTargetDate);
                mChart2ToDate.setText(Constants.SDF_YMD.format(mCal.getTime()));
                mChart2FromDate.setText(mTargetDate);
                mChart1.setBaseData(mChart1TypeSelection, mChart1UnitSelection, mTargetDate, Constants.SDF_YMD.format(mCal.getTime()), mDateText.getText().toString());
                mChart2.setBaseData(mChart2TypeSelection, mChart2UnitSelection, mTargetDate, Constants.SDF_YMD.format(mCal.getTime()), mDateText.getText().toString());
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            // mCal holds the current time here, so going back six days gives the start of the week
            // that ends today.
            mCal.add(Calendar.DATE, -6);
            mChart1ToDate.setText(Constants.SDF_YMD.format(new Date()));
            mChart1FromDate.setText(Constants.SDF_YMD.format(mCal.getTime()));
            mChart2ToDate.setText(Constants.SDF_YMD.format(new Date()));
            mChart2FromDate.setText(Constants.SDF_YMD.format(mCal.getTime()));
            mChart1.setBaseData(mChart1TypeSelection, mChart1UnitSelection, Constants.SDF_YMD.format(mCal.getTime()), Constants.SDF_YMD.format(new Date()), mDateText.getText().toString());
            mChart2.setBaseData(mChart2TypeSelection, mChart2UnitSelection, Constants.SDF_YMD.format(mCal.getTime()), Constants.SDF_YMD.format(new Date()), mDateText.getText().toString());
        }
        // Both charts redraw on every start, after their base data is in place.
        mChart1.drawChart();
        mChart2.drawChart();
    }


    /**
     * Request 1 is the top date input: its result is parsed and formatted again, so the stored
     * text is always in SDF_YMD form, and then saved as the preference. The chart codes put the
     * returned string straight into the field and the chart and redraw that chart alone. Cancelled
     * results change nothing. The fields stay disabled until onAfterResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String date;
        Date d;
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // A missing or unparsable date throws here, and the catch leaves the
                        // header text and preference unchanged.
                        date = data.getStringExtra("date");
                        d = Constants.SDF_YMD.parse(date);
                        mDateText.setText(Constants.SDF_YMD.format(d));
                        updatePreference(Constants.SDF_YMD.format(d));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CALENDAR_CHART1_TO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        date = data.getStringExtra("date");
                        mChart1ToDate.setText(date);
                        mChart1.setEndDate(date);
                        mChart1.drawChart();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CALENDAR_CHART1_FROM:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        date = data.getStringExtra("date");
                        mChart1FromDate.setText(date);
                        mChart1.setStartDate(date);
                        mChart1.drawChart();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CALENDAR_CHART2_TO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        date = data.getStringExtra("date");
                        mChart2ToDate.setText(date);
                        mChart2.setEndDate(date);
                        mChart2.drawChart();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CALENDAR_CHART2_FROM:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        date = data.getStringExtra("date");
                        mChart2FromDate.setText(date);
                        mChart2.setStartDate(date);
                        mChart2.drawChart();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        // Runs for every request code and result, including cancels and unknown codes.
        MyCustomActivity act = (MyCustomActivity) getActivity();
        act.keepLocale();
    }

    /**
     * Checks all six meal boxes of one chart and enables all six meals on it. A chart of 1 means
     * chart 1, and any other value means chart 2.
     */
    private void resetMeals(int chart) {
        // Set before the boxes are checked and cleared afterwards, so the setChecked calls cannot
        // lead to a mealClick redraw; the chart then gets all six meals in one setMeals call.
        isReset = true;
        if(chart == 1) {
            mChart1Breakfast.setChecked(true);
            mChart1LightBreakfast.setChecked(true);
            mChart1Lunch.setChecked(true);
            mChart1Teatime.setChecked(true);
            mChart1Dinner.setChecked(true);
            mChart1Siuyeh.setChecked(true);
            mChart1.setMeals(true, true, true, true, true, true);
        } else {
            mChart2Breakfast.setChecked(true);
            mChart2LightBreakfast.setChecked(true);
            mChart2Lunch.setChecked(true);
            mChart2Teatime.setChecked(true);
            mChart2Dinner.setChecked(true);
            mChart2Siuyeh.setChecked(true);
            mChart2.setMeals(true, true, true, true, true, true);
        }
        isReset = false;
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
            }

    /**
     * With a login token, sends a GET to dashboardController.php with section getEventForApp and
     * the login id; on success a non-null body goes to processEvents, and on failure a toast shows
     * the server message or the no-connection text if it is empty. With an empty token it parses
     * the embedded sample synchronously instead.
     */
    private void fetchEvents() {
        String sampleJson;
        if(!mLoginToken.isEmpty()) {
            try {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("section", "getEventForApp"));
                params.add(new BasicNameValuePair("user_id", mLoginID));
                AsyncWebService task = new AsyncWebService(
                        getActivity(),
                        Constants.REQUEST_GET,
                        "dashboardController.php",
                        params,
                        new AsyncWebService.OnCallBackInterface() {
                            @Override
                            public void onFinished(Boolean status, String result, String message) {
                                // Exceptions in the callback, such as a missing context after the
                                // fragment is gone, are caught here and only printed.
                                try {
                                    if (status) {
                                        if (result != null) {
                                            processEvents(result);
                                        }
                                    } else {
                                        if (message == null || message.isEmpty())
                                            message = getResources().getString(R.string.no_connection_msg);
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
                task.execute();
            } catch (Exception e) {
                mEventList.clear();
                e.printStackTrace();
            }
        } else {
            // Sample data in the array-of-arrays shape that processEvents reads, used when there
            // is no login token.
            sampleJson = "[[{\"id\":\"72\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"68.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":\"20.00\",\"waist\":\"30.00\",\"waist_unit\":\"inch\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-18\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:27:22\",\"updated_at\":\"2016-10-19 16:27:30\"},{\"id\":\"73\",\"user_id\":\"99999999\",\"target_weight\":null,\"target_weight_unit\":\"kg\",\"current_weight\":\"71.00\",\"current_weight_unit\":\"kg\",\"height\":null,\"height_unit\":\"m\",\"fat\":\"25.00\",\"waist\":\"35.00\",\"waist_unit\":\"inch\",\"bmi\":null,\"bmi_value\":\"0\",\"ideal_weight_upper\":null,\"ideal_weight_lower\":null,\"ideal_weight_unit\":\"kg\",\"remark\":null,\"record_date\":\"2016-10-06\",\"is_active\":\"1\",\"created_at\":\"2016-10-19 16:28:06\",\"updated_at\":\"2016-10-19 16:28:09\"}],[],[],[],[],[{\"id\":\"111\",\"user_id\":\"99999999\",\"record_date\":\"2016-10-18\",\"exe_order\":\"1\",\"exe_type\":\"exercise_stretch,exercise_aero\",\"exe_record_time\":\"00:30\",\"exe_duration\":\"20\",\"exe_steps\":null,\"remark\":null,\"created_at\":\"2016-10-19 16:29:35\",\"updated_at\":\"2016-10-19 16:29:55\"},{\"id\":\"112\",\"user_id\":\"99999999\",\"record_date\":\"2016-10-18\",\"exe_order\":\"2\",\"exe_type\":\"exercise_resis\",\"exe_record_time\":\"08:00\",\"exe_duration\":\"60\",\"exe_steps\":null,\"remark\":null,\"created_at\":\"2016-10-19 16:29:56\",\"updated_at\":\"2016-10-19 16:30:12\"}]]";
            processEvents(sampleJson);
        }
    }

    /**
     * Reads an outer JSON array of groups, each an array of objects, and adds every object's
     * record_date to mEventList in order. Empty groups add nothing and repeated dates are kept.
     * Example: [[{A},{B}],[],[{C}]] gives three dates, A, B, C. Any malformed group or object, or
     * one missing record_date, clears the whole list, so the result is either every date or none.
     */
    public void processEvents(String result) {
        JSONObject event;
        mEventList.clear();
        try {
            JSONArray groups = new JSONArray(result);
            for(int i = 0; i< groups.length(); i++) {
                JSONArray group = groups.getJSONArray(i);
                for(int j = 0; j < group.length(); j++) {
                    event = group.getJSONObject(j);
                    mEventList.add(event.getString("record_date"));
                }
            }
        } catch (Exception e) {
            mEventList.clear();
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position, boolean isFragment) {
        // When isFragment is true the page is switched. Otherwise chart 1's type spinner is set to the
        // tapped position, after the parent is asked to focus the chart-2 from-date field.
        if (isFragment) {
            // Passes the tapped position to the host, which switches pages.
            mChange.pageChange(position, false);
        } else {
            mChart2FromDate.getParent().requestChildFocus(mChart2FromDate, mChart2FromDate);
            mChart1Type.setSelection(position);
        }
    }

    /**
     * Empty gesture callbacks are required by OnChartGestureListener; only onChartGestureEnd does
     * any work.
     */
    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // Any gesture other than a single tap clears highlights. Both charts report here without
        // saying which one it was, so both are cleared.
        if(lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
            // Passing null clears any highlight on that chart.
            mChart1.highlightValues(null);
            mChart2.highlightValues(null);
        }
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {}

    @Override
    public void onChartDoubleTapped(MotionEvent me) {}

    @Override
    public void onChartSingleTapped(MotionEvent me) {}

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {}

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {}

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {}

    @Override
    public void onNothingSelected() {}

    /**
     * Hands the tap back to the listener's own pre-click handling.
     */
    @Override
    public void onCalendarClick(BaseCalendarClickListener listener) {
        listener.onPreCalendarClick();
    }

    /**
     * Resets the header date to today and saves it as the preference; neither chart is redrawn
     * here.
     */
    @Override
    public void onCalendarReset(BaseCalendarClickListener listener) {
        Date date = new Date();
        mDateText.setText(Constants.SDF_YMD.format(date));
        updatePreference(Constants.SDF_YMD.format(date));
    }

    /**
     * True only when the login id matches this fixed id, ignoring case; onStart uses it to choose
     * between the target-date range and the range ending today.
     */
    public boolean isGuestLogin() {
        return mLoginID.equalsIgnoreCase("43164");
    }
}
