/*
 * Opens each live event's details screen from the home page's Live events row and checks what it
 * shows and does for an upcoming, a live, an ended and a paid event. openEvent scrolls the home
 * list to that row, climbs from the first event's text to the enclosing ViewPager, pages it to the
 * event by its index in EVENTS and taps it. The private click climbs to the nearest view with a
 * click listener, taps it and returns the activity that follows. The status and buttons extensions
 * read the details screen's status text and the texts of its buttons list.
 */
package uk.brinerix.template.mvp.liveEvents

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.liveEvents.player.LiveEventPlayerActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity

/** Live events from the home screen's "Live events" row, against the server stand-in. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveEventsTest {

    private fun AppHost.openEvent(name: String): Activity {
        val main = start(Intent(app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        val home = main.findViewById<RecyclerView>(R.id.playlists_rv)
        // Position 4 is the row titled Live events.
        home.scrollToPosition(4)
        settle(300)
        // The row of events is a pager.
        var row = AppHost.find(home, EVENTS[0])!!
        while (row !is ViewPager) row = row.parent as View
        // Paging by index relies on the pager holding the events in EVENTS order.
        row.currentItem = EVENTS.indexOf(name)
        settle(300)
        val details = click(AppHost.find(row, name)!!)
        assertEquals(LiveEventDetailsActivity::class.java, details.javaClass)
        return details
    }

    private fun AppHost.click(view: View): Activity {
        var target = view
        // The tapped text sits inside a cell whose listener is on an ancestor, so the loop climbs
        // parents until one has a listener.
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        return follow().also { settle(1000) }
    }

    private val Activity.status get() = findViewById<TextView>(R.id.event_status_tv).text.toString()

    private val Activity.buttons get() = AppHost.texts(findViewById(R.id.buttons_rv))

    @Test
    fun anUpcomingEventShowsItsStartAndItsReminderSetsAnAlarmAtIt() = AppHost().use { host ->
        val details = host.openEvent("City Marathon")
        // The stand-in's marathon starts two hours after the server.
        val start = System.currentTimeMillis() + 120 * 60_000L
        val clock = SimpleDateFormat("dd MMM HH:mm", Locale.getDefault())
        // The status shows whole minutes, so a start one minute either side is accepted; a start
        // at 14:00:59 may show as 14:00 or 14:01 depending on when it is formatted.
        assertTrue(details.status, (-1..1).any { details.status == "Starts soon · " + clock.format(Date(start + it * 60_000L)) })

        host.click(AppHost.find(details.findViewById(R.id.buttons_rv), "Add reminder")!!)
        assertEquals("Reminder added", ShadowToast.getTextOfLatestToast())
        val alarms = shadowOf(host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // single requires exactly one alarm after the reminder is added.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(LiveEventAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // The trigger time is on the elapsed-realtime clock, so trigger minus elapsed now must
        // match the wall-clock time left until the start, within a minute.
        assertTrue(Math.abs(alarm.triggerAtTime - SystemClock.elapsedRealtime() - (start - System.currentTimeMillis())) < 60_000)

        host.click(AppHost.find(details.findViewById(R.id.buttons_rv), "Remove reminder")!!)
        assertEquals("Reminder removed", ShadowToast.getTextOfLatestToast())
        // Removing the reminder leaves no scheduled alarm.
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun aLiveEventPlays() = AppHost().use { host ->
        val details = host.openEvent("Lakeside Regatta")
        assertEquals("Live now", details.status)
        val player = host.click(AppHost.find(details.findViewById(R.id.buttons_rv), "Play")!!)
        assertEquals(LiveEventPlayerActivity::class.java, player.javaClass)
        val view = player.findViewById<MultiPlayerView>(R.id.player_view)
        // The player starts once the stream's playlist arrives and its clock runs.
        host.settle(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); view.isPlaying }
        assertTrue(view.isPlaying)
        assertTrue(view.playVideoParams!!.videoStreamURL.endsWith("/media/54005/master.m3u8"))
    }

    @Test
    fun anEndedEventSaysSoAndCantBePlayed() = AppHost().use { host ->
        val details = host.openEvent("Spring Fair")
        // The status may change only after the details load, so the test waits for the ended text
        // before asserting it.
        host.settle { details.status == "Event ended" }
        assertEquals("Event ended", details.status)
        assertFalse(details.buttons.toString(), "Play" in details.buttons)
    }

    @Test
    fun aPaidLiveEventOffersAViewerWhoIsNotSignedInToSignInInsteadOfPlaying() = AppHost().use { host ->
        val details = host.openEvent("Winter Concert")
        assertEquals("Live now", details.status)
        // A paid event shows Sign in in place of Play.
        assertTrue(details.buttons.toString(), "Sign in" in details.buttons && "Play" !in details.buttons)
    }

    companion object {
        /**
         * openEvent searches for the first name to find the pager and pages by index into this
         * list, so the order must match the pager's.
         */
        private val EVENTS = listOf("City Marathon", "Winter Concert", "Lakeside Regatta", "Spring Fair")
    }
}
