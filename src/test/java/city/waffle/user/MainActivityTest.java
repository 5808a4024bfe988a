/*
 * Launches MainActivity from the launcher intent and checks that its bridge has a WebView and both
 * plugins, with SolvidorPlugin registered under that id, before ending the activity.
 */
package city.waffle.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentStartsTheBridgeWithItsPlugins() {
        WebLayer web = WebLayer.start();
        Bridge bridge = web.activity.getBridge();
        assertNotNull(bridge.getWebView());
        assertEquals("SolvidorPlugin", bridge.getPlugin("SolvidorPlugin").getId());
        assertNotNull(bridge.getPlugin("PushNotifications"));
        web.stop();
    }
}
