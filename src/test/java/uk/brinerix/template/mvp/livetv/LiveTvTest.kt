/*
 * Opens Live TV from the main menu and checks the full-screen player. The first channel's stream
 * plays with its programme on now shown, tapping another channel switches both stream and
 * programme, and a paid channel is refused for a viewer who is not signed in. The companion's
 * lineups and onNow are shared with LivePlayerTest, which reads its expected titles from them.
 */
package uk.brinerix.template.mvp.livetv

import android.app.Activity
import android.content.Intent
import android.view.View
import java.time.LocalTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity

/** Live TV from the main menu ("Live TV"), full screen, against the server stand-in. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveTvTest {

    init { AppHost.awayFromTheHour() }

    private fun AppHost.openLiveTv(): Activity {
        val main = start(Intent(app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        AppHost.find(main.window.decorView, "Live TV")!!.performClick()
        return follow()
    }

    private val Activity.player get() = findViewById<MultiPlayerView>(R.id.player_view)

    private fun Activity.tapChannel(host: AppHost, name: String) {
        (AppHost.find(findViewById(R.id.channels_rv), name)!!.parent as View).performClick()
        host.settle(1000)
    }

    @Test
    fun theFirstChannelPlaysAndTheListSwitchesToAnother() = AppHost().use { host ->
        val live = host.openLiveTv()
        assertEquals(LiveTvFullScreenActivity::class.java, live.javaClass)
        // Waits until the player reports playing, bounded by 10_000.
        host.settle(10_000) { live.player.isPlaying }
        assertTrue(live.player.playVideoParams!!.videoStreamURL.endsWith("/media/53001/master.m3u8"))
        assertTrue(AppHost.texts(live.window.decorView).contains(onNow(HARBOUR_NEWS)))

        live.tapChannel(host, "Kids Corner")
        host.until { live.player.playVideoParams!!.videoStreamURL.endsWith("/media/53003/master.m3u8") && live.player.isPlaying }
        val texts = AppHost.texts(live.window.decorView)
        // The old channel's programme must be gone, so the texts shown belong only to the new
        // channel.
        assertTrue(texts.toString(), texts.contains(onNow(KIDS_CORNER)) && !texts.contains(onNow(HARBOUR_NEWS)))
    }

    @Test
    fun aPaidChannelIsNotPlayedForAViewerWhoIsNotSignedIn() = AppHost().use { host ->
        val live = host.openLiveTv()
        host.settle(10_000) { live.player.isPlaying }
        live.tapChannel(host, "Field Sports")
        assertEquals("You are not entitled to watch this", ShadowToast.getTextOfLatestToast())
        // The refused tap hides the player, while its params keep the first channel's stream, so
        // the paid stream was never set.
        assertEquals(View.GONE, live.player.visibility)
        assertTrue(live.player.playVideoParams!!.videoStreamURL.endsWith("/media/53001/master.m3u8"))
    }

    companion object {
        /** Lineups of the stand-in: programme names by start hour (UTC). */
        internal val HARBOUR_NEWS = listOf(0 to "Overnight News", 6 to "Morning Briefing", 9 to "News Today",
            12 to "Midday News", 13 to "Afternoon Live", 18 to "Evening News", 19 to "The Week in Review",
            21 to "Late News", 22 to "World Tonight")
        internal val KIDS_CORNER = listOf(0 to "Lullabies", 7 to "Morning Cartoons", 9 to "Little Inventors",
            12 to "Story Time", 16 to "Afternoon Cartoons", 19 to "Bedtime Tales")

        /** The programme on now in a lineup. */
        internal fun onNow(lineup: List<Pair<Int, String>>) = lineup.last { it.first <= LocalTime.now(ZoneOffset.UTC).hour }.second
    }
}
