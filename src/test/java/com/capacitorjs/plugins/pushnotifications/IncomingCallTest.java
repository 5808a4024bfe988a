/*
 * Drives the incoming-call path under Robolectric. push builds a RemoteMessage from key/value
 * pairs and hands it straight to a freshly created MessagingService, and callNotification finds
 * the posted notification by the same tag and session hash the service uses. ring then opens
 * FullscreenActivity from that notification's full-screen intent. The tests check the screen's
 * pick-up and reject buttons, the cut-off pushes and the lock-dependent pre-warm service, and the
 * After hook stops any WebLayer a test started.
 */
package com.capacitorjs.plugins.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import city.waffle.user.WebLayer;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Incoming VoIP calls, started the way the push service and Android start them. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * JUnit makes a new instance for each test, so each test has its own session id and its own
     * notification id.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private WebLayer web;

    @After
    public void stopApp() {
        // Only the tests that start the web layer set web; the others leave it null.
        if (web != null) {
            web.stop();
        }
    }

    private void lockDevice(boolean locked) {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(locked);
    }

    /**
     * fields alternate key and value, so an odd count throws at the last key.
     */
    private void push(String... fields) {
        Bundle data = new Bundle();
        for (int i = 0; i < fields.length; i += 2) {
            data.putString(fields[i], fields[i + 1]);
        }
        // The service is only created, never started, and onMessageReceived runs synchronously on
        // the test thread.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private Notification callNotification() {
        // Uses the same tag and sessionId.hashCode() that MessagingService passes to notify and
        // cancel, so null means this session has no call notification.
        return shadowOf(notifications).getNotification(MessagingService.NOTIFICATION_TAG, sessionId.hashCode());
    }

    /** Delivers a call push and opens the screen from its full-screen intent, as Android does. */
    private FullscreenActivity ring(String rejectUrl) {
        // These fields reach the screen as android_voip_ extras; title also becomes the
        // notification's title.
        push("session_id", sessionId, "title", "門口來電", "action", "IncomingCall", "messageType", "VoIP",
            "token", "role=publisher", "callback_reject_url", rejectUrl);
        // getSavedIntent recovers the Intent wrapped in the PendingIntent, with its android_voip_
        // extras and notify_hashCode_id.
        Intent fullScreen = shadowOf(callNotification().fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(FullscreenActivity.class, fullScreen).setup().get();
    }

    @Test
    public void pickUpHandsTheCallToThePreWarmedWebLayer() throws Exception {
        // Locked, so the push handler's startPrewarm goes ahead; the pre-warm test covers the
        // unlocked case.
        lockDevice(true);
        FullscreenActivity screen = ring("http://127.0.0.1:1/reject");
        assertEquals("門口來電", ((TextView) screen.findViewById(R.id.callTitle)).getText().toString());
        // The push handler's startPrewarm is the first service started in this test, so it is next
        // in the queue.
        Intent prewarm = shadowOf(app).getNextStartedService();
        assertEquals(VoIPPrewarmService.ACTION_START_PREWARM, prewarm.getAction());
        assertEquals(sessionId, prewarm.getStringExtra(VoIPPrewarmService.EXTRA_SESSION_ID));

        web = WebLayer.start();
        // listen returns only once addListener has been handled, so the pick-up event can't arrive
        // before the listener exists.
        String performed = web.listen("PushNotifications", "pushNotificationActionPerformed");
        screen.findViewById(R.id.pickUpCall).performClick();
        assertTrue(screen.isFinishing());
        assertNull(callNotification());
        // Picking up also stops the pre-warm, and that stop request follows the start request
        // consumed above.
        assertEquals(VoIPPrewarmService.ACTION_STOP_PREWARM, shadowOf(app).getNextStartedService().getAction());

        // Picking up starts MainActivity; delivering that intent to the running activity as a new
        // intent reaches the plugin's handleOnNewIntent, which turns the pickup extras into the
        // event.
        web.controller.newIntent(shadowOf(app).getNextStartedActivity());
        JSONObject action = web.awaitEvents(performed, 1).get(0);
        JSONObject call = action.getJSONObject("notification").getJSONObject("data");
        // The pushed fields come back under their own keys, without the android_voip_ prefix they
        // carried to the screen.
        assertEquals("pickup", call.getString("voip_action"));
        assertEquals(sessionId, call.getString("session_id"));
        assertEquals("role=publisher", call.getString("token"));
    }

    @Test
    public void aCallPickedUpBeforeTheAppRunsReachesTheWebLayerOnStart() throws Exception {
        // These are the extras a pick-up puts on MainActivity's intent, but here they sit on the
        // launch intent, so they reach the plugin through load rather than a new intent.
        Bundle extras = new Bundle();
        extras.putString("voip_action", "pickup");
        extras.putString("session_id", sessionId);
        web = WebLayer.start(new Intent().putExtras(extras));
        // The event was sent with retain before this listener existed, and it is delivered once
        // the listener is added.
        String performed = web.listen("PushNotifications", "pushNotificationActionPerformed");
        JSONObject call = web.awaitEvents(performed, 1).get(0).getJSONObject("notification").getJSONObject("data");
        assertEquals(sessionId, call.getString("session_id"));
    }

    @Test
    public void rejectPostsTheSessionToTheRejectUrlAndCloses() throws Exception {
        // Holds the one request the server is expected to receive.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port, which is read back below to build the reject
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/reject", exchange -> {
            received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with length -1 sends a response with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            FullscreenActivity screen = ring("http://127.0.0.1:" + server.getAddress().getPort() + "/reject");
            screen.findViewById(R.id.cutOffCall).performClick();
            assertTrue(screen.isFinishing());
            assertNull(callNotification());
            // The POST is made on its own thread, so the test waits up to five seconds for it
            // instead of idling the looper.
            String request = received.poll(5, TimeUnit.SECONDS);
            // The request must be a POST whose body is exactly {"session_id": id}, with no other
            // fields.
            assertEquals("POST " + new JSONObject().put("session_id", sessionId), request);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCutOffForThisSessionClosesTheScreenAndOneForAnotherDoesNot() {
        FullscreenActivity screen = ring(null);
        // A cut-off reaches the screen through the plugin's LiveData, whose postValue delivers
        // only when the main looper runs, hence the idle.
        push("action", "CutOffCall", "session_id", "another");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The screen ignores a cut-off for another session, and MessagingService cancels
        // "another".hashCode(), which is a different notification id, so this call's notification
        // stays.
        assertFalse(screen.isFinishing());
        assertTrue(callNotification() != null);

        push("action", "CutOffCall", "session_id", sessionId);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertNull(callNotification());
    }

    @Test
    public void preWarmRunsOnlyWhileLockedAndStartsMainActivity() {
        // Unlocked, so startPrewarm must start nothing.
        lockDevice(false);
        VoIPPrewarmService.startPrewarm(app, sessionId);
        assertNull(shadowOf(app).getNextStartedService());

        lockDevice(true);
        VoIPPrewarmService.startPrewarm(app, sessionId);
        // Runs the started request with startId 1; the stop below reaches the same instance with
        // startId 2.
        ServiceController<VoIPPrewarmService> service =
            Robolectric.buildService(VoIPPrewarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("來電準備中", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals("city.waffle.user.MainActivity", main.getComponent().getClassName());
        // The pre-warmed MainActivity is told that it is a pre-warm and which session it is for.
        assertTrue(main.getBooleanExtra("voip_prewarm", false));
        assertEquals(sessionId, main.getStringExtra("session_id"));

        VoIPPrewarmService.stopPrewarm(app);
        // stopPrewarm's request goes to the running service, which then stops itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
