/*
 * Feeds a RecyclerView with a mixed list of date header rows and notice rows, each wrapped in a
 * TypedData whose type field picks the row kind. addAll replaces the whole list, clear empties it
 * and remove drops one row. onCreateViewHolder inflates the layout for a type and caches its child
 * views in the holder. onBindViewHolder then casts the payload to NoticeHeader or NoticeItem and
 * fills those views. Taps on a notice row and on its toggle go to the ItemListener with the
 * position the row was bound at.
 */
package co.galveren.e2care_foodexchange.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.model.NoticeHeader;
import co.galveren.e2care_foodexchange.model.NoticeItem;
import co.galveren.e2care_foodexchange.model.TypedData;
import co.galveren.e2care_foodexchange.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class NoticeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context mContext;
    private ItemListener mItemListener;
    /**
     * Rows in display order; the type of each entry must match the class of its data, because
     * binding casts by type.
     */
    private ArrayList<TypedData> mData = new ArrayList<>();

    public NoticeListAdapter(Context context, ItemListener itemListener) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        mItemListener = itemListener;
    }

    public class NoticeHeaderHolder extends RecyclerView.ViewHolder {
        TextView currentDate;
        public NoticeHeaderHolder(View itemView) {
            super(itemView);
        }
    }

    public class NoticeItemHolder extends RecyclerView.ViewHolder {
        LinearLayout noticeLayout;
        ImageView noticeBorder;
        TextView noticeType;
        TextView noticeMessage;
        ToggleButton cbComplete;
        public NoticeItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Positions passed here are the ones captured when the row was last bound.
     */
    public interface ItemListener {
        void onItemClick(int pos);
        void onItemCheck(int pos, boolean isChecked);
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned here comes back as viewType in onCreateViewHolder, so it must be
        // NOTICE_ITEM or NOTICE_HEADER for the row to get its child views.
        return mData.get(position).type;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Replaces rather than appends: the old rows are dropped first, so passing the same list twice
     * leaves it in the adapter once.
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

    /**
     * Method used for removing a RecyclerView item.
     * @param position - position of item to be removed.
     */
    public void remove(int position) {
        // An index outside 0 to size minus 1 throws IndexOutOfBoundsException before any
        // notification is sent.
        mData.remove(position);
        notifyItemRemoved(position);
        // Rebinding every row from position on lets their click listeners pick up the shifted
        // positions; without it, a tap below the removed row would report its old index.
        notifyItemRangeChanged(position, getItemCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == Constants.NOTICE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_listview_remindsnote, parent, false);
            holder = new NoticeItemHolder(view);
            ((NoticeItemHolder) holder).noticeLayout = (LinearLayout) view.findViewById(R.id.remindnote_item);
            ((NoticeItemHolder) holder).noticeBorder = (ImageView) view.findViewById(R.id.remindnote_border_item);
            ((NoticeItemHolder) holder).noticeType = (TextView) view.findViewById(R.id.remindnote_category_item);
            ((NoticeItemHolder) holder).noticeMessage = (TextView) view.findViewById(R.id.remindnote_category_item_message);
            ((NoticeItemHolder) holder).cbComplete = (ToggleButton) view.findViewById(R.id.remindnote_category_item_checkbox);
        } else if (viewType == Constants.NOTICE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_listview_remindsnote_header, parent, false);
            holder = new NoticeHeaderHolder(view);
            ((NoticeHeaderHolder) holder).currentDate = (TextView) view.findViewById(R.id.date_str);
        } else {
            // Any other type gets the notice layout but no child view lookups, and
            // onBindViewHolder leaves such a row as inflated.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_listview_remindsnote, parent, false);
            holder = new NoticeItemHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder casts below hold because onCreateViewHolder built the holder class from the
        // same type value.
        if (mData.get(position).type == Constants.NOTICE_HEADER) {
            TypedData data = mData.get(position);

            NoticeHeaderHolder header = ((NoticeHeaderHolder) holder);
            NoticeHeader headerData = (NoticeHeader) data.data;
            header.currentDate.setText(headerData.dateStr);
        } else if (mData.get(position).type == Constants.NOTICE_ITEM) {
            TypedData data = mData.get(position);
            NoticeItemHolder item = ((NoticeItemHolder) holder);
            NoticeItem notice = (NoticeItem) data.data;
            // Any other notice_type shows no label and no border colour. A null notice_type
            // throws NullPointerException in a String switch.
            switch (notice.notice_type) {
                case "medic":
                    item.noticeType.setText(mContext.getResources().getString(R.string.remindsnote_medical));
                    item.noticeBorder.setBackgroundColor(mContext.getResources().getColor(R.color.medical_backg_nav_title));
                    break;
                case "booking":
                    item.noticeType.setText(mContext.getResources().getString(R.string.remindsnote_booking));
                    item.noticeBorder.setBackgroundColor(mContext.getResources().getColor(R.color.medical_backg_nav_title));
                    break;
                case "glucose":
                    item.noticeType.setText(mContext.getResources().getString(R.string.remindsnote_bloodsugar));
                    item.noticeBorder.setBackgroundColor(mContext.getResources().getColor(R.color.bloodsugar_backg_nav_title));
                    break;
                default:
                    item.noticeType.setText("");
                    // Holders are recycled, so the border colour set for an earlier row must be
                    // cleared here or it would show on an unlabelled notice.
                    item.noticeBorder.setBackground(null);
                    break;
            }
            item.noticeMessage.setText(notice.notice_message);
            // A fresh listener is set on every bind so it captures this bind's position rather
            // than the one the recycled holder had before.
            item.noticeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemListener.onItemClick(position);
                }
            });
            // setChecked does not fire the OnClickListener, so restoring is_finished on bind sends
            // no onItemCheck.
            item.cbComplete.setChecked(notice.is_finished);
            item.cbComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A ToggleButton flips its own state before calling onClick, so isChecked here
                    // is the new state the user chose.
                    ToggleButton toggle = (ToggleButton) v;
                    mItemListener.onItemCheck(position, toggle.isChecked());
                }
            });
        }
    }
}
