/*
 * Adapts the ViewPager PagerAdapter API to the VideoFeaturesAdapter interface so that playlist
 * items can be paged. Each page key is a ViewHolder, not a bare view. isViewFromObject compares a
 * page view with its holder's view, and destroyItem removes that view from the container.
 * onCreateVH attaches the item view to the parent, builds the holder through the subclass, and
 * then passes it through the interface's onCreateVH. The page count comes from playlistSize.
 */
package uk.brinerix.multiplayerview.videoFeaturesViews.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter

import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionListener
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionObserver
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView

@JvmDefaultWithoutCompatibility
abstract class VideoFeaturesPagerAdapter<U: PlaylistItemData, T: PlaylistData<U>, S: VideoFeaturesPagerAdapter.ViewHolder<U>>
    (final override var playlistData: T, final override var videoFeaturesView: VideoFeaturesView?, override val useCachedDataOnLoading: Boolean)
    : PagerAdapter(), VideoFeaturesAdapter<U,T,S> {

    override val networkConnectionListenerList: MutableList<NetworkConnectionListener>? = null
    override val networkConnectionObserver: NetworkConnectionObserver? = null
    override var onLoadingDataItems: MutableList<U> = mutableListOf()
    override var itemStateObservers: MutableList<VideoFeaturesAdapter.ItemStateObserver<U>> = mutableListOf()

    /**
     * A non-null videoFeaturesView must also be a VideoFeatureView, or construction fails with a
     * ClassCastException; null simply gives null.
     */
    override val videoFeatureView: VideoFeatureView? = videoFeaturesView as VideoFeatureView?
    override val context: Context? = videoFeaturesView?.viewContext
    override val activity: FragmentActivity? = videoFeaturesView?.viewActivity

    /**
     * This block sits below the field declarations, so setup runs after videoFeatureView, context
     * and activity are assigned. Moving it above them would run setup while they are still null.
     */
    init {
        setupVideoFeatureAdapter()
    }

    /**
     * Runs the interface's default setup. Because it is final, subclasses cannot change what runs
     * during construction.
     */
    final override fun setupVideoFeatureAdapter() {
        super<VideoFeaturesAdapter>.setupVideoFeatureAdapter()
    }

    /**
     * Gives true only when the view exists and reports itself resumed; a null view gives false.
     */
    override val isResumed: Boolean
        get() = videoFeatureView?.isViewResumed==true

    override fun getCount(): Int {
        return playlistSize
    }

    /**
     * A key that is not a ViewHolder gives a null view here, and the non-null page view never
     * equals null, so no page matches it.
     */
    override fun isViewFromObject(view: View, mObject: Any): Boolean {
        val viewHolder = (mObject as? ViewHolder<*>)
        return view === viewHolder?.view
    }

    abstract fun createViewHolder(itemView: View) : S

    override fun destroyItem(container: ViewGroup, position: Int, mObject: Any) {
        val view = (mObject as? ViewHolder<*>)?.view
        container.removeView(view)
    }

    /**
     * The item view is added to the parent before the holder exists, so the holder's constructor
     * setup sees a view that is already attached.
     */
    fun onCreateVH(parent: ViewGroup, itemView: View): S {
        parent.addView(itemView)
        val newViewHolder: S = createViewHolder(itemView)
        return super<VideoFeaturesAdapter>.onCreateVH(parent, -1, newViewHolder)
    }

    override fun notifyOnItemChanged(position: Int, payload: Any?) {
    }

    override fun notifyAllItems() {
    }

    abstract class ViewHolder<U : PlaylistItemData>(itemView: View): VideoFeaturesAdapter.ViewHolder<U> {
        override var view: View? = null
        override var itemData: U? = null
        override val videoTitleText: TextView? = null
        override val videoStatusText: TextView? = null
        override val videoDurationText: TextView? = null
        override val videoLicenseText: TextView? = null
        override val estimatedSizeText: TextView? = null
        override val downloadButton: View? = null
        override val pauseButton: View? = null
        override val resumeButton: View? = null
        override val deleteButton: View? = null
        override val buyButton: View? = null
        override val rentButton: View? = null
        override val downloadProgressText: TextView? = null
        override val downloadProgressBar: ProgressBar? = null
        override val videoThumbnailImage: ImageView? = null

        /**
         * Runs inside the base constructor, before any subclass property initializers, so state
         * declared in a subclass is not yet set when setup reads it.
         */
        init {
            setupVideoFeatureViewHolder(itemView)
        }

        final override fun setupVideoFeatureViewHolder(view: View) {
            super.setupVideoFeatureViewHolder(view)
        }
    }
}
