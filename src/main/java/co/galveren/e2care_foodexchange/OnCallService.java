/*
 * Posts form parameters to the service's api_service.php on a background thread, showing a
 * blocking progress dialog meanwhile. The JSON reply fills mResponse, mData and mReason. Once
 * done, the dialog is dismissed and the callback gets those three values on the main thread.
 * Construct the task and call execute from the main thread, because the constructor builds the
 * dialog on the activity.
 */
package co.galveren.e2care_foodexchange;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OnCallService extends AsyncTask<String, Void, Boolean>{
	static final String mServicePath = "https://www.service-host.example/foodbank_apps/_api/";
	/**
	 * Starts false and becomes true only when the reply's "result" is "true" or "1", ignoring
	 * case; "yes" or a missing key leaves it false.
	 */
	public Boolean mResponse = false;
	public String mReason;
	public String mData;
	public File mSavePath;
	private ProgressDialog mDialog;
	private Activity mActivity;
	private List<NameValuePair> mParams;
	private OnCallBackInterface mCallback;
	public OnCallService(Activity activity, List<NameValuePair> params, OnCallBackInterface callback){
		mDialog = new ProgressDialog(activity);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mActivity = activity;
		mParams = params;
		mCallback = callback;
		mSavePath = activity.getFilesDir();
	}
	@SuppressLint("NewApi")
	@Override
	protected void onPreExecute(){
		mDialog.setMessage("Connecting...");
		// The dialog is shown only on API 17 or newer and only while the activity is alive,
		// because isDestroyed exists from that level on.
		if(!mActivity.isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
				&& !mActivity.isDestroyed())
			mDialog.show();
	}
	 
	@Override
	protected Boolean doInBackground(final String... args) {
	    try{
	    	ConnectivityManager cm = (ConnectivityManager) 
				     mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// Without a connected network, no request is made; mReason explains why, and mResponse
			// stays false.
			if (netInfo != null && netInfo.isConnected()){
				DefaultHttpClient httpClient=new DefaultHttpClient();
				String url = mServicePath + "api_service.php";
				HttpPost httpPost=new HttpPost(url);
				httpPost.setEntity(new UrlEncodedFormEntity(mParams));
				HttpResponse res = httpClient.execute(httpPost);
				String data = EntityUtils.toString(res.getEntity());
				JSONObject json = new JSONObject(data);
				// Keys absent from the reply leave their fields at false or null.
				if(json.has("result")){
					String s = json.getString("result");
					mResponse = (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("1"))?true:false;
				}
				if(json.has("data"))
					mData = json.getString("data");
				if(json.has("error_msg"))
					mReason = json.getString("error_msg");
			}else{
				mReason = "Error: network error";
				return false;
			}
	    }catch(Exception e){
	    	// A failed request or unparseable reply stores the message in mReason but still
	    	// returns true.
	    	mReason = "Error: " + e.getMessage();
	    	e.printStackTrace();
	    }
	    return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mDialog.dismiss();
		// The callback gets mResponse rather than the doInBackground result, so success depends
		// only on the server's "result" field.
		mCallback.onFinished(mResponse, mData, mReason);
	}
	
	public interface OnCallBackInterface{
		void onFinished(Boolean result, String data, String reason);
	}
}
