/*
 * Room DAO for programme reminders, deleted by reminder_id and listed by start time with the
 * earliest first.
 */
package uk.brinerix.template.repositories.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import uk.brinerix.template.models.custom.ReminderNotification

@Dao
interface ReminderNotificationDao {

    /**
     * A clashing reminder replaces the stored row, and the new row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(reminder: ReminderNotification): Long

    /**
     * Returns the number of rows removed, 0 for an unknown reminder_id.
     */
    @Query("DELETE FROM reminder_notification WHERE reminder_id = :reminderId")
    fun delete(reminderId: Long): Int

    @Query("SELECT * FROM reminder_notification ORDER BY start_time_millis")
    fun getAll(): List<ReminderNotification>

    /**
     * Empties the whole table.
     */
    @Query("DELETE FROM reminder_notification")
    fun deleteAll()
}
