package uk.brinerix.template.mvp

import uk.brinerix.template.managers.LiveEventsUpdateTracker.EventStatus

/**
 * Which of a live event's buttons a user may see. Play needs an asset that is free to play, or a
 * regular sign-in entitled to it, and an event that can be watched: live (or its stream
 * reconnecting) or finished with its recording. Subscribe is for a signed-in user without an
 * entitlement to an asset sold by subscription; sign in is for a user not signed in to an asset
 * that is not free.
 */
class EntitlementsChecker(
    val isFreeToPlay: Boolean = false,
    val isLoggedIn: Boolean = false,
    val isEntitled: Boolean = false,
    val eventStatus: EventStatus?,
    val hasSvod: Boolean = false
) {

    /**
     * Free to play, or signed in and entitled.
     */
    val canWatch: Boolean
        get() = isFreeToPlay || (isLoggedIn && isEntitled)

    val canPlay: Boolean
        get() = canWatch && eventStatus in WATCHABLE_STATUSES

    val canSubscribe: Boolean
        get() = !isFreeToPlay && isLoggedIn && !isEntitled && hasSvod

    val canSignIn: Boolean
        get() = !isFreeToPlay && !isLoggedIn

    companion object {
        private val WATCHABLE_STATUSES = setOf(EventStatus.AVAILABLE, EventStatus.DISCONNECTED, EventStatus.FINISHED)
    }
}
