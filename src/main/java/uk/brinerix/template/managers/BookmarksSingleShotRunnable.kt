/*
 * Sends one bookmark for an asset when run, using the same presenter calls as the repeating
 * runnable but marked as a one-off. saveBookmark snapshots the player's position into
 * savedBookmark, which both run and BookmarksObserver pass to getBookmarkPosition. assetId stays
 * mutable so the observer can reassign it on destroy.
 */
package uk.brinerix.template.managers

import android.util.Log
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.multiplayerview.utils.extensions.getBookmarkPosition
import uk.brinerix.multiplayerview.utils.extensions.isBookmarkValid
import uk.brinerix.template.mvp.base.BasePresenter

class BookmarksSingleShotRunnable (
        val presenter: BasePresenter?,
        var assetId: Long?,
        val playerView: MultiPlayerView?,
        private val timestamp: Boolean,
        val isOfflineMode: Boolean): Runnable {

    companion object {
        val TAG = BookmarksSingleShotRunnable::class.simpleName
    }

    /**
     * Stays 0 until saveBookmark runs; only this class can change it.
     */
    var savedBookmark = 0L
        private set

    /**
     * Runs once and never reposts. A null assetId sends nothing, and the final 1 marks a
     * one-off send.
     */
    override fun run() {
        if (playerView?.isBookmarkValid() == true) {
            Log.d(TAG, "run(assetId=$assetId) $presenter")
            assetId?.let {
                when (timestamp) {
                    true -> presenter?.sendBookmark(it, isOfflineMode, 1)
                    false -> {
                        val bookmarkPosition = playerView.getBookmarkPosition(savedBookmark, isOfflineMode)
                        presenter?.sendBookmark(it, bookmarkPosition, isOfflineMode, 1)
                    }
                }
            }
        }
    }

    fun saveBookmark() {
        Log.d(TAG, "saveBookmark()")
        // A null player stores 0.
        savedBookmark = playerView?.playbackPosition ?: 0
    }
}
