package uk.brinerix.multiplayerview.settings

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.Locale
import uk.brinerix.multiplayerview.customProperties.AppProperties
import uk.brinerix.multiplayerview.data.VideoDataApi

/**
 * The player library's settings, set up once by the app at its start: the app's properties, the
 * API that refreshes stored videos, the player, cast and download settings, and the wrapper that
 * the library's own activities put around their base context.
 */
object MultiPlayerViewSettings {

    lateinit var app: AppProperties
        private set

    @JvmName("appOf")
    fun getApp(): AppProperties = app
    lateinit var videoDataApi: VideoDataApi
        private set
    lateinit var playerSettings: PlayerSettings
        private set
    lateinit var castSettings: CastSettings
        private set
    lateinit var downloadSettings: DownloadSettings
        private set

    private var contextWrapper: (Context?) -> Context = { context -> context ?: app.context }

    fun setupMultiPlayerViewSettings(
        app: AppProperties,
        videoDataApi: VideoDataApi,
        playerSettings: PlayerSettings,
        castSettings: CastSettings,
        downloadSettings: DownloadSettings,
        contextWrapper: (Context?) -> Context
    ) {
        this.app = app
        this.videoDataApi = videoDataApi
        this.playerSettings = playerSettings
        this.castSettings = castSettings
        this.downloadSettings = downloadSettings
        this.contextWrapper = contextWrapper
    }

    /**
     * The context as the app wraps it (its fonts, for one), for the library's activities.
     */
    fun wrapContext(context: Context?): Context = contextWrapper(context)

    /**
     * True when the device's active network reaches the internet.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        val connectivityManager =
            (context ?: app.context).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * Sets the app's language on the context's resources (and as the default locale), so that the
     * library's screens show it. Nothing changes while the app has no language.
     */
    fun setAppLanguageConfiguration(context: Context) {
        val language = app.appLanguage
        if (language.isNullOrEmpty()) return
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}
