package uk.brinerix.multiplayerview.data.models

import java.util.Locale

/**
 * Define the audio track entry settings,
 * which is necessary for holding information about what the audio language is, what
 * name that should be displayed, and whether it's selected or not
 */
class AudioTrackEntrySettings(
    val track: String,
    override var displayName: String = Locale(track).displayLanguage,
    override var isSelected: Boolean = false,
    override val settingsObserverList: MutableList<SettingsObserver> = mutableListOf()
) : PlayerEntrySettings
