/*
 * Marks a named event with parameters; by default there are none, returned as an empty ordered
 * map.
 */
package uk.brinerix.analytics.events

import uk.brinerix.analytics.AnalyticsInterface

interface CustomEvent : Event {
    fun getEventName(analyticsInterface: AnalyticsInterface): String
    fun getParameters(analyticsInterface: AnalyticsInterface): Map<String,Any> = LinkedHashMap()
}
