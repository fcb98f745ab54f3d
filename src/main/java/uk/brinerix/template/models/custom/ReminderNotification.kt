/*
 * Room entity for a reminder of a channel's programme, keyed by reminderId, holding the title,
 * description, image, start time and live flag its notification shows. The image is a Bitmap
 * column, so Room needs a type converter for Bitmap registered with the database.
 */
package uk.brinerix.template.models.custom

import android.graphics.Bitmap
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A reminder of a programme of a channel, with what its notification shows.
 */
@Entity(tableName = ReminderNotification.TABLE_NAME)
data class ReminderNotification(
    @PrimaryKey
    @ColumnInfo(name = "reminder_id")
    var reminderId: Long = 0L,
    @ColumnInfo(name = "id")
    var id: Int = 0,
    @ColumnInfo(name = "channel_id")
    var channelId: Int = 0,
    @ColumnInfo(name = "title")
    var title: String? = null,
    @ColumnInfo(name = "description")
    var description: String? = null,
    @ColumnInfo(name = "image")
    var image: Bitmap? = null,
    @ColumnInfo(name = "start_time_millis")
    var startTimeMillis: Long = 0L,
    @ColumnInfo(name = "is_live")
    var isLive: Boolean = false
) {
    companion object {
        const val TABLE_NAME = "reminder_notification"
    }
}
