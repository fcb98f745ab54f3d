/*
 * Reports content views and custom events to Rollbar as error-level items, through a client built
 * in initManager. The second init argument is null. The environment is the settings' package name
 * plus " - release", so "app.demo" gives "app.demo - release". Before initManager runs, the client
 * is null and tracking does nothing.
 */
package uk.brinerix.analytics.managers.rollbar

import android.content.Context
import com.rollbar.android.Rollbar
import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.AnalyticsManager
import uk.brinerix.analytics.AnalyticsSettings
import uk.brinerix.analytics.events.ContentViewEvent
import uk.brinerix.analytics.events.CustomEvent

class RollbarManager(private val context: Context, override val init: Boolean) : AnalyticsManager {

    override val analyticsInterface: AnalyticsInterface
        get() = RollbarAnalytics.instance

    override val managerName: String = ROLLBAR_MANAGER_NAME

    private var rollbar: Rollbar? = null

    companion object {
        const val ROLLBAR_MANAGER_NAME: String = "rollbar"
    }

    override fun initManager(settings: AnalyticsSettings) {
        rollbar = Rollbar.init(context, null, settings.packageName + " - release")
    }

    override fun trackContentView(contentView: ContentViewEvent) {
        // A view named "home" is reported as the message "contentView_home".
        rollbar?.error("contentView_" + contentView.getViewName(analyticsInterface))
    }

    override fun trackCustomEvent(event: CustomEvent) {
        // The event's parameters are passed with the message.
        rollbar?.error(event.getEventName(analyticsInterface), event.getParameters(analyticsInterface))
    }

}
