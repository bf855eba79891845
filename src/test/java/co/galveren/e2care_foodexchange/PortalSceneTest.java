package co.galveren.e2care_foodexchange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortalSceneTest {

    @Test
    public void homeShowsTheDashboard() throws Exception {
        long t = System.currentTimeMillis();
        PortalScene portal = Portal.demo();
        System.out.println("TIME " + (System.currentTimeMillis() - t));
        Stub.screen(portal, "Home");
        assertTrue(Portal.page(portal) instanceof MainFragment);
    }
}
