/*
 * Checks EntitlementsChecker's flags directly, with no running app. Each case builds a checker
 * from the free-to-play, signed-in, entitled and SVOD flags plus an event status, then reads
 * canPlay, canSubscribe and canSignIn. The first test varies sign-in and entitlement for a paid,
 * available event. The second varies only the status of a free event.
 */
package uk.brinerix.template.mvp

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.brinerix.template.managers.LiveEventsUpdateTracker.EventStatus

class EntitlementsCheckerTest {

    @Test
    fun paidLiveEventPlaysOnlyForAnEntitledSignedInUser() {
        val notEntitled = EntitlementsChecker(isFreeToPlay = false, isLoggedIn = true, isEntitled = false, eventStatus = EventStatus.AVAILABLE, hasSvod = true)
        assertFalse(notEntitled.canPlay)
        assertTrue(notEntitled.canSubscribe)

        val signedOut = EntitlementsChecker(isFreeToPlay = false, isLoggedIn = false, isEntitled = true, eventStatus = EventStatus.AVAILABLE, hasSvod = true)
        assertFalse(signedOut.canPlay)
        assertTrue(signedOut.canSignIn)
        assertFalse(signedOut.canSubscribe)

        // The same arguments given by position: paid, signed in, entitled, available, with SVOD.
        assertTrue(EntitlementsChecker(false, true, true, EventStatus.AVAILABLE, true).canPlay)
    }

    @Test
    fun eventPlaysOnlyWhileLiveOrOnceItsRecordingIsReady() {
        // The other constructor parameters keep their defaults, so only the status changes between
        // these cases; null is an event with no status at all.
        val free = { status: EventStatus? -> EntitlementsChecker(isFreeToPlay = true, eventStatus = status) }
        assertFalse(free(EventStatus.PRE_10MINUTES).canPlay)
        assertFalse(free(EventStatus.PROCESSING_VOD).canPlay)
        assertFalse(free(null).canPlay)
        assertTrue(free(EventStatus.AVAILABLE).canPlay)
        assertTrue(free(EventStatus.FINISHED).canPlay)
        assertFalse(free(EventStatus.AVAILABLE).canSignIn)
    }
}
