/*
 * Provides a Fragment base for the VideoFeaturesView contract. It supplies a fragment-scoped view
 * model, the current context and activity, and settings objects, and builds the cast and download
 * handlers lazily on first read. Each lifecycle override also pushes the matching event into
 * lifecycleRegistry, so observers registered there follow the fragment. onStart adds the video
 * features observers and turns on the options menu only when a cast handler exists. Menu creation
 * and permission results are passed on to the interface hooks, and a refresh detaches and
 * reattaches the fragment.
 */
package uk.brinerix.multiplayerview.videoFeaturesViews

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.multiplayerview.R
import uk.brinerix.multiplayerview.settings.CastSettings
import uk.brinerix.multiplayerview.settings.DownloadSettings
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.multiplayerview.videoFeaturesComponents.cast.BaseCastHandler
import uk.brinerix.multiplayerview.videoFeaturesComponents.cast.CastHandler
import uk.brinerix.multiplayerview.videoFeaturesComponents.downloads.BaseDownloadHandler
import uk.brinerix.multiplayerview.videoFeaturesComponents.downloads.DownloadHandler
import uk.brinerix.multiplayerview.videoFeaturesViews.viewModels.VideoFeaturesViewModel
import uk.brinerix.multiplayerview.videoFeaturesViews.viewModels.ViewModelFactory

/**
 * Video features provider with common Android Fragment
 * - Common Android handling library
 */
abstract class VideoFeaturesFragment : Fragment(), VideoFeaturesView {

    // Common variables
    private val videoFeaturesViewModelDelegate = viewModels<VideoFeaturesViewModel> {
        // The factory receives this fragment, and viewModels scopes the model to it, so the model
        // is created on first access of videoFeaturesViewModel.
        ViewModelFactory.createViewModelFactory(this)
    }
    override val videoFeaturesViewModel: VideoFeaturesViewModel by videoFeaturesViewModelDelegate
    /**
     * Read on every access, so it is null before the fragment is attached and after it is
     * detached.
     */
    override val viewContext: Context? get() = context
    override val viewActivity: FragmentActivity? get() = activity
    /**
     * Set true before the resume event and false before the pause event is sent, so observers of
     * either event see the new value.
     */
    override var isViewResumed: Boolean = false
    // Setup PlayerSettings
    override var playerSettings: PlayerSettings? = MultiPlayerViewSettings.playerSettings
    override var multiPlayerView: MultiPlayerView? = null
    /**
     * The cast runs once, on first use, and throws ClassCastException if the lifecycle is not a
     * LifecycleRegistry.
     */
    private val lifecycleRegistryDelegate = lazy(
        initializer = {
            lifecycle as LifecycleRegistry
        }
    )

    // Cast variables
    private var castHandlerValue: CastHandler? = null
    override var castHandler: CastHandler?
        get() {
            // If the factory returns null, it is tried again on the next read; assigning null
            // through the setter also makes the next read build a new handler.
            if (castHandlerValue == null) {
                castHandlerValue = BaseCastHandler.createCastHandler(
                    castView = this,
                    context = activity
                )
            }
            return castHandlerValue
        }
        set(value) {
            castHandlerValue = value
        }
    override val lifecycleRegistry: LifecycleRegistry by lifecycleRegistryDelegate
    override var mediaRouteButton: View? = null
        get() {
            // An explicitly set view wins; otherwise the button is looked up in the fragment's
            // view on each read, which gives null before the view exists.
            return field ?: view?.findViewById<View>(R.id.media_route_button)
        }
    // Setup CastSettings
    override var castSettings: CastSettings = MultiPlayerViewSettings.castSettings

    // Download variables
    // Setup DownloadSettings
    override var downloadSettings: DownloadSettings = MultiPlayerViewSettings.downloadSettings
    override var downloadHandler: DownloadHandler? = null
        get() {
            // A handler is built only while downloads are enabled; once built, it is kept even if
            // downloadSettings later turns downloads off.
            if (downloadSettings.isDownloadEnabled && field == null) {
                field = BaseDownloadHandler.createDownloadHandler(
                    downloadView = this
                )
            }
            return field
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ends Android Fragment creation
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onResume() {
        isViewResumed = true
        super.onResume()
        // Starts Android Fragment Resume
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        isViewResumed = false
        // Ends Android Fragment Resume
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // Pause, stop and destroy events are sent before the super call, the reverse of the order
        // used for create, start and resume.
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // Starts observing the video features view
        addVideoFeaturesViewObservers()
        // Reading castHandler here triggers its lazy creation, so the menu is enabled only if a
        // handler could be built from the current activity.
        if (castHandler != null) {
            setHasOptionsMenu(true)
        }
        // Starts Android Fragment Start
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        // Ends Android Fragment Start
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        // Ends Android Fragment
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // A NullPointerException from the super call is swallowed; the destroy event above has
        // already been delivered either way.
        try {
            super.onDestroy()
        } catch (e: NullPointerException) {
            // Ignored
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        onVideoFeaturesViewCreateOptionsMenu(menu)
    }

    override fun requestVideoFeaturePermissions(
        permissions: Array<String>,
        requestCode: Int
    ) {
        // Fragment.requestPermissions routes the result to onRequestPermissionsResult below, which
        // relays it to the interface hook.
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestVideoFeaturesPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Refresh the [VideoFeaturesFragment] according to the provided [FragmentManager]
     * @param fragmentManager [FragmentManager] to where to perform the refresh
     */
    private fun refreshVideoFeaturesFragment(fragmentManager: FragmentManager?) {
        fragmentManager?.beginTransaction()?.also {
            // Detaching and then attaching in one committed transaction makes the fragment destroy
            // and recreate its view; with a null manager, nothing happens.
            it.detach(this as Fragment).attach(this as Fragment).commit()
        }
    }

    /**
     * Refresh the child fragment
     */
    fun refreshChildVideoFeaturesFragment(fragment: VideoFeaturesFragment) {
        // Uses this fragment's childFragmentManager, so the argument must be a child of this
        // fragment.
        fragment.refreshVideoFeaturesFragment(this.childFragmentManager)
    }

    /**
     * Refresh the [VideoFeaturesFragment]
     */
    override fun refreshVideoFeatureView() {
        // parentFragmentManager throws when the fragment is not added, so null is passed instead
        // and the refresh is skipped.
        this.refreshVideoFeaturesFragment(if (isAdded) parentFragmentManager else null)
    }
}
