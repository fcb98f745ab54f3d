package uk.brinerix.multiplayerview.data.models

/**
 * Define the playback speed group settings,
 * which is necessary for holding collection of playback speed entry settings
 */
class PlaybackSpeedGroupSettings(
    displayName: String = "Playback Speed Settings",
    playerEntrySettingsList: MutableList<PlaybackSpeedEntrySettings> = mutableListOf(),
    settingsObserverList: MutableList<SettingsObserver> = mutableListOf()
) : BasePlayerGroupSettings<PlaybackSpeedEntrySettings>(
    displayName, playerEntrySettingsList, settingsObserverList
)
