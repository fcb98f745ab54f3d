package uk.brinerix.template.repositories.local

import io.reactivex.Single
import uk.brinerix.template.models.custom.LiveEventReminder

/**
 * Reminders of live events, one per event.
 */
interface LiveEventNotificationRepository {
    val allReminder: Single<List<LiveEventReminder?>>?

    fun addReminder(liveEventReminder: LiveEventReminder): Long

    fun updateLiveReminder(id: Int, startTimeInMills: Long)

    fun removePastReminders(currentTimeInMills: Long)

    fun removeReminder(id: Int): Int

    /**
     * Fails with EmptyResultSetException when the event has no reminder.
     */
    fun searchReminder(assetId: Int): Single<LiveEventReminder>?
}
