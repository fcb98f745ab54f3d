/*
 * Checks the phone TV guide, reached through the main menu's "TV guide" entry without signing in.
 * openGuide starts at the splash screen with ARG_IGNORE_LOGIN and clicks the entry. rows reads the
 * programme views laid out in each channel row, and holdsNow decides from a row's time text
 * whether the programme spans the current time. The tests check the half-hour slot header, the
 * on-now marks against holdsNow, the first channel's titles against HARBOUR_NEWS, the details
 * dialog, the Tomorrow tab and a genre without listings.
 */
package uk.brinerix.template.mvp.epg

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import se.melravel.tvepg.dialog.EpgDetailsDialogFragment
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity

/** The TV guide as the app joins it (the main menu's "TV guide"), against the server stand-in. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EpgTest {

    /**
     * Runs in the constructor, so before the test method of each instance.
     */
    init { AppHost.awayFromTheHour() }

    /**
     * Parses the guide's times, such as "11:30 PM"; Locale.US fixes the AM/PM text.
     */
    private val clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    private fun AppHost.openGuide(): FragmentActivity {
        val main = start(Intent(app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        // The guide opens inside the same activity, which is returned after the click settles; !!
        // fails the test when the entry is missing.
        AppHost.find(main.window.decorView, "TV guide")!!.performClick()
        settle()
        return main as FragmentActivity
    }

    /** Each channel's row: the programmes laid out, as views. */
    private fun rows(activity: FragmentActivity): List<List<View>> {
        // Only rows laid out as children of the RecyclerView are read, so channels scrolled off
        // screen are left out.
        val channels = activity.findViewById<RecyclerView>(R.id.epg_rv)
        return (0 until channels.childCount).map { row ->
            val programmes = channels.getChildAt(row).findViewById<RecyclerView>(R.id.channel_event_list)
            (0 until programmes.childCount).map { programmes.getChildAt(it) }
        }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun holdsNow(times: String): Boolean {
        // Splits the "start - end" text and parses both halves, e.g. "11:30 PM - 12:30 AM".
        val (start, end) = times.split(" - ").map { LocalTime.parse(it, clock) }
        val now = LocalTime.now()
        // When the end is not after the start, the programme crosses midnight. For 11:30 PM -
        // 12:30 AM, a time of 00:10 is before the end and counts, while 23:00 matches neither
        // side.
        return if (start < end) now >= start && now < end else now >= start || now < end
    }

    /**
     * Walks each fragment and then its child fragments, so a dialog shown through a child fragment
     * manager is found as well.
     */
    private fun dialogs(fragments: List<Fragment>): List<Fragment> =
        fragments.flatMap { listOf(it) + dialogs(it.childFragmentManager.fragments) }

    @Test
    fun channelsAreLaidOutBySlotWithTheProgrammeOnNowMarked() = AppHost().use { host ->
        val guide = host.openGuide()
        val slots = AppHost.texts(guide.findViewById(R.id.time_slot_list)).map { LocalTime.parse(it, clock) }
        // Each slot must be 30 minutes after the one before; zipWithNext pairs neighbours, and
        // with fewer than two slots the check passes.
        assertTrue(slots.zipWithNext().all { (a, b) -> b == a.plusMinutes(30) })

        // The stand-in's four channels; the last has no listings.
        val rows = rows(guide)
        // The four channels of the test server's lineup.
        assertEquals(4, rows.size)
        // The last row has no listings, so only the first three rows' programmes are checked.
        for (programme in rows.take(3).flatten()) {
            val times = programme.text(R.id.channel_event_item_time)
            val marked = programme.findViewById<View>(R.id.channel_event_item_on_now).visibility == View.VISIBLE
            // A programme is marked on now exactly when holdsNow says it spans the current time;
            // the message names the programme.
            assertEquals(programme.text(R.id.channel_event_item_title) + " " + times, holdsNow(times), marked)
        }
        val titles = rows[0].map { it.text(R.id.channel_event_item_title) }
        // Every title in the first row must be a key of HARBOUR_NEWS.
        assertTrue(titles.toString(), titles.all { it in HARBOUR_NEWS })
    }

    @Test
    fun aClickOnAProgrammeOpensItsDetails() = AppHost().use { host ->
        val guide = host.openGuide()
        // The last programme laid out in the first channel's row.
        val programme = rows(guide)[0].last()
        val title = programme.text(R.id.channel_event_item_title)
        programme.performClick()
        host.settle(1000)

        val details = dialogs(guide.supportFragmentManager.fragments).filterIsInstance<EpgDetailsDialogFragment>().single()
        val texts = AppHost.texts(details.dialog!!.window!!.decorView)
        // getValue throws if the title is not in HARBOUR_NEWS, which also fails the test.
        assertTrue(texts.toString(), texts.containsAll(listOf(title, HARBOUR_NEWS.getValue(title))))
        // Some text of the dialog must contain the programme's start time.
        assertTrue(texts.toString(), texts.any { it.contains(programme.text(R.id.channel_event_item_time).substringBefore(" -")) })
    }

    @Test
    fun aDayTabShowsThatDaysProgrammes() = AppHost().use { host ->
        val guide = host.openGuide()
        (AppHost.find(guide.findViewById(R.id.days_tabs), "Tomorrow")!!.parent as View).performClick()
        host.settle()
        // Tomorrow's programmes: none is on now.
        val programmes = rows(guide).flatten()
        // The check below would pass vacuously on an empty list, so there must be programmes.
        assertTrue(programmes.isNotEmpty())
        assertTrue(programmes.none { it.findViewById<View>(R.id.channel_event_item_on_now).visibility == View.VISIBLE })
    }

    @Test
    fun aGenreWhoseChannelsHaveNoListingsShowsTheEmptyState() = AppHost().use { host ->
        val guide = host.openGuide()
        val empty = guide.findViewById<View>(R.id.epg_empty)
        assertEquals(View.GONE, empty.visibility)
        // Music is a genre whose channels have no listings.
        AppHost.find(guide.findViewById(R.id.genres), "Music")!!.performClick()
        host.settle()
        assertEquals(View.VISIBLE, empty.visibility)
        // When the empty state shows, the guide's own views are hidden.
        assertEquals(View.GONE, guide.findViewById<View>(R.id.epg_mobile_views).visibility)
    }

    /**
     * Maps each title in the first channel's lineup to the description that the details dialog
     * must show.
     */
    companion object {
        /** The stand-in's lineup of its first channel, with each programme's description. */
        private val HARBOUR_NEWS = mapOf(
            "Overnight News" to "Headlines through the night, updated on the hour.",
            "Morning Briefing" to "The news, weather and travel to start the day.",
            "News Today" to "The stories of the morning from home and abroad.",
            "Midday News" to "An hour of the day's headlines at noon.",
            "Afternoon Live" to "Live reports and interviews through the afternoon.",
            "Evening News" to "The day's main stories, with analysis.",
            "The Week in Review" to "The week's biggest stories, looked at again.",
            "Late News" to "The last headlines of the day.",
            "World Tonight" to "News from around the world before midnight.")
    }
}
