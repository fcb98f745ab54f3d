/*
 * Room entity that caches a Brightcove Video under its id, along with the time it was stored.
 * Helpers report whether the row has an id and whether it is more than seven days old.
 */
package uk.brinerix.multiplayerview.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brightcove.player.model.Video
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * cache model to save the complete video
 */
@Entity(tableName = "cache_video_data")
data class CacheVideoData(
    @PrimaryKey
    @ColumnInfo(name = CacheVideoData.ID)
    var id: String,
    @ColumnInfo(name = CacheVideoData.TIMESTAMP)
    var timestamp: Date?,
    @ColumnInfo(name = CacheVideoData.VIDEO)
    var video: Video?
) {
    companion object {
        const val ID = "id"
        const val TIMESTAMP = "timestamp"
        const val VIDEO = "video"
        /**
         * The video's own id wins over the id argument; with neither, the id is empty, which
         * isValidVideoData reports as invalid.
         */
        fun createVideoData(id: String? = null, video: Video? = null) : CacheVideoData {
            val finalId = video?.id ?: id
            return CacheVideoData(finalId.orEmpty(), Calendar.getInstance().time, video)
        }

        /**
         * Built once on first access, with an empty id, a null video and the time of that first
         * access.
         */
        val defaultInstance by lazy { createVideoData() }
    }

    fun isValidVideoData() = id.isNotEmpty()

    /**
     * Whole days are truncated, so a row 7 days and 23 hours old is not older; a null timestamp
     * counts as not old.
     */
    fun isOlderThanOneWeek() = timestamp?.let {
        val diff = Calendar.getInstance().timeInMillis - it.time
        TimeUnit.MILLISECONDS.toDays(diff) > 7
    } ?: false
}
