/*
 * Base event type; by default every manager receives each event.
 */
package uk.brinerix.analytics.events

interface Event {
    fun shouldBeTracked(manager:String = "") : Boolean{
        return true
    }
}
