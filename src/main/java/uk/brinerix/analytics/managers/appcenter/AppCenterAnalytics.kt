/*
 * Supplies the single "app_center" AnalyticsInterface identity, built on first read of instance
 * and shared by every later caller.
 */
package uk.brinerix.analytics.managers.appcenter

import uk.brinerix.analytics.AnalyticsInterface

class AppCenterAnalytics private constructor() : AnalyticsInterface {

    override val name: String
        get() = "app_center"

    companion object {
        /**
         * The lazy delegate runs this block once and keeps the result.
         */
        val instance: AppCenterAnalytics by lazy {
            thisInstance ?: synchronized(this) {
                AppCenterAnalytics().also { thisInstance = it }
            }
        }
        @Volatile private var thisInstance: AppCenterAnalytics? = null
    }

}
