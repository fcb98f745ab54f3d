package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter sign-in SDK's entry point (twitter-core, which no registry here
 * serves): it takes the configuration at the app's start.
 */
public final class Twitter {

    private static TwitterConfig config;

    private Twitter() {
    }

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
