package uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks

/**
 * Told by a player fragment when it is ready to be sized (its view started), and of each size it
 * takes.
 */
interface PlayerFragmentCallbacks {
    fun onFragmentReady()
    fun onFragmentResize(width: Int, height: Int)
}
