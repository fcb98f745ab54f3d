/*
 * Room DAO for queued analytics events, listed in id order and deleted by id.
 */
package uk.brinerix.template.repositories.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import uk.brinerix.template.models.dto.OfflineFirebaseAnalyticsEvent

@Dao
interface OfflineFirebaseAnalyticsEventDao {

    @Query("SELECT * FROM offline_firebase_analytics_event ORDER BY id")
    fun getAll(): List<OfflineFirebaseAnalyticsEvent>

    /**
     * With no conflict strategy Room aborts, so inserting a row whose key is already stored throws
     * instead of replacing it; the new row id is returned.
     */
    @Insert
    fun insert(event: OfflineFirebaseAnalyticsEvent): Long

    @Query("DELETE FROM offline_firebase_analytics_event WHERE id = :id")
    fun delete(id: Long): Int
}
