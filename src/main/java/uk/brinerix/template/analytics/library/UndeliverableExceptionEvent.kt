/*
 * Describes a custom analytics event named Undeliverable_Exception whose parameters are the cause
 * text and base URL it was built with.
 */
package uk.brinerix.template.analytics.library

import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.events.CustomEvent

class UndeliverableExceptionEvent(
    private val cause: String,
    private val baseUrl: String,
) : CustomEvent {

    /**
     * Each call builds a new mutable map, with the cause under "Cause" and the base URL under
     * "Base_url".
     */
    override fun getParameters(analyticsInterface: AnalyticsInterface): MutableMap<String, Any> {
        return mutableMapOf(
            "Cause" to cause,
            "Base_url" to baseUrl,
        )
    }

    override fun getEventName(analyticsInterface: AnalyticsInterface): String {
        return "Undeliverable_Exception"
    }
}
