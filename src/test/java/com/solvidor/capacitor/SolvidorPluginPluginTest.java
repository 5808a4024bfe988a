/*
 * Exercises each plugin job by calling it through the web layer, then checks the replies, the
 * events the page hears and, where relevant, Android state. Tests that need another participant
 * create a Peer with the same room id. The in-process Session stub joins the two, so callbacks the
 * peer records can be compared with the page's events. Permissions are granted through the shadow
 * application or answered at the prompt, and the audio tests work on fake output devices.
 */
package com.solvidor.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;


import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.opentok.android.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The plugin's jobs as the web layer calls them, with a second participant where one is needed. */
@RunWith(RobolectricTestRunner.class)
public class SolvidorPluginPluginTest extends PluginTestBase {

    @Test
    public void sessionConnectsMeetsOthersAndDisconnects() throws Exception {
        // Listeners are registered before join so that events posted while connecting are not
        // missed.
        String connected = listen("sessionConnected");
        String created = listen("connectionCreated");
        String destroyed = listen("connectionDestroyed");
        String disconnected = listen("sessionDisconnected");
        String connectionId = join("role=publisher");
        assertEquals(connectionId, lastEvent(connected).getString("connectionId"));
        // Connecting starts the foreground service; getNextStartedService consumes that record.
        assertEquals(SolvidorForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Peer peer = new Peer(room);
        // The second argument of the peer's onSessionConnected is taken as its connection id,
        // which the page's connectionCreated event must match.
        String peerId = (String) peer.last("onSessionConnected")[1];
        JSONObject connection = lastEvent(created).getJSONObject("connection");
        assertEquals(peerId, connection.getString("connectionId"));
        // "peer" is the connection_data from the Peer's token, which the stub stores as the
        // connection's data.
        assertEquals("peer", connection.getString("data"));
        // The stub announces a new connection both ways, so the peer also hears of the app's
        // connection.
        assertEquals(connectionId, ((com.opentok.android.Connection) peer.last("onConnectionCreated")[0]).getConnectionId());
        // On disconnect the stub posts onConnectionDestroyed to every session still in the room,
        // including the app's.
        peer.plugin.disconnect();
        assertEquals(peerId, lastEvent(destroyed).getJSONObject("connection").getString("connectionId"));

        resolved("disconnect");
        // The app ended the session itself, so the reason is "clientDisconnected".
        assertEquals("clientDisconnected", lastEvent(disconnected).getString("reason"));
        // Disconnecting stops the foreground service that connecting started.
        assertEquals(SolvidorForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void reconnectionIsPassedOnAsEvents() throws Exception {
        String reconnecting = listen("sessionReconnecting");
        String reconnected = listen("sessionReconnected");
        // The Session stub ignores reconnection listeners, so the plugin's private implementation
        // is fetched and its handlers are called directly with a null session.
        Field field = SolvidorPluginPlugin.class.getDeclaredField("implementation");
        field.setAccessible(true);
        SolvidorPlugin implementation = (SolvidorPlugin) field.get(web.activity.getBridge().getPlugin("SolvidorPlugin").getInstance());
        implementation.onReconnecting(null);
        implementation.onReconnected(null);
        web.awaitEvents(reconnecting, 1);
        web.awaitEvents(reconnected, 1);
    }

    @Test
    public void initSessionAndConnectRejectMissingOptionsAndRefusedTokens() throws Exception {
        // A missing apiKey and a missing sessionId are rejected with the same message.
        assertEquals("Missing apiKey or sessionId", rejected("initSession", "apiKey", "key").getString("message"));
        assertEquals("Missing apiKey or sessionId", rejected("initSession", "sessionId", room).getString("message"));
        resolved("initSession", "apiKey", "key", "sessionId", room, "showCallUI", false);
        // Nothing is granted yet, and connect still rejects at once, so the token is checked
        // before permissions are asked for.
        assertEquals("Missing token", rejected("connect").getString("message"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The stub refuses an empty token with AuthorizationFailure, code 1004, which reaches the
        // page as the string "1004".
        JSONObject refused = rejected("connect", "token", "");
        assertEquals("Invalid token", refused.getString("message"));
        assertEquals("1004", refused.getString("code"));
    }

    @Test
    public void connectAsksForCameraAndMicrophoneFirst() throws Exception {
        resolved("initSession", "apiKey", "key", "sessionId", room, "showCallUI", false);
        // send is used instead of call because connect waits for the permission answer; its reply
        // is collected later with web.answer.
        String connect = web.send("SolvidorPlugin", "connect", new JSObject().put("token", "role=publisher"));
        answerPermissions(true);
        // Read after the prompt is answered, so this is the request that connect made.
        List<String> asked = Arrays.asList(shadowOf(web.activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.toString(), asked.containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        JSONObject answer = web.answer(connect);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals(room, answer.getJSONObject("data").getString("sessionId"));
    }

    @Test
    public void connectWithoutCameraAndMicrophoneIsRejected() throws Exception {
        resolved("initSession", "apiKey", "key", "sessionId", room, "showCallUI", false);
        String connect = web.send("SolvidorPlugin", "connect", new JSObject().put("token", "role=publisher"));
        answerPermissions(false);
        JSONObject answer = web.answer(connect);
        // Denying the prompt rejects connect instead of connecting without media.
        assertEquals("Camera and microphone permissions are required", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void publishesOwnCameraAndMicrophone() throws Exception {
        String created = listen("publisherStreamCreated");
        String destroyed = listen("publisherStreamDestroyed");
        join("role=publisher");
        Peer peer = new Peer(room);

        // zIndex 250 ends up as translationZ 100. arrangesTheVideoViews sees 100 for a zIndex of
        // 500 as well, so the value is not applied one-to-one.
        resolved("initPublisher", "name", "me", "top", 10, "left", 20, "width", 100, "height", 50, "zIndex", 250);
        View view = publisherView();
        // The view goes into the WebView's parent and stays invisible until something shows it.
        assertEquals(web.webView.getParent(), view.getParent());
        assertEquals(View.INVISIBLE, view.getVisibility());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Sizes and margins are given in dp and checked in pixels through px.
        assertEquals(px(100), params.width);
        assertEquals(px(50), params.height);
        assertEquals(px(10), params.topMargin);
        assertEquals(px(20), params.leftMargin);
        assertEquals(100f, view.getTranslationZ(), 0f);

        resolved("publish");
        JSONObject stream = lastEvent(created).getJSONObject("stream");
        assertEquals("me", stream.getString("name"));
        assertEquals("camera", stream.getString("videoType"));
        // 640 is the width of the stub's MEDIUM capture resolution, the Builder's default.
        assertEquals(640, stream.getInt("videoWidth"));
        Stream seen = (Stream) peer.last("onStreamCreated")[0];
        assertEquals(stream.getString("streamId"), seen.getStreamId());
        // The peer holds the same Stream object that the app published.
        assertTrue(seen.hasAudio() && seen.hasVideo());

        resolved("publishAudio", "audio", false);
        resolved("publishVideo", "video", false);
        // No new event is needed: the peer's Stream shows audio and video off right after these
        // calls.
        assertFalse(seen.hasAudio() || seen.hasVideo());
        // Only checked to resolve; the stub just flips its camera index.
        resolved("cycleCamera");

        resolved("unpublish");
        assertEquals(seen.getStreamId(), lastEvent(destroyed).getJSONObject("stream").getString("streamId"));
        // The peer is told of the very Stream it received when the stream was created.
        assertEquals(seen, peer.last("onStreamDestroyed")[0]);
        resolved("destroyPublisher");
        // destroyPublisher takes the view out of the layout.
        assertNull(view.getParent());
    }

    @Test
    public void initPublisherNeedsThePermissionsOfWhatItSends() throws Exception {
        // With nothing granted, the camera is checked before the microphone.
        JSONObject error = rejected("initPublisher");
        assertEquals("CAMERA_PERMISSION_REQUIRED", error.getString("code"));
        assertTrue(error.getString("message").startsWith("Camera permission is required"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("MICROPHONE_PERMISSION_REQUIRED", rejected("initPublisher").getString("code"));
        // With publishAudio false, the camera alone is enough.
        resolved("initPublisher", "publishAudio", false);
    }

    @Test
    public void publishNeedsAConnectedSessionAndAPublishingToken() throws Exception {
        String errors = listen("error");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        resolved("initPublisher");
        // publish resolves even without a session; the failure comes as an "error" event, not a
        // rejection.
        resolved("publish");
        assertTrue(lastEvent(errors).getString("message").startsWith("Session is not connected"));

        // role=subscriber makes the stub set canPublish to false.
        join("role=subscriber");
        resolved("publish");
        // The second error event; its code -1 and message come from the plugin, not from the
        // stub's 1500.
        JSONObject error = web.awaitEvents(errors, 2).get(1);
        assertEquals(-1, error.getInt("code"));
        assertTrue(error.getString("message").startsWith("Token does not have publish permission"));
    }

    @Test
    public void seesAndHearsTheOtherParty() throws Exception {
        String streams = listen("streamCreated");
        String dropped = listen("streamDestroyed");
        String connected = listen("subscriberConnected");
        String disconnected = listen("subscriberDisconnected");
        String errors = listen("error");
        join("role=publisher");
        Peer peer = new Peer(room);
        // The stub posts the peer's new stream to the app's session, which passes it on as
        // streamCreated.
        peer.publish();
        JSONObject stream = lastEvent(streams).getJSONObject("stream");
        assertEquals("peer", stream.getString("name"));
        assertEquals(peer.last("onSessionConnected")[1], stream.getString("connectionId"));
        String streamId = stream.getString("streamId");

        resolved("subscribe", "streamId", streamId, "width", 200, "height", 100);
        assertEquals(streamId, lastEvent(connected).getString("streamId"));
        // Subscribing also marks the subscriber as connected on the shared event bus.
        assertEquals(Boolean.TRUE, SolvidorServiceEventBus.getInstance().getSubscriberConnected().getValue());
        resolved("updateSubscriberView", "streamId", streamId, "width", 50, "height", 60, "zIndex", 7);
        resolved("unsubscribe", "streamId", streamId);
        // Unsubscribing removes the stream's view, so updating it is rejected.
        assertEquals("Subscriber view not found for streamId: " + streamId,
            rejected("updateSubscriberView", "streamId", streamId).getString("message"));

        // An unknown stream id still resolves; the failure arrives as an error event.
        resolved("subscribe", "streamId", "nope");
        assertEquals("Stream not found: nope", lastEvent(errors).getString("message"));

        resolved("subscribe", "streamId", streamId);
        // Unpublishing makes the stub drop the app's subscriber and post onDisconnected, which
        // clears the bus flag and the view.
        peer.plugin.unpublish();
        assertEquals(streamId, lastEvent(dropped).getJSONObject("stream").getString("streamId"));
        assertEquals(streamId, lastEvent(disconnected).getString("streamId"));
        assertEquals(Boolean.FALSE, SolvidorServiceEventBus.getInstance().getSubscriberConnected().getValue());
        assertEquals("Subscriber view not found for streamId: " + streamId,
            rejected("updateSubscriberView", "streamId", streamId).getString("message"));
    }

    @Test
    public void signalsReachTheSessionOrOneConnectionAndComeBack() throws Exception {
        String signals = listen("signal");
        String own = join("role=publisher");
        Peer peer = new Peer(room);
        String peerId = (String) peer.last("onSessionConnected")[1];

        resolved("signal", "type", "chat", "data", "hello");
        // A signal without connectionId goes to every session in the room, the sender included,
        // and the peer hears type, data and the sender's connection id.
        assertEquals(Arrays.asList("chat", "hello", own), Arrays.asList(peer.last("onSignalReceived")));
        // With connectionId, only that connection hears the signal.
        resolved("signal", "type", "direct", "data", "only you", "connectionId", peerId);
        assertEquals("only you", peer.last("onSignalReceived")[1]);

        peer.plugin.signal("reply", "back", own);
        // The first signal event is the app's own broadcast from above; the direct signal went
        // only to the peer, so the reply is at index 1.
        JSONObject signal = web.awaitEvents(signals, 2).get(1);
        assertEquals("reply", signal.getString("type"));
        assertEquals("back", signal.getString("data"));
        assertEquals(peerId, signal.getString("connectionId"));
    }

    @Test
    public void arrangesTheVideoViews() throws Exception {
        // Before initPublisher there is no publisher view, yet showPublisherView still resolves
        // below.
        assertEquals("Publisher view not found", rejected("updatePublisherView").getString("message"));
        assertEquals("Missing streamId", rejected("showSubscriberView").getString("message"));
        assertEquals("Missing streamId", rejected("updateSubscriberView").getString("message"));
        resolved("showPublisherView", "visible", true);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        resolved("initPublisher");
        View view = publisherView();
        // An update makes the view visible, which initPublisher left invisible.
        resolved("updatePublisherView", "top", 5, "left", 6, "width", 70, "height", 80, "zIndex", 500);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(px(70), view.getLayoutParams().width);
        assertEquals(px(6), ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin);
        assertEquals(100f, view.getElevation(), 0f);
        // An update without options keeps the earlier elevation.
        resolved("updatePublisherView");
        assertEquals(100f, view.getElevation(), 0f);
        resolved("showPublisherView", "visible", false);
        // Hiding sets GONE, not INVISIBLE.
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void routesTheAudioOutput() throws Exception {
        AudioDeviceInfo[] devices = addAudioDevices();
        // One route per device, in device order; the earpiece route carries the app's own label.
        JSONArray routes = resolved("getAudioOutputRoutes").getJSONArray("routes");
        assertEquals(3, routes.length());
        assertEquals("聽筒", routes.getJSONObject(0).getString("name"));
        assertEquals("bluetooth", routes.getJSONObject(2).getString("route"));

        JSONObject speaker = resolved("setAudioOutputRoute", "route", "speaker");
        assertEquals("揚聲器", speaker.getString("name"));
        assertEquals("speaker", resolved("getCurrentAudioRoute").getString("route"));
        assertEquals("speaker", SolvidorServiceEventBus.getInstance().getAudioState().getValue().route);
        // The proximity wake lock is released for the speaker and held for the earpiece.
        assertFalse(proximity.isHeld());

        assertEquals("earpiece", resolved("setAudioOutputRoute", "route", "earpiece").getString("route"));
        assertTrue(proximity.isHeld());
        // The test devices share one id, so only the speaker is listed when it is picked by id.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(Arrays.asList(devices[1]));
        // deviceId is sent as a string here; the rejection test below sends a number.
        JSONObject byId = resolved("setAudioOutputRoute", "deviceId", String.valueOf(devices[1].getId()));
        assertEquals("speaker", byId.getString("route"));
        assertFalse(proximity.isHeld());
    }

    @Test
    public void audioRouteRequestsAreCheckedAndBluetoothAsksFirst() throws Exception {
        addAudioDevices();
        // A request needs either a route or a deviceId.
        assertEquals("Missing route or deviceId parameter", rejected("setAudioOutputRoute").getString("message"));
        assertTrue(rejected("setAudioOutputRoute", "route", "loud").getString("message").startsWith("Invalid route: loud"));
        assertEquals("Device with ID 999 not found", rejected("setAudioOutputRoute", "deviceId", 999).getString("message"));

        // Choosing bluetooth first asks for BLUETOOTH_CONNECT, so the reply waits for the prompt.
        String bluetooth = web.send("SolvidorPlugin", "setAudioOutputRoute", new JSObject().put("route", "bluetooth"));
        answerPermissions(true);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(web.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("bluetooth", web.answer(bluetooth).getJSONObject("data").getString("route"));
    }

    @Test
    public void checksAndRequestsPermissionsAndOpensSettings() throws Exception {
        // Nothing has been granted or asked for yet, so the camera state is "prompt".
        assertEquals("prompt", resolved("checkPermissions").getString("camera"));
        String request = web.send("SolvidorPlugin", "requestPermissions",
            new JSObject().put("permissions", new JSArray(Arrays.asList("camera", "microphone"))));
        answerPermissions(true);
        JSONObject states = web.answer(request).getJSONObject("data");
        assertEquals("granted", states.getString("camera"));
        assertEquals("granted", states.getString("microphone"));

        resolved("openAppSettings");
        // openAppSettings starts the app-details settings screen with a package: URI for this app.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
