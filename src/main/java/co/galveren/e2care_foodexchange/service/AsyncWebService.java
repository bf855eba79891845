/*
 * Runs one HTTP request to a controller path on a fixed server in the background and reports the
 * outcome through OnCallBackInterface. The constructor appends language and platform parameters to
 * the caller's list, and onPreExecute shows a blocking progress dialog. doInBackground checks
 * connectivity, sends a form POST or a query-string GET, and fills mResponse, mData and mReason.
 * onPostExecute closes the dialog and passes those three fields to the callback; as with any
 * AsyncTask, an instance can be executed only once.
 */
package co.galveren.e2care_foodexchange.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.utils.Constants;

import java.io.File;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AsyncWebService extends AsyncTask<String, Void, Boolean> {

    /**
     * status is true only for an HTTP 200 reply; data is then the body or null, while on failure
     * reason holds the message or status code, or null for an unsupported request type.
     */
    public interface OnCallBackInterface {
        void onFinished(Boolean status, String data, String reason);
    }

    private ProgressDialog mDialog;
    private List<NameValuePair> mParams;
    private Activity mActivity;
    private OnCallBackInterface mCallback;
    public File mSavePath;

    public Boolean mResponse = false;
    public String mData, mReason;
    // 0 = POST, 1 = GET
    public int mRequestType;
    public String mController;

    public AsyncWebService(Activity activity, int type,  String controller, List<NameValuePair> params, OnCallBackInterface callback) {
        // The dialog cannot be cancelled by back or outside touches, so it stays up until the task
        // dismisses it.
        mDialog = new ProgressDialog(activity);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.setMessage("Connecting...");
        mActivity = activity;
        mParams = params;
        mCallback = callback;
        mRequestType = type;
        mController = controller;
        mSavePath = activity.getFilesDir();
        SharedPreferences prefs = activity.getSharedPreferences("user_data",  Context.MODE_PRIVATE);
        // The caller's params list is changed in place and must be mutable; reusing one list for
        // two tasks adds lang and perform twice. lang is "0" when localeControl is "en" in any
        // case or unset, otherwise "1".
        mParams.add(new BasicNameValuePair("lang", (prefs.getString("localeControl", "en").equalsIgnoreCase("en")?"0":"1")));
        mParams.add(new BasicNameValuePair("perform", "mobile"));
    }

    @Override
    protected void onPreExecute () {
        // isDestroyed exists only from API 17, so on older devices the dialog is never shown; it
        // is also skipped once the activity is finishing or destroyed.
        if (!mActivity.isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !mActivity.isDestroyed())
            mDialog.show();
    }

    protected Boolean doInBackground (String... params) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) mActivity.getSystemService (Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo ();
            // Without an active connection the task ends here with the localized no-connection
            // message, and mResponse stays false.
            if (netInfo == null || !netInfo.isConnected()) {
                mReason = mActivity.getResources().getString(R.string.no_connection_msg);
                return false;
            }
            HttpResponse response = null;
            HttpClient httpClient = new DefaultHttpClient();
            if (mRequestType == Constants.REQUEST_POST) {
                HttpPost httpPost = new HttpPost("https://www.app-server.example/self_tool_hk/controller/" + mController);
                // Parameters go in a URL-encoded UTF-8 form body for POST, and in the query string
                // for GET below.
                httpPost.setEntity(new UrlEncodedFormEntity(mParams, "utf-8"));
                response = httpClient.execute(httpPost);
            } else if (mRequestType == Constants.REQUEST_GET) {
                HttpGet httpGet = new HttpGet("https://www.app-server.example/self_tool_hk/controller/" + mController + "?" + URLEncodedUtils.format(mParams, "utf-8"));
                response = httpClient.execute(httpGet);
            } else {
                // An unknown request type fails without setting mReason, so the callback gets a
                // null reason.
                return false;
            }
            // Only status 200 counts as success; a 201 or 302 reply is a failure with reason "201"
            // or "302".
            mResponse = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
            if (mResponse) {
                mData = EntityUtils.toString(response.getEntity());
                // An empty body or the literal text "null" in any case is reported as null data.
                if (mData.isEmpty() || mData.equalsIgnoreCase("null"))
                    mData = null;
            } else {
                mReason = response.getStatusLine().getStatusCode()+"";
            }

        } catch (Exception e) {
            e.printStackTrace ();
            mDialog.dismiss();
            mReason = "Internal error";
            return false;
        }
        // true means the request completed, not that the server accepted it; the callback reads
        // mResponse instead.
        return true;
    }

    /**
     * Passes mResponse rather than the status argument. The callback runs only while the activity
     * is alive and the device is on API 17 or later; the dialog is also closed while it finishes.
     */
    protected void onPostExecute (Boolean status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !mActivity.isDestroyed()) {
            if (mDialog.isShowing())
                mDialog.dismiss();
            if (!mActivity.isFinishing())
                mCallback.onFinished(mResponse, mData, mReason);
        }

    }

    @Override
    public void onCancelled(Boolean result) {
        // Closes the dialog when the task is cancelled, since onPostExecute does not run in that
        // case.
        mDialog.dismiss();
    }
}
