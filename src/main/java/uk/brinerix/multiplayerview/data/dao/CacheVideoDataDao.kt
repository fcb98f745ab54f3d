package uk.brinerix.multiplayerview.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import uk.brinerix.multiplayerview.data.models.CacheVideoData

/**
 * The videos kept in the cache, by id, with the time each was stored.
 */
@Dao
interface CacheVideoDataDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(videoData: CacheVideoData): Long

    @Query("SELECT * FROM cache_video_data WHERE id = :id")
    suspend fun getVideoData(id: String): CacheVideoData?

    @Query("SELECT * FROM cache_video_data ORDER BY timestamp LIMIT 1")
    suspend fun getOldestVideoData(): CacheVideoData?

    @Query("DELETE FROM cache_video_data")
    suspend fun deleteAll()
}
