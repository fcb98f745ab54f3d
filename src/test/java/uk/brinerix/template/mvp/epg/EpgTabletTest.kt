/*
 * Drives the TV guide in a tablet landscape layout. Here the channels are an ExpandableListView,
 * and tapping a programme expands its channel's group with a preview and buttons. tap sends a real
 * down/up pair to the window at the view's visible centre, then lets the grid's scroll and the
 * app's follow-up work run. firstChannel reads the programme views of the first group. The test
 * goes from today's on-now programme to tomorrow's first one, checks the preview against the row,
 * adds a reminder and checks the alarm time, then folds the row with a second tap.
 */
package uk.brinerix.template.mvp.epg

import android.app.AlarmManager
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity

/** The TV guide on a tablet: a grid whose tapped programme expands its channel's row with its details and buttons. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class EpgTabletTest {

    /**
     * Runs in the constructor, so before the test method of each instance.
     */
    init { AppHost.awayFromTheHour() }

    /**
     * Parses the guide's times, such as "9:30 PM"; Locale.US fixes the AM/PM text.
     */
    private val clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    /** A finger's tap on the middle of the view's part on screen, as the window gets it. */
    private fun AppHost.tap(activity: FragmentActivity, view: View) {
        // getGlobalVisibleRect gives the visible part of the view in window coordinates, so the
        // tap lands where the view is drawn even when part of it is scrolled off.
        val area = Rect().also { view.getGlobalVisibleRect(it) }
        val time = SystemClock.uptimeMillis()
        // Both events share one time; a down then an up make a tap through the window's normal
        // touch dispatch rather than performClick.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(time, time, action, area.exactCenterX(), area.exactCenterY(), 0).apply {
                activity.window.decorView.dispatchTouchEvent(this)
                // Each event goes back to the pool once it has been dispatched.
                recycle()
            }
        }
        // The grid tells the app once its scroll to the row (200 ms) is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Lets the app's work after the scroll finish as well.
        settle(500)
    }

    /** The first channel's programmes on screen. */
    private fun firstChannel(guide: FragmentActivity): List<View> {
        // Reads child 0 of the list, the first channel's group view, and the programmes laid out
        // in its RecyclerView.
        val programmes = guide.findViewById<ExpandableListView>(R.id.channel_list).getChildAt(0).findViewById<RecyclerView>(R.id.channel_event_list)
        return (0 until programmes.childCount).map { programmes.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aTappedProgrammeOfADayShowsItsDetailsAndItsReminderSetsTheAlarm() = AppHost().use { host ->
        val guide = host.start(Intent(host.app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true)) as FragmentActivity
        AppHost.click(guide.window.decorView, "TV guide")
        host.settle()
        val list = guide.findViewById<ExpandableListView>(R.id.channel_list)
        // The guide lists four channels as groups.
        assertEquals(4, list.expandableListAdapter.groupCount)

        // Today's programme on now offers Watch and no reminder.
        host.tap(guide, firstChannel(guide).first { it.findViewById<View>(R.id.channel_event_item_on_now).visibility == View.VISIBLE })
        // Tapping today's on-now programme expands channel 0, and its button list holds Watch
        // alone.
        assertTrue(list.isGroupExpanded(0))
        assertEquals(listOf("Watch"), AppHost.texts(list.findViewById(R.id.event_button_list)))

        AppHost.click(guide.findViewById(R.id.days_tabs), "Tomorrow")
        host.settle()
        val programme = firstChannel(guide).first()
        // None of tomorrow's programmes is marked as on now.
        assertTrue(firstChannel(guide).none { it.findViewById<View>(R.id.channel_event_item_on_now).visibility == View.VISIBLE })
        // The programme view was taken before the tap, so the same row's title and times are read
        // afterwards.
        host.tap(guide, programme)
        assertTrue(list.isGroupExpanded(0))
        val title = programme.text(R.id.channel_event_item_title)
        val times = programme.text(R.id.channel_event_item_time)
        assertEquals(title, list.findViewById<View>(R.id.preview_layout).text(R.id.channel_event_title))
        assertTrue(list.findViewById<View>(R.id.preview_layout).text(R.id.channel_event_description).isNotBlank())
        // The preview shows the row's time range in lower case, so "9:30 PM - 10:00 PM" must
        // appear as "9:30 pm - 10:00 pm".
        assertEquals(times.lowercase(), list.findViewById<View>(R.id.preview_layout).text(R.id.channel_event_progress_text))

        // Its reminder: the stand-in's settings ring it 60 seconds before the programme starts.
        host.tap(guide, AppHost.find(list.findViewById(R.id.event_button_list), AppHost.icon("{fa-bell} Add reminder"))!!)
        assertEquals("Reminder added", ShadowToast.getTextOfLatestToast())
        val alarms = shadowOf(host.app.getSystemService(AlarmManager::class.java))
        // Waits until an alarm is scheduled.
        host.settle { alarms.scheduledAlarms.isNotEmpty() }
        // The start time is the part of the range before " -", parsed with clock and placed on
        // tomorrow's date: "9:30 PM - 10:00 PM" gives tomorrow at 21:30.
        val start = LocalDate.now().plusDays(1).atTime(LocalTime.parse(times.substringBefore(" -"), clock))
        // That time in the system zone, in epoch milliseconds minus 60 000, must equal the trigger
        // time of the single alarm.
        assertEquals(start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - 60_000, alarms.scheduledAlarms.single().triggerAtTime)

        // A second tap on the programme folds its details away.
        host.tap(guide, programme)
        // The second tap collapses group 0.
        assertFalse(list.isGroupExpanded(0))
    }
}
