/*
 * Keeps a flat playlist for a video feature view and passes through that view's activity, context
 * and resume state. Playlists arriving through update or remove are unwrapped first: any
 * ContainerPlaylistItemData is replaced by its inner playlistItemData. onResume registers the
 * network observer and onPause unregisters it. Connection changes the observer reports go to
 * notifyNetworkConnectionListeners.
 */
package uk.brinerix.multiplayerview.videoFeaturesViews.viewLifecycleHandler

import android.content.Context
import android.view.Menu
import androidx.fragment.app.FragmentActivity
import uk.brinerix.multiplayerview.data.models.ContainerPlaylistItemData
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionListener
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionObserver
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView

abstract class BaseVideoFeatureHandler(override val videoFeatureView: VideoFeatureView) :
    VideoFeatureHandler<PlaylistData<PlaylistItemData>, PlaylistItemData> {
    override var playlistData: PlaylistData<PlaylistItemData> =
        PlaylistData.createPlaylistData()

    override fun updatePlaylist(playlist: PlaylistData<PlaylistItemData>?) {
        // A null playlist adds an empty playlist. For example, [container(A), B] adds [A, B], so
        // stored items are never the container wrappers.
        playlistData.addAll(
            PlaylistData.createPlaylistData(
                playlist?.getPlaylistItemDataList()?.map {
                    if (it is ContainerPlaylistItemData) it.playlistItemData else it
                } ?: arrayListOf()
            )
        )
    }

    override fun updatePlaylistItem(playlistItemData: PlaylistItemData?) {
        playlistData.addItem(playlistItemData)
    }

    override fun removePlaylistItem(playlistItemData: PlaylistItemData?) {
        playlistData.removeItem(playlistItemData)
    }

    override fun removePlaylist(playlist: PlaylistData<PlaylistItemData>?) {
        // Unwraps containers the same way as updatePlaylist so that removal matches the items as
        // they were stored. A null playlist removes an empty playlist.
        playlistData.removeAll(PlaylistData.createPlaylistData(playlist?.getPlaylistItemDataList()?.map {
            if (it is ContainerPlaylistItemData) it.playlistItemData else it
        } ?: arrayListOf()))
    }

    override val activity: FragmentActivity?
        get() = videoFeatureView.viewActivity

    override val context: Context?
        get() = videoFeatureView.viewContext

    override val isResumed: Boolean
        get() = videoFeatureView.isViewResumed

    override fun onResume() {
        registerNetworkConnectionObserver()
    }

    override fun onPause() {
        unregisterNetworkConnectionObserver()
    }

    /**
     * Adds no menu entries by default.
     */
    override fun onCreateOptionsMenu(menu: Menu) {

    }

    override fun onNetworkConnectionChange(networkConnection: NetworkConnectionObserver.NetworkConnection?) {
        notifyNetworkConnectionListeners(networkConnection)
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onCreate() {
    }

    override fun onDestroy() {
    }

    override val networkConnectionListenerList: MutableList<NetworkConnectionListener> =
        mutableListOf()

    /**
     * Lazy, so the observer is built on first access, normally the first onResume, with this
     * handler as its callback target.
     */
    override val networkConnectionObserver: NetworkConnectionObserver by lazy {
        NetworkConnectionObserver.createNetworkConnectionObserver(this)
    }
}
