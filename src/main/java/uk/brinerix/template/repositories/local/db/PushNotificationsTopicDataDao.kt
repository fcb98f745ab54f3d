/*
 * Room DAO that stores push topic rows and reads the topic names selected by one flag column per
 * query.
 */
package uk.brinerix.template.repositories.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import uk.brinerix.template.models.custom.PushNotificationsTopicData

@Dao
interface PushNotificationsTopicDataDao {

    /**
     * Topics that clash on the table's key replace the stored rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(topics: List<PushNotificationsTopicData>)

    /**
     * Room stores Booleans as the integers 0 and 1, so "= 1" picks rows whose flag is true; the
     * result is an empty list when none are set.
     */
    @Query("SELECT topic FROM push_notifications_topic WHERE subscribe_on_receiving_firebase_token = 1")
    fun getTopicsToSubscribeOnReceivingFirebaseToken(): List<String>

    @Query("SELECT topic FROM push_notifications_topic WHERE subscribe_on_launch_app = 1")
    fun getTopicsToSubscribeOnLaunchApp(): List<String>

    @Query("SELECT topic FROM push_notifications_topic WHERE unsubscribe_on_launch_app = 1")
    fun getTopicsToUnSubscribeOnLaunchApp(): List<String>

    @Query("SELECT topic FROM push_notifications_topic WHERE notify_for_subscription = 1")
    fun getTopicsToNotifyForSubscription(): List<String>
}
