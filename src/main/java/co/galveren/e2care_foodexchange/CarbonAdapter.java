/*
 * Binds each CarbonObj of a list to a food row showing name, reference, quantity, unit, photo,
 * bookmark star, checkbox and six nutrient columns, and turns row actions into calls on the
 * fragment that implements onSection3ActionListener. A ViewHolder built once per inflated row is
 * stored in the row's tag and reused when the list recycles the view, so getView rebinds every
 * field and listener each time. Confirming a quantity edit runs reCalculate, which writes scaled
 * nutrients into the item's FoodObj and the columns, then reports the clamped quantity to the
 * listener. For guest users the buttons are dimmed and their clicks do nothing.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.onSection3ActionListener;

import java.util.List;

public class CarbonAdapter  extends ArrayAdapter<CarbonObj> {
	/**
	 * The add button casts this to MyCustomActivity, so that button works only when the adapter is
	 * given that activity type.
	 */
	private Activity mContext;
	/**
	 * This is the same list given to the superclass; getView indexes it by position.
	 */
	private List<CarbonObj> mObj;
	/**
	 * Stays null when the fragment does not implement the interface; the checkbox, quantity,
	 * delete and star actions call it.
	 */
	private onSection3ActionListener mListener;
	/**
	 * Queried with the food id to choose the star icon.
	 */
	private BookmarkObj mFavorite;
	/**
	 * isGuestLogin calls equalsIgnoreCase on this, so it must not be null.
	 */
	private String userid;
	
	public CarbonAdapter(Activity context, Fragment frag, List<CarbonObj> objects, BookmarkObj bookmark, String id) 
	{
		super(context, R.layout.view_listview_item, objects);
		
		mContext = context;
		mFavorite = bookmark;
		mObj = objects;
		userid = id;
		
		if (frag instanceof onSection3ActionListener)
		{
			mListener = (onSection3ActionListener)frag;
		}
	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	static class ViewHolder
	{
		public ImageView mCheckbox;
		public TextView mName;
		public TextView mReference;
		public EditTextBackEvent mQuantity;
		public TextView mUnit;
		public ImageView mAdd;
		public ImageView mDelete;
		public ImageView mPhoto;
		public ImageView mStar;
		public TextView mColumn1;
		public TextView mColumn2;
		public TextView mColumn3;
		public TextView mColumn4;
		public TextView mColumn5;
		public TextView mColumn6;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		
		final CarbonObj mCarbon = mObj.get(position);
		
		if (rowView == null)
		{
			// Filters are attached only to newly inflated rows, and recycled rows keep them. The
			// length filter caps the text at 7 characters and runs before the number filter.
			InputFilter lenQuant = new InputFilter.LengthFilter(7);
			InputFilter numQuant = new NumberInputFilter(5, 2);
			InputFilter[] filterQuant = {lenQuant, numQuant};
			
			LayoutInflater inflater = mContext.getLayoutInflater();
			ViewHolder viewHolder = new ViewHolder();
			rowView = inflater.inflate(R.layout.view_listview_item, parent, false);
		
			viewHolder.mCheckbox = (ImageView) rowView.findViewById(R.id.checkbox);
	        viewHolder.mName = (TextView) rowView.findViewById(R.id.name);
	        viewHolder.mReference = (TextView) rowView.findViewById(R.id.reference);
	        viewHolder.mQuantity = (EditTextBackEvent) rowView.findViewById(R.id.input_quantity);
	        viewHolder.mQuantity.setFilters(filterQuant);
	        viewHolder.mUnit = (TextView) rowView.findViewById(R.id.unit);
	        viewHolder.mAdd = (ImageView) rowView.findViewById(R.id.btn_add);
	        viewHolder.mDelete = (ImageView) rowView.findViewById(R.id.btn_delete);
	        viewHolder.mPhoto = (ImageView) rowView.findViewById(R.id.photo);
	        viewHolder.mStar = (ImageView) rowView.findViewById(R.id.btn_star);
	        viewHolder.mColumn1 = (TextView) rowView.findViewById(R.id.lbl_column1);
	        viewHolder.mColumn2 = (TextView) rowView.findViewById(R.id.lbl_column2);
	        viewHolder.mColumn3 = (TextView) rowView.findViewById(R.id.lbl_column3);
	        viewHolder.mColumn4 = (TextView) rowView.findViewById(R.id.lbl_column4);
	        viewHolder.mColumn5 = (TextView) rowView.findViewById(R.id.lbl_column5);
	        viewHolder.mColumn6 = (TextView) rowView.findViewById(R.id.lbl_column6);
	        
			rowView.setTag(viewHolder);
		}
		
		final ViewHolder holder = (ViewHolder) rowView.getTag();
		// This FoodObj belongs to the CarbonObj, so values reCalculate writes into it appear on
		// the next bind.
		final FoodObj item = mCarbon.getFoodObj();
		
		// name 
		holder.mName.setText(item.getName());
		
		// select the view after a delay
		holder.mName.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	holder.mName.setSelected(true);
		    }
		}, 5000);
		
		try
		{
			// quantity
			float quant = Float.parseFloat(mCarbon.getQuant());
			// A negative quantity clears the field, so a recycled row shows no earlier item's text.
			if (quant >= 0)
			{
				// String.valueOf on a float adds a fraction, so a stored "2" appears as "2.0".
				holder.mQuantity.setText(String.valueOf(quant));
			}
			else holder.mQuantity.setText("");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// A null or non-numeric quantity also clears the field.
			holder.mQuantity.setText("");
		}
		
		// reference
		holder.mReference.setText(item.getReference());
		
		// select the view after a delay
		holder.mReference.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	holder.mReference.setSelected(true);
		    }
		}, 5000);
		
		// unit
		holder.mUnit.setText(item.getUnit());
		
		// checkbox
		int res = mCarbon.getChosen() == 1 ? R.drawable.checked : R.drawable.unchecked;
		// A chosen value of 1 draws checked; any other value draws unchecked.
		holder.mCheckbox.setImageDrawable(mContext.getResources().getDrawable(res));
		holder.mCheckbox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isGuestLogin())
				{
					return;
				}
				
				ImageView checkbox = holder.mCheckbox;
				// The listener gets the quantity currently in the field, or 0 when the field is
				// empty or unparseable, together with the checkbox view.
				mListener.updateSelectFood(item.getId(), formatInput(holder.mQuantity.getText().toString()), checkbox);
				
				// change check box status
				if (checkbox != null)
				{
					int newRes = R.drawable.checked;
					// The icon toggles by comparing constant states with the unchecked resource:
					// an unchecked icon becomes checked and anything else becomes unchecked. The
					// adapter does not change the chosen flag here, and the next bind redraws from
					// getChosen.
					Drawable.ConstantState cs1 = checkbox.getDrawable().getConstantState();
					Drawable.ConstantState cs2 = mContext.getResources().getDrawable(R.drawable.unchecked).getConstantState();
					if (cs1 == cs2) newRes = R.drawable.checked;
					else newRes = R.drawable.unchecked;
					checkbox.setImageDrawable(mContext.getResources().getDrawable(newRes));
				}
			}
		});
			
		// quantity change listener 
		holder.mQuantity.setOnEditTextImeBackListener(new EditTextImeBackListener()
		{
			@Override
			public void onImeBack(EditTextBackEvent ctrl, String text)
			{
				// Values strictly above 10000 are replaced, so 12000 becomes 9999.99 while 10000
				// passes unchanged.
				if (formatInput(holder.mQuantity.getText().toString()) > 10000)
				{
					holder.mQuantity.setText("9999.99");
				}
				
				// Recalculation reads the field after clamping, so an entry of 12000 is computed
				// as 9999.99 units.
				reCalculate(holder, mCarbon, holder.mQuantity.getText().toString());
				mListener.updateSelectFood(item.getId(), formatInput(holder.mQuantity.getText().toString()), holder.mQuantity);
				
				// hide the keyboard for users. 
				InputMethodManager 	imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				try
				{
					// getCurrentFocus can return null; the resulting exception is printed and the
					// keyboard stays as it is.
					imm.hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), 0);
				}
				catch (Exception e)	{ e.printStackTrace(); }
				
				// clear focus
				holder.mQuantity.clearFocus();
			}
		});
		
		// *on press keyboard done button
		holder.mQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Done repeats the back-key path: clamp, recalculate, notify, hide the keyboard
				// and clear focus. Other actions return false so that default handling continues.
				if (actionId == EditorInfo.IME_ACTION_DONE) 
				{
					if (formatInput(holder.mQuantity.getText().toString()) > 10000)
					{
						holder.mQuantity.setText("9999.99");
					}
					
					reCalculate(holder, mCarbon, holder.mQuantity.getText().toString());
					mListener.updateSelectFood(item.getId(), formatInput(holder.mQuantity.getText().toString()), holder.mQuantity);
					
					// hide the keyboard for users. 
					InputMethodManager 	imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					try
					{
						imm.hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), 0);
					}
					catch (Exception e)	{ e.printStackTrace(); }
					
					// clear focus
					holder.mQuantity.clearFocus();
					
					return true;
				}
				
				return false;
			}
		});
		
		
		// add food button
		holder.mAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isGuestLogin())
				{
					return;
				}
				
				MyCustomActivity activity = (MyCustomActivity)mContext;
				
				// The select page receives this page's id and the food id as parameters before
				// pageChange opens it.
				activity.pageParams("from_page", String.valueOf(Constants.SECTION3_FRAGMENT_DETAIL));
				activity.pageParams("food_id", String.valueOf(mCarbon.getFoodId()));
				activity.pageChange(Constants.SECTION1_FRAGMENT_SELECT, true);
			}
		});
		
		// delete food button
		holder.mDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isGuestLogin())
				{
					return;
				}
				
				// Removal is left to the listener; this adapter's list is not changed here.
				mListener.removeSelectFood(item.getId());
			}
		});
		
		// star button
		int fav = mFavorite.checkBookmark(String.valueOf(mCarbon.getFoodId())) ? R.drawable.btn_bookmark_remove : R.drawable.btn_bookmark_add;
		// A bookmarked food shows the remove icon and any other food shows the add icon; the star
		// is redrawn from mFavorite on each bind.
		holder.mStar.setImageDrawable(mContext.getResources().getDrawable(fav));
		holder.mStar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isGuestLogin())
				{
					return;
				}
				
				ImageView star = (ImageView) v;
				
				// Changing the icon after a tap is left to the listener, which receives the star
				// view.
				mListener.updateBookmark(item.getId(), star);
			}
		});
		
		// handle guest
		if (isGuestLogin())
		{
			// Alpha is set only for guests. The user id is fixed for the whole adapter, so every
			// row of a guest list is dimmed alike.
			holder.mAdd.setAlpha(Constants.GUEST_UI_OPACITY);
			holder.mDelete.setAlpha(Constants.GUEST_UI_OPACITY);
			holder.mStar.setAlpha(Constants.GUEST_UI_OPACITY);
			holder.mCheckbox.setAlpha(Constants.GUEST_UI_OPACITY);
		}
		
		// photo
		CameraObj.displayPhoto(item.getFileSearch(), holder.mPhoto, "search/" + String.valueOf(item.getId()) + ".jpg");
		
		// carbohydrate value
		if (isNumeric(mCarbon.default_carbohydrate))
		{
			// Columns show the FoodObj values, as last written by reCalculate, capped by
			// limitOutput and formatted with two decimals. A non-numeric default string is shown
			// instead of the number, and default_carbohydrate governs both this column and the
			// saccharide column.
			float carbohydrate = limitOutput(Float.parseFloat(item.getCarbohydrate()));
			holder.mColumn2.setText(String.format("%.2f", carbohydrate));
		}
		else
		{
			holder.mColumn2.setText(mCarbon.default_carbohydrate);
		}
		
		// saccharide value
		if (isNumeric(mCarbon.default_carbohydrate))
		{
			float saccharide = limitOutput(Float.parseFloat(item.getSaccharide()));
			holder.mColumn1.setText(String.format("%.2f", saccharide));
		}
		else
		{
			holder.mColumn1.setText(mCarbon.default_carbohydrate);
		}
		
		// sugar value
		if (isNumeric(mCarbon.default_sugar))
		{
			float sugar = limitOutput(Float.parseFloat(item.getSugar()));
			holder.mColumn3.setText(String.format("%.2f", sugar));
		}
		else
		{
			holder.mColumn3.setText(mCarbon.default_sugar);
		}
		
		// fiber value
		if (isNumeric(mCarbon.default_fiber))
		{
			float fiber = limitOutput(Float.parseFloat(item.getDietaryFiber()));
			holder.mColumn4.setText(String.format("%.2f", fiber));
		}
		else
		{
			holder.mColumn4.setText(mCarbon.default_fiber);
		}
		
		// fat value
		if (isNumeric(mCarbon.default_fat))
		{
			float fat = limitOutput(Float.parseFloat(item.getFat()));
			holder.mColumn5.setText(String.format("%.2f", fat));
		}
		else
		{
			holder.mColumn5.setText(mCarbon.default_fat);
		}
		
		// calorie value
		if (isNumeric(mCarbon.default_calorie))
		{
			float calorie = limitOutput(Float.parseFloat(item.getCalorie()));
			holder.mColumn6.setText(String.format("%.2f", calorie));
		}
		else
		{
			holder.mColumn6.setText(mCarbon.default_calorie);
		}
		 
		return rowView;
	}
	
	/**
	 * Any text that Double.parseDouble accepts counts, including text with surrounding whitespace.
	 * Null gives false because the exception is caught.
	 */
	private Boolean isNumeric(String str)
	{  
		try
		{  
			Double.parseDouble(str);  
		}  
		catch(Exception nfe)
		{  
			return false;  
		}  
		return true;  
	}
	
	/**
	 * Multiplies each per-unit string of the CarbonObj by the quantity, caps it, stores it in the
	 * FoodObj and fills the six columns. For example, quantity 2.5 with carbohydrate "12" gives
	 * 30, shown as 30.00. Every parse happens before the FoodObj is written, so a failure such as
	 * an empty quantity leaves it untouched and sets all six columns to 0.00.
	 */
	private void reCalculate(final ViewHolder holder, CarbonObj mCarbon, String quant)
	{
		try
		{
			FoodObj food = mCarbon.getFoodObj();
			
			float multiplier = Float.parseFloat(quant);
			
			float carbohydrate = limitOutput(multiplier * Float.parseFloat(mCarbon.carbohydrate));
			float saccharide = limitOutput(multiplier * Float.parseFloat(mCarbon.saccharide));
			float sugar = limitOutput(multiplier * Float.parseFloat(mCarbon.sugar));
			float fiber = limitOutput(multiplier * Float.parseFloat(mCarbon.fiber));
			float fat = limitOutput(multiplier * Float.parseFloat(mCarbon.fat));
			float calorie = limitOutput(multiplier * Float.parseFloat(mCarbon.calorie));
			
			food.setCarbohydrate(String.valueOf(carbohydrate));
			food.setSaccharide(String.valueOf(saccharide));
			food.setSugar(String.valueOf(sugar));
			food.setDietaryFiber(String.valueOf(fiber));
			food.setFat(String.valueOf(fat));
			food.setCalorie(String.valueOf(calorie));
			
			mCarbon.setFoodObj(food);
		
			
			// Uses the same isNumeric tests as getView, so a recalculated row and a freshly bound
			// row show the same text.
			if (isNumeric(mCarbon.default_carbohydrate)) holder.mColumn1.setText(String.format("%.2f", saccharide));
			else holder.mColumn1.setText(mCarbon.default_carbohydrate);
			if (isNumeric(mCarbon.default_carbohydrate)) holder.mColumn2.setText(String.format("%.2f", carbohydrate));
			else holder.mColumn2.setText(mCarbon.default_carbohydrate);
			if (isNumeric(mCarbon.default_sugar)) holder.mColumn3.setText(String.format("%.2f", sugar));
			else holder.mColumn3.setText(mCarbon.default_sugar);
			if (isNumeric(mCarbon.default_fiber)) holder.mColumn4.setText(String.format("%.2f", fiber));
			else holder.mColumn4.setText(mCarbon.default_fiber);
			if (isNumeric(mCarbon.default_fat)) holder.mColumn5.setText(String.format("%.2f", fat));
			else holder.mColumn5.setText(mCarbon.default_fat);
			if (isNumeric(mCarbon.default_calorie)) holder.mColumn6.setText(String.format("%.2f", calorie));
			else holder.mColumn6.setText(mCarbon.default_calorie);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			holder.mColumn1.setText(String.format("%.2f", 0.0));
			holder.mColumn2.setText(String.format("%.2f", 0.0));
			holder.mColumn3.setText(String.format("%.2f", 0.0));
			holder.mColumn4.setText(String.format("%.2f", 0.0));
			holder.mColumn5.setText(String.format("%.2f", 0.0));
			holder.mColumn6.setText(String.format("%.2f", 0.0));
		}
	}
	
	/**
	 * Text that does not parse returns 0, so an empty field counts as quantity 0; "1.5" gives 1.5.
	 */
	private float formatInput(String mStr)
	{
		float mValue = 0;
		
		try 
		{
			mValue = Float.parseFloat(mStr);
		}
		catch (Exception ex)
		{
			return 0;
		}
		
		return mValue;
	}
	
	public boolean isGuestLogin()
	{
		return userid.equalsIgnoreCase(Constants.GUEST_USERID);
	}
	
	/**
	 * Caps only the upper end: 10000 passes, 10000.5 becomes 9999.99, and negative values pass
	 * unchanged.
	 */
	private float limitOutput(float input)
	{
		if (input > 10000)
		{
			return (float) 9999.99;
		}
		
		return input;
	}
}
