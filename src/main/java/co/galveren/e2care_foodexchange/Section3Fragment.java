/*
 * Lets the user view and edit six whole-number meal values, one field per meal, and saves them
 * through the host activity when the view is destroyed. onAttach reads the login ID, token and
 * previous page from preferences, lets a from_page argument override and store the page, and
 * requires the activity to implement both listener interfaces. On each resume the fragment loads
 * the local record at once when offline. Otherwise, if there is a token, it sends the
 * sync_plan_data action with the user ID and token through OnCallService, copies the returned
 * record and plan rows into the local database, and then fills the fields from it. Leaving the
 * page parses the fields, turning unreadable text into 0, and passes them to
 * MyCustomActivity.updateRecord unless the login matches the guest ID.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.onPageChangeListener;
import co.galveren.e2care_foodexchange.utils.onPanelActionListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Section3Fragment extends Fragment {

	/**
	 * Host activity, kept from onAttach and cast to MyCustomActivity wherever its methods are
	 * needed.
	 */
	private Activity mActivity;
	private onPanelActionListener mListener;
	private onPageChangeListener mChange;
	static CountDownTimer timer;
	public Toast toast;
	private String mLoginID;
	private String mLoginToken;

	/**
	 * Record last read by getDBRecord; the six fields are filled from it.
	 */
	private FeObj mObj;
	/**
	 * Page the user came from, read from preferences and overridden by a from_page argument, which
	 * is then stored back.
	 */
	private int mPreviousPage;

	private EditText mInputBreakfast;
	private EditText mInputLightbreak;
	private EditText mInputLunch;
	private EditText mInputTea;
	private EditText mInputDinner;
	private EditText mInputNightsnack;

	/**
	 * The EditText objects still hold their text here, so the values typed on this page are the
	 * ones saved.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		int breakfast = formatInput(mInputBreakfast.getText().toString());
		int lightbreak = formatInput(mInputLightbreak.getText().toString());
		int lunch = formatInput(mInputLunch.getText().toString());
		int tea = formatInput(mInputTea.getText().toString());
		int dinner = formatInput(mInputDinner.getText().toString());
		int nightsnack = formatInput(mInputNightsnack.getText().toString());

		// Assumes the host is MyCustomActivity; any other host fails this cast.
		final MyCustomActivity activity = (MyCustomActivity) mActivity;

		// Guest logins never save the values.
		if ( !isGuestLogin() ){
			activity.updateRecord(breakfast, lightbreak, lunch, tea, dinner, nightsnack);
		}

		System.gc();
	}

	/**
	 * Runs on every return to the page after onCreateView, so the fields exist before either path
	 * fills them.
	 */
	@Override
	public void onResume(){
		super.onResume();
		((MyCustomActivity)mActivity).changeSelected(3);
		// When offline a message is shown and the fields are filled from the local database, so
		// leaving the page saves the stored values back and not zeros.
		if( !checkNetworkConnection() ){
			((MyCustomActivity)mActivity).showToastMsg(R.string.offline_msg);
			getDBRecord();
		} else {
			initRecord();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container.
		View rootView = inflater.inflate(R.layout.fragment_section3, container,
				false);

		ImageView panelBtnLeft = (ImageView) rootView.findViewById(R.id.btn_panel_left);
		panelBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.onLeftPanelClicked();
			}
		});

		ImageView panelBtnRight = (ImageView) rootView.findViewById(R.id.btn_panel_right);
		panelBtnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.onRightPanelClicked();
			}
		});

		// item1 to item6 are the breakfast, light break, lunch, tea, dinner and night snack
		// fields, the same ones filled by getDBRecord and read back in onDestroyView.
		mInputBreakfast = (EditText) rootView.findViewById(R.id.item1_input);
		mInputBreakfast.addTextChangedListener( new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		mInputLightbreak = (EditText) rootView.findViewById(R.id.item2_input);
		mInputLightbreak.addTextChangedListener( new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		mInputLunch = (EditText) rootView.findViewById(R.id.item3_input);
		mInputLunch.addTextChangedListener( new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		mInputTea = (EditText) rootView.findViewById(R.id.item4_input);
		mInputTea.addTextChangedListener( new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		mInputDinner = (EditText) rootView.findViewById(R.id.item5_input);
		mInputDinner.addTextChangedListener( new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		mInputNightsnack = (EditText) rootView.findViewById(R.id.item6_input);
		mInputNightsnack.addTextChangedListener( new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		TextView confirm = (TextView) rootView.findViewById(R.id.btn_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Confirm asks the host to switch to the detail page, passing true with the
				// request.
				mChange.pageChange( Constants.SECTION3_FRAGMENT_DETAIL, true );
			}
		});

		return rootView;
	}

	/**
	 * getPreference runs before getParams so that a from_page argument overrides the stored page;
	 * each listener check throws ClassCastException if the activity lacks that interface.
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		mActivity = activity;
		getPreference();
		getParams();

		if (activity instanceof onPanelActionListener) {
			mListener = (onPanelActionListener) activity;
		} else {
			throw new ClassCastException(activity.toString()
					+ " must implement onActivityLister");
		}

		if (activity instanceof onPageChangeListener) {
			mChange = (onPageChangeListener) activity;
		} else {
			throw new ClassCastException(activity.toString()
					+ " must implement onActivityLister");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void getPreference() {
		// Defaults are login ID "0", an empty token and Constants.SECTION0_FRAGMENT as the
		// previous page.
		SharedPreferences pref = getActivity().getSharedPreferences(
				"user_data", Context.MODE_PRIVATE);
		mLoginID = pref.getString("loginID", "0");
		mLoginToken  = pref.getString("loginToken", "");
		mPreviousPage = pref.getInt("from_page", Constants.SECTION0_FRAGMENT);
	}

	private void savePreference() {
		SharedPreferences pref = getActivity().getSharedPreferences(
				"user_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("from_page", mPreviousPage);
		edit.apply();
	}

	/**
	 * A from_page string that is not a number throws before savePreference, so both the field and
	 * the stored page keep their earlier value and the exception is only logged.
	 */
	private void getParams() {
		try {
			Bundle args = getArguments();
			if (args != null) {
				mPreviousPage = Integer.valueOf(
						args.getString("from_page",
								String.valueOf(Constants.SECTION0_FRAGMENT)));
				savePreference();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no token, or if building or starting the request throws, the fields come straight from
	 * the local database.
	 */
	private void initRecord() {
		if ( !mLoginToken.isEmpty() ){
			try {
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("action", "sync_plan_data"));
				params.add(new BasicNameValuePair("user_id", mLoginID));
				params.add(new BasicNameValuePair("user_token", mLoginToken));

				OnCallService asyncService = new OnCallService(getActivity(),
						params, new OnCallService.OnCallBackInterface() {
					@Override
					public void onFinished(final Boolean result,
										   final String response, String error) {
						// Only a successful result parses the response; the whole parse shares one
						// open data source, which is closed in finally.
						if (result) {
							MySQLDataSource dataSource = new MySQLDataSource(mActivity);
							try {
								dataSource.open();

								JSONObject jsonObject = new JSONObject(response);

								// Each entry in record is merged into the local record fetched for
								// this login ID; an ID of 0 sends it through the overload taking
								// the login ID, any other ID through the overload taking only the
								// object.
								if ( jsonObject.has("record") ){
									JSONArray jsonArray = jsonObject.getJSONArray("record");
									for (int i = 0; i < jsonArray.length(); i ++){
										JSONObject obj = jsonArray.getJSONObject(i);
										FeObj feObj = dataSource.getFeRecord(mLoginID);
										feObj.setmBreakfast(obj.getInt("breakfast"));
										feObj.setmLightbreak(obj.getInt("lightbreak"));
										feObj.setmLunch(obj.getInt("lunch"));
										feObj.setmTea(obj.getInt("tea"));
										feObj.setmDinner(obj.getInt("dinner"));
										feObj.setmNightsnack(obj.getInt("nightsnack"));
										feObj.setCreateDate(obj.getString("created_dt"));
										feObj.setUpdateDate(obj.getString("updated_dt"));

										// Sync to local database
										if (feObj.getId() == 0){
											dataSource.syncFeRecord(mLoginID, feObj);
										} else {
											dataSource.syncFeRecord(feObj);
										}
									}
								}

								// Reached whenever the record part parsed without error, whether
								// or not the response has a plan array, and always before any plan
								// row is written.
								dataSource.clearCarbonRecord(mLoginID);

								if ( jsonObject.has("plan") ){
									JSONArray jsonArray = jsonObject.getJSONArray("plan");
									for (int k = 0; k < jsonArray.length(); k ++){
										JSONObject obj = jsonArray.getJSONObject(k);
										String intakeDate = obj.getString("intake_date");
										int foodId = obj.getInt("food_id");
										int is_chosen = obj.getInt("is_chosen");
										// quant arrives as text and is stored as float text, so
										// "2" becomes 2.0f and is saved as "2.0".
										float quant = Float.parseFloat(obj.getString("quant"));
										String createdAt = obj.getString("created_at");
										String updatedAt = obj.getString("updated_at");

										// Each plan row is looked up by login ID and food ID; as
										// with the meal record, an ID of 0 picks the overload
										// taking the login ID.
										CarbonObj carbonObj = dataSource.getFoodRecord(mLoginID, foodId);
										carbonObj.setLoginID(mLoginID);
										carbonObj.setIntakeDate(intakeDate);
										carbonObj.setFoodId(foodId);
										carbonObj.setChosen(is_chosen);
										carbonObj.setQuant(String.valueOf(quant));
										carbonObj.setCreateDate(createdAt);
										carbonObj.setUpdateDate(updatedAt);

										// Sync to local database
										if (carbonObj.getId() == 0 ){
											dataSource.syncCarbonRecord(mLoginID, carbonObj);
										} else {
											dataSource.syncCarbonRecord(carbonObj);
										}
									}
								}
							} catch (Exception e){
								e.printStackTrace();
							} finally {
								dataSource.close();
								// The local copy is shown after every successful response, even
								// one that failed to parse, while the page still has its view.
								if (getView() != null) getDBRecord();
							}
						} else{
							// An error mentioning "network error" also shows the offline message;
							// every failure falls back to the local database while the page has
							// its view.
							if (error != null && error.contains("network error")) {
								((MyCustomActivity)mActivity).showToastMsg(R.string.offline_msg);
							}
							// Call local database
							if (getView() != null) getDBRecord();
						}
					}
				});
				// execute starts the request asynchronously, and the callback runs later; that is
				// why it checks getView before touching the fields.
				asyncService.execute();
			} catch (Exception e) {
				// A failure while building or starting the request falls back to the local record
				// at once.
				e.printStackTrace();
				getDBRecord();
			}
		} else {
			getDBRecord();
		}
	}

	/**
	 * The fields are set in finally, so they show whatever mObj holds even when the read fails.
	 */
	private void getDBRecord() {
		MySQLDataSource dataSource = new MySQLDataSource(getActivity());
		try {
			dataSource.open();
			mObj = dataSource.getFeRecord(mLoginID);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dataSource.close();

			mInputBreakfast.setText(String.valueOf( mObj.getmBreakfast()) );
			mInputLightbreak.setText(String.valueOf( mObj.getmLightbreak()) );
			mInputLunch.setText(String.valueOf( mObj.getmLunch()) );
			mInputTea.setText(String.valueOf( mObj.getmTea()) );
			mInputDinner.setText(String.valueOf( mObj.getmDinner()) );
			mInputNightsnack.setText(String.valueOf( mObj.getmNightsnack()) );
		}
	}

	/**
	 * "12" gives 12, while empty, null or decimal text such as "1.5" gives 0.
	 */
	private int formatInput(final String input) {
		int value;
		try {
			value = Integer.parseInt(input);
		} catch (Exception e) {
			value = 0;
		}
		return value;
	}

	/**
	 * Returns false when there is no active network, when it is not connected, or when any step
	 * throws; the exception is logged before returning.
	 */
	private Boolean checkNetworkConnection() {
		try {
			ConnectivityManager cm = (ConnectivityManager) mActivity
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				throw new Exception("No Network Connection");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Compares the login ID, ignoring case, with one fixed ID; true keeps onDestroyView from
	 * calling updateRecord.
	 */
	public boolean isGuestLogin() {
		return mLoginID.equalsIgnoreCase("43164");
	}
}
