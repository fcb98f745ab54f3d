/*
 * Holds the top-level player settings: a display name, a mutable list of settings groups of any
 * entry type, and its own observers.
 */
package uk.brinerix.multiplayerview.data.models

class BasePlayerGroupCollectionSettings(
    override var displayName: String = "Player Settings",
    override var playerGroupSettingsList: MutableList<PlayerGroupSettings<*>> = mutableListOf(),
    override val settingsObserverList: MutableList<SettingsObserver> = mutableListOf()
) : PlayerGroupCollectionSettings
