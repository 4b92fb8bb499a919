package com.dorronia.support;

import java.util.ArrayList;

/**
 * Holds the state of the current user session and of the live session being cast or watched. One
 * instance per process, shared through getInstance().
 */
public class SessionStore {

    private static SessionStore instance = null;

    /** Id of the live session being cast or joined; "server" in server mode. */
    public String sessionId = "";
    /** Id of a live session offered but not yet joined. */
    public String pendingSessionId = "";
    /** Token of the live session. */
    public String token = "";
    /** Token which identifies the client session at the server. */
    public String cookieToken = "";
    /** Server-assigned device ID, -1 when none. */
    public int deviceId = -1;
    /** Role in the live session, e.g. "client" for a viewer. */
    public String role = "";
    public boolean isBroadcaster;
    /** Set while a live session is offered or running; new offers are suppressed meanwhile. */
    public boolean isBusy;
    public boolean isAvailable;
    public boolean incomingCall;
    public boolean serverMode;
    /** Whether the live session is connected. */
    public boolean connected;
    /** Items waiting to be acknowledged at the server when the app comes to the foreground. */
    public final ArrayList<String> items = new ArrayList<>();

    private SessionStore() {}

    /**
     * Created lazily on the first call; afterwards every caller gets the same instance.
     */
    public static SessionStore getInstance() {
        if (instance == null) {
            synchronized (SessionStore.class) {
                if (instance == null) {
                    instance = new SessionStore();
                }
            }
        }
        return instance;
    }
}
