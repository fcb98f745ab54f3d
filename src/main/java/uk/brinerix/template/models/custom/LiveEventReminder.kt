package uk.brinerix.template.models.custom

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A reminder of a live event, stored until the event starts; id is the event's asset id.
 */
@Entity(tableName = LiveEventReminder.TABLE_NAME)
data class LiveEventReminder(
    @PrimaryKey
    @ColumnInfo(name = "id")
    var id: Int = 0,
    @ColumnInfo(name = "name")
    var name: String = "",
    @ColumnInfo(name = "description")
    var description: String = "",
    @ColumnInfo(name = "start_time_in_mills")
    var startTimeInMills: Long = 0L
) {
    companion object {
        const val TABLE_NAME = "live_event_reminder"
    }
}
