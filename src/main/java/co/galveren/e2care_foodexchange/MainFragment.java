/*
 * Builds the dashboard page. On each resume it marks menu entry 0. For a guest it renders
 * GuestData's fixed JSON. With a login token it first fetches the user's card order and then the
 * summary for mTargetDate from the dashboard controller. The two requests are chained because
 * showSummary needs both JSON texts. It keeps the keys that the order sets to "1", reads each
 * card's current and diff values, and hands at most MAX_DASHBOARD_OPTIONS cards to the adapter.
 */
package co.galveren.e2care_foodexchange;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.adapter.DashboardSummaryAdapter;
import co.galveren.e2care_foodexchange.fragment.MgntToolBaseFragment;
import co.galveren.e2care_foodexchange.model.SummaryItem;
import co.galveren.e2care_foodexchange.model.TypedData;
import co.galveren.e2care_foodexchange.service.AsyncWebService;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.GuestData;

/**
 * The home page (codes 1 and 900): a card for each summary item the user's dashboard order
 * switches on, with its current value and its change. A guest sees GuestData's sample.
 */
public class MainFragment extends MgntToolBaseFragment implements DashboardSummaryAdapter.ItemClickListener {

    /** The order's keys and the summary's data_type for each, in the order the cards show. */
    private static final String[][] ITEMS = { {"glucose", "glucose"}, {"sugar", "sugar"},
            {"calorie", "calorie"}, {"weight", "weight"}, {"bmi", "bmi"}, {"fat", "fat"},
            {"waist", "waist"}, {"bp_upper", "up_pressure"}, {"bp_lower", "low_pressure"},
            {"temp", "temp"}, {"emotion", "emotion"}, {"exercise", "exe"} };

    /**
     * Created in onCreateView; showSummary passes its cards to it through addAll.
     */
    private DashboardSummaryAdapter mAdapter;

    @Override
    public void onAfterResume() {
        super.onAfterResume();
        ((MyCustomActivity) getActivity()).changeSelected(0);
        // A guest never reaches the network: both JSON texts come from GuestData.
        if (((MyCustomActivity) getActivity()).isGuestLogin()) {
            showSummary(GuestData.DASHBOARD_ORDER_JSON, GuestData.DASHBOARD_SUMMARY_JSON);
        } else if (!mLoginToken.isEmpty()) {
            fetchOrder();
        }
    }

    @Override
    public void createBasicElements(View view) {
        createTopLeftMenu(view);
        createTopRightMenu(view);
        createBottomMenu(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        createBasicElements(view);
        mAdapter = new DashboardSummaryAdapter(getActivity(), this);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.summary_list);
        // Two vertical columns of staggered cards, so cards may differ in height.
        list.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        list.setAdapter(mAdapter);
        return view;
    }

    @Override
    public boolean onLeaveFragment(int nextView) {
        // Never blocks navigation away from the dashboard.
        return true;
    }

    /** A card opens its page; the analysis button opens the charts. */
    @Override
    public void onItemClick(int target, boolean isFragment) {
        // isFragment false means the analysis button was pressed, so target is ignored. The switch
        // is not forced, but this page's onLeaveFragment always agrees.
        mChange.pageChange(isFragment ? target : Constants.SECTION6_FRAGMENT, false);
    }

    private void fetchOrder() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("section", "order"));
        params.add(new BasicNameValuePair("user_id", mLoginID));
        new AsyncWebService(getActivity(), Constants.REQUEST_GET, Constants.DASHBOARD_CONTROLLER, params,
                new AsyncWebService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean status, final String order, String reason) {
                        // A failed request or a null body ends the chain quietly: no summary is
                        // fetched and the cards stay as they were.
                        if (status && order != null) fetchSummary(order);
                    }
                }).execute();
    }

    private void fetchSummary(final String order) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("section", "summary"));
        params.add(new BasicNameValuePair("user_id", mLoginID));
        // mTargetDate chooses which day's summary is shown.
        params.add(new BasicNameValuePair("record_date", mTargetDate));
        new AsyncWebService(getActivity(), Constants.REQUEST_GET, Constants.DASHBOARD_CONTROLLER, params,
                new AsyncWebService.OnCallBackInterface() {
                    @Override
                    public void onFinished(Boolean status, String summary, String reason) {
                        if (status && summary != null) showSummary(order, summary);
                    }
                }).execute();
    }

    private void showSummary(String orderJson, String summaryJson) {
        try {
            JSONObject order = new JSONObject(orderJson);
            JSONObject summary = new JSONObject(summaryJson);
            List<TypedData> data = new ArrayList<>();
            for (String[] item : ITEMS) {
                // A key missing from the order reads as "" from optString, so it hides its card
                // just as "0" does.
                if (!"1".equals(order.optString(item[0]))) continue;
                SummaryItem summaryItem = new SummaryItem();
                summaryItem.data_type = item[1];
                // A card whose data_type is absent from the summary is still added, with value and
                // delta left as SummaryItem starts them.
                JSONObject values = summary.optJSONObject(item[1]);
                if (values != null) {
                    // JSON null, or a missing key, becomes Java null and not the text "null". For
                    // example {"current":null,"diff":"-0.5"} gives value null and delta "-0.5".
                    summaryItem.value = values.isNull("current") ? null : values.getString("current");
                    summaryItem.delta = values.isNull("diff") ? null : values.getString("diff");
                }
                TypedData typedData = new TypedData();
                typedData.type = Constants.SUMMARY_ITEM;
                typedData.data = summaryItem;
                data.add(typedData);
                // ITEMS order decides which switched-on cards fit under the cap; keys later in
                // ITEMS are the ones left out.
                if (data.size() == Constants.MAX_DASHBOARD_OPTIONS) break;
            }
            mAdapter.addAll(data);
        } catch (Exception e) {
            // Any parse error, such as malformed JSON, is only logged. The adapter is untouched
            // because addAll is the last step.
            e.printStackTrace();
        }
    }
}
