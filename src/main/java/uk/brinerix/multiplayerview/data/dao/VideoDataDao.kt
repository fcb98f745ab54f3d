/*
 * Room queries over the video_data table. An insert replaces any row with the same primary key,
 * each delete returns the number of rows removed, and the list queries sort by asset_name. Two
 * list queries return the rows whose images_timestamp or license_timestamp is still null.
 */
package uk.brinerix.multiplayerview.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import uk.brinerix.multiplayerview.data.models.VideoData

/**
 * The stored videos (downloads and their data). Room's code for it is VideoDataDao_Impl.
 */
@Dao
interface VideoDataDao {

    /**
     * Returns the rowId of the row written.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(videoData: VideoData): Long

    /**
     * This delete is not suspend, so it runs on the caller's thread. Room rejects it on the main
     * thread unless the database allows main-thread queries.
     */
    @Query("DELETE FROM video_data WHERE id = :id")
    fun delete(id: Long?): Int

    @Query("DELETE FROM video_data WHERE asset_id = :assetId AND video_id = :videoId")
    suspend fun delete(assetId: Long, videoId: Long): Int

    /**
     * Counts every row, with no filter.
     */
    @Query("SELECT COUNT(*) from video_data")
    suspend fun countVideoData(): Int

    @Query("SELECT * from video_data ORDER BY asset_name")
    suspend fun getVideoDataList(): List<VideoData>

    @Query("SELECT * from video_data WHERE images_timestamp IS NULL ORDER BY asset_name")
    suspend fun getVideoDataWithMissingImages(): List<VideoData>

    @Query("SELECT * from video_data WHERE license_timestamp IS NULL ORDER BY asset_name")
    suspend fun getAllPendingDownloadVideoData(): List<VideoData>

    @Query("SELECT * FROM video_data WHERE id = :id")
    suspend fun getVideoData(id: Long?): VideoData?

    @Query("SELECT * FROM video_data WHERE asset_id = :assetId AND video_id = :videoId")
    suspend fun getVideoData(assetId: Long, videoId: Long): VideoData?
}
