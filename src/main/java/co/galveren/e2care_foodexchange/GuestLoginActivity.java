package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.galveren.e2care_foodexchange.utils.Constants;

/**
 * Enters the portal as the guest account: it reads and cannot write. It has no screen of its own.
 */
public class GuestLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getApplicationContext(), PortalScene.class);
        intent.putExtra("loginID", Constants.GUEST_USERID);
        intent.putExtra("loginToken", "");
        intent.putExtra("loginName", getResources().getString(R.string.right_profile));
        intent.putExtra("loginGender", -1);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }
}
