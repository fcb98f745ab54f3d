package uk.brinerix.template.repositories.local

import uk.brinerix.template.models.dto.OfflineFirebaseAnalyticsEvent

/**
 * Analytics events logged while offline, kept until they are sent.
 */
interface OfflineFirebaseAnalyticsEventRepository {
    val allEvents: List<OfflineFirebaseAnalyticsEvent?>?

    fun addEvent(event: OfflineFirebaseAnalyticsEvent?)

    fun removeRemove(id: Long)
}
