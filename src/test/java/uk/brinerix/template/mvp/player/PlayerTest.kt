/*
 * Tests of playback started from an asset's play action, on a signed-in main profile. The
 * top-level bookmark helper reads the server's bookmark for an asset with the presenter's tokens,
 * in English. Tests start playback with host.play, advance time with host.pass, and poll with
 * host.until. They cover bookmarks, the settings dialog, episode autoplay and the parental PIN.
 */
package uk.brinerix.template.mvp.player

import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.BrightcovePlayerFragment
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepositoryImpl

/** The bookmark that the server holds, in seconds; -1 without one. */
internal fun AppHost.bookmark(assetId: Int): Long = BasePresenter.getInstance().let {
    // Any exception from the call or from reading its data ends up as the -1 default.
    runCatching { await(CrmRepositoryImpl().getBookmark(it.authToken, "en", it.accountToken, assetId, "android")).data.bookmark }
        .getOrDefault(-1)
}

/** Playback as the details screen's play button starts it, on the video player SDK's stand-in. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlayerTest {

    /**
     * Counts as false while the player has no video view yet.
     */
    private val PlayerActivity.playing get() = videoView?.isPlaying == true

    @Test
    fun aFreeMovieSavesItsBookmarkWhilePlayingAndOnExitAndResumesFromIt() = AppHost().use { host ->
        host.signInWithTheMainProfile()
        val player = host.play(1001)
        host.until { player.playing }
        // Forty seconds passes one 30-second tick, so the server's bookmark must read exactly 30.
        host.pass(40_000)
        // The periodic bookmark, every 30 seconds.
        host.until { host.bookmark(1001) == 30L }

        // The position is in milliseconds and the bookmark is in seconds. Integer division
        // truncates, so 40_500 ms gives 40.
        val exitAt = player.videoView!!.playbackPosition / 1000
        player.onBackPressed()
        host.follow()
        host.until { host.bookmark(1001) == exitAt }

        val again = host.play(1001)
        host.until { again.playing }
        // The second playback must start at the same whole second that was saved on exit.
        assertEquals(exitAt, again.videoView!!.playbackPosition / 1000)
    }

    @Test
    fun theSettingsDialogChangesTheVideosSubtitlesAndAudioTrack() = AppHost().use { host ->
        host.signInWithTheMainProfile()
        val player = host.play(1001)
        host.until { player.playing }
        // Holds the track of the last "selectAudioTrack" event from the player's event emitter,
        // and stays null if none fires.
        var audioTrack: Any? = null
        (player.videoView!!.currentFragment as BrightcovePlayerFragment).playerView!!.eventEmitter
            .on("selectAudioTrack") { audioTrack = it.properties["track"] }

        player.viewComponents!!.settingsButton!!.performClick()
        host.settle(500)
        val dialog = (player.supportFragmentManager.findFragmentByTag("player_settings_dialog") as DialogFragment).requireView()
        // The video has subtitles and two audio tracks; the app offers no speeds.
        assertEquals(listOf("Settings", "Subtitles", "English", "Spanish", "Off", "Audio", "English", "French", "Close"),
            AppHost.texts(dialog))
        // find returns the first "English" in text order, which is the subtitle one, since it
        // comes before the audio section.
        AppHost.find(dialog, "English")!!.performClick()
        assertTrue(player.videoView!!.isSubtitlesEnabled!!)
        AppHost.find(dialog, "Off")!!.performClick()
        assertFalse(player.videoView!!.isSubtitlesEnabled!!)
        AppHost.find(dialog, "French")!!.performClick()
        // Clicking "French" must emit a track change carrying "fr".
        assertEquals("fr", audioTrack)
    }

    @Test
    fun anEpisodesEndStartsTheNextOneAndTheLastOnesEndClosesThePlayer() = AppHost().use { host ->
        host.signInWithTheMainProfile()
        val player = host.play(2211)
        host.until { player.playing }
        // Each 45-minute pass runs one episode to its end. The first pass must move playback to
        // asset 2212, and the second must close the player.
        host.pass(45 * 60_000L)
        host.until { player.currentContent?.id == 2212 && player.playing }
        host.pass(45 * 60_000L)
        host.until { player.isFinishing }
    }

    @Test
    fun anAssetAboveTheParentalLevelAsksForThePinAndAWrongOneIsRefused() = AppHost().use { host ->
        // The account allows up to PG; the movie is rated 12.
        val crm = CrmRepositoryImpl()
        val session = host.await(crm.login("en", "device-1", "viewer@example.com", "Viewer-Pass1"))
        // The parental level and PIN are set through the repository before the app signs in, so
        // the app's session starts with them.
        host.await(crm.changeParentalControl(session.authToken, "en", session.accountToken, "android", 2, "1234"))
        host.signInWithTheMainProfile()
        // Waits for the PIN popup before typing into it, because the popup opens only after
        // playback is asked for.
        fun PlayerActivity.enterPin(pin: String) {
            host.until { popupWindow?.isShowing == true }
            val popup = popupWindow!!.contentView
            popup.findViewById<EditText>(R.id.pin_tiet).setText(pin)
            popup.findViewById<View>(R.id.popup_confirm).performClick()
        }

        val player = host.play(1001)
        player.enterPin("0000")
        host.until { player.isFinishing }
        // A wrong PIN must close the player with this toast and without starting playback.
        assertEquals("The parental PIN is wrong", ShadowToast.getTextOfLatestToast())
        assertFalse(player.playing)

        val again = host.play(1001)
        // The correct PIN, tried on a fresh player, lets playback start.
        again.enterPin("1234")
        host.until { again.playing }
    }
}
