/*
 * Tracks, for each PlayerCallbacks object, the last asset played and tells it whether an asset is
 * new or has changed. Releasing a session forwards to the callbacks without clearing the stored
 * asset.
 */
package uk.brinerix.multiplayerview.videoFeaturesComponents.player

import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks

class AssetChangeController {

    /**
     * Entries are only added or replaced here, never removed.
     */
    private var callbacksAssetMap: MutableMap<PlayerCallbacks, String> = mutableMapOf()

    // First asset for these callbacks is reported as new, any later different one as a change
    fun play(asset: String?, callbacks: PlayerCallbacks?) {
        if (callbacks != null && asset != null) {
            val streamKey = callbacksAssetMap[callbacks] ?: ""
            // Example: nothing stored and play("a") calls onNewAsset; play("a") again does
            // nothing; play("b") calls onAssetChanged. An empty asset with nothing stored fires
            // neither.
            if (streamKey.isEmpty() && streamKey != asset) {
                callbacks.onNewAsset()
                callbacksAssetMap[callbacks] = asset
            } else if (streamKey != asset) {
                callbacks.onAssetChanged()
                callbacksAssetMap[callbacks] = asset
            }
        }
    }

    fun releaseStreamSession(asset: String?, callbacks: PlayerCallbacks?) {
        if (callbacks != null && asset != null) {
            callbacks.onReleaseStreamSession()
        }
    }
}
