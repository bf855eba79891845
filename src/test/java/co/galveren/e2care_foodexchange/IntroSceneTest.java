/*
 * Robolectric tests of the intro screen: its start-up, the three ways it hands over to LoginScene,
 * and the box that skips it on the next start. Each check reads the next activity the intro
 * started, so a null means the intro stayed on screen.
 */
package co.galveren.e2care_foodexchange;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroSceneTest {

    /** The start: the launcher screen, saved as target/screens/IntroScene.png. */
    @Test
    public void start() throws Exception {
        Stub.start();
        IntroScene intro = Robolectric.setupActivity(IntroScene.class);
        Stub.screen(intro, "IntroScene");
        assertTrue(intro.findViewById(R.id.intro_switcher).isShown());
    }

    private static String next(IntroScene intro) {
        Intent started = shadowOf(intro).getNextStartedActivity();
        // Returns null when nothing was started, which is how a test sees that the intro stayed.
        return started == null ? null : started.getComponent().getClassName();
    }

    private static MotionEvent touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The down and up events both use y 100; only x changes between them.
        return MotionEvent.obtain(now, now, action, x, 100, 0);
    }

    @Test
    public void skipNextAndSwipeEachReachLogin() {
        IntroScene intro = Robolectric.setupActivity(IntroScene.class);
        intro.findViewById(R.id.btn_skip).performClick();
        assertEquals(LoginScene.class.getName(), next(intro));
        assertTrue(intro.isFinishing());

        intro = Robolectric.setupActivity(IntroScene.class);
        // next() is called directly with a null view, and it still opens login.
        intro.next(null);
        assertEquals(LoginScene.class.getName(), next(intro));

        intro = Robolectric.setupActivity(IntroScene.class);
        // A drag from x 300 to x 50, 250 pixels to the left, counts as a swipe on to login.
        intro.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        intro.onTouchEvent(touch(MotionEvent.ACTION_UP, 50));
        assertEquals(LoginScene.class.getName(), next(intro));
    }

    @Test
    public void dontShowAgainSkipsTheNextStartOnly() {
        ActivityController<IntroScene> first = Robolectric.buildActivity(IntroScene.class).setup();
        // Destroying the activity with the box unticked does not make the next start skip the
        // intro.
        first.pause().stop().destroy();
        IntroScene second = Robolectric.setupActivity(IntroScene.class);
        assertEquals(null, next(second));
        assertTrue(!second.isFinishing());

        ActivityController<IntroScene> ticked = Robolectric.buildActivity(IntroScene.class).setup();
        ((CheckBox) ticked.get().findViewById(R.id.chk_display)).setChecked(true);
        ticked.pause().stop().destroy();
        // Only create() is run, so the skip is decided while the activity is created, before it is
        // shown.
        IntroScene third = Robolectric.buildActivity(IntroScene.class).create().get();
        assertEquals(LoginScene.class.getName(), next(third));
        assertTrue(third.isFinishing());
    }
}
