package uk.brinerix.multiplayerview.settings

/**
 * The part of [PlayerSettings] that the app overrides as a property.
 */
interface PlaybackSpeedSettings {

    /** Whether the players offer playback speeds. */
    val usePlaybackSpeedSettings: Boolean
}
