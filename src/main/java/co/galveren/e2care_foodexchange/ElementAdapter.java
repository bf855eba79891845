/*
 * Binds a list of ElementObj to rows of view_element_item, each showing a nutrient's name and its
 * prepared quantity text. Rows are recycled, and each row keeps a ViewHolder in its tag.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List rows for the nutrients of one food: the nutrient's name and its amount with the unit.
 */
public class ElementAdapter extends ArrayAdapter<ElementObj> {
    private Activity mContext;

    public ElementAdapter(Activity context, List<ElementObj> objects) {
        super(context, R.layout.view_element_item, objects);
        mContext = context;
    }

    /**
     * Caches a row's two TextViews so that a recycled row does not need findViewById again.
     */
    static class ViewHolder {
        public TextView mName;
        public TextView mQuantity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A row is inflated and given a holder only when the list has no recycled row to hand
        // over. Otherwise the tag set here earlier is reused.
        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            rowView = inflater.inflate(R.layout.view_element_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mName = (TextView) rowView.findViewById(R.id.element_name);
            viewHolder.mQuantity = (TextView) rowView.findViewById(R.id.element_quantity);
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        ElementObj item = getItem(position);

        holder.mName.setText(item.getName());
        // The quantity text is shown as given, so its number format and unit come from ElementObj.
        holder.mQuantity.setText(item.getQuantity());

        return rowView;
    }
}
