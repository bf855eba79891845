/*
 * Backs an expandable list of food groups. Each header is a FoodObj, and its children come from a
 * map keyed by that header's name. Group rows show the header name, an icon looked up by drawable
 * name, and an arrow. The arrow is lit while the group's position is recorded as expanded in
 * mSelected, which the expand and collapse callbacks keep up to date.
 */
package co.galveren.e2care_foodexchange;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class ExpandAdapter extends BaseExpandableListAdapter{
	private Context mContext;
	private List<FoodObj> mListHeader;
	/**
	 * Keyed by header name, so a header's getName must match a map key exactly for that group to
	 * have children.
	 */
	private HashMap<String, List<FoodObj>> mListChild;
	/**
	 * Holds the positions of expanded groups as strings, for example "3" for the fourth group.
	 * Groups are matched by string equality, not by index.
	 */
	public List<String> mSelected;
	
	public ExpandAdapter(Context context, List<FoodObj> listheader, HashMap<String, List<FoodObj>> listchild) {
		this.mContext = context;
		this.mListHeader = listheader;
		this.mListChild = listchild;
		mSelected = new ArrayList<String>();
	}

	// section child ---------------------------------------------------------
	//
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		String key = this.mListHeader.get(groupPosition).getName();
		// A header with no map entry makes get return null, so this call throws; getChildrenCount
		// reports 0 for such a group, so the list never asks for its children.
		return this.mListChild.get(key).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds reports false: the same id can point
		// to another item once the lists change.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final FoodObj childObj = (FoodObj) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with no parent means the layout's root parameters from XML are not applied
			// to the row.
			convertView = inflater.inflate(R.layout.view_expand_child, null);
		}else {
			LinearLayout container = (LinearLayout)convertView.findViewById(R.id.child_container);
			container.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.group_food_child));
		}
		TextView title = (TextView)convertView.findViewById(R.id.child_title);
		title.setText(childObj.getName());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		String key = this.mListHeader.get(groupPosition).getName();
		try {
			// A missing key makes get return null and size throw, which lands in the catch and
			// yields 0 children.
			return this.mListChild.get(key).size();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	

	// section group -------------------------------------------------------------
	//
	@Override
	public Object getGroup(int groupPosition) {
		return this.mListHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.mListHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final FoodObj foodObj = (FoodObj) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_expand_topic, null);
		}
		TextView title = (TextView)convertView.findViewById(R.id.topic_title);
		ImageView image = (ImageView)convertView.findViewById(R.id.topic_icon);
		ImageView btn = (ImageView)convertView.findViewById(R.id.btn_down);
		// For example, after group 2 expands, "2" is in mSelected, so its row gets btn_down_on;
		// every other row is reset to btn_down, because rows are recycled.
		if(mSelected.contains(String.valueOf(groupPosition)))
			btn.setImageDrawable(mContext.getResources().getDrawable((R.drawable.btn_down_on)));
		else
			btn.setImageDrawable(mContext.getResources().getDrawable((R.drawable.btn_down)));
		title.setText(foodObj.getName());
		// getIdentifier gives 0 when no drawable has that name; the -1 from getResourceId appears
		// only if the lookup throws.
		image.setImageResource(getResourceId(foodObj.getGroupIcon(),"drawable",mContext.getPackageName()));
		return convertView;
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
	   super.onGroupExpanded(groupPosition);
	   // Stored as a string so that the remove in onGroupCollapsed matches by equals rather than
	   // being read as an index.
	   mSelected.add(String.valueOf(groupPosition));
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition) {
	   super.onGroupCollapsed(groupPosition);
	   // With a String argument this calls remove(Object), so it drops the matching entry and
	   // never shifts by index.
	   mSelected.remove(String.valueOf(groupPosition));
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	// system controler --------------------------------------------------------
	//
	private int getResourceId(String name, String defType, String defPackage){
	    try{
	    	return mContext.getResources().getIdentifier(name, defType, defPackage);
	    }catch(Exception e){
	    	e.printStackTrace();
	    	return -1;
	    }
	}

}
