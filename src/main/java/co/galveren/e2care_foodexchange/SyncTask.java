/*
 * Downloads the food catalogue in the background and writes it into the local app_fb_foods table.
 * onPreExecute shows a progress dialog that cannot be dismissed; doInBackground posts the form
 * parameters to a fixed service address, parses the reply as a JSON array and passes each element
 * to updateData; onPostExecute closes the dialog and reports success together with the highest
 * "version" seen. For each row, updateData downloads up to three images into a foodexchange
 * folder, on external storage when it is mounted and in internal storage otherwise, then upserts
 * the row with those local paths. An error in any row ends the run with false, but rows written
 * before it stay in the database.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncTask extends AsyncTask<String, Void, Boolean> {
    /**
     * The single endpoint used for every sync request.
     */
    static final String mServicePath = "https://www.foodsync.example/foodbank_tool/fbdb_json.php";

    private File                        mFilePath;
    /**
     * Starts at 21 and is raised to the largest "version" found in the rows; it is passed to the
     * callback even when the sync fails.
     */
    private int                         mVersion;
    /**
     * Sent as the URL-encoded form body of the POST.
     */
    private List<NameValuePair>         mParams;
    /**
     * Called once from onPostExecute, on the UI thread, after the dialog is dismissed.
     */
    public interface OnCallBackInterface {
        void onFinished(Boolean isSuccess, int version);
    }


    private ProgressDialog              mDialog;
    private Activity                    mActivity;
    private OnCallBackInterface         mCallback;

    public SyncTask(Activity activity, List<NameValuePair> params, OnCallBackInterface callback) {
        this.mDialog = new ProgressDialog(activity);
        // The dialog ignores outside touches and the back key, so the user has to wait for
        // onPostExecute.
        this.mDialog.setCanceledOnTouchOutside(false);
        this.mDialog.setCancelable(false);
        this.mActivity = activity;
        this.mParams = params;
        this.mCallback = callback;
        this.mVersion = 21;
        // The image folder goes on external storage when it is mounted and falls back to internal
        // app storage; it is created here so later downloads can write into it.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            this.mFilePath = new File(mActivity.getExternalFilesDir(null), "/foodexchange/");
        } else {
            this.mFilePath = new File(mActivity.getFilesDir(), "/foodexchange/");
        }
        if (!this.mFilePath.exists()) {
            this.mFilePath.mkdirs();
        }
    }

    @Override
    protected void onPreExecute() {
        this.mDialog.setMessage(mActivity.getResources().getString(R.string.sync_text));
        this.mDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager)
                    mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // With no connected network, the task returns false without sending any request.
            if (networkInfo != null && networkInfo.isConnected()) {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(mServicePath);
                post.setEntity(new UrlEncodedFormEntity(mParams));
                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();
                String responseEntity = EntityUtils.toString(entity);

                // An empty reply counts as success with nothing updated; any non-empty reply must
                // be a JSON array, or parsing throws and the run returns false.
                if (!responseEntity.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(responseEntity);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Rows are written one by one, each with its own database open and close,
                        // so a failure partway leaves the earlier rows stored.
                        updateData(jsonArray.getJSONObject(i));
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.mDialog.dismiss();
        mCallback.onFinished(result, this.mVersion);
    }

    private void updateData(JSONObject object) throws Exception {
        MySQLDataSource mDataSource = new MySQLDataSource(mActivity);
        try {
            mDataSource.open();
            // Keeps the highest version seen; for example, with the start value 21 and rows at
            // versions 22 and 25, mVersion ends at 25.
            if (object.getInt("version") > this.mVersion)
                this.mVersion = object.getInt("version");

            String photo_record = "";
            String photo_search = "";
            String photo_bookmark = "";

            String id = object.getString("id");
            String rPhoto = object.getString("photo_record");
            // The literal text "null" is treated like an empty value, so no download is attempted
            // and the column stays empty.
            if (!rPhoto.isEmpty() && !rPhoto.equalsIgnoreCase("null")) {
                // The local name is the row id plus a role suffix plus the URL's extension; for
                // example, id 7 with a URL ending "a.png" gives "7_record.png". A URL without any
                // '.' makes substring(-1) throw, which fails the whole sync.
                String pFileName = id + "_record" + rPhoto.substring(rPhoto.lastIndexOf("."));
                File pFile = localFile(pFileName);
                // localFile returns null for a name that would resolve outside the image folder;
                // then no download happens and the column stays empty.
                if (pFile != null) {
                    if (!pFile.exists()) {
                        pFile.getParentFile().mkdirs();
                        pFile.createNewFile();
                    }
                    // downloadFile returns an empty string when the download fails, so the stored
                    // path is empty rather than pointing at an incomplete file.
                    photo_record = downloadFile(pFile.getAbsolutePath(), rPhoto);
                }
            }

            rPhoto = object.getString("photo_search");
            if (!rPhoto.isEmpty() && !rPhoto.equalsIgnoreCase("null")) {
                String pFileName = id + "_search" + rPhoto.substring(rPhoto.lastIndexOf("."));
                File pFile = localFile(pFileName);
                if (pFile != null) {
                    if (!pFile.exists()) {
                        pFile.getParentFile().mkdirs();
                        pFile.createNewFile();
                    }
                    photo_search = downloadFile(pFile.getAbsolutePath(), rPhoto);
                }
            }

            rPhoto = object.getString("photo_bookmark");
            if (!rPhoto.isEmpty() && !rPhoto.equalsIgnoreCase("null")) {
                String pFileName = id + "_bookmark" + rPhoto.substring(rPhoto.lastIndexOf("."));
                File pFile = localFile(pFileName);
                if (pFile != null) {
                    if (!pFile.exists()) {
                        pFile.getParentFile().mkdirs();
                        pFile.createNewFile();
                    }
                    photo_bookmark = downloadFile(pFile.getAbsolutePath(), rPhoto);
                }
            }

            // SQLite INSERT OR REPLACE replaces an existing row that clashes on a unique key. Text
            // fields from the JSON are escaped by doubling single quotes, and the integer fields
            // are written inside quotes.
            mDataSource.updateQuery("INSERT OR REPLACE into app_fb_foods " +
                    "(`id`, `foodgroup`, `foodgroup_cn`, `category`, `category_cn`, `name`, `name_cn`, " +
                    "`reference`, `reference_cn`, `quantity`, `unit`, `unit_cn`, `display_unit`, `display_unit_cn`, " +
                    "`gram_per_unit`, `ratio`, `gram`, `calorie`, `protein`, `carbohydrate`, `fat`, " +
                    "`dietary_fiber`, `suger`, `saturated_fat`, `trans_fats`, `cholesterol`, " +
                    "`calcium`, `copper`, `iron`, `magnesium`, `manganese`, `phosphorus`, `potassium`, " +
                    "`sodium`, `zinc`, `vitamin_c`, `file_name`, `glucose`, `isdisabled`, `file_search`, `file_bookmark` ) " +
                    "VALUES (" +
                    object.getInt("id") + ", " +
                    "'" + object.getString("foodgroup").replace("'", "''") + "', " +
                    "'" + object.getString("foodgroup_cn").replace("'", "''") + "', " +
                    "'" + object.getString("category").replace("'", "''") + "', " +
                    "'" + object.getString("category_cn").replace("'", "''") + "', " +
                    "'" + object.getString("name").replace("'", "''") + "', " +
                    "'" + object.getString("name_cn").replace("'", "''") + "', " +
                    "'" + object.getString("reference").replace("'", "''") + "', " +
                    "'" + object.getString("reference_cn").replace("'", "''") + "', " +
                    "'" + object.getInt("quantity") + "', " +
                    "'" + object.getString("unit").replace("'", "''") + "', " +
                    "'" + object.getString("unit_cn").replace("'", "''") + "', " +
                    "'" + object.getString("display_unit").replace("'", "''") + "', " +
                    "'" + object.getString("display_unit_cn").replace("'", "''") + "', " +
                    "'" + object.getInt("gram_per_unit") + "', " +
                    "'" + object.getString("ratio").replace("'", "''") + "', " +
                    "'" + object.getString("gram").replace("'", "''") + "', " +
                    "'" + object.getString("calorie").replace("'", "''") + "', " +
                    "'" + object.getString("protein").replace("'", "''") + "', " +
                    "'" + object.getString("carbohydrate").replace("'", "''") + "', " +
                    "'" + object.getString("fat").replace("'", "''") + "', " +
                    "'" + object.getString("dietary_fiber").replace("'", "''") + "', " +
                    "'" + object.getString("suger").replace("'", "''") + "', " +
                    "'" + object.getString("saturated_fat").replace("'", "''") + "', " +
                    "'" + object.getString("trans_fats").replace("'", "''") + "', " +
                    "'" + object.getString("cholesterol").replace("'", "''") + "', " +
                    "'" + object.getString("calcium").replace("'", "''") + "', " +
                    "'" + object.getString("copper").replace("'", "''") + "', " +
                    "'" + object.getString("iron").replace("'", "''") + "', " +
                    "'" + object.getString("magnesium").replace("'", "''") + "', " +
                    "'" + object.getString("manganese").replace("'", "''") + "', " +
                    "'" + object.getString("phosphorus").replace("'", "''") + "', " +
                    "'" + object.getString("potassium").replace("'", "''") + "', " +
                    "'" + object.getString("sodium").replace("'", "''") + "', " +
                    "'" + object.getString("zinc").replace("'", "''") + "', " +
                    "'" + object.getString("vitamin_c").replace("'", "''") + "', " +
                    "'" + photo_record + "', " +
                    "'" + object.getString("glucose").replace("'", "''") + "', " +
                    "'" + object.getInt("isdisabled") + "', " +
                    "'" + photo_search + "', " +
                    "'" + photo_bookmark + "')");

        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown so that doInBackground returns false; the finally block
            // still closes the data source.
            throw e;
        } finally {
            mDataSource.close();
        }
    }

    private File localFile(String name) throws IOException {
        File file = new File(this.mFilePath, name);
        // The base ends with a separator, so a sibling folder whose name merely starts with
        // "foodexchange" does not pass the prefix check.
        String base = this.mFilePath.getCanonicalPath() + File.separator;
        // Comparing canonical paths resolves ".." parts and links; for example, a name of
        // "../x.png" resolves outside the base and yields null.
        if (!file.getCanonicalPath().startsWith(base)) {
            return null;
        }
        return file;
    }

    private String downloadFile(String localPath, String photoURL) {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            in = new BufferedInputStream(new URL(photoURL).openStream());
            fout = new FileOutputStream(localPath);

            final byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);
            }
        } catch (Exception e){
            e.printStackTrace();
            // On any failure the empty string is returned instead of the path; bytes already
            // written stay in the file.
            localPath = "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return localPath;
    }
}
