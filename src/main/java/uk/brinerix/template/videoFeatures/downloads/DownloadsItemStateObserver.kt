/*
 * Watches DownloadsListAdapter's item state for DownloadsFragment. After a removal it switches
 * between the no-content text and the list. When the rows finish loading, it tells the fragment
 * through onLoadingPlaylistData, passing the grouped data the list was built from, and only while
 * the fragment's isDataLoaded is false.
 */
package uk.brinerix.template.videoFeatures.downloads

import android.os.Handler
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.videoFeaturesViews.adapters.VideoFeaturesAdapter

class DownloadsItemStateObserver(
    private val recyclerView: RecyclerView?,
    private val fragment: DownloadsFragment,
    private val onLoadingPlaylistData: (PlaylistData<PlaylistItemData>) -> Unit,
    private val playlistDataByGroups: PlaylistData<PlaylistItemData>
) :
    VideoFeaturesAdapter.ItemStateObserver<PlaylistItemData> {

    var finishedLoadingItems = false

    override fun onRemoveItem(playlistItemData: PlaylistItemData) {
        val adapter = recyclerView?.adapter
        // With no adapter, dataPlaylist is null, so the no-content text shows; any other adapter
        // type is left untouched.
        if (adapter == null || adapter is DownloadsListAdapter) {
            val dataPlaylist = (adapter as DownloadsListAdapter?)?.playlistData

            val result = dataPlaylist?.fetchAllPlaylistItemsFromAllPlaylists()
            // check if we have any data to display
            if (!result.isNullOrEmpty()) {
                fragment.binding.noContentTv.visibility = View.GONE
                fragment.binding.downloadsRv.visibility = View.VISIBLE
            } else {
                fragment.binding.noContentTv.visibility = View.VISIBLE
                fragment.binding.downloadsRv.visibility = View.GONE
            }
        }

    }

    override fun onLoadingItemsChanged(
        hasFinishedLoadingItem: Boolean,
        hasFinishedLoadingItems: Boolean,
        isUpdatingPlaylistItemDataState: Boolean
    ) {
        this.finishedLoadingItems = hasFinishedLoadingItems
        if (hasFinishedLoadingItems && !fragment.isDataLoaded) {
            // Waits 250 ms and checks the latest flag again, so a finished signal followed within
            // that window by a new loading signal does not end loading.
            Handler().postDelayed({
                if (this.finishedLoadingItems) {
                    onLoadingPlaylistData(playlistDataByGroups)

                }
            }, 250)
        }
    }

}
