/*
 * Boots the app under Robolectric and prints the bridge's local URL and the class behind each of
 * the two plugin names, asserting nothing; unlike MainActivityTest, it never stops the activity.
 */
package city.waffle.user;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: opens MainActivity from the launcher intent and prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Bridge bridge = WebLayer.start().activity.getBridge();
        System.out.println("MainActivity is up; its bridge serves " + bridge.getLocalUrl());
        for (String name : new String[] { "SolvidorPlugin", "PushNotifications" }) {
            PluginHandle plugin = bridge.getPlugin(name);
            System.out.println("plugin " + name + ": " + plugin.getInstance().getClass().getName());
        }
    }
}
