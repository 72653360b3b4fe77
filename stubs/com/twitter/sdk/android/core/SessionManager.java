/*
 * Stand-in for Twitter Kit (a sign-in service, not served): holds the active session, in memory.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    private T mActiveSession;

    public synchronized T getActiveSession() {
        return mActiveSession;
    }

    public synchronized void setActiveSession(T session) {
        mActiveSession = session;
    }

    public synchronized void clearActiveSession() {
        mActiveSession = null;
    }
}
