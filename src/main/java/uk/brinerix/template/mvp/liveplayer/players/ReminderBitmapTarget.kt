/*
 * Finishes scheduling a programme reminder once Picasso has fetched its image. On success or
 * failure it puts a bitmap into the broadcast intent, sets a wake-up alarm for the start time and
 * records the reminder through the fragment's presenter.
 */
package uk.brinerix.template.mvp.liveplayer.players

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import se.melravel.tvepg.app.EPGManager
import uk.brinerix.template.R
import uk.brinerix.template.models.custom.ReminderNotification

/**
 * Target for remind bitmap
 */
class ReminderBitmapTarget(
    private val intent: Intent,
    private val fragment: LivePlayerDFragment,
    private val id: Int,
    private val alarmManager: AlarmManager?,
    private val startTime: Long,
    private val reminderId: Long,
    private val channelId: Int,
    private val title: String,
    private val description: String
) : Target {

    /**
     * On failure the launcher icon is used instead, so the reminder is still scheduled.
     */
    override fun onBitmapFailed(e: java.lang.Exception, errorDrawable: Drawable?) {
        val bitmap: Bitmap = BitmapFactory.decodeResource(EPGManager.AppContext.resources, R.mipmap.ic_launcher)
        intent.putExtra("bitmap", bitmap)
        // With request code id and FLAG_UPDATE_CURRENT, a later reminder with the same id updates
        // this intent's extras and, when set again, replaces its alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            EPGManager.AppContext, id,
            intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        // startTime is wall-clock milliseconds; a null alarm manager skips the alarm but the
        // reminder is still recorded, while a null presenter skips only the record.
        alarmManager?.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent)

        fragment.presenter?.addReminder(
            ReminderNotification(
                reminderId, id, channelId, title,
                description, bitmap, startTime, true
            )
        )
    }

    /**
     * Nothing needs doing while the image loads.
     */
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    }

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        intent.putExtra(
            "bitmap",
            bitmap
        )
        val pendingIntent = PendingIntent.getBroadcast(
            EPGManager.AppContext, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        alarmManager?.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent)
        fragment.presenter?.addReminder(
            ReminderNotification(
                reminderId, id,
                channelId, title, description,
                bitmap, startTime, true
            )
        )
    }

}
