/*
 * Holds the one Firebase AnalyticsInterface identity. Its name comes from
 * FirebaseManager.FIREBASE_MANAGER_NAME, so both report "firebase". instance builds it on first
 * read.
 */
package uk.brinerix.analytics.managers.firebase

import uk.brinerix.analytics.AnalyticsInterface

class FirebaseAnalytics private constructor() : AnalyticsInterface {

    override val name: String = FirebaseManager.FIREBASE_MANAGER_NAME

    companion object {
        val instance: FirebaseAnalytics by lazy {
            thisInstance ?: synchronized(this) {
                FirebaseAnalytics().also { thisInstance = it }
            }
        }
        @Volatile private var thisInstance: FirebaseAnalytics? = null
    }

}
