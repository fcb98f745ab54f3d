/*
 * Sends analytics events to Sentry. initManager builds the client from the key and names its
 * environment after the package. The track methods send through that client. Before initManager,
 * or when the factory returns no client, each track call does nothing.
 */
package uk.brinerix.analytics.managers.sentry

import android.app.Application
import io.sentry.SentryClient
import io.sentry.SentryClientFactory
import io.sentry.android.AndroidSentryClientFactory
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import uk.brinerix.analytics.AnalyticsInterface
import uk.brinerix.analytics.AnalyticsManager
import uk.brinerix.analytics.AnalyticsSettings
import uk.brinerix.analytics.events.ContentViewEvent
import uk.brinerix.analytics.events.CustomEvent
import uk.brinerix.analytics.extensions.getSentryTags

class SentryManager(private val application: Application, printLogs: Boolean, private val sentryKey: String) : AnalyticsManager {

    override val init: Boolean = printLogs

    override val analyticsInterface: AnalyticsInterface
        get() = SentryAnalytics.instance

    override val managerName: String = SENTRY_MANAGER_NAME

    private var sentryClient: SentryClient? = null

    companion object {
        const val SENTRY_MANAGER_NAME = "sentry"
    }

    override fun initManager(settings: AnalyticsSettings) {
        // The key is the project's DSN; the environment is named as Rollbar's is.
        sentryClient = SentryClientFactory.sentryClient(sentryKey, AndroidSentryClientFactory(application))
            ?.apply { environment = settings.packageName + " - release" }
    }

    /**
     * A content view goes out as a bare DEBUG message: "contentView_" followed by the view name
     * the event gives for Sentry.
     */
    override fun trackContentView(contentView: ContentViewEvent) {
        sentryClient?.sendEvent(
            EventBuilder()
                .withLevel(Event.Level.DEBUG)
                .withMessage("contentView_" + contentView.getViewName(analyticsInterface))
        )
    }

    /**
     * getSentryTags builds the custom event from the event's Sentry name and the Sentry analytics
     * interface.
     */
    override fun trackCustomEvent(event: CustomEvent) {
        sentryClient?.sendEvent(event.getSentryTags(event.getEventName(analyticsInterface), analyticsInterface))
    }

}
