/*
 * Runs the MultiPlayerView under Robolectric: playback of a catalog video, a catalog failure, a
 * download's whole lifecycle, ExoPlayer preparation, teardown, touch forwarding and crop scaling.
 * Each test builds a HostActivity and waits with idleUntil. idleUntil turns the main looper until
 * the player reports back through the activity's callbacks into events. TestApp is a single object
 * shared by every test, so setUp resets its player type and scale before installing the settings
 * and the catalog URL. Each test instance starts its own loopback HttpServer, and tearDown clears
 * the catalog URL and stops it.
 */
package uk.brinerix.multiplayerview

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import com.brightcove.player.edge.Catalog
import com.google.android.exoplayer2.Player
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.brinerix.analytics.Analytics
import uk.brinerix.multiplayerview.customProperties.AppProperties
import uk.brinerix.multiplayerview.data.AppDatabase
import uk.brinerix.multiplayerview.data.VideoDataApi
import uk.brinerix.multiplayerview.data.models.BrightcoveAccountData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.settings.CastSettings
import uk.brinerix.multiplayerview.settings.DownloadSettings
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.multiplayerview.videoFeaturesComponents.downloads.BrightcoveDownloadHandler
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.BrightcovePlayerFragment
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.exoplayer.ExoPlayerFragment
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesActivity
import uk.brinerix.template.R

// The player library as the app joins it: its settings handed over as App.initMultiPlayerViewSettings
// does, a video features activity hosting a MultiPlayerView, and the catalog's route served here.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerLibraryTest {

    /** The app's side of the settings, as App implements them. */
    object TestApp : AppProperties, PlayerSettings, CastSettings, DownloadSettings {
        /**
         * Mutable so that a test can pick ExoPlayer before startPlayer builds the fragment; setUp
         * puts it back.
         */
        var playerType = PlayerSettings.PlayerType.BRIGHTCOVE
        /**
         * Mutable so that the crop test can pick CENTER_CROP before startPlayer; setUp puts it
         * back.
         */
        var scale = PlayerSettings.ScaleType.FIT_CENTER
        override fun getName() = "Template"
        override fun getContext(): Context = RuntimeEnvironment.getApplication()
        override fun getAppDeviceId() = "device"
        override fun getApplicationId() = "com.marodi.app"
        override fun getAppLanguage() = ""
        override fun getPlaybackEnv() = ""
        override fun getAnalytics() = Analytics.defaultInstance
        override fun getScaleType() = scale
        override fun getCurrentPlayerType() = playerType
        override val usePlaybackSpeedSettings = false
        override fun getUseCachedData() = false
        override fun isCastEnabled() = false
        override fun isDownloadEnabled() = true
        override fun isDownloadWifiOnly() = false
        override fun getEnabledSubtitles() = false
        override fun getAutoDeleteAfterWatched() = false
        override fun getMaxPeriod() = 0L
        override fun getDeleteExpiredVideos() = false
        override fun getMaxAssets() = 1000L
        override fun getUseVideoFeaturesAdapter() = false
    }

    /** A screen of the app with the player and the download states it is told. */
    class HostActivity : VideoFeaturesActivity(), PlayerCallbacks {
        /**
         * Callback names in the order they arrive; a repeated callback such as progress adds one
         * entry per call.
         */
        val events = mutableListOf<String>()

        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate, so views created from then on use it.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            // The view becomes the activity's multiPlayerView and its whole content; startPlayer
            // then calls createPlayerView on it.
            multiPlayerView = MultiPlayerView(this).also { setContentView(it) }
        }

        /**
         * A ready without playOnReady is not recorded.
         */
        override fun onPlayerReady(playOnReady: Boolean) { if (playOnReady) events += "ready" }
        override fun onVideoEnded() { events += "ended" }
        override fun onPlayerError(errorCode: String?) { events += "error" }
        override fun updateOptions(subtitlesOptions: ArrayList<VideoSettings>?, audioOptions: ArrayList<VideoSettings>?, videoOptions: ArrayList<VideoSettings>?) {}
        override fun onDownloadRequested(playlistItemData: PlaylistItemData?) { events += "requested" }
        override fun onDownloadStarted(playlistItemData: PlaylistItemData?) { events += "started" }
        override fun onDownloadProgress(playlistItemData: PlaylistItemData?) { events += "progress" }
        override fun onDownloadPaused(playlistItemData: PlaylistItemData?) { events += "paused" }
        override fun onDownloadCompleted(playlistItemData: PlaylistItemData?) { events += "completed" }
        override fun onDownloadFailed(playlistItemData: PlaylistItemData?) { events += "failed" }
        override fun onDownloadCanceled(playlistItemData: PlaylistItemData?) { events += "canceled" }
        override fun onDownloadDeleted(playlistItemData: PlaylistItemData?) { events += "deleted" }
        override fun onDownloadErrorData(videoData: VideoData?) {}
        override fun onDownloadSaveData(videoData: VideoData?) {}
        override fun onDownloadRemoveData(videoData: VideoData?) {}
    }

    /**
     * Port 0 binds any free loopback port, and a backlog of 0 uses the system default. JUnit
     * creates a new instance for each test, so each test gets its own server.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val known = exchange.requestURI.path == "/accounts/acc/videos/1001"
            // An unknown path gets a 404 with an error body instead of the VIDEO JSON.
            val body = (if (known) VIDEO else """{"error":"Video not found"}""").toByteArray()
            // The length is the byte count, so the body is sent with a fixed length.
            exchange.sendResponseHeaders(if (known) 200 else 404, body.size.toLong())
            // Closing the response body ends the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Built from the port the server actually bound.
     */
    private val baseUrl = "http://127.0.0.1:${server.address.port}"

    @Before
    fun setUp() {
        TestApp.playerType = PlayerSettings.PlayerType.BRIGHTCOVE
        TestApp.scale = PlayerSettings.ScaleType.FIT_CENTER
        val videoDataApi = object : VideoDataApi {
            // Returns null for every video, so no extra video data comes from this API.
            override suspend fun fetchVideoDataFromApi(videoData: VideoData): VideoData? = null
        }
        // TestApp fills every settings role; the lambda falls back to the application context when
        // given a null context.
        MultiPlayerViewSettings.setupMultiPlayerViewSettings(TestApp, videoDataApi, TestApp, TestApp, TestApp) { it ?: TestApp.context }
        // Points the Brightcove catalog at the local server before any activity plays.
        Catalog.setBaseUrl(baseUrl)
    }

    @After
    fun tearDown() {
        // Cleared so that a later test class doesn't reach this test's stopped server.
        Catalog.setBaseUrl(null)
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0)
    }

    private fun startPlayer(): HostActivity {
        // setup() drives the activity through create, start and resume, so the view exists before
        // createPlayerView.
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        activity.multiPlayerView!!.createPlayerView(activity, activity)
        // The fragment attaches asynchronously; its view exists only after the looper has run.
        idleUntil { activity.multiPlayerView?.currentFragment?.view != null }
        return activity
    }

    /**
     * Only the stream URL varies. Asset id 7 and video id 1001 are also the keys the download test
     * reads from the dao.
     */
    private fun videoData(streamUrl: String) = VideoData.createVideoData(
        assetName = "Clip", assetId = "7", videoId = "1001", videoStreamURL = streamUrl,
        accountData = BrightcoveAccountData("acc", "key")
    )

    /**
     * The 20,000 ms deadline is wall-clock time. Each round moves the looper's clock 100 ms, so
     * delayed tasks fire, then sleeps 5 ms so the server and other background threads can run. The
     * condition is checked before the first round, so a condition already true returns at once.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    @Test
    fun videoGivenByIdPlaysAndReportsProgressAndCompletion() {
        val activity = startPlayer()
        val player = activity.multiPlayerView!!

        player.playVideo(true, PlayVideoParams.createPlayVideoParams(videoData("1001")))
        idleUntil { player.isPlaying }
        // One second of player clock against the 3000 ms duration puts playback near 33%. The
        // range 30..99 leaves room for the time idleUntil has already passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // 3000 is the duration in the VIDEO JSON served for this id.
        assertEquals(3000L, player.videoDuration)
        assertTrue(player.playingPercentage in 30L..99L)
        assertTrue("ready" in activity.events)
        // Waiting for the end after the checks above means isPlaying is read only once playback
        // has finished.
        idleUntil { "ended" in activity.events }
        assertFalse(player.isPlaying)
        assertFalse("error" in activity.events)
    }

    @Test
    fun videoIdUnknownToTheCatalogEndsInThePlaybackFailure() {
        val activity = startPlayer()

        activity.multiPlayerView!!.playVideo(true, PlayVideoParams.createPlayVideoParams(videoData("404")))

        idleUntil { "error" in activity.events }
        assertFalse(activity.multiPlayerView!!.isPlaying)
    }

    @Test
    fun downloadIsStoredPausedResumedAndDeleted() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // Downloads are enabled in TestApp, so the activity builds the Brightcove handler.
        assertTrue(activity.downloadHandler is BrightcoveDownloadHandler)
        val dao = AppDatabase.getInstance(activity).videoDataDao()
        val item = PlaylistItemData.createPlaylistItemData(videoData("1001"))

        activity.downloadVideo(item)
        idleUntil { "progress" in activity.events }
        // runBlocking because the dao call suspends; 7 and 1001 are the asset and video ids from
        // videoData.
        val stored = runBlocking { dao.getVideoData(7L, 1001L) }
        assertNotNull(stored?.licenseTimestamp)

        activity.pauseVideoDownloadByUser(item)
        idleUntil { "paused" in activity.events }
        // The pause is recorded both on the item and as a user pause in the stored row.
        assertTrue(item.isDownloadPaused)
        assertTrue(runBlocking { dao.getVideoData(7L, 1001L) }!!.isUserPaused)

        activity.resumeVideoDownload(item)
        idleUntil { "completed" in activity.events }
        assertTrue(item.isDownloadFinished)

        activity.deleteVideo(item)
        idleUntil { "deleted" in activity.events }
        assertNull(runBlocking { dao.getVideoData(7L, 1001L) })
        // The download callbacks except "ready" are compared with consecutive repeats collapsed,
        // since progress arrives any number of times. For example, requested, started, progress,
        // progress, paused, progress, progress, completed, deleted folds to the expected list;
        // progress stays twice because paused comes between.
        assertEquals(
            listOf("requested", "started", "progress", "paused", "progress", "completed", "deleted"),
            activity.events.filter { it != "ready" }.fold(mutableListOf<String>()) { steps, event ->
                if (steps.lastOrNull() != event) steps += event
                steps
            }
        )
    }

    @Test
    fun exoPlayerFragmentPreparesTheVideoSource() {
        // Set before startPlayer, since the player type decides which fragment is created.
        TestApp.playerType = PlayerSettings.PlayerType.EXOPLAYER
        val activity = startPlayer()
        // A path on the local server; only the prepared media item is checked, not the response.
        val url = "$baseUrl/1001/video.mp4"

        activity.multiPlayerView!!.playVideo(true, PlayVideoParams.createPlayVideoParams(videoData(url)))

        val exoPlayer = (activity.multiPlayerView!!.currentFragment as ExoPlayerFragment).player!!
        assertEquals(url, exoPlayer.currentMediaItem?.localConfiguration?.uri.toString())
        // A state other than idle shows the source was handed to the player and prepared.
        assertTrue(exoPlayer.playbackState != Player.STATE_IDLE)
        // Destroyed so that the ExoPlayer doesn't outlive the test.
        activity.multiPlayerView!!.destroy()
    }

    @Test
    fun destroyRemovesThePlayerFragment() {
        val activity = startPlayer()
        val fragment = activity.multiPlayerView!!.currentFragment!!

        activity.multiPlayerView!!.destroy()
        // The fragment's removal runs on the main looper, so the looper must idle before isAdded
        // is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(fragment.isAdded)
    }

    @Test
    fun touchListenerOfTheViewReachesThePlayerView() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        var touched = false
        // The listener is set before createPlayerView; the test expects it to reach the fragment's
        // player view.
        activity.multiPlayerView!!.setOnTouchListener { _, _ -> touched = true; true }
        activity.multiPlayerView!!.createPlayerView(activity, activity)
        idleUntil { activity.multiPlayerView?.currentFragment?.view != null }

        (activity.multiPlayerView!!.currentFragment as BrightcovePlayerFragment).playerView!!
            .dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 0f, 0f, 0))

        assertTrue(touched)
    }

    @Test
    fun cropModeSizesThePlayerToCoverTheViewOnceDrawn() {
        TestApp.scale = PlayerSettings.ScaleType.CENTER_CROP
        val activity = startPlayer()
        val view = activity.multiPlayerView!!
        // The decor view is drawn into a bitmap the size of the player view to run a draw pass,
        // and the idle lets any work posted from it run.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        shadowOf(Looper.getMainLooper()).idle()

        // At 16:9 the fragment covers the view and overflows it on one side.
        val size = view.currentFragment!!.requireView().layoutParams
        // The message shows the actual size if the check fails.
        assertTrue("${size.width}x${size.height}", size.width >= view.width && size.height >= view.height)
    }

    @Test
    fun videoWithAnotherAdConfigReachesTheRebuiltPlayer() {
        val player = startPlayer().multiPlayerView!!
        // The first video uses ad config "a" and the second "b".
        player.playVideo(true, PlayVideoParams.createPlayVideoParams(videoData("1001").copy(adConfigId = "a")))
        val params = PlayVideoParams.createPlayVideoParams(videoData("1001").copy(adConfigId = "b"))

        player.playVideo(true, params)

        // assertSame checks that the player keeps the very params object passed to it.
        assertSame(params, player.playVideoParams)
    }

    companion object {
        /**
         * The catalog answer for video 1001: its duration of 3000 is what the playback test
         * checks, and its source URL points away from the test server.
         */
        private const val VIDEO = """{"id": "1001", "name": "Clip", "duration": 3000,
            "sources": [{"url": "http://127.0.0.1:9/1001/video.mp4", "deliveryType": "MP4", "size": 1048576}]}"""
    }
}
