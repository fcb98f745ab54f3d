/*
 * Schedules, cancels and shows local notifications for live events. Scheduling puts the asset id,
 * name and description on a broadcast intent for LiveEventAlarmReceiver and sets a wake-up alarm
 * at the event start, converted to the elapsed-realtime clock. Removal rebuilds the same broadcast
 * PendingIntent and cancels it. Showing builds a high-priority notification on one channel, whose
 * tap opens LiveEventDetailsActivity with the asset extras. The asset id is the shared key: it is
 * the request code for both PendingIntent kinds and also the notification id, so a later call for
 * the same asset replaces the earlier alarm or notification.
 */
package uk.brinerix.template.managers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import uk.brinerix.template.App
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.models.custom.NotificationResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.mvp.liveEvents.LiveEventAlarmReceiver
import uk.brinerix.template.mvp.liveEvents.LiveEventDetailsActivity

/**
 * The init block runs on first access to the object, so the channel is registered before any
 * method here builds a notification on it.
 */
object NotificationManager {

    /**
     * Every notification built here uses this channel id, and createNotificationChannelIfNeeded
     * registers it under the same id.
     */
    private const val CHANNEL_ID = "com.example.app"
    private const val NOTIFICATION_KEY = "NOTIFICATION_KEY"
    const val NOTIFICATION_ID_KEY = "NOTIFICATION_ID_KEY"
    const val NOTIFICATION_ASSET_NAME_KEY = "NOTIFICATION_ASSET_NAME_KEY"
    const val NOTIFICATION_ASSET_DESCRIPTION_KEY = "NOTIFICATION_ASSET_DESCRIPTION_KEY"

    init {
        createNotificationChannelIfNeeded()
    }

    /**
     * eventStart is multiplied by 1000, which turns seconds into the epoch milliseconds the
     * overload below expects.
     */
    fun scheduleNotificationFromLiveEvent(asset: AssetResponse.Data): Int {
        val assetId = asset.asset.id
        val assetName = asset.asset.name
        val assetShortDescription = asset.asset.notificationsDescription

        return scheduleNotificationFromLiveEvent(
            assetId, assetName, assetShortDescription, asset.asset.eventStart * 1000
        )
    }

    fun scheduleNotificationFromLiveEvent(
        assetId: Int,
        assetName: String,
        assetShortDescription: String,
        startTimeInMills: Long
    ): Int {
        val context = App.instance.applicationContext
        // Create an Intent to start the LiveEventAlarmReceiver
        val intent = Intent(context, LiveEventAlarmReceiver::class.java)
        // Bundle up any data needed to diplay the Notification
        intent.putExtra(NOTIFICATION_ID_KEY, assetId)
        // These extras do not take part in PendingIntent matching, but FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching PendingIntent with these values.
        intent.putExtra(NOTIFICATION_ASSET_NAME_KEY, assetName)
        intent.putExtra(NOTIFICATION_ASSET_DESCRIPTION_KEY, assetShortDescription)

        // Create a pending Intent that uses the previous intent as a wrapper
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            assetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Make sure we translate the timestamp we have to a system clock timestamp as opposed to
        // the absolute Epoch timestamp.
        val notificationStartTimeMillis =
            SystemClock.elapsedRealtime() + (startTimeInMills - System.currentTimeMillis())

        // Schedule the alarm!
        val alarmManager = App.instance.getSystemService(Context.ALARM_SERVICE)
        // Worked example: for a start five minutes from now, startTimeInMills minus the current
        // epoch time is 300,000, so the alarm fires at elapsedRealtime plus 300,000 ms. A start
        // already in the past gives a trigger time that has passed, and the alarm fires as soon as
        // the system delivers it. Setting an alarm with a matching PendingIntent replaces any
        // alarm already set for that asset.
        when {
            // If the service is not an AlarmManager, nothing is scheduled, yet the asset id is
            // still returned.
            alarmManager is AlarmManager ->
                when {
                    // From API 23, setExactAndAllowWhileIdle fires at the exact time even in Doze.
                    // Older versions use set, whose delivery the system may delay.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            notificationStartTimeMillis,
                            pendingIntent
                        )
                    else ->
                        alarmManager.set(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            notificationStartTimeMillis,
                            pendingIntent
                        )
                }
            else -> {
            }
        }

        // The returned asset id is the same value removeNotificationFromLiveEvent needs to cancel
        // this alarm.
        return assetId
    }

    fun removeNotificationFromLiveEvent(asset: AssetResponse.Data) {
        val assetId = asset.asset.id
        val assetName = asset.asset.name
        val assetShortDescription = asset.asset.notificationsDescription
        removeNotificationFromLiveEvent(assetId, assetName, assetShortDescription)
    }

    /**
     * The rebuilt intent only has to match by receiver and request code, the event's asset id, so
     * this cancels that event's alarm.
     */
    fun removeNotificationFromLiveEvent(
        assetId: Int,
        assetName: String,
        assetShortDescription: String
    ) {
        val alarmManager = App.instance.getSystemService(Context.ALARM_SERVICE)
        when {
            alarmManager is AlarmManager -> {
                val context = App.instance.applicationContext
                // Create an Intent to start the LiveEventAlarmReceiver
                val intent = Intent(context, LiveEventAlarmReceiver::class.java)
                intent.putExtra(NOTIFICATION_ID_KEY, assetId)
                intent.putExtra(NOTIFICATION_ASSET_NAME_KEY, assetName)
                intent.putExtra(NOTIFICATION_ASSET_DESCRIPTION_KEY, assetShortDescription)

                // Create a pending Intent that uses the previous intent as a wrapper
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    assetId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )

                // Cancel the alarm
                alarmManager.cancel(pendingIntent)
            }
            else -> {
            }
        }
    }

    /**
     * Returns a builder without a content intent, so the caller must attach one. BigTextStyle
     * shows the whole body when expanded, HIGH priority governs devices before channels, and
     * auto-cancel dismisses the notification on tap.
     */
    private fun generateNotification(title: String, body: String): NotificationCompat.Builder {
        return NotificationCompat.Builder(App.instance.applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
    }

    /**
     * Uses the asset id as the notification id, so showing the same asset again replaces its
     * notification.
     */
    fun displayLiveEventNotificationFromAsset(asset: AssetResponse.Data): Int {
        val assetId = asset.asset.id
        val assetName = asset.asset.name
        val assetShortDescription = asset.asset.notificationsDescription

        return displayLiveEventNotification(assetId, assetName, assetShortDescription)
    }

    /**
     * notificationId is both the PendingIntent request code and the id passed to notify.
     */
    fun displayLiveEventNotification(notificationId: Int, title: String, body: String): Int {
        val context = App.instance.applicationContext
        val intent = Intent(context, LiveEventDetailsActivity::class.java)
        // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK drops
        // whatever task the activity would otherwise join.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra(
            "ARG_ASSET_ID",
            notificationId
        )
        intent.putExtra("ARG_ASSET_NAME", title)
        intent.putExtra(
            MainActivity.ARG_NOTIFICATION_ACTION,
            NotificationResponse.NotificationAction.SHOW_ASSET.value
        )
        intent.putExtra(
            "ARG_ASSET_TYPE",
            NotificationResponse.NotificationAssetType.EVENT.value
        )
        // The timestamp differs on every call, and with FLAG_UPDATE_CURRENT the PendingIntent for
        // the same id carries the newest extras.
        intent.putExtra("timestamp", System.currentTimeMillis())

        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notificationManager = NotificationManagerCompat.from(context)
        val builder = generateNotification(title, body)
        builder.setContentIntent(pendingIntent)
        // Posting with an id that is already shown updates that notification in place instead of
        // adding a second one.
        notificationManager.notify(notificationId, builder.build())
        return notificationId
    }

    fun createNotificationChannelIfNeeded() {
        // Channels exist only from API 26. On older versions the builder ignores the channel id
        // and uses its own priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name =
                App.instance.getString(R.string.live_event_notifications_channel_name)
            val descriptionText =
                App.instance.getString(R.string.live_event_notifications_channel_description)
            // HIGH importance allows heads-up display. Creating a channel that already exists
            // updates its name and description but keeps the user's importance setting, so
            // repeated calls are harmless.
            val importance = android.app.NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager =
                App.instance.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
