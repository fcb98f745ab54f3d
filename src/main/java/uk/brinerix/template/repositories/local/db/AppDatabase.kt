/*
 * Defines the Room database of six entity tables and hands out a DAO for each one. getInstance
 * builds one instance for the process, which the local repositories get through localDatabase.
 */
package uk.brinerix.template.repositories.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import uk.brinerix.template.models.custom.LiveEventReminder
import uk.brinerix.template.models.custom.PushNotificationsTopicData
import uk.brinerix.template.models.custom.ReminderNotification
import uk.brinerix.template.models.dto.Bookmark
import uk.brinerix.template.models.dto.CacheKeys
import uk.brinerix.template.models.dto.OfflineFirebaseAnalyticsEvent
import uk.brinerix.template.utils.BitmapTypeConverter

/**
 * The app's own database: the data its local repositories keep between launches.
 */
@Database(
    entities = [
        CacheKeys::class,
        OfflineFirebaseAnalyticsEvent::class,
        LiveEventReminder::class,
        PushNotificationsTopicData::class,
        Bookmark::class,
        ReminderNotification::class,
    ],
    version = 1,
    exportSchema = false
)
/**
 * The converters of BitmapTypeConverter apply to all entities and DAOs of this database.
 */
@TypeConverters(BitmapTypeConverter::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun cacheKeysDao(): CacheKeysDao

    abstract fun offlineFirebaseAnalyticsEventDao(): OfflineFirebaseAnalyticsEventDao

    abstract fun liveEventReminderDao(): LiveEventReminderDao

    abstract fun pushNotificationsTopicDataDao(): PushNotificationsTopicDataDao

    abstract fun bookmarkDao(): BookmarkDao

    abstract fun reminderNotificationDao(): ReminderNotificationDao

    companion object {
        /**
         * Volatile, so a thread sees the instance as soon as another thread publishes it.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * One database for the process, in the file of the given name. The presenters read it on
         * the main thread, as they read their other local data.
         */
        fun getInstance(context: Context, name: String): AppDatabase =
            instance ?: synchronized(this) {
                // Only the first call's context and name count; later calls get the same instance
                // whatever name they pass. Keeping the application context avoids holding an
                // activity. allowMainThreadQueries lets DAO calls run on the main thread, which
                // Room otherwise rejects. fallbackToDestructiveMigration drops and recreates every
                // table when the version changes without a migration, which loses bookmarks,
                // reminders, cache keys and queued events.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, name)
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
