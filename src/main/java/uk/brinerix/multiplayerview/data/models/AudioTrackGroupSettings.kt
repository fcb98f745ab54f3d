package uk.brinerix.multiplayerview.data.models

/**
 * Define the audio track group settings,
 * which is necessary for holding collection of audio track entry settings
 */
class AudioTrackGroupSettings(
    displayName: String = "Audio Tracks Settings",
    playerEntrySettingsList: MutableList<AudioTrackEntrySettings> = mutableListOf(),
    settingsObserverList: MutableList<SettingsObserver> = mutableListOf()
) : BasePlayerGroupSettings<AudioTrackEntrySettings>(
    displayName, playerEntrySettingsList, settingsObserverList
)
