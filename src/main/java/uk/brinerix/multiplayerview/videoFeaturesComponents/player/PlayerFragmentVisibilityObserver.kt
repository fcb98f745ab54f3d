package uk.brinerix.multiplayerview.videoFeaturesComponents.player

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Observes a player fragment's lifecycle: it is visible from its start to its stop.
 */
abstract class PlayerFragmentVisibilityObserver : DefaultLifecycleObserver {

    abstract fun onVisibilityChange(isVisible: Boolean)

    override fun onStart(owner: LifecycleOwner) {
        onVisibilityChange(true)
    }

    override fun onStop(owner: LifecycleOwner) {
        onVisibilityChange(false)
    }
}
