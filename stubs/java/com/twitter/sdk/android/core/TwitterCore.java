package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter sign-in SDK's core (twitter-core, which no registry here serves): it
 * holds the session manager.
 */
public final class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    private TwitterCore() {
    }

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
