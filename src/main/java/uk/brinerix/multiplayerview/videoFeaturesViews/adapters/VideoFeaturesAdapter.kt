/*
 * Implements, as default methods of a generic interface, the logic that binds playlist items to
 * list rows and keeps those rows in step with a video features view's download events. Download
 * callbacks go through notifyVideoChanged, which stores the updated item and calls
 * notifyOnItemChanged with the item's download status as payload. A non-empty payload makes
 * onBindVH refresh the row through updateView, which loads the video state via the holder's
 * getVideo and then redraws buttons, status text, metadata and duration. Implementers supply the
 * observer and loading lists and the notify methods. setupVideoFeatureAdapter must run before any
 * holder is registered, because it replaces both lists with empty ones.
 */
package uk.brinerix.multiplayerview.videoFeaturesViews.adapters

import android.content.Context
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Locale
import kotlin.math.roundToInt
import uk.brinerix.multiplayerview.R
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.utils.ImageProperties
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionObserver
import uk.brinerix.multiplayerview.videoFeaturesComponents.downloads.AdapterDownloadStatesListener
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.multiplayerview.videoFeaturesViews.viewLifecycleHandler.VideoFeatureHandler

/**
 * Generic adapter for a VideoFeaturesView
 * Assumes video items in a playlist
 */
interface VideoFeaturesAdapter<U: PlaylistItemData, T : PlaylistData<U>, S : VideoFeaturesAdapter.ViewHolder<U>> :
    AdapterDownloadStatesListener<U, S>, VideoFeatureHandler<T, U> {

    companion object {
        private const val TAG = "VideoFeaturesRecyclerViewAdapter"

        /**
         * Sizes are divided by this with integer division, so fractions of a megabyte are dropped.
         */
        private const val MEGABYTE_IN_BYTES: Long = 1048576 // 1024L * 1024L

        /**
         * Splits the milliseconds into days, hours, minutes and seconds, then prints the hours
         * only when they are non-zero. For example, 90061000 ms gives 1 day, 1 hour, 1 minute and
         * 1 second, printed as "1 day 01:01:01", while 65000 ms gives "01:05".
         */
        private fun millisecondsToString(milliseconds: Long): String {

            var seconds = milliseconds / 1000
            var minutes = seconds / 60
            var hours = minutes / 60
            val days = hours / 24

            // Each unit is reduced modulo its carry into the next unit only after all the totals
            // have been taken from the unreduced values.
            hours %= 24
            minutes %= 60
            seconds %= 60

            val sb = StringBuilder()
            if (days > 0) {
                sb.append(days).append(if (days > 1) " days " else " day ")
            }
            // When hours is 0 but days is positive, the hours field is skipped, so 1 day and 5
            // seconds prints as "1 day 00:05".
            if (hours > 0) {
                sb.append(String.format(Locale.getDefault(), "%02d:", hours))
            }
            sb.append(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds))
            return sb.toString()
        }
    }

    /**
     * ViewHolder used by VideoFeaturesAdapters
     */
    interface ViewHolder<U: PlaylistItemData> : ItemStateObserver<U> {
        /**
         * Holds the row's root view once setupVideoFeatureViewHolder has run; context stays null
         * until then.
         */
        var view: View?

        var itemData: U?

        val context: Context?
            get() = view?.context

        /**
         * Must be called before context is read or any button or text view is resolved from the
         * row.
         */
        fun setupVideoFeatureViewHolder(view: View) {
            this.view = view
        }

        //===================//
        // BUTTONS INTERFACE //
        //===================//

        val buyButton: View?
        val rentButton: View?
        val downloadButton: View?
        val deleteButton: View?
        val pauseButton: View?
        val resumeButton: View?

        //===================//
        // TEXTS INTERFACE //
        //===================//
        val videoStatusText: TextView?
        val videoTitleText: TextView?
        val videoDurationText: TextView?
        val videoLicenseText: TextView?
        val downloadProgressText: TextView?
        val estimatedSizeText: TextView?

        //===================//
        // IMAGE INTERFACE //
        //===================//
        val videoThumbnailImage: ImageView?

        //=======================//
        // DOWNLOAD PROGRESS BAR //
        //=======================//
        val downloadProgressBar: ProgressBar?

        //===================//
        // DOWNLOAD ACTIONS //
        //===================//
        @Suppress("unchecked_cast")
        fun <V : PlaylistItemData> getVideo(
            videoFeaturesView: VideoFeaturesView?,
            playlistItemData: V,
            callback: (V, String?) -> Unit
        ) {
            // When download is disabled, the callback runs at once with the holder's current
            // itemData. When downloadSettings or the view itself is null, neither branch runs and
            // the callback is not invoked at all.
            if (videoFeaturesView?.downloadSettings?.isDownloadEnabled == false) {
                callback(itemData as V, null)
            } else if (videoFeaturesView?.downloadSettings?.isDownloadEnabled == true) {
                // The lambda passed here answers with the item it was given. A false result means
                // no later answer is expected, so the holder's itemData is returned at once
                // instead.
                if (!playlistItemData.getVideoDownloadStatus(videoFeaturesView as DownloadView) {
                        callback(playlistItemData, null)
                    }) {
                    callback(itemData as V, null)
                }
            }
        }
    }

    /**
     * Each ViewHolder is one of these, so onCreateVH can register holders as listeners for loading
     * and removal events.
     */
    interface ItemStateObserver<U: PlaylistItemData> {
        /**
         * The first flag is true only when one item has finished loading. The second flag is true
         * when no item remains in onLoadingDataItems. The third flag is true when the holder
         * already had item data before this load started.
         */
        fun onLoadingItemsChanged(hasFinishedLoadingItem: Boolean, hasFinishedLoadingItems: Boolean, isUpdatingPlaylistItemDataState: Boolean)
        fun onRemoveItem(playlistItemData: U)
    }

    /**
     * Observers notified about item loading and removal
     */
    var itemStateObservers: MutableList<ItemStateObserver<U>>

    fun addItemStateObserver(observer: ItemStateObserver<U>) {
        itemStateObservers.add(observer)
    }

    fun removeItemStateObserver(observer: ItemStateObserver<U>) {
        itemStateObservers.remove(observer)
    }

    /**
     * When this is null, all forwarding to the view is skipped, and so are video loading and state
     * drawing in updateView.
     */
    var videoFeaturesView: VideoFeaturesView?

    /**
     * Number of items in the playlist
     */
    @Suppress("UNUSED")
    val playlistSize: Int
        get() = playlistData.size

    //================================//
    // FULL PLAYLIST DATA ITEM UPDATE //
    //================================//

    val playlistContent: List<U>
        get() = playlistData.playlistItemDataList

    /**
     * Data items being loaded
     */
    var onLoadingDataItems: MutableList<U>

    /**
     * When true, a full bind only attaches the stored item to the holder and does not start
     * updateView.
     */
    val useCachedDataOnLoading: Boolean

    /**
     * Implementations refresh every row; nothing in this interface calls it.
     */
    fun notifyAllItems()

    /**
     * Inform the item at the given position of a change with the given payload
     */
    fun notifyOnItemChanged(position: Int, payload: Any?)

    /**
     * Network changes are ignored here; implementations may override this.
     */
    override fun onNetworkConnectionChange(networkConnection: NetworkConnectionObserver.NetworkConnection?) {}

    /**
     * Every per-item download event, from request to deletion, is handled the same way: the row is
     * refreshed through notifyVideoChanged.
     */
    override fun onDownloadRequested(playlistItemData: U?) {
        notifyVideoChanged(playlistItemData)
    }

    override fun onDownloadStarted(playlistItemData: U?) {
        notifyVideoChanged(playlistItemData)
    }

    override fun onDownloadProgress(playlistItemData: U?) {
        notifyVideoChanged(playlistItemData)
    }

    override fun onDownloadPaused(playlistItemData: U?) {
        notifyVideoChanged(playlistItemData)
    }

    override fun onDownloadCompleted(playlistItemData: U?) {
        notifyVideoChanged(playlistItemData)
    }

    override fun onDownloadFailed(playlistItemData: U?) {
        notifyVideoChanged(playlistItemData)
    }

    override fun onDownloadCanceled(playlistItemData: U?) {
        notifyVideoChanged(playlistItemData)
    }

    override fun onDownloadDeleted(playlistItemData: U?) {
        notifyVideoChanged(playlistItemData)
    }

    /**
     * Events that carry only VideoData use the other overload, which finds the affected items by
     * their video data.
     */
    override fun onDownloadErrorData(videoData: VideoData?) {
        notifyVideoChanged(videoData)
    }

    override fun onDownloadSaveData(videoData: VideoData?) {
        notifyVideoChanged(videoData)
    }

    override fun onDownloadRemoveData(videoData: VideoData?) {
        notifyVideoChanged(videoData)
    }

    /**
     * Does nothing unless the item is in playlistData. The item is written back first, so the
     * rebind reads current data. Every index the item occupies is then notified, with the download
     * status as payload, or UNKNOWN when the item is null.
     */
    fun notifyVideoChanged(playlistItemData: U?) {
        if (playlistData.containsPlaylistItem(playlistItemData, true)) {
            updatePlaylistItem(playlistItemData)
            playlistData.getPlaylistItemIndexOf(playlistItemData).forEach {
                it.run {
                    val status: VideoParams.DownloadStatus =
                        playlistItemData?.downloadStatus ?: VideoParams.DownloadStatus.UNKNOWN
                    notifyOnItemChanged(this, status)
                }
            }
        }
    }

    /**
     * Every playlist item that matches the video data gets the new video params before it is
     * stored. As a result, one video shared by several items refreshes all of their rows.
     */
    fun notifyVideoChanged(videoData: VideoData?) {
        videoData?.run {
            playlistData.filterPlaylistItemsByVideoData(this).forEach { playlistItemData ->
                playlistItemData?.updateVideoParams(this)
                updatePlaylistItem(playlistItemData)
                playlistData.getPlaylistItemIndexOf(playlistItemData).forEach { index ->
                    val status: VideoParams.DownloadStatus =
                        playlistItemData?.downloadStatus ?: VideoParams.DownloadStatus.UNKNOWN
                    notifyOnItemChanged(index, status)
                }
            }
        }
    }

    /**
     * The lifecycle callbacks are empty defaults, so implementers override only the ones they
     * need.
     */
    override fun onCreate() {
        // For override
    }

    override fun onStart() {
        // For override
    }

    override fun onResume() {
        // For override
    }

    override fun onPause() {
        // For override
    }

    override fun onStop() {
        // For override
    }

    override fun onDestroy() {
        // For override
    }

    /**
     * Add menu items to the options menu
     * @param menu the menu to add items to
     */
    override fun onCreateOptionsMenu(menu: Menu) {
        // For override
    }

    /**
     * Registers the view holder as item state observer
     * @param parent the parent view group
     * @param viewType the view type
     * @param viewHolder the created view holder
     * @return the view holder
     */
    fun onCreateVH(parent: ViewGroup, viewType: Int, viewHolder: S): S {
        // Add view holder as observer for item states
        addItemStateObserver(viewHolder)
        return viewHolder
    }

    /**
     * @param holder  the view holder
     * @param position the position
     */
    open fun onBindVH(holder: S, position: Int) {
        // When cached data is not used, the full load runs. Otherwise the holder only receives the
        // item stored at this position, when there is one.
        if (!useCachedDataOnLoading) {
            updateView(holder, position)
        } else {
            // The unchecked cast trusts that playlistData holds items of type U.
            val playlistItemData: U? = playlistData.findPlaylistItemByIndex(position) as U?
            if (playlistItemData != null) {
                holder.itemData = playlistItemData
            }
        }

        // Play the video on touch
        holder.videoThumbnailImage?.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                // Returning true for ACTION_DOWN is what lets this listener receive the matching
                // ACTION_UP, since Android stops sending a gesture to a touch listener that
                // declines its down event.
                true
            } else {
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    // The item is looked up again at tap time through the position captured at
                    // bind time. It is played only if it also implements PlayVideoParams.
                    val playlistItemData: U? = playlistData.findPlaylistItemByIndex(position) as U?
                    if (playlistItemData != null && playlistItemData is PlayVideoParams) {
                        videoFeaturesView?.playVideo(playlistItemData)
                    }
                }
                // Only the release is reported as consumed; moves and cancels return false.
                motionEvent.action == MotionEvent.ACTION_UP
            }
        }

        // Download the video on touch
        holder.downloadButton?.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val playlistItemData: U? = playlistData.findPlaylistItemByIndex(position) as U?
                if (playlistItemData != null) {
                    videoFeaturesView?.downloadVideo(playlistItemData)
                }
            }
            // Every touch event is consumed, and only ACTION_UP triggers the download. The same
            // pattern is used by the pause, resume and delete buttons below.
            true
        }

        // Pause the download on touch
        holder.pauseButton?.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val playlistItemData: U? = playlistData.findPlaylistItemByIndex(position) as U?
                if (playlistItemData != null) {
                    videoFeaturesView?.pauseVideoDownloadByUser(playlistItemData)
                }
            }
            true
        }

        // Resume the download on touch
        holder.resumeButton?.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val playlistItemData: U? = playlistData.findPlaylistItemByIndex(position) as U?
                if (playlistItemData != null) {
                    videoFeaturesView?.resumeVideoDownload(playlistItemData)
                }
            }
            true
        }

        // Delete the video on touch
        holder.deleteButton?.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                // The status text changes at once, before deleteVideo runs, so the row shows
                // feedback while the delete is in progress.
                holder.videoStatusText?.text = "Deleting video..."
                val playlistItemData: U? = playlistData.findPlaylistItemByIndex(position) as U?
                if (playlistItemData != null) {
                    videoFeaturesView?.deleteVideo(playlistItemData)
                }
            }
            true
        }
    }

    /**
     * @param holder  the view holder
     * @param position the position
     * @param payloads additional information contained in payload
     */
    fun onBindVH(holder: S, position: Int, payloads: List<Any>) {
        // An empty payload list means a full rebind, which includes attaching touch listeners. Any
        // payload, such as the download status sent by notifyVideoChanged, only redraws the row's
        // state.
        if (payloads.isEmpty()) {
            onBindVH(holder, position)
        } else {
            updateView(holder, position)
        }
    }

    /**
     * Set up
     */
    fun setupVideoFeatureAdapter() {
        // Both lists are replaced, not cleared, so any observers or loading items added before
        // this call are dropped.
        onLoadingDataItems = mutableListOf()
        itemStateObservers = mutableListOf()

        // When the settings do not opt in, the adapter is not linked to the view, and the later
        // updatePlaylist and remove calls also skip forwarding.
        if (videoFeaturesView?.downloadSettings?.useVideoFeaturesAdapter == true) {
            // Add as lifecycle observer to the video features view
            videoFeaturesView?.addVideoFeatureHandlerLifecycleObserver(this)

            // Set video features view to download content
            playlistData.let {
                videoFeaturesView?.addDownloadStatesObserver(this)
                // The adapter registers for download events before the playlist is handed to the
                // view.
                videoFeaturesView?.updatePlaylist(it as PlaylistData<PlaylistItemData>)
            }
        }
    }

    //===========================================//
    // SHOW INDIVIDUAL ELEMENTS OF VIEW HOLDER //
    //===========================================//

    // Update the view holder according to the state of the item
    fun onPlaylistItemDataStateChanged(videoFeaturesView: VideoFeatureView?, holder: S, playlistItemData: U) {
        // Items that do not allow offline playback get the online-only layout and skip all
        // download state.
        if (playlistItemData.isOfflinePlaybackAllowed) {
            val videoData: VideoData? = playlistItemData.videoData
            if (videoData?.hasOfflineData == true) {
                holder.estimatedSizeText?.visibility = View.VISIBLE
                // Integer division truncates the size. For example, 5,000,000 bytes shows as "4
                // MB". When there is no offline data, the size view's visibility is left as it
                // was.
                val sizeInMB: Long = playlistItemData.videoSize / MEGABYTE_IN_BYTES
                holder.estimatedSizeText?.text = "$sizeInMB MB"
            }

            // Paid and free items currently render the same way, because the paid variants
            // delegate to the free ones.
            if (playlistItemData.isPaidItem) {
                if (playlistItemData.isAlreadyDownloaded) {
                    showItemAlreadyDownloadedPaid(holder)
                } else {
                    showItemNotDownloadedPaid(holder)
                }
            } else {
                if (playlistItemData.isAlreadyDownloaded) {
                    showItemAlreadyDownloadedFree(holder)
                } else {
                    showItemNotDownloadedFree(holder)
                }
            }
            // This runs after the base layout above, so its visibility changes take priority over
            // the base ones.
            updateDownloadStatus(holder, playlistItemData)
        } else {
            showItemOnlineOnly(holder)
        }
        // Metadata and duration are drawn in every branch, including the online-only case.
        showItemMetadata(holder)
        showItemDownloadDuration(holder)
    }

    // Generate buttons for free items
    fun showItemAlreadyDownloadedFree(holder: S) {
        // Only delete remains visible, because the item is already stored locally.
        holder.videoLicenseText?.setText(R.string.press_to_save)
        holder.videoStatusText?.visibility = View.GONE
        holder.videoStatusText?.setText(R.string.video_download_clear_offline_copy)

        holder.rentButton?.visibility = View.GONE
        holder.buyButton?.visibility = View.GONE
        holder.downloadProgressBar?.visibility = View.GONE
        holder.downloadProgressText?.visibility = View.GONE
        holder.pauseButton?.visibility = View.GONE
        holder.resumeButton?.visibility = View.GONE
        holder.downloadButton?.visibility = View.GONE
        holder.deleteButton?.visibility = View.VISIBLE
    }

    // Generate buttons for paid items
    fun showItemAlreadyDownloadedPaid(holder: S) {
        // Delegates to the free layout; implementers can override this to differ.
        showItemAlreadyDownloadedFree(holder)
    }

    // Generate buttons for free items
    fun showItemNotDownloadedFree(holder: S) {
        holder.videoLicenseText?.setText(R.string.press_to_save)
        holder.videoStatusText?.visibility = View.GONE
        holder.downloadButton?.visibility = View.VISIBLE
        holder.rentButton?.visibility = View.GONE
        holder.buyButton?.visibility = View.GONE
        holder.deleteButton?.visibility = View.GONE
        holder.downloadProgressBar?.visibility = View.GONE
        holder.downloadProgressText?.visibility = View.GONE
        holder.pauseButton?.visibility = View.GONE
        holder.resumeButton?.visibility = View.GONE
    }

    // Generate buttons for paid items
    fun showItemNotDownloadedPaid(holder: S) {
        // Delegates to the free layout; implementers can override this to differ.
        showItemNotDownloadedFree(holder)
    }

    // Video cannot be downloaded or replayed
    fun showItemOnlineOnly(holder: S) {
        // INVISIBLE, unlike GONE, keeps the size text's space in the layout.
        holder.estimatedSizeText?.visibility = View.INVISIBLE
        holder.videoLicenseText?.visibility = View.GONE
        holder.videoStatusText?.setText(R.string.online_only)
        holder.videoStatusText?.visibility = View.VISIBLE
        holder.rentButton?.visibility = View.GONE
        holder.buyButton?.visibility = View.GONE
        holder.downloadButton?.visibility = View.GONE
        holder.deleteButton?.visibility = View.GONE
        holder.downloadProgressBar?.visibility = View.GONE
        holder.downloadProgressText?.visibility = View.GONE
        holder.pauseButton?.visibility = View.GONE
        holder.resumeButton?.visibility = View.GONE
    }

    // Generate download status information
    private fun updateDownloadStatus(viewHolder: S, playlistItemData: U) {
        val statusText: String = playlistItemData.downloadStatusMessage
        val progressValue = playlistItemData.downloadProgress

        // The first matching flag wins, so a pending download is never drawn as in progress. If no
        // flag matches, only the status text visibility changes.
        when {
            playlistItemData.isDownloadPending -> onDownloadItemPending(viewHolder)
            playlistItemData.isDownloading -> onDownloadItemProgress(viewHolder, statusText, progressValue)
            playlistItemData.isDownloadFinished -> onDownloadItemComplete(viewHolder, statusText, progressValue)
            playlistItemData.isDownloadPaused -> onDownloadItemPause(viewHolder, statusText, progressValue)
            playlistItemData.isDownloadDeleted -> onDownloadItemDelete(viewHolder)
            playlistItemData.isDownloadNotQueued -> onDownloadItemNotQueued(viewHolder)
        }
        // The status line is shown whatever branch ran, and also when none ran.
        viewHolder.videoStatusText?.visibility = View.VISIBLE
    }

    /**
     * While queued, no progress is drawn, but delete stays available.
     */
    override fun onDownloadItemPending(viewHolder: S) {
        viewHolder.videoStatusText?.setText(R.string.queueing_download)

        viewHolder.downloadButton?.visibility = View.GONE
        viewHolder.downloadProgressBar?.visibility = View.GONE
        viewHolder.downloadProgressText?.visibility = View.GONE
        viewHolder.pauseButton?.visibility = View.GONE
        viewHolder.resumeButton?.visibility = View.GONE
        viewHolder.deleteButton?.visibility = View.VISIBLE
    }

    /**
     * The download button is not touched here, so it keeps the visibility set by the base layout.
     */
    override fun onDownloadItemNotQueued(viewHolder: S) {
        viewHolder.videoStatusText?.setText(R.string.press_to_save)

        viewHolder.downloadProgressBar?.visibility = View.GONE
        viewHolder.downloadProgressText?.visibility = View.GONE
        viewHolder.pauseButton?.visibility = View.GONE
        viewHolder.resumeButton?.visibility = View.GONE
        viewHolder.deleteButton?.visibility = View.GONE
    }

    /**
     * @param status the message to be shown to the user
     * @param progress the percentage progress of the download
     * @param viewHolder used to update the progress message
     */
    override fun onDownloadItemProgress(viewHolder: S, status: String, progress: Double) {

        viewHolder.videoStatusText?.text = status

        viewHolder.downloadProgressBar?.visibility = View.VISIBLE
        // The bar truncates while the text rounds. For example, 42.6 gives a bar at 42 and the
        // text "43 %".
        viewHolder.downloadProgressBar?.progress = progress.toInt()
        viewHolder.downloadProgressText?.visibility = View.VISIBLE
        viewHolder.downloadProgressText?.text = progress.roundToInt().toString() + " %"

        viewHolder.downloadButton?.visibility = View.GONE
        viewHolder.pauseButton?.visibility = View.VISIBLE
        viewHolder.resumeButton?.visibility = View.GONE
        viewHolder.deleteButton?.visibility = View.VISIBLE
    }

    /**
     * @param status the message to be shown to the user
     * @param progress the percentage progress of the download
     * @param viewHolder used to update the progress message
     */
    override fun onDownloadItemPause(viewHolder: S, status: String, progress: Double) {

        viewHolder.videoStatusText?.text = status

        viewHolder.downloadProgressBar?.visibility = View.VISIBLE
        viewHolder.downloadProgressBar?.progress = progress.toInt()
        viewHolder.downloadProgressText?.visibility = View.VISIBLE
        viewHolder.downloadProgressText?.text = progress.roundToInt().toString() + " %"

        viewHolder.downloadButton?.visibility = View.GONE
        viewHolder.pauseButton?.visibility = View.GONE
        viewHolder.resumeButton?.visibility = View.VISIBLE
        viewHolder.deleteButton?.visibility = View.VISIBLE
    }

    /**
     * @param status the message to be shown to the user
     * @param progress the percentage progress of the download
     * @param viewHolder used to update the progress message
     */
    override fun onDownloadItemComplete(viewHolder: S, status: String, progress: Double) {
        viewHolder.videoStatusText?.text = status

        viewHolder.downloadProgressBar?.visibility = View.GONE
        // The values are still written while the views are hidden, so the views hold the final
        // progress if they are shown again.
        viewHolder.downloadProgressBar?.progress = progress.toInt()
        viewHolder.downloadProgressText?.visibility = View.GONE
        viewHolder.downloadProgressText?.text = progress.roundToInt().toString() + " %"

        viewHolder.downloadButton?.visibility = View.GONE
        viewHolder.pauseButton?.visibility = View.GONE
        viewHolder.resumeButton?.visibility = View.GONE
        viewHolder.deleteButton?.visibility = View.VISIBLE
    }

    /**
     * @param viewHolder the view holder of the deleted item
     */
    override fun onDownloadItemDelete(viewHolder: S) {

        // Notify observers that the item was removed
        onRemoveItemNotifyObservers(viewHolder.itemData)

        // Observers, including every registered holder, are told about the removal before this
        // row's controls are hidden.
        viewHolder.videoLicenseText?.visibility = View.GONE
        viewHolder.rentButton?.visibility = View.GONE
        viewHolder.buyButton?.visibility = View.GONE
        viewHolder.downloadButton?.visibility = View.GONE
        viewHolder.deleteButton?.visibility = View.GONE
        viewHolder.pauseButton?.visibility = View.GONE
        viewHolder.resumeButton?.visibility = View.GONE
    }

    /**
     * @param viewHolder used to update the status message
     */
    override fun onDownloadItemCheckingStatus(viewHolder: S) {
        // This is not part of the state dispatch in updateDownloadStatus, so it runs only when
        // called directly.
        viewHolder.videoStatusText?.setText(R.string.checking_download_status)
        viewHolder.videoStatusText?.visibility = View.VISIBLE
    }

    private fun onRemoveItemNotifyObservers(playlistItemData: U?) {
        // A null item notifies no one. Each observer receives the same item.
        for (itemStateObserver in itemStateObservers) {
            playlistItemData?.run {
                itemStateObserver.onRemoveItem(this)
            }
        }
    }

    override fun onDownloadItemRenewLicense(viewHolder: S) {
        // For override
    }


    //=======================//
    // PLAYLIST MANIPULATION //
    //=======================//

    override fun updatePlaylist(playlist: T?) {
        // The adapter's copy is fully replaced with the new playlist and then mirrored to the view
        // when the settings opt in.
        playlistData.run {
            removeAll()
            addAll(playlist)

            // Update video features view
            if (videoFeaturesView?.downloadSettings?.useVideoFeaturesAdapter == true) {
                videoFeaturesView?.updatePlaylist(playlist as PlaylistData<PlaylistItemData>)
            }
        }
    }

    /**
     * Stores the item through addItem, which is also the path used to refresh an existing entry. A
     * null item is passed to addItem but is not forwarded to the view.
     */
    override fun updatePlaylistItem(playlistItemData: U?) {
        playlistData.run {
            addItem(playlistItemData)

            // Update video features view
            if (videoFeaturesView?.downloadSettings?.useVideoFeaturesAdapter == true) {
                playlistItemData?.let { videoFeaturesView?.updatePlaylistItem(it) }
            }
        }
    }

    /**
     * Removes the playlist from the adapter and from the video features view
     */
    override fun removePlaylist(playlist: T?) {
        // Removes the given playlist's items from the adapter and, when the settings opt in, from
        // the view as well.
        playlistData.run {
            removeAll(playlist)

            if (videoFeaturesView?.downloadSettings?.useVideoFeaturesAdapter == true) {
                videoFeaturesView?.removePlaylist(playlist as PlaylistData<PlaylistItemData>)
            }
        }
    }

    /**
     * The item is removed locally even when null; only a non-null item is forwarded to the view.
     */
    override fun removePlaylistItem(playlistItemData: U?) {
        playlistData.run {
            removeItem(playlistItemData)

            if (videoFeaturesView?.downloadSettings?.useVideoFeaturesAdapter == true) {
                playlistItemData?.let { videoFeaturesView?.removePlaylistItem(it) }
            }
        }
    }

    //=======================//
    // PLAYLIST VIEW UPDATE //
    //=======================//

    fun updateView(holder: S, position: Int) {
        // When the settings do not opt in, the holder is left untouched, and no loading event is
        // raised.
        if (videoFeaturesView?.downloadSettings?.useVideoFeaturesAdapter == true) {
            val playlistItemData: U? = playlistData.findPlaylistItemByIndex(position) as U?
            if (playlistItemData != null) {
                // Update most up to date version of playlist item data
                val hasContainedVideoParams = holder.itemData != null
                // The holder always receives the latest stored item, even when it already held an
                // older one.
                holder.itemData = playlistItemData
                // The item is marked as loading before the asynchronous lookup, so observers see
                // the load start first.
                addLoadingDataItem(playlistItemData, hasContainedVideoParams)

                // Load the video of the item, then refresh the view holder and finish its loading state
                fun loadVideo(itemData: U, callback: (U, String?) -> Unit) {
                    // The local function fixes the holder and the view, so the callback below
                    // needs only the item.
                    holder.getVideo(videoFeaturesView, itemData, callback)
                }
                // The callback redraws from the item captured here and ignores the callback's own
                // arguments.
                loadVideo(playlistItemData) { _, _ ->
                    videoFeaturesView?.let {
                        onPlaylistItemDataStateChanged(it, holder, playlistItemData)
                    }
                    // Each finished load removes one occurrence of the item, which matches the
                    // single add made for it.
                    removeLoadingDataItem(playlistItemData, hasContainedVideoParams)
                }
            }
        }
    }

    /**
     * Just after the add, isLoadingDataItems is true, so the second flag sent here is always
     * false.
     */
    private fun addLoadingDataItem(playlistItemData: U, hasContainedVideoParams: Boolean) {
        onLoadingDataItems.add(playlistItemData)
        for (itemStateObserver in itemStateObservers) {
            itemStateObserver.onLoadingItemsChanged(
                false,
                !isLoadingDataItems,
                hasContainedVideoParams
            )
        }
    }

    /**
     * True while at least one updateView lookup has not yet called back.
     */
    val isLoadingDataItems: Boolean
        get() = onLoadingDataItems.size > 0

    /**
     * After the removal, the second flag becomes true only when this was the last loading item.
     */
    private fun removeLoadingDataItem(playlistItemData: U, hasContainedVideoParams: Boolean) {
        onLoadingDataItems.remove(playlistItemData)
        // Notify observers that the item has finished loading
        for (itemStateObserver in itemStateObservers) {
            itemStateObserver.onLoadingItemsChanged(
                true,
                !isLoadingDataItems,
                hasContainedVideoParams
            )
        }
    }

    /**
     * Shows the title and the thumbnail of the item
     * @param holder the view holder to update
     */
    fun showItemMetadata(holder: S) {
        // Reads from the holder's itemData, so updateView must assign it first.
        holder.videoTitleText?.text = holder.itemData?.name
        if (holder.videoThumbnailImage != null) {
            val imageUri: String? = holder.itemData?.imageUri?.toASCIIString()
            val imageProperties = ImageProperties.createImageProperties(imageUri)
            // A null bitmap falls back to the movie drawable. When no image properties can be
            // created, the thumbnail is not changed.
            imageProperties?.loadBitmap(true) { bitmap ->
                if (bitmap == null) {
                    holder.videoThumbnailImage?.setImageResource(R.drawable.movie)
                } else {
                    holder.videoThumbnailImage?.setImageBitmap(bitmap)
                }
            }
        }
    }

    fun showItemDownloadDuration(holder: S) {
        // A missing item or missing duration becomes -1, which the check below treats as having no
        // duration.
        val videoDuration: Int? = holder.itemData?.videoDuration ?: -1

        // Only positive durations are shown. A duration of zero or below clears the text and hides
        // the view.
        if (videoDuration!! > 0) {
            holder.videoDurationText?.text = millisecondsToString(videoDuration.toLong())
            holder.videoDurationText?.visibility = View.VISIBLE
        } else {
            holder.videoDurationText?.text = null
            holder.videoDurationText?.visibility = View.GONE
        }
    }

    fun selectItem(playlistItemData: U?, isSelected: Boolean) {
        // Update entry
        playlistItemData?.run {
            // The flag is set on the item before it is stored, so the stored copy carries the
            // selection.
            this.isSelected = isSelected
        }

        // Stores the item and, when the settings opt in, forwards it to the view. A null item
        // still reaches addItem.
        updatePlaylistItem(playlistItemData)
    }

    fun changeAllItemsSelectableState(isSelectable: Boolean) {
        // Each item that the playlist data changes is passed back through updatePlaylistItem, so
        // the view stays in step with the adapter.
        playlistData.changeAllItemsSelectedState(isSelectable) { playlistItemData ->
            updatePlaylistItem(playlistItemData)
        }
    }

}
