/*
 * Shows a list of photos as square thumbnails a quarter of the screen wide, each with an optional
 * checkbox. Ticked photos are collected in mSelected. After every change, the adapter tells the
 * Section5Fragment in the activity's frame container whether at least one photo is selected, so it
 * can enable or disable deleting.
 */
package co.galveren.e2care_foodexchange;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.galveren.e2care_foodexchange.activity.MyCustomActivity;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private List<PhotoObj> mList;
	private Boolean mCanSelect;
	private List<PhotoObj> mSelected;
	
	public ImageAdapter(Context ctx, List<PhotoObj> arr, String photo_type){
		mContext = ctx;
		mList = arr;
		// An empty photo_type makes the photos selectable; any other value hides every checkbox.
		mCanSelect = (photo_type.isEmpty())?true:false;
		mSelected = new ArrayList<PhotoObj>();
	}
	
	/**
	 * Returns the live list, so callers see later ticks and unticks without asking again.
	 */
	public List<PhotoObj> getSelectedList(){
		return mSelected;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			// For example, a 1080-pixel-wide screen gives 270-pixel square thumbnails.
			int imageSize = screenWidth / 4;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ViewHolder holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.view_photo_item, parent, false);
			holder.mContainer = (RelativeLayout)convertView.findViewById(R.id.container);
			holder.mPhoto = (ImageView) convertView.findViewById(R.id.photo);
			holder.mCheckbox = (CheckBox)convertView.findViewById(R.id.checkbox);
			RelativeLayout.LayoutParams pvWrap = new RelativeLayout.LayoutParams(imageSize, imageSize);
			// Resizes the photo inside its container to the square size; this is done only when
			// the row is first inflated, since recycled rows keep it.
			holder.mContainer.updateViewLayout(holder.mPhoto, pvWrap);
			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder)convertView.getTag();
			// Clears the bitmap left from the row's previous photo before the new one is loaded
			// into it.
			holder.mPhoto.setImageBitmap(null);
		}
		final PhotoObj photo = mList.get(position);
		ViewHolder holder = (ViewHolder)convertView.getTag();
		CameraObj.displayPhoto(photo.getFileName(), holder.mPhoto, "");
		if(!mCanSelect)
			holder.mCheckbox.setVisibility(View.GONE);
		// The listener is replaced on every bind, so a recycled checkbox adds or removes the photo
		// at its current position. The tick is first set to this photo's selection, with no
		// listener, so the previous photo's listener does not see it.
		holder.mCheckbox.setOnCheckedChangeListener(null);
		// Matched with PhotoObj's equals, so the tick survives scrolling as long as the same
		// object or an equal one stays in the list.
		holder.mCheckbox.setChecked(mSelected.contains(photo));
		holder.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
	            if(isChecked){
	            	mSelected.add(photo);
	            }else{
	            	mSelected.remove(photo);
	            }
	            updateDeleteBtn();
	        }
		});
		return convertView;
	}
	
	private void updateDeleteBtn(){
		// Requires mContext to be a MyCustomActivity; the cast fails for any other context.
		Fragment frag = ((MyCustomActivity)mContext).getSupportFragmentManager().findFragmentById(R.id.frame_container);
		if(frag instanceof Section5Fragment){
			// True once one or more photos are selected, for example after the first tick, and
			// false again when the last one is unticked.
			if(mSelected.size() > 0)
				((Section5Fragment)frag).checkDeleteList(true);
			else
				((Section5Fragment)frag).checkDeleteList(false);
		}
	}

	// view holder
	static class ViewHolder {
		public RelativeLayout mContainer;
		public ImageView mPhoto;
		public CheckBox mCheckbox;
	}
	
}
