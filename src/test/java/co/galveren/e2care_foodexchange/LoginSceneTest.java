/*
 * Robolectric tests of the login screen against a stubbed server that is started before each test:
 * a known account, a wrong password, a newly registered account, the forgot-password link and
 * guest entry. login() types a name and password, taps login and returns the PortalScene intent
 * that was started. The tests check that intent's extras and create the portal from it. A refused
 * login starts nothing and shows the server's message as a toast.
 */
package co.galveren.e2care_foodexchange;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import co.galveren.e2care_foodexchange.activity.UserRegistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginSceneTest {

    @Before
    public void server() throws Exception {
        // Started before every test so that each login call reaches the stub's accounts.
        Stub.start();
    }

    /** Logs in through the screen; returns the PortalScene intent it starts, or null. */
    static Intent login(String name, String password) throws Exception {
        final LoginScene login = Robolectric.setupActivity(LoginScene.class);
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Idling first lets the login's reply be handled before the started activity is read.
        Stub.idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        return next;
    }

    @Test
    public void demoLoginOpensPortalAndStoresTheLogin() throws Exception {
        Intent portal = login("demo", "demo1234");
        assertEquals(PortalScene.class.getName(), portal.getComponent().getClassName());
        assertEquals("1001", portal.getStringExtra("loginID"));
        assertEquals("Demo User", portal.getStringExtra("loginName"));
        assertEquals(1, portal.getIntExtra("loginGender", -1));
        // A real login carries a non-empty token, unlike the guest entry below.
        assertTrue(!portal.getStringExtra("loginToken").isEmpty());

        // Only create() is run; that is enough for the portal to copy the login into the
        // preferences checked below.
        Robolectric.buildActivity(PortalScene.class, portal).create();
        Stub.idle();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        assertEquals("1001", prefs.getString("loginID", null));
        assertEquals(portal.getStringExtra("loginToken"), prefs.getString("loginToken", null));
        assertEquals(1, prefs.getInt("loginGender", -1));
        // The push id made for this install was sent at login.
        assertTrue(prefs.contains("push_id"));
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndStays() throws Exception {
        assertNull(login("demo", "wrong"));
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeredAccountCanLogIn() throws Exception {
        LoginScene login = Robolectric.setupActivity(LoginScene.class);
        login.findViewById(R.id.btn_register).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        UserRegistration page = Robolectric.buildActivity(UserRegistration.class, intent).setup().get();
        // The registration page is a WebView placed as the first child of the content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = "https://www.service-host.example/zh-hk/register";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // What the page's form posts.
        Stub.post(url, "user_name=newuser&password=" + URLEncoder.encode("pa ss", "UTF-8") + "&display_name=New&gender=2");
        // The raw password, space included, logs in only if the stored one matches it after form
        // decoding.
        Intent portal = login("newuser", "pa ss");
        assertEquals("New", portal.getStringExtra("loginName"));
    }

    @Test
    public void forgotPasswordOpensTheHelpPageOfTheLanguage() {
        LoginScene login = Robolectric.setupActivity(LoginScene.class);
        login.findViewById(R.id.btn_forget).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // With no locale stored, the help page uses the zh-hk path.
        assertEquals("https://www.service-host.example/zh-hk/pwdHelper", browser.getDataString());

        RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .edit().putString("localeControl", "zh").commit();
        login = Robolectric.setupActivity(LoginScene.class);
        login.findViewById(R.id.btn_forget).performClick();
        assertEquals("https://www.service-host.example/zh-cn/pwdHelper",
                shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void guestEntersThePortalAsTheGuestAccount() {
        LoginScene login = Robolectric.setupActivity(LoginScene.class);
        login.findViewById(R.id.btn_guest).performClick();
        Intent guest = shadowOf(login).getNextStartedActivity();
        // create() alone starts the portal, so guest entry happens while the activity is created.
        GuestLoginActivity activity = Robolectric.buildActivity(GuestLoginActivity.class, guest).create().get();
        Intent portal = shadowOf(activity).getNextStartedActivity();
        assertEquals(PortalScene.class.getName(), portal.getComponent().getClassName());
        assertEquals("43164", portal.getStringExtra("loginID"));
        // The guest account has a fixed id and an empty token.
        assertEquals("", portal.getStringExtra("loginToken"));
        assertTrue(activity.isFinishing());
    }
}
