/*
 * Bridges JavaScript plugin calls to a SolvidorPlugin object and re-emits its
 * SolvidorPluginCallback events to web listeners as JSObject payloads. Native publisher and
 * subscriber views from that object are added to the WebView's parent, placed by dp values
 * converted to pixels, and kept in fields so that unsubscribe, destroyPublisher or a session
 * disconnect can detach them. Audio output is switched by route name or device id through
 * AudioManager. Each switch also updates the OpenTok audio device output mode, a proximity wake
 * lock and the audio state posted on SolvidorServiceEventBus. The same bus feeds a foreground
 * service and a call activity started by the keep-alive helpers, and sends their mute, speaker and
 * hang-up actions back through an observer registered in load and removed in handleOnDestroy.
 */
package com.solvidor.capacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.opentok.android.Connection;
import com.opentok.android.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Capacitor plugin bridging JavaScript calls to SolvidorPlugin and relaying its callbacks as
 * "notifyListeners" events. The aliases declared here are the only names getPermissionState,
 * requestAllPermissions and requestPermissionForAlias can use below; requestAllPermissions asks
 * for all three, bluetooth included.
 */
@CapacitorPlugin(name = "SolvidorPlugin", permissions = {
    @Permission(alias = "camera", strings = { "android.permission.CAMERA" }),
    @Permission(alias = "microphone", strings = { "android.permission.RECORD_AUDIO" }),
    @Permission(alias = "bluetooth", strings = { "android.permission.BLUETOOTH_CONNECT" })
})
public class SolvidorPluginPlugin extends Plugin implements SolvidorPlugin.SolvidorPluginCallback {
    // Log tag shared by every Logger call in this class.
    private static final String TAG = "SolvidorPluginPlugin";
    
    // Created and given this class as its callback in load; plugin methods call it without a null
    // check, so they depend on load having run first.
    private SolvidorPlugin implementation;
    // Holds the connect() call until onSessionConnected resolves it or onError rejects it. The
    // permission callback clears it only on denial.
    private PluginCall pendingConnectCall;
    // Stays null if PowerManager is unavailable or newWakeLock throws; setProximitySensorEnabled
    // then returns without doing anything.
    private android.os.PowerManager.WakeLock proximityWakeLock;
    
    // View management for Solvidor - persist publisher and subscriber views
    private View publisherView;
    // Overwritten by each initSession from its showCallUI option, which defaults to true, and read
    // only by that method's keep-alive start.
    private boolean currentCallShouldShowUI = true;
    // Maps a stream id to the native view added for it. Entries are put by subscribe and removed
    // by unsubscribe, onSubscriberDisconnected and onSessionDisconnected, and every read and write
    // happens inside a runOnUiThread block.
    private final Map<String, View> subscriberViews = new java.util.concurrent.ConcurrentHashMap<>();

    // Observer for UI Actions
    private final androidx.lifecycle.Observer<String> actionObserver = action -> {
        // A null action is dropped here because switching on a null String throws
        // NullPointerException; action strings that match no case fall through the switch with no
        // effect.
        if (action == null) return;
        switch (action) {
            case "MUTE":
                Logger.info(TAG, "Received MUTE Action");
                // Mute and unmute go straight to the implementation's audio publishing; the null
                // check keeps an action that arrives with no implementation from throwing.
                if (implementation != null) implementation.publishAudio(false);
                break;
            case "UNMUTE":
                Logger.info(TAG, "Received UNMUTE Action");
                if (implementation != null) implementation.publishAudio(true);
                break;
            case "SPEAKER_ON":
                Logger.info(TAG, "Received SPEAKER_ON Action");
                try {
                    // There is no PluginCall to reject for bus actions, so a routing failure is
                    // only logged.
                    internalSetAudioRoute("speaker");
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to set speaker on", e);
                }
                break;
            case "SPEAKER_OFF":
                Logger.info(TAG, "Received SPEAKER_OFF Action");
                try {
                    internalSetAudioRoute("earpiece");
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to set speaker off", e);
                }
                break;
            case "CYCLE_AUDIO_ROUTE":
                 Logger.info(TAG, "Received CYCLE_AUDIO_ROUTE Action");
                 try {
                    // Cycling reads the live route from AudioManager rather than a stored value,
                    // so a route changed outside this class is still the starting point.
                    AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    String current = getCurrentAudioRoute(am);
                    List<String> routes = new ArrayList<>();
                    routes.add("earpiece");
                    routes.add("speaker");
                     // Bluetooth is offered as a cycle target only when a headset is detected, so
                     // without one the cycle alternates between earpiece and speaker.
                     if (isBluetoothOutputAvailable(am)) routes.add("bluetooth");
                    
                    Logger.info(TAG, "Audio route cycle - current: " + current + ", available: " + routes);
                    // Example: from "speaker" with bluetooth available the next route is
                    // "bluetooth"; from "speaker" without it the search wraps around to
                    // "earpiece".
                    String next = getNextAudioRoute(current, routes);
                    internalSetAudioRoute(next);
                 } catch(Exception e) {
                     Logger.error(TAG, "Failed to cycle audio route", e);
                 }
                 break;
            case "HANGUP":
            // Two separate labels lead to the same hang-up; Java rejects duplicate case labels, so
            // the service constant must differ from the literal "HANGUP".
            case SolvidorForegroundService.ACTION_HANGUP:
                Logger.info(TAG, "Received HANGUP Action");
                // Only the session is ended here; view removal, the DISCONNECTED status and
                // stopping keep-alive happen in onSessionDisconnected when the implementation
                // reports the disconnect.
                if (implementation != null) implementation.disconnect();
                break;
        }
    };

    @Override
    public void load() {
        // The callback must be set before any session call, since every event on the JavaScript
        // side comes through the callback methods below.
        implementation = new SolvidorPlugin(getContext());
        implementation.setCallback(this);

        // Initialize Proximity WakeLock
        android.os.PowerManager pm = (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // With no PowerManager the proximity lock is never created, and proximity handling is
        // skipped for the life of the plugin.
        if (pm != null) {
            // Fallback: value is usually 0x00000020
            int levelAndFlags = 0x00000020;
            // The wake lock level is read by reflection from the public static field; any
            // Throwable, such as a missing field, leaves the preset fallback level in place.
            try {
                // Use reflection for PROXIMITY_SCREEN_OFF_WAKE_LOCK, as it's often missing in SDK
                java.lang.reflect.Field field = android.os.PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                // getInt takes null because the field is static and needs no instance.
                levelAndFlags = field.getInt(null);
            } catch (Throwable t) {
            }
            // handle potential missing permission
            try {
                // A failure here is only logged; the plugin keeps working without proximity
                // screen-off.
                proximityWakeLock = pm.newWakeLock(levelAndFlags, "SolvidorPluginPlugin:Proximity");
                // With reference counting off, a single release frees the lock however many times
                // it was acquired.
                proximityWakeLock.setReferenceCounted(false);
            } catch (Exception e) {
                 Logger.warn(TAG, "Failed to initialize Proximity WakeLock: " + e.getMessage());
            }
        }
        
        //Create Default Notification Channel (Required for Android 8.0+)
        // This ensures the channel exists even if the Foreground Service hasn't started/stopped, 
        // and provides the Importance.LOW requirement for Background Calls.
        createDefaultNotificationChannel();
        
        // Observe Actions from Foreground Service (Main Thread)
        getActivity().runOnUiThread(() -> {
             // observeForever has no lifecycle owner, so the observer stays registered until
             // handleOnDestroy removes it; LiveData requires both calls on the main thread, which
             // is why each is posted to the UI thread.
             SolvidorServiceEventBus.getInstance().getAction().observeForever(actionObserver);
        });
    }

    // Runs on every load using the service's CHANNEL_ID, so the foreground service's notification
    // posts to a channel that already exists; creating a channel with an existing ID does not make
    // a duplicate.
    private void createDefaultNotificationChannel() {
         // The name and description are the texts the system shows for this channel in the app's
         // notification settings.
         String name = "VoIP 通話服務";
         String description = "保持背景通話活躍";
         // Low importance lets the ongoing call notification appear without sound.
         int importance = android.app.NotificationManager.IMPORTANCE_LOW;

         android.app.NotificationChannel channel = new android.app.NotificationChannel(SolvidorForegroundService.CHANNEL_ID, name, importance);
         channel.setDescription(description);

         android.app.NotificationManager notificationManager = (android.app.NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
         if (notificationManager != null) {
             notificationManager.createNotificationChannel(channel);
         }
    }

    // --- SolvidorPluginCallback Implementation ---

    @Override
    public void onSessionConnected(String sessionId, String connectionId) {
        // The same payload goes to listeners and to the pending connect promise, so both report
        // the same session and connection ids.
        JSObject data = new JSObject();
        data.put("sessionId", sessionId);
        data.put("connectionId", connectionId);
        notifyListeners("sessionConnected", data);
        
        // Clearing the field after resolving means a later onError only emits the error event and
        // leaves this already settled call alone.
        if (pendingConnectCall != null) {
            pendingConnectCall.resolve(data);
            pendingConnectCall = null;
        }
    }

    @Override
    public void onSessionDisconnected(String reason) {
        // The disconnect reason is passed through unchanged, including null.
        JSObject data = new JSObject();
        data.put("reason", reason);
        notifyListeners("sessionDisconnected", data);
        
        // Update Service State
        SolvidorServiceEventBus.getInstance().postStatus("DISCONNECTED");
        // Stops the foreground service and releases the proximity lock so nothing stays held after
        // the call ends.
        internalDisableKeepAlive();

        // Clean up views on UI thread
        getActivity().runOnUiThread(() -> {
            // Remove publisher view container
            if (publisherView != null) {
                // A view is detached from whatever ViewGroup holds it, which is the WebView's
                // parent when initPublisher attached it.
                if (publisherView.getParent() != null) {
                    ((ViewGroup) publisherView.getParent()).removeView(publisherView);
                }
                // Nulling the field makes a later updatePublisherView reject with "Publisher view
                // not found" instead of moving a detached view.
                publisherView = null;
            }
            
            // Remove all subscriber view containers
            for (View view : subscriberViews.values()) {
                // A null value is skipped before its parent is checked.
                if (view != null) {
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
            }
            // The map is cleared only after every view has been detached, so later subscriber
            // updates reject until subscribe is called again.
            subscriberViews.clear();
        });
    }

    @Override
    public void onSessionReconnecting() {
        // Reconnect events carry no data, so listeners get an empty object.
        notifyListeners("sessionReconnecting", new JSObject());
    }

    @Override
    public void onSessionReconnected() {
        // Sent once the session has recovered from the reconnecting state reported above.
        notifyListeners("sessionReconnected", new JSObject());
    }

    @Override
    public void onStreamCreated(Stream stream) {
        // Remote stream events share createStreamObject's field set with the publisher stream
        // events.
        JSObject data = new JSObject();
        data.put("stream", createStreamObject(stream));
        notifyListeners("streamCreated", data);
    }

    @Override
    public void onStreamDestroyed(Stream stream) {
        // The payload has the same fields as streamCreated, so listeners can match the two by
        // streamId.
        JSObject data = new JSObject();
        data.put("stream", createStreamObject(stream));
        notifyListeners("streamDestroyed", data);
    }

    @Override
    public void onConnectionCreated(Connection connection) {
        // Connection events use createConnectionObject, whose data field is never null.
        JSObject data = new JSObject();
        data.put("connection", createConnectionObject(connection));
        notifyListeners("connectionCreated", data);
    }

    @Override
    public void onConnectionDestroyed(Connection connection) {
        // Same payload shape as connectionCreated, keyed by connectionId.
        JSObject data = new JSObject();
        data.put("connection", createConnectionObject(connection));
        notifyListeners("connectionDestroyed", data);
    }

    @Override
    public void onSignalReceived(String type, String data, String connectionId) {
        JSObject signalData = new JSObject();
        // Null signal fields are sent as empty strings, so JavaScript always receives three
        // strings.
        signalData.put("type", type != null ? type : "");
        signalData.put("data", data != null ? data : "");
        signalData.put("connectionId", connectionId != null ? connectionId : "");
        notifyListeners("signal", signalData);
    }

    @Override
    public void onPublisherStreamCreated(Stream stream) {
        // The local stream's creation, not the session connect, is what marks the call as
        // connected.
        JSObject data = new JSObject();
        data.put("stream", createStreamObject(stream));
        notifyListeners("publisherStreamCreated", data);
        
        // Update Service State
        SolvidorServiceEventBus.getInstance().postStatus("CONNECTED");
        // Start Service without launching the call UI
        internalEnableKeepAlive("通話中", "輕觸以返回通話", false);
        
    }

    @Override
    public void onPublisherStreamDestroyed(Stream stream) {
        // Unlike session disconnect, this event leaves the publisher view in place;
        // destroyPublisher removes it.
        JSObject data = new JSObject();
        data.put("stream", createStreamObject(stream));
        notifyListeners("publisherStreamDestroyed", data);
    }

    @Override
    public void onSubscriberConnected(String streamId) {
        // Subscriber connect and disconnect are logged so the bus flag changes can be traced.
        Logger.info(TAG, "Subscriber connected: " + streamId);
        JSObject data = new JSObject();
        data.put("streamId", streamId);
        notifyListeners("subscriberConnected", data);
        
        Logger.info(TAG, "Posting subscriberConnected=true to EventBus");
        // The bus holds one flag, not a count, so with several subscribers the latest subscriber
        // event decides its value.
        SolvidorServiceEventBus.getInstance().postSubscriberConnected(true);
    }

    @Override
    public void onSubscriberDisconnected(String streamId) {
        // Logged before the view is removed, matching the connect path.
        Logger.info(TAG, "Subscriber disconnected: " + streamId);
        JSObject data = new JSObject();
        data.put("streamId", streamId);
        // Listeners hear of the disconnect before the view removal runs on the UI thread.
        notifyListeners("subscriberDisconnected", data);

        Logger.info(TAG, "Posting subscriberConnected=false to EventBus");
        // Posts false even if other subscribers are still connected, since the flag is not counted
        // per stream.
        SolvidorServiceEventBus.getInstance().postSubscriberConnected(false);

        // Remove subscriber view
        getActivity().runOnUiThread(() -> {
            // Looks up the view on the UI thread, so a subscribe whose own UI block has not run
            // yet finds nothing to remove.
            View view = subscriberViews.get(streamId);
            if (view != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // Removing the entry makes a later updateSubscriberView for this stream reject as
                // not found.
                subscriberViews.remove(streamId);
            }
        });
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Every error is emitted to listeners, whether or not a connect is waiting.
        JSObject data = new JSObject();
        data.put("code", errorCode);
        data.put("message", errorMessage);
        notifyListeners("error", data);

        // An error before sessionConnected, such as a refused token, settles the pending connect.
        if (pendingConnectCall != null) {
            // The numeric code becomes the rejection code as a string; for example errorCode 1004
            // is rejected with code "1004" and the error message.
            pendingConnectCall.reject(errorMessage, String.valueOf(errorCode));
            pendingConnectCall = null;
        }
    }

    // --- Helper Methods ---

    private JSObject createStreamObject(Stream stream) {
        JSObject obj = new JSObject();
        // Assumes the stream has a connection; its id lets JavaScript tie a stream to
        // connectionCreated events.
        obj.put("streamId", stream.getStreamId());
        obj.put("connectionId", stream.getConnection().getConnectionId());
        // Creation time is sent as milliseconds since the epoch from Date.getTime.
        obj.put("creationTime", stream.getCreationTime().getTime());
        obj.put("hasAudio", stream.hasAudio());
        obj.put("hasVideo", stream.hasVideo());
        // A missing stream name is sent as an empty string.
        obj.put("name", stream.getName() != null ? stream.getName() : "");
        // Video width and height are copied as reported by the stream at the time of the event.
        obj.put("videoWidth", stream.getVideoWidth());
        obj.put("videoHeight", stream.getVideoHeight());
        // Convert OpenTok VideoType enum to string
        String videoTypeStr = "camera";
        if (stream.getStreamVideoType() == Stream.StreamVideoType.StreamVideoTypeScreen) {
            videoTypeStr = "screen";
        }
        obj.put("videoType", videoTypeStr);
        return obj;
    }

    private JSObject createConnectionObject(Connection connection) {
        JSObject obj = new JSObject();
        // Connection ids here match the connectionId field in stream and signal payloads.
        obj.put("connectionId", connection.getConnectionId());
        // Creation time is epoch milliseconds, as in the stream object.
        obj.put("creationTime", connection.getCreationTime().getTime());
        // Connection data defaults to an empty string when absent.
        obj.put("data", connection.getData() != null ? connection.getData() : "");
        return obj;
    }

    // --- Plugin Methods ---

    private float getDisplayDensity() {
        // Density is read on each call, so a configuration change is reflected in later
        // conversions.
        return getContext().getResources().getDisplayMetrics().density;
    }

    private int dpToPx(double dp) {
        // Rounds to the nearest pixel; at density 2.75 the default 120x160 dp publisher becomes
        // 330x440 px, and 1.5 dp at density 3.0 gives 4.5, rounded to 5.
        return Math.round((float) (dp * getDisplayDensity()));
    }

    @PluginMethod
    public void initSession(PluginCall call) {
        // Both ids are required; any other option here is read before the check.
        String apiKey = call.getString("apiKey");
        String sessionId = call.getString("sessionId");
        
        // showCallUI defaults to true if not provided
        currentCallShouldShowUI = call.getBoolean("showCallUI", true);
        
        if (apiKey == null || sessionId == null) {
            // Nothing is started or posted when an id is missing.
            call.reject("Missing apiKey or sessionId");
            return;
        }

        // A new call starts from a fresh state, not from the last call's end.
        SolvidorServiceEventBus.getInstance().postStatus("CONNECTING");
        // Resets the subscriber flag so the call UI does not show a peer left over from the
        // previous call.
        SolvidorServiceEventBus.getInstance().postSubscriberConnected(false);

        // The foreground service and, if requested, the call activity start before the session is
        // created.
        internalEnableKeepAlive("連線中", "輕觸以返回通話", currentCallShouldShowUI);
        // Resolves right after session init; connecting and its outcome belong to connect.
        implementation.initSession(apiKey, sessionId);
        call.resolve();
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // The token is read here and again by permissionsCallback, which gets the same call back.
        String token = call.getString("token");
        // A missing token is rejected before any permission request.
        if (token == null) {
            call.reject("Missing token");
            return;
        }

        // Check permissions first
        if (getPermissionState("camera") != PermissionState.GRANTED ||
            getPermissionState("microphone") != PermissionState.GRANTED) {
            // Saved before the request so permissionsCallback's denial branch can clear it and,
            // after a grant, onSessionConnected or onError can settle it.
            pendingConnectCall = call;
            requestAllPermissions(call, "permissionsCallback");
            return;
        }

        // The call stays open until the implementation reports the session result through a
        // callback.
        pendingConnectCall = call;
        // The implementation's connect must follow initSession, which creates the session this
        // token joins.
        implementation.connect(token);
    }

    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        // Shared by connect and requestPermissions; the presence of a token in the call tells the
        // two apart.
        if (getPermissionState("camera") == PermissionState.GRANTED &&
            getPermissionState("microphone") == PermissionState.GRANTED) {
            // A token means this callback came from connect, whose saved pendingConnectCall is
            // settled later by a session callback.
            String token = call.getString("token");
            if (token != null) {
                // The call is not resolved here; onSessionConnected or onError does that.
                implementation.connect(token);
            } else {
                // Plain permission request: report the resulting states
                checkPermissions(call);
            }
        } else {
            // The same rejection is used for a denied connect and for a requestPermissions call,
            // since both use this callback.
            call.reject("Camera and microphone permissions are required");
            // Cleared so a later onSessionConnected or onError does not try to settle this
            // rejected call.
            pendingConnectCall = null;
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Resolves at once; the disconnect itself is reported later through onSessionDisconnected.
        implementation.disconnect();
        call.resolve();
    }

    @PluginMethod
    public void initPublisher(PluginCall call) {
        // Check permissions before initializing publisher
        PermissionState cameraPermission = getPermissionState("camera");
        PermissionState microphonePermission = getPermissionState("microphone");
        
        // Parse publish video/audio options first to check which permissions are needed
        Boolean publishVideo = call.getBoolean("publishVideo", true);
        // With both defaults true, a call with no options needs both camera and microphone.
        Boolean publishAudio = call.getBoolean("publishAudio", true);
        
        // Validate permissions based on what we want to publish
        if (publishVideo && cameraPermission != PermissionState.GRANTED) {
            call.reject("Camera permission is required for video publishing. Call checkPermissions() and requestPermissions() before initPublisher().", "CAMERA_PERMISSION_REQUIRED");
            return;
        }
        
        if (publishAudio && microphonePermission != PermissionState.GRANTED) {
            // Each rejection carries a distinct code so JavaScript can tell which permission is
            // missing.
            call.reject("Microphone permission is required for audio publishing. Call checkPermissions() and requestPermissions() before initPublisher().", "MICROPHONE_PERMISSION_REQUIRED");
            return;
        }
        
        String name = call.getString("name");
        // The camera position defaults to the front camera.
        String cameraPosition = call.getString("cameraPosition", "front");
        
        // Parse new audio options
        Boolean audioFallbackEnabled = call.getBoolean("audioFallbackEnabled", true);
        // Default audio bitrate is 40000 and default frame rate is 15.
        Integer audioBitrate = call.getInt("audioBitrate", 40000);
        Integer frameRate = call.getInt("frameRate", 15);
        // Resolution is passed to the implementation as a plain string, "MEDIUM" by default.
        String resolution = call.getString("resolution", "MEDIUM");

        // Parse position/size options
        Double topDp = call.getDouble("top", 0.0);
        Double leftDp = call.getDouble("left", 0.0);
        Double widthDp = call.getDouble("width", 120.0);
        Double heightDp = call.getDouble("height", 160.0);
        // zIndex defaults to 1 and becomes both translationZ and elevation further down.
        Integer zIndex = call.getInt("zIndex", 1);

        // The null checks repeat the defaults so a null from the call can never reach a primitive
        // parameter.
        try {
            implementation.initPublisher(name, 
                publishAudio != null ? publishAudio : true, 
                publishVideo != null ? publishVideo : true, 
                cameraPosition != null ? cameraPosition : "front",
                audioFallbackEnabled != null ? audioFallbackEnabled : true,
                audioBitrate != null ? audioBitrate : 40000,
                frameRate != null ? frameRate : 15,
                resolution != null ? resolution : "MEDIUM");
        } catch (SecurityException e) {
            // A SecurityException from the implementation gets its own code, separate from other
            // failures.
            call.reject("Permission denied: " + e.getMessage(), "PERMISSION_DENIED");
            return;
        } catch (Exception e) {
            call.reject("Failed to initialize publisher: " + e.getMessage(), "INIT_PUBLISHER_FAILED");
            // On failure no view is created and the promise is rejected.
            return;
        }
        
        // Convert dp to px (contract: dp/pt input)
        int top = dpToPx(topDp);
        int left = dpToPx(leftDp);
        int width = dpToPx(widthDp);
        int height = dpToPx(heightDp);
        // Falls back to 1.0 if zIndex is null.
        float z = zIndex != null ? zIndex.floatValue() : 1.0f;

        // Create view container on UI thread
        getActivity().runOnUiThread(() -> {
            // This local variable shadows the field; the field is always written through
            // this.publisherView.
            View publisherView = implementation.getPublisherView();
            if (publisherView != null) {
                // A view from an earlier initPublisher is detached before the field is replaced,
                // so the parent never holds two publisher views.
                if (this.publisherView != null && this.publisherView.getParent() != null) {
                    ((ViewGroup) this.publisherView.getParent()).removeView(this.publisherView);
                }
                // The view is tracked even if it cannot be attached below, so destroyPublisher and
                // updatePublisherView still find it.
                this.publisherView = publisherView;
                
                // Add publisher view to the WebView's parent's coordinate space
                try {
                    // The view goes into the WebView's parent rather than the WebView, so it sits
                    // beside the web content and is stacked by Z values.
                    ViewGroup webViewParent = (ViewGroup) getBridge().getWebView().getParent();
                    if (webViewParent != null) {
                        // Create layout params with converted pixel sizes
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                        layoutParams.leftMargin = left;
                        layoutParams.topMargin = top;
                        
                        publisherView.setLayoutParams(layoutParams);
                        
                        // Set elevation/translationZ for Z-order (capped at 100)
                        publisherView.setTranslationZ(Math.min(z, 100.0f));
                        publisherView.setElevation(Math.min(z, 100.0f));
                        
                        // Hidden by default during initialization
                        publisherView.setVisibility(View.INVISIBLE);
                        
                        Logger.info(TAG, "[Solvidor] initPublisher - Adding view. size: " + width + "x" + height + 
                              ", pos: " + left + "x" + top + ", Z: " + z);
                        
                        // Added and then brought to the front of its parent's children.
                        webViewParent.addView(publisherView);
                        publisherView.bringToFront();
                    }
                } catch (NullPointerException e) {
                    Logger.error(TAG, "Failed to add publisher view", e);
                }
            }
        });

        // Resolves before the UI block runs, so the view may not be attached yet when JavaScript
        // continues.
        call.resolve();
    }

    @PluginMethod
    public void publish(PluginCall call) {
        // Publishing needs the publisher created by initPublisher.
        implementation.publish();
        call.resolve();
    }

    @PluginMethod
    public void unpublish(PluginCall call) {
        // Unpublishing leaves the publisher view in place.
        implementation.unpublish();
        call.resolve();
    }

    @PluginMethod
    public void publishAudio(PluginCall call) {
        // The default is true, so a call without "audio" turns audio on.
        Boolean audio = call.getBoolean("audio", true);
        implementation.publishAudio(audio != null ? audio : true);
        call.resolve();
    }

    @PluginMethod
    public void publishVideo(PluginCall call) {
        // The default is true, so a call without "video" turns video on.
        Boolean video = call.getBoolean("video", true);
        implementation.publishVideo(video != null ? video : true);
        call.resolve();
    }

    @PluginMethod
    public void cycleCamera(PluginCall call) {
        // Switches to the next camera through the implementation and resolves at once.
        implementation.cycleCamera();
        call.resolve();
    }

    @PluginMethod
    public void destroyPublisher(PluginCall call) {
        // Remove view on UI thread
        getActivity().runOnUiThread(() -> {
            // The view is removed on the UI thread, while the implementation's destroyPublisher
            // below runs right away on the calling thread.
            if (publisherView != null) {
                if (publisherView.getParent() != null) {
                    ((ViewGroup) publisherView.getParent()).removeView(publisherView);
                }
                // A null field makes later updatePublisherView calls reject and showPublisherView
                // do nothing.
                publisherView = null;
            }
        });
        
        // Resolves without waiting for the view removal posted above.
        implementation.destroyPublisher();
        call.resolve();
    }

    @PluginMethod
    public void subscribe(PluginCall call) {
        // The stream id keys both the implementation's subscriber and this class's view map.
        String streamId = call.getString("streamId");
        if (streamId == null) {
            call.reject("Missing streamId");
            return;
        }

        Boolean subscribeToAudio = call.getBoolean("subscribeToAudio", true);
        // Audio and video subscription both default to true.
        Boolean subscribeToVideo = call.getBoolean("subscribeToVideo", true);
        
        // Parse position/size options
        Double topDp = call.getDouble("top", 0.0);
        Double leftDp = call.getDouble("left", 0.0);
        // Subscriber views default to 320x240 dp at the top-left with zIndex 0, below the
        // publisher's default of 1.
        Double widthDp = call.getDouble("width", 320.0);
        Double heightDp = call.getDouble("height", 240.0);
        Integer zIndexValue = call.getInt("zIndex", 0);

        // The subscriber is created before the UI block asks for its view.
        implementation.subscribe(streamId, subscribeToAudio != null ? subscribeToAudio : true, 
                                 subscribeToVideo != null ? subscribeToVideo : true);
        
        // Convert dp to px
        int top = dpToPx(topDp);
        int left = dpToPx(leftDp);
        int width = dpToPx(widthDp);
        int height = dpToPx(heightDp);
        float z = zIndexValue != null ? zIndexValue.floatValue() : 0.0f;
        
        // Create view container on UI thread
        getActivity().runOnUiThread(() -> {
            // If the implementation has no view for this stream when the UI block runs, nothing is
            // added or tracked.
            View subscriberView = implementation.getSubscriberView(streamId);
            if (subscriberView != null) {
                // Subscribing again to the same stream detaches the old view before the new one
                // replaces it in the map.
                View existingView = subscriberViews.get(streamId);
                if (existingView != null && existingView.getParent() != null) {
                    ((ViewGroup) existingView.getParent()).removeView(existingView);
                }
                // The map entry is written even when the view cannot be attached below.
                subscriberViews.put(streamId, subscriberView);
                
                // Add subscriber view to the WebView's parent's coordinate space
                try {
                    ViewGroup webViewParent = (ViewGroup) getBridge().getWebView().getParent();
                    if (webViewParent != null) {
                        // Same layout scheme as the publisher: FrameLayout margins for position
                        // and size in pixels.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                        layoutParams.leftMargin = left;
                        layoutParams.topMargin = top;
                        
                        subscriberView.setLayoutParams(layoutParams);
                        
                        // Set elevation/translationZ for Z-order (capped at 100)
                        subscriberView.setTranslationZ(Math.min(z, 100.0f));
                        subscriberView.setElevation(Math.min(z, 100.0f));
                        
                        // Hidden by default during initialization
                        subscriberView.setVisibility(View.INVISIBLE);
                        
                        Logger.info(TAG, "[Solvidor] subscribe - Adding subscriber view. sid: " + streamId + 
                              ", size: " + width + "x" + height + ", pos: " + left + "x" + top + ", Z: " + z);
                        
                        // Added to the WebView's parent and raised above its siblings.
                        webViewParent.addView(subscriberView);
                        subscriberView.bringToFront();
                    }
                } catch (NullPointerException e) {
                    Logger.error(TAG, "Failed to add subscriber view for " + streamId, e);
                }
            }
        });

        // Resolves before the view is attached.
        call.resolve();
    }

    @PluginMethod
    public void unsubscribe(PluginCall call) {
        // A stream id is required before anything is removed.
        String streamId = call.getString("streamId");
        if (streamId == null) {
            call.reject("Missing streamId");
            return;
        }

        // Remove view on UI thread
        getActivity().runOnUiThread(() -> {
            // The view map is changed only on the UI thread, like every other access to it.
            View view = subscriberViews.get(streamId);
            if (view != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                subscriberViews.remove(streamId);
            }
        });
        
        // Runs at once, possibly before the view removal above.
        implementation.unsubscribe(streamId);
        call.resolve();
    }

    @PluginMethod
    public void signal(PluginCall call) {
        // No field is checked here; nulls are passed to the implementation as they are.
        String type = call.getString("type");
        String data = call.getString("data");
        String connectionId = call.getString("connectionId");
        // Resolves without waiting for the signal to be delivered.
        implementation.signal(type, data, connectionId);
        call.resolve();
    }

    @PluginMethod
    public void updatePublisherView(PluginCall call) {
        // Missing size or position values fall back to the defaults, so omitting width resets it
        // to 120 dp instead of keeping the current width.
        Double topDp = call.getDouble("top", 0.0);
        Double leftDp = call.getDouble("left", 0.0);
        Double widthDp = call.getDouble("width", 120.0);
        Double heightDp = call.getDouble("height", 160.0);
        // Read without a default; null means the Z order is left unchanged.
        Integer zIndex = call.getInt("zIndex");
        
        int top = dpToPx(topDp);
        int left = dpToPx(leftDp);
        int width = dpToPx(widthDp);
        int height = dpToPx(heightDp);
        
        getActivity().runOnUiThread(() -> {
            // Rejects when no publisher view has been created or after the session ended or
            // destroyPublisher ran.
            if (publisherView == null) {
                call.reject("Publisher view not found");
                return;
            }
            
            try {
                ViewGroup.LayoutParams layoutParams = publisherView.getLayoutParams();
                
                // Existing margin params are changed in place; other params are replaced with new
                // FrameLayout params.
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    marginParams.width = width;
                    marginParams.height = height;
                    marginParams.leftMargin = left;
                    marginParams.topMargin = top;
                    // Setting the params back on the view applies the changes made in place.
                    publisherView.setLayoutParams(marginParams);
                    
                    // 強制立即請求佈局
                    publisherView.requestLayout();
                    
                    Logger.info(TAG, "[Solvidor] updatePublisherView - size: " + width + "x" + height + 
                          ", pos: " + left + "x" + top);
                } else {
                    // Fallback: create new layout params
                    FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(width, height);
                    newLayoutParams.leftMargin = left;
                    newLayoutParams.topMargin = top;
                    publisherView.setLayoutParams(newLayoutParams);
                    publisherView.requestLayout();
                }
                
                // Update Z-order if specified
                if (zIndex != null) {
                    // Same clamp as initPublisher: at most 100.
                    float z = Math.min(zIndex.floatValue(), 100.0f);
                    publisherView.setTranslationZ(z);
                    publisherView.setElevation(z);
                }
                
                // 確保視圖可見並在最前
                publisherView.setVisibility(View.VISIBLE);
                publisherView.bringToFront();
                
                // The promise is settled on the UI thread after the view has changed.
                call.resolve();
            } catch (Exception e) {
                call.reject("Failed to update publisher view: " + e.getMessage());
            }
        });
    }
    
    @PluginMethod
    public void updateSubscriberView(PluginCall call) {
        // A stream id is required to find the view.
        String streamId = call.getString("streamId");
        if (streamId == null) {
            call.reject("Missing streamId");
            return;
        }
        
        Double topDp = call.getDouble("top", 0.0);
        Double leftDp = call.getDouble("left", 0.0);
        // Defaults match subscribe, so omitted sizes reset to 320x240 dp.
        Double widthDp = call.getDouble("width", 320.0);
        Double heightDp = call.getDouble("height", 240.0);
        // Null leaves the subscriber's Z order unchanged.
        Integer zIndex = call.getInt("zIndex");
        
        int top = dpToPx(topDp);
        int left = dpToPx(leftDp);
        int width = dpToPx(widthDp);
        int height = dpToPx(heightDp);
        
        getActivity().runOnUiThread(() -> {
            // Rejects if subscribe's UI block has not stored a view for this stream or the view
            // was removed.
            View view = subscriberViews.get(streamId);
            if (view == null) {
                call.reject("Subscriber view not found for streamId: " + streamId);
                return;
            }
            
            try {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                
                // Reuses margin params when present, otherwise installs new FrameLayout params.
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    marginParams.width = width;
                    marginParams.height = height;
                    marginParams.leftMargin = left;
                    marginParams.topMargin = top;
                    view.setLayoutParams(marginParams);
                    
                    // 強制立即請求佈局
                    view.requestLayout();
                    
                    Logger.info(TAG, "[Solvidor] updateSubscriberView - size: " + width + "x" + height + 
                          ", pos: " + left + "x" + top);
                } else {
                    // Fallback: create new layout params
                    FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(width, height);
                    newLayoutParams.leftMargin = left;
                    newLayoutParams.topMargin = top;
                    view.setLayoutParams(newLayoutParams);
                    view.requestLayout();
                }
                
                // Update Z-order if specified
                if (zIndex != null) {
                    // Z is clamped at 100.
                    float z = Math.min(zIndex.floatValue(), 100.0f);
                    view.setTranslationZ(z);
                    view.setElevation(z);
                }
                
                // 確保視圖可見並在最前
                view.setVisibility(View.VISIBLE);
                view.bringToFront();
                
                // Resolved on the UI thread once the layout change has been requested.
                call.resolve();
            } catch (Exception e) {
                call.reject("Failed to update subscriber view: " + e.getMessage());
            }
        });
    }
    
    @PluginMethod
    public void showPublisherView(PluginCall call) {
        // Defaults to true, so a call without "visible" shows the view.
        Boolean visible = call.getBoolean("visible", true);
        
        Logger.info(TAG, "[Solvidor] showPublisherView - visible: " + visible);
        
        getActivity().runOnUiThread(() -> {
            if (publisherView != null) {
                // Hiding uses GONE, while initPublisher starts the view as INVISIBLE.
                publisherView.setVisibility(visible ? View.VISIBLE : View.GONE);
                // 確保在最前面
                if (visible) {
                    publisherView.bringToFront();
                }
            }
            // Resolves even when no publisher view exists.
            call.resolve();
        });
    }
    
    @PluginMethod
    public void showSubscriberView(PluginCall call) {
        String streamId = call.getString("streamId");
        // A stream id is required.
        if (streamId == null) {
            call.reject("Missing streamId");
            return;
        }
        
        // Defaults to true.
        Boolean visible = call.getBoolean("visible", true);
        
        Logger.info(TAG, "[Solvidor] showSubscriberView - sid: " + streamId + ", visible: " + visible);
        
        getActivity().runOnUiThread(() -> {
            // A missing view is skipped quietly and the call still resolves.
            View view = subscriberViews.get(streamId);
            if (view != null) {
                // Hidden views use GONE, as for the publisher.
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
                // 確保在最前面
                if (visible) {
                    view.bringToFront();
                }
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setAudioOutputRoute(PluginCall call) {
        // Either a route name or a device id is enough.
        String route = call.getString("route");
        Integer deviceId = call.getInt("deviceId");
        
        // Handle case where deviceId is passed as string
        if (deviceId == null) {
            // Accepts the id as a numeric string too; for example "7" becomes 7, while "abc"
            // leaves it null.
            String deviceIdStr = call.getString("deviceId");
            if (deviceIdStr != null) {
                try {
                    deviceId = Integer.parseInt(deviceIdStr);
                } catch (NumberFormatException e) {
                   // Ignore
                }
            }
        }
        
        // Rejects only when both are missing after the string parse.
        if (route == null && deviceId == null) {
            call.reject("Missing route or deviceId parameter");
            return;
        }
        
        // 獲取藍牙連接權限（Android 12+）
        if (route != null && route.equals("bluetooth") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
                // The call is saved before the permission request, which answers in
                // bluetoothRoutePermissionCallback with the same call.
                saveCall(call);
                requestPermissionForAlias("bluetooth", call, "bluetoothRoutePermissionCallback");
                return;
            }
        }
        
        // 執行音訊路由切換
        executeAudioRoute(call, route, deviceId);
    }
    
    @PermissionCallback
    private void bluetoothRoutePermissionCallback(PluginCall call) {
        // Runs after the bluetooth permission prompt for setAudioOutputRoute.
        if (getPermissionState("bluetooth") == PermissionState.GRANTED) {
            // 權限已授予，執行原本的音訊路由邏輯
            String route = call.getString("route");
            // Here only an integer deviceId is read; a deviceId sent as a string is not parsed
            // again.
            Integer deviceId = call.getInt("deviceId");
            // Falls back to the bluetooth route, the only case that asks for this permission.
            executeAudioRoute(call, route != null ? route : "bluetooth", deviceId);
        } else {
            // Denial rejects without changing any audio state.
            call.reject("Bluetooth permission is required for Bluetooth audio on Android 12+");
        }
    }
    
    /**
     * Switches the audio output to the given route ("speaker", "earpiece" or "bluetooth")
     */
    private void internalSetAudioRoute(String route) throws Exception {
        // Routes by name. It also syncs the OpenTok audio device mode, the proximity lock and the
        // UI state. Throws for a missing AudioManager or an unknown route.
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // AudioManager is looked up on each call rather than kept in a field.
        if (am == null) throw new Exception("AudioManager not available");
        
        Logger.info(TAG, "Setting audio route to: " + route);
        
        // Update OpenTok internal AudioDevice state
        try {
            // Only "speaker" selects speakerphone output on the OpenTok audio device; earpiece,
            // bluetooth and any other string select handset.
            com.opentok.android.BaseAudioDevice device = com.opentok.android.AudioDeviceManager.getAudioDevice();
            if (device != null) {
                 if (route.equals("speaker")) {
                     device.setOutputMode(com.opentok.android.BaseAudioDevice.OutputMode.SpeakerPhone);
                 } else {
                     device.setOutputMode(com.opentok.android.BaseAudioDevice.OutputMode.Handset);
                 }
                 Logger.info(TAG, "Set OpenTok AudioDevice OutputMode");
            }
        } catch (Exception e) {
             // A failure to update the OpenTok device is logged and routing through AudioManager
             // goes on.
             Logger.warn(TAG, "Failed to set OpenTok AudioDevice mode: " + e.getMessage());
        }

        // Switch to communication mode
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        
        // The mode is already MODE_IN_COMMUNICATION, and the OpenTok mode already set, before an
        // unknown route reaches the default branch and throws.
        switch (route) {
            // Speaker first clears any communication device and stops Bluetooth SCO so audio
            // cannot stay on a headset.
            case "speaker":
                // clearCommunicationDevice exists only from Android 12, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice();
                }
                // Disconnect Bluetooth if switching to speaker
                am.stopBluetoothSco();
                // SCO is turned off on every Android version.
                am.setBluetoothScoOn(false);
                
                // On Android 12+ the built-in speaker is chosen as the communication device; the
                // older speakerphone flag is still set below for every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Try to find and set the built-in speaker as communication device
                    boolean success = setCommunicationDeviceByType(am, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                    Logger.info(TAG, "Set speaker communication device: " + success);
                }
                am.setSpeakerphoneOn(true);
                break;
            // Earpiece mirrors the speaker path with the built-in earpiece and speakerphone turned
            // off.
            case "earpiece":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice();
                }
                // Disconnect Bluetooth if switching to earpiece
                am.stopBluetoothSco();
                // Bluetooth SCO is shut off before the earpiece is chosen.
                am.setBluetoothScoOn(false);
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // A false result is only logged; the route read-back below shows what took
                    // effect.
                    boolean success = setCommunicationDeviceByType(am, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                    Logger.info(TAG, "Set earpiece communication device: " + success);
                }
                am.setSpeakerphoneOn(false);
                break;
            // Bluetooth turns speakerphone off first, then picks a SCO device.
            case "bluetooth":
                am.setSpeakerphoneOn(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12+ an available SCO communication device is chosen directly; SCO
                    // is started the legacy way only if none is listed.
                    AudioDeviceInfo btDevice = getBluetoothCommunicationDevice(am);
                    if (btDevice != null) {
                        am.setCommunicationDevice(btDevice);
                    } else {
                        am.startBluetoothSco();
                        am.setBluetoothScoOn(true);
                    }
                } else {
                    // Android 11 and below
                    am.startBluetoothSco();
                    am.setBluetoothScoOn(true);
                }
                break;
            default:
                // Unknown route names throw and reach the caller's catch as a rejection message.
                throw new Exception("Invalid route: " + route + ". Use 'speaker', 'earpiece', or 'bluetooth'");
        }
        
        // The route is read back from AudioManager, so a bluetooth request with no headset can
        // come back as "earpiece".
        String actualRoute = getCurrentAudioRoute(am);
        Logger.info(TAG, "Audio route set. Requested: " + route + ", Actual: " + actualRoute + 
              ", SpeakerOn: " + am.isSpeakerphoneOn() +
              ", MusicActive: " + am.isMusicActive() + 
              ", Mode: " + am.getMode());
              
        // Handle Proximity Sensor
        if (actualRoute.equals("earpiece")) {
            setProximitySensorEnabled(true);
        } else {
            setProximitySensorEnabled(false);
        }
        
        // Sync state to UI
        String deviceName = null;
        try {
            deviceName = getActiveAudioDeviceDetails(am).getString("name");
        } catch (Exception e) {
            Logger.error(TAG, "Failed to get audio device details for UI", e);
        }
        // The call UI gets the actual route plus the device's display name.
        SolvidorServiceEventBus.getInstance().postAudioState(actualRoute, deviceName);
    }

    // Settles the call in every path: resolved with the active device details or rejected with the
    // error message.
    private void executeAudioRoute(PluginCall call, String route, Integer deviceId) {
        try {
            // 根據 deviceId 推斷 route（如果未提供 route）
            if (route == null && deviceId != null) {
                // Ids 1, 2 and 4 are the fixed ids getAvailableAudioDevices gives earpiece,
                // speaker and bluetooth below Android 12, and are mapped back to those routes
                // here.
                if (deviceId == 1) {
                    route = "earpiece";
                } else if (deviceId == 2) {
                    route = "speaker";
                } else if (deviceId == 4) {
                    route = "bluetooth";
                }
            }
            
            // 優先使用 deviceId（需要 Android 12+ 支援）
            if (deviceId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                internalSetAudioRouteById(deviceId);
            } else {
                // Example: deviceId 7 with no route on Android 11 maps to no route and ends here
                // with this message.
                if (route == null) {
                     throw new Exception("No valid route provided (deviceId requires Android 12+ for non-standard IDs)");
                }
                internalSetAudioRoute(route);
            }
            
            // Resolve using standardized format
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // The result has the same format as getCurrentAudioRoute, read after the switch.
            call.resolve(getActiveAudioDeviceDetails(am));
            
        } catch (SecurityException e) {
            // SecurityException is caught first, so permission failures get their own message.
            call.reject("Bluetooth permission denied: " + e.getMessage());
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }
    
    /**
     * 使用 deviceId 設定音訊路由（需要 Android 12+）
     */
    private void internalSetAudioRouteById(int deviceId) throws Exception {
        // Repeats the version check because the id lookup and communication device calls need
        // Android 12.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw new Exception("Setting audio route by ID requires Android 12+");
        }
        
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // AudioManager is required.
        if (am == null) throw new Exception("AudioManager not available");
        
        // 查找所有輸出設備
        AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        AudioDeviceInfo targetDevice = null;
        
        // Only output devices are searched, and the first with a matching id is taken.
        for (AudioDeviceInfo device : devices) {
            if (device.getId() == deviceId) {
                targetDevice = device;
                break;
            }
        }
        
        // An unknown id throws, which executeAudioRoute turns into a rejection.
        if (targetDevice == null) {
            throw new Exception("Device with ID " + deviceId + " not found");
        }
        
        // Update OpenTok internal AudioDevice state (for ID-based)
        try {
            com.opentok.android.BaseAudioDevice device = com.opentok.android.AudioDeviceManager.getAudioDevice();
            if (device != null) {
                // Only the built-in speaker selects speakerphone mode; every other device type
                // selects handset.
                if (targetDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    device.setOutputMode(com.opentok.android.BaseAudioDevice.OutputMode.SpeakerPhone);
                } else {
                    device.setOutputMode(com.opentok.android.BaseAudioDevice.OutputMode.Handset);
                }
            }
        } catch (Exception e) {
            // Logged only; the AudioManager route is still set.
            Logger.warn(TAG, "Failed to set OpenTok AudioDevice mode: " + e.getMessage());
        }
        
        // Switch to communication mode
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        
        // 設定通訊設備
        boolean success = am.setCommunicationDevice(targetDevice);
        // Retries once after clearing the current device; a second failure is only logged, not
        // thrown.
        if (!success) {
            am.clearCommunicationDevice();
            success = am.setCommunicationDevice(targetDevice);
        }
        
        Logger.info(TAG, "Set communication device by ID " + deviceId + 
              " (" + targetDevice.getType() + "): " + success);
              
        // Handle Proximity Sensor based on Device Type
        if (targetDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
            setProximitySensorEnabled(true);
        } else {
             // For Speaker, Bluetooth, Headphones -> Disable Proximity
            setProximitySensorEnabled(false);
        }
        
        // Sync state to UI
        String currentRoute = getCurrentAudioRoute(am);
        String deviceName = null;
        // This method already requires Android 12, so the API 28 check always passes here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The device's product name is sent as the UI display name.
            deviceName = targetDevice.getProductName().toString();
        }
        // Posts the route and device name to the call UI as internalSetAudioRoute does.
        SolvidorServiceEventBus.getInstance().postAudioState(currentRoute, deviceName);
    }

    private void setProximitySensorEnabled(boolean enabled) {
        // Without a wake lock there is nothing to toggle.
        if (proximityWakeLock == null) return;
        
        try {
            // The isHeld checks make repeated enable or disable calls no-ops.
            if (enabled) {
                if (!proximityWakeLock.isHeld()) {
                    // Acquired with no timeout, so it is held until a disable call releases it.
                    proximityWakeLock.acquire();
                    Logger.info(TAG, "Proximity Sensor Enabled");
                }
            } else {
                if (proximityWakeLock.isHeld()) {
                    // Released once; with reference counting off this frees it whatever the
                    // acquire count.
                    proximityWakeLock.release();
                    Logger.info(TAG, "Proximity Sensor Disabled");
                }
            }
        } catch (Exception e) {
            // Wake lock errors are logged and never reach a caller.
            Logger.error(TAG, "Error toggling Proximity WakeLock", e);
        }
    }

    @PluginMethod
    public void getAudioOutputRoutes(PluginCall call) {
        // Resolves with a routes array that is empty when AudioManager is missing.
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        JSArray routes = getAvailableAudioDevices(am);
        
        JSObject result = new JSObject();
        // Entries carry id, name, type and route for the JavaScript picker.
        result.put("routes", routes);
        call.resolve(result);
    }
    
    @PluginMethod
    public void getCurrentAudioRoute(PluginCall call) {
        // Resolves with the device details object (id, name, type, route), not just the route
        // string.
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        call.resolve(getActiveAudioDeviceDetails(am));
    }
    
    // ==================== Audio Helper Methods ====================
    
    /**
     * 獲取所有可用的音訊設備
     */
    private JSArray getAvailableAudioDevices(AudioManager am) {
        // An empty array is returned when AudioManager is null.
        JSArray routes = new JSArray();
        if (am == null) return routes;
        
        // On Android 12+ the list comes from the devices that can be set as communication devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 只列出可設為通訊設備的輸出（A2DP、line、dock 不可）
            List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
            for (AudioDeviceInfo device : devices) {
                // Device types with no route label are left out of the list.
                String route = getRouteFromType(device.getType());
                if (route != null) {
                    JSObject routeInfo = new JSObject();
                    // This is the AudioDeviceInfo id that setAudioOutputRoute accepts on Android
                    // 12+.
                    routeInfo.put("id", device.getId());
                    
                    // 更易讀的名稱映射
                    String productName = null;
                    // The built-in earpiece and speaker get fixed display names; other devices use
                    // their product name.
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        productName = "聽筒";
                    } else if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        productName = "揚聲器";
                    } else {
                        productName = device.getProductName().toString();
                    }
                    
                    routeInfo.put("name", productName);
                    // The raw AudioDeviceInfo type is sent with the route label.
                    routeInfo.put("type", device.getType());
                    routeInfo.put("route", route);
                    routes.put(routeInfo);
                }
            }
        } else {
            // Android 11 及以下的舊版本支援
            JSObject earpieceInfo = new JSObject();
            // Below Android 12 the entries are fixed, with ids 1, 2 and 4 that executeAudioRoute
            // maps back to route names.
            earpieceInfo.put("id", 1);
            earpieceInfo.put("name", "聽筒");
            earpieceInfo.put("type", AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
            earpieceInfo.put("route", "earpiece");
            routes.put(earpieceInfo);
            
            JSObject speakerInfo = new JSObject();
            // The speaker entry is always listed, as is the earpiece.
            speakerInfo.put("id", 2);
            speakerInfo.put("name", "揚聲器");
            speakerInfo.put("type", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
            speakerInfo.put("route", "speaker");
            routes.put(speakerInfo);
            
            // 檢查藍牙
            if (isBluetoothOutputAvailable(am)) {
                JSObject bluetoothInfo = new JSObject();
                bluetoothInfo.put("id", 4);
                bluetoothInfo.put("name", "Bluetooth Device");
                bluetoothInfo.put("type", AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
                bluetoothInfo.put("route", "bluetooth");
                routes.put(bluetoothInfo);
            }
        }
        // Order is earpiece, speaker, bluetooth for the fixed list, or the system's order on
        // Android 12+.
        return routes;
    }
    
    /**
     * 根據設備類型返回對應的路由名稱
     */
    private String getRouteFromType(int type) {
        // Labels device types for JavaScript; passing a label back to internalSetAudioRoute picks
        // a built-in device or SCO, not the exact device listed.
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                // Wired and USB headsets are labelled "earpiece" with the handset.
                return "earpiece"; // 有線耳機類似於聽筒路由
            
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
            case AudioDeviceInfo.TYPE_DOCK:
                // Line outputs and docks are labelled "speaker".
                return "speaker"; // 外接音訊線類似於喇叭路由
            
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                // Bluetooth SCO, A2DP and LE devices are labelled "bluetooth".
                return "bluetooth";

            case AudioDeviceInfo.TYPE_HEARING_AID:
                return "bluetooth"; // 助聽器通常歸類為藍牙設備
                
            default:
                // Any other type gives null, which drops it from the available list.
                return null;
        }
    }
    
    /**
     * 獲取當前音訊路由
     */
    private String getCurrentAudioRoute(AudioManager am) {
        // A null AudioManager reports "earpiece".
        if (am == null) return "earpiece";
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // On Android 12+ the communication device decides, but only the SCO, built-in
                // speaker and built-in earpiece types return here.
                AudioDeviceInfo communicationDevice = am.getCommunicationDevice();
                if (communicationDevice != null) {
                    Logger.info(TAG, "Current communication device type: " + communicationDevice.getType());
                }
                
                // Other device types, such as wired or LE headsets, fall through to the legacy
                // checks below.
                if (communicationDevice != null && communicationDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return "bluetooth";
                } else if (communicationDevice != null && communicationDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    return "speaker";
                } else if (communicationDevice != null && communicationDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    return "earpiece";
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        
        // Fallback to legacy checks if communicationDevice is not set or Android 11-
        if (am.isBluetoothScoOn()) {
            return "bluetooth";
        } else if (am.isSpeakerphoneOn()) {
            return "speaker";
        } else {
            return "earpiece";
        }
    }
    
    /**
     * 获取当前活动音频设备的详细信息
     */
    private JSObject getActiveAudioDeviceDetails(AudioManager am) {
        // An empty object comes back when AudioManager is null.
        JSObject details = new JSObject();
        if (am == null) return details;
        
        AudioDeviceInfo activeDevice = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ the communication device is taken as the active device.
            activeDevice = am.getCommunicationDevice();
        } 
        
        if (activeDevice != null) {
             // The details use the same id, name, type and route fields as the available-routes
             // list.
             details.put("id", activeDevice.getId());
             // 映射名称
             if (activeDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                 details.put("name", "聽筒");
             } else if (activeDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                 details.put("name", "揚聲器");
             } else {
                 // Devices other than the built-in earpiece and speaker use their product name.
                 details.put("name", activeDevice.getProductName().toString());
             }
             details.put("type", activeDevice.getType());
             // The route is null for a device type getRouteFromType does not know.
             details.put("route", getRouteFromType(activeDevice.getType()));
             return details;
        }
        
        // Fallback logic
        AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        AudioDeviceInfo matchedDevice = null;
        String currentRoute = getCurrentAudioRoute(am);
        
        if ("bluetooth".equals(currentRoute)) {
            for (AudioDeviceInfo device : devices) {
                // The first SCO or A2DP output counts as the active Bluetooth device.
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || 
                    device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    matchedDevice = device;
                    break;
                }
            }
        } else if ("speaker".equals(currentRoute)) {
             for (AudioDeviceInfo device : devices) {
                // The speaker route matches the built-in speaker.
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    matchedDevice = device;
                    break;
                }
            }
        } else {
            // earpiece
            for (AudioDeviceInfo device : devices) {
                // For the earpiece route a wired or USB headset is preferred over the built-in
                // earpiece.
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    matchedDevice = device;
                    break;
                }
            }
            // The built-in earpiece is used only when no headset output was found.
            if (matchedDevice == null) {
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        matchedDevice = device;
                        break;
                    }
                }
            }
        }
        
        if (matchedDevice != null) {
             // The matched device's real id is reported.
             details.put("id", matchedDevice.getId());
             if (matchedDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                 details.put("name", "聽筒");
             } else if (matchedDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                 details.put("name", "揚聲器");
             } else {
                 details.put("name", matchedDevice.getProductName().toString());
             }
             details.put("type", matchedDevice.getType());
             details.put("route", getRouteFromType(matchedDevice.getType()));
        } else {
             // Final fallback name
             details.put("name", currentRoute);
             details.put("type", 0);
             details.put("route", currentRoute);
        }
        
        // The object is also the resolve value of getCurrentAudioRoute and setAudioOutputRoute.
        return details;
    }
    
    /**
     * 獲取下一個可用的路由
     */
    private String getNextAudioRoute(String currentRoute, List<String> availableRoutes) {
        // A fixed order earpiece, speaker, bluetooth sets the cycle direction.
        List<String> priorityOrder = new ArrayList<>();
        priorityOrder.add("earpiece");
        priorityOrder.add("speaker");
        priorityOrder.add("bluetooth");
        
        // An unknown current route gives -1, so the first step lands on index 0, "earpiece".
        int currentIndex = priorityOrder.indexOf(currentRoute);
        
        // 從當前路由的下一個開始，循環查找可用路由
        for (int i = 1; i <= priorityOrder.size(); i++) {
            // Example: current "bluetooth" is index 2, so i=1 gives (2+1)%3=0, "earpiece".
            int nextIndex = (currentIndex + i) % priorityOrder.size();
            String nextRoute = priorityOrder.get(nextIndex);
            // The last step, i equal to the size, returns to the current route, so it is chosen
            // when it is the only one available.
            if (availableRoutes.contains(nextRoute)) {
                return nextRoute;
            }
        }
        
        // Reached only when no listed route is available.
        return "earpiece";
    }
    
    /**
     * 檢查藍牙音訊是否可用
     */
    private boolean isBluetoothOutputAvailable(AudioManager am) {
        // Without AudioManager Bluetooth is reported as unavailable.
        if (am == null) return false;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 使用新 API
            try {
                // On Android 12+ an available SCO communication device settles the question at
                // once.
                AudioDeviceInfo btDevice = getBluetoothCommunicationDevice(am);
                if (btDevice != null) {
                    Logger.info(TAG, "Bluetooth communication device available (TYPE_BLUETOOTH_SCO)");
                    return true;
                }
            } catch (SecurityException e) { 
                Logger.debug(TAG, "Bluetooth permission not granted, skipping Bluetooth check");
                // Missing Bluetooth permission on Android 12+ returns false right away, skipping
                // the adapter check.
                return false; 
            }
        }
        
        // Android 11 及以下的舊版本支援（或權限不足時的後備方案）
        try {
            // If no SCO device was found, or on older versions, the adapter's headset profile is
            // checked.
            android.bluetooth.BluetoothAdapter bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                // Treat a connected or connecting HEADSET profile as available
                int state = bluetoothAdapter.getProfileConnectionState(android.bluetooth.BluetoothProfile.HEADSET);
                Logger.info(TAG, "Bluetooth HEADSET profile state: " + state);
                // Connected or connecting both count; for example a headset still pairing is
                // offered as a route.
                return (state == android.bluetooth.BluetoothProfile.STATE_CONNECTED || 
                        state == android.bluetooth.BluetoothProfile.STATE_CONNECTING);
            }
        } catch (SecurityException e) {
            // Without permission here the last check below still runs.
            Logger.debug(TAG, "Bluetooth permission not granted, skipping Bluetooth check");
        }
        
        // Final fallback for older devices/logic
        return am.isBluetoothScoAvailableOffCall() && am.isBluetoothScoOn();
    }
    
    /**
     * Android 12+ 獲取藍牙設備
     */
    private AudioDeviceInfo getBluetoothCommunicationDevice(AudioManager am) {
        // A null AudioManager gives no device.
        if (am == null) return null;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
            for (AudioDeviceInfo device : devices) {
                // Only the SCO type matches, so LE audio headsets are not returned.
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return device;
                }
            }
        }
        
        // Below Android 12 this always returns null.
        return null;
    }
    
    /**
     * Android 12+ 根據設備類型獲取通訊設備
     */
    private AudioDeviceInfo getCommunicationDeviceByType(AudioManager am, int type) {
        // A null AudioManager gives no device.
        if (am == null) return null;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
            for (AudioDeviceInfo device : devices) {
                // The first available communication device of the given type is returned.
                if (device.getType() == type) {
                    return device;
                }
            }
        }
        
        // Null when no device of that type is available or below Android 12.
        return null;
    }
    
    /**
     * Android 12+ 根據設備類型設定通訊設備
     */
    private boolean setCommunicationDeviceByType(AudioManager am, int type) {
        // False when AudioManager is null.
        if (am == null) return false;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = getCommunicationDeviceByType(am, type);
            if (device != null) {
                // Returns AudioManager's own result of setting the device.
                return am.setCommunicationDevice(device);
            }
        }
        
        // False when no device of that type is available or below Android 12.
        return false;
    }
    
    // ==================== Permissions ====================
    
    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        // Each state is sent as a lowercase string, for example "granted".
        JSObject ret = new JSObject();
        ret.put("camera", getPermissionState("camera").toString().toLowerCase());
        ret.put("microphone", getPermissionState("microphone").toString().toLowerCase());
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The bluetooth alias maps to BLUETOOTH_CONNECT, a runtime permission only from
            // Android 12.
            ret.put("bluetooth", getPermissionState("bluetooth").toString().toLowerCase());
        } else {
            // Below Android 12 bluetooth is always reported as granted.
            ret.put("bluetooth", "granted");
        }
        
        // Also serves as the final answer of requestPermissions when no prompt is needed.
        call.resolve(ret);
    }
    
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Takes an optional array of aliases.
        JSArray permissions = call.getArray("permissions");
        
        // A missing or empty array requests every declared alias.
        if (permissions == null || permissions.length() == 0) {
            requestAllPermissions(call, "permissionsCallback");
            return;
        }
        
        try {
            List<String> permissionAliases = new ArrayList<>();
            for (int i = 0; i < permissions.length(); i++) {
                // Aliases are passed through as given, so a name not declared in the annotation
                // goes to the permission request unchanged.
                String alias = permissions.getString(i);
                // 跳過藍牙權限檢查如果 Android 版本低於 S
                if (alias.equals("bluetooth") && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    continue;
                }
                permissionAliases.add(alias);
            }
            
            // When only bluetooth was asked for on an older version, the current states are
            // returned with no prompt.
            if (permissionAliases.isEmpty()) {
                // 所有權限都不需要請求，直接返回成功
                checkPermissions(call);
                return;
            }
            
            // The answer arrives in permissionsCallback, which resolves with checkPermissions when
            // the call has no token.
            requestPermissionForAliases(permissionAliases.toArray(new String[0]), call, "permissionsCallback");
        } catch (Exception e) {
            // A non-string element or other parse failure rejects the call.
            call.reject("Failed to parse permissions: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            // Opens this app's system details page, where the user can grant permissions that were
            // denied.
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            android.net.Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
            intent.setData(uri);
            // NEW_TASK is set because the intent is started from the context and not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // Any failure to start the settings screen is returned as a rejection.
            call.reject("Failed to open app settings: " + e.getMessage());
        }
    }
    @Override
    public void handleOnDestroy() {
        // The base class cleanup runs first.
        super.handleOnDestroy();
        
        getActivity().runOnUiThread(() -> {
             // The bus observer is removed on the main thread, where it was registered.
             SolvidorServiceEventBus.getInstance().getAction().removeObserver(actionObserver);
        });
        
        // The service is stopped and the proximity lock released.
        internalDisableKeepAlive();
        
        if (implementation != null) {
            // The session is disconnected if the implementation exists.
            implementation.disconnect();
        }
    }
    
    // ==================== Keep Alive / Foreground Service ====================
    
    @PluginMethod
    public void enableKeepAlive(PluginCall call) {
        // Title and body default to the in-call texts used elsewhere in this class.
        String title = call.getString("title", "通話中");
        String body = call.getString("body", "輕觸以返回通話");
        
        // showCallUI defaults to true here too, so this call launches the call activity unless
        // told not to.
        internalEnableKeepAlive(title, body, call.getBoolean("showCallUI", true));
        call.resolve();
    }
    
    @PluginMethod
    public void disableKeepAlive(PluginCall call) {
        // Resolves without waiting for the service to stop.
        internalDisableKeepAlive();
        call.resolve();
    }
    
    private void internalEnableKeepAlive(String title, String body, boolean showCallUI) {
        // Everything here runs on the UI thread, after the calling method has returned.
        getActivity().runOnUiThread(() -> {
            // Start Service
            try {
                // Check permission before starting FGS that requires microphone/camera
                if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    Intent serviceIntent = new Intent(getContext(), SolvidorForegroundService.class);
                    // Title and body travel as intent extras; each call re-sends them to the
                    // service, running or not.
                    serviceIntent.putExtra("title", title);
                    serviceIntent.putExtra("body", body);
                    getContext().startForegroundService(serviceIntent);
                } else {
                     Logger.warn(TAG, "RECORD_AUDIO permission not granted, skipping Foreground Service start to avoid SecurityException.");
                }
            } catch (Exception e) {
                Logger.error(TAG, "Failed to start Foreground Service", e);
            }
            
            // Launch Activity
            if (showCallUI) {
                try {
                    Intent uiIntent = new Intent(getContext(), SolvidorCallActivity.class);
                    uiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getContext().startActivity(uiIntent);
                    Logger.info(TAG, "Started SolvidorCallActivity");
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to start SolvidorCallActivity", e);
                }
            }
            
            // Reset Proximity
            setProximitySensorEnabled(false);
            
            // Sync initial audio state to UI
            try {
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                // The current route and device name are posted so the call UI starts with the real
                // audio state.
                String route = getCurrentAudioRoute(am);
                String deviceName = null;
                try {
                     // A failed name lookup leaves deviceName null, and the state is still posted.
                     deviceName = getActiveAudioDeviceDetails(am).getString("name");
                } catch (Exception e) {}
                
                SolvidorServiceEventBus.getInstance().postAudioState(route, deviceName);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to sync audio route", e);
            }
        });
    }
    
    private void internalDisableKeepAlive() {
        // Stopping the service and releasing the lock run on the UI thread, like the start path.
        getActivity().runOnUiThread(() -> {
             try {
                 Intent serviceIntent = new Intent(getContext(), SolvidorForegroundService.class);
                 // stopService ends the foreground service and its notification.
                 getContext().stopService(serviceIntent);
                 
             } catch(Exception e) {
                 Logger.error(TAG, "Failed to stop Foreground Service", e);
             }
             // The proximity lock is released even if stopping the service threw.
             setProximitySensorEnabled(false);
        });
    }
}
