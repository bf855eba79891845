package co.galveren.e2care_foodexchange.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import co.galveren.e2care_foodexchange.OnCallService;

/**
 * Registers the device's push id with the server. The push service does not run here, so the
 * push id is made once per install (a random UUID) and kept in the "user_data" preferences under
 * "push_id".
 */
public class FCMUtils {

    /**
     * Posts the push id with the user id and app name to api_service.php (action
     * "update_push_id"). The request runs in the background; its reply is not used.
     */
    public static void sendRegIdToServer(Activity activity, String userId, String appName) {
        SharedPreferences sp = activity.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        String pushId = sp.getString("push_id", "");
        if (pushId.isEmpty()) {
            pushId = UUID.randomUUID().toString();
            sp.edit().putString("push_id", pushId).apply();
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("action", "update_push_id"));
        params.add(new BasicNameValuePair("user_id", userId));
        params.add(new BasicNameValuePair("push_id", pushId));
        params.add(new BasicNameValuePair("app", appName));
        OnCallService task = new OnCallService(activity, params, new OnCallService.OnCallBackInterface() {
            @Override
            public void onFinished(Boolean result, String data, String reason) {
            }
        });
        task.execute();
    }
}
