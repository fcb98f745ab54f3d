/*
 * Chooses the concrete player fragment from playerSettings.currentPlayerType and passes the touch
 * listener, observers and a BasePlayerSettings built from the given settings to its newInstance.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.player

import android.view.View
import uk.brinerix.multiplayerview.analytics.AnalyticsPlayerEvents
import uk.brinerix.multiplayerview.settings.BasePlayerSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings.PlayerType
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerFragmentCallbacks
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.exoplayer.ExoPlayerFragment

object PlayerFragmentFactory {

    fun createPlayerFragment(onTouchListener: View.OnTouchListener?, playerSettings: PlayerSettings, playerCallbacksList: List<PlayerCallbacks>?, playerFragmentCallbacks: PlayerFragmentCallbacks?, analyticsPlayerEvents: List<AnalyticsPlayerEvents>?): BasePlayerFragment {
        // The when has no else branch and is used as the return value, so every PlayerType needs
        // its own branch here.
        return when (playerSettings.currentPlayerType) {
            PlayerType.EXOPLAYER -> {
                ExoPlayerFragment.newInstance(onTouchListener, BasePlayerSettings(playerSettings), playerCallbacksList, playerFragmentCallbacks, analyticsPlayerEvents)
            }
            PlayerType.BRIGHTCOVE -> {
                BrightcovePlayerFragment.newInstance(onTouchListener, BasePlayerSettings(playerSettings), playerCallbacksList, playerFragmentCallbacks, analyticsPlayerEvents)
            }
        }
    }

}
