/*
 * Logs content views and custom events to Firebase Analytics through an SDK client that
 * initManager creates from the stored context. Until initManager runs, the client stays null, and
 * the safe calls silently skip every track request. Crashlytics collection is switched separately
 * through the companion, with no manager instance needed.
 */
package uk.brinerix.analytics.managers.firebase

import android.content.Context
import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.AnalyticsManager
import uk.brinerix.analytics.AnalyticsSettings
import uk.brinerix.analytics.events.ContentViewEvent
import uk.brinerix.analytics.events.CustomEvent
import uk.brinerix.analytics.extensions.getBundle

class FirebaseManager(private val context: Context, override val init: Boolean) : AnalyticsManager {

    override val analyticsInterface: AnalyticsInterface
        get() = FirebaseAnalytics.instance

    override val managerName: String = FIREBASE_MANAGER_NAME

    // The Firebase SDK client, not this module's FirebaseAnalytics interface
    private var firebaseAnalytics: com.google.firebase.analytics.FirebaseAnalytics? = null

    companion object {
        const val FIREBASE_MANAGER_NAME = "firebase"
        /**
         * This acts on the process-wide Crashlytics instance, so it changes crash collection
         * whether or not any FirebaseManager was created.
         */
        fun setCrashlyticsEnabled(enabled: Boolean) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
        }
    }

    override fun initManager(settings: AnalyticsSettings) {
        firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(context)
    }

    override fun trackContentView(contentView: ContentViewEvent) {
        // A view named "home" logs "contentView_home" with an empty Bundle, so it carries no
        // parameters.
        firebaseAnalytics?.logEvent("contentView_" + contentView.getViewName(analyticsInterface), Bundle.EMPTY)
    }

    override fun trackCustomEvent(event: CustomEvent) {
        // The Bundle is built from the event using this manager's identity.
        firebaseAnalytics?.logEvent(event.getEventName(analyticsInterface), event.getBundle(analyticsInterface))
    }

}
