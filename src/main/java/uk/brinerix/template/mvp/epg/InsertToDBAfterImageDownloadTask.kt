package uk.brinerix.template.mvp.epg

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference
import uk.brinerix.template.models.custom.ReminderNotification
import uk.brinerix.template.mvp.base.BasePresenter

/**
 * Adds a programme's reminder: downloads the programme's image for its notification, stores the
 * reminder (with the image) and sets the alarm that shows the notification.
 *
 * execute takes: image url, reminder id (Long), content id (Int), channel id (Int), title,
 * description, notification time (milliseconds, Long).
 */
@Suppress("DEPRECATION")
class InsertToDBAfterImageDownloadTask(activity: Activity?, private val intent: Intent) : AsyncTask<Any?, Void, Bitmap?>() {

    private val context = WeakReference<Context>(activity?.applicationContext)
    private var params: Array<out Any?> = emptyArray()

    override fun doInBackground(vararg params: Any?): Bitmap? {
        this.params = params
        val imageUrl = params.getOrNull(0) as? String
        return try {
            if (imageUrl.isNullOrEmpty()) null else Picasso.get().load(imageUrl).get()
        } catch (e: Exception) {
            // The reminder is kept without its image.
            null
        }
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        val reminderId = (params.getOrNull(1) as? Number)?.toLong() ?: return
        val notificationTime = (params.getOrNull(6) as? Number)?.toLong() ?: return
        val reminder = ReminderNotification(
            reminderId = reminderId,
            id = (params.getOrNull(2) as? Number)?.toInt() ?: 0,
            channelId = (params.getOrNull(3) as? Number)?.toInt() ?: 0,
            title = params.getOrNull(4) as? String,
            description = params.getOrNull(5) as? String,
            image = bitmap,
            startTimeMillis = notificationTime,
            isLive = true
        )
        BasePresenter.getInstance().addReminder(reminder)

        val context = context.get() ?: return
        bitmap?.let { intent.putExtra("bitmap", it) }
        // The same flags as the guide's removal of the reminder, so that it finds this alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, reminderId.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT)
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)
            ?.set(AlarmManager.RTC_WAKEUP, notificationTime, pendingIntent)
    }
}
