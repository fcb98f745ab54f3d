/*
 * On device boot, reloads every stored live-event reminder through BasePresenter's shared instance
 * and sorts each one by its start time. Reminders starting now or later have their notification
 * scheduled again, and past ones are removed from both NotificationManager and storage.
 */
package uk.brinerix.template.mvp.liveEvents

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.reactivex.exceptions.UndeliverableException
import uk.brinerix.template.managers.NotificationManager
import uk.brinerix.template.mvp.base.BasePresenter

class RegisterLiveEventReminderAfterBoot : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Only the boot-completed action triggers work; any other action is ignored.
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED -> registerPendingNotification()
        }
    }

    private fun registerPendingNotification() {
        // An UndeliverableException or IndexOutOfBoundsException thrown while this block runs is
        // caught and dropped, so onReceive returns without error.
        try {
            val presenter = BasePresenter.getInstance()
            presenter.getAllLiveReminder { liveReminders ->
                liveReminders.filterNotNull().forEach { liveEventReminder ->
                    // Each stored reminder is checked
                    if (System.currentTimeMillis() > liveEventReminder.startTimeInMills) {
                        // firing time has passed, so the notification request and the stored
                        // reminder are both removed
                        NotificationManager.removeNotificationFromLiveEvent(
                            liveEventReminder.id,
                            liveEventReminder.name,
                            liveEventReminder.description
                        )
                        // The stored entry is removed as well.
                        presenter.removeLiveReminder(liveEventReminder.id)
                    } else if (System.currentTimeMillis() <= liveEventReminder.startTimeInMills) {
                        // Reached when the start time is now or later; for example, a start of
                        // 1,000,000 ms with the clock at 999,000 ms is rescheduled for 1,000,000,
                        // and the reminder stays stored.
                        NotificationManager.scheduleNotificationFromLiveEvent(
                            liveEventReminder.id,
                            liveEventReminder.name,
                            liveEventReminder.description,
                            liveEventReminder.startTimeInMills
                        )
                    }
                }
            }
        } catch (ex: UndeliverableException) {

        } catch (ex: IndexOutOfBoundsException) {

        }

    }
}
