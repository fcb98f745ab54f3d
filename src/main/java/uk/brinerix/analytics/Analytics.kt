/*
 * Sends each tracked event to a set of analytics managers. Construction initialises only the
 * managers whose init flag is set.
 */
package uk.brinerix.analytics

import uk.brinerix.analytics.events.Event

class Analytics(
    private val settings: AnalyticsSettings,
    private vararg val managers: AnalyticsManager
) {
    init {
        for (manager in managers) {
            if (manager.init) manager.initManager(settings)
        }
    }

    fun track(vararg events: Event) {
        if (!settings.isEnabled) return
        for (event in events) {
            // Each manager's name is passed to the event, and only managers it accepts receive it.
            // Disabled settings drop the whole call.
            managers.filter { event.shouldBeTracked(it.managerName) }
                .forEach { it.track(event) }
        }
    }

    companion object {
        val defaultInstance by lazy { createDefaultInstance() }

        // No managers: until the app sets up its own instance, events reach no service.
        private fun createDefaultInstance() = Analytics(AnalyticsSettings(""))
    }
}
