package co.galveren.e2care_foodexchange.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.R;

public class NetworkUtils {

    /**
     * True when the active network is connected. When it is not and showMessage is true, a toast
     * tells the user there is no connection.
     */
    public static boolean IsNetworkConnected(Context context, boolean showMessage) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean connected = netInfo != null && netInfo.isConnected();
        if (!connected && showMessage) {
            Toast.makeText(context, R.string.no_connection_msg, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }
}
