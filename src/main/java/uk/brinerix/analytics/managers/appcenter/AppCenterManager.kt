/*
 * Sends content views and custom events to App Center Analytics, naming them through the shared
 * AppCenterAnalytics identity. initManager must run first. It starts App Center with the stored
 * key and turns on both Analytics and Crashes. The track methods then call the static trackEvent
 * directly, with no check that setup happened.
 */
package uk.brinerix.analytics.managers.appcenter

import android.app.Application
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.AnalyticsManager
import uk.brinerix.analytics.AnalyticsSettings
import uk.brinerix.analytics.events.ContentViewEvent
import uk.brinerix.analytics.events.CustomEvent
import uk.brinerix.analytics.extensions.getAppCenterProperties

class AppCenterManager(private val application: Application, override val init: Boolean, private val key: String) : AnalyticsManager {

    override val analyticsInterface: AnalyticsInterface
        get() = AppCenterAnalytics.instance

    override val managerName: String
        get() = "app_center"

    override fun initManager(settings: AnalyticsSettings) {
        // settings is not read here; only application and key configure the SDK.
        AppCenter.start(application, key, Analytics::class.java, Crashes::class.java)
        AppCenter.setEnabled(true)
    }

    override fun trackContentView(contentView: ContentViewEvent) {
        // A view named "home" is sent as event "contentView_home", with no properties.
        Analytics.trackEvent("contentView_" + contentView.getViewName(analyticsInterface))
    }

    override fun trackCustomEvent(event: CustomEvent) {
        // Property conversion goes through the same AnalyticsInterface, so names and values match
        // this manager's identity.
        Analytics.trackEvent(event.getEventName(analyticsInterface), event.getAppCenterProperties(analyticsInterface))
    }

}
