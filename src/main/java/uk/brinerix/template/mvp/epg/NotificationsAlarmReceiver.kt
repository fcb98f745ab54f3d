/*
 * Posts a reminder notification when an alarm broadcast arrives, building it from the intent's
 * extras (title, description, optional bitmap, channel id, reminder id, live flag). On Android O
 * and later, the notification channel is created first on every receive, because a notification
 * posted to a missing channel is not shown. Tapping the notification reopens MainActivity in a
 * fresh task with a play-asset action for the channel. The reminder id serves as both the
 * notification id and the PendingIntent request code. After posting, that id is dropped from
 * EPGManager's tracking list and from the cached reminders.
 */
package uk.brinerix.template.mvp.epg

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import se.melravel.tvepg.app.EPGManager
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.models.custom.NotificationResponse
import uk.brinerix.template.repositories.local.UserRepositoryImpl

/**
 * Class used to display a notification on alarm triggered
 */
class NotificationsAlarmReceiver : BroadcastReceiver() {

    /**
     * Shared by the builder and the created channel, so both must use the same id for the
     * notification to land in this channel.
     */
    private val channelId: String = "com.example.app"

    override fun onReceive(context: Context, intent: Intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            setupChannels(context)

        val liveChannelId = intent.getIntExtra("channelId", 0)
        // Defaults to 0 when the extra is missing, so all such reminders share one notification
        // slot.
        val reminderId = intent.getLongExtra("reminderId", 0)
        val isLive = intent.getBooleanExtra("isLive", false)

        // Null when the extra is absent or is not a Bitmap, in which case no large icon is shown.
        val bitmap = intent.extras?.get("bitmap") as? Bitmap

        val builder = NotificationCompat.Builder(context, channelId)
        builder.apply {
            setSmallIcon(R.drawable.ic_stat_notification_icon)
            setLargeIcon(bitmap)
            setContentTitle(intent.getStringExtra("title"))
            setContentText(intent.getStringExtra("description"))
            setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            setAutoCancel(true)
            // The pattern starts at once and gives three 300 ms buzzes, each followed by a 300 ms
            // pause.
            setVibrate(longArrayOf(0L, 300, 300, 300, 300, 300, 300))
            // Red LED, 700 ms on and 3000 ms off; on O and later the channel's light settings
            // apply instead.
            setLights(Color.RED, 700, 3000)

            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setPriority(NotificationCompat.PRIORITY_HIGH)
        }

        val intentNotification = Intent(context, MainActivity::class.java).apply {
            // Clears any existing task so that MainActivity starts fresh with these extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

            putExtra("asset_id", liveChannelId.toString())
            putExtra("isLive", isLive)
            putExtra("action", NotificationResponse.NotificationAction.PLAY_ASSET.value)
            putExtra("timestamp", System.currentTimeMillis())
        }

        // FLAG_UPDATE_CURRENT makes a later reminder with the same request code replace the extras
        // of the earlier pending intent.
        val pendingIntent = PendingIntent.getActivity(context, reminderId.toInt(), intentNotification,
                        PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pendingIntent)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.notify(reminderId.toInt(), builder.build())

        //Remove the already displayed notification from the tracking list
        EPGManager.getRemindersList()?.let { reminders ->
            if (reminders.contains(reminderId)) {
                // The cache is updated only when the id was still tracked, so a repeated broadcast
                // does not touch it again.
                reminders.remove(reminderId)

                //Remove notification from cached data
                UserRepositoryImpl().removeReminder(reminderId)
            }
        }
    }

    /**
     * Method used to initialize the channels used in notifications
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun setupChannels(context: Context) {
        val adminChannelName = context.getString(R.string.notifications_channel_name)
        val adminChannelDescription = context.getString(R.string.notifications_channel_description)

        // Re-creating a channel with an existing id does not reset the importance the user chose.
        val adminChannel =
                NotificationChannel(channelId, adminChannelName, NotificationManager.IMPORTANCE_DEFAULT)

        adminChannel.apply {
            description = adminChannelDescription
            enableLights(true)
            lightColor = ResourcesCompat.getColor(context.resources, R.color.mainColor, null)
            enableVibration(true)
        }

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.run {
            createNotificationChannel(adminChannel)
        }
    }
}
