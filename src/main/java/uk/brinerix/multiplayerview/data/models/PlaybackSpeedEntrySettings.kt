package uk.brinerix.multiplayerview.data.models

/**
 * Define the playback speed entry settings,
 * which is necessary for holding information about what the playback speed is, what
 * name that should be displayed, and whether it's selected or not
 */
class PlaybackSpeedEntrySettings(
    val playbackSpeed: Float,
    override var displayName: String = "${playbackSpeed}x",
    override var isSelected: Boolean = false,
    override val settingsObserverList: MutableList<SettingsObserver> = mutableListOf()
) : PlayerEntrySettings
