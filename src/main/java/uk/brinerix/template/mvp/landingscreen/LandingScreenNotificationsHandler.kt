package uk.brinerix.template.mvp.landingscreen

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.OnLifecycleEvent
import uk.brinerix.template.models.custom.NotificationResponse

/**
 * Reads the notification that opened a landing screen from its intent and hands it on as the
 * screen's lifecycle goes: [init] adds the handler to the screen's lifecycle, which then calls the
 * lifecycle methods below.
 */
interface LandingScreenNotificationsHandler : LifecycleObserver {
    var intent: Intent?
    var notificationResponse: NotificationResponse?
    var presenter: LandingScreenPresenter?
    var deeplinkActions: LandingScreenNotificationDeeplinkActions?

    fun init(
        intent: Intent?,
        presenter: LandingScreenPresenter?,
        deeplinkActions: LandingScreenNotificationDeeplinkActions,
        lifecycleRegistry: LifecycleRegistry?
    )

    fun isValidNotification(): Boolean

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate()

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart()

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume()

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause()

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop()

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy()
}

/**
 * The landing screens' handler: a [BaseLandingScreenNotificationsHandler].
 */
fun LandingScreenNotificationsHandler(): LandingScreenNotificationsHandler =
    BaseLandingScreenNotificationsHandler.createBaseLandingScreenNotificationsHandler()
