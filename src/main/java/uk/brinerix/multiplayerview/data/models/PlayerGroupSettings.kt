package uk.brinerix.multiplayerview.data.models

interface PlayerGroupSettings<T : PlayerEntrySettings> : PlayerSettings, SettingsObserver {

    var playerEntrySettingsList: MutableList<T>

    val hasEntrySettings: Boolean
        get() = this.playerEntrySettingsList.isNotEmpty()

    /**
     * Null when nothing is selected; if several are selected, the earliest in list order wins.
     */
    val selectedPlayerEntrySettings: PlayerEntrySettings?
        get() = this.playerEntrySettingsList.firstOrNull { playerEntrySettings: PlayerEntrySettings ->
            playerEntrySettings.isSelected
        }

    /**
     * Old entries are detached first so they can no longer clear selections in this group.
     */
    fun updatePlayerEntrySettingsList(playerEntrySettingsList: List<T>) {
        // Remove this observer from the current players settings
        this.playerEntrySettingsList.forEach { settings: T ->
            settings.settingsObserverList.remove(this)
        }

        // Clear then add the new list of player entries
        this.playerEntrySettingsList.clear()
        // If the argument is this same list instance, clear empties it and nothing is re-added.
        this.playerEntrySettingsList.addAll(playerEntrySettingsList)

        // Register this observer
        this.playerEntrySettingsList.forEach { settings: T ->
            settings.settingsObserverList.add(this)
        }
    }

    /**
     * Listen for updates on the entry settings selection, so only one entry of this group
     * is selected at a time.
     *
     * TODO: add unit test to make sure a setting can never be selected twice.
     */
    override fun onSettingsChanged(playerSettings: PlayerSettings) {
        playerEntrySettingsList.firstOrNull { it == playerSettings }?.let { selectedSetting: T ->
            if (selectedSetting.isSelected) {
                // Try to remove the selection from the other player entry settings
                playerEntrySettingsList.forEach {
                    // Deselecting re-enters onSettingsChanged, which stops there because that
                    // entry is now unselected.
                    if (it != selectedSetting && it.isSelected) {
                        it.updateIsSelected(isSelected = false)
                    }
                }
            }
        }
    }
}
