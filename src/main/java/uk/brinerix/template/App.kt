/*
 * Sets up the process-wide application: it stores the running instance, reads device flags from
 * resources and initialises the social SDK, fonts, icons, analytics and the RxJava error handler
 * in onCreate. The same object then serves as the app properties, player, cast and download
 * settings for the multi-player view module. Most of those getters read live values from the
 * shared presenter or shared preferences on each call, while the rest return fixed values.
 * Companion fields hold global flags that other code reads after onCreate has run.
 */
package uk.brinerix.template

import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import com.joanzapata.iconify.Iconify
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import dagger.hilt.android.HiltAndroidApp
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import uk.brinerix.analytics.Analytics
import uk.brinerix.analytics.AnalyticsSettings
import uk.brinerix.analytics.managers.firebase.FirebaseManager
import uk.brinerix.analytics.managers.rollbar.RollbarManager
import uk.brinerix.multiplayerview.customProperties.AppProperties
import uk.brinerix.multiplayerview.settings.CastSettings
import uk.brinerix.multiplayerview.settings.DownloadSettings
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.template.analytics.library.UndeliverableExceptionEvent
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.customRepositories.VideoDataCmsRepository
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.widgets.utils.ImageUtils
import uk.brinerix.template.widgets.utils.fontAwesomeDrawables.FontAwesomeModule

@HiltAndroidApp(android.app.Application::class)
class App : Hilt_App(), AppProperties, PlayerSettings, CastSettings, DownloadSettings
{
    companion object
    {
        private var app: App? = null

        @JvmStatic
        fun getInstance(): App = app ?: App()

        // The getter is renamed so that Java sees instance() instead of a second getInstance(),
        // which would clash with the @JvmStatic function above.
        val instance: App
            @JvmName("instance") get() = getInstance()

        // Created on first access and used by the download getters below and by the foreground
        // lifecycle listener.
        val presenter by lazy { BasePresenter.getInstance() }

        var isDebugging = false
        @JvmField
        var currentMenuOption = Options()
        @JvmField
        var subscriptionSKU: String? = null
        // Two fixed strings are compared, so this starts as false, and the launch screen shows no
        // API picker.
        var showApiChooser: Boolean? = "maroditv" == "beacon"
        @JvmField
        var isTablet = false
        // This initialiser runs once, while isTablet is still false, so onCreate must recompute
        // isPhone after reading isTablet.
        @JvmField
        var isPhone = !isTablet
        @JvmField
        var isRTL = false
        const val isNewTabBlock = true
        const val isPipEnabled = false
        @JvmField
        var showTitleOnScreen = false
        @JvmField
        var showSocialIconsOnSideMenu = true
    }

    override val usePlaybackSpeedSettings = false

    // Holds the default instance until initAnalytics replaces it, so any tracking before that goes
    // to the default.
    private var mAnalytics = Analytics.defaultInstance

    private val TAG = "App"

    override fun onCreate()
    {
        super.onCreate()

        // Foreground starts of the whole process now trigger the listener, which reloads cache
        // keys through the presenter.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleListener())

        // This is stored before the settings setup below, because getContext and getName read it
        // and fall back to this object or an empty string while it is null.
        app = this
        isTablet = resources.getBoolean(R.bool.isTablet)
        isPhone = !isTablet
        isRTL = resources.getBoolean(R.bool.isRTL)

        FirebaseManager.setCrashlyticsEnabled(BuildConfig.IS_CRASHLYTICS_AVAILABLE)

        // Applies the default URL when none is stored; a stored URL (ApiUtils.setBaseUrl) is kept.
        if(ApiUtils.getBaseUrl() == null)
        {
            ApiUtils.setBaseUrl("https://beacon.playback.api.brightcove.com/maroditv/api/")
        }

        // Set up Twitter
        val twitterAuthConfig = TwitterAuthConfig(getString(R.string.com_twitter_sdk_android_CONSUMER_KEY), getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET))
        // Debug logging follows isDebugging, which is still false here unless it was set
        // beforehand.
        val twitterConfig = TwitterConfig.Builder(this).logger(DefaultLogger(Log.DEBUG)).twitterAuthConfig(twitterAuthConfig).debug(isDebugging).build()
        Twitter.initialize(twitterConfig)

        // The flag is cleared on every process start, so it only reflects the current launch.
        SharedPreferencesUtils.setUserBiometricAuthAfterAppLaunched(false)
        // This passes this object in all of its settings roles, with a context wrapper that
        // applies the font setup configured just below.
        initMultiPlayerViewSettings()

        // The default font is applied only to views inflated through contexts wrapped by
        // ViewPumpContextWrapper, such as those produced by the wrapper lambda in
        // initMultiPlayerViewSettings.
        ViewPump.init(ViewPump
                .builder()
                .addInterceptor(CalligraphyInterceptor(
                        CalligraphyConfig
                                .Builder()
                                .setDefaultFontPath(getString(R.string.font_path_normal))
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build())

        Iconify.with(FontAwesomeModule())

        initAnalytics()
        ImageUtils.ImageResizeProperties.createDefaultImageResizeProperties()

        // Without a handler, RxJava passes undeliverable errors to the thread's uncaught handler
        // and the app crashes. Here they are tracked and logged, and other error types are
        // logged.
        RxJavaPlugins.setErrorHandler { e ->
            if(e is UndeliverableException)
            {
                // The lambda reads mAnalytics when it runs, so the instance set by initAnalytics
                // is used. A missing base URL is sent as an empty string.
                mAnalytics.track(UndeliverableExceptionEvent(e.cause.toString(), ApiUtils.getBaseUrl() ?:""))
                Log.e(TAG, "Undeliverable exception received ${e.cause}")
            }
            else
            {
                Log.e(TAG, "Rx error received", e)
            }
        }
    }

    private fun initAnalytics()
    {
        val settings = AnalyticsSettings("com.marodi.app")
        val analytics = Analytics(settings, RollbarManager(this, true), FirebaseManager(this, true))
        mAnalytics = analytics
    }

    private fun initMultiPlayerViewSettings()
    {
        // The lambda accepts a nullable context and falls back to getContext() before wrapping it.
        MultiPlayerViewSettings.setupMultiPlayerViewSettings(this, VideoDataCmsRepository.getInstance(), this, this, this)
        { context ->
            ViewPumpContextWrapper.wrap(context ?: this@App.getContext())
        }
    }

    override fun getAnalytics() = mAnalytics

    override fun getName() = app?.getString(R.string.app_name) ?: ""

    override fun getContext() = app?.applicationContext ?: this

    override fun getAppDeviceId() = AppUtils.getDeviceId(false)

    // Null settings or a missing external-screen flag give false, and only an explicit true
    // enables casting.
    override fun isCastEnabled() = (BasePresenter.getInstance().appSettings?.externalScreens?.isChromecastActive == true)

    override fun getScaleType() = PlayerSettings.ScaleType.FIT_CENTER

    override fun getCurrentPlayerType() = PlayerSettings.PlayerType.BRIGHTCOVE

    override fun getAppLanguage() = BasePresenter.getInstance().appLanguage

    override fun getApplicationId() = "com.marodi.app"

    // Downloads are off when the user profile features are null.
    override fun isDownloadEnabled() = BasePresenter.getInstance().userConfigurationsProfileFeatures?.isDownloadsActive == true

    // Downloads are restricted to Wi-Fi when either the user's stored preference or the
    // presenter's download rules demand it.
    override fun isDownloadWifiOnly() = SharedPreferencesUtils.isWifiOnly() || presenter.getDownloadRules().isWifiOnly

    override fun getEnabledSubtitles() = presenter.getDownloadRules().isEnabledSubtitles

    override fun getAutoDeleteAfterWatched() = presenter.getDownloadRules().isAutoDeleteAfterWatched

    // The value is in milliseconds, converted by the download rules.
    override fun getMaxPeriod() = presenter.getDownloadRules().getMaxPeriodInMilliseconds()

    override fun getPlaybackEnv() = BasePresenter.getInstance().appSettings?.playbackEnv ?: ""

    // Expired videos are never deleted automatically and the asset limit is fixed at 1000. Neither
    // cached data nor the video features adapter is used, whatever the settings say.
    override fun getDeleteExpiredVideos() = false

    override fun getMaxAssets() = 1000L

    override fun getUseCachedData() = false

    override fun getUseVideoFeaturesAdapter() = false
}
