/*
 * Sends the current playback position for one asset to the presenter on a repeating timer, posting
 * itself back onto the given handler after each run. BookmarksObserver creates one per asset and
 * starts or stops it with postDelayed and removeCallbacks. With timestamp set, the presenter
 * overload without a position is used; otherwise the position is read from the player in offline
 * or online form, following isOfflineMode.
 */
package uk.brinerix.template.managers

import android.os.Handler
import android.util.Log
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.multiplayerview.utils.extensions.getBookmarkPosition
import uk.brinerix.multiplayerview.utils.extensions.isBookmarkValid
import uk.brinerix.template.mvp.base.BasePresenter

class BookmarksScheduleRunnable(
        val presenter: BasePresenter?,
        val handler: Handler,
        val delay: Long,
        val assetId: Long,
        val playerView: MultiPlayerView?,
        private val timestamp: Boolean,
        val isOfflineMode: Boolean): Runnable {

    companion object {
        val TAG = BookmarksScheduleRunnable::class.simpleName
    }

    /**
     * Always reposts itself, even when the bookmark is invalid, so pings continue until
     * handler.removeCallbacks removes it. The final 0 marks a periodic send.
     */
    override fun run() {
        // A null player counts as invalid, so nothing is sent but the timer keeps running.
        if (playerView?.isBookmarkValid() == true) {
            Log.d(TAG, "run(assetId=$assetId)")

            when (timestamp) {
                true -> presenter?.sendBookmark(assetId, isOfflineMode, 0)
                false -> {
                    val bookmarkPosition = playerView.getBookmarkPosition(isOfflineMode = isOfflineMode)
                    presenter?.sendBookmark(assetId, bookmarkPosition, isOfflineMode, 0)
                }
            }
        }
        handler.postDelayed(this, delay)
    }
}
