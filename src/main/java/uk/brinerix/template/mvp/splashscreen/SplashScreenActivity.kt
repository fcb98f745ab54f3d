/*
 * Launch screen that decides where the app goes first. The companion factory turns a push
 * notification into deeplink extras. onCreate reads them back into fields, uses them to decide
 * whether the presenter should skip the login check, and later forwards them to whichever screen
 * comes next. On each start it clears downloads for logged-out users and routes offline users to
 * downloads or an offline screen; otherwise it asks SplashScreenPresenter to load configs. The
 * presenter answers through the SplashScreenView callbacks, which choose between the update,
 * locked, geo-blocked, landing, profile and main screens.
 */
package uk.brinerix.template.mvp.splashscreen

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.jvm.JvmStatic
import org.parceler.Parcels
import uk.brinerix.template.App
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivitySplashScreenBinding
import uk.brinerix.template.databinding.OfflineErrorMessageBinding
import uk.brinerix.template.models.custom.NotificationResponse
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.AppSettingsResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.landingscreen.LandingScreenActivity
import uk.brinerix.template.mvp.landingscreen.layouts.DynamicLandingScreenActivity
import uk.brinerix.template.mvp.offline.OfflineScreenActivity
import uk.brinerix.template.mvp.profiles.selectprofile.SelectProfileActivity
import uk.brinerix.template.mvp.settings.staticpages.StaticActivity
import uk.brinerix.template.mvp.update.UpdateActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.utils.ViewModelFactory
import uk.brinerix.template.videoFeatures.AppVideoFeaturesActivity
import uk.brinerix.template.videoFeatures.downloads.DownloadsActivity
import uk.brinerix.template.viewModels.PushNotificationsTopicViewModel
import uk.brinerix.template.widgets.utils.ImageUtils.getResizeImageUrl
import java.util.Locale

/**
 * Activity controlled by [SplashScreenPresenter]
 * Loads some options -> finish()
 * inherits from [AppVideoFeaturesActivity]
 */
class SplashScreenActivity : AppVideoFeaturesActivity(), SplashScreenView {

    /**
     * Replaced in skipLandingScreen, so callers read it through this field instead of keeping
     * their own reference.
     */
    var presenter: SplashScreenPresenter? = null
    private var binding: ActivitySplashScreenBinding? = null

    private val pushNotificationsTopicViewModel by viewModels<PushNotificationsTopicViewModel> { ViewModelFactory.createViewModelFactory(this) }

    /**
     * Upper bound on config load errors before the snackbar is shown; see onError for how it is
     * counted.
     */
    private val maxNumberOfRetries = 5

    //Deeplink
    private var menuIdToOpen = -1001
    /**
     * Together with menuIdToOpen above, -1001 means no id came with the intent; the login-skip
     * checks in onCreate compare against it.
     */
    private var assetId = -1001


    /**
     * Notification action read from the extras; when it is null, addDeeplinkParameters adds
     * nothing.
     */
    private var action: String? = ""
    private var playlistId = ""
    private var seriesId = ""
    private var seasonId = ""
    private var assetName = ""
    private var assetType = ""
    private var playlistTitle = ""
    private var notificationTimestamp = 0L
    /**
     * Kept as the Parcels-wrapped list from the intent and forwarded unchanged to the next screen.
     */
    private var videos: Parcelable? = null
    private var isLive = false
    /**
     * Number of onError calls so far; it is never reset, so it counts across every retry of this
     * activity instance.
     */
    private var attempts = 0

    companion object {
        private const val TAG = "SplashScreenActivity"

        // flag to bypass check for login
        const val ARG_IGNORE_LOGIN = "ARG_IGNORE_LOGIN"

        /**
         * Shortcut for notifications without a known asset name or thumbnail; the full overload
         * fills in defaults.
         */
        @JvmStatic
        fun createSplashscreenActivityIntent(context: Context, notificationResponse: NotificationResponse?): Intent {

            return createSplashscreenActivityIntent(context, null, null, notificationResponse)
        }

        /**
         * Builds the splash intent for a push notification. Each isValid check is independent, so
         * one response can add extras for several actions, and every matched branch adds
         * FLAG_ACTIVITY_CLEAR_TOP. A null or invalid response yields a bare intent with no
         * deeplink extras.
         */
        @JvmStatic
        fun createSplashscreenActivityIntent(context: Context,
                                             assetName: String?,
                                             thumbnail: String?,
                                             notificationResponse: NotificationResponse?): Intent {
            val intent = Intent(context, SplashScreenActivity::class.java)

            notificationResponse?.let { response ->
                if (response.isValidNotification()) {
                    // Falls back to the localized loading text so the player list has a title
                    // before the real name is known.
                    val safeAssetName = assetName ?: BasePresenter.getInstance().loadString(context.getString(R.string.loading))
                    val safeAssetThumbnail = thumbnail ?: "not empty" //prevent Thumbnail from being null

                    if (response.isValidPlayAssetNotification()) {
                        val videoList = arrayListOf(PlayerContent(response.assetId,
                                                                  safeAssetThumbnail,
                                                                  safeAssetName,
                                                                  response.playlistId, false, false, false, null))

                        intent.putExtra("ARG_LIVE_MODE", response.isLive)
                        intent.putExtra("ARG_VIDEOS", Parcels.wrap(videoList))
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    if (response.isValidShowAssetNotification()) {
                        try {
                            // The id is parsed to an Int here, and a non-numeric or null id is
                            // stored as -1. For example "abc" gives -1, which onCreate treats as a
                            // supplied id because it differs from -1001.
                            intent.putExtra("ARG_ASSET_ID", Integer.valueOf(response.assetId))
                        } catch (e: NumberFormatException) {
                            intent.putExtra("ARG_ASSET_ID", -1)
                        } catch (e: NullPointerException) {
                            intent.putExtra("ARG_ASSET_ID", -1)
                        }

                        intent.putExtra("ARG_ASSET_NAME", safeAssetName)
                        intent.putExtra("ARG_ASSET_TYPE", response.getAssetTypeOrDefault())
                        intent.putExtra("ARG_PLAYLIST_ID", response.playlistId)
                        intent.putExtra("ARG_ASSET_SERIES_ID", response.seriesId)
                        intent.putExtra("ARG_ASSET_SEASON_ID", response.seasonId)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    if (response.isValidOpenPlaylistNotification()) {
                        intent.putExtra("ARG_PLAYLIST_ID", response.playlistId)
                        // The title is always empty here, so onCreate's login-skip check for
                        // playlists rests on playlistId alone.
                        intent.putExtra("ARG_PLAYLIST_TITLE", "")
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    if (response.isValidOpenMenuOptionNotification()) {
                        intent.putExtra(MainActivity.ARG_MENU_TO_OPEN, response.menuId)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }

                    // Stamped with the time the intent is built, not when the notification
                    // arrived.
                    intent.putExtra(MainActivity.ARG_NOTIFICATION_TIMESTAMP, System.currentTimeMillis())
                    intent.putExtra(MainActivity.ARG_NOTIFICATION_ACTION, response.action)
                }
            }

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Tablets are locked to landscape and phones to portrait, each still following the sensor
        // for 180-degree flips.
        requestedOrientation = if (App.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // Null when the activity is launched without extras; then no deeplink is read and the
        // login check stays on.
        val bundle = intent.extras

        var ignoreLoginState = false

        // Ignore login check if we have arg ignore login or a valid notification action
        if (bundle != null) {
            // Only an explicit true counts; a missing key leaves the login check on.
            ignoreLoginState = bundle.containsKey(ARG_IGNORE_LOGIN) &&
                    bundle.getBoolean(ARG_IGNORE_LOGIN)

            action = bundle.getString(MainActivity.ARG_NOTIFICATION_ACTION, null)
            notificationTimestamp = bundle.getLong(MainActivity.ARG_NOTIFICATION_TIMESTAMP)

            // Each branch reads only the keys the companion factory writes for that action, and
            // can turn ignoreLoginState on but never off.
            action?.let { act ->
                if (act == getString(R.string.notifications_action_play_asset)) {
                    isLive = bundle.getBoolean("ARG_LIVE_MODE", false)
                    videos = bundle.getParcelable("ARG_VIDEOS")
                    videos?.apply {
                        // A play deeplink skips login only when a video list came with it.
                        ignoreLoginState = true
                    }
                }
                if (action == getString(R.string.notifications_action_show_asset)) {
                    assetId = bundle.getInt("ARG_ASSET_ID", -1001)
                    assetName = bundle.getString("ARG_ASSET_NAME", "")
                    assetType = bundle.getString("ARG_ASSET_TYPE", "")
                    playlistId = bundle.getString("ARG_PLAYLIST_ID", "")
                    seriesId = bundle.getString("ARG_ASSET_SERIES_ID", "")
                    seasonId = bundle.getString("ARG_ASSET_SEASON_ID", "")

                    // Login is skipped when any show-asset field was supplied. All fields at their
                    // defaults (-1001 and empty strings) keeps the check, while assetId -1 from a
                    // failed parse is enough on its own to skip it.
                    ignoreLoginState = ignoreLoginState || !(assetId == -1001 && assetName.equals("", true) && playlistId.equals("", true) && seriesId.equals("", true) && seasonId.equals("", true))
                }
                if (action == getString(R.string.notifications_action_open_playlist)) {
                    playlistId = bundle.getString("ARG_PLAYLIST_ID", "")
                    playlistTitle = bundle.getString("ARG_PLAYLIST_TITLE", "")

                    ignoreLoginState = ignoreLoginState || !(playlistId.equals("", true) && playlistTitle.equals("", true))
                }
                if (action == getString(R.string.notifications_action_open_menu)) {
                    try {
                        // Read as a String and parsed. A missing key gives -1001, and non-numeric
                        // text leaves the earlier -1001; both keep the login check.
                        menuIdToOpen = bundle.getString(MainActivity.ARG_MENU_TO_OPEN, "-1001").toInt()
                    } catch (e: NumberFormatException) {
                        //do nothing, keeps the previous value
                    }

                    ignoreLoginState = ignoreLoginState || menuIdToOpen != -1001
                }
            }
        }

        // The layout is set before the presenter is built so that loadBackground can reach the
        // binding.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_splash_screen)

        // The presenter gets the computed ignoreLoginState, and its settings are applied to the
        // background straight away.
        presenter = SplashScreenPresenter(this,
                                          CmsRepositoryImpl(),
                                          CrmRepositoryImpl(),
                                          ignoreLoginState).also {
            loadBackground(it.appSettings)
        }

        goFullScreen()
    }

    /**
     * Only tints the background when the settings contain a splash screen entry; the colour itself
     * comes from BasePresenter, not from appSettings.
     */
    private fun loadBackground(appSettings: AppSettingsResponse.Data?) {
        if (appSettings?.splashScreen == null) {
            return
        }

        binding?.backgroundLayout?.backgroundIv?.setBackgroundColor(BasePresenter.getInstance().backgroundColor)
    }

    //region Lifecycle
    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
    }

    override fun onStart() {
        super.onStart()

        // Routing runs on every onStart, so returning to this activity reruns the download and
        // connectivity checks.
        onStartActions()

        // Both fetches run on each start, and their LiveData observers are tied to this activity's
        // lifecycle.
        subscribeToFirebaseTopicsOnAppLaunch()
        unsubscribeToFirebaseTopicsOnAppLaunch()
    }
    //endregion

    private fun subscribeToFirebaseTopicsOnAppLaunch() {
        // Results arrive through the LiveData observed below, and each listed topic is subscribed
        // with Firebase Messaging.
        pushNotificationsTopicViewModel.fetchTopicsToSubscribeOnAppLaunch(true)
        pushNotificationsTopicViewModel.topicsToSubscribeOnAppLaunchLiveData.observe(this) { topicsToSubscribeList ->
            topicsToSubscribeList.forEach { topic ->
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
            }
        }
    }

    private fun unsubscribeToFirebaseTopicsOnAppLaunch() {
        // Same pattern as the subscribe step, but each returned topic is unsubscribed.
        pushNotificationsTopicViewModel.fetchTopicToUnSubscribeOnAppLaunch()
        pushNotificationsTopicViewModel.topicToUnSubscribeOnAppLaunchLiveData.observe(this) { topicsToUnSubscribeList ->
            topicsToUnSubscribeList.forEach { topic ->
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            }
        }
    }

    /**
     * Executes some actions or logic on [SplashScreenActivity.onStart]
     */
    private fun onStartActions() {
        // The Boolean from removeAllDownloadDataFromLocalStorage is ignored; routing depends only
        // on login, connectivity and the download count. A logged-in user who is offline and has
        // downloads goes to DownloadsActivity, any other offline case goes to
        // OfflineScreenActivity, and when online the configs are loaded.
        val finishBlock = { _: Boolean ->
            countNumberOfDownloads {
                if (presenter?.isUserLoggedIn() == true && !AppUtils.hasInternet() && numberOfDownloads > 0) {
                    DownloadsActivity.startActivity(this, false)
                    finish()
                } else {
                    if (!AppUtils.hasInternet()) {
                        //No connection
                        startActivity(Intent(this, OfflineScreenActivity::class.java))
                        finish()
                    } else {
                        presenter?.loadConfigs()
                    }
                }
            }
        }

        // Logged-out users have local downloads removed before routing; a null presenter takes the
        // else branch and skips the removal.
        if (presenter?.isUserLoggedIn() == false) {
            this.removeAllDownloadDataFromLocalStorage(finishBlock)
        } else {
            finishBlock(true)
        }
    }

    //region SplashScreenView
    override fun displayLoading(isLoading: Boolean) {
        // INVISIBLE keeps the progress bar's space, so the layout does not shift.
        binding?.loadingPb?.visibility = if (isLoading) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Success and error of the anonymous login both continue to the main screen with whatever
     * menus were returned.
     */
    override fun onAnonymousLogin(menus: List<Options>?) {
        onMenus(menus)
    }

    override fun onAnonymousLoginError(menus: List<Options>?) {
        onMenus(menus)
    }

    /**
     * Finishing removes the splash, so pressing back on the update screen does not return here.
     */
    override fun displayUpdateNeeded() {
        startActivity(Intent(this, UpdateActivity::class.java))
        finish()
    }

    /**
     * Shows the geo-block message in place of the splash content and starts no other screen.
     */
    override fun onGeoBlocked() {
        binding?.mainContainer?.visibility = View.GONE
        binding?.geoBlockedLayoutContainer?.title = presenter?.loadString(getString(R.string.content_not_available_title))
        binding?.geoBlockedLayoutContainer?.message = presenter?.loadString(getString(R.string.content_not_available_message))
        binding?.geoBlockedLayoutContainer?.root?.visibility = View.VISIBLE
    }

    override fun onError(error: Error?) {
        // attempts is compared before it is incremented. Errors 1 to 4 each schedule a reload and
        // show 4, 3, 2 and 1 retries left; the fifth error (attempts 4, not below 4) shows the
        // snackbar.
        if (attempts++ < (maxNumberOfRetries - 1)) {
            //Retry until maxNumberOfRetries is reached
            Toast.makeText(this, "An error occurred. Retries left: ${maxNumberOfRetries - attempts}", Toast.LENGTH_SHORT).show()

            // Waits 3000 ms before calling loadConfigs again; only onFinish does any work.
            object : CountDownTimer(3000, 3000) {
                override fun onFinish() {
                    presenter?.loadConfigs()
                }

                override fun onTick(millisUntilFinished: Long) {}
            }.start()
        } else {
            //Display error when max number of retries was reached
            binding?.splashRl?.let { splashLayout ->
                val snackBar = Snackbar.make(splashLayout, "Service not available. Please try again latter.", Snackbar.LENGTH_INDEFINITE)
                // The snackbar stays until it is dismissed, and OK finishes the activity.
                snackBar.setAction("OK") { finish() }
                snackBar.setActionTextColor(resources.getColor(R.color.colorPrimary))
                snackBar.show()
            }
        }
    }

    override fun onMenus(menus: List<Options>?) {

        //Display Welcome message
        if (presenter?.isUserLoggedIn() == true && presenter?.isAnonymousUser() == false) {
            // Stays -1 when the preference cannot be read, which suppresses the welcome toast.
            var loggedOnCounter = -1
            try {
                loggedOnCounter = SharedPreferencesUtils.getAndIncrementLoggedOnCounter(presenter?.accountToken)
            } catch (e: IllegalStateException) {
                //do nothing, there is an exception preference not set yet.
            }
            // The toast needs a counter of 0 or more and a non-empty profile name.
            if (loggedOnCounter >= 0 && !presenter?.profileName.isNullOrEmpty())
                Toast.makeText(this, "${presenter?.loadString(getString(R.string.welcome_back_key))} ${presenter?.profileName}", Toast.LENGTH_LONG).show()
        }

        //Go to main screen
        val mainActivityIntent = Intent(this, MainActivity::class.java)
        // The menus are stored through the presenter before MainActivity is launched.
        presenter?.replaceLocalOptions(menus)
        // CLEAR_TASK with NEW_TASK empties the current task, so MainActivity becomes its root and
        // back does not return to the splash.
        mainActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        mainActivityIntent.putExtra(MainActivity.CONTENT_MENUS_TAG, true)
        addDeeplinkParameters(mainActivityIntent)
        startActivity(mainActivityIntent)
        finish()
    }

    /**
     * Unlike displayUpdateNeeded, this keeps the activity open; the dialog's button sends the user
     * to the Play Store.
     */
    override fun displayForceUpdate() {
        PopupUtils.displayAlertDialog(this, presenter?.loadString(getString(R.string.need_to_update_app_key)), presenter?.loadString(getString(R.string.go_to_store_key)), null,
                                      { _ ->
                                          AppUtils.openPlayStore(this)
                                      },
                                      null)
    }

    // display application logo to the splash screen
    override fun onAppLogo(logoUrl: String) {

        // Spaces are escaped as %20 so that URLs containing them still load; other characters are
        // left as they are.
        val newUrl = logoUrl.replace(" ".toRegex(), "%20")

        // check if image already loaded to the view
        val drawablev = binding?.splashLogoImageView?.drawable
        // A logo that is already shown is kept, so repeated calls do not reload or re-animate it.
        if (drawablev != null) {
            return
        }

        // A resized URL is resolved for the image view first, and that URL is then loaded with a
        // fade-in.
        getResizeImageUrl(binding?.splashLogoImageView, newUrl) { url -> ImageUtils.loadImageWithFadeInAnimation(binding?.splashLogoImageView, url) }
    }

    /**
     * Profile selection is required, and the splash is not finished, so it stays beneath
     * SelectProfileActivity.
     */
    override fun onMissingSelectedProfile(menus: List<Options>?) {
        val selectProfileActivity = Intent(this, SelectProfileActivity::class.java)
        selectProfileActivity.putExtra("ARG_REQUIRE_SELECTION", true)
        startActivity(selectProfileActivity)
    }

    override fun onNotLoggedIn() {
        // A null landing page type becomes empty, and so opens LandingScreenActivity.
        val landingPageType = presenter?.appSettings?.landingPage?.type ?: ""
        // Any type containing none, in any case, skips the landing screen, for example NONE or
        // none_login.
        if (landingPageType.toLowerCase(Locale.ROOT).contains("none")) {
            //Go to Login screen
            skipLandingScreen()
        } else {
            //Go to Landing screen
            val lowerCaseLandingPageType = landingPageType.toLowerCase(Locale.ROOT)
            // Only the exact types horizontal_carousel and vertical_grid, compared in lower case,
            // use the dynamic layout.
            val landingIntent = if (lowerCaseLandingPageType == "horizontal_carousel" || lowerCaseLandingPageType == "vertical_grid") {
                Intent(this, DynamicLandingScreenActivity::class.java)
            } else {
                Intent(this, LandingScreenActivity::class.java)
            }
            // The original type string is passed on, not the lower-cased one.
            landingIntent.putExtra("LANDING_TYPE", landingPageType)

            addDeeplinkParameters(landingIntent)

            startActivity(landingIntent)
            finish()
        }
    }

    /**
     * Rebuilds the presenter with the login check disabled and reruns the start routing, so the
     * flow continues without a landing screen.
     */
    private fun skipLandingScreen() {
        //Go to Login screen
        presenter = SplashScreenPresenter(this, CmsRepositoryImpl(), CrmRepositoryImpl(), true)
        onStartActions()
    }

    /**
     * Hides the status bar and the navigation bar
     */
    fun goFullScreen() {
        // In sticky immersive mode a swipe shows the bars briefly and they hide again; the LAYOUT
        // flags keep the content laid out as if the bars were hidden.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Returns false when the app is locked (appLocked == 1) and true otherwise. A locked app with
     * a non-empty lockedSlug opens that static page and finishes; without one, it swaps in the
     * blocked-app layout and stays open.
     */
    override fun displayAppSettings(settings: AppSettingsResponse.Data?): Boolean {
        settings?.let {
            if (settings.appLocked == 1) {
                settings.lockedSlug?.let { slug ->
                    if (slug.isNotEmpty()) {
                        val intent = Intent(this, StaticActivity::class.java)
                        val settingsItem = SettingsItem()
                        settingsItem.friendlyUrl = slug

                        intent.putExtra("ARG_STATIC", Parcels.wrap(settingsItem))
                        startActivity(intent)
                        finish()
                        return false
                    }
                }

                // This local binding shadows the field, which keeps pointing at the splash
                // layout's views after the content view is replaced.
                val binding = DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.offline_error_message) as OfflineErrorMessageBinding
                binding.logoUrl = presenter?.appSettings?.logoImage?.url
                binding.title = presenter?.loadString(resources.getString(R.string.app_blocked_title))
                binding.message = presenter?.loadString(resources.getString(R.string.app_blocked_message))
                return false
            }
        }
        // Null settings also reach this call and leave the background untouched.
        loadBackground(settings)
        return true
    }
    //endregion

    private fun addDeeplinkParameters(intent: Intent) {
        // Copies back the extras read in onCreate for the matching action. A null action adds
        // nothing, while any non-null action, even an unrecognised one, adds the timestamp.
        action?.let { act ->
            if (act == getString(R.string.notifications_action_play_asset)) {
                intent.putExtra("ARG_LIVE_MODE", isLive)
                // videos is still the Parcels-wrapped list and may be null.
                intent.putExtra("ARG_VIDEOS", videos)
                intent.putExtra(MainActivity.ARG_NOTIFICATION_ACTION, action)
            }
            if (action == getString(R.string.notifications_action_show_asset)) {
                intent.putExtra("ARG_ASSET_ID", assetId)
                intent.putExtra("ARG_ASSET_NAME", assetName)
                intent.putExtra("ARG_ASSET_TYPE", assetType)
                intent.putExtra("ARG_PLAYLIST_ID", playlistId)
                intent.putExtra("ARG_ASSET_SERIES_ID", seriesId)
                intent.putExtra("ARG_ASSET_SEASON_ID", seasonId)
                intent.putExtra(MainActivity.ARG_NOTIFICATION_ACTION, action)
            }
            if (action == getString(R.string.notifications_action_open_playlist)) {
                intent.putExtra("ARG_PLAYLIST_ID", playlistId)
                intent.putExtra("ARG_PLAYLIST_TITLE", playlistTitle)
                intent.putExtra(MainActivity.ARG_NOTIFICATION_ACTION, action)
            }
            if (action == getString(R.string.notifications_action_open_menu)) {
                // Forwarded as an Int, after onCreate parsed it from a String.
                intent.putExtra(MainActivity.ARG_MENU_TO_OPEN, menuIdToOpen)
                intent.putExtra(MainActivity.ARG_NOTIFICATION_ACTION, action)
            }

            intent.putExtra(MainActivity.ARG_NOTIFICATION_TIMESTAMP, notificationTimestamp)
        }
    }
}
