package uk.brinerix.template.mvp.landingscreen

/**
 * What a landing screen does for a notification that opened the app: sign the user in first, or
 * go on to the splash screen, which opens the notification's target.
 */
interface LandingScreenNotificationDeeplinkActions {
    fun openLoginActivity()
    fun deeplinkToSplashScreenActivity()
}
