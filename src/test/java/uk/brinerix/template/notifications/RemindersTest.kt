/*
 * Each test drives reminders through the app's screens and Robolectric's system shadows.
 * programmeDetails opens the guide and a programme's details dialog, where the test taps the
 * reminder button. The test then reads the alarm held by the AlarmManager shadow, fires its
 * PendingIntent with ring, and starts the notification's content intent with open. Reminders also
 * live in shared stores: the BasePresenter singleton's list and
 * LiveEventNotificationRepositoryImpl. Because the app's work is asynchronous, each action is
 * followed by settle or until before anything is checked.
 */
package uk.brinerix.template.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast
import se.melravel.tvepg.dialog.EpgDetailsDialogFragment
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.models.custom.LiveEventReminder
import uk.brinerix.template.models.custom.ReminderNotification
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.liveEvents.LiveEventDetailsActivity
import uk.brinerix.template.mvp.liveplayer.LivePlayerActivity
import uk.brinerix.template.mvp.liveplayer.LivePlayerFragment
import uk.brinerix.template.mvp.liveplayer.players.BaseLivePlayerFragment
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity
import uk.brinerix.template.repositories.local.LiveEventNotificationRepositoryImpl

/**
 * Reminders of the TV guide's programmes and of live events: the alarm that a reminder sets, the
 * notification that the alarm posts, the screen that the notification opens, and the alarms set
 * again after a restart.
 */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RemindersTest {

    /**
     * This runs in the constructor, and JUnit builds a new instance for each test method, so it
     * runs once before every test.
     */
    init { AppHost.awayFromTheHour() }

    /**
     * This parses the start of the guide's time text. For example, "9:30 PM - 10:00 PM" is split
     * at " - " into "9:30 PM", which parses to 21:30. Locale.US keeps the AM/PM markers parseable
     * whatever the default locale is.
     */
    private val clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    /**
     * The shadow is looked up again on every read, so scheduledAlarms always shows the current
     * alarms.
     */
    private val AppHost.alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * The cast is needed because programmeDetails walks supportFragmentManager.
     */
    private fun AppHost.startApp() = start(Intent(app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true)) as FragmentActivity

    /** The guide's details of a programme of the first channel on the tab [day]: tomorrow's first, or today's on now. */
    private fun AppHost.programmeDetails(day: String): View {
        // The guide is reached from the running app, so the splash screen's start path runs first.
        val guide = startApp()
        // The view is found by its visible text. The !! makes the test fail at this point if the
        // text is missing.
        AppHost.find(guide.window.decorView, "TV guide")!!.performClick()
        settle()
        (AppHost.find(guide.findViewById(R.id.days_tabs), day)!!.parent as View).performClick()
        settle()
        // Row 0 of the EPG list is the first channel, and its inner list holds that channel's
        // programmes.
        val programmes = guide.findViewById<RecyclerView>(R.id.epg_rv).getChildAt(0).findViewById<RecyclerView>(R.id.channel_event_list)
        (0 until programmes.childCount).map { programmes.getChildAt(it) }
            .first { day == "Tomorrow" || it.findViewById<View>(R.id.channel_event_item_on_now).visibility == View.VISIBLE }
            .performClick()
        // The details dialog must be shown before its fragment is searched for.
        settle(1000)
        // The search recurses into child fragment managers, so a dialog nested at any depth is
        // found.
        fun dialogs(fragments: List<Fragment>): List<Fragment> = fragments.flatMap { listOf(it) + dialogs(it.childFragmentManager.fragments) }
        // single() fails on zero or several dialogs. The dialog's window is returned because its
        // views are outside the activity's view tree.
        return dialogs(guide.supportFragmentManager.fragments).filterIsInstance<EpgDetailsDialogFragment>().single().dialog!!.window!!.decorView
    }

    /** The alarm manager delivers the alarm at its time: the notification that it posts. */
    private fun AppHost.ring(alarm: ShadowAlarmManager.ScheduledAlarm): Notification {
        // The count is taken first so that the wait ends on a new notification, not on one posted
        // earlier.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val before = notifications.allNotifications.size
        // Sending the PendingIntent does what the alarm manager would do at the trigger time.
        alarm.operation!!.send()
        settle { notifications.allNotifications.size > before }
        // The new notification is taken to be the last one in the shadow's list.
        return notifications.allNotifications.last()
    }

    /**
     * The PendingIntent is not sent. The intent it wraps is read from the shadow and started
     * directly.
     */
    private fun AppHost.open(notification: Notification) = start(shadowOf(notification.contentIntent).savedIntent)

    @Test
    fun aReminderSetInTheGuideRingsAndOpensTheProgrammesChannel() = AppHost().use { host ->
        val details = host.programmeDetails("Tomorrow")
        val reminder = details.findViewById<View>(R.id.btn_reminder)
        reminder.performClick()
        // The button's selected state is its "reminder set" look.
        assertTrue(reminder.isSelected)
        assertEquals("Reminder added", ShadowToast.getTextOfLatestToast())

        // The stand-in's settings ring a reminder up to 60 seconds before the programme starts.
        host.settle { host.alarms.scheduledAlarms.isNotEmpty() }
        val alarm = host.alarms.scheduledAlarms.single()
        // The start time is taken from the dialog's own text, so the check follows whichever
        // programme was opened.
        val start = LocalTime.parse(details.findViewById<TextView>(R.id.time).text.split(" - ")[0], clock)
        // The start time is placed on tomorrow's date in the system zone. For example, 21:30
        // tomorrow becomes that instant's epoch milliseconds.
        val startMillis = LocalDate.now().plusDays(1).atTime(start).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The expected trigger is 60,000 ms before the start. For example, a 21:30 start rings at
        // 21:29.
        assertEquals(startMillis - 60_000, alarm.triggerAtTime)

        val notification = host.ring(alarm)
        assertEquals("Overnight News", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Harbour News", notification.extras.getString(Notification.EXTRA_TEXT))
        val player = host.open(notification)
        assertTrue(player is LivePlayerActivity)
        // Channel 3001 is the first channel in the guide, so the notification opens that channel's
        // player.
        assertEquals(3001, player.intent.getIntExtra(LivePlayerFragment.ARG_CHANNEL, -1))
    }

    @Test
    fun aReminderAddedFromALivePlayersScheduleRingsAndOpensThatChannel() = AppHost().use { host ->
        host.startApp()
        // The player is started on channel 3003, which is the channel checked at the end.
        val player = host.start(LivePlayerActivity.getIntentFromData(host.app, null, "live_player_f", 3003, -1, false, false)) as FragmentActivity
        fun fragments(fragments: List<Fragment>): List<Fragment> = fragments.flatMap { listOf(it) + fragments(it.childFragmentManager.fragments) }
        // Exactly one live player fragment must exist at any depth of the fragment tree.
        val fragment = fragments(player.supportFragmentManager.fragments).filterIsInstance<BaseLivePlayerFragment>().single()
        // The player's channel, and its reminder of one of the channel's programmes (both protected: reached by reflection).
        val currentChannel = BaseLivePlayerFragment::class.java.getDeclaredMethod("getCurrentChannel").apply { isAccessible = true }
        // The channel loads asynchronously, so the test waits until the getter returns non-null
        // before reading it.
        host.until { currentChannel.invoke(fragment) != null }
        val channel = currentChannel.invoke(fragment) as Contents
        // The channel's last scheduled programme is used.
        val programme = channel.scheduling.last()
        BaseLivePlayerFragment::class.java
            .getDeclaredMethod("addReminderNotification", ReminderNotification::class.java, Intent::class.java, AlarmManager::class.java)
            .apply { isAccessible = true }
            .invoke(fragment, ReminderNotification(programme.reminderId, programme.id.toInt(), programme.channelId.toInt(), programme.name,
                channel.name, null, programme.startTime * 1000, true), null, host.app.getSystemService(AlarmManager::class.java))

        // Adding the reminder must leave exactly one scheduled alarm.
        val notification = host.ring(host.alarms.scheduledAlarms.single())
        assertEquals(programme.name, notification.extras.getString(Notification.EXTRA_TITLE))
        val opened = host.open(notification)
        assertTrue(opened is LivePlayerActivity)
        assertEquals(3003, opened.intent.getIntExtra(LivePlayerFragment.ARG_CHANNEL, -1))
    }

    @Test
    fun aSecondTapRemovesTheReminder() = AppHost().use { host ->
        val reminder = host.programmeDetails("Tomorrow").findViewById<View>(R.id.btn_reminder)
        reminder.performClick()
        // The second tap has to wait until both the alarm and the presenter's list hold the
        // reminder. Otherwise it could race the first tap's work.
        host.settle { host.alarms.scheduledAlarms.isNotEmpty() && BasePresenter.getInstance().reminders.isNotEmpty() }
        reminder.performClick()
        assertFalse(reminder.isSelected)
        assertEquals("Reminder removed", ShadowToast.getTextOfLatestToast())
        assertTrue(BasePresenter.getInstance().reminders.isEmpty())
        // The alarm is still listed by the shadow, but its PendingIntent is cancelled.
        assertTrue(shadowOf(host.alarms.scheduledAlarms.single().operation).isCanceled)
    }

    @Test
    fun aProgrammeOnNowOffersNoReminder() = AppHost().use { host ->
        assertEquals(View.GONE, host.programmeDetails("Today").findViewById<View>(R.id.btn_reminder).visibility)
    }

    @Test
    fun afterARestartTheStoredRemindersRingAgainAndOpenTheirScreens() = AppHost().use { host ->
        host.startApp()
        // The fixture is: reminder 7 at +1 h, reminder 8 at −1 h (already started), event 4001 at
        // +1 h and event 4002 at +2 h.
        val inAnHour = System.currentTimeMillis() + 3_600_000
        BasePresenter.getInstance().addReminder(ReminderNotification(7, 7, 3002, "Cup Final", "Field Sports", null, inAnHour, true))
        BasePresenter.getInstance().addReminder(ReminderNotification(8, 8, 3002, "Heats", "Field Sports", null, inAnHour - 7_200_000, true))
        LiveEventNotificationRepositoryImpl().addReminder(LiveEventReminder(4001, "City Marathon", "The city marathon starts now.", inAnHour))
        LiveEventNotificationRepositoryImpl().addReminder(LiveEventReminder(4002, "Harbour Swim", "The harbour swim starts now.", inAnHour + 3_600_000))

        // The boot broadcast makes the app schedule its stored reminders again. Three alarms are
        // expected: reminder 7 and the two events.
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.settle { host.alarms.scheduledAlarms.size == 3 }
        // The programme that has already started is dropped.
        assertEquals(listOf(7L), BasePresenter.getInstance().reminders.map { it.reminderId })
        // The destructuring relies on this order. The programme's alarm comes first, and then the
        // event at +1 h before the event at +2 h.
        val (programme, event, laterEvent) = host.alarms.scheduledAlarms.sortedWith(compareBy({ it.type }, { it.triggerAtTime }))
        assertEquals(AlarmManager.RTC_WAKEUP, programme.type)
        assertEquals(inAnHour, programme.triggerAtTime)

        // Ringing the programme's alarm and opening its notification leads to channel 3002's
        // player.
        val player = host.open(host.ring(programme))
        assertEquals(3002, player.intent.getIntExtra(LivePlayerFragment.ARG_CHANNEL, -1))
        val eventNotification = host.ring(event)
        assertEquals("City Marathon", eventNotification.extras.getString(Notification.EXTRA_TITLE))
        val details = host.open(eventNotification)
        assertTrue(details is LiveEventDetailsActivity)
        // The event's notification carries the event's id, 4001, to its details screen.
        assertEquals(4001, details.intent.getIntExtra(LiveEventDetailsActivity.ARG_ASSET_ID, -1))
        // Every stored live event reminder is set again, not only the first.
        assertEquals("Harbour Swim", host.ring(laterEvent).extras.getString(Notification.EXTRA_TITLE))
    }
}
