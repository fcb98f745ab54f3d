/*
 * Settings models share a display name and a mutable observer list.
 */
package uk.brinerix.multiplayerview.data.models

interface PlayerSettings {
    var displayName: String

    val settingsObserverList: MutableList<SettingsObserver>
}
