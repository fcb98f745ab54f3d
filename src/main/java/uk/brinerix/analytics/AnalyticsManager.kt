/*
 * Represents one analytics backend. Analytics calls initManager at construction when init is true.
 * It later calls track, which routes custom and content-view events to their handlers and ignores
 * any other Event kind.
 */
package uk.brinerix.analytics

import uk.brinerix.analytics.events.ContentViewEvent
import uk.brinerix.analytics.events.CustomEvent
import uk.brinerix.analytics.events.Event

interface AnalyticsManager {

    val init: Boolean
    val analyticsInterface: AnalyticsInterface

    val managerName: String

    fun initManager(settings: AnalyticsSettings)

    fun track(event: Event) {
        when (event) {
            is CustomEvent -> trackCustomEvent(event)
            is ContentViewEvent -> trackContentView(event)
        }
    }

    fun trackCustomEvent(event: CustomEvent)

    fun trackContentView(contentView: ContentViewEvent)
}
