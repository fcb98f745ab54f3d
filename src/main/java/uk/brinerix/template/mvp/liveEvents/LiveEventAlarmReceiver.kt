/*
 * Turns a delivered broadcast into a live-event notification by reading the id, name and
 * description from the intent extras and handing them to NotificationManager.
 */
package uk.brinerix.template.mvp.liveEvents

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import uk.brinerix.template.managers.NotificationManager

class LiveEventAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // With no intent or no extras, nothing is shown; a missing id key yields -1.
        intent?.extras?.let { bundle ->
            val id = bundle.getInt("NOTIFICATION_ID_KEY", -1)
            val assetName = bundle.getString("NOTIFICATION_ASSET_NAME_KEY", "")
            val assetDescription =
                bundle.getString("NOTIFICATION_ASSET_DESCRIPTION_KEY", "")
            NotificationManager.displayLiveEventNotification(id, assetName, assetDescription)
        }
    }
}
