/*
 * Uploads one file together with form fields as a multipart POST in the background and reports the
 * result through AsyncWebService.OnCallBackInterface. The constructor appends a language parameter
 * to the caller's list. doInBackground checks connectivity, builds a body of text parts plus the
 * file part, sends it and fills mResponse, mData and mReason. onPostExecute hands those three
 * fields to the callback, and since onPreExecute is empty no progress dialog appears.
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
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class UploadImageService extends AsyncTask<String, Void, Boolean> {

    private AsyncWebService.OnCallBackInterface mCallback;
    public Boolean mResponse = false;
    private ProgressDialog mDialog;
    private Activity mActivity;
    public String mData, mReason;
    private List<NameValuePair> mParams;
    // only 0 (POST) is supported
    public int mRequestType;
    public String mController;
    public File mFile;
    public File mSavePath;

    public UploadImageService(Activity activity, int type, String controller, List<NameValuePair> params, File file, AsyncWebService.OnCallBackInterface callback) {
        mDialog = new ProgressDialog(activity);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mActivity = activity;
        mParams = params;
        mCallback = callback;
        mRequestType = type;
        mController = controller;
        mFile = file;
        mSavePath = activity.getFilesDir();
        SharedPreferences prefs = activity.getSharedPreferences("user_data",  Context.MODE_PRIVATE);
        // Only lang is appended here, unlike AsyncWebService, which also adds perform; the
        // caller's list is changed in place, with "0" for an "en" or unset localeControl and "1"
        // otherwise.
        mParams.add(new BasicNameValuePair("lang", (prefs.getString("localeControl", "en").equalsIgnoreCase("en")?"0":"1")));
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) mActivity.getSystemService (Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo ();
            // Same no-connection path as AsyncWebService: localized message, false result, and
            // mResponse left false.
            if (netInfo == null || !netInfo.isConnected()) {
                mReason = mActivity.getResources().getString(R.string.no_connection_msg);
                return false;
            }
            HttpResponse response = null;
            HttpClient httpClient = new DefaultHttpClient();
            if (mRequestType == Constants.REQUEST_POST) {
                HttpPost httpPost = new HttpPost("https://www.app-server.example/self_tool_hk/controller/" + mController);

                MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
                // Browser-compatible mode writes the part headers in the simplified form that web
                // browsers use for file uploads.
                multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // Each form field becomes a plain text part, so the server receives the fields and
                // the file in one request.
                for (NameValuePair param: mParams) {
                    multipartEntity.addTextBody(param.getName(), param.getValue());
                }
                FileBody fileBody = new FileBody(mFile);
                // The file is sent under the array-style field name "files[]"; FileBody reads it
                // when the request is written, so a missing or unreadable file surfaces as an
                // exception from execute.
                multipartEntity.addPart("files[]", fileBody);
                httpPost.setEntity(multipartEntity.build());
                response = httpClient.execute(httpPost);
            } else {
                return false;
            }
            // As in AsyncWebService, only 200 is success; other codes become the reason text, and
            // an empty or "null" body becomes null data.
            mResponse = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
            if (mResponse) {
                mData = EntityUtils.toString(response.getEntity());
                if (mData.isEmpty() || mData.equalsIgnoreCase("null"))
                    mData = null;
            } else {
                mReason = response.getStatusLine().getStatusCode()+"";
            }
        } catch (Exception e) {
            e.printStackTrace ();
            // The failure reason appends the lower-cased manufacturer, model, build type, device
            // and build id, then the file's absolute path, separated by slashes.
            mReason = "Internal error = " + Build.MANUFACTURER.toLowerCase(Locale.ENGLISH) + "/" +
                    Build.MODEL.toLowerCase(Locale.ENGLISH) + "/" + Build.TYPE.toLowerCase(Locale.ENGLISH) + "/" +
                    Build.DEVICE.toLowerCase(Locale.ENGLISH) + "/" + Build.ID.toLowerCase(Locale.ENGLISH) + "/" +
                    mFile.getAbsolutePath();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean b) {
        // Unlike AsyncWebService, the callback runs without checking the activity state, and it
        // reads mResponse rather than b.
        mCallback.onFinished(mResponse, mData, mReason);
    }

    public interface OnCallBackInterface {
        void onFinished(Boolean status, String data, String reason);
    }
}
