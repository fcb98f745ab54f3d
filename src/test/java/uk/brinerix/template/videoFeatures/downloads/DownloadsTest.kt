package uk.brinerix.template.videoFeatures.downloads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.details.DetailsActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity

/** The screen's texts, in order. */
internal fun Activity.texts() = AppHost.texts(window.decorView)

/** The details of a movie whose downloads flag is on, for the viewer on the viewer's profile, on Wi-Fi (the rules' network). */
internal fun AppHost.details(): Activity {
    useNetwork(NetworkCapabilities.TRANSPORT_WIFI)
    val profiles = signIn()
    AppHost.click(profiles.window.decorView, "Sample Viewer")
    settle { profiles.isFinishing }
    val details = start(Intent(app, DetailsActivity::class.java).putExtra("ARG_ASSET_ID", 1001)
        .putExtra("ARG_ASSET_NAME", "The Long Harbour").putExtra("ARG_ASSET_TYPE", "movies"))
    settle { details.texts().contains("Favourite") }
    return details
}

/** The app's clock moves on by [seconds] (the offline catalog moves a download a step a second). */
internal fun AppHost.passSeconds(seconds: Long) {
    pass(seconds * 1000)
    settle(300)
}

/** The downloads screen, with its list loaded (it loads a second after it shows). */
internal fun AppHost.downloads(): Activity {
    val screen = start(Intent(app, DownloadsActivity::class.java))
    settle { pass(100); screen.texts().size > 1 }
    return screen
}

/** A download of The Long Harbour from its details, under way for [seconds]. */
internal fun AppHost.download(seconds: Long) {
    val details = details()
    AppHost.click(details.window.decorView, "Download")
    settle { details.texts().contains("Download queued") }
    passSeconds(seconds)
}

/** A download from a details screen, against the player library's offline catalog (stand-in). */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DownloadsTest {

    @Test
    fun aDownloadFromTheDetailsIsQueuedRunsAndCompletes() = AppHost().use { host ->
        val details = host.details()
        AppHost.click(details.window.decorView, "Download")
        host.settle { details.texts().contains("Download queued") }
        assertTrue(details.texts().toString(), details.texts().contains("Download queued"))

        host.passSeconds(2)
        assertTrue(details.texts().toString(), details.texts().contains("Downloading"))
        AppHost.click(details.window.decorView, "Downloading")
        host.settle(500)
        val popup = shadowOf(host.app).latestPopupWindow
        assertTrue(AppHost.texts(popup.contentView).toString(), AppHost.texts(popup.contentView).contains("10%"))
        popup.dismiss()

        host.passSeconds(10)
        assertTrue(details.texts().toString(), details.texts().contains("Download completed"))
    }

    @Test
    fun startedOfflineWithADownloadTheAppOpensTheDownloads() = AppHost().use { host ->
        val details = host.details()
        AppHost.click(details.window.decorView, "Download")
        host.settle { details.texts().contains("Download queued") }
        host.passSeconds(12)

        val connectivity = shadowOf(host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setDefaultNetworkActive(false)
        connectivity.setActiveNetworkInfo(null)
        val screen = host.start(Intent(host.app, SplashScreenActivity::class.java))
        assertEquals(DownloadsActivity::class.java, screen.javaClass)
        assertEquals("Downloads", screen.title.toString())
    }

    /** The options of the list's first row, from its download status. */
    private fun AppHost.rowOptions(downloads: Activity): View {
        downloads.findViewById<View>(R.id.download_status_layout).performClick()
        settle(300)
        return shadowOf(app).latestPopupWindow.contentView
    }

    /** The list's first download's progress, in percent, while it is [state]. */
    private fun Activity.progress(state: String) =
        texts().first { it.startsWith("$state ") }.removePrefix("$state ").removeSuffix("%").toInt()

    @Test
    fun theDownloadsListShowsADownloadWithItsProgress() = AppHost().use { host ->
        host.download(3)
        val downloads = host.downloads()
        assertEquals(listOf("Downloads", "The Long Harbour"), downloads.texts().take(2))
        assertTrue(downloads.texts().toString(), downloads.progress("Downloading") in 20..90)
    }

    @Test
    fun aDownloadIsPausedResumedAndDeletedFromItsRow() = AppHost().use { host ->
        host.download(3)
        val downloads = host.downloads()
        AppHost.click(host.rowOptions(downloads), "Pause")
        host.passSeconds(3)
        val paused = downloads.progress("Paused")
        host.passSeconds(3)
        assertEquals(paused, downloads.progress("Paused"))

        AppHost.click(host.rowOptions(downloads), "Resume")
        host.passSeconds(3)
        assertTrue(downloads.texts().toString(), downloads.progress("Downloading") > paused)

        AppHost.click(host.rowOptions(downloads), "Delete")
        host.settle(300)
        AppHost.click(shadowOf(host.app).latestPopupWindow.contentView, "Delete")
        host.passSeconds(3)
        assertEquals(listOf("Downloads", "No content"), downloads.texts())
    }
}
