package co.galveren.e2care_foodexchange;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the portal as a user reaches it, and its pages. */
public final class Portal {
    private Portal() {}

    /** Logs in through LoginScene and opens the portal once its catalogue download is done. */
    public static PortalScene login(String name, String password) throws Exception {
        Stub.start();
        return open(LoginSceneTest.login(name, password));
    }

    public static PortalScene demo() throws Exception {
        return login("demo", "demo1234");
    }

    /**
     * Registers a new account as the registration page's form does and logs in with it, so that
     * what other tests stored on the stub server (it keeps its state for the whole run) is not seen.
     */
    public static PortalScene newUser() throws Exception {
        Stub.start();
        String name = "user" + System.nanoTime();
        Stub.post("https://www.service-host.example/zh-hk/register",
                "user_name=" + name + "&password=pw1234&display_name=New&gender=1");
        return login(name, "pw1234");
    }

    /** Enters as the guest through LoginScene's guest button. */
    public static PortalScene guest() throws Exception {
        Stub.start();
        LoginScene login = Robolectric.setupActivity(LoginScene.class);
        login.findViewById(R.id.btn_guest).performClick();
        GuestLoginActivity guest = Robolectric.buildActivity(GuestLoginActivity.class,
                shadowOf(login).getNextStartedActivity()).create().get();
        return open(shadowOf(guest).getNextStartedActivity());
    }

    public static PortalScene open(Intent intent) throws Exception {
        ActivityController<PortalScene> portal = Robolectric.buildActivity(PortalScene.class, intent).setup();
        Stub.idle();
        return portal.get();
    }

    /** The page now showing. */
    public static Fragment page(PortalScene portal) {
        ShadowLooper.idleMainLooper();
        return portal.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The text a TextView under root shows. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens a page as the app's own buttons do, and waits for its background calls. */
    public static Fragment go(PortalScene portal, int code) throws Exception {
        portal.pageChange(code, false);
        ShadowLooper.idleMainLooper();
        Stub.idle();
        return page(portal);
    }
}
