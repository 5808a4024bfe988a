/*
 * Drives SolvidorPlugin through the app's web layer the way page script does, so each test sees
 * the plugin's real answers and events. Every test starts the app fresh and gets its own random
 * room id. call turns alternating key/value arguments into the options object, and resolved and
 * rejected assert the outcome before handing back the data or the error. join grants camera and
 * microphone before connecting. The remaining helpers answer permission prompts, read the plugin's
 * private publisher view by reflection, convert dp to pixels and register fake audio outputs.
 */
package com.solvidor.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.View;

import city.waffle.user.WebLayer;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Starts the app and calls SolvidorPlugin the way the web layer does. */
abstract class PluginTestBase {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Session stub keeps rooms in a static map keyed by session id that is never cleared, so a
     * fresh id per test stops Peers from earlier tests in the same process from meeting this one.
     */
    final String room = UUID.randomUUID().toString();
    WebLayer web;
    PowerManager.WakeLock proximity;

    @Before
    public void startApp() {
        web = WebLayer.start();
        // Captured right after start as the newest wake lock created so far; routesTheAudioOutput
        // checks whether it is held after each route change.
        proximity = ShadowPowerManager.getLatestWakeLock();
    }

    @After
    public void stopApp() {
        web.stop();
    }

    JSONObject call(String method, Object... options) throws JSONException {
        JSObject args = new JSObject();
        // Options come in key/value pairs, so call("connect", "token", "x") sends {"token":"x"}.
        // An odd count reads past the end of the array, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < options.length; i += 2) {
            args.put((String) options[i], options[i + 1]);
        }
        return web.call("SolvidorPlugin", method, args);
    }

    JSONObject resolved(String method, Object... options) throws JSONException {
        JSONObject answer = call(method, options);
        // The whole answer is the assertion message, so a failing call shows the plugin's error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    JSONObject rejected(String method, Object... options) throws JSONException {
        JSONObject answer = call(method, options);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        // getJSONObject throws JSONException if a failed answer carries no error object.
        return answer.getJSONObject("error");
    }

    String listen(String event) {
        return web.listen("SolvidorPlugin", event);
    }

    JSONObject lastEvent(String listener) {
        // Takes the newest of the events the listener has received, so repeated events of one kind
        // give the latest.
        List<JSONObject> events = web.awaitEvents(listener, 1);
        return events.get(events.size() - 1);
    }

    /** Grants camera and microphone, then joins the room; returns the app's connection id. */
    String join(String token) throws JSONException {
        // Granting first means connect does not stop to ask for permission; without this grant it
        // waits for the user, as connectAsksForCameraAndMicrophoneFirst shows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        resolved("initSession", "apiKey", "key", "sessionId", room, "showCallUI", false);
        JSONObject connected = resolved("connect", "token", token);
        assertEquals(room, connected.getString("sessionId"));
        return connected.getString("connectionId");
    }

    /** Waits for the plugin's permission request, then answers it as the user would. */
    void answerPermissions(boolean grant) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = null;
        // Polls up to 500 times at 10 ms, about five seconds. If no request appears, request stays
        // null and the next line throws NullPointerException.
        for (int i = 0; i < 500 && request == null; i++) {
            Thread.sleep(10);
            web.idle();
            request = shadowOf(web.activity).getLastRequestedPermission();
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The result array only informs the activity, so a grant is also recorded on the
            // shadow application; later permission checks then see it.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    View publisherView() throws ReflectiveOperationException {
        // The view is private, so it is read from the plugin instance that the bridge registered
        // under "SolvidorPlugin".
        Field field = SolvidorPluginPlugin.class.getDeclaredField("publisherView");
        field.setAccessible(true);
        return (View) field.get(web.activity.getBridge().getPlugin("SolvidorPlugin").getInstance());
    }

    int px(double dp) {
        // Rounds dp times display density, so at density 1.5, px(10) = 15 and px(100) = 150.
        return Math.round((float) (dp * app.getResources().getDisplayMetrics().density));
    }

    AudioDeviceInfo[] addAudioDevices() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        // Third in the list, so the route list the plugin builds from these devices has bluetooth
        // at index 2.
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        List<AudioDeviceInfo> devices = Arrays.asList(earpiece, speaker, headset);
        // The output list and the communication-device list are set separately, so both hold the
        // same three devices.
        shadowOf(am).setOutputDevices(devices);
        shadowOf(am).setAvailableCommunicationDevices(devices);
        return new AudioDeviceInfo[] { earpiece, speaker, headset };
    }

}
