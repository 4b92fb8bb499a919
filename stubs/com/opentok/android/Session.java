// Stand-in for OpenTok's com.opentok.android.Session: an in-process live video service. Sessions
// built with the same session id meet once connected: they see each other's connections and
// published streams, subscribe to them and exchange signals. Every callback is posted to the main
// Looper, as the service delivers them, and goes to the listener set at that time.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface ArchiveListener {
        void onArchiveStarted(Session session, String id, String name);

        void onArchiveStopped(Session session, String id);
    }

    public static class Builder {
        private final String sessionId;

        /** The stand-in serves one API key, so it keeps none. */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    /** The connected sessions, by session id. */
    private static final Map<String, List<Session>> connected = new HashMap<>();
    /** Told the id of each connection that leaves, as the service tells the application server. */
    public static volatile Consumer<String> connectionLeft = id -> { };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private SignalListener signalListener;
    private ArchiveListener archiveListener;
    private Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    public void setArchiveListener(ArchiveListener listener) {
        archiveListener = listener;
    }

    /** This client's connection, or null while not connected. */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Joins the session: the others hear of the new connection, and this one of the connections
     * and streams already there.
     */
    public void connect(String token) {
        connection = new Connection();
        List<Session> others = others();
        synchronized (connected) {
            List<Session> sessions = connected.get(sessionId);
            if (sessions == null) {
                sessions = new ArrayList<>();
                connected.put(sessionId, sessions);
            }
            sessions.add(this);
        }
        handler.post(() -> {
            if (sessionListener != null) {
                sessionListener.onConnected(this);
            }
        });
        for (Session other : others) {
            other.connectionCreated(connection);
            connectionCreated(other.connection);
            for (PublisherKit publisher : other.publishers) {
                streamReceived(publisher.stream);
            }
        }
    }

    /** Leaves the session, unpublishing what this client published. */
    public void disconnect() {
        for (PublisherKit publisher : new ArrayList<>(publishers)) {
            unpublish(publisher);
        }
        subscribers.clear();
        synchronized (connected) {
            connected.get(sessionId).remove(this);
        }
        for (Session other : others()) {
            other.connectionDestroyed(connection);
        }
        connectionLeft.accept(connection.getConnectionId());
        connection = null;
        handler.post(() -> {
            if (sessionListener != null) {
                sessionListener.onDisconnected(this);
            }
        });
    }

    /** Publishes a stream; the publisher hears it was created, the others receive it. */
    public void publish(PublisherKit publisher) {
        if (notConnected()) {
            return;
        }
        Stream stream = new Stream(connection, publisher.videoTrack && publisher.getPublishVideo());
        publisher.stream = stream;
        stream.publisher = publisher;
        publisher.startCapturer();
        publishers.add(publisher);
        handler.post(() -> {
            if (publisher.publisherListener != null) {
                publisher.publisherListener.onStreamCreated(publisher, stream);
            }
        });
        for (Session other : others()) {
            other.streamReceived(stream);
        }
    }

    /** Stops publishing; the publisher hears its stream was destroyed, the others that it dropped. */
    public void unpublish(PublisherKit publisher) {
        if (!publishers.remove(publisher)) {
            return;
        }
        Stream stream = publisher.stream;
        publisher.stream = null;
        stream.publisher = null;
        handler.post(() -> {
            if (publisher.publisherListener != null) {
                publisher.publisherListener.onStreamDestroyed(publisher, stream);
            }
        });
        for (Session other : others()) {
            other.streamDropped(stream);
        }
    }

    /** Starts receiving a stream; video data arrives if the stream has video. */
    public void subscribe(SubscriberKit subscriber) {
        if (notConnected()) {
            return;
        }
        subscribers.add(subscriber);
        if (subscriber.getStream().hasVideo()) {
            handler.post(() -> {
                if (subscriber.videoListener != null) {
                    subscriber.videoListener.onVideoDataReceived(subscriber);
                }
            });
        }
    }

    /** Sends a signal to every connection of the session, this one included. */
    public void sendSignal(String type, String data) {
        if (notConnected()) {
            return;
        }
        signalReceived(type, data, connection);
        for (Session other : others()) {
            other.signalReceived(type, data, connection);
        }
    }

    /** Sends a signal to one connection of the session. */
    public void sendSignal(String type, String data, Connection to) {
        if (notConnected()) {
            return;
        }
        List<Session> all = others();
        all.add(this);
        for (Session session : all) {
            if (session.connection.getConnectionId().equals(to.getConnectionId())) {
                session.signalReceived(type, data, connection);
            }
        }
    }

    /**
     * Tells the connected clients of a session that an archive of it started; the service does
     * this when the application server starts archiving the session.
     */
    public static void archiveStarted(String sessionId, String archiveId, String name) {
        for (Session session : sessions(sessionId)) {
            session.handler.post(() -> {
                if (session.archiveListener != null) {
                    session.archiveListener.onArchiveStarted(session, archiveId, name);
                }
            });
        }
    }

    /** Tells the connected clients of a session that its archive stopped. */
    public static void archiveStopped(String sessionId, String archiveId) {
        for (Session session : sessions(sessionId)) {
            session.handler.post(() -> {
                if (session.archiveListener != null) {
                    session.archiveListener.onArchiveStopped(session, archiveId);
                }
            });
        }
    }

    /** Tells the subscribers of a stream that its publisher turned its video off or on. */
    static void videoChanged(Stream stream) {
        List<Session> all = new ArrayList<>();
        synchronized (connected) {
            for (List<Session> sessions : connected.values()) {
                all.addAll(sessions);
            }
        }
        for (Session session : all) {
            for (SubscriberKit subscriber : session.subscribers) {
                if (subscriber.getStream() == stream) {
                    boolean hasVideo = stream.hasVideo();
                    session.handler.post(() -> {
                        if (subscriber.videoListener == null) {
                            return;
                        }
                        if (hasVideo) {
                            subscriber.videoListener.onVideoEnabled(subscriber, "publishVideo");
                        } else {
                            subscriber.videoListener.onVideoDisabled(subscriber, "publishVideo");
                        }
                    });
                }
            }
        }
    }

    private static List<Session> sessions(String sessionId) {
        synchronized (connected) {
            List<Session> sessions = connected.get(sessionId);
            return sessions == null ? new ArrayList<>() : new ArrayList<>(sessions);
        }
    }

    /** The other connected sessions with this session id. */
    private List<Session> others() {
        List<Session> others = sessions(sessionId);
        others.remove(this);
        return others;
    }

    private boolean notConnected() {
        if (connection != null) {
            return false;
        }
        handler.post(() -> {
            if (sessionListener != null) {
                sessionListener.onError(this, new OpentokError("Session is not connected."));
            }
        });
        return true;
    }

    private void connectionCreated(Connection created) {
        handler.post(() -> {
            if (connectionListener != null) {
                connectionListener.onConnectionCreated(this, created);
            }
        });
    }

    private void connectionDestroyed(Connection destroyed) {
        handler.post(() -> {
            if (connectionListener != null) {
                connectionListener.onConnectionDestroyed(this, destroyed);
            }
        });
    }

    private void streamReceived(Stream stream) {
        handler.post(() -> {
            if (sessionListener != null) {
                sessionListener.onStreamReceived(this, stream);
            }
        });
    }

    private void streamDropped(Stream stream) {
        for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
            if (subscriber.getStream() == stream) {
                subscribers.remove(subscriber);
            }
        }
        handler.post(() -> {
            if (sessionListener != null) {
                sessionListener.onStreamDropped(this, stream);
            }
        });
    }

    private void signalReceived(String type, String data, Connection from) {
        handler.post(() -> {
            if (signalListener != null) {
                signalListener.onSignalReceived(this, type, data, from);
            }
        });
    }
}
