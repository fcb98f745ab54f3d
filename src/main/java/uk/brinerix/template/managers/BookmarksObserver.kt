/*
 * Keeps server bookmarks for the asset shown in a player. While the asset plays, a repeating
 * runnable on a handler sends the position every ping interval. On pause or stream release, the
 * last position is queued as background work. changeAssetId must be called first, since it builds
 * the runnables that changeAsset, newAsset and releaseStreamSession act on. When the asset id
 * changes, a one-off bookmark for the previous asset is posted.
 */
package uk.brinerix.template.managers

import android.os.Handler
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.multiplayerview.utils.extensions.getBookmarkPosition
import uk.brinerix.template.App
import uk.brinerix.template.mvp.base.BasePresenter

/**
 * Lifecycle observer that schedules periodic bookmarks for the current asset
 * and sends the last played position when the stream session is released
 */
class BookmarksObserver(
        val lifecycle: Lifecycle?,
        val presenter: BasePresenter?,
        private val timestamp: Boolean = false,
        private val isOfflineMode: Boolean = false): LifecycleObserver {

    companion object {
        val TAG = BookmarksObserver::class.simpleName
        const val ASSET_ID = "assetId"
        const val PLAYBACK_POS = "playbackPosition"
        const val RELEASE_STREAM = "releaseStream"
        const val BOOKMARK_MIN_MILLS = 5000
    }

    /**
     * Runs the bookmark runnables on the looper of the thread that constructs this observer; all
     * posting and removal go through this one handler.
     */
    private val handler = Handler()
    /**
     * Ping interval in seconds from the profile settings, or 30 when any link in the chain is
     * null, so the default is 30000 ms; 0 or less disables the repeating bookmark in
     * scheduleBookmark.
     */
    private val delayInMs: Long = TimeUnit.SECONDS.toMillis(
            presenter?.appSettings?.userConfigurations?.profileFeatures?.bookmarkPingInterval ?: 30)

    private var scheduledRunnable: BookmarksScheduleRunnable? = null
    private var lastPlayedRunnable: BookmarksSingleShotRunnable? = null
    private var singleShotRunnable: BookmarksSingleShotRunnable? = null
    /**
     * True while the repeating runnable is posted; releaseStreamSession leaves it set, which is
     * how resume knows to restart after a pause.
     */
    private var scheduled: Boolean = false

    var playerView: MultiPlayerView? = null

    /**
     * Null before the first changeAssetId call; compared with the next asset id to decide whether
     * a last-played bookmark is due.
     */
    private var previousAssetId: Long? = null

    fun changeAssetId(assetId: Long, view: MultiPlayerView?) {
        Log.d(TAG, "changeAssetId(assetId=$assetId, previousAssetId=$previousAssetId)")

        // Scheduling restarts only on a later changeAsset or newAsset call, not here.
        removeScheduledBookmark()

        singleShotRunnable = BookmarksSingleShotRunnable(presenter, assetId, view, timestamp, isOfflineMode)

        scheduledRunnable = BookmarksScheduleRunnable(presenter, handler, delayInMs, assetId, view, timestamp, isOfflineMode)

        // last played
        sendLastPlayedBookmark(assetId, previousAssetId, view)
        // Updated only after sendLastPlayedBookmark has compared the new asset id with the old
        // one.
        previousAssetId = assetId
        playerView = view
    }

    //region asset / stream management

    fun changeAsset() {
        Log.d(TAG, "changeAsset()")
        scheduleBookmark()
    }

    fun newAsset() {
        Log.d(TAG, "newAsset()")
        scheduleBookmark()
    }

    fun releaseStreamSession() {
        Log.d(TAG, "releaseStreamSession()")
        // Removes the callback directly instead of calling removeScheduledBookmark, so scheduled
        // stays true and resume can restart the pings.
        scheduledRunnable?.let { handler.removeCallbacks(it) }
        // With the 30 s default, a position of 20000 ms sends nothing, while 45000 ms is
        // snapshotted and queued; a null player counts as 0.
        if (playerView?.playbackPosition ?: 0L > delayInMs) {
            singleShotRunnable?.saveBookmark()
            sendBookMark()
        }
    }
    //endregion


//region player state management
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pause() {
        Log.d(TAG, "onPause()")
        releaseStreamSession()
    }

    private fun sendBookMark() {
        // -1 is kept when there is no one-shot runnable or player, and the check below then sends
        // nothing.
        var assetId: Long = -1
        var playbackPos: Long = -1
        val view = singleShotRunnable?.playerView
        if (singleShotRunnable != null && view != null) {
            assetId = singleShotRunnable?.assetId ?: -1
            // The player may be gone by now (the screen destroys it on back): the position
            // snapshotted just before then stands in.
            playbackPos = view.getBookmarkPosition(singleShotRunnable?.savedBookmark ?: 0L, isOfflineMode)
        }
        if (playbackPos > -1) {
            bookmarkLastPlayedPosition(assetId, playbackPos)
        }
    }

    /**
     * Queued through WorkManager, so delivery does not depend on this observer's handler or
     * lifecycle, and waits for a network when there is none; RELEASE_STREAM = 1 marks it as the
     * end-of-session bookmark.
     */
    private fun bookmarkLastPlayedPosition(assetId: Long, playbackPos: Long) {
        val data = workDataOf(
                ASSET_ID to assetId,
                PLAYBACK_POS to playbackPos,
                RELEASE_STREAM to 1)

        val work = OneTimeWorkRequestBuilder<UpdateBookMarkWorker>()
            .setInputData(data)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()

        WorkManager.getInstance(App.instance).enqueue(work)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        Log.d(TAG, "resume()")
        // restart the periodic bookmark if it was running before
        if (scheduled) {
            scheduleBookmark()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        Log.d(TAG, "destroy()")
        removeScheduledBookmark()
        // Resets the one-shot runnable to the last asset id given to changeAssetId.
        singleShotRunnable?.let { it.assetId = previousAssetId }
    }
    //endregion

    //region bookmarks timing management
    private fun removeScheduledBookmark() {
        Log.d(TAG, "removeScheduledBookmark($scheduledRunnable)")
        // remove existing ones first
        scheduledRunnable?.let {
            handler.removeCallbacks(it)
            scheduled = false
        }
    }

    private fun scheduleBookmark() {
        removeScheduledBookmark()

        // now schedule
        Log.d(TAG, "scheduleBookmark(delay=" + delayInMs + ", runnable=" + scheduledRunnable + ")")
        if (delayInMs <= 0) {
            return
        }

        scheduledRunnable?.let {
            // only schedule if we are in the appropriate state
            val state = lifecycle?.currentState
            // A null lifecycle, or one that is only INITIALIZED or already DESTROYED, leaves the
            // bookmark unscheduled.
            if (state?.isAtLeast(Lifecycle.State.CREATED) == true) {
                handler.postDelayed(it, delayInMs)
                scheduled = true
                Log.i(TAG, "scheduled OK")
            }
        }

    }

    /**
     * Posts a one-off bookmark for the previous asset only when a player exists, there was a
     * previous asset, the position is above 0 and the asset id differs; selecting the same asset
     * again sends nothing.
     */
    private fun sendLastPlayedBookmark(currentAssetId: Long?, previousAssetId: Long?, view: MultiPlayerView?) {
        if (view == null) {
            return
        }

        if (previousAssetId == null) {
            return
        }

        val playerPos = view.playbackPosition
        if (playerPos > 0 && currentAssetId != previousAssetId) {
            lastPlayedRunnable = BookmarksSingleShotRunnable(presenter, previousAssetId, view, timestamp, isOfflineMode)
            bookMarkLastPlayed(currentAssetId, previousAssetId)
        }
    }

    private fun bookMarkLastPlayed(currentAssetId: Long?, previousAssetId: Long?) {
        Log.d(TAG, "bookmark currentAssetId $currentAssetId  previousAssetId $previousAssetId")
        lastPlayedRunnable?.let {
            handler.post(it)
        }
    }
//endregion
}
