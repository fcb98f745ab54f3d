/*
 * Provides the single "rollbar" AnalyticsInterface identity, named by
 * RollbarManager.ROLLBAR_MANAGER_NAME and created on first read of instance.
 */
package uk.brinerix.analytics.managers.rollbar

import uk.brinerix.analytics.AnalyticsInterface

class RollbarAnalytics private constructor() : AnalyticsInterface {

    override val name: String = RollbarManager.ROLLBAR_MANAGER_NAME

    companion object {
        val instance: RollbarAnalytics by lazy {
            thisInstance ?: synchronized(this) {
                RollbarAnalytics().also { thisInstance = it }
            }
        }
        @Volatile private var thisInstance: RollbarAnalytics? = null
    }

}
