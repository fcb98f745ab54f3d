package uk.brinerix.template.utils

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat

import kotlin.math.roundToInt

import org.parceler.Parcels

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.details.DetailsActivity
import uk.brinerix.template.mvp.epg.EpgFragment
import uk.brinerix.template.mvp.liveEvents.LiveEventDetailsActivity
import uk.brinerix.template.mvp.liveplayer.LivePlayerActivity
import uk.brinerix.template.mvp.navigation.NavigationActivity
import uk.brinerix.template.mvp.search.BaseSearchFragment
import uk.brinerix.template.mvp.search.SearchActivity
import uk.brinerix.template.videoFeatures.AppVideoFeaturesView
import uk.brinerix.template.widgets.utils.MenuUtils

object AppUtils {
    private var lastClickEventTime: Long = 0
    private var hasInsertedParentalPinValue: Boolean = false
    private var hasInsertedParentalPinForAutoPlay: Boolean = false
    // When set, the next setHasInsertedParentalPin call is skipped once
    private var preventFromSwapHasInsertedParentalPinStateOnce: Boolean = false

    /**
     * This matches exactly three dot-separated digit groups, so "3.0" has no match.
     */
    private const val VERSION_REGEX = """\d+\.\d+\.\d+"""

    @JvmStatic
    @JvmOverloads
    fun getAppBuildNumber(app: Application = App.instance): Int {
        return try {
            app.applicationContext.packageManager.getPackageInfo(
                app.applicationContext.packageName,
                0
            ).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // A build number of 1 is returned when the package info cannot be read.
            1
        }
    }

    fun getAppVersionName(app: Application = App.instance): String {
        return try {
            app.applicationContext.packageManager.getPackageInfo(
                app.applicationContext.packageName,
                0
            ).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "N.A."
        }
    }

    fun getPackageName(app: Application = App.instance): String {
        return try {
            app.applicationContext.packageManager.getPackageInfo(
                app.applicationContext.packageName,
                0
            ).packageName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    fun getDatabaseName(app: Application = App.instance): String {
        try {
            val packageName = app.applicationContext.packageManager.getPackageInfo(
                app.applicationContext.packageName,
                0
            ).packageName
            // For example, package "a.b" gives "a.b-db". If the lookup fails, the name is
            // "no-name-db".
            return "$packageName-db"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return "no-name" + "-db"
    }

    @JvmStatic
    @JvmOverloads
    fun getSharePrefsName(app: Application = App.instance): String {
        try {
            val packageName = app.applicationContext.packageManager.getPackageInfo(
                app.applicationContext.packageName,
                0
            ).packageName
            // For example, package "a.b" gives "a.b-sp". If the lookup fails, the name is
            // "no-name-sp".
            return "$packageName-sp"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return "no-name" + "-sp"
    }

    @JvmStatic
    @JvmOverloads
    fun getAppMajorVersion(versionName: String = "3.0.60 - P.728c6cca0"): String? {
        // The split is on literal dots, so "3.0.60 - P.728c6cca0" gives "3". A string without dots
        // comes back whole.
        val items = versionName.split("\\.".toRegex())

        return if (items.isNotEmpty()) {
            items[0]
        } else {
            null
        }
    }

    @JvmStatic
    @JvmOverloads
    fun getDeviceId(
        encrypted: Boolean = true,
        app: Application = App.instance,
        androidId: String? = Settings.Secure.getString(app.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
    ): String {
        var resultString = "Unknown"
        // Without an ANDROID_ID the result is "Unknown", whether or not hashing was asked for.
        if (androidId == null) {
            return resultString
        }

        // With hashing on, the id is returned as its MD5 hex string. Any exception during hashing
        // gives "Unknown".
        resultString = if (encrypted) {
            try {
                md5(androidId)
            } catch (e: Exception) {
                return resultString
            }
        } else {
            androidId
        }

        return resultString
    }

    fun md5(s: String): String {
        try {
            // Create MD5 Hash
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()

            // Create Hex String
            val hexString = StringBuilder()

            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives "ff"
                // rather than "ffffffff". Values below 16 get a leading zero, so 0x0a becomes
                // "0a", and the hash is always 32 hex characters.
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2) {
                    h = "0$h"
                }
                hexString.append(h)
            }

            return hexString.toString()

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return ""
    }

    @JvmStatic
    @JvmOverloads
    fun dealWithItemClick(
        fragment: Fragment? = null,
        activity: FragmentActivity? = fragment?.activity,
        contents: Contents?,
        seekTime: Long = -1,
        currentClickEventTime: Long = System.currentTimeMillis()
    ) {
        // A caller that hands its fragment and a null activity means the fragment's own.
        val activity = activity ?: fragment?.activity ?: return

        // Clicks within 500 ms of the last accepted click are dropped, and only accepted clicks
        // move the mark. For example, if a click is accepted at 1000, one at 1400 is ignored and
        // one at 1500 goes through. The mark is shared by every caller.
        if (currentClickEventTime - lastClickEventTime < 500) {
            return
        } else {
            lastClickEventTime = currentClickEventTime
        }

        val detailsActivityIntent = Intent(activity, DetailsActivity::class.java)
        // Details screens opened from search are told to hide their own search entry.
        val hideSearch = activity is SearchActivity || (fragment is BaseSearchFragment<*>)

        // A null contents falls into the else branch with the type null. In every named branch,
        // contents cannot be null because its type matched, so the !! there holds.
        when (contents?.type) {
            "movies" -> {
                detailsActivityIntent.apply {
                    putExtra("ARG_ASSET_ID", contents!!.id)
                    putExtra("ARG_ASSET_NAME", contents.name)
                    putExtra("ARG_ASSET_TYPE", contents.type)
                    putExtra("ARG_PLAYLIST_ID", contents.playlistId)
                    putExtra("ARG_HIDE_SEARCH", hideSearch)
                }

                activity.startActivity(detailsActivityIntent)
            }
            "channels" -> {
                val currentMenuOption = App.currentMenuOption
                if (currentMenuOption != null) {
                    LivePlayerActivity.startActivity(
                        activity,
                        currentMenuOption,
                        BasePresenter.getInstance().appSettings?.playerLayouts?.channels?.type,
                        contents!!.id,
                        seekTime,
                        -1,
                        fragment == null || fragment is EpgFragment
                    )
                } else {
                    LivePlayerActivity.startActivity(activity, contents!!.id, seekTime)
                }
            }
            "series" -> {
                detailsActivityIntent.apply {
                    putExtra("ARG_ASSET_ID", contents!!.id)
                    putExtra("ARG_ASSET_NAME", contents.name)
                    putExtra("ARG_ASSET_TYPE", contents.type)
                    putExtra("ARG_HIDE_SEARCH", hideSearch)
                }

                activity.startActivity(detailsActivityIntent)
            }
            "episodes" -> {
                detailsActivityIntent.apply {
                    putExtra("ARG_ASSET_ID", contents!!.id)
                    putExtra("ARG_ASSET_NAME", contents.name)
                    putExtra("ARG_ASSET_TYPE", contents.type)
                    putExtra("ARG_ASSET_SERIES_ID", contents.seriesId)
                    putExtra("ARG_ASSET_SEASON_ID", contents.seasonId)
                    putExtra("ARG_HIDE_SEARCH", hideSearch)
                }

                activity.startActivity(detailsActivityIntent)
            }
            "downloads" -> {
                // Offline playback goes to whichever of the activity or the fragment implements
                // AppVideoFeaturesView, with the activity checked first. If neither does, the
                // click does nothing.
                var videoPlayer: AppVideoFeaturesView? = null

                if (activity is AppVideoFeaturesView) {
                    videoPlayer = activity
                } else if (fragment is AppVideoFeaturesView) {
                    videoPlayer = fragment
                }

                videoPlayer?.playVideoOffline(contents)
            }
            "seasons" -> {
                detailsActivityIntent.apply {
                    putExtra("ARG_ASSET_ID", contents!!.id)
                    putExtra("ARG_ASSET_NAME", contents.name)
                    putExtra("ARG_ASSET_TYPE", contents.type)
                    putExtra("ARG_ASSET_SERIES_ID", contents.seriesId)
                    // A season is its own season, so the content's own id is passed, as a string,
                    // as the season id.
                    putExtra("ARG_ASSET_SEASON_ID", "${contents.id}")
                    putExtra("ARG_HIDE_SEARCH", hideSearch)
                }

                activity.startActivity(detailsActivityIntent)
            }
            "events" -> {
                val liveEventDetailsActivityIntent = Intent(activity, LiveEventDetailsActivity::class.java).apply {
                    putExtra("ARG_ASSET_ID", contents!!.id)
                    putExtra("ARG_ASSET_NAME", contents.name)
                    putExtra("ARG_ASSET_TYPE", contents.type)
                    putExtra("ARG_PLAYLIST_ID", contents.playlistId)
                    putExtra("ARG_HIDE_SEARCH", hideSearch)
                }

                activity.startActivity(liveEventDetailsActivityIntent)
            }
            "navigations" -> {
                NavigationActivity.startActivity(activity, contents)
            }
            else -> {
                Toast.makeText(activity, "TODO: ${contents?.type}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JvmStatic
    fun showSearchView(context: Context?) {
        if (context == null) {
            return
        }

        var searchMenuOption: Options? = null
        // With no menu loaded, the list is empty and search starts without a menu option extra.
        val menuItems = MenuUtils.getInstance()?.getMenu()?.items ?: ArrayList()

        for (menuOption in menuItems.filterIsInstance<Options>()) {
            if (menuOption.optionType == "search") {
                searchMenuOption = menuOption
                break
            }
        }

        val searchActivityIntent = Intent(context, SearchActivity::class.java)
        if (searchMenuOption != null) {
            searchActivityIntent.putExtra(
                "ARG_SEARCH_MENU_OPTION",
                Parcels.wrap(searchMenuOption)
            )
        }

        context.startActivity(searchActivityIntent)
    }

    @JvmStatic
    fun hasInsertedParentalPin(): Boolean {
        return hasInsertedParentalPinValue
    }

    @JvmStatic
    fun setHasInsertedParentalPin(value: Boolean) {
        // When the skip-once flag is set, this call leaves the stored value unchanged and clears
        // the flag, so only the next call after it is ignored.
        if (!preventFromSwapHasInsertedParentalPinStateOnce) {
            hasInsertedParentalPinValue = value
        } else {
            preventFromSwapHasInsertedParentalPinStateOnce = false
        }
    }

    @JvmStatic
    fun hasInsertedParentalPinForAutoPlay(): Boolean {
        return hasInsertedParentalPinForAutoPlay
    }

    @JvmStatic
    fun setHasInsertedParentalPinForAutoPlay(value: Boolean) {
        hasInsertedParentalPinForAutoPlay = value
    }

    @JvmStatic
    fun setPreventFromSwapHasInsertedParentalPinStateOnce(value: Boolean) {
        AppUtils.preventFromSwapHasInsertedParentalPinStateOnce = value
    }

    @JvmStatic
    @JvmOverloads
    fun isConnectedToWifi(app: Application = App.instance): Boolean {
        val manager = app.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A network that is still connecting counts as connected.
        val info = manager?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

        return (info != null && info.isConnectedOrConnecting)
    }

    @JvmStatic
    @JvmOverloads
    fun hasInternet(app: Application = App.instance): Boolean {
        val manager = app.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val info1 = manager?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        val info2 = manager?.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)

        // Only the Wi-Fi and mobile networks are checked. Any other network type is not counted.
        return (info1 != null && info1.isConnectedOrConnecting) || (info2 != null && info2.isConnectedOrConnecting)
    }

    @JvmStatic
    @JvmOverloads
    fun setBackground(
        container: View?,
        imageView: ImageView?,
        presenter: BasePresenter,
        menuOption: Options?,
        overrideFromMenu: Boolean = false,
        isTablet: Boolean = App.isTablet
    ) {
        val color = presenter.backgroundColor

        // An image is tried only when the presenter uses a background image or the caller forces
        // it. Tablets use the horizontal image and phones the vertical one. The menu option's
        // image comes first, then the presenter's, and the plain colour is used when both are null
        // or empty.
        if (!presenter.isBackgroundImage && !overrideFromMenu) {
            imageView?.visibility = View.INVISIBLE
            container?.setBackgroundColor(color)
        } else {
            var imageUrl: String? = null

            try {
                imageUrl =
                    if (isTablet) menuOption?.background?.horizontalImage?.urlHorizontal else menuOption?.background?.verticalImage?.urlVertical
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Log.d("imageUrl", "$imageUrl")
            Log.d("color", "$color")

            if (imageUrl == null || imageUrl.isEmpty()) {
                try {
                    imageUrl =
                        if (isTablet) presenter.getBackground()?.horizontalImage?.urlHorizontal else presenter.getBackground()?.verticalImage?.urlVertical
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            if (imageUrl == null || imageUrl.isEmpty()) {
                imageView?.visibility = View.INVISIBLE
                container?.setBackgroundColor(color)
            } else {
                imageView?.visibility = View.VISIBLE
                // The background colour also serves as the placeholder while the image loads.
                ImageUtils.setImageWithDrawablePlaceholder(imageView, imageUrl, ColorDrawable(color))
            }
        }
    }

    /**
     * Starts the in-app review flow. If it can't be requested, or the flow fails or finishes
     * too quickly to have been shown (e.g. because of the in-app review quota), the app's page
     * in the Play Store is opened instead so the user can rate the app.
     */
    @JvmStatic
    fun rateApp(context: Context?) {
        if (context == null) return

        val backupAction = Runnable {
            try {
                context.startActivity(
                    rateIntentForUrl(context = context, url = "market://details")
                )
            } catch (e: ActivityNotFoundException) {
                context.startActivity(
                    rateIntentForUrl(context = context, url = "https://play.google.com/store/apps/details")
                )
            }
        }

        ReviewManagerFactory.create(context).also { reviewManager ->
            reviewManager.requestReviewFlow().also { requestReviewFlow ->
                requestReviewFlow.addOnCompleteListener { request ->
                    if (request.isSuccessful) {
                        val reviewInfo = request.result as ReviewInfo
                        // When the context is not an Activity, the review flow is not launched and
                        // the store page is not opened either.
                        if (context is Activity) {
                            val flowLaunchTime = System.currentTimeMillis()
                            // We got the ReviewInfo object
                            val flow = reviewManager.launchReviewFlow(context, reviewInfo)
                            flow.addOnCompleteListener {
                                val elapsedTime = System.currentTimeMillis() - flowLaunchTime
                                // The flow has finished. The API does not indicate whether the user
                                // reviewed or not, or even whether the review dialog was shown.
                                // If the flow failed or finished within 1 second, the dialog was
                                // most likely not shown, so a backup action is taken. Open the
                                // rating page in Google Play Store.
                                if (it.isSuccessful.not() || elapsedTime <= 1000) {
                                    backupAction.run()
                                }
                            }
                        }
                    } else {
                        // There was a problem, fall back to the store page.
                        backupAction.run()
                    }
                }
            }
        }
    }

    /**
     * Creates an intent for showing rating for the current app in Google Play Market.
     */
    private fun rateIntentForUrl(context: Context, url: String): Intent {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(String.format("%s?id=%s", url, context.packageName)) // create url
        )

        // NO_HISTORY keeps the store page out of the back stack. MULTIPLE_TASK with NEW_DOCUMENT
        // opens it as a separate task.
        val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT

        intent.addFlags(flags)

        return intent
    }

    /**
     * This method converts DP unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in DP (Device independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return The equivalent px value
     */
    @JvmStatic
    fun convertDpToPixel(dp: Int, context: Context?): Int =
        if (context == null) 0 else convertDpToPixel(dp.toFloat(), context).roundToInt()

    /**
     * This method converts DP unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in DP (Device independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return The equivalent px value
     */
    @JvmStatic
    fun convertDpToPixel(dp: Float, context: Context?): Float =
            if (context == null) 0F
            else dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)

    @JvmStatic
    fun formattedDate(date: String?): String {
        if (date == null) {
            return ""
        }

        var selector: String? = ""

        try {
            // The output pattern is a stored string whose key is read from resources. A missing
            // value becomes an empty pattern, and a NullPointerException on the way falls back to
            // "yyyy/MM/dd".
            selector = BasePresenter.getInstance().loadString(App.instance.applicationContext.getString(R.string.date_formatter))
            if (selector == null) {
                selector = ""
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            selector = "yyyy/MM/dd"
        }

        var formattedDate = ""

        try {
            // The input must match "yyyy-MM-dd'T'HH:mm:ssZ", where Z is an RFC 822 offset such as
            // +0000. Input that fails to parse yields an empty string.
            formattedDate =
                    SimpleDateFormat(selector).format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(date))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return formattedDate
    }

    @JvmStatic
    fun restartApp(context: Context?) {
        if (context == null) return
        if (context.packageManager == null) return

        context.packageManager.getLaunchIntentForPackage(context.packageName).also { intent ->
            if (intent != null) {
                // The launch intent from the package manager already carries NEW_TASK. Adding
                // CLEAR_TASK empties that task before the launcher activity starts again.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(intent)
            } else if (context is AppCompatActivity) {
                context.finish()
            }
        }
    }

    @JvmStatic
    fun isAutoRotationEnabled(): Boolean {
        // A setting of 1 means auto-rotation is on. An unset value reads as 0, which means off.
        return Settings.System.getInt(App.instance.context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
    }

    @JvmStatic
    @JvmOverloads
    fun getVersionWithoutSuffix(version: String = "3.0.60 - P.728c6cca0"): String? {
        // Get only the version without any extra suffix
        return Regex(VERSION_REGEX).find(version)?.value
    }

    @JvmStatic
    @JvmOverloads
    fun openPlayStore(
        context: Context?,
        app: Application = App.instance,
        playStoreUrl: String = LocalConfigUtils.getPlayStoreUrl(app)
    ) {
        // Get the package name
        val packageName = getPackageName(app)
        // With no package name there is no details link to build, so the configured store URL is
        // opened as it is.
        if (packageName.isEmpty()) {
            // Open the showcase page when the package name is empty for any reason
            context?.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(playStoreUrl)
                )
            )
            return
        }

        try {
            // Try to open the app page in the user's Store through the packageName
            context?.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (exception: ActivityNotFoundException) {
            // No store app can handle market links, open the Play Store web page
            context?.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    @JvmStatic
    fun createLoginLauncher(
        activity: ComponentActivity?,
        callback: (ActivityResult) -> Unit
    ): ActivityResultLauncher<Intent>? {
        // registerForActivityResult has to be called before the activity reaches STARTED, so this
        // belongs in setup such as onCreate. A null activity gives a null launcher.
        return activity?.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            callback(it)
        }
    }

    /**
     * This puts every flag and the click timer back to its starting value, so a stored PIN state
     * does not carry over.
     */
    fun reset() {
        lastClickEventTime = 0
        hasInsertedParentalPinValue = false
        hasInsertedParentalPinForAutoPlay = false
        preventFromSwapHasInsertedParentalPinStateOnce = false
    }
}
