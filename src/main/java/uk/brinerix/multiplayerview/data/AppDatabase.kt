/*
 * Room database of the player library, with tables for VideoData and CacheVideoData and with
 * Converters for their column types. getInstance builds it once and returns that same instance
 * afterwards.
 */
package uk.brinerix.multiplayerview.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import uk.brinerix.multiplayerview.data.dao.CacheVideoDataDao
import uk.brinerix.multiplayerview.data.dao.VideoDataDao
import uk.brinerix.multiplayerview.data.models.CacheVideoData
import uk.brinerix.multiplayerview.data.models.VideoData

/**
 * The player library's database: the stored videos and the video cache.
 */
@Database(entities = [VideoData::class, CacheVideoData::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun videoDataDao(): VideoDataDao

    /**
     * Returns the DAO of the cache table.
     */
    abstract fun brightcoveVideoDataDao(): CacheVideoDataDao

    companion object {
        private const val DATABASE_NAME = "multiplayerview-db"

        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The second null check inside the lock stops two threads from each building a database.
         * The application context keeps the instance from holding on to an activity.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // When the schema version changes, Room drops and recreates the tables, so stored
                // videos are lost.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
