package uk.brinerix.template.analytics.library

import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.events.CustomEvent

/**
 * Sent when a string key has no translation in the app's strings, with the app language, the key
 * and the base URL.
 */
class TranslationEvent(
    private val languageCode: String,
    private val key: String,
    private val baseUrl: String
) : CustomEvent {

    override fun getParameters(analyticsInterface: AnalyticsInterface): MutableMap<String, Any> {
        return mutableMapOf(
            "Language" to languageCode,
            "Key" to key,
            "Base_url" to baseUrl
        )
    }

    override fun getEventName(analyticsInterface: AnalyticsInterface): String {
        return "MissingTranslation"
    }
}
