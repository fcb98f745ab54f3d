/*
 * Describes a failed API call as a custom analytics event named General_API, with the endpoint,
 * environment, base URL, language, HTTP method and status code as its parameters.
 */
package uk.brinerix.template.analytics.library

import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.events.CustomEvent

class GeneralErrorEvent(
    private val endpoint: String,
    private val environment: String,
    private val baseUrl: String,
    private val languageCode: String,
    private val httpMethod: String,
    private val statusCode: Int
) : CustomEvent {

    companion object {
        const val DEV = "DEV"
        const val QA = "QA"
        const val PROD = "PROD"
    }

    /**
     * The keys are fixed strings, and status_code stays an Int in the map rather than being turned
     * into text.
     */
    override fun getParameters(analyticsInterface: AnalyticsInterface): MutableMap<String, Any> {
        val parameters = mutableMapOf<String, Any>(
            "Endpoint" to endpoint,
            "Environment" to environment,
            "Base_url" to baseUrl,
            "Language" to languageCode,
            "HTTP_Method" to httpMethod,
            "status_code" to statusCode
        )

        return parameters
    }

    /**
     * Only server errors are tracked: 503 returns true, while 404 or 200 return false, whatever
     * manager is passed.
     */
    override fun shouldBeTracked(manager: String): Boolean {
        return when (statusCode) {
            in 500..599 -> true
            else -> false
        }
    }

    override fun getEventName(analyticsInterface: AnalyticsInterface): String {
        return "General_API"
    }
}
