package uk.brinerix.template.managers

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl

/** The bookmark that playback leaves on exit, sent in the background by WorkManager. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BookmarksWorkTest {

    private val crm = CrmRepositoryImpl()

    private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun AppHost.until(done: () -> Boolean) {
        settle(20_000) { pass(100); done() }
        assertTrue(done())
    }

    private fun <T : Any> AppHost.await(source: Single<T>): T {
        var result: Result<T>? = null
        source.subscribeOn(Schedulers.io()).subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        settle(10_000) { result != null }
        return result!!.getOrThrow()
    }

    /** The bookmark that the server holds, in seconds; -1 without one. */
    private fun AppHost.bookmark(assetId: Int): Long = BasePresenter.getInstance().let {
        runCatching { await(crm.getBookmark(it.authToken, "en", it.accountToken, assetId, "android")).data.bookmark }
            .getOrDefault(-1)
    }

    /** Signs in with the main profile and plays the free movie from its details, as the play button does. */
    private fun AppHost.playAMovie(): PlayerActivity {
        val profiles = signIn()
        (AppHost.find(profiles.window.decorView, "Sample Viewer")!!.parent as View).performClick()
        follow()
        val asset = await(CmsRepositoryImpl().fetchAssetDetails("en", "android", "phone", "1001", null, null, null))
        PlayerActivity.startActivity(screens.last(), asset.dataAsset, false)
        return (follow() as PlayerActivity).also { player -> until { player.videoView?.isPlaying == true } }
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
        pass(40_000)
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
        pass(20_000)
        player.onBackPressed()
        host.follow()
        host.settle(1000)
        assertEquals(before, host.exitWork().map { it.id })
        assertEquals(-1L, host.bookmark(1001))
    }
}
