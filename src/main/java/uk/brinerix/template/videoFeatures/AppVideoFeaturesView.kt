/*
 * Default behaviour for screens that list downloaded videos. It sets up a downloads RecyclerView
 * with a DownloadsListAdapter and turns row taps and popup-menu choices into play, pause, resume,
 * retry, delete and license-renewal calls. It also gates playback behind a parental PIN check.
 * Implementers hold the shared state: the chosen item and list, one PopupWindow reused for every
 * dialog, the error-popup flag and a loading flag. Every onDownload* callback ends in
 * handleDownloadStateChange. showDownloadsPopupMenu must run before onMenuItemClick, because it
 * stores the item and list that the menu acts on.
 */
package uk.brinerix.template.videoFeatures

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.PopupWindow
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.utils.extensions.iterate
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.multiplayerview.videoFeaturesViews.adapters.VideoFeaturesAdapter
import uk.brinerix.template.R
import uk.brinerix.template.extensions.contentsData
import uk.brinerix.template.extensions.getUserDownloadsEnabledItems
import uk.brinerix.template.extensions.loadString
import uk.brinerix.template.extensions.showToast
import uk.brinerix.template.models.appiumAccessibilityIDs.ParentalControlPopupAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlaybackPinParentalControlAccessibilityIDs
import uk.brinerix.template.models.dto.AgeRating
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.videoFeatures.downloads.DownloadsCollectionViewType
import uk.brinerix.template.videoFeatures.downloads.DownloadsListAdapter
import uk.brinerix.template.widgets.widgets.decorators.VerticalListItemDecorator

interface AppVideoFeaturesView : PopupUtils.DownloadPopupCallbacks, VideoFeaturesView, PopupMenu.OnMenuItemClickListener {
    /**
     * A getter with no backing field, so BasePresenter.getInstance() is called again on every
     * access rather than cached.
     */
    private val presenter: BasePresenter get() = BasePresenter.getInstance()

    var itemSelected: PlaylistItemData?
    var recyclerViewSelected: RecyclerView?
    var mPopupWindow: PopupWindow
    /**
     * Armed by downloadAllVideos and handleDownloadButtonClick, and cleared as soon as
     * handleDownloadStateChange shows an error popup. A burst of failing callbacks therefore
     * yields one popup until the flag is armed again.
     */
    var showDownloadErrorPopup: Boolean
    /**
     * True only while renewLicenseFromRecyclerView waits for its renewal callback.
     */
    var isLoading: Boolean

    /** Handle Downloads UI **/
    fun changeSelectableModeClickState(recyclerView: RecyclerView?, selectableMode: Boolean) {
        // Only a DownloadsListAdapter has a selection mode. A null list, a list without an adapter
        // or a list with another adapter type is ignored.
        if (recyclerView?.adapter != null && recyclerView.adapter is DownloadsListAdapter) {
            (recyclerView.adapter as DownloadsListAdapter).changeSelectableModeClickState(selectableMode)
        }
    }

    /**
     * If a popup is already showing, nothing happens and onResult is never called.
     */
    fun deleteSelectedItems(recyclerView: RecyclerView?, onResult: (Boolean) -> Unit) {
        if (!mPopupWindow.isShowing) {
            mPopupWindow = PopupUtils.displayDownloadDeletePopup(
                viewContext,
                null,
                PopupUtils.DeletePopupType.COLLECTION
            ) {
                // Runs only after the user confirms the COLLECTION delete popup. Each selected
                // item is removed from its visible row and from storage. When that delete reports
                // failure, deleteVideo is tried again with its result ignored.
                iterate(getAllSelectedItems(recyclerView), { _, item ->
                    deleteVideoFromRecyclerView(recyclerView, item) { success ->
                        if (!success) {
                            deleteVideo(item) {}
                        }
                    }
                }, {
                    // The last lambda given to iterate posts onResult(true) after 2000 ms. The
                    // value is true whatever the individual deletes reported.
                    Handler().postDelayed({
                        onResult(true)
                    }, 2000)
                })
            }
        }
    }

    /**
     * Runs the base delete and then removes any bookmark stored under the item's id.
     */
    override fun deleteVideo(playlistItemData: PlaylistItemData) {
        super<VideoFeaturesView>.deleteVideo(playlistItemData)
        deleteVideoBookmark(playlistItemData)
    }

    /**
     * Same as the single-argument overload, but forwards onResult to the base delete. The bookmark
     * removal runs right after the base call starts, not from inside onResult.
     */
    override fun deleteVideo(playlistItemData: PlaylistItemData, onResult: (Boolean) -> Unit) {
        super<VideoFeaturesView>.deleteVideo(playlistItemData, onResult)
        deleteVideoBookmark(playlistItemData)
    }

    /**
     * Visible rows are updated first so the list reacts at once; the stored download is deleted
     * afterwards. A null item updates no row and deletes nothing, and onResult is not called.
     */
    fun deleteVideoFromRecyclerView(recyclerView: RecyclerView?, playlistItemData: PlaylistItemData?, onResult: (Boolean) -> Unit) {
        findViewHolderOnDownloadsList(recyclerView, playlistItemData) {
            it.deleteItem(playlistItemData)
        }

        playlistItemData?.let { deleteVideo(it, onResult) }
    }

    /**
     * Stores the error-popup flag, then downloads only the items that getUserDownloadsEnabledItems
     * keeps. They are rewrapped in a new PlaylistData under the original playlist id. When the
     * user is not logged in, a login toast is shown and onResult is not called.
     */
    fun <T : PlaylistItemData> downloadAllVideos(
        playlistData: PlaylistData<T>,
        showDownloadErrorPopup: Boolean,
        onResult: (Boolean) -> Unit
    ) {
        this.showDownloadErrorPopup = showDownloadErrorPopup

        if(presenter.isUserLoggedIn()) {
            with(
                PlaylistData.createPlaylistData(
                    playlistData.getPlaylistItemId(),
                    playlistData.getUserDownloadsEnabledItems()
                )
            ) {
                // Inside this with block, this is the filtered playlist, not the view.
                requestDownloadPermissions(this) { granted ->
                    if (granted) {
                        // Calls the three-argument downloadAllVideos of VideoFeaturesView with the
                        // filtered playlist and an empty progress lambda.
                        downloadAllVideos(this, {}, onResult)
                    } else {
                        onResult(false)
                    }
                }
            }
        } else {
            viewContext?.showToast(presenter.loadString(viewContext?.getString(R.string.login_required_key)))
        }
    }

    /**
     * getPlaylistItemIndexOf returns a list, so an item shown at several positions reaches
     * onFindViewHolder once per position. Positions without an attached view holder, such as rows
     * scrolled off screen, are skipped.
     */
    fun findViewHolderOnDownloadsList(
        recyclerView: RecyclerView?,
        playlistItemData: PlaylistItemData?,
        onFindViewHolder: (DownloadsListAdapter.BaseViewHolder) -> Unit
    ) {
        if (recyclerView?.adapter == null || recyclerView.adapter is DownloadsListAdapter) {
            (recyclerView?.adapter as? DownloadsListAdapter)?.playlistData
                ?.getPlaylistItemIndexOf(playlistItemData)
                ?.mapNotNull { recyclerView.findViewHolderForAdapterPosition(it) as? DownloadsListAdapter.BaseViewHolder }
                ?.forEach(onFindViewHolder)
        }
    }

    /**
     * Returns an empty list when the RecyclerView is null, has no adapter or holds another adapter
     * type.
     */
    fun getAllPlaylistItems(recyclerView: RecyclerView?): List<PlaylistItemData> {
        return if (recyclerView?.adapter == null || recyclerView.adapter is DownloadsListAdapter) {
            (recyclerView?.adapter as? DownloadsListAdapter)?.playlistData?.fetchAllPlaylistItemsFromAllPlaylists()
                ?: ArrayList()
        } else ArrayList()
    }

    /**
     * Returns the rows marked in selection mode across all playlists, or an empty list in the same
     * cases as getAllPlaylistItems.
     */
    fun getAllSelectedItems(recyclerView: RecyclerView?): List<PlaylistItemData> {
        return if (recyclerView?.adapter == null || recyclerView.adapter is DownloadsListAdapter) {
            (recyclerView?.adapter as? DownloadsListAdapter)?.playlistData?.fetchAllSelectedItemsFromAllPlaylists()
                ?: ArrayList()
        } else ArrayList()
    }

    /**
     * Items already waiting to download ignore the tap.
     */
    fun handleDownloadButtonClick(contents: Contents) {
        if (contents.isWaitingToDownload) return

        // Read before the status refresh, so the branch below follows the state at the moment of
        // the click.
        val isDownloadError = contents.isDownloadError
        // Error popups are armed only when the content was not already queued.
        showDownloadErrorPopup = contents.isDownloadNotQueued

        // After the status refresh, an errored download is retried. Any other state goes through
        // permissions to the download popup.
        contents.getVideoDownloadStatus(this) {
            if (isDownloadError) {
                retryVideoDownload(contents) {}
            } else {
                requestPermissionsAndShowPopup(contents)
            }
        }
    }

    fun playVideoOffline(contents: Contents) {
        playVideoOffline(contents) {}
    }

    /**
     * Refreshes the download status first. Then it plays from position 0 when the file is finished
     * and its license has not expired; otherwise onResourceUnavailable runs. If
     * createPlayVideoParams returns null, nothing plays and the callback is not called.
     */
    fun playVideoOffline(contents: Contents, onResourceUnavailable: () -> Unit) {
        contents.getVideoDownloadStatus(this) {
            if (contents.isDownloadFinished && !contents.isDownloadExpired(this)) {
                contents.createPlayVideoParams(0L)?.let { params -> playVideo(params) }
            } else {
                onResourceUnavailable()
            }
        }
    }

    /**
     * callback(true, null) lets playback go ahead without a PIN. A PIN is asked for only when
     * parental controls are active and the setting id is not 0. Content that reaches the dialog
     * gets its result from the presenter's PIN check, or false when the popup is dismissed.
     */
    fun requestParentalControlPin(
        playlistItemData: PlaylistItemData?,
        callback: (success: Boolean, pin: String?) -> Unit
    ) {
        // For a PlaylistData, the ratings of every child item are merged. Children without
        // contents data add nothing.
        val allRatings = mutableListOf<AgeRating>()

        // Extract parental ratings from content
        when (playlistItemData) {
            is PlaylistData<*> -> allRatings.addAll(playlistItemData.getPlaylistItemDataList().mapNotNull { it?.contentsData?.getAgeRating() }.flatten())
            else -> allRatings.addAll(playlistItemData?.contentsData?.getAgeRating() ?: ArrayList())
        }

        // Evaluate parental rating data
        if (presenter.hasParentalControlsActive() && presenter.userInfo.getParentalControls().getSetting().getId() != 0) {
            // Example: with a setting of country GB at level 12, a GB rating of 12 passes and GB
            // 15 alone does not. An empty rating list also counts as not passing, because none()
            // of an empty list is true.
            val parentalSettings = presenter.userInfo.getParentalControls().getSetting()
            val context = viewContext

            with(allRatings.none { it.getCountryCode() == parentalSettings.getCountryCode() && it.getLevel() <= parentalSettings.getLevel() }) {
                // A PIN already entered this session lets playback through. If another popup is
                // showing, no dialog opens and callback is not called.
                if (this && !AppUtils.hasInsertedParentalPin()) {
                    if (!mPopupWindow.isShowing) {
                        mPopupWindow = PopupUtils.displayInsertPinPopup(
                            viewActivity,
                            context?.loadString(presenter, R.string.insert_pin_key),
                            context?.loadString(presenter, R.string.pin_key),
                            context?.loadString(presenter, R.string.confirm),
                            context?.loadString(presenter, R.string.cancel),
                            context?.loadString(presenter, R.string.pin_length_wrong_key),
                            object : PopupUtils.ParentalPinPopupCallbacks {
                                override fun onPinInserted(pin: String) {
                                    // The presenter validates the PIN and reports success and the
                                    // PIN through callback.
                                    presenter.checkBaseParentalPin(pin, callback)
                                }

                                override fun onPopupDismiss() {
                                    callback(false, null)
                                }
                            },
                            ParentalControlPopupAccessibilityIDs.createAccessibilityIDs(
                                PlaybackPinParentalControlAccessibilityIDs.createAccessibilityIDs(context)
                            )
                        )
                    }
                } else callback(true, null)
            }
        } else callback(true, null)
    }

    /**
     * A denied permission ends silently. A logged-out user gets the login toast instead of a
     * permission request.
     */
    fun requestPermissionsAndShowPopup(content: Contents) {
        if (presenter.isUserLoggedIn()) {
            requestDownloadPermissions(content) { granted ->
                if (granted) {
                    showPopupDownload(content)
                }
            }
        } else {
            viewContext?.showToast(presenter.loadString(viewContext?.getString(R.string.login_required_key)))
        }
    }

    /**
     * Safe to call repeatedly. The layout manager and the spacing decoration are added only when
     * absent, so spacing is never stacked. The first call with data creates the adapter; later
     * calls swap its playlist and redraw every row.
     */
    fun setDownloadsAdapter(
        recyclerView: RecyclerView?, playlistData: PlaylistData<PlaylistItemData>?, viewType: DownloadsCollectionViewType,
        listHeight: Int, itemHeight: Int, itemSpacing: Int, verticalSpacing: Int, horizontalSpacing: Int,
        itemStateObserver: VideoFeaturesAdapter.ItemStateObserver<PlaylistItemData>?,
    ) {
        recyclerView?.apply {
            if (layoutManager == null) {
                layoutManager = LinearLayoutManager(viewContext, LinearLayoutManager.VERTICAL, false)
            }

            // Every spacing value is given in dp and converted to pixels here. The vertical and
            // horizontal spacings are each passed twice, once for each side.
            if (itemDecorationCount == 0) {
                addItemDecoration(
                    VerticalListItemDecorator(
                        AppUtils.convertDpToPixel(itemSpacing, viewContext),
                        AppUtils.convertDpToPixel(verticalSpacing, viewContext),
                        AppUtils.convertDpToPixel(verticalSpacing, viewContext),
                        AppUtils.convertDpToPixel(horizontalSpacing, viewContext),
                        AppUtils.convertDpToPixel(horizontalSpacing, viewContext)
                    )
                )
            }

            // Disable item change animations
            (itemAnimator as SimpleItemAnimator?)?.supportsChangeAnimations = false

            // Add a new or update adapter
            when {
                // With no adapter and a null playlistData, the list is left empty.
                adapter == null && playlistData != null -> adapter = DownloadsListAdapter(
                    playlistData,
                    this@AppVideoFeaturesView,
                    viewType,
                    itemHeight,
                    itemWidth = RecyclerView.LayoutParams.MATCH_PARENT,
                    viewItemStateObserver = object : VideoFeaturesAdapter.ItemStateObserver<PlaylistItemData> {
                        override fun onRemoveItem(playlistItemData: PlaylistItemData) {
                            itemStateObserver?.onRemoveItem(playlistItemData)
                        }

                        override fun onLoadingItemsChanged(hasFinishedLoadingItem: Boolean, hasFinishedLoadingItems: Boolean, isUpdatingPlaylistItemDataState: Boolean) {
                            itemStateObserver?.onLoadingItemsChanged(hasFinishedLoadingItem, hasFinishedLoadingItems, isUpdatingPlaylistItemDataState)
                        }
                    },
                    onItemClicked = { anchorView, action, item ->
                        onDownloadsListItemClicked(this, anchorView, action, item)
                    }
                )

                // An adapter of another type is left untouched.
                adapter is DownloadsListAdapter -> (adapter as DownloadsListAdapter).run {
                    updatePlaylist(playlistData)
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * A tap on a row of a downloads list: a finished download plays, the status opens the row's
     * options, and in selection mode the row is selected or unselected. Opening a collection is
     * left to the screen that shows the list.
     */
    fun onDownloadsListItemClicked(recyclerView: RecyclerView, view: View, action: DownloadsListAdapter.ItemClickAction, playlistItemData: PlaylistItemData?) {
        playlistItemData ?: return
        when (action) {
            DownloadsListAdapter.ItemClickAction.PLAY ->
                if (playlistItemData.isDownloadFinished && !playlistItemData.isDownloadExpired(this)) {
                    playlistItemData.createPlayVideoParams(0L)?.let { playVideo(it) }
                }
            DownloadsListAdapter.ItemClickAction.OPTIONS -> showDownloadsPopupMenu(recyclerView, playlistItemData, view)
            DownloadsListAdapter.ItemClickAction.SELECT -> onSelectItem(playlistItemData)
            DownloadsListAdapter.ItemClickAction.UNSELECT -> onUnSelectItem(playlistItemData)
            // Deliberately empty here; the screen that shows the list handles it.
            DownloadsListAdapter.ItemClickAction.SHOW_COLLECTION_ITEMS -> {}
        }
    }

    fun showDownloadsPopupMenu(recyclerView: RecyclerView, playlistItemData: PlaylistItemData, anchorView: View) {
        // With no context, no menu appears and the selection is not stored.
        viewContext?.let {
            // Stored for onMenuItemClick, which receives only the MenuItem.
            recyclerViewSelected = recyclerView
            itemSelected = playlistItemData

            PopupMenu(it, anchorView).apply {
                setOnMenuItemClickListener(this@AppVideoFeaturesView)
                inflate(R.menu.download_popup_menu)
                menu.apply {
                    findItem(R.id.play_download).apply {
                        // Play is offered only for a finished download whose license has not
                        // expired.
                        isVisible = playlistItemData.isDownloadFinished && !playlistItemData.isDownloadExpired(this@AppVideoFeaturesView)
                        title = presenter.loadString(recyclerView.context.getString(R.string.download_options_play))
                    }

                    findItem(R.id.retry_download).apply {
                        isVisible = playlistItemData.isDownloadError && isNetworkAvailableToDownloads()
                        title = presenter.loadString(recyclerView.context.getString(R.string.download_options_retry))
                    }

                    findItem(R.id.resume_download).apply {
                        // Resume is offered only for a user-paused, error-free item on a network
                        // allowed for downloads.
                        isVisible = playlistItemData.isUserPaused && !playlistItemData.isDownloadError && isNetworkAvailableToDownloads()
                        title = presenter.loadString(recyclerView.context.getString(R.string.download_options_resume))
                    }

                    findItem(R.id.pause_download).apply {
                        isVisible = playlistItemData.isDownloading
                        title = presenter.loadString(recyclerView.context.getString(R.string.download_options_pause))
                    }

                    findItem(R.id.delete_download).apply {
                        // Delete is offered in every state.
                        isVisible = true
                        title = presenter.loadString(recyclerView.context.getString(R.string.download_options_delete))
                    }

                    findItem(R.id.renew_download).apply {
                        // Renew needs an allowed network and an expired license, and is hidden
                        // while a renewal is already pending.
                        isVisible = isNetworkAvailableToDownloads() &&
                                playlistItemData.isDownloadExpired(this@AppVideoFeaturesView) &&
                                !playlistItemData.isWaitingToRenewLicense
                        title = presenter.loadString(recyclerView.context.getString(R.string.download_options_renew))
                    }
                }

                show()
            }
        }
    }

    fun showPopupDownload(playlistItemData: PlaylistItemData) {
        // Refreshes the status before showing the popup, and passes this both as the view and as
        // the popup callbacks.
        playlistItemData.getVideoDownloadStatus(this) {
            if (!mPopupWindow.isShowing) {
                mPopupWindow = PopupUtils.showPopupDownload(this, this, presenter, playlistItemData)
            }
        }
    }

    override fun onStartDownload(playlistItemData: PlaylistItemData) {
        // The download state is refreshed only on success; failures are left to the download
        // callbacks.
        val callback: (Boolean) -> Unit = { success ->
            if (success) {
                handleDownloadStateChange(playlistItemData)
            }
        }
        when {
            // A null item does nothing. A paused item resumes instead of restarting; a new one
            // downloads through the downloads handler (only on a network that the download rules
            // allow), and the state is refreshed only on success.
            playlistItemData == null -> return
            playlistItemData.isDownloadPaused -> playlistItemData.resumeVideoDownload(this, callback)
            else -> downloadVideo(playlistItemData, callback)
        }
    }

    override fun onPauseDownload(playlistItemData: PlaylistItemData) {
        // The pause result is ignored; state changes arrive through onDownloadPaused.
        playlistItemData?.pauseVideoDownloadByUser(this) {}
    }

    override fun onResumeDownload(playlistItemData: PlaylistItemData) {
        // The resume result is ignored.
        playlistItemData?.resumeVideoDownload(this) {}
    }

    fun renewLicenseFromRecyclerView(recyclerView: RecyclerView?, playlistItemData: PlaylistItemData) {
        // Marks the visible rows as renewing before the request and clears them in its callback,
        // whatever the result. isLoading brackets the same span.
        isLoading = true
        findViewHolderOnDownloadsList(recyclerView, playlistItemData) {
            it.renewLicense(playlistItemData, true)
        }

        renewLicense(playlistItemData) { _ ->
            isLoading = false
            findViewHolderOnDownloadsList(recyclerView, playlistItemData) {
                it.renewLicense(playlistItemData, false)
            }
        }
    }

    /**
     * Asks for LOGOUT confirmation and then deletes every download. If a popup is already showing,
     * nothing happens and onResult is not called.
     */
    fun showLogoutDeletePopup(onResult: (Boolean) -> Unit) {
        if (!mPopupWindow.isShowing) {
            mPopupWindow = PopupUtils.displayDownloadDeletePopup(
                viewContext,
                null,
                PopupUtils.DeletePopupType.LOGOUT
            ) {
                deleteAllVideos(onResult)
            }
        }
    }

    /**
     * Bookmarks are keyed by a numeric id. For example "123" deletes bookmark 123, while a
     * non-numeric or null id deletes nothing.
     */
    private fun deleteVideoBookmark(playlistItemData: PlaylistItemData?) {
        playlistItemData?.getPlaylistItemId()?.toLongOrNull()?.let {
            BasePresenter.getInstance().deleteBookmark(it, true)
        }
    }

    /** Listeners **/
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Returns false, meaning not handled, when no item was stored by showDownloadsPopupMenu.
        val mItemSelected = itemSelected ?: return false

        when (item.itemId) {
            R.id.play_download -> mItemSelected.createPlayVideoParams(0L)?.let { playVideo(it) }
            R.id.pause_download -> pauseVideoDownloadByUser(mItemSelected)
            // Only a failed retry refreshes the state here, so an error popup can appear.
            R.id.retry_download -> retryVideoDownload(mItemSelected) { success ->
                if (!success) {
                    handleDownloadStateChange(mItemSelected)
                }
            }
            R.id.resume_download -> resumeVideoDownload(mItemSelected)
            // Deletion waits for a SINGLE confirmation popup that shows the item's name, and then
            // uses the list stored with the item.
            R.id.delete_download -> if (!mPopupWindow.isShowing) {
                mPopupWindow = PopupUtils.displayDownloadDeletePopup(
                    viewContext,
                    mItemSelected.name,
                    PopupUtils.DeletePopupType.SINGLE
                ) {
                    deleteVideoFromRecyclerView(recyclerViewSelected, mItemSelected) {}
                }
            }
            R.id.renew_download -> renewLicenseFromRecyclerView(recyclerViewSelected, mItemSelected)
            else -> return false
        }

        // True marks every menu id listed above as handled.
        return true
    }

    override fun onDownloadStarted(playlistItemData: PlaylistItemData?) {
        handleDownloadStateChange(playlistItemData)
    }

    override fun onDownloadRequested(playlistItemData: PlaylistItemData?) {
        handleDownloadStateChange(playlistItemData)
    }

    override fun onDownloadSaveData(videoData: VideoData?) {
        handleDownloadStateChange(videoData)
    }

    override fun onDownloadRemoveData(videoData: VideoData?) {
        handleDownloadStateChange(videoData)
    }

    override fun onDownloadErrorData(videoData: VideoData?) {
        handleDownloadStateChange(videoData)
    }

    override fun onDownloadProgress(playlistItemData: PlaylistItemData?) {
        handleDownloadStateChange(playlistItemData)
    }

    override fun onDownloadPaused(playlistItemData: PlaylistItemData?) {
        handleDownloadStateChange(playlistItemData)
    }

    override fun onDownloadCompleted(playlistItemData: PlaylistItemData?) {
        handleDownloadStateChange(playlistItemData)
    }

    override fun onDownloadFailed(playlistItemData: PlaylistItemData?) {
        handleDownloadStateChange(playlistItemData)
    }

    override fun onDownloadCanceled(playlistItemData: PlaylistItemData?) {
        handleDownloadStateChange(playlistItemData)
    }

    override fun onDownloadDeleted(playlistItemData: PlaylistItemData?) {
        handleDownloadStateChange(playlistItemData)
    }

    /**
     * One VideoData can back several playlist items, so each item that the download handler's
     * playlist matches is refreshed. With no download handler or playlist, nothing happens.
     */
    fun handleDownloadStateChange(videoData: VideoData?) {
        videoData?.let {
            downloadHandler
                ?.playlistData
                ?.filterPlaylistItemsByVideoData(it)
                ?.forEach { playlistItemData ->
                    handleDownloadStateChange(playlistItemData)
                }
        }
    }

    /**
     * Null items count as having no error and no memory problem, so they show nothing.
     */
    fun handleDownloadStateChange(playlistItemData: PlaylistItemData?) {
        val isDownloadError = playlistItemData?.isDownloadError ?: false
        val exceedsMemoryAvailable = playlistItemData?.exceedsMemoryAvailable ?: false

        // All five conditions must hold: an error or too little memory, an allowed network, a
        // resumed view, an armed flag and no visible popup.
        if ((isDownloadError || exceedsMemoryAvailable) && isNetworkAvailableToDownloads() && isViewResumed && showDownloadErrorPopup && !mPopupWindow.isShowing) {
            val context = viewContext
            val resources = context?.resources

            // Show the error popup only once
            showDownloadErrorPopup = false

            // Show popup
            mPopupWindow = PopupUtils.displayDownloadErrorPopup(
                context,
                presenter.loadString(
                    resources?.getString(
                        if (exceedsMemoryAvailable) {
                            // Low memory takes priority. An item that is both errored and over the
                            // memory limit gets the memory texts for title, description and
                            // action.
                            R.string.download_popup_error_memory_title
                        } else {
                            R.string.download_popup_error_generic_title
                        }
                    )
                ),
                presenter.loadString(
                    resources?.getString(
                        if (exceedsMemoryAvailable) {
                            R.string.download_popup_error_memory_description
                        } else {
                            R.string.download_popup_error_generic_description
                        }
                    )
                ),
                presenter.loadString(
                    resources?.getString(
                        if (exceedsMemoryAvailable) {
                            R.string.download_popup_error_memory_action
                        } else {
                            R.string.download_popup_error_generic_action
                        }
                    )
                )
            ) {
                // The popup's action button closes it.
                if (mPopupWindow.isShowing) {
                    mPopupWindow.dismiss()
                }
            }
        }
    }

    /**
     * Empty by default; implementers override it to react to selection.
     */
    fun onSelectItem(playlistItemData: PlaylistItemData?) {}

    fun onUnSelectItem(playlistItemData: PlaylistItemData?) {}

    fun onDownloadsActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Refreshes only for request code 10, RESULT_OK and the refresh extra set to true. Any
        // other result, or a null Intent, is ignored.
        if (requestCode == 10 &&
            resultCode == RESULT_OK &&
            data?.getBooleanExtra("refresh_previous_downloads_view", false) == true
        ) {
            // Refresh the downloads view
            refreshVideoFeatureView()
        }
    }
}
