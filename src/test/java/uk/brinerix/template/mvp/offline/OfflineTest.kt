/*
 * Tests of how the app reacts when connectivity goes and returns, using Robolectric's
 * ConnectivityManager shadow. The offline helper clears the active network info and calls onLost
 * on each registered callback. It returns a function that restores the info and calls onAvailable
 * with the same Network. Where the helper is called matters: before any screen starts in the first
 * test, after a download in the second, and during playback in the third.
 */
package uk.brinerix.template.mvp.offline

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.LaunchScreenActivity
import uk.brinerix.template.R
import uk.brinerix.template.mvp.landingscreen.layouts.DynamicLandingScreenActivity
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity
import uk.brinerix.template.videoFeatures.downloads.details
import uk.brinerix.template.videoFeatures.downloads.download
import uk.brinerix.template.videoFeatures.downloads.downloads

/** The network lost and back, as the app's screens see it through their connectivity watcher. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OfflineTest {

    /** The device's network goes; the function returned brings it back and tells the watchers registered for it. */
    private fun AppHost.offline(): () -> Unit {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The Network and its info are captured before clearing, so the restoring function hands
        // back the same objects.
        val network = connectivity.activeNetwork!!
        val info = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Only callbacks registered at this moment are told of the loss. A screen registering
        // later sees only the null active network info.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        return {
            shadowOf(connectivity).setActiveNetworkInfo(info)
            shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        }
    }

    @Test
    fun offlineTheAppOpensTheOfflineScreenAndRestartsWhenTheNetworkIsBack() = AppHost().use { host ->
        val networkBack = host.offline()
        val screen = host.start()
        assertEquals(OfflineScreenActivity::class.java, screen.javaClass)
        // The app's strings are not loaded offline: the offline screen's text comes from the app's config.
        assertEquals(listOf("You're offline", "Check your internet connection and try again."),
            AppHost.texts(screen.window.decorView))

        // Counting the screens first lets the check compare only those opened after the network
        // returns: launch, splash, then landing.
        val before = host.screens.size
        networkBack()
        host.follow()
        assertEquals(listOf(LaunchScreenActivity::class.java, SplashScreenActivity::class.java, DynamicLandingScreenActivity::class.java),
            host.screens.drop(before).map { it.javaClass })
    }

    @Test
    fun offlineADownloadedMoviePlaysFromTheOfflineCatalogFromItsRowInTheDownloads() = AppHost().use { host ->
        host.download(12)
        host.offline()
        val downloads = host.downloads()
        // The exact list also pins the expiry line of the downloaded row.
        assertEquals(listOf("Downloads", "The Long Harbour", "Expires in 29 days"), AppHost.texts(downloads.window.decorView))

        AppHost.click(downloads.window.decorView, "The Long Harbour")
        val player = host.follow() as PlayerActivity
        // The extra defaults to false, so the check fails if the player was started without it.
        assertTrue(player.intent.getBooleanExtra("ARG_OFFLINE_MODE", false))
        AppHost.click(player.window.decorView, AppHost.icon(player.getString(R.string.fa_play)))
        host.until { player.videoView?.isPlaying == true }
        // The played video is the offline catalog's copy.
        assertTrue(player.videoView?.playVideoParams?.isAlreadyDownloaded == true)
    }

    @Test
    fun onTheVodPlayerELosingTheNetworkShowsNoInternetAndPlaybackResumesWhenItIsBack() = AppHost().use { host ->
        host.server.setVodPlayerLayout("player_layout_e")
        val details = host.details()
        AppHost.click(details.window.decorView, "Play")
        val player = host.follow() as PlayerActivity
        host.until { player.videoView?.isPlaying == true }

        val networkBack = host.offline()
        // The popup's three texts are compared in order, and playback must have paused.
        host.settle(500)
        assertEquals(listOf("An error occurred", "No internet connection", "Close"), AppHost.texts(player.popupWindow!!.contentView))
        assertFalse(player.videoView!!.isPlaying)

        networkBack()
        host.until { player.videoView?.isPlaying == true }
        // Once playback has resumed, the popup must no longer be showing.
        assertFalse(player.popupWindow!!.isShowing)
    }
}
