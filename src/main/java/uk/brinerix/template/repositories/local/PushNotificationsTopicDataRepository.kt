package uk.brinerix.template.repositories.local

import uk.brinerix.template.models.custom.PushNotificationsTopicData

/**
 * The push notifications topics and when the app subscribes to each or leaves it.
 */
interface PushNotificationsTopicDataRepository {
    fun addAllTopics(topics: List<PushNotificationsTopicData>)

    fun getTopicToSubscribeOnReceivingFirebaseToken(): List<String>?

    fun getTopicsToSubscribeOnAppLaunch(): List<String>?

    fun getTopicToUnSubscribeOnAppLaunch(): List<String>?

    fun getTopicToSubscribeOnLongClickAboutLogo(): List<String>?
}
