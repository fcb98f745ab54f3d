/*
 * Checks the settings' Wi-Fi-only and most-downloads rules as seen on the details and downloads
 * screens. The network is switched with host.useNetwork, the clock is moved with passSeconds, and
 * the visible texts are read.
 */
package uk.brinerix.template.videoFeatures.downloads

import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner

/** The settings' download rules (Wi-Fi only, the most downloads) on a download from the details. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DownloadRulesTest {

    @Test
    fun offWifiADownloadDoesNotStartAndOnWifiItRuns() = AppHost().use { host ->
        val details = host.details()
        // Off Wi-Fi, a tap on Download must not start anything.
        host.useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        AppHost.click(details.window.decorView, "Download")
        host.passSeconds(3)
        assertTrue(details.texts().toString(), details.texts().contains("Download"))
        // No status such as "Download queued" may appear; only the button's own label may.
        assertFalse(details.texts().toString(), details.texts().any { it.startsWith("Download") && it != "Download" })

        host.useNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        AppHost.click(details.window.decorView, "Download")
        host.settle { details.texts().contains("Download queued") }
        // Twelve seconds take a queued download to completion.
        host.passSeconds(12)
        assertTrue(details.texts().toString(), details.texts().contains("Download completed"))
    }

    @Test
    fun aDownloadUnderWayWaitsOffWifiAndGoesOnWhenWifiIsBack() = AppHost().use { host ->
        host.download(3)
        val downloads = host.downloads()
        host.useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Off Wi-Fi the running download stops, and its row's last text reads "Waiting for
        // network".
        host.passSeconds(6)
        assertEquals("Waiting for network", downloads.texts().last())
        host.useNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        // Once Wi-Fi is back, three seconds are enough for the download to run again.
        host.passSeconds(3)
        assertTrue(downloads.texts().toString(), downloads.texts().last().startsWith("Downloading"))
    }

    @Test
    fun atTheMostDownloadsANewOneIsRefused() = AppHost().use { host ->
        host.server.setDownloadRule("max_downloads", 0)
        val details = host.details()
        AppHost.click(details.window.decorView, "Download")
        host.settle(500)
        val popup = shadowOf(host.app).latestPopupWindow.contentView
        assertEquals(listOf("Download limit reached", "You have reached the maximum number of downloads", "Close"), AppHost.texts(popup))
        host.passSeconds(3)
        // The button still reads "Download", so nothing was queued.
        assertTrue(details.texts().toString(), details.texts().contains("Download"))
    }
}
