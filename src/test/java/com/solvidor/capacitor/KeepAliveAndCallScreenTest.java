/*
 * Covers the keep-alive foreground service and SolvidorCallActivity, both started only through
 * plugin calls made with the base class's helpers, and a Peer that publishes into the same room.
 * startService takes the next service intent the app recorded, checks that it targets
 * SolvidorForegroundService and runs it as Android would. Notification checks therefore read what
 * the service actually posted. Before the step under test, the tests clear the starts recorded so
 * far, so each assertion sees only that step's effect.
 */
package com.solvidor.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.opentok.android.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The keep-alive service with its notification, and the in-call screen, driven by the plugin. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveAndCallScreenTest extends PluginTestBase {

    /** Starts the service from the intent the plugin asked for, as Android does. */
    private ServiceController<SolvidorForegroundService> startService() {
        // Robolectric returns null when nothing was started since the last clear, so the next line
        // then fails with an exception.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SolvidorForegroundService.class.getName(), started.getComponent().getClassName());
        ServiceController<SolvidorForegroundService> service = Robolectric.buildService(SolvidorForegroundService.class, started);
        return service.create().startCommand(0, 1);
    }

    @Test
    public void keepAliveShowsTheOngoingCallAndItsHangUpEndsTheSession() throws Exception {
        String disconnected = listen("sessionDisconnected");
        join("role=publisher");
        // Clearing the services recorded so far makes startService read the one that
        // enableKeepAlive asks for.
        shadowOf(app).clearStartedServices();
        // showCallUI false keeps the call screen from opening, which the null next activity below
        // confirms.
        resolved("enableKeepAlive", "title", "門口來電", "body", "按此返回", "showCallUI", false);
        Notification notification = shadowOf(startService().get()).getLastForegroundNotification();
        assertEquals("門口來電", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("按此返回", notification.extras.getString(Notification.EXTRA_TEXT));
        // The ongoing flag keeps the keep-alive notification from being swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("掛斷", notification.actions[0].title.toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The hang-up action's intent goes back to the service as a new start, the way a tap
        // delivers it.
        Intent hangUp = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(SolvidorForegroundService.class, hangUp).create().startCommand(0, 2);
        // Hanging up disconnects the session with reason clientDisconnected, and then the service
        // stops.
        assertEquals("clientDisconnected", lastEvent(disconnected).getString("reason"));
        assertEquals(SolvidorForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void keepAliveNeedsTheMicrophoneAndFollowsThePublisher() throws Exception {
        // With no session joined, enableKeepAlive starts no service; only the call screen opens.
        resolved("enableKeepAlive");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(SolvidorCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        join("role=publisher");
        shadowOf(app).clearStartedServices();
        resolved("initPublisher");
        resolved("publish");
        // Publishing starts the service; with no title given, its notification shows 通話中.
        Notification notification = shadowOf(startService().get()).getLastForegroundNotification();
        assertEquals("通話中", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(app).getNextStartedActivity());

        // disableKeepAlive stops the service that publishing started.
        resolved("disableKeepAlive");
        assertEquals(SolvidorForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private String text(SolvidorCallActivity screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    private View view(SolvidorCallActivity screen, String id) {
        // Looks up a view by its resource name in the screen's package; an unknown name gives id 0
        // and so a null view.
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    @Test
    public void callScreenFollowsTheCallFromConnectingToItsEnd() throws Exception {
        addAudioDevices();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        resolved("initSession", "apiKey", "key", "sessionId", room);
        // initSession opens the call screen, and building the screen from that very intent mirrors
        // Android starting it.
        Intent launched = shadowOf(app).getNextStartedActivity();
        ActivityController<SolvidorCallActivity> controller = Robolectric.buildActivity(SolvidorCallActivity.class, launched).setup();
        SolvidorCallActivity screen = controller.get();
        assertEquals("連線中...", text(screen, "callStatusText"));

        resolved("connect", "token", "role=publisher");
        resolved("initPublisher");
        resolved("publish");
        Peer.idle();
        assertEquals("等待對方..", text(screen, "callStatusText"));
        // Mute stays hidden while no one else is connected and becomes visible once a subscriber
        // connects.
        assertEquals(View.INVISIBLE, view(screen, "btnMute").getVisibility());

        String streams = listen("streamCreated");
        Peer peer = new Peer(room);
        peer.publish();
        // The streamId comes from the streamCreated event that the peer's publish raised.
        String streamId = lastEvent(streams).getJSONObject("stream").getString("streamId");
        resolved("subscribe", "streamId", streamId);
        Peer.idle();
        assertEquals("通話中", text(screen, "callStatusText"));
        assertEquals(View.VISIBLE, view(screen, "btnMute").getVisibility());
        // The timer reads the wall clock; its ticks wait on the looper's clock.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", text(screen, "callDurationText"));

        // The stream this side publishes, as the peer saw it created, so each mute tap can be
        // checked through its audio.
        Stream mine = (Stream) peer.last("onStreamCreated")[0];
        view(screen, "btnMute").performClick();
        Peer.idle();
        assertFalse(mine.hasAudio());
        // A rotation rebuilds the screen; it still shows mute, and one tap unmutes.
        screen = controller.recreate().get();
        // Alpha 1.0 on the mute icon is how the rebuilt screen shows that mute is still on.
        assertEquals(1.0f, view(screen, "iconMute").getAlpha(), 0f);
        view(screen, "btnMute").performClick();
        Peer.idle();
        assertTrue(mine.hasAudio());

        view(screen, "btnSpeaker").performClick();
        Peer.idle();
        assertEquals("揚聲器", text(screen, "textSpeaker"));
        // The plugin reports the same route the screen switched to.
        assertEquals("speaker", resolved("getCurrentAudioRoute").getString("route"));

        // Back is consumed during a call, so the screen stays open.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(screen.isFinishing());

        peer.plugin.unpublish();
        Peer.idle();
        // When the peer stops publishing, the screen goes back to waiting; this text differs from
        // the first wait only by its extra dots.
        assertEquals("等待對方....", text(screen, "callStatusText"));

        String disconnected = listen("sessionDisconnected");
        view(screen, "btnHangup").performClick();
        // Hang-up shows the ending status at once; the disconnect event and the final status come
        // after it.
        assertEquals("結束通話中...", text(screen, "callStatusText"));
        lastEvent(disconnected);
        Peer.idle();
        assertEquals("通話結束", text(screen, "callStatusText"));
        assertTrue(screen.isFinishing());

        // The next call's screen starts afresh, not from this call's end.
        shadowOf(app).clearNextStartedActivities();
        resolved("initSession", "apiKey", "key", "sessionId", room);
        Intent next = shadowOf(app).getNextStartedActivity();
        SolvidorCallActivity nextScreen = Robolectric.buildActivity(SolvidorCallActivity.class, next).setup().get();
        assertEquals("連線中...", text(nextScreen, "callStatusText"));
        assertFalse(nextScreen.isFinishing());
    }

    @Test
    public void returnToAppBringsMainActivityForwardOnceTheKeyguardIsGone() throws Exception {
        // Built without an intent, since only the return button is exercised.
        SolvidorCallActivity screen = Robolectric.buildActivity(SolvidorCallActivity.class).setup().get();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(app).clearNextStartedActivities();
        view(screen, "btnReturnApp").performClick();
        // While the keyguard is locked, the tap starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(keyguard).setKeyguardLocked(false);
        // Unlocking alone, with no second tap, starts MainActivity, so the screen has waited for
        // the keyguard to go.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals("city.waffle.user.MainActivity", main.getComponent().getClassName());
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
