package uk.brinerix.multiplayerview.customProperties;

import android.content.Context;

/**
 * What the player library needs to know of the app that hosts it: its name (the players' user
 * agent), its context, its device and application ids, and the language it shows. The app hands
 * it to {@code MultiPlayerViewSettings.setupMultiPlayerViewSettings}.
 */
public interface AppProperties {

    String getName();

    Context getContext();

    /** The device's id for the app (Context has an int getDeviceId of its own). */
    String getAppDeviceId();

    String getApplicationId();

    /** The language code that the app shows, e.g. "en"; empty when none is chosen. */
    String getAppLanguage();

    /** The playback environment that the app's settings name; empty when unknown. */
    String getPlaybackEnv();
}
