package uk.brinerix.template.managers

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.mvp.player.bookmark

/** The bookmark that playback leaves on exit, sent in the background by WorkManager. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BookmarksWorkTest {

    /** Signs in with the main profile and plays the free movie from its details, as the play button does. */
    private fun AppHost.playAMovie(): PlayerActivity {
        signInWithTheMainProfile()
        return play(1001).also { player -> until { player.videoView?.isPlaying == true } }
    }

    private fun AppHost.exitWork() =
        WorkManager.getInstance(app).getWorkInfosByTag(UpdateBookMarkWorker::class.java.name).get()

    @Test
    fun aBookmarkKeptWhileOfflineReachesTheServerWhenTheNetworkIsBack() = AppHost().use { host ->
        val player = host.playAMovie()
        val connectivity = host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork!!
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        host.server.setReachable(false)
        host.pass(40_000)
        // The periodic bookmark is kept on the device.
        host.until { BasePresenter.getInstance().getBookmarkByAssetId(1001, false) == 30L }

        val exitAt = player.videoView!!.playbackPosition / 1000
        player.onBackPressed()
        host.follow()
        host.settle(1000)
        val work = host.exitWork().single { it.state == WorkInfo.State.ENQUEUED }.id

        // The network is back, and the device says so.
        shadowOf(connectivity).setActiveNetworkInfo(online)
        host.server.setReachable(true)
        shadowOf(connectivity).networkCallbacks.forEach {
            it.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network)!!)
        }
        host.until { host.bookmark(1001) == exitAt }
        assertEquals(WorkInfo.State.SUCCEEDED, host.exitWork().single { it.id == work }.state)
    }

    @Test
    fun anExitBeforeTheFirstPingIntervalQueuesNoBookmark() = AppHost().use { host ->
        val player = host.playAMovie()
        // WorkManager, as the app's classes, stays from test to test.
        val before = host.exitWork().map { it.id }
        host.pass(20_000)
        player.onBackPressed()
        host.follow()
        host.settle(1000)
        assertEquals(before, host.exitWork().map { it.id })
        assertEquals(-1L, host.bookmark(1001))
    }
}
