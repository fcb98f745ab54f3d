package uk.brinerix.multiplayerview.videoFeaturesViews

import android.view.Menu
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionListener
import uk.brinerix.multiplayerview.videoFeaturesComponents.downloads.DownloadStatesListener

/**
 * Each of the three supertypes has its own body for the network listener methods. The overrides
 * below call all three explicitly so that the listener reaches every feature.
 */
interface VideoFeaturesView: PlayerView, CastView, DownloadView {

    /**
     * Adds the cast and download feature handlers as lifecycle observers
     * of the VideoFeaturesView.
     */
    fun addVideoFeatureHandlerLifecycleObservers() {
        addVideoFeatureHandlerLifecycleObserver(
            castHandler,
            downloadHandler
        )
    }

    /**
     * Initializes and adds observers for the video feature handlers, including
     * download handling, to the lifecycle of the VideoFeaturesView.
     */
    fun addVideoFeaturesViewObservers() {
        addVideoFeatureHandlerLifecycleObservers()
        // The implementing class must also implement DownloadStatesListener<PlaylistItemData>, or
        // this cast throws ClassCastException. The type argument is erased at runtime, so only the
        // raw interface is checked.
        addDownloadStatesObserver(this as DownloadStatesListener<PlaylistItemData>)
    }

    /**
     * Add a network connection listener for the Download View, PlayerView & CastView.
     */
    override fun addNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener) {
        // Player View
        super<PlayerView>.addNetworkConnectionListener(networkConnectionListener)
        // Cast View
        super<CastView>.addNetworkConnectionListener(networkConnectionListener)
        // Download View
        super<DownloadView>.addNetworkConnectionListener(networkConnectionListener)
    }

    /**
     * Removes a network connection listener for the Download View, PlayerView & CastView.
     */
    override fun removeNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener) {
        // Player View
        super<PlayerView>.removeNetworkConnectionListener(networkConnectionListener)
        // Cast View
        super<CastView>.removeNetworkConnectionListener(networkConnectionListener)
        // Download View
        super<DownloadView>.removeNetworkConnectionListener(networkConnectionListener)
    }

    /**
     * Handles the creation of the options menu for the video feature view.
     * Called as part of the view's lifecycle when the options menu needs to be created.
     */
    fun onVideoFeaturesViewCreateOptionsMenu(menu: Menu) {
        // When castHandler is null, no cast items are added to the menu and nothing is reported.
        this.castHandler?.onCreateOptionsMenu(menu)  // Handle Cast menu options
    }

    /**
     * Handles the result of requesting download permissions.
     * This method forwards the permission result to the [downloadHandler] for further processing.
     *
     * @param requestCode The request code passed in requestPermissions().
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is
     *                     either PERMISSION_GRANTED or PERMISSION_DENIED.
     *                     Never null.
     */
    fun onRequestVideoFeaturesPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // When downloadHandler is null, the permission result is dropped. Otherwise all three
        // arguments are passed on unchanged.
        this.downloadHandler?.onRequestDownloadPermissionsResult(
            requestCode = requestCode,
            permissions = permissions,
            grantResults = grantResults
        )
    }
}
