/*
 * Wraps one OpenTok session, at most one camera publisher and a set of subscribers, and forwards
 * every SDK event to a host-supplied SolvidorPluginCallback. initSession builds the session and
 * registers this object as its listener, and connect joins it. Publishing is allowed only after
 * onConnected sets isSessionConnected, so the usual order is initSession, connect, wait for
 * onSessionConnected, initPublisher, publish. Session events fill three maps keyed by id (streams
 * seen, subscribers per stream, remote connections). subscribe and signal look up ids in those
 * maps. disconnect, cleanupAllResources (on re-init) and onDisconnected each reset the flags and
 * clear the maps.
 */
package com.solvidor.capacitor;

import android.content.Context;
import android.view.View;

import com.getcapacitor.Logger;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements all six listener interfaces itself, so a single instance receives every session,
 * publisher and subscriber event and updates the same shared fields before notifying the callback.
 */
public class SolvidorPlugin implements
    Session.SessionListener,
    Session.ReconnectionListener,
    Session.ConnectionListener,
    Session.SignalListener,
    PublisherKit.PublisherListener,
    SubscriberKit.SubscriberListener {

    private static final String TAG = "SolvidorPlugin";

    /**
     * Used to build the session, the publisher and each subscriber.
     */
    private Context context;
    /**
     * Null before initSession and after disconnect() or cleanup; most public methods silently do
     * nothing while it is null.
     */
    private Session session;
    private Publisher publisher;
    /**
     * Keyed by stream id, holding at most one subscriber per stream because subscribe() releases
     * any earlier one before storing the new one.
     */
    private Map<String, Subscriber> subscribers = new HashMap<>();
    /**
     * Filled only by onStreamReceived and emptied by onStreamDropped or teardown; subscribe()
     * looks ids up here, so an id not yet reported fails with an error callback.
     */
    private Map<String, Stream> streams = new HashMap<>();
    /**
     * Other clients' connections reported by the session and not yet destroyed, keyed by id.
     */
    private Map<String, Connection> connections = new HashMap<>();
    
    private String apiKey;
    private String sessionId;
    /**
     * Becomes true only in onConnected; every teardown path sets it back to false. It gates
     * publish(), publishAudio() and publishVideo().
     */
    private boolean isSessionConnected = false;
    /**
     * Set as soon as session.publish() returns; it makes repeated publish() calls no-ops and lets
     * unpublish() skip the SDK call when nothing is published.
     */
    private boolean isPublishing = false;
    /**
     * Set by the first initSession and never reset, so the second and every later initSession pays
     * the 500 ms wait.
     */
    private boolean hasUsedSession = false;  // Track if session was used before

    /**
     * Every SDK event the class receives is forwarded through one of these methods; onError
     * carries -1 for the class's own precondition failures and the SDK's error code otherwise.
     */
    public interface SolvidorPluginCallback {
        void onSessionConnected(String sessionId, String connectionId);
        void onSessionDisconnected(String reason);
        void onSessionReconnecting();
        void onSessionReconnected();
        void onStreamCreated(Stream stream);
        void onStreamDestroyed(Stream stream);
        void onConnectionCreated(Connection connection);
        void onConnectionDestroyed(Connection connection);
        void onSignalReceived(String type, String data, String connectionId);
        void onPublisherStreamCreated(Stream stream);
        void onPublisherStreamDestroyed(Stream stream);
        void onSubscriberConnected(String streamId);
        void onSubscriberDisconnected(String streamId);
        void onError(int code, String message);
    }

    /**
     * May be null; each forwarding call checks it, so events arriving before setCallback are only
     * logged.
     */
    private SolvidorPluginCallback callback;

    public SolvidorPlugin(Context context) {
        this.context = context;
    }

    public void setCallback(SolvidorPluginCallback callback) {
        this.callback = callback;
    }

    /**
     * Tears down in a fixed order: reset flags, unpublish, destroy publisher, unsubscribe and
     * destroy subscribers, clear maps, disconnect. Each SDK call has its own try/catch, so a
     * failure is logged at debug level and the later steps still run.
     */
    private void cleanupAllResources() {
        Logger.info(TAG, "Starting complete resource cleanup...");
        
        isSessionConnected = false;
        isPublishing = false;
        
        // 1. Unpublish if publishing
        if (session != null && publisher != null) {
            try {
                session.unpublish(publisher);
            } catch (Exception e) {
                Logger.debug(TAG, "Unpublish error during cleanup");
            }
        }
        
        // 2. Destroy publisher
        if (publisher != null) {
            try {
                publisher.destroy();
            } catch (Exception e) {
                Logger.debug(TAG, "Publisher destroy error during cleanup");
            }
            publisher = null;
        }
        
        // 3. Unsubscribe and destroy all subscribers
        for (Map.Entry<String, Subscriber> entry : subscribers.entrySet()) {
            try {
                if (session != null) {
                    session.unsubscribe(entry.getValue());
                }
                entry.getValue().destroy();
            } catch (Exception e) {
                Logger.debug(TAG, "Subscriber cleanup error for " + entry.getKey());
            }
        }
        // The maps are cleared after the loop, never inside it, because removing from a HashMap
        // while iterating its entry set throws ConcurrentModificationException.
        subscribers.clear();
        streams.clear();
        connections.clear();
        
        // 4. Disconnect session
        if (session != null) {
            try {
                session.disconnect();
            } catch (Exception e) {
                Logger.debug(TAG, "Disconnect error during cleanup");
            }
            session = null;
        }
        
        Logger.info(TAG, "Resource cleanup completed");
    }
    
    /**
     * Replaces any previous session but does not connect; the caller must call connect(token)
     * afterwards.
     */
    public void initSession(String apiKey, String sessionId) {
        Logger.info(TAG, "initSession() called, hasUsedSession: " + hasUsedSession);
        
        // 1. Clean up existing session (if any)
        if (session != null) {
            Logger.info(TAG, "Previous session exists, cleaning up before creating new session");
            cleanupAllResources();
        }
        
        // 2. SDK internal cleanup wait (ONLY if session was used before)
        if (hasUsedSession) {
            Logger.info(TAG, "Waiting for SDK internal cleanup (previous session was used)");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Logger.debug(TAG, "Sleep interrupted");
            }
            Logger.info(TAG, "SDK cleanup wait completed");
        }
        
        // 3. Create new session
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        // The flags are reset here too because cleanup ran only if a session still existed.
        this.isSessionConnected = false;
        this.isPublishing = false;
        
        // All four listeners are attached before connect() can be called, so the connection and
        // stream events that follow reach this object.
        session = new Session.Builder(context, apiKey, sessionId).build();
        session.setSessionListener(this);
        session.setReconnectionListener(this);
        session.setConnectionListener(this);
        session.setSignalListener(this);
        
        // Mark that we've used a session
        hasUsedSession = true;
        
        Logger.info(TAG, "New session created with apiKey: " + apiKey + ", sessionId: " + sessionId);
    }

    /**
     * A no-op before initSession or after disconnect; success arrives later through onConnected,
     * failure through onError.
     */
    public void connect(String token) {
        if (session != null) {
            session.connect(token);
        }
    }

    /**
     * Destroys the publisher and subscribers without calling unpublish or unsubscribe, clears the
     * maps, then disconnects. None of these calls is wrapped in try/catch. Because session becomes
     * null, connect() does nothing until initSession runs again.
     */
    public void disconnect() {
        isSessionConnected = false;
        isPublishing = false;
        
        // Destroy publisher first
        if (publisher != null) {
            publisher.destroy();
            publisher = null;
        }
        
        for (Subscriber subscriber : subscribers.values()) {
            if (subscriber != null) {
                subscriber.destroy();
            }
        }
        subscribers.clear();
        streams.clear();
        connections.clear();

        if (session != null) {
            session.disconnect();
            session = null;
        }
    }

    /**
     * Builds a fresh publisher and destroys any existing one first. It does not need a connected
     * session; the publisher is sent to the session only by a later publish().
     */
    public void initPublisher(String name, boolean publishAudio, boolean publishVideo, String cameraPosition, boolean audioFallbackEnabled, int audioBitrate, int preferredFrameRate, String preferredResolution) {
        // Destroy existing publisher before creating new one
        if (publisher != null) {
            Logger.info(TAG, "Destroying existing publisher before creating new one");
            // Unpublish if currently publishing
            if (session != null && isPublishing) {
                try {
                    session.unpublish(publisher);
                } catch (Exception e) {
                    Logger.error(TAG, "Error unpublishing existing publisher", e);
                }
            }
            isPublishing = false;
            
            try {
                publisher.destroy();
            } catch (Exception e) {
                Logger.error(TAG, "Error destroying existing publisher", e);
            }
            publisher = null;
        }
        
        Publisher.Builder builder = new Publisher.Builder(context);
        
        // A null name leaves the builder's default name in place.
        if (name != null) {
            builder.name(name);
        }
        
        builder.audioTrack(publishAudio);
        builder.videoTrack(publishVideo);
        
        // Set resolution based on preferredResolution
        Publisher.CameraCaptureResolution resolution;
        // A switch on a String throws NullPointerException for null, so preferredResolution must
        // be non-null. Matching is case-sensitive: "low" or any unknown value falls through to
        // MEDIUM.
        switch (preferredResolution) {
            case "LOW":
                resolution = Publisher.CameraCaptureResolution.LOW;
                break;
            case "HIGH":
                resolution = Publisher.CameraCaptureResolution.HIGH;
                break;
            case "MEDIUM":
            default:
                resolution = Publisher.CameraCaptureResolution.MEDIUM;
                break;
        }
        builder.resolution(resolution);
        
        // Set frame rate based on preferredFrameRate
        Publisher.CameraCaptureFrameRate frameRate;
        // Only exactly 1, 7, 15 or 30 map to their own rate; any other value, for example 24 or
        // 60, becomes FPS_15.
        switch (preferredFrameRate) {
            case 1:
                frameRate = Publisher.CameraCaptureFrameRate.FPS_1;
                break;
            case 7:
                frameRate = Publisher.CameraCaptureFrameRate.FPS_7;
                break;
            case 15:
                frameRate = Publisher.CameraCaptureFrameRate.FPS_15;
                break;
            case 30:
                frameRate = Publisher.CameraCaptureFrameRate.FPS_30;
                break;
            default:
                frameRate = Publisher.CameraCaptureFrameRate.FPS_15;
                break;
        }
        builder.frameRate(frameRate);
        
        publisher = builder.build();
        publisher.setPublisherListener(this);
        
        // The audio and video flags are applied again on the built publisher, after the tracks
        // were configured on the builder.
        publisher.setPublishAudio(publishAudio);
        publisher.setPublishVideo(publishVideo);
        publisher.setAudioFallbackEnabled(audioFallbackEnabled);
        // Scale video to fill the entire view area without distortion
        // (may crop edges but fills completely)
        publisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
        
        // Only the exact string "back" switches the camera once; any other value, including null,
        // keeps the camera the builder chose.
        if ("back".equals(cameraPosition)) {
            publisher.cycleCamera();
        }
    }

    /**
     * The checks run in order: connected, session and publisher present, token allows publishing,
     * not already publishing. Each failed check is reported through onError with -1, apart from
     * the duplicate publish, which is only logged.
     */
    public void publish() {
        // Check if session is still connected (prevents publish after disconnect)
        if (!isSessionConnected) {
            Logger.warn(TAG, "publish called but session is not connected");
            if (callback != null) {
                callback.onError(-1, "Session is not connected. Wait for sessionConnected event before publishing.");
            }
            return;
        }
        
        if (session != null && publisher != null) {
            // Proactive permission check using session capabilities
            if (session.getCapabilities() != null && !session.getCapabilities().canPublish) {
                Logger.warn(TAG, "publish failed: Token does not have publish permission");
                if (callback != null) {
                    callback.onError(-1, "Token does not have publish permission. Check your token role.");
                }
                return;
            }
            
            // Check if already publishing to avoid duplicate publish
            if (isPublishing) {
                Logger.debug(TAG, "Already publishing, ignoring duplicate publish call");
                return;
            }
            
            try {
                session.publish(publisher);
                // The flag is set as soon as session.publish() returns, without waiting for
                // onStreamCreated. Any later publish() call is then ignored until unpublish(),
                // initPublisher(), a publisher error or a disconnect clears it.
                isPublishing = true;
                Logger.info(TAG, "publish called successfully");
            } catch (Exception e) {
                Logger.error(TAG, "publish failed with exception", e);
                if (callback != null) {
                    callback.onError(-1, "Failed to publish: " + e.getMessage());
                }
            }
        } else {
            // The session is checked first, so when both are null the reported reason is "Session
            // is null".
            String reason = session == null ? "Session is null" : "Publisher is null";
            Logger.warn(TAG, "publish failed: " + reason);
            if (callback != null) {
                callback.onError(-1, reason);
            }
        }
    }

    /**
     * The flag is cleared even if the SDK call throws, so a later publish() will try again.
     */
    public void unpublish() {
        if (session != null && publisher != null) {
            // Only unpublish if currently publishing
            if (!isPublishing) {
                Logger.debug(TAG, "unpublish called but not currently publishing");
                return;
            }
            try {
                session.unpublish(publisher);
            } catch (Exception e) {
                Logger.error(TAG, "unpublish failed", e);
            }
            isPublishing = false;
        } else {
            Logger.debug(TAG, "unpublish called but session or publisher is null");
        }
    }

    /**
     * Ignored while not connected even if a publisher exists; before connecting, set the initial
     * audio state through initPublisher instead.
     */
    public void publishAudio(boolean enabled) {
        // Set audio publishing state
        if (publisher != null && isSessionConnected) {
            publisher.setPublishAudio(enabled);
        } else {
            Logger.debug(TAG, "publishAudio called but publisher is null or session not connected");
        }
    }

    /**
     * Same gate as publishAudio: ignored unless a publisher exists and the session is connected.
     */
    public void publishVideo(boolean enabled) {
        // Set video publishing state
        if (publisher != null && isSessionConnected) {
            publisher.setPublishVideo(enabled);
        } else {
            Logger.debug(TAG, "publishVideo called but publisher is null or session not connected");
        }
    }

    /**
     * Unlike the publish toggles, this works whenever a publisher exists, connected or not.
     */
    public void cycleCamera() {
        if (publisher != null) {
            publisher.cycleCamera();
        }
    }

    /**
     * unpublish() is a no-op when nothing is published, and the flag is cleared again afterwards
     * in any case.
     */
    public void destroyPublisher() {
        // Unpublish before destroying publisher
        unpublish();
        
        // Update publishing state
        isPublishing = false;
        
        // Destroy publisher to free resources
        if (publisher != null) {
            publisher.destroy();
            publisher = null;
        }
    }

    /**
     * Returns null before initPublisher and after the publisher is destroyed; initPublisher builds
     * a new publisher with its own view.
     */
    public View getPublisherView() {
        if (publisher != null) {
            return publisher.getView();
        }
        return null;
    }

    /**
     * Fails through onError with -1 when the stream id was never reported by onStreamReceived or
     * has already been dropped.
     */
    public void subscribe(String streamId, boolean subscribeToAudio, boolean subscribeToVideo) {
        Stream stream = streams.get(streamId);
        if (stream == null) {
            if (callback != null) {
                callback.onError(-1, "Stream not found: " + streamId);
            }
            return;
        }

        // Audio, video and style are all configured before the session check, so they are in place
        // when the subscriber is handed to the session.
        Subscriber subscriber = new Subscriber.Builder(context, stream).build();
        subscriber.setSubscriberListener(this);
        subscriber.setSubscribeToAudio(subscribeToAudio);
        subscriber.setSubscribeToVideo(subscribeToVideo);

        // Scale video to fill the entire view area without distortion
        // (may crop edges but fills completely)
        subscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

        // With no session, the subscriber is built but never subscribed or stored in the map. An
        // earlier subscriber to the same stream is released first.
        if (session != null) {
            unsubscribe(streamId);
            session.subscribe(subscriber);
            subscribers.put(streamId, subscriber);
        }
    }

    /**
     * Does nothing when there is no subscriber for the id. While the session is null, the
     * subscriber stays in the map and is not destroyed. Called by subscribe() to replace a
     * subscriber and by onStreamDropped.
     */
    public void unsubscribe(String streamId) {
        Subscriber subscriber = subscribers.get(streamId);
        if (subscriber != null) {
            if (session != null) {
                session.unsubscribe(subscriber);
                subscriber.destroy();
                subscribers.remove(streamId);
            }
        }
    }

    /**
     * Null for any stream id without a stored subscriber, including before subscribe() or after
     * the stream is dropped.
     */
    public View getSubscriberView(String streamId) {
        Subscriber subscriber = subscribers.get(streamId);
        if (subscriber != null) {
            return subscriber.getView();
        }
        return null;
    }

    /**
     * A null or empty connectionId sends the signal to the whole session. Any other id sends it
     * only to that connection, and an id findConnection cannot resolve sends nothing. With no
     * session, nothing is sent.
     */
    public void signal(String type, String data, String connectionId) {
        if (session != null) {
            if (connectionId == null || connectionId.isEmpty()) {
                session.sendSignal(type, data);
            } else {
                Connection connection = findConnection(connectionId);
                if (connection != null) {
                    session.sendSignal(type, data, connection);
                }
            }
        }
    }

    /**
     * Matches the connections reported by the session, then the session's own. An unknown id
     * returns null, and signal() then sends nothing.
     */
    private Connection findConnection(String connectionId) {
        if (connections.containsKey(connectionId)) {
            return connections.get(connectionId);
        }
        if (session != null && session.getConnection() != null) {
            Connection conn = session.getConnection();
            if (conn.getConnectionId().equals(connectionId)) {
                return conn;
            }
        }
        return null;
    }

    // Session.SessionListener
    @Override
    public void onConnected(Session session) {
        // This is the only place isSessionConnected becomes true. It is set even when
        // getConnection() is null, in which case the callback is skipped.
        Logger.info(TAG, "Session connected");
        isSessionConnected = true;
        if (callback != null && session.getConnection() != null) {
            callback.onSessionConnected(session.getSessionId(), session.getConnection().getConnectionId());
        }
    }

    @Override
    public void onDisconnected(Session session) {
        Logger.info(TAG, "Session disconnected");
        isSessionConnected = false;
        isPublishing = false;
        // The lost session's streams, subscribers and connections go with it.
        for (Subscriber subscriber : subscribers.values()) {
            subscriber.destroy();
        }
        subscribers.clear();
        streams.clear();
        connections.clear();
        if (callback != null) {
            callback.onSessionDisconnected("clientDisconnected");
        }
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        // Stored so subscribe() can find the stream by id; a repeated id overwrites the earlier
        // entry.
        Logger.info(TAG, "Stream received: " + stream.getStreamId());
        streams.put(stream.getStreamId(), stream);
        if (callback != null) {
            callback.onStreamCreated(stream);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        // The stream is removed and its subscriber released before the callback runs, so the
        // host's handler already sees the stream as gone.
        Logger.info(TAG, "Stream dropped: " + stream.getStreamId());
        streams.remove(stream.getStreamId());
        unsubscribe(stream.getStreamId());
        if (callback != null) {
            callback.onStreamDestroyed(stream);
        }
    }

    @Override
    public void onError(Session session, OpentokError error) {
        Logger.warn(TAG, "Session error: " + error.getMessage());
        if (callback != null) {
            callback.onError(error.getErrorCode().getErrorCode(), error.getMessage());
        }
    }

    // Session.ReconnectionListener
    @Override
    public void onReconnecting(Session session) {
        Logger.info(TAG, "Session reconnecting");
        if (callback != null) {
            callback.onSessionReconnecting();
        }
    }

    @Override
    public void onReconnected(Session session) {
        Logger.info(TAG, "Session reconnected");
        if (callback != null) {
            callback.onSessionReconnected();
        }
    }

    // Session.ConnectionListener
    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        Logger.info(TAG, "Connection created: " + connection.getConnectionId());
        connections.put(connection.getConnectionId(), connection);
        if (callback != null) {
            callback.onConnectionCreated(connection);
        }
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        Logger.info(TAG, "Connection destroyed: " + connection.getConnectionId());
        connections.remove(connection.getConnectionId());
        if (callback != null) {
            callback.onConnectionDestroyed(connection);
        }
    }

    // Session.SignalListener
    @Override
    public void onSignalReceived(Session session, String type, String data, Connection fromConnection) {
        Logger.info(TAG, "Signal received: " + type);
        if (callback != null) {
            callback.onSignalReceived(type, data, fromConnection != null ? fromConnection.getConnectionId() : null);
        }
    }

    // PublisherKit.PublisherListener
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Logger.info(TAG, "Publisher stream created");
        if (callback != null) {
            callback.onPublisherStreamCreated(stream);
        }
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Logger.info(TAG, "Publisher stream destroyed");
        if (callback != null) {
            callback.onPublisherStreamDestroyed(stream);
        }
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError error) {
        Logger.warn(TAG, "Publisher error: " + error.getMessage());
        isPublishing = false;
        if (callback != null) {
            callback.onError(error.getErrorCode().getErrorCode(), error.getMessage());
        }
    }

    // SubscriberKit.SubscriberListener
    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        Logger.info(TAG, "Subscriber connected");
        if (callback != null && subscriberKit.getStream() != null) {
            callback.onSubscriberConnected(subscriberKit.getStream().getStreamId());
        }
    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        Logger.info(TAG, "Subscriber disconnected");
        if (callback != null && subscriberKit.getStream() != null) {
            callback.onSubscriberDisconnected(subscriberKit.getStream().getStreamId());
        }
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError error) {
        Logger.warn(TAG, "Subscriber error: " + error.getMessage());
        if (callback != null) {
            callback.onError(error.getErrorCode().getErrorCode(), error.getMessage());
        }
    }
}
