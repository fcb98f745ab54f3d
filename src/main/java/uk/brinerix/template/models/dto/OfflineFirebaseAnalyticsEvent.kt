package uk.brinerix.template.models.dto

import android.os.Bundle
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * An analytics event logged while offline, kept until it can be sent: its name and its
 * parameters as JSON text.
 */
@Entity(tableName = OfflineFirebaseAnalyticsEvent.TABLE_NAME)
data class OfflineFirebaseAnalyticsEvent(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0L,
    @ColumnInfo(name = "name")
    var name: String = "",
    @ColumnInfo(name = "params")
    var params: String? = null
) {
    /**
     * Logs the event with its parameters (text values) to Firebase.
     */
    fun sendEvent(firebaseAnalytics: FirebaseAnalytics?) {
        val bundle = Bundle()
        params?.let {
            val map: Map<String, String>? =
                Gson().fromJson(it, object : TypeToken<Map<String, String>>() {}.type)
            map?.forEach { (key, value) -> bundle.putString(key, value) }
        }
        firebaseAnalytics?.logEvent(name, bundle)
    }

    companion object {
        const val TABLE_NAME = "offline_firebase_analytics_event"
    }
}
