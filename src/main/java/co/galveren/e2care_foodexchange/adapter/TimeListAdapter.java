/*
 * Feeds a RecyclerView with a list of time entries wrapped in TypedData, using the same replace,
 * clear and remove flow as the notice list. Each TIME_ITEM row shows the TimeItem's time text and
 * a remove button. A tap on that button goes to the TimeItemClickListener with the row position
 * and the DELETE click mode.
 */
package co.galveren.e2care_foodexchange.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.model.TimeItem;
import co.galveren.e2care_foodexchange.model.TypedData;
import co.galveren.e2care_foodexchange.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class TimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context mContext;
    private TimeItemClickListener mItemListener;
    /**
     * Rows in display order; entries of type TIME_ITEM must carry a TimeItem, because binding
     * casts to it.
     */
    private ArrayList<TypedData> mData = new ArrayList<>();

    public TimeListAdapter(Context context, TimeItemClickListener itemClickListener) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        mItemListener = itemClickListener;
    }

    public class TimeItemHolder extends RecyclerView.ViewHolder {
        ImageView btnRemove;
        TextView time;
        public TimeItemHolder(View itemView) {
            super(itemView);
        }
    }

    public interface TimeItemClickListener {
        void onTimeItemClick(int pos, Constants.CLICK_MODE clickMode);
    }

    @Override
    public int getItemViewType(int position) {
        return mData.get(position).type;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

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
        mData.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from position on so each remove button captures its new, shifted
        // position.
        notifyItemRangeChanged(position, getItemCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == Constants.TIME_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_item, parent, false);
            holder = new TimeItemHolder(view);
            ((TimeItemHolder) holder).btnRemove = (ImageView) view.findViewById(R.id.btn_remove);
            ((TimeItemHolder) holder).time = (TextView) view.findViewById(R.id.time_value);
        } else {
            // Any other type inflates the same layout without looking up its child views, and
            // binding skips it, so such a row shows the layout unfilled.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_item, parent, false);
            holder = new TimeItemHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (mData.get(position).type == Constants.TIME_ITEM) {
            TypedData data = mData.get(position);

            final TimeItemHolder timeHolder = ((TimeItemHolder) holder);
            // Replaced on every bind so the listener carries this bind's position, not the one
            // from a recycled holder's last row.
            timeHolder.btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter does not remove the row itself; the listener decides, and can
                    // call remove with this position.
                    mItemListener.onTimeItemClick(position, Constants.CLICK_MODE.DELETE);
                }
            });
            timeHolder.time.setText(((TimeItem) data.data).time);
        }
    }
}
