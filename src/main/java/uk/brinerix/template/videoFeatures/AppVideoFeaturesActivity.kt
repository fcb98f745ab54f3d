/*
 * Abstract base activity that joins the multiplayer-view VideoFeaturesActivity with the app's
 * AppVideoFeaturesView behaviour. The download and offline-play overrides route explicitly to
 * AppVideoFeaturesView's implementations through super<AppVideoFeaturesView>. The fields here back
 * the interface's properties, since an interface cannot hold state itself. Lifecycle hooks clear
 * the asset finders on every resume and pass activity results to the download handling.
 */
package uk.brinerix.template.videoFeatures

import android.content.Intent
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesActivity
import uk.brinerix.template.extensions.AssetFinderHelper
import uk.brinerix.template.models.dto.Contents

abstract class AppVideoFeaturesActivity : VideoFeaturesActivity(), AppVideoFeaturesView {

    /**
     * Starts with an empty popup, no selection and both flags false. The interface code reads and
     * updates these.
     */
    override var mPopupWindow = PopupWindow()
    override var itemSelected: PlaylistItemData? = null
    override var recyclerViewSelected: RecyclerView? = null
    override var showDownloadErrorPopup: Boolean = false
    override var isLoading: Boolean = false

    /**
     * Nothing extra happens when the popup closes.
     */
    override fun onPopupDismiss() {}

    /**
     * Qualified super picks the AppVideoFeaturesView version of each method rather than any
     * inherited from the activity class.
     */
    override fun playVideoOffline(contents: Contents) {
        super<AppVideoFeaturesView>.playVideoOffline(contents)
    }

    override fun playVideoOffline(contents: Contents, onResourceUnavailable: () -> Unit) {
        super<AppVideoFeaturesView>.playVideoOffline(contents, onResourceUnavailable)
    }

    override fun handleDownloadButtonClick(contents: Contents){
        super<AppVideoFeaturesView>.handleDownloadButtonClick(contents)
    }

    override fun requestPermissionsAndShowPopup(content: Contents){
        super<AppVideoFeaturesView>.requestPermissionsAndShowPopup(content)
    }

    override fun showPopupDownload(playlistItemData: PlaylistItemData) {
        super<AppVideoFeaturesView>.showPopupDownload(playlistItemData)
    }

    override fun onDownloadSaveData(videoData: VideoData?) {
        super<AppVideoFeaturesView>.onDownloadSaveData(videoData)
    }

    override fun onDownloadRemoveData(videoData: VideoData?) {
        super<AppVideoFeaturesView>.onDownloadRemoveData(videoData)
    }

    override fun onResume() {
        super.onResume()
        // Runs after the base resume each time the activity returns to the foreground, so the
        // asset finders start empty.
        AssetFinderHelper.clearAssetFinders()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The base class sees the result first, then the download flow gets the same request code,
        // result code and data.
        onDownloadsActivityResult(requestCode, resultCode, data)
    }
}
