/*
 * Entry screen that sends the user on to the splash screen, either straight away or after the API
 * picker or the launch video. onCreate turns the launching intent's extras into a
 * NotificationResponse and builds the splash-screen intent from it once, storing it in _intent. If
 * the API chooser flag is on and no valid notification arrived, the picker fragment is shown;
 * otherwise initSplashScreen runs immediately. The PlayerCallbacks methods drive the video path:
 * initialisation starts the bundled animation, readiness resumes it, and both video end and player
 * error call initSplashScreen. _intent must be set in onCreate before any of these callbacks fire.
 */
package uk.brinerix.template

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import java.io.File
import uk.brinerix.analytics.models.AppIdentifiers
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.databinding.ActivityLaunchScreenBinding
import uk.brinerix.template.models.custom.NotificationResponse
import uk.brinerix.template.mvp.apiPicker.ApiPickerFragment
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity

class LaunchScreenActivity : AppCompatActivity(), PlayerCallbacks {
    /**
     * Built once in onCreate; every exit through initSplashScreen starts this same intent, so the
     * notification data is carried onward.
     */
    private var _intent: Intent? = null
    private var cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel? = null

    var binding: ActivityLaunchScreenBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets are locked to sensor landscape and phones to sensor portrait, before the layout
        // is inflated.
        requestedOrientation = if(App.isTablet){
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else{
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        binding = ActivityLaunchScreenBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        cdrAnalyticsViewModel = ViewModelProvider(this).get(CrossDeviceResumeAnalyticsViewModel::class.java)

        Log.d(TAG, "extras: ${intent.extras}")
        // Derived from the launching intent; its validity decides whether the API picker can
        // appear.
        val notificationResponse = NotificationResponse.createNotificationResponse(intent)

        BasePresenter.getInstance().determineAdvertisingInfo()
        Log.d(TAG, "action: ${notificationResponse.action}")
        // Created before the branch so that both the immediate path and the later player callbacks
        // have an intent to start.
        _intent = SplashScreenActivity.createSplashscreenActivityIntent(this, notificationResponse)

        // Comparing with true treats a null chooser flag as off; a valid notification always skips
        // the picker.
        if (App.showApiChooser == true && !notificationResponse.isValidNotification()) {
            showApiPicker()
        } else {
            initSplashScreen()
        }
    }

    private fun showApiPicker() {
        // The fragment container is shown and the player hidden, so only the picker is visible.
        binding?.frameLayout?.visibility = View.VISIBLE
        binding?.playerView?.visibility = View.GONE

        val apiPickerFragment = ApiPickerFragment.newInstance()
        val transaction = supportFragmentManager.beginTransaction()
        // replace without addToBackStack, so back does not return to an empty container.
        transaction.replace(R.id.frame_layout, apiPickerFragment)
        transaction.commit()
    }

    override fun onStart() {
        super.onStart()
        with(binding?.playerView) {
            // Resumes only a player left paused by onPause, not one that never started.
            if (this?.isPaused == true) binding?.playerView?.resume()
        }
    }

    override fun onPause() {
        super.onPause()
        binding?.playerView?.pause()
    }

    override fun onBackPressed() {
        // Both run: any fragment back-stack entry is popped, then the default back handling still
        // proceeds.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        }
        super.onBackPressed()
    }

    override fun updateOptions(
        subtitlesOptions: ArrayList<VideoSettings>?,
        audioOptions: ArrayList<VideoSettings>?,
        videoOptions: ArrayList<VideoSettings>?
    ) {
    }

    override fun onPlayerInitialized() {
        cdrAnalyticsViewModel?.sendAnalytics(AppIdentifiers(AppIdentifiers.Source.VOD_PLAYER, "com.example.app"))
        // The launch animation depends on which backend the app points to
        val uri = Uri.fromFile(File(if (ApiUtils.getBaseUrl()?.contains("exampletv") == true) "//android_asset/launch_animation.mp4" else "//android_asset/launch_animation_1.mp4"))
        // seekTo 0 plays the animation from its start.
        binding?.playerView?.playVideo(videoUrl = uri.toString(), videoExtension = null, seekTo = 0L)
    }

    override fun onPlayerReady(playOnReady: Boolean) {
        binding?.playerView?.resume()
    }

    override fun onVideoEnded() {
        // Reaching the end of the animation is the normal way on to the splash screen.
        initSplashScreen()
    }

    override fun onPlayerError(errorCode: String?) {
        // A failing video takes the same exit as a finished one, so playback errors never strand
        // the user here.
        initSplashScreen()
    }

    fun initSplashScreen() {
        // finish removes this screen, so back from the splash screen does not return to it.
        startActivity(_intent)
        finish()
    }

    override fun onAdBreakStarted() { }
    override fun onAdBreakEnded() { }
    override fun onServerStoppedStreamingError(message: String?) { }
    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>) { }
    override fun onBuffering() { }
    override fun onReleaseStreamSession() { super.onReleaseStreamSession() }

    fun goFullScreen()
    {
        // Hides the status and navigation bars; the sticky immersive flag makes them hide again
        // after the user swipes them in.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
    }
    override fun onNewIntent(intent: Intent)
    {
        Log.d(TAG,"on new intent launchscreen activity")
        super.onNewIntent(intent)
    }

    override fun onNewAsset() {
        super.onNewAsset()
    }
    override fun onAssetChanged() {
        super.onAssetChanged()
    }

    companion object {
        private val TAG = "LaunchScreenActivity"
    }
}
