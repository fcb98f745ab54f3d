package uk.brinerix.multiplayerview.data.models

import java.util.Locale

/**
 * Entry settings for a closed caption: its language code, the name to display
 * and whether it's selected or not
 */
class CaptionsEntrySettings(
    val languageCode: String,
    override var displayName: String = Locale(languageCode).displayLanguage,
    override var isSelected: Boolean = false,
    override val settingsObserverList: MutableList<SettingsObserver> = mutableListOf()
) : PlayerEntrySettings
