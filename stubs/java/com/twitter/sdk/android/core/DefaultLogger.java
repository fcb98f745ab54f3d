package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter sign-in SDK's logger (twitter-core, which no registry here serves):
 * the lowest android.util.Log level to log at. The stand-in has nothing to log.
 */
public class DefaultLogger {

    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
