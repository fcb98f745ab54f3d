package uk.brinerix.template.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.LaunchScreenActivity
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity

/**
 * Push notifications as Firebase hands them to the app: a message with a link to one of the app's
 * screens, the notification that it posts and the screen that this opens; the topics subscribed.
 */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PushNotificationsTest {

    /** The app's messaging service, as Firebase starts it. */
    private val service get() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    private val AppHost.notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A message as Firebase receives it: [data] is the link, shown with a title and a text. */
    private fun message(from: String, vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply {
        putString("from", from)
        putString("gcm.n.e", "1")
        putString("gcm.notification.title", "Tonight")
        putString("gcm.notification.body", "The guide has changed")
        data.forEach { (key, value) -> putString(key, value) }
    })

    private fun AppHost.startApp() = start(Intent(app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))

    /** The topics that Firebase Messaging will subscribe to ("S!") or leave ("U!") once it reaches Google. */
    private fun AppHost.topicOperations() =
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
            .getString("topic_operation_queue", "")!!.split(",").filter { it.isNotEmpty() }

    @Test
    fun aLinkInAMessageIsOpenedFromItsNotification() = AppHost().use { host ->
        host.startApp()
        service.onMessageReceived(message("/topics/general", "action" to "open_menu_option", "menu_id" to "13"))

        val notification = host.notifications.single()
        assertEquals("Tonight", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("The guide has changed", notification.extras.getString(Notification.EXTRA_TEXT))
        // The menu's option 13 is the TV guide.
        val screen = host.start(shadowOf(notification.contentIntent).savedIntent)
        host.settle()
        assertNotNull(screen.findViewById(R.id.days_tabs))
    }

    @Test
    fun eachNotificationKeepsItsOwnLink() = AppHost().use { host ->
        host.startApp()
        service.onMessageReceived(message("/topics/general", "action" to "open_menu_option", "menu_id" to "13"))
        service.onMessageReceived(message("/topics/general", "action" to "open_menu_option", "menu_id" to "17"))

        val menus = host.notifications.map { shadowOf(it.contentIntent).savedIntent.getIntExtra(MainActivity.ARG_MENU_TO_OPEN, -1) }
        assertEquals(setOf(13, 17), menus.toSet())
    }

    @Test
    fun aTappedNotificationStartsTheAppOnItsLink() = AppHost().use { host ->
        // With the app in the background Firebase shows the notification itself; a tap starts
        // the launcher with the message's data.
        val screen = host.start(Intent(host.app, LaunchScreenActivity::class.java)
            .putExtra("from", "/topics/general").putExtra("action", "open_menu_option").putExtra("menu_id", "13"))
        host.settle()
        assertNotNull(screen.findViewById(R.id.days_tabs))
    }

    @Test
    fun onlyTopicMessagesAreShown() = AppHost().use { host ->
        host.startApp()
        service.onMessageReceived(message("1234567890", "action" to "open_menu_option", "menu_id" to "13"))
        assertTrue(host.notifications.isEmpty())
    }

    @Test
    fun aLinkTheAppDoesNotKnowOpensNothing() = AppHost().use { host ->
        host.startApp()
        service.onMessageReceived(message("/topics/general", "action" to "show_asset", "asset_type" to "podcast", "asset_id" to "1001"))
        assertNull(shadowOf(host.notifications.single().contentIntent).savedIntent.component)
    }

    @Test
    fun aNewTokenSubscribesTheDefaultTopicsAndTheNextLaunchTheStoredOnes() = AppHost().use { host ->
        service.onNewToken("token-1")
        host.settle { host.topicOperations().size == 2 }
        assertEquals(listOf("S!general", "U!general_testing"), host.topicOperations())

        host.startApp()
        host.settle { host.topicOperations().size == 5 }
        assertEquals(setOf("S!general", "U!general_testing", "S!global"), host.topicOperations().drop(2).toSet())
    }
}
