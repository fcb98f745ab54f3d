package uk.brinerix.analytics

/**
 * What a manager hands to an event when it asks for the event's name, view name or parameters,
 * so that an event can answer each analytics service in its own terms.
 */
interface AnalyticsInterface {
    val name: String
}
