package uk.brinerix.multiplayerview.data.models

/**
 * Told when a player setting (an entry or group of the player's settings) changes.
 */
interface SettingsObserver {
    fun onSettingsChanged(playerSettings: PlayerSettings)
}
