/*
 * Tests that an Analytics built like the app's, with a Rollbar and a Firebase manager, sends each
 * event only to the manager the event accepts, and drops every event when the settings are
 * disabled. RoutedEvent records which managers ask for its name, and ShadowLog captures the
 * Rollbar manager's log lines.
 */
package uk.brinerix.analytics

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import uk.brinerix.analytics.events.CustomEvent
import uk.brinerix.analytics.managers.firebase.FirebaseManager
import uk.brinerix.analytics.managers.rollbar.RollbarManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsTest {

    /** An event for one manager, which records every manager that asks for its name. */
    private class RoutedEvent(private val manager: String) : CustomEvent {
        /**
         * Manager names in the order they asked; it stays empty if no manager handles the event.
         */
        val askedBy = mutableListOf<String>()
        /**
         * The parameter shadows the property, so the property needs this.
         */
        override fun shouldBeTracked(manager: String) = manager == this.manager
        override fun getEventName(analyticsInterface: AnalyticsInterface): String {
            askedBy += analyticsInterface.name
            return "routed_event"
        }
    }

    /** Set up as App.initAnalytics does. */
    private fun appAnalytics(settings: AnalyticsSettings): Analytics {
        val context = RuntimeEnvironment.getApplication()
        return Analytics(settings, RollbarManager(context, true), FirebaseManager(context, true))
    }

    @Test
    fun trackedEventReachesOnlyTheManagerItNames() {
        val analytics = appAnalytics(AnalyticsSettings("com.marodi.app"))
        val toRollbar = RoutedEvent(RollbarManager.ROLLBAR_MANAGER_NAME)
        val toFirebase = RoutedEvent(FirebaseManager.FIREBASE_MANAGER_NAME)

        analytics.track(toRollbar, toFirebase)

        // Each event's askedBy lists only its own manager, so neither manager asked for the
        // other's event.
        assertEquals(listOf("rollbar"), toRollbar.askedBy)
        assertEquals(listOf("firebase"), toFirebase.askedBy)
        // The Rollbar line carries the application id given to the settings and the event name.
        assertTrue(ShadowLog.getLogsForTag("Rollbar").any { it.msg == "com.marodi.app - release: routed_event {}" })
    }

    @Test
    fun disabledSettingsDropEveryEvent() {
        val analytics = appAnalytics(AnalyticsSettings("com.marodi.app", isEnabled = false))
        val event = RoutedEvent(RollbarManager.ROLLBAR_MANAGER_NAME)

        analytics.track(event)

        // Nothing asked for the name, so disabled settings stop events before any manager sees
        // them.
        assertEquals(emptyList<String>(), event.askedBy)
        assertTrue(ShadowLog.getLogsForTag("Rollbar").isEmpty())
    }
}
