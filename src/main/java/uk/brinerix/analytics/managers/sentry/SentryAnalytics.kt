package uk.brinerix.analytics.managers.sentry

import uk.brinerix.analytics.AnalyticsInterface

/**
 * Shared singleton that the Sentry manager passes when asking events for names and parameters.
 */
class SentryAnalytics private constructor() : AnalyticsInterface {

    override val name: String = SentryManager.SENTRY_MANAGER_NAME

    companion object {
        val instance: SentryAnalytics by lazy {
            thisInstance ?: synchronized(this) {
                SentryAnalytics().also { thisInstance = it }
            }
        }
        @Volatile private var thisInstance: SentryAnalytics? = null
    }

}
