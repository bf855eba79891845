/*
 * Feeds a RecyclerView with dashboard summary cards, one per TypedData entry of type
 * Constants.SUMMARY_ITEM. addAll swaps in a new list and forces a full rebind; onCreateViewHolder
 * inflates the summary_item layout and onBindViewHolder fills it from the entry's SummaryItem: the
 * reading, its change with an up or down arrow, and a title and colour scheme chosen by data_type.
 * The same data_type sets a fragment number and a chart type in the holder, which the card body
 * and the analysis button report to the ItemClickListener given to the constructor, with true for
 * a fragment and false for a chart.
 */
package co.galveren.e2care_foodexchange.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.model.SummaryItem;
import co.galveren.e2care_foodexchange.model.TypedData;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class DashboardSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives card clicks: target is a fragment number when isFragment is true and a chart type
     * when it is false.
     */
    public interface ItemClickListener {
        void onItemClick(int target, boolean isFragment);
    }

    /**
     * Callback for the holder's own whole-view click; onBindViewHolder sets it to a listener that
     * does nothing.
     */
    public interface ClickListener {
        void onClick(int fragment, boolean isFragment);
    }

    private int mScreenWidth;
    private int mHalfScreenWidth;

    private Context mContext;
    private ItemClickListener mItemClickListener;

    private ArrayList<TypedData> mData = new ArrayList<>();
    private List<View> mMenuList = new ArrayList<>(6);

    private LayoutInflater inflater;

    private CardView adsView, secAdsView;

    private int currentPage = 0;
    private boolean isInitAds = false;

    public DashboardSummaryAdapter(Context context, ItemClickListener listener) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        // Screen width minus one cell gap on each side; getDimension gives pixels, which are
        // truncated to int before doubling. Example: a width of 360 with a gap of 8 gives 360 - 16
        // = 344.
        mScreenWidth = ScreenUtils.getScreenDimensionsInDIP(mContext).x - (int) context.getResources().getDimension(R.dimen.cell_gap) * 2;
        // Half of what remains after two more gaps: (344 - 16) / 2 = 164 in the same example, with
        // integer division dropping any odd remainder.
        mHalfScreenWidth = (mScreenWidth - (int) context.getResources().getDimension(R.dimen.cell_gap) * 2) / 2;
        mItemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes straight from each entry's type field, and both onCreateViewHolder
        // and onBindViewHolder branch on it.
        return mData.get(position).type;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Replaces rather than appends: the old entries are cleared first, and notifyDataSetChanged
     * rebinds every visible card.
     */
    public void addAll(List<TypedData> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public class SummaryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        LinearLayout itemLayout;
        TextView itemTitle;
        TextView itemValue;
        TextView deltaValue;
        TextView subtext;
        ImageView arrowImage;
        LinearLayout analysisButton;

        /**
         * fragment starts at 0 and chartType at -1 until onBindViewHolder sets them; the click
         * listeners read them at click time, so a rebind changes what a later click sends.
         */
        int fragment = 0, chartType = -1;

        private ClickListener clickListener;

        public SummaryItemHolder(View itemView) {
            super(itemView);
            // Clicks on the whole item view are forwarded to clickListener, which must be set
            // before a click arrives.
            itemView.setOnClickListener(this);
        }

        public void setFragment(int fragment) {
            this.fragment = fragment;
        }

        public void setChartType(int chartType) {
            this.chartType = chartType;
        }

        public void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View view) {
            // Reports the stored fragment with isFragment true.
            clickListener.onClick(this.fragment, true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only this type has its child views looked up; any other type gets a bare holder whose
        // view fields stay null.
        if (viewType == Constants.SUMMARY_ITEM) { // Summary Item Type

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.summary_item, parent, false);
            SummaryItemHolder itemHolder = new SummaryItemHolder(view);

            itemHolder.itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
            // Child views are looked up once here and cached in the holder, so binding does not
            // search the view tree again.
            itemHolder.itemValue = (TextView) view.findViewById(R.id.item_value);
            itemHolder.deltaValue = (TextView) view.findViewById(R.id.delta_value);
            itemHolder.arrowImage = (ImageView) view.findViewById(R.id.arrow_image);
            itemHolder.itemTitle = (TextView) view.findViewById(R.id.item_title);
            itemHolder.subtext = (TextView) view.findViewById(R.id.subtext);
            itemHolder.analysisButton = (LinearLayout) view.findViewById(R.id.dashboard_analysis);

            return itemHolder;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.summary_item, parent, false);
        return new SummaryItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Entries of any other type are left unbound.
        if (mData.get(position).type == Constants.SUMMARY_ITEM) {

            TypedData item = mData.get(position);
            final SummaryItemHolder itemHolder = (SummaryItemHolder) holder;

            // Replaced on every bind with a listener that ignores clicks, so taps that reach the
            // holder's root view lead nowhere; the card reports clicks through itemLayout and
            // analysisButton below.
            itemHolder.setClickListener(new ClickListener() {
                @Override
                public void onClick(int fragment, boolean isFragment) {

                }
            });

            // A null or empty value shows a dash and hides the change; otherwise the value, and
            // the delta if present, must parse as numbers.
            if (((SummaryItem) item.data).value != null && !((SummaryItem) item.data).value.isEmpty()) {
                switch (((SummaryItem) item.data).data_type) {
                    case "emotion":
                    case "up_pressure":
                    case "low_pressure":
                        // Mood and blood-pressure readings are rounded to whole numbers, so
                        // "120.6" shows as 121; every other type goes through
                        // Constants.DECIMAL_FORMAT.
                        itemHolder.itemValue.setText("" + Math.round(Float.parseFloat(((SummaryItem) item.data).value)));
                        break;

                    default:
                        itemHolder.itemValue.setText(Constants.DECIMAL_FORMAT.format(Double.parseDouble(((SummaryItem) item.data).value)));
                        break;
                }

                if (((SummaryItem) item.data).delta != null && !((SummaryItem) item.data).delta.isEmpty()) {
                    // Parsed once and used both for the magnitude shown and for choosing the
                    // arrow.
                    Float delta = Float.parseFloat(((SummaryItem) item.data).delta);

                    switch (((SummaryItem) item.data).data_type) {
                        case "emotion":
                        case "up_pressure":
                        case "low_pressure":
                            // Only the magnitude is printed and the arrow shows the sign. Example:
                            // a delta of "-2.5" prints the formatted 2.5 with the decrease icon.
                            itemHolder.deltaValue.setText("" + Math.round(Math.abs(delta)));
                            break;

                        default:
                            itemHolder.deltaValue.setText(Constants.DECIMAL_FORMAT.format(Math.abs(delta)));
                            break;
                    }

                    // Each branch sets both visibility and icon, because the holder may be reused
                    // from a card whose change had the other sign or none.
                    if (delta > 0.0f) {
                        itemHolder.arrowImage.setVisibility(View.VISIBLE);
                        itemHolder.arrowImage.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dashboard_icon_increase));
                    } else if (delta < 0.0f) {
                        itemHolder.arrowImage.setVisibility(View.VISIBLE);
                        itemHolder.arrowImage.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dashboard_icon_decrease));
                    } else {
                        // A delta of exactly zero is treated like a missing one: no text and no
                        // arrow.
                        itemHolder.deltaValue.setText("");
                        // INVISIBLE rather than GONE, so the arrow keeps its space and the row
                        // does not shift between cards.
                        itemHolder.arrowImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    itemHolder.deltaValue.setText("");
                    itemHolder.arrowImage.setVisibility(View.INVISIBLE);
                }
            } else {
                itemHolder.itemValue.setText("-");
                itemHolder.arrowImage.setVisibility(View.INVISIBLE);
                itemHolder.deltaValue.setText("");
            }

            // Each data_type sets the title, the colours and the fragment or chartType sent on
            // clicks. up_pressure and low_pressure share fragment 23 and differ only in chart
            // type. bmi, waist, weight and fat share fragment 21. calorie and sugar have no page
            // of their own (fragment 0). The subtext is shown unless the type hides it.
            itemHolder.subtext.setVisibility(View.VISIBLE);
            switch (((SummaryItem) item.data).data_type) {
                case "temp":
                    // Titles come from string resources; the colour resources serve as drawables
                    // for the backgrounds and as colour ints for the subtext.
                    itemHolder.itemTitle.setText(mContext.getResources().getString(R.string.section_dashboard_temperature));
                    itemHolder.itemLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_backg_temperature));
                    itemHolder.subtext.setTextColor(mContext.getResources().getColor(R.color.dash_text_temperature));
                    itemHolder.analysisButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_button_temperature));

                    itemHolder.setFragment(Constants.TEMPERATURE_FRAGMENT);
                    itemHolder.setChartType(Constants.CHART_TEMP);
                    break;

                case "glucose":
                    itemHolder.itemTitle.setText(mContext.getResources().getString(R.string.section_dashboard_bloodsugar));
                    itemHolder.itemLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_backg_bloodsugar));
                    itemHolder.analysisButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_button_bloodsugar));
                    // glucose alone hides the subtext and leaves its text colour as it was;
                    // because holders are reused, the VISIBLE reset before the switch restores the
                    // subtext for the next type bound to this holder.
                    itemHolder.subtext.setVisibility(View.INVISIBLE);

                    itemHolder.setFragment(Constants.GLUCOSE_FRAGMENT);
                    itemHolder.setChartType(Constants.CHART_GLUCOSE);
                    break;

                case "up_pressure":
                    itemHolder.itemTitle.setText(mContext.getResources().getString(R.string.section_dashboard_systolic));
                    itemHolder.itemLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_backg_systolic));
                    itemHolder.subtext.setTextColor(mContext.getResources().getColor(R.color.dash_text_systolic));
                    itemHolder.analysisButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_button_systolic));

                    itemHolder.setFragment(Constants.BLOOD_PRESSURE_FRAGMENT);
                    itemHolder.setChartType(Constants.CHART_BLOODPRESSURE_UPPER);
                    break;

                case "low_pressure":
                    itemHolder.itemTitle.setText(mContext.getResources().getString(R.string.section_dashboard_diastolic));
                    itemHolder.itemLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_backg_diastolic));
                    itemHolder.subtext.setTextColor(mContext.getResources().getColor(R.color.dash_text_diastolic));
                    itemHolder.analysisButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_button_diastolic));

                    itemHolder.setFragment(Constants.BLOOD_PRESSURE_FRAGMENT);
                    itemHolder.setChartType(Constants.CHART_BLOODPRESSURE_LOWER);
                    break;

                case "bmi":
                    itemHolder.itemTitle.setText(mContext.getResources().getString(R.string.section_dashboard_bmi));
                    itemHolder.itemLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_backg_bmi));
                    itemHolder.subtext.setTextColor(mContext.getResources().getColor(R.color.dash_text_bmi));
                    itemHolder.analysisButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_button_bmi));

                    itemHolder.setFragment(Constants.WEIGHT_FRAGMENT);
                    itemHolder.setChartType(Constants.CHART_BMI);
                    break;

                case "waist":
                    itemHolder.itemTitle.setText(mContext.getResources().getString(R.string.section_dashboard_waist));
                    itemHolder.itemLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_backg_waist));
                    itemHolder.subtext.setTextColor(mContext.getResources().getColor(R.color.dash_text_waist));
                    itemHolder.analysisButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_button_waist));

                    itemHolder.setFragment(Constants.WEIGHT_FRAGMENT);
                    itemHolder.setChartType(Constants.CHART_WAIST);
                    break;

                case "weight":
                    itemHolder.itemTitle.setText(mContext.getResources().getString(R.string.section_dashboard_weight));
                    itemHolder.itemLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_backg_weight));
                    itemHolder.subtext.setTextColor(mContext.getResources().getColor(R.color.dash_text_weight));
                    itemHolder.analysisButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_button_weight));

                    itemHolder.setFragment(Constants.WEIGHT_FRAGMENT);
                    itemHolder.setChartType(Constants.CHART_WEIGHT);
                    break;

                case "fat":
                    itemHolder.itemTitle.setText(mContext.getResources().getString(R.string.section_dashboard_fat));
                    itemHolder.itemLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_backg_fat));
                    itemHolder.subtext.setTextColor(mContext.getResources().getColor(R.color.dash_text_fat));
                    itemHolder.analysisButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_button_fat));

                    itemHolder.setFragment(Constants.WEIGHT_FRAGMENT);
                    itemHolder.setChartType(Constants.CHART_FAT);
                    break;

                case "emotion":
                    itemHolder.itemTitle.setText(mContext.getResources().getString(R.string.section_dashboard_mood));
                    itemHolder.itemLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_backg_mood));
                    itemHolder.subtext.setTextColor(mContext.getResources().getColor(R.color.dash_text_mood));
                    itemHolder.analysisButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_button_mood));

                    itemHolder.setFragment(Constants.EMOTION_FRAGMENT);
                    itemHolder.setChartType(Constants.CHART_EMOTION);
                    break;

                case "exe":
                    itemHolder.itemTitle.setText(mContext.getResources().getString(R.string.section_dashboard_exercise));
                    itemHolder.itemLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_backg_sport));
                    itemHolder.subtext.setTextColor(mContext.getResources().getColor(R.color.dash_text_sport));
                    itemHolder.analysisButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_button_sport));

                    itemHolder.setFragment(Constants.SPORT_FRAGMENT);
                    itemHolder.setChartType(Constants.CHART_EXERCISE);
                    break;

                case "calorie":
                    itemHolder.itemTitle.setText(mContext.getResources().getString(R.string.section_dashboard_calorie));
                    itemHolder.itemLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_backg_calorie));
                    itemHolder.subtext.setTextColor(mContext.getResources().getColor(R.color.dash_text_calorie));
                    itemHolder.analysisButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_button_calorie));

                    // 0 is also the holder's starting fragment value, so the card body reports 0
                    // while the analysis button still reports the chart type.
                    itemHolder.setFragment(0);
                    itemHolder.setChartType(Constants.CHART_CALORIE);
                    break;

                case "sugar":
                    itemHolder.itemTitle.setText(mContext.getResources().getString(R.string.section_dashboard_carbohydrate));
                    itemHolder.itemLayout.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_backg_saccharide));
                    itemHolder.subtext.setTextColor(mContext.getResources().getColor(R.color.dash_text_saccharide));
                    itemHolder.analysisButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.dash_button_saccharide));

                    itemHolder.setFragment(0);
                    itemHolder.setChartType(Constants.CHART_CARBON);
                    break;

                // An unknown data_type changes nothing here, so the title, colours, fragment and
                // chartType keep what the holder already held: its starting 0 and -1, or values
                // from an earlier bind.
                default:
                    break;
            }

            // New listeners are set on each bind; they read itemHolder.fragment when clicked, so
            // they follow the values just set above.
            itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mItemClickListener.onItemClick(itemHolder.fragment, true);
                }
            });

            itemHolder.analysisButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The analysis button sends the chart type with isFragment false, which lets
                    // the listener tell the two kinds of id apart.
                    mItemClickListener.onItemClick(itemHolder.chartType, false);
                }
            });
        }
    }
}
