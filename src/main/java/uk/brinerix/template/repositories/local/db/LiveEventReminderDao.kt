/*
 * Room DAO for the live_event_reminder table: rows are found, updated and deleted by id, pruned by
 * start time, and listed with the earliest start first.
 */
package uk.brinerix.template.repositories.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import uk.brinerix.template.models.custom.LiveEventReminder

@Dao
interface LiveEventReminderDao {

    /**
     * A clashing reminder replaces the stored row, and the new row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(reminder: LiveEventReminder): Long

    /**
     * Returns the number of rows changed, which is 0 when no reminder has the id.
     */
    @Query("UPDATE live_event_reminder SET start_time_in_mills = :startTimeInMills WHERE id = :id")
    fun updateStartTime(id: Int, startTimeInMills: Long): Int

    /**
     * The comparison is strict, and the number of removed rows is returned.
     */
    @Query("DELETE FROM live_event_reminder WHERE start_time_in_mills < :currentTimeInMills")
    fun deleteStartedBefore(currentTimeInMills: Long): Int

    @Query("DELETE FROM live_event_reminder WHERE id = :id")
    fun delete(id: Int): Int

    /**
     * Null when no row has the id; the repository turns that into EmptyResultSetException.
     */
    @Query("SELECT * FROM live_event_reminder WHERE id = :id")
    fun find(id: Int): LiveEventReminder?

    @Query("SELECT * FROM live_event_reminder ORDER BY start_time_in_mills")
    fun getAll(): List<LiveEventReminder>
}
