package uk.brinerix.template.managers

import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks

/**
 * Object with features that can be bookmarked (video or audio player)
 */

interface Bookmarkable : PlayerCallbacks {
    /**
     * When null, every callback here is a no-op, so player events are silently dropped.
     */
    val observer: BookmarksObserver?

    override fun onAssetChanged() {
        observer?.changeAsset()
    }

    override fun onNewAsset() {
        observer?.newAsset()
    }

    override fun onReleaseStreamSession() {
        observer?.releaseStreamSession()
    }
}
