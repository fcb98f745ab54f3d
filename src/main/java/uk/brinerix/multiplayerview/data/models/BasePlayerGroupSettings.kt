/*
 * Base for a settings group over one entry type; when built, it registers itself as an observer of
 * each entry passed in.
 */
package uk.brinerix.multiplayerview.data.models

abstract class BasePlayerGroupSettings<T : PlayerEntrySettings> constructor(
    override var displayName: String = "Player Group Settings",
    final override var playerEntrySettingsList: MutableList<T> = mutableListOf(),
    final override val settingsObserverList: MutableList<SettingsObserver> = mutableListOf()
) : PlayerGroupSettings<T> {

    /**
     * Only entries present at construction are registered here, and adding this compiles because
     * the group is itself a SettingsObserver.
     */
    init {
        // the group observes every entry it holds
        playerEntrySettingsList.forEach { entrySettings ->
            entrySettings.settingsObserverList.add(this)
        }
    }
}
