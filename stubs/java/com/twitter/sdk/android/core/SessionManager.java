package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter sign-in SDK's session manager (twitter-core, which no registry here
 * serves). A sign-in service is not rebuilt here and no sign-in ever succeeds, so there is never
 * an active session: the app's login then takes its no-session path.
 */
public class SessionManager<T> {

    private T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
