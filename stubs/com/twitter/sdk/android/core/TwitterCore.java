// Stand-in for the Twitter Kit's com.twitter.sdk.android.core.TwitterCore: the process-wide Twitter
// state, keeping the active TwitterSession in memory.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static TwitterCore instance;

    /**
     * Keeps the session only in memory, so it is gone when the process ends, unlike the Twitter
     * Kit, whose session manager persists it.
     */
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>() {
        private TwitterSession activeSession;

        @Override
        public synchronized TwitterSession getActiveSession() {
            return activeSession;
        }

        @Override
        public synchronized void setActiveSession(TwitterSession session) {
            activeSession = session;
        }

        @Override
        public synchronized void clearActiveSession() {
            activeSession = null;
        }
    };

    /**
     * Needs no prior setup, unlike the Twitter Kit, which throws IllegalStateException before
     * Twitter is initialized.
     */
    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public void logOut() {
        sessionManager.clearActiveSession();
    }
}
