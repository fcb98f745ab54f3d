/*
 * Describes a custom analytics event named Page_Load whose parameters are the page name, base URL
 * and language code it was built with.
 */
package uk.brinerix.template.analytics.library

import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.events.CustomEvent

class MenuItemEvent(
    private val pageName: String,
    private val baseUrl: String,
    private val languageCode: String

) : CustomEvent {

    /**
     * Each call builds a new mutable map, with the page name under the key "page".
     */
    override fun getParameters(analyticsInterface: AnalyticsInterface): MutableMap<String, Any> {
        return mutableMapOf(
            "page" to pageName,
            "Base_url" to baseUrl,
            "Language" to languageCode
        )
    }

    override fun getEventName(analyticsInterface: AnalyticsInterface): String {
        return "Page_Load"
    }
}
