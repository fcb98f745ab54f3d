package uk.brinerix.multiplayerview.videoFeaturesViews.viewLifecycleHandler

import android.content.Context
import android.view.Menu
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionHandler
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView

/**
 * As a LifecycleObserver, the annotated callbacks below run on the matching events once this
 * handler is added to a lifecycle.
 */
interface VideoFeatureHandler<S : PlaylistData<T>, T: PlaylistItemData> : LifecycleObserver, NetworkConnectionHandler {
    val videoFeatureView: VideoFeatureView?

    val isResumed: Boolean

    val activity: FragmentActivity?

    override val context: Context?

    /**
     * Get current playlist data
     */
    var playlistData: S

    /**
     * Adds the items of the given playlist to the current playlist data
     * @param playlist : playlist whose items are added
     */
    fun updatePlaylist(playlist: S?)

    /**
     * A null playlist is passed through; the base handler treats it as an empty playlist.
     */
    fun removePlaylist(playlist: S?)

    fun removePlaylistItem(playlistItemData: T?)

    fun updatePlaylistItem(playlistItemData: T?)

    /**
     * Called to have this object create its menu entries within the options menu.
     * @param menu : the menu to fill
     */
    fun onCreateOptionsMenu(menu: Menu)

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate()

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy()

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart()

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop()

    /**
     * Anything started here should be stopped in onPause, which is its matching event.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume()

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause()
}
