package city.waffle.user;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Talks to the app's bridge the way the web layer does: messages in, answers and events out. */
public class WebLayer {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private final Object androidBridge;
    private final List<JSONObject> messages = new ArrayList<>();
    private String lastScript;
    private int nextCallbackId;

    private WebLayer(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.getBridge().getWebView();
        this.androidBridge = shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Opens MainActivity from the manifest's launcher intent, with extras added when given. */
    public static WebLayer start(Intent extras) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        WebLayer web = new WebLayer(Robolectric.buildActivity(MainActivity.class, launch).setup());
        web.idle();
        return web;
    }

    public static WebLayer start() {
        return start(null);
    }

    /** Ends the activity, so that its plugins stop observing what outlives a test. */
    public void stop() {
        controller.pause().stop().destroy();
        idle();
    }

    /** Sends one plugin call and returns its answer: {success, data} or {success: false, error}. */
    public JSONObject call(String plugin, String method, JSObject options) {
        return answer(send(plugin, method, options));
    }

    /** Waits for the answer to a call sent earlier. */
    public JSONObject answer(String callbackId) {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            for (JSONObject message : messages) {
                if (callbackId.equals(message.optString("callbackId"))) {
                    return message;
                }
            }
            sleep();
        }
        throw new AssertionError("no answer to call " + callbackId);
    }

    /** Registers a listener for an event, as the web layer's addListener does. */
    public String listen(String plugin, String eventName) {
        String listenerId = send(plugin, "addListener", new JSObject().put("eventName", eventName));
        // The plugin's calls run in order, so once a later one is answered the listener is in place.
        call(plugin, "checkPermissions", new JSObject());
        return listenerId;
    }

    /** The data of every event delivered so far to the listener. */
    public List<JSONObject> events(String listenerId) {
        idle();
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : messages) {
            if (listenerId.equals(message.optString("callbackId"))) {
                events.add(message.optJSONObject("data"));
            }
        }
        return events;
    }

    /** Waits until the listener has heard at least count events and returns them. */
    public List<JSONObject> awaitEvents(String listenerId, int count) {
        long deadline = System.currentTimeMillis() + 5000;
        List<JSONObject> events = events(listenerId);
        while (events.size() < count && System.currentTimeMillis() < deadline) {
            sleep();
            events = events(listenerId);
        }
        if (events.size() < count) {
            throw new AssertionError("heard " + events.size() + " of " + count + " events");
        }
        return events;
    }

    /** Runs the main looper's tasks, recording every script the bridge hands to the WebView. */
    public void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            collect();
            if (!looper.isIdle()) {
                looper.runOneTask();
            }
        } while (!looper.isIdle());
        collect();
    }

    private void collect() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script != null && script != lastScript && script.startsWith(FROM_NATIVE)) {
            lastScript = script;
            try {
                messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
    }

    /** Sends one plugin call without waiting; returns its callback id. */
    public String send(String plugin, String method, JSObject options) {
        String callbackId = String.valueOf(++nextCallbackId);
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", plugin);
        message.put("methodName", method);
        message.put("options", options);
        try {
            Method postMessage = androidBridge.getClass().getMethod("postMessage", String.class);
            postMessage.setAccessible(true);
            postMessage.invoke(androidBridge, message.toString());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return callbackId;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
