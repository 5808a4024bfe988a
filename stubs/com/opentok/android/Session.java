// Stand-in for the OpenTok Android SDK (its native media engine and video cloud can't be had here):
// sessions built with the same session id meet in one room of this process, where connections,
// streams, subscribers and signals pass between them. Listeners hear on the main looper.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public static class Capabilities {
        public boolean canPublish;
    }

    public static class Builder {
        private final String sessionId;

        /**
         * The context and apiKey are ignored here; in the OpenTok SDK the API key identifies the
         * project when the session connects.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    /** The sessions connected to one session id, and the streams published there. */
    private static class Room {
        final List<Session> sessions = new ArrayList<>();
        final List<Stream> streams = new ArrayList<>();
        final List<SubscriberKit> subscribers = new ArrayList<>();
    }

    private static final Map<String, Room> ROOMS = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String sessionId;
    private final Room room;
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private SignalListener signalListener;
    private Connection connection;
    private Capabilities capabilities;

    private Session(String sessionId) {
        this.sessionId = sessionId;
        synchronized (ROOMS) {
            this.room = ROOMS.computeIfAbsent(sessionId, id -> new Room());
        }
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setReconnectionListener(ReconnectionListener listener) {
        // One process has no network to lose, so the session never reconnects.
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        this.signalListener = listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Null until the session is connected. */
    public Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * The token is read as "key=value" pairs joined by '&amp;': role=subscriber can't publish, and
     * connection_data becomes the connection's data. An empty token is refused, as the cloud
     * refuses an invalid one.
     */
    public void connect(String token) {
        // Here only an empty token is refused and any other token connects; in the OpenTok SDK the
        // cloud verifies the token.
        if (token.isEmpty()) {
            post(() -> sessionListener.onError(this, new OpentokError(OpentokError.ErrorCode.AuthorizationFailure, "Invalid token")));
            return;
        }
        Map<String, String> claims = new HashMap<>();
        for (String pair : token.split("&")) {
            String[] keyValue = pair.split("=", 2);
            claims.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        synchronized (ROOMS) {
            if (connection != null) {
                post(() -> sessionListener.onError(this, new OpentokError(OpentokError.ErrorCode.ConnectionFailed, "Session is already connected")));
                return;
            }
            connection = new Connection(claims.get("connection_data"));
            capabilities = new Capabilities();
            capabilities.canPublish = !"subscriber".equals(claims.get("role"));
            post(() -> sessionListener.onConnected(this));
            for (Session other : room.sessions) {
                Connection otherConnection = other.connection;
                post(() -> connectionListener.onConnectionCreated(this, otherConnection));
                post(() -> other.connectionListener.onConnectionCreated(other, connection));
            }
            for (Stream stream : room.streams) {
                post(() -> sessionListener.onStreamReceived(this, stream));
            }
            room.sessions.add(this);
        }
    }

    public void disconnect() {
        synchronized (ROOMS) {
            if (connection == null) {
                return;
            }
            for (Stream stream : new ArrayList<>(room.streams)) {
                if (stream.getConnection() == connection) {
                    unpublish(stream.publisher);
                }
            }
            for (SubscriberKit subscriber : new ArrayList<>(room.subscribers)) {
                if (subscriber.session == this) {
                    unsubscribe(subscriber);
                }
            }
            room.sessions.remove(this);
            Connection gone = connection;
            for (Session other : room.sessions) {
                post(() -> other.connectionListener.onConnectionDestroyed(other, gone));
            }
            connection = null;
            capabilities = null;
            post(() -> sessionListener.onDisconnected(this));
        }
    }

    public void publish(PublisherKit publisher) {
        synchronized (ROOMS) {
            if (connection == null || !capabilities.canPublish) {
                post(() -> publisher.listener.onError(publisher, new OpentokError(OpentokError.ErrorCode.SessionUnableToPublish, "This session can't publish")));
                return;
            }
            Stream stream = new Stream(connection, publisher);
            publisher.session = this;
            publisher.stream = stream;
            room.streams.add(stream);
            post(() -> publisher.listener.onStreamCreated(publisher, stream));
            for (Session other : room.sessions) {
                if (other != this) {
                    post(() -> other.sessionListener.onStreamReceived(other, stream));
                }
            }
        }
    }

    public void unpublish(PublisherKit publisher) {
        synchronized (ROOMS) {
            Stream stream = publisher.stream;
            if (stream == null || !room.streams.remove(stream)) {
                return;
            }
            publisher.session = null;
            publisher.stream = null;
            post(() -> publisher.listener.onStreamDestroyed(publisher, stream));
            for (Session other : room.sessions) {
                if (other != this) {
                    post(() -> other.sessionListener.onStreamDropped(other, stream));
                }
            }
            for (SubscriberKit subscriber : new ArrayList<>(room.subscribers)) {
                if (subscriber.getStream() == stream) {
                    room.subscribers.remove(subscriber);
                    subscriber.session = null;
                    post(() -> subscriber.listener.onDisconnected(subscriber));
                }
            }
        }
    }

    public void subscribe(SubscriberKit subscriber) {
        synchronized (ROOMS) {
            if (connection == null || !room.streams.contains(subscriber.getStream())) {
                post(() -> subscriber.listener.onError(subscriber, new OpentokError(OpentokError.ErrorCode.SubscriberStreamNotFound, "Stream is not in this session")));
                return;
            }
            subscriber.session = this;
            room.subscribers.add(subscriber);
            post(() -> subscriber.listener.onConnected(subscriber));
        }
    }

    public void unsubscribe(SubscriberKit subscriber) {
        synchronized (ROOMS) {
            room.subscribers.remove(subscriber);
            subscriber.session = null;
        }
    }

    public void sendSignal(String type, String data) {
        sendSignal(type, data, null);
    }

    /** To the session whose connection is given, or to every session in the room when it is null. */
    public void sendSignal(String type, String data, Connection to) {
        synchronized (ROOMS) {
            if (connection == null) {
                return;
            }
            Connection from = connection;
            for (Session other : room.sessions) {
                if (to == null || other.connection == to) {
                    post(() -> other.signalListener.onSignalReceived(other, type, data, from));
                }
            }
        }
    }

    private void post(Runnable event) {
        MAIN.post(event);
    }
}
