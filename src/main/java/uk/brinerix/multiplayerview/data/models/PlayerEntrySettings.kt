/*
 * Adds a selection flag to player settings; the lazily created default entry is selected and
 * starts with no observers.
 */
package uk.brinerix.multiplayerview.data.models

interface PlayerEntrySettings : PlayerSettings {

    var isSelected: Boolean

    fun updateIsSelected(isSelected: Boolean) {
        this.isSelected = isSelected

        // Observers are notified after the assignment, so they read the new flag, as group
        // deselection relies on.
        settingsObserverList.forEach { observer: SettingsObserver ->
            observer.onSettingsChanged(this)
        }
    }

    companion object {
        val defaultPlayerEntrySettings: PlayerEntrySettings by lazy {
            object : PlayerEntrySettings {
                override var displayName: String = "Off"
                override var isSelected: Boolean = true
                override val settingsObserverList: MutableList<SettingsObserver> = mutableListOf()
            }
        }
    }
}
