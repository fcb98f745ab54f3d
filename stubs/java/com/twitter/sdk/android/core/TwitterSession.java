package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter sign-in SDK's signed-in session (twitter-core, which no registry here
 * serves).
 */
public class TwitterSession {

    private final TwitterAuthToken authToken;

    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
