package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * List rows for the food search results: the food's photo, its name and an arrow to its detail
 * page. The adapter works on the caller's list itself, so clear() empties that list.
 */
public class FoodAdapter extends ArrayAdapter<FoodObj> {
    private Activity mContext;

    public FoodAdapter(Activity context, List<FoodObj> objects) {
        super(context, R.layout.view_food_item, objects);
        mContext = context;
    }

    static class ViewHolder {
        public ImageView mPhoto;
        public TextView mName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            rowView = inflater.inflate(R.layout.view_food_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mPhoto = (ImageView) rowView.findViewById(R.id.food_photo);
            viewHolder.mName = (TextView) rowView.findViewById(R.id.food_name);
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        FoodObj item = getItem(position);

        holder.mName.setText(item.getName());

        // The user's search photo when it is on disk, otherwise the bundled search/<id>.jpg asset.
        CameraObj.displayPhoto(item.getFileSearch(), holder.mPhoto, "search/" + String.valueOf(item.getId()) + ".jpg");

        return rowView;
    }
}
