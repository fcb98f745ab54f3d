package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter sign-in SDK's app credentials (twitter-core, which no registry here
 * serves). A sign-in service is not rebuilt here, so they are only held.
 */
public class TwitterAuthConfig {

    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
