/*
 * On any broadcast it receives, walks BasePresenter's reminders and schedules a wake-up alarm for
 * each reminder that has not started yet. Each alarm fires a broadcast to
 * NotificationsAlarmReceiver carrying the extras that receiver reads. Reminders whose start time
 * has passed are removed instead of scheduled.
 */
package uk.brinerix.template.mvp.epg

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import java.util.Calendar
import uk.brinerix.template.mvp.base.BasePresenter

class StartRemindersAfterBoot : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val mInstance = BasePresenter.getInstance()
        for (notification in mInstance.reminders) {
            // A start time exactly equal to now still counts as upcoming.
            if (notification.startTimeMillis >= Calendar.getInstance().timeInMillis) {
                val alertIntent = (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)
                val service = Intent(context, NotificationsAlarmReceiver::class.java)

                with(notification) {
                    service.apply {
                        putExtra("title", notification.title)
                        putExtra("description", notification.description)
                        putExtra("channelId", notification.channelId)
                        putExtra("isLive", notification.isLive)
                        putExtra("id", notification.id)
                        putExtra("reminderId", notification.reminderId)
                        putExtra("bitmap", notification.image as Parcelable?)
                    }

                    // The reminder's id is the request code, so reminders with equal ids share one
                    // PendingIntent and the later alarm replaces the earlier one.
                    val pendingIntent = PendingIntent.getBroadcast(context, this.id,
                                    service, PendingIntent.FLAG_UPDATE_CURRENT)

                    // set is inexact on newer Android versions, so the system may deliver the
                    // alarm somewhat late.
                    alertIntent?.set(AlarmManager.RTC_WAKEUP, this.startTimeMillis, pendingIntent)
                }
            } else {
                //Remove reminders older than the current date
                mInstance.removeReminder(notification.reminderId)
            }
        }
    }
}
