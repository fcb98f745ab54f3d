/*
 * Draws the download status part of a playlist item: its outer layout, its selection checkbox, its
 * progress bar and its status icon. Each is drawn from the item's VideoParams, a
 * DownloadLayoutStatusConfig chosen per kind of screen, and the network state reported by a
 * VideoFeaturesView. A holder first stores its views, config and view through
 * setupDownloadStatusLayout and its item through onBindDownloadStatusLayout.
 * updateDownloadStatusLayout then runs the five static functions of the outer companion over the
 * children of the status layout. Layout XML can call the same functions as data binding adapters,
 * and each kind of screen shares a single config instance.
 */
package uk.brinerix.template.videoFeatures

import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import androidx.databinding.BindingAdapter

import kotlin.math.roundToInt

import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.multiplayerview.videoFeaturesViews.adapters.VideoFeaturesAdapter
import uk.brinerix.template.R
import uk.brinerix.template.databinding.LayoutListItemDownloadStatusBinding
import uk.brinerix.template.extensions.contentsData
import uk.brinerix.template.models.appiumAccessibilityIDs.DownloadsAccessibilityIDs
import uk.brinerix.template.videoFeatures.downloads.DownloadsListAdapter

/**
 * Adds download status handling to the VideoFeaturesAdapter contract, with holders bound to the
 * ViewHolder declared below.
 */
interface AppVideoFeaturesAdapter<
        U : PlaylistItemData,
        T : PlaylistData<U>,
        S : AppVideoFeaturesAdapter.ViewHolder<U>,
        > : VideoFeaturesAdapter<U,T,S> {

    /**
     * Keeps the download state of one row in mutable properties, so setup, bind and update can be
     * called separately and in any order. Each update only uses whatever has been set by then.
     */
    interface ViewHolder<U : PlaylistItemData> : VideoFeaturesAdapter.ViewHolder<U> {

        /**
         * When this binding is set, the getters below read its fields. When it is null, they look
         * up the same ids under the holder's view, and they yield null when that view is null too.
         */
        var layoutListItemDownloadStatusBinding: LayoutListItemDownloadStatusBinding?

        var downloadsLayoutVideoFeaturesView: VideoFeaturesView?

        var downloadLayoutStatusConfig: DownloadLayoutStatusConfig?

        var videoParams: VideoParams?

        var downloadClickListener: View.OnClickListener?

        var downloadsAccessibilityIDs: DownloadsAccessibilityIDs?

        val downloadCheckbox: CheckBox?
            get() = layoutListItemDownloadStatusBinding?.selectItemCheckbox
                ?: view?.findViewById(R.id.select_item_checkbox)

        val downloadProgressbar: ProgressBar?
            get() = layoutListItemDownloadStatusBinding?.downloadProgressbar
                ?: view?.findViewById(R.id.download_progressbar)

        val downloadProgressbarLayout: ViewGroup?
            get() = layoutListItemDownloadStatusBinding?.downloadProgressbarLayout
                ?: view?.findViewById<ViewGroup>(R.id.download_progressbar_layout)

        val downloadStatusIcon: TextView?
            get() = layoutListItemDownloadStatusBinding?.downloadStatusIcon
                ?: view?.findViewById(R.id.download_status_icon)

        val downloadStatusLayout: ViewGroup?
            get() = layoutListItemDownloadStatusBinding?.downloadStatusLayout
                ?: view?.findViewById<ViewGroup>(R.id.download_status_layout)

        /**
         * Only stores the item and redraws nothing. The rows change on the next call to
         * updateDownloadStatusLayout, made directly or through onLoadingItemsChanged.
         */
        fun onBindDownloadStatusLayout(videoParams: VideoParams?) {
            this.videoParams = videoParams
        }

        /**
         * Redraws only when this item has finished loading and no item state update is running. In
         * every other case, including while updating, the rows keep what they last showed.
         */
        override fun onLoadingItemsChanged(
            hasFinishedLoadingItem: Boolean,
            hasFinishedLoadingItems: Boolean,
            isUpdatingPlaylistItemDataState: Boolean,
        ) {
            if (!isUpdatingPlaylistItemDataState
                && hasFinishedLoadingItem
            ) {
                updateDownloadStatusLayout()
            }
        }

        /**
         * Stores the binding, view, config, click listener and accessibility ids. It must run
         * before updateDownloadStatusLayout, which does nothing while the status layout or the
         * view is null.
         */
        fun setupDownloadStatusLayout(binding: LayoutListItemDownloadStatusBinding?,
                                      videoFeaturesView: VideoFeaturesView?,
                                      downloadLayoutStatusConfig: DownloadLayoutStatusConfig?,
                                      onClickListener: View.OnClickListener?,
                                      downloadsAccessibilityIDs: DownloadsAccessibilityIDs?) {
            this.layoutListItemDownloadStatusBinding = binding
            this.downloadsLayoutVideoFeaturesView = videoFeaturesView
            this.downloadLayoutStatusConfig = downloadLayoutStatusConfig
            this.downloadsAccessibilityIDs = downloadsAccessibilityIDs
            this.downloadClickListener = onClickListener
        }

        /**
         * Runs the five updates one after another, each with the same item, config and view. The
         * visibility of the outer layout is set first, and its child views are then updated inside
         * it.
         */
        fun updateDownloadStatusLayout() {
            // The children are looked up by id inside downloadStatusLayout rather than through the
            // binding getters, so they must sit under that layout.
            downloadStatusLayout?.let {
                downloadsLayoutVideoFeaturesView?.let { videoFeaturesView ->
                    updateDownloadsLayoutVisibility(it,
                        videoParams,
                        downloadLayoutStatusConfig,
                        videoFeaturesView)
                    updateSelectDownloadableItemCheckbox(it.findViewById(R.id.select_item_checkbox),
                        videoParams,
                        downloadLayoutStatusConfig,
                        videoFeaturesView)
                    updateProgressbarLayoutVisibility(it.findViewById(R.id.download_progressbar_layout),
                        videoParams,
                        downloadLayoutStatusConfig,
                        videoFeaturesView)
                    updateProgressbar(it.findViewById(R.id.download_progressbar),
                        videoParams,
                        downloadLayoutStatusConfig,
                        videoFeaturesView)
                    updateStatusIcon(it.findViewById(R.id.download_status_icon),
                        videoParams,
                        downloadLayoutStatusConfig,
                        videoFeaturesView)
                }
            }
        }
    }

    /**
     * Every icon field holds a string resource id that updateStatusIcon turns into text.
     * isSelectableItem is a var on instances that are shared through the lazy handlers below, so
     * changing it on one instance changes it for every holder that uses that instance.
     */
    data class DownloadLayoutStatusConfig(
        var isSelectableItem: Boolean,
        val alwaysHideProgressbar: Boolean,
        val hideProgressbarIfNotDownloading: Boolean,
        val onDownloadFinishedStatusIcon: Int,
        val onDownloadingStatusIcon: Int,
        val onDownloadPausedStatusIcon: Int,
        val onDownloadQueuedStatusIcon: Int,
        val onDownloadNotQueuedStatusIcon: Int,
        val onDownloadErrorStatusIcon: Int,
        val onDownloadUnknownStatusIcon: Int,
        val onWaitingRenewLicense: Int,
    ) {
        companion object {

            /**
             * Each handler is built on first use and then shared by every caller for the life of
             * the process. By default, lazy synchronizes its first initialisation. The getters
             * take other JVM names than the functions below that return them.
             */
            @get:JvmName("downloadListSingleItemAssetLayoutStatusHandlerLazy")
            private val downloadListSingleItemAssetLayoutStatusHandler by lazy {
                createDownloadListSingleItemAssetLayoutStatusHandler()
            }

            @get:JvmName("downloadListSingleItemCollectionLayoutStatusHandlerLazy")
            private val downloadListSingleItemCollectionLayoutStatusHandler by lazy {
                createDownloadListSingleItemCollectionLayoutStatusHandler()
            }

            @get:JvmName("downloadListGroupItemAssetLayoutStatusHandlerLazy")
            private val downloadListGroupItemAssetLayoutStatusHandler by lazy {
                createDownloadListGroupItemAssetLayoutStatusHandler()
            }

            @get:JvmName("detailsDownloadLayoutStatusHandlerLazy")
            private val detailsDownloadLayoutStatusHandler by lazy {
                createDetailsDownloadLayoutStatusHandler()
            }

            /**
             * Returns a shared config for the three downloads list holder types, and null for any
             * other BaseViewHolder subtype. A null config makes every update function return
             * without changing its view.
             */
            fun getDownloadListLayoutStatusHandler(viewHolder: DownloadsListAdapter.BaseViewHolder) =
                when (viewHolder) {
                    is DownloadsListAdapter.SingleItemAssetViewHolder -> getDownloadListSingleItemAssetLayoutStatusHandler()
                    is DownloadsListAdapter.SingleItemCollectionViewHolder -> getDownloadListSingleItemCollectionLayoutStatusHandler()
                    is DownloadsListAdapter.GroupItemAssetViewHolder -> getDownloadListGroupItemAssetLayoutStatusHandler()
                    else -> null
                }

            private fun getDownloadListSingleItemAssetLayoutStatusHandler() =
                downloadListSingleItemAssetLayoutStatusHandler

            private fun getDownloadListSingleItemCollectionLayoutStatusHandler() =
                downloadListSingleItemCollectionLayoutStatusHandler

            private fun getDownloadListGroupItemAssetLayoutStatusHandler() =
                downloadListGroupItemAssetLayoutStatusHandler

            fun getDetailsDownloadLayoutStatusHandler() =
                detailsDownloadLayoutStatusHandler

            /**
             * Rows of single assets (movies, episodes) in the downloads list: selectable, with the
             * progress bar while downloading.
             */
            private fun createDownloadListSingleItemAssetLayoutStatusHandler() =
                createDownloadLayoutStatusConfig(isSelectableItem = true, alwaysHideProgressbar = false)

            /**
             * Rows of a whole series in the downloads list: selectable, without a progress bar of
             * their own.
             */
            private fun createDownloadListSingleItemCollectionLayoutStatusHandler() =
                createDownloadLayoutStatusConfig(isSelectableItem = true, alwaysHideProgressbar = true)

            /**
             * Rows of the episodes of a season group in the downloads list.
             */
            private fun createDownloadListGroupItemAssetLayoutStatusHandler() =
                createDownloadLayoutStatusConfig(isSelectableItem = true, alwaysHideProgressbar = false)

            /**
             * The download button of the details screens: never selectable.
             */
            private fun createDetailsDownloadLayoutStatusHandler() =
                createDownloadLayoutStatusConfig(isSelectableItem = false, alwaysHideProgressbar = false)

            /**
             * One status icon for each state: done, downloading, paused, queued (or waiting for its
             * licence), not queued, failed and unknown.
             */
            private fun createDownloadLayoutStatusConfig(isSelectableItem: Boolean, alwaysHideProgressbar: Boolean) =
                DownloadLayoutStatusConfig(
                    isSelectableItem = isSelectableItem,
                    alwaysHideProgressbar = alwaysHideProgressbar,
                    hideProgressbarIfNotDownloading = true,
                    onDownloadFinishedStatusIcon = R.string.fa_check,
                    onDownloadingStatusIcon = R.string.fa_download,
                    onDownloadPausedStatusIcon = R.string.fa_pause,
                    onDownloadQueuedStatusIcon = R.string.fa_clock_o,
                    onDownloadNotQueuedStatusIcon = R.string.fa_download,
                    onDownloadErrorStatusIcon = R.string.fa_warning,
                    onDownloadUnknownStatusIcon = R.string.fa_question,
                    onWaitingRenewLicense = R.string.fa_clock_o,
                )
        }
    }

    /**
     * Data binding calls these functions from layout XML, and the holders call them directly.
     * requireAll is left at its default, so data binding uses an adapter only when all three
     * attributes are set.
     */
    companion object {

        @JvmStatic
        @BindingAdapter("updateDownloadsLayoutVisibility",
            "setDownloadLayoutStatusHandler",
            "setVideoFeaturesView")
        fun updateDownloadsLayoutVisibility(layout: ViewGroup,
                                            videoParams: VideoParams?,
                                            downloadLayoutStatusConfig: DownloadLayoutStatusConfig?,
                                            videoFeaturesView: VideoFeaturesView?) {
            // Returning early leaves whatever visibility the view already had. A recycled view
            // therefore keeps its last state until both values are present.
            if (videoParams == null || downloadLayoutStatusConfig == null) {
                return
            }
            // A missing contents data object, or one whose check is not true, hides the whole
            // status layout.
            val isUserDownloadsEnabled = videoParams.contentsData?.isUserDownloadsEnabled() == true
            layout.visibility = if (isUserDownloadsEnabled) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        @JvmStatic
        @BindingAdapter("updateSelectDownloadableItemCheckbox",
            "setDownloadLayoutStatusHandler",
            "setVideoFeaturesView")
        fun updateSelectDownloadableItemCheckbox(checkbox: CheckBox,
                                                 videoParams: VideoParams?,
                                                 downloadLayoutStatusConfig: DownloadLayoutStatusConfig?,
                                                 videoFeaturesView: VideoFeaturesView?) {
            if (videoParams == null || downloadLayoutStatusConfig == null) {
                return
            }
            // Shows the checkbox only when both the config and the item allow selection.
            // updateStatusIcon uses the same condition to hide the icon, so at most one of the two
            // is visible.
            checkbox.visibility = if (downloadLayoutStatusConfig.isSelectableItem
                && videoParams.isSelectable
            ) {
                View.VISIBLE
            } else View.GONE
            // The checked state is set even while the box is hidden, so it is already correct when
            // the box reappears.
            checkbox.isChecked = videoParams.isSelected
        }

        @JvmStatic
        @BindingAdapter("updateProgressbarLayoutVisibility",
            "setDownloadLayoutStatusHandler",
            "setVideoFeaturesView")
        fun updateProgressbarLayoutVisibility(layout: ViewGroup,
                                              videoParams: VideoParams?,
                                              downloadLayoutStatusConfig: DownloadLayoutStatusConfig?,
                                              videoFeaturesView: VideoFeaturesView?) {
            if (videoParams == null || downloadLayoutStatusConfig == null) {
                return
            }
            // A null view counts as no network here.
            val isNetworkAvailableToDownload = videoFeaturesView?.isNetworkAvailableToDownloads() == true
            // In boolean terms, (net && !downloading || !net) is the same as (!net ||
            // !downloading). With hideProgressbarIfNotDownloading true, as in every config built
            // above, the bar shows only when alwaysHide is false, the network is up, the item is
            // downloading and it is not selectable. For example, with the network down and a
            // download running, the bar is hidden.
            layout.visibility = if (downloadLayoutStatusConfig.alwaysHideProgressbar
                || (isNetworkAvailableToDownload && !videoParams.isDownloading
                        || !isNetworkAvailableToDownload) && downloadLayoutStatusConfig.hideProgressbarIfNotDownloading
                || videoParams.isSelectable
            ) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        @JvmStatic
        @BindingAdapter("updateStatusIcon",
            "setDownloadLayoutStatusHandler",
            "setVideoFeaturesView")
        fun updateStatusIcon(statusIcon: TextView,
                             videoParams: VideoParams?,
                             downloadLayoutStatusConfig: DownloadLayoutStatusConfig?,
                             videoFeaturesView: VideoFeaturesView?) {
            if (videoParams == null || downloadLayoutStatusConfig == null) {
                return
            }
            // The branches are tested top to bottom and the first match wins. For example, an item
            // that is finished and also waiting to download shows the queued icon.
            val resourceStatusId = when {
                // The cast to DownloadView? throws when the view is not null and is not a
                // DownloadView, so any non-null view passed here must be one.
                videoParams.isDownloadExpired(videoFeaturesView as DownloadView?)
                        && videoParams.isWaitingToRenewLicense
                    -> downloadLayoutStatusConfig.onWaitingRenewLicense

                // When the view reports no network, an error shows as paused if the download had
                // progressed and as queued if it had not. With the network up, or with a null
                // view, the error icon is shown.
                videoParams.isDownloadError
                    -> {
                        if (videoFeaturesView?.isNetworkAvailableToDownloads() == false) {
                            if (videoParams.isDownloadInProgress) {
                                downloadLayoutStatusConfig.onDownloadPausedStatusIcon
                            } else {
                                downloadLayoutStatusConfig.onDownloadQueuedStatusIcon
                            }
                        } else {
                            downloadLayoutStatusConfig.onDownloadErrorStatusIcon
                        }
                    }

                // A download that is waiting is shown as queued.
                videoParams.isWaitingToDownload
                    -> downloadLayoutStatusConfig.onDownloadQueuedStatusIcon

                videoParams.isDownloadFinished
                    -> downloadLayoutStatusConfig.onDownloadFinishedStatusIcon

                // When a download is running but the network is down or the view is null, this
                // branch is skipped. The item then falls through to the pending, paused or
                // not-queued checks, and to the unknown icon if none matches.
                videoParams.isDownloading && videoFeaturesView?.isNetworkAvailableToDownloads() == true
                    -> downloadLayoutStatusConfig.onDownloadingStatusIcon

                videoParams.isDownloadPending
                    -> downloadLayoutStatusConfig.onDownloadQueuedStatusIcon

                videoParams.isDownloadPaused
                    -> {
                        // A pause made by the user always shows the pause icon. A null view also
                        // takes this else branch, because null == false is not true.
                        if (!videoParams.isUserPaused
                            && videoFeaturesView?.isNetworkAvailableToDownloads() == false
                        ) {
                            // not paused by the user and no network: show queued
                            // unless the download is already in progress
                            if (videoParams.isDownloadInProgress) {
                                downloadLayoutStatusConfig.onDownloadPausedStatusIcon
                            } else {
                                downloadLayoutStatusConfig.onDownloadQueuedStatusIcon
                            }
                        } else {
                            downloadLayoutStatusConfig.onDownloadPausedStatusIcon
                        }
                    }

                videoParams.isDownloadNotQueued
                    -> downloadLayoutStatusConfig.onDownloadNotQueuedStatusIcon

                else -> {
                    downloadLayoutStatusConfig.onDownloadUnknownStatusIcon
                }
            }
            // The string is parsed as HTML before it is set, so any markup or entities in the
            // resource are turned into rendered text.
            statusIcon.setText(Html.fromHtml(statusIcon.context.resources.getString(resourceStatusId)))
            // The icon takes the checkbox's place: it is hidden exactly when the checkbox is
            // shown.
            statusIcon.visibility = if (downloadLayoutStatusConfig.isSelectableItem
                && videoParams.isSelectable
            ) {
                View.GONE
            } else View.VISIBLE
        }

        @JvmStatic
        @BindingAdapter("updateProgressbar",
            "setDownloadLayoutStatusHandler",
            "setVideoFeaturesView")
        fun updateProgressbar(progressBar: ProgressBar,
                              videoParams: VideoParams?,
                              downloadLayoutStatusConfig: DownloadLayoutStatusConfig?,
                              videoFeaturesView: VideoFeaturesView?) {
            if (videoParams == null || downloadLayoutStatusConfig == null) {
                return
            }
            // Progress is shown only while downloading with a known network. In every other case
            // the bar is reset to 0, so a reused view shows no stale value.
            val progress = if (videoParams.isDownloading
                && videoFeaturesView?.isNetworkAvailableToDownloads() == true
            ) {
                // roundToInt rounds to the nearest whole number and sends halves upward, so 42.5
                // becomes 43 and 42.4 becomes 42.
                videoParams.downloadProgress.roundToInt()
            } else {
                0
            }
            progressBar.progress = progress
        }
    }
}
