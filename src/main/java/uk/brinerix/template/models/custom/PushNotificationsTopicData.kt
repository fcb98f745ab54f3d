/*
 * Room entity with one row per push notification topic, keyed by the topic name and holding flags
 * for when the app subscribes to the topic or leaves it. Every flag defaults to false, so a row
 * built from a topic alone asks for no action.
 */
package uk.brinerix.template.models.custom

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A push notifications topic and when the app subscribes to it or leaves it.
 */
@Entity(tableName = PushNotificationsTopicData.TABLE_NAME)
data class PushNotificationsTopicData(
    @PrimaryKey
    @ColumnInfo(name = "topic")
    val topic: String,
    @ColumnInfo(name = "notify_for_subscription")
    val notifyForSubscription: Boolean = false,
    @ColumnInfo(name = "subscribe_on_receiving_firebase_token")
    val subscribeOnReceivingFirebaseToken: Boolean = false,
    @ColumnInfo(name = "subscribe_on_launch_app")
    val subscribeOnLaunchApp: Boolean = false,
    @ColumnInfo(name = "unsubscribe_on_launch_app")
    val unsubscribeOnLaunchApp: Boolean = false,
) {
    /**
     * Each constant carries its topic name as a lower-case string in value.
     */
    enum class TopicType(val value: String) {
        GENERAL("general"),
        GENERAL_TESTING("general_testing")
    }

    companion object {
        const val TABLE_NAME = "push_notifications_topic"
    }
}
