/*
 * Provides an abstract fragment base that joins the player library's VideoFeaturesFragment with
 * the app's AppVideoFeaturesView behaviour. The download, selection and offline-playback callbacks
 * forward to the interface's own bodies. The fragment supplies the mutable state those bodies read
 * and write, such as the selected item, the loading flag and the popup window. Each time the
 * fragment resumes, it also clears the asset finders held by AssetFinderHelper.
 */
package uk.brinerix.template.videoFeatures

import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesFragment
import uk.brinerix.template.extensions.AssetFinderHelper
import uk.brinerix.template.models.dto.Contents

/**
 * Interface properties cannot hold state, so the overrides below give AppVideoFeaturesView's
 * default methods real backing fields on the fragment.
 */
abstract class AppVideoFeaturesFragment : VideoFeaturesFragment(), AppVideoFeaturesView {
    override var showDownloadErrorPopup = false

    override var itemSelected: PlaylistItemData? = null

    override var isLoading = false

    /**
     * Starts as an empty PopupWindow so the property is never null before a download popup is
     * first shown.
     */
    override var mPopupWindow: PopupWindow = PopupWindow()

    override var recyclerViewSelected: RecyclerView? = null

    // Use the AppVideoFeaturesView implementations of the download and playback callbacks
    override fun playVideoOffline(contents: Contents) {
        // The qualified super call is the form Kotlin requires to pick one supertype's body when
        // more than one supertype supplies the same member.
        super<AppVideoFeaturesView>.playVideoOffline(contents)
    }

    override fun playVideoOffline(contents: Contents, onResourceUnavailable: () -> Unit) {
        // Same route as the one-argument overload, but passes onResourceUnavailable through to the
        // interface unchanged.
        super<AppVideoFeaturesView>.playVideoOffline(contents, onResourceUnavailable)
    }

    override fun handleDownloadButtonClick(contents: Contents) {
        super<AppVideoFeaturesView>.handleDownloadButtonClick(contents)
    }

    override fun requestPermissionsAndShowPopup(content: Contents) {
        super<AppVideoFeaturesView>.requestPermissionsAndShowPopup(content)
    }

    override fun showPopupDownload(playlistItemData: PlaylistItemData) {
        super<AppVideoFeaturesView>.showPopupDownload(playlistItemData)
    }

    override fun onStartDownload(playlistItemData: PlaylistItemData) {
        super<AppVideoFeaturesView>.onStartDownload(playlistItemData)
    }

    override fun onPauseDownload(playlistItemData: PlaylistItemData) {
        super<AppVideoFeaturesView>.onPauseDownload(playlistItemData)
    }

    override fun onResumeDownload(playlistItemData: PlaylistItemData) {
        super<AppVideoFeaturesView>.onResumeDownload(playlistItemData)
    }

    override fun onSelectItem(playlistItemData: PlaylistItemData?) {
        super<AppVideoFeaturesView>.onSelectItem(playlistItemData)
    }

    override fun onUnSelectItem(playlistItemData: PlaylistItemData?) {
        super<AppVideoFeaturesView>.onUnSelectItem(playlistItemData)
    }

    /**
     * The nullable callbacks from here down pass their item straight through, so a null item
     * reaches the interface as null.
     */
    override fun onDownloadStarted(playlistItemData: PlaylistItemData?) {
        super<AppVideoFeaturesView>.onDownloadStarted(playlistItemData)
    }

    override fun onDownloadCanceled(playlistItemData: PlaylistItemData?) {
        super<AppVideoFeaturesView>.onDownloadCanceled(playlistItemData)
    }

    override fun onDownloadDeleted(playlistItemData: PlaylistItemData?) {
        super<AppVideoFeaturesView>.onDownloadDeleted(playlistItemData)
    }

    override fun onDownloadRequested(playlistItemData: PlaylistItemData?) {
        super<AppVideoFeaturesView>.onDownloadRequested(playlistItemData)
    }

    override fun onDownloadSaveData(videoData: VideoData?) {
        super<AppVideoFeaturesView>.onDownloadSaveData(videoData)
    }

    override fun onDownloadRemoveData(videoData: VideoData?) {
        super<AppVideoFeaturesView>.onDownloadRemoveData(videoData)
    }

    override fun onDownloadErrorData(videoData: VideoData?) {
        super<AppVideoFeaturesView>.onDownloadErrorData(videoData)
    }

    override fun onDownloadProgress(playlistItemData: PlaylistItemData?) {
        super<AppVideoFeaturesView>.onDownloadProgress(playlistItemData)
    }

    override fun onDownloadPaused(playlistItemData: PlaylistItemData?) {
        super<AppVideoFeaturesView>.onDownloadPaused(playlistItemData)
    }

    override fun onDownloadCompleted(playlistItemData: PlaylistItemData?) {
        super<AppVideoFeaturesView>.onDownloadCompleted(playlistItemData)
    }

    override fun onDownloadFailed(playlistItemData: PlaylistItemData?) {
        super<AppVideoFeaturesView>.onDownloadFailed(playlistItemData)
    }

    override fun handleDownloadStateChange(playlistItemData: PlaylistItemData?) {
        super<AppVideoFeaturesView>.handleDownloadStateChange(playlistItemData)
    }

    override fun onResume() {
        // The base resume runs first and the asset finders are cleared after it, so every return
        // to this screen starts with the helper's finders emptied.
        super.onResume()

        AssetFinderHelper.clearAssetFinders()
    }

    /**
     * Dismissing the popup does nothing here; subclasses can override it to react.
     */
    override fun onPopupDismiss() {}
}
