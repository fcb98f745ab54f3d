/*
 * Describes a custom analytics event named SettingsAPI whose parameters are the base URL and
 * language code it was built with.
 */
package uk.brinerix.template.analytics.library

import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.events.CustomEvent

class SettingsEvent(
    private val baseUrl: String,
    private val languageCode: String
) : CustomEvent {

    /**
     * Each call builds a new mutable map from the two constructor values.
     */
    override fun getParameters(analyticsInterface: AnalyticsInterface): MutableMap<String, Any> {
        return mutableMapOf(
            "Base_url" to baseUrl,
            "Language" to languageCode
        )
    }

    override fun getEventName(analyticsInterface: AnalyticsInterface): String {
        return "SettingsAPI"
    }
}
