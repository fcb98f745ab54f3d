package uk.brinerix.multiplayerview.videoFeaturesComponents.cast

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import uk.brinerix.multiplayerview.data.models.BrightcoveAccountData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.utils.ImageProperties
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.mvp.base.BaseOptionsFragment
import uk.brinerix.template.mvp.player.PlayerActivity

/**
 * Cast, which the settings switch on, on the served cast framework. This host has no Google Play
 * services, and so no cast context and no cast device.
 */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CastTest {

    private val AppHost.root get() = server.apiBaseUrl.removeSuffix("/api/")

    @Test
    fun withNoCastDeviceTheMoviePlaysHereWithoutACastButton() = AppHost().use { host ->
        host.server.setChromecast(1)
        host.signInWithTheMainProfile()
        val player = host.play(1001)
        // until advances the looper's clock 100 ms at a time for up to 20 seconds, so the test
        // reaches the player's start without a fixed wait.
        host.until { player.videoView?.isPlaying == true }

        assertNull(player.castHandler)
        assertFalse(player.isCastSessionAvailable())
        assertNull(player.mediaRouteButton)
        // After five seconds on the looper's clock, playback continues and no other screen has
        // replaced the player.
        host.pass(5_000)
        assertTrue(player.videoView!!.isPlaying)
        assertTrue(host.screens.last() is PlayerActivity)
        // What a cast handler (on a view off screen, which needs no cast context) would send for it.
        val handler = BrightcoveCastHandler(BaseOptionsFragment())
        handler.castVideo(false, player.videoView!!.playVideoParams)
        // The media info is set after castVideo returns, so the clock is turned until it appears.
        host.until { handler.currentMediaInfo != null }
        assertEquals("${host.root}/media/51001/master.m3u8", handler.currentMediaInfo!!.contentId)
    }

    @Test
    fun theCastHandlerDescribesACatalogVideoByItsTitleCastImageAndStream() = AppHost().use { host ->
        val params = PlayVideoParams.createPlayVideoParams(VideoData.createVideoData(
            assetName = "The Long Harbour", assetId = "1001", videoId = "51001", videoStreamURL = "51001",
            accountData = BrightcoveAccountData("6001", "local-policy-key-6001"),
            customCastImageUrl = ImageProperties("${host.root}/images/the-long-harbour-cast.png")))
        val handler = BrightcoveCastHandler(BaseOptionsFragment())
        handler.castVideo(false, params)
        host.until { handler.currentMediaInfo != null }

        val info = handler.currentMediaInfo!!
        assertEquals("The Long Harbour", info.metadata!!.getString(MediaMetadata.KEY_TITLE))
        assertEquals(listOf("${host.root}/images/the-long-harbour-cast.png"), info.metadata!!.images.map { it.url.toString() })
        assertEquals("${host.root}/media/51001/master.m3u8", info.contentId)
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, info.streamType)
    }
}
