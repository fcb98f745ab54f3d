/*
 * Answers which push topics to join or leave at each moment, from flags on the stored topic rows.
 * The app-wide instance from getInstance opens the local database on its first call.
 */
package uk.brinerix.template.repositories.local

import uk.brinerix.template.models.custom.PushNotificationsTopicData
import uk.brinerix.template.repositories.local.db.AppDatabase

class PushNotificationsTopicDataRepositoryImpl(database: AppDatabase) : PushNotificationsTopicDataRepository {

    private val dao = database.pushNotificationsTopicDataDao()

    /**
     * Topics that clash on the table's key replace the stored rows.
     */
    override fun addAllTopics(topics: List<PushNotificationsTopicData>) = dao.insertAll(topics)

    override fun getTopicToSubscribeOnReceivingFirebaseToken(): List<String>? =
        dao.getTopicsToSubscribeOnReceivingFirebaseToken()

    override fun getTopicsToSubscribeOnAppLaunch(): List<String>? = dao.getTopicsToSubscribeOnLaunchApp()

    override fun getTopicToUnSubscribeOnAppLaunch(): List<String>? = dao.getTopicsToUnSubscribeOnLaunchApp()

    /**
     * The topics a tester joins from the about screen: those that notify on subscription.
     */
    override fun getTopicToSubscribeOnLongClickAboutLogo(): List<String>? = dao.getTopicsToNotifyForSubscription()

    /**
     * Double-checked singleton: the volatile field lets other threads see an instance once it is
     * published.
     */
    companion object {
        @Volatile
        private var instance: PushNotificationsTopicDataRepositoryImpl? = null

        fun getInstance(): PushNotificationsTopicDataRepositoryImpl =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building an instance.
                instance ?: PushNotificationsTopicDataRepositoryImpl(localDatabase()).also { instance = it }
            }
    }
}
