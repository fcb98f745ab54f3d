package com.rollbar.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Rollbar's Android SDK, which no registry here serves: it hands each report to the
 * Android log, under the tag "Rollbar" with the environment it was set up for.
 */
public class Rollbar {

    private static final String TAG = "Rollbar";

    private final String environment;

    private Rollbar(String environment) {
        this.environment = environment;
    }

    public static Rollbar init(Context context, String accessToken, String environment) {
        return new Rollbar(environment);
    }

    public void error(String message) {
        Log.e(TAG, environment + ": " + message);
    }

    public void error(String message, Map<String, Object> custom) {
        Log.e(TAG, environment + ": " + message + " " + custom);
    }
}
