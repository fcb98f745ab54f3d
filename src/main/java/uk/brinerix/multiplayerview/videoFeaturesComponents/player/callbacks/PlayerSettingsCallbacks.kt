package uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks

/**
 * Told when the user accepts a player's settings dialog (subtitles or audio tracks).
 */
interface PlayerSettingsCallbacks {
    fun onAccept()
}
