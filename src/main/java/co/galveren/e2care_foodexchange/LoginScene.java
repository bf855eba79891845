/*
 * Login screen. It applies the saved locale, then offers password help in a browser, registration
 * in a web view activity, guest entry, and sign-in. Sign-in posts the typed name and password
 * through OnCallService. On success it reads the user's id, token, name and gender from the
 * returned JSON, registers the user with FCMUtils, and opens the portal with those values as
 * extras. On failure it shows the server's reason or a default message.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.activity.UserRegistration;
import co.galveren.e2care_foodexchange.fcm.FCMUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginScene extends Activity {
	private EditText mLoginName;
	private EditText mLoginPwd;
	private String mLocaleControl;
	/**
	 * Request code passed to startActivityForResult when the guest screen is opened.
	 */
	private static int REQUEST_LOGIN_GUEST = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the Locale is built, because it fills mLocaleControl.
		initPreferences();
		Locale locale = new Locale(mLocaleControl); 
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Applied before setContentView, so the layout is inflated in the chosen language.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.activity_login_scene);
		// action bar
		try {
			getActionBar().hide();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// button
		mLoginName = (EditText)findViewById(R.id.login_name);
		mLoginPwd = (EditText)findViewById(R.id.login_pwd);
		Button btn_forget = (Button)findViewById(R.id.btn_forget);
		btn_forget.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Uri url = null;
				// Only "en", in any case, picks the first help page; every other saved locale
				// opens the second one.
				if(mLocaleControl.equalsIgnoreCase("en"))
					url = Uri.parse("https://www.service-host.example/zh-hk/pwdHelper");
				else
					url = Uri.parse("https://www.service-host.example/zh-cn/pwdHelper");
				Intent helpIntent = new Intent(Intent.ACTION_VIEW, url);
				startActivity(helpIntent);
			}
		});
		Button btn_login = (Button)findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Login();
			}
		});
		Button btn_register = (Button)findViewById(R.id.btn_register);
		btn_register.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), UserRegistration.class);
				// The target URL is the domain_url string followed by the register_end_point
				// string.
				intent.putExtra("url", getResources().getString(R.string.domain_url)+getResources().getString(R.string.register_end_point));
				startActivity(intent);
			}
		});
		Button btn_guest = (Button)findViewById(R.id.btn_guest);
		btn_guest.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Bundle args = new Bundle();
				args.putString("loginID","99999999");
				args.putString("loginToken", "");
				args.putString("loginName", getResources().getString(R.string.right_profile));
				args.putInt("loginGender", -1);
				Intent intent = new Intent(getApplicationContext(), GuestLoginActivity.class);
				// Opens the guest screen for a result, tagged with REQUEST_LOGIN_GUEST.
				startActivityForResult(intent, REQUEST_LOGIN_GUEST);
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login_scene, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private Boolean Login() {
	    try{
	    	List<NameValuePair> values = new ArrayList<NameValuePair>();
			// The server's action selector; the name and password are sent exactly as typed,
			// untrimmed.
			values.add(new BasicNameValuePair("action", "login"));
			values.add(new BasicNameValuePair("user_name", mLoginName.getText().toString()));
			values.add(new BasicNameValuePair("user_pwd", mLoginPwd.getText().toString()));
			OnCallService loginService = new OnCallService(this, values, new OnCallService.OnCallBackInterface(){
				@Override
				public void onFinished(Boolean result, String data, String reason) {
					// True only when the server's "result" was "true" or "1", as parsed by
					// OnCallService.
					if(result){
						try {
							// "data" must be JSON with id, token, name and gender; a missing key
							// throws into the catch below, and the user stays here with no
							// message.
							JSONObject json = new JSONObject(data);
							String uid = json.getString("id");
							// getActivity is used because, inside this anonymous callback, this
							// refers to the callback rather than the activity.
							FCMUtils.sendRegIdToServer(getActivity(), uid, "foodexchange");
							Bundle b = new Bundle();
				            b.putString("loginID",json.getString("id"));
				            b.putString("loginToken", json.getString("token"));
				            b.putString("loginName", json.getString("name"));
				            b.putInt("loginGender", json.getInt("gender"));
		                	// -------- goto portal -----------------
			        		gotoPortal(b);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						// A null or empty reason falls back to the login_fail string.
						String msg = (reason == null || reason.isEmpty()?getResources().getString(R.string.login_fail):reason);
						Toast.makeText(getApplication(), msg , Toast.LENGTH_LONG).show();
					}
				}
			});
			// Runs the request off the main thread; the callback above runs later, on the main
			// thread.
			loginService.execute();
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
		return false;
	}

	private void gotoPortal(Bundle args){
		Intent intent = new Intent(getApplicationContext(), PortalScene.class);
		Intent mIntent = getIntent();
		// A push-note target in the launching intent is carried over to the portal; the default of
		// 1 is used only if the extra is present but not an int.
		if(mIntent.hasExtra("pushnote-goto")){
			int goto_page = mIntent.getIntExtra("pushnote-goto", 1);
			intent.putExtra("pushnote-goto", goto_page);
		}
		intent.putExtras(args);
		startActivity(intent);
		// Finishing removes the login screen from the back stack.
		finish();
	}
	
	
	private void initPreferences(){
		try {
	    	//get preferences
	    	SharedPreferences preferences = getSharedPreferences("user_data", MODE_PRIVATE);
	    	mLocaleControl = preferences.getString("localeControl", "en");
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Lets anonymous inner classes reach the activity, where this would mean the inner object.
	 */
	private Activity getActivity(){
		return this;
	}
}
