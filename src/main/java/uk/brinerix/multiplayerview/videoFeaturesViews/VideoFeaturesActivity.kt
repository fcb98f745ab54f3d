/*
 * An abstract AppCompatActivity that implements VideoFeaturesView by supplying the context,
 * activity, view model, settings, and lazily built cast and download handlers. Its lifecycle
 * callbacks keep isViewResumed current and pass each lifecycle event to lifecycleRegistry. Menu
 * creation, observer setup and permission results are handed on to the view's own hooks. The
 * settings start from the MultiPlayerViewSettings values read when the activity instance is
 * constructed. A refresh replaces the running activity with a new one started from the same
 * intent.
 */
package uk.brinerix.multiplayerview.videoFeaturesViews

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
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
 * Parent class for MultiPlayerView video features activities.
 *
 * When extended, this class adds features like downloading and casting to a new or
 * existing activity.
 */
abstract class VideoFeaturesActivity : AppCompatActivity(), VideoFeaturesView {
    private val TAG: String = VideoFeaturesActivity::class.java.name

    override var multiPlayerView: MultiPlayerView? = null

    // Falls back to the layout's media route button when none was set
    override var mediaRouteButton: View? = null
        get() = field ?: this.findViewById(R.id.media_route_button)

    override val viewContext: Context get() = this

    override val viewActivity: FragmentActivity get() = this

    override var isViewResumed = false

    /**
     * The viewModels delegate scopes the view model to this activity, so it outlives configuration
     * changes. The factory is built from this activity.
     */
    override val videoFeaturesViewModel: VideoFeaturesViewModel by viewModels {
        ViewModelFactory.createViewModelFactory(this)
    }

    override var playerSettings: PlayerSettings? = MultiPlayerViewSettings.playerSettings

    /**
     * Casts the activity's lifecycle on first use. The cast throws if that lifecycle is not a
     * LifecycleRegistry.
     */
    override val lifecycleRegistry: LifecycleRegistry by lazy { lifecycle as LifecycleRegistry }

    override var castSettings = MultiPlayerViewSettings.castSettings

    override var castHandler: CastHandler? = null
        get() {
            try {
                // Every read tries creation again while the field is still null. If creation
                // throws a RuntimeException, it is logged and the getter returns null, so the next
                // read retries.
                field = field ?: run { BaseCastHandler.createCastHandler(this, viewActivity) }
            } catch (e: RuntimeException) {
                Log.d(TAG, e.toString())
            }
            return field
        }

    override var downloadSettings = MultiPlayerViewSettings.downloadSettings

    override var downloadHandler: DownloadHandler? = null
        get() {
            // Nothing is created while downloads are disabled. Once a handler exists, it is kept
            // even if the setting is later turned off.
            if (downloadSettings.isDownloadEnabled && field == null) {
                field = BaseDownloadHandler.createDownloadHandler(this)
            }
            return field
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The language configuration is applied before super.onCreate runs.
        MultiPlayerViewSettings.setAppLanguageConfiguration(this)
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        onVideoFeaturesViewCreateOptionsMenu(menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        // The flag is set before super.onResume and cleared first in onPause, so code running
        // inside either callback already sees the new state.
        isViewResumed = true
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        isViewResumed = false
        // On the way down, the registry event is sent before the super call. On the way up
        // (create, start, resume), it is sent after.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }


    override fun onStart() {
        super.onStart()
        // Runs on every start, not just the first, so it also runs each time the activity returns
        // from the stopped state.
        addVideoFeaturesViewObservers()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    override fun requestVideoFeaturePermissions(permissions: Array<String>, requestCode: Int){
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestVideoFeaturesPermissionsResult(requestCode, permissions, grantResults)
    }

    fun refreshVideoFeaturesActivity() {
        // Finishing and then starting the same intent creates a fresh instance, which goes through
        // onCreate again.
        finish()
        startActivity(intent)
    }

    override fun refreshVideoFeatureView(){
        refreshVideoFeaturesActivity()
    }

}
