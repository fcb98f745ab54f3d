package uk.brinerix.multiplayerview.settings;

import uk.brinerix.analytics.Analytics;

/**
 * How the players are built: the player type, how the video fills the view, the analytics that
 * playback failures and ads are reported to, and the optional features.
 */
public interface PlayerSettings extends PlaybackSpeedSettings {

    /** How the video fills the MultiPlayerView. */
    enum ScaleType {
        /** The whole video, letterboxed. */
        FIT_CENTER,
        /** The video stretched to the view's size. */
        FIT_XY,
        /** The view covered at 16:9, the overflow cropped and centred. */
        CENTER_CROP
    }

    /** The player that plays the videos. */
    enum PlayerType {
        EXOPLAYER,
        BRIGHTCOVE
    }

    Analytics getAnalytics();

    ScaleType getScaleType();

    PlayerType getCurrentPlayerType();

    /** Whether videos found in the catalog are kept in the library's cache and read from it. */
    boolean getUseCachedData();
}
