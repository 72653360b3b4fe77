/*
 * Stand-in for Twitter Kit (a sign-in service, not served): the one instance holding the session manager.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager<TwitterSession> mSessionManager = new SessionManager<>();

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return mSessionManager;
    }

    public void logOut() {
        mSessionManager.clearActiveSession();
    }
}
