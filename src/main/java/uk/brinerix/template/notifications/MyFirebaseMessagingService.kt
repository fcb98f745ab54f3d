/*
 * Handles Firebase Cloud Messaging callbacks. When a token arrives, it saves the token, writes two
 * topic records to the local repository in a coroutine, and then subscribes to or unsubscribes
 * from the topics that repository returns. When a topic message arrives, it picks a tap intent
 * from the notification type, wraps the intent in a PendingIntent, and posts a notification on a
 * channel that is created first on Android O and later. The coroutines share job, which onDestroy
 * cancels.
 */
package uk.brinerix.template.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.parceler.Parcels
import java.util.Random
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.models.custom.NotificationResponse
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.custom.PushNotificationsTopicData
import uk.brinerix.template.mvp.details.DetailsActivity
import uk.brinerix.template.mvp.liveEvents.LiveEventDetailsActivity
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.mvp.viewall.ViewAllActivity
import uk.brinerix.template.repositories.local.PushNotificationsTopicDataRepositoryImpl
import uk.brinerix.template.utils.SharedPreferencesUtils

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Parent of every coroutine that storePushNotificationObjectsToDb starts. Because it is a
     * SupervisorJob, one failed child does not cancel the others.
     */
    val job: CompletableJob = SupervisorJob()


    override fun onNewToken(token: String) {
        super.onNewToken(token)

        SharedPreferencesUtils.setFirebaseToken(token)

        // The topic lookups run in the callback, after addAllTopics, so the repository already
        // holds the two records written below.
        this.storePushNotificationObjectsToDb {
            val topicsToSubscribe =
                PushNotificationsTopicDataRepositoryImpl.getInstance().getTopicToSubscribeOnReceivingFirebaseToken()
            topicsToSubscribe?.forEach {
                FirebaseMessaging.getInstance().subscribeToTopic(it)
            }


            // The testing record below is written with unsubscribeOnLaunchApp = true.
            val topicsToUnsubscribe =
                PushNotificationsTopicDataRepositoryImpl.getInstance().getTopicToUnSubscribeOnAppLaunch()
            topicsToUnsubscribe?.forEach {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(it)
            }
        }

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // Only topic messages pass this check. A null sender also fails `!= true`, so such
        // messages post nothing.
        if (remoteMessage.from?.contains(TOPIC_FILTER) != true)
            return


        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager ?: return


        // Calling this for every message does not duplicate the channel, because creating a
        // channel whose id already exists does not add another one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels(notificationManager)
        }

        // The value lies in 0..59999 and serves as both the notification id and the request code.
        // If two messages draw the same value, the later notification replaces the earlier one.
        val notificationId: Int = Random().nextInt(60000)

        val notificationResponse = NotificationResponse.createNotificationResponse(remoteMessage)

        val menuIdNotNull = notificationResponse.getMenuIdOrDefault()
        val assetIdNotNull = notificationResponse.assetId
        val seriesIdNotNull = notificationResponse.seriesId
        val seasonIdNotNull = notificationResponse.seasonId
        val playlistIdNotNull = notificationResponse.playlistId
        val assetTypeNotNull = notificationResponse.getAssetTypeOrDefault()
        val actionNotNull = notificationResponse.action
        val streamId = notificationResponse.streamId
        val optionId = notificationResponse.optionId
        val isLive = notificationResponse.isLive

        Log.d(TAG, "assetId: $assetIdNotNull")

        // Fields from the notification payload win over the data keys "title" and "message".
        // Either value can end up null.
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"]
        val text = remoteMessage.notification?.body ?: remoteMessage.data["message"]

        // Compose notification on tap action
        var notificationOnTapIntent = Intent()
        // An invalid response keeps an empty Intent with no target and no timestamp. Each branch
        // below replaces the intent, so when several checks pass, the last one wins, in the order
        // play, show, playlist, menu.
        if (notificationResponse.isValidNotification()) {

            // play video
            if (notificationResponse.isValidPlayAssetNotification()) {
                // A one-item list for the player, wrapped with Parceler under "ARG_VIDEOS".
                val videos = ArrayList<PlayerContent>()
                videos.add(
                    PlayerContent(
                        assetIdNotNull,
                        "not empty",
                        "asset name***",
                        playlistIdNotNull,
                        isLive,
                        false,
                        false,
                        null
                    )
                )
                notificationOnTapIntent = PlayerActivity.createIntent(this)
                notificationOnTapIntent.putExtra(
                    "ARG_VIDEOS",
                    Parcels.wrap(videos)
                )
                notificationOnTapIntent.putExtra(MainActivity.ARG_NOTIFICATION_ACTION, actionNotNull)
                // If the player is already in the task, the activities above it are finished and
                // it receives this intent.
                notificationOnTapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            // show asset
            if (notificationResponse.isValidShowAssetNotification()) {
                // Event notifications open the live event screen; all other asset notifications
                // open the generic details screen.
                val activityToOpen: Class<*> =
                    if (notificationResponse.isValidShowEventNotification()) LiveEventDetailsActivity::class.java else DetailsActivity::class.java

                notificationOnTapIntent = Intent(applicationContext, activityToOpen)
                notificationOnTapIntent.putExtra(
                    "ARG_ASSET_ID",
                    assetIdNotNull.toInt()
                )
                notificationOnTapIntent.putExtra(
                    "ARG_ASSET_TYPE",
                    assetTypeNotNull
                )
                notificationOnTapIntent.putExtra(
                    "ARG_ASSET_NAME",
                    "asset name***"
                )
                notificationOnTapIntent.putExtra(
                    "ARG_PLAYLIST_ID",
                    playlistIdNotNull
                )
                notificationOnTapIntent.putExtra(
                    "ARG_ASSET_SERIES_ID",
                    seriesIdNotNull
                )
                notificationOnTapIntent.putExtra(
                    "ARG_ASSET_SEASON_ID",
                    seasonIdNotNull
                )
                notificationOnTapIntent.putExtra(
                    MainActivity.ARG_NOTIFICATION_ACTION,
                    actionNotNull
                )
            }


            // show playlist
            if (notificationResponse.isValidOpenPlaylistNotification()) {
                // Opens the playlist with an empty title.
                notificationOnTapIntent = Intent(applicationContext, ViewAllActivity::class.java)
                notificationOnTapIntent.putExtra(
                    "ARG_PLAYLIST_ID",
                    playlistIdNotNull
                )
                notificationOnTapIntent.putExtra(
                    "ARG_PLAYLIST_TITLE",
                    ""
                )
                notificationOnTapIntent.putExtra(MainActivity.ARG_NOTIFICATION_ACTION, actionNotNull)
            }


            // open menu option
            if (notificationResponse.isValidOpenMenuOptionNotification()) {
                // MainActivity opens the menu given by menuIdNotNull. CLEAR_TOP makes an existing
                // MainActivity instance handle the intent.
                notificationOnTapIntent = Intent(applicationContext, MainActivity::class.java)
                notificationOnTapIntent.putExtra(MainActivity.ARG_MENU_TO_OPEN, menuIdNotNull)
                notificationOnTapIntent.putExtra(MainActivity.ARG_NOTIFICATION_ACTION, actionNotNull)
                notificationOnTapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            // Added to whichever intent was chosen, but only for valid responses.
            notificationOnTapIntent.putExtra(
                MainActivity.ARG_NOTIFICATION_TIMESTAMP,
                System.currentTimeMillis()
            )
        }

        // Each notification's id is its request code, so each keeps its own extras. FLAG_ONE_SHOT
        // lets the intent be sent once, which matches setAutoCancel removing the notification on
        // tap.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId /* Request code */, notificationOnTapIntent,
            PendingIntent.FLAG_ONE_SHOT
        )

        // On Android O and later, the channel's settings decide the sound, so this only affects
        // older versions.
        val defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)


        // The id must match the channel made in setupChannels; versions before O ignore it.
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification_icon)
            .setColor(ResourcesCompat.getColor(resources, R.color.mainColor, null))
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setSound(defaultSoundUri)


        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * After the channel exists on a device, a later change to importance, lights or vibration here
     * does not reach it; only the name and description update.
     */
    private fun setupChannels(notificationManager: NotificationManager) {

        val adminChannelName = getString(R.string.notifications_channel_name)
        val adminChannelDescription = getString(R.string.notifications_channel_description)

        val adminChannel = NotificationChannel(
            CHANNEL_ID,
            adminChannelName,
            NotificationManager.IMPORTANCE_DEFAULT
        )

        // Configure the notification channel.
        adminChannel.description = adminChannelDescription
        adminChannel.enableLights(true)
        adminChannel.lightColor = ResourcesCompat.getColor(resources, R.color.mainColor, null)
        adminChannel.enableVibration(true)

        notificationManager.createNotificationChannel(adminChannel)

    }


    override fun onDestroy() {
        // Stops any pending topic writes and their subscribe callbacks along with the service.
        job.cancel()
        super.onDestroy()
    }

    /**
     * The lock covers only starting the coroutine. The body runs on the default dispatcher after
     * this method returns, because the scope has no dispatcher of its own.
     */
    @Synchronized
    private fun storePushNotificationObjectsToDb(callback: suspend () -> Unit) {

        CoroutineScope(job).launch {
            // Subscribed when a token arrives and at launch, without a subscription notice.
            val generalTopicData =
                PushNotificationsTopicData(
                    PushNotificationsTopicData.TopicType.GENERAL.value,
                    notifyForSubscription = false,
                    subscribeOnReceivingFirebaseToken = true,
                    subscribeOnLaunchApp = true,
                    unsubscribeOnLaunchApp = false,
                )

            // The opposite of the general topic: never subscribed automatically, unsubscribed at
            // launch, and marked to notify when subscribed.
            val generalTestingTopicData =
                PushNotificationsTopicData(
                    PushNotificationsTopicData.TopicType.GENERAL_TESTING.value,
                    notifyForSubscription = true,
                    subscribeOnReceivingFirebaseToken = false,
                    subscribeOnLaunchApp = false,
                    unsubscribeOnLaunchApp = true,
                )


            val topics: MutableList<PushNotificationsTopicData> = mutableListOf()
            topics.add(generalTopicData)
            topics.add(generalTestingTopicData)
            PushNotificationsTopicDataRepositoryImpl.getInstance().addAllTopics(topics)


            // Runs in the same coroutine, so it starts only after addAllTopics returns, and it is
            // skipped if that call throws.
            callback.invoke()
        }

    }

    companion object {
        private const val TAG = "MyFirebaseMessagingService"
        /**
         * Topic messages have a sender of the form "/topics/<name>", so this substring picks them
         * out.
         */
        private const val TOPIC_FILTER = "/topics/"
        /**
         * Shared by the channel in setupChannels and by the builder in onMessageReceived.
         */
        private const val CHANNEL_ID = "com.example.app"
    }
}
