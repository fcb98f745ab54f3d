/*
 * Base RecyclerView adapter that routes RecyclerView's create, bind, count and notify callbacks to
 * the VideoFeaturesAdapter interface methods onCreateVH, onBindVH, playlistSize and the notify
 * hooks. Construction runs the interface's setupVideoFeatureAdapter, and each ViewHolder runs
 * setupVideoFeatureViewHolder on its item view. Bind calls with payloads go to the payload form of
 * onBindVH; calls without payloads go to the plain form.
 */
package uk.brinerix.multiplayerview.videoFeaturesViews.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionListener
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionObserver
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView

@JvmDefaultWithoutCompatibility
abstract class VideoFeaturesRecyclerViewAdapter<U: PlaylistItemData, T : PlaylistData<U>, S : VideoFeaturesRecyclerViewAdapter.ViewHolder<U>>(
    playlistData: T,
    videoFeaturesView: VideoFeaturesView?,
    useCachedDataOnLoading: Boolean
) :
    RecyclerView.Adapter<S>(),
    VideoFeaturesAdapter<U, T, S> {

    final override var playlistData: T = playlistData

    final override var videoFeaturesView: VideoFeaturesView? = videoFeaturesView

    override val networkConnectionListenerList: MutableList<NetworkConnectionListener>? = null

    // use cached data instead of local data while loading
    override val useCachedDataOnLoading: Boolean = useCachedDataOnLoading

    override var onLoadingDataItems: MutableList<U> = mutableListOf()

    /**
     * The cast yields null when videoFeaturesView is null, and throws ClassCastException when it
     * is a non-null object that is not a VideoFeatureView.
     */
    override val videoFeatureView = videoFeaturesView as VideoFeatureView?

    override var itemStateObservers: MutableList<VideoFeaturesAdapter.ItemStateObserver<U>> =
        mutableListOf()

    /**
     * The private setter means only this class can assign the observer.
     */
    final override var networkConnectionObserver: NetworkConnectionObserver? = null
        private set

    /**
     * Read once at construction, so reassigning videoFeaturesView later does not change context,
     * activity or videoFeatureView.
     */
    override val context: Context? = videoFeaturesView?.viewContext

    override val activity: FragmentActivity? = videoFeaturesView?.viewActivity

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below the properties
     * above for setup to see them initialized.
     */
    init {
        setupVideoFeatureAdapter()
    }

    /**
     * Creates the view holder through the adapter's onCreateVH using the given view holder
     * */
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int, viewHolder: S): S =
        onCreateVH(parent, viewType, viewHolder)

    /**
     * An empty payload list goes to the superclass, which calls the two-argument overload and so
     * onBindVH(holder, position); a non-empty list, such as one from notifyOnItemChanged with a
     * payload, gets a partial bind.
     */
    override fun onBindViewHolder(holder: S, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) super.onBindViewHolder(holder, position, payloads)
        else onBindVH(holder, position, payloads)
    }

    override fun onBindViewHolder(holder: S, position: Int) {
        onBindVH(holder, position)
    }


    /**
     * The row count comes from the interface's playlistSize, so it must stay in step with
     * playlistData before any notify call.
     */
    override fun getItemCount(): Int = playlistSize


    override fun notifyAllItems() {
        notifyDataSetChanged()
    }

    override fun notifyOnItemChanged(position: Int, payload: Any?) {
        notifyItemChanged(position, payload)
    }

    /**
     * Final so that subclasses cannot replace the interface's setup that the init block runs.
     */
    final override fun setupVideoFeatureAdapter() {
        super.setupVideoFeatureAdapter()
    }

    abstract class ViewHolder<U : PlaylistItemData>(itemView: View) :
        RecyclerView.ViewHolder(itemView), VideoFeaturesAdapter.ViewHolder<U> {

        override var view: View? = null

        override var itemData: U? = null

        override val videoThumbnailImage: ImageView? = null

        override val videoTitleText: TextView? = null

        override val videoStatusText: TextView? = null

        override val estimatedSizeText: TextView? = null

        override val videoLicenseText: TextView? = null

        override val videoDurationText: TextView? = null

        override val rentButton: View? = null

        override val buyButton: View? = null

        override val downloadButton: View? = null

        override val pauseButton: View? = null

        override val resumeButton: View? = null

        override val deleteButton: View? = null

        override val downloadProgressBar: ProgressBar? = null

        override val downloadProgressText: TextView? = null

        /**
         * Runs after the null view fields above are initialized, passing the item view
         * RecyclerView supplied.
         */
        init {
            setupVideoFeatureViewHolder(itemView)
        }

        final override fun setupVideoFeatureViewHolder(view: View) {
            super.setupVideoFeatureViewHolder(view)
        }
    }

    /**
     * Reports false when there is no VideoFeatureView.
     */
    override val isResumed: Boolean
        get() = videoFeatureView?.isViewResumed ?: false
}
