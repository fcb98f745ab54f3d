/*
 * Wraps a DAO for cached video records in one shared repository instance, obtained through
 * getRepository (which takes the DAO from AppDatabase) or getInstance. Reads, inserts and deletes
 * are handed straight to that DAO.
 */
package uk.brinerix.multiplayerview.data.repositories

import android.content.Context
import uk.brinerix.multiplayerview.data.AppDatabase
import uk.brinerix.multiplayerview.data.dao.CacheVideoDataDao
import uk.brinerix.multiplayerview.data.models.CacheVideoData

class CacheVideoDataRepository private constructor(private val videoDataDao: CacheVideoDataDao) {

    companion object {
        /**
         * Volatile makes an instance assigned inside the synchronized block visible to other
         * threads.
         */
        @Volatile
        private var instance: CacheVideoDataRepository? = null

        fun getRepository(context: Context): CacheVideoDataRepository {
            val dao = AppDatabase.getInstance(context).brightcoveVideoDataDao()
            return getInstance(dao)
        }

        fun getInstance(dao: CacheVideoDataDao): CacheVideoDataRepository {
            // Double-checked locking: once created, the instance is kept, and the DAO passed to
            // later calls is ignored.
            return instance ?: synchronized(this) {
                instance ?: CacheVideoDataRepository(dao).also { instance = it }
            }
        }
    }

    suspend fun getVideoDataFromLocalStorage(videoData: CacheVideoData): CacheVideoData? {
        // An invalid record returns null without querying storage.
        if(videoData.isValidVideoData()) {
            return videoDataDao.getVideoData(videoData.id)
        }
        return null;
    }

    suspend fun insertVideoData(videoData: CacheVideoData) : String?{
        // The DAO's insert result is returned as text, or null when the DAO returns null.
        return videoDataDao.insert(videoData)?.toString();
    }

    suspend fun getOldestVideoData(): CacheVideoData? {
        return videoDataDao.getOldestVideoData();
    }

    suspend fun deleteAllVideoData() {
        return videoDataDao.deleteAll();
    }

}
