/*
 * Turns a custom event's parameters into an App Center EventProperties, an Android Bundle or a
 * Sentry EventBuilder. Each function reads getParameters once and switches on each value's runtime
 * type. Only Int, Float, Double, Long, String and Boolean are copied; values of any other type are
 * silently skipped.
 */
package uk.brinerix.analytics.extensions

import android.os.Bundle

import com.microsoft.appcenter.analytics.EventProperties

import io.sentry.event.Event
import io.sentry.event.EventBuilder

import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.events.CustomEvent

/**
 * Ints are stored as Long and Floats as Double, so 3 becomes 3L and 1.5f becomes 1.5. Longs,
 * Doubles, Strings and Booleans go in unchanged.
 */
fun CustomEvent.getAppCenterProperties(analyticsInterface: AnalyticsInterface): EventProperties {
    val eventProperties = EventProperties()
    getParameters(analyticsInterface)
        .forEach { entry ->
            val value = entry.value
            when (value) {
                is Int -> eventProperties.set(entry.key, value.toLong())
                is Float -> eventProperties.set(entry.key, value.toDouble())
                is Double -> eventProperties.set(entry.key, value)
                is Long -> eventProperties.set(entry.key, value)
                is String -> eventProperties.set(entry.key, value)
                is Boolean -> eventProperties.set(entry.key, value)
            }
        }
    return eventProperties
}

/**
 * Unlike the App Center form, numbers keep their own width, so an Int parameter is read back with
 * getInt and a Float with getFloat.
 */
fun CustomEvent.getBundle(analyticsInterface: AnalyticsInterface): Bundle {
    val bundle = Bundle()
    getParameters(analyticsInterface)
        .forEach { entry ->
            val value = entry.value
            when (value) {
                is Int -> bundle.putInt(entry.key, value)
                is Float -> bundle.putFloat(entry.key, value)
                is Double -> bundle.putDouble(entry.key, value)
                is Long -> bundle.putLong(entry.key, value)
                is String -> bundle.putString(entry.key, value)
                is Boolean -> bundle.putBoolean(entry.key, value)

            }
        }
    return bundle
}

/**
 * Builds a DEBUG-level Sentry event whose message is the given name. Every parameter becomes a
 * string tag, so true becomes "true" and 1.5f becomes "1.5". Only the builder is returned; nothing
 * here sends it.
 */
fun CustomEvent.getSentryTags(
    name: String,
    analyticsInterface: AnalyticsInterface
): EventBuilder {
    val eventBuilder: EventBuilder = EventBuilder()
    eventBuilder.withLevel(Event.Level.DEBUG)
    eventBuilder.withMessage(name)

    getParameters(analyticsInterface)
        .forEach { entry ->
            val value = entry.value
            when (value) {
                is Int -> eventBuilder.withTag(entry.key, value.toString())
                is Float -> eventBuilder.withTag(entry.key, value.toString())
                is Double -> eventBuilder.withTag(entry.key, value.toString())
                is Long -> eventBuilder.withTag(entry.key, value.toString())
                is String -> eventBuilder.withTag(entry.key, value)
                is Boolean -> eventBuilder.withTag(entry.key, value.toString())
            }
        }
    return eventBuilder
}
