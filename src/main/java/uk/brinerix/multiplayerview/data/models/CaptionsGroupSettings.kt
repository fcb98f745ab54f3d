package uk.brinerix.multiplayerview.data.models

/**
 * Group settings holding the collection of closed caption entry settings
 */
class CaptionsGroupSettings(
    displayName: String = "Captions Settings",
    playerEntrySettingsList: MutableList<CaptionsEntrySettings> = mutableListOf(),
    settingsObserverList: MutableList<SettingsObserver> = mutableListOf()
) : BasePlayerGroupSettings<CaptionsEntrySettings>(
    displayName, playerEntrySettingsList, settingsObserverList
)
