/*
 * Opens the live player from the TV guide's programme on now, or from the home page's channel row,
 * and checks which stream plays, the programme times shown and how channels switch in each player
 * layout chosen through setChannelPlayerLayout. watchFromTheGuide starts the app with login
 * skipped, opens the guide and taps the first channel's programme marked on now. It then waits for
 * the EPG details dialog, runs a hook, taps Watch and returns the fragment of the requested type
 * from LivePlayerActivity. fragments searches every nested child fragment manager, and the lineups
 * and onNow come from LiveTvTest.
 */
package uk.brinerix.template.mvp.liveplayer

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import se.melravel.tvepg.dialog.EpgDetailsDialogFragment
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.liveplayer.dialog.LiveChannelListDialogFragment
import uk.brinerix.template.mvp.liveplayer.players.LivePlayerDFragment
import uk.brinerix.template.mvp.liveplayer.players.LivePlayerFFragment
import uk.brinerix.template.mvp.liveplayer.players.PlayerFragment
import uk.brinerix.template.mvp.livetv.LiveTvTest.Companion.HARBOUR_NEWS
import uk.brinerix.template.mvp.livetv.LiveTvTest.Companion.KIDS_CORNER
import uk.brinerix.template.mvp.livetv.LiveTvTest.Companion.onNow
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity

/**
 * The live player, from the TV guide's "Watch" on the programme on now (or the home screen's row
 * of channels), in the player layout that the settings give channels, against the server stand-in.
 */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LivePlayerTest {

    /**
     * Runs in the initializer, so it runs for every test instance before its test method.
     */
    init { AppHost.awayFromTheHour() }

    /**
     * Depth first, each fragment is followed by everything under its child manager, so dialogs
     * shown by nested fragments are found too; an empty list gives an empty result.
     */
    private fun fragments(fragments: List<Fragment>): List<Fragment> =
        fragments.flatMap { listOf(it) + fragments(it.childFragmentManager.fragments) }

    /** Watches the first channel's programme on now from the guide; returns the player's fragment. */
    private inline fun <reified T : Fragment> AppHost.watchFromTheGuide(beforeWatching: () -> Unit = {}): T {
        val main = start(Intent(app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true)) as FragmentActivity
        AppHost.find(main.window.decorView, "TV guide")!!.performClick()
        settle()
        // The guide's first row is the first channel, and its programme cells are in
        // channel_event_list.
        val programmes = main.findViewById<RecyclerView>(R.id.epg_rv).getChildAt(0).findViewById<RecyclerView>(R.id.channel_event_list)
        (0 until programmes.childCount).map { programmes.getChildAt(it) }
            .first { it.findViewById<View>(R.id.channel_event_item_on_now).visibility == View.VISIBLE }.performClick()
        settle { fragments(main.supportFragmentManager.fragments).any { it is EpgDetailsDialogFragment } }
        val details = fragments(main.supportFragmentManager.fragments).filterIsInstance<EpgDetailsDialogFragment>().single()
        // The hook runs once the dialog is up but before Watch, so schedules a test changes there
        // are the ones the player then shows.
        beforeWatching()
        details.dialog!!.window!!.decorView.findViewById<View>(R.id.btn_watch).performClick()
        val player = follow() as FragmentActivity
        assertEquals(LivePlayerActivity::class.java, player.javaClass)
        // single fails if the player holds no fragment of type T, or more than one.
        return fragments(player.supportFragmentManager.fragments).filterIsInstance<T>().single()
    }

    private val Fragment.player get() = requireView().findViewById<MultiPlayerView>(R.id.player_view)

    /**
     * True only while playing a stream whose URL ends with that id's media path; a null params or
     * URL gives false.
     */
    private fun Fragment.plays(stream: String) = player.isPlaying && player.playVideoParams?.videoStreamURL?.endsWith("/media/$stream/master.m3u8") == true

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * Returns the programme after the one on now, or null after the day's last. At 10 UTC in
     * HARBOUR_NEWS, on now is News Today at index 2, so next is Midday News.
     */
    private fun next(lineup: List<Pair<Int, String>>) = lineup.getOrNull(lineup.indexOfFirst { it.second == onNow(lineup) } + 1)?.second

    @Test
    fun theChannelPlaysAndItsProgrammeTimesMoveOnAtTheProgrammesEnd() = AppHost().use { host ->
        // Before watching, the first channel's lineup is moved so that its "News Today" (09:00 to
        // 12:00) ends shortly.
        var end = 0L
        val player = host.watchFromTheGuide<PlayerFragment> {
            // end is 30 seconds ahead in epoch seconds. floorDiv(end, DAY) * DAY is that day's UTC
            // midnight, and adding 12 hours gives noon, so shifting by end minus noon moves the
            // 12:00 end onto end. An end at 10:00:30 UTC gives a shift of minus 1 h 59 min 30 s.
            end = System.currentTimeMillis() / 1000 + 30
            host.server.shiftSchedules(end - (Math.floorDiv(end, DAY) * DAY + 12 * HOUR))
        }
        host.until { player.plays("53001") }
        assertTrue(player.plays("53001"))
        val clock = SimpleDateFormat("HH:mm")
        // The start shown is three hours before end, News Today running 09:00 to 12:00. Both sides
        // are formatted in the default time zone.
        assertEquals(clock.format(Date((end - 3 * HOUR) * 1000)), player.text(R.id.current_time_tv))
        assertEquals(clock.format(Date(end * 1000)), player.text(R.id.total_time_tv))

        // A programme holds the second that it ends at.
        host.settle(60_000) { System.currentTimeMillis() >= (end + 1) * 1000 }
        // One more second of looper time lets the work queued by the programme change run before
        // the times are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // "Midday News", an hour long, follows.
        assertEquals(clock.format(Date(end * 1000)), player.text(R.id.current_time_tv))
        assertEquals(clock.format(Date((end + HOUR) * 1000)), player.text(R.id.total_time_tv))
        // The stream is unchanged across programmes, since the same channel is still playing.
        assertTrue(player.plays("53001"))
    }

    @Test
    fun theDLayoutShowsTheProgrammeOnNowAndNextAndItsChannelListSwitchesChannel() = AppHost().use { host ->
        host.server.setChannelPlayerLayout("live_player_d")
        val player = host.watchFromTheGuide<LivePlayerDFragment>()
        host.until { player.plays("53001") }
        assertTrue(player.plays("53001"))
        // listOfNotNull drops next when the programme on now is the day's last.
        assertTrue(AppHost.texts(player.requireView()).containsAll(listOfNotNull(onNow(HARBOUR_NEWS), next(HARBOUR_NEWS))))

        // The channel list opens as a dialog under the player fragment's child manager, which is
        // why the search starts there.
        player.requireView().findViewById<View>(R.id.related_button_container).performClick()
        host.settle { fragments(player.childFragmentManager.fragments).any { it is LiveChannelListDialogFragment } }
        val list = fragments(player.childFragmentManager.fragments).filterIsInstance<LiveChannelListDialogFragment>().single()
        AppHost.click(list.requireView(), "Kids Corner")
        host.until { player.plays("53003") }
        assertTrue(player.plays("53003"))
        // A tap at the top shows the controls again, with the new channel's programmes.
        player.requireActivity().findViewById<View>(R.id.toolbar).performClick()
        assertTrue(AppHost.texts(player.requireView()).containsAll(listOfNotNull(onNow(KIDS_CORNER), next(KIDS_CORNER))))
    }

    @Test
    fun theFLayoutListsTheChannelsOnNowAndSwitchesToTheOneTapped() = AppHost().use { host ->
        host.server.setChannelPlayerLayout("live_player_f")
        val player = host.watchFromTheGuide<LivePlayerFFragment>()
        host.until { player.plays("53001") }
        assertTrue(player.plays("53001"))
        val channels = player.requireView().findViewById<RecyclerView>(R.id.channels_rv)
        AppHost.click(channels, "Kids Corner")
        host.until { player.plays("53003") }
        assertTrue(player.plays("53003"))
    }

    @Test
    fun aPaidChannelOnTheHomeRowAsksAViewerWhoIsNotSignedInToSignIn() = AppHost().use { host ->
        val main = host.start(Intent(host.app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        val home = main.findViewById<RecyclerView>(R.id.playlists_rv)
        // Position 3 is the home row titled Channels.
        home.scrollToPosition(3)
        host.settle(300)
        var channel = AppHost.find(home, "Field Sports")!!
        // Climbs from the channel's name to the ancestor holding the click listener.
        while (!channel.hasOnClickListeners()) channel = channel.parent as View
        channel.performClick()
        assertEquals(LoginActivity::class.java, host.follow().javaClass)
        // A paid channel sends a viewer who is not signed in to LoginActivity with this toast.
        assertEquals("Sign in to watch", ShadowToast.getTextOfLatestToast())
    }

    companion object {
        /**
         * In seconds, matching the epoch seconds that end is kept in.
         */
        private const val HOUR = 3600L
        private const val DAY = 24 * HOUR
    }
}
