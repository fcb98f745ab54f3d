/*
 * Keeps live event reminders in the database, each call going straight to the DAO. The two Single
 * results only touch the database when subscribed, on the subscriber's thread.
 */
package uk.brinerix.template.repositories.local

import androidx.room.EmptyResultSetException
import io.reactivex.Single
import uk.brinerix.template.models.custom.LiveEventReminder
import uk.brinerix.template.repositories.local.db.AppDatabase

class LiveEventNotificationRepositoryImpl(database: AppDatabase = localDatabase()) : LiveEventNotificationRepository {

    private val dao = database.liveEventReminderDao()

    override val allReminder: Single<List<LiveEventReminder?>>?
        get() = Single.fromCallable { dao.getAll() }

    /**
     * Returns the new row id; a reminder that clashes on the table's key replaces the stored one.
     */
    override fun addReminder(liveEventReminder: LiveEventReminder): Long = dao.insert(liveEventReminder)

    override fun updateLiveReminder(id: Int, startTimeInMills: Long) {
        dao.updateStartTime(id, startTimeInMills)
    }

    /**
     * Drops the reminders of events that started before the given time.
     */
    override fun removePastReminders(currentTimeInMills: Long) {
        // The comparison is strict, so a reminder starting exactly at the given time stays.
        dao.deleteStartedBefore(currentTimeInMills)
    }

    override fun removeReminder(id: Int): Int = dao.delete(id)

    /**
     * Read when subscribed; no reminder fails with EmptyResultSetException.
     */
    override fun searchReminder(assetId: Int): Single<LiveEventReminder>? = Single.fromCallable {
        // The asset id is matched against the reminder's id column, and a missing row becomes an
        // error of the Single.
        dao.find(assetId) ?: throw EmptyResultSetException("No reminder for the event $assetId")
    }
}
