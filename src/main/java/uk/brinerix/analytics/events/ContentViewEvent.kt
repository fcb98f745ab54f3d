/*
 * Marks a screen-view event whose name depends on the analytics interface.
 */
package uk.brinerix.analytics.events

import uk.brinerix.analytics.AnalyticsInterface

interface ContentViewEvent : Event {
    fun getViewName(analyticsInterface: AnalyticsInterface): String
}
