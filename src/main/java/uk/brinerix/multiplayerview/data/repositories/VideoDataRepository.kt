/*
 * Keeps video records in a local database in step with their cached images, and fetches fresh
 * records from a remote API. Lookups resolve a record by its local id when it is stored offline,
 * or by its asset and video id pair otherwise. Image caching, insert and remove all go through
 * that same lookup. A single shared instance is built lazily from the app database's DAO and the
 * settings' API.
 */
package uk.brinerix.multiplayerview.data.repositories

import android.content.Context
import android.graphics.Bitmap
import java.util.Date
import uk.brinerix.multiplayerview.data.AppDatabase
import uk.brinerix.multiplayerview.data.VideoDataApi
import uk.brinerix.multiplayerview.data.dao.VideoDataDao
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.data.models.videoParams.VideoParams
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings

class VideoDataRepository private constructor(
    private val videoDataDao: VideoDataDao,
    private val videoDataApi: VideoDataApi
) {

    suspend fun countAllVideoDataListFromLocalStorage(): Int {
        return videoDataDao.countVideoData()
    }
    suspend fun getAllVideoDataListFromLocalStorage(): List<VideoData> {
        return videoDataDao.getVideoDataList()
    }

    suspend fun getAllVideoDataListFromLocalStorageWithMissingImages(): List<VideoData>? {
        return videoDataDao.getVideoDataWithMissingImages()
    }

    /**
     * A record marked as offline data is found by its local id. Otherwise it is found by its asset
     * and video ids, but only if isValidVideoData passes. In any other case the result is null and
     * nothing is queried.
     */
    suspend fun getVideoDataFromLocalStorage(videoData: VideoData): VideoData? {
        return when {
            videoData.hasOfflineData -> videoDataDao.getVideoData(videoData.id)
            videoData.isValidVideoData() -> videoDataDao.getVideoData(videoData.assetId, videoData.videoId)
            else -> null
        }
    }
    suspend fun getAllPendingDownloadVideoData(): List<VideoData> {
        return videoDataDao.getAllPendingDownloadVideoData()
    }
    suspend fun saveAllVideoDataMissingImages() {
        getAllVideoDataListFromLocalStorageWithMissingImages()?.forEach{ videoData ->
            saveVideoDataImages(videoData)
        }
    }
    /**
     * Each container whose asset is a VideoParams with detail data adds three results, one per
     * image. A missing image or a null caching result adds null.
     */
    suspend fun saveVideoDataImages(videoData: VideoData) {
        val imagesResultList = mutableListOf<Bitmap?>()
        for (videoDataAssetContainer in videoData.assetContainerList) {
            val videoParams = videoDataAssetContainer.assetObject as VideoParams? ?: continue
            val videoDataDetail = videoParams.videoData ?: continue
            imagesResultList.add(videoDataDetail.customCastImage?.saveImageUrlOnCacheIfMissing(true))
            imagesResultList.add(videoDataDetail.portraitImage?.saveImageUrlOnCacheIfMissing(true))
            imagesResultList.add(videoDataDetail.landscapeImage?.saveImageUrlOnCacheIfMissing(true))
        }
        // The image timestamp is stamped and saved only when a matching local row holds offline
        // data and no image result was null. So one failed image among several leaves the
        // timestamp unset.
        getVideoDataFromLocalStorage(videoData)?.let { localVideoData ->
            if (localVideoData.hasOfflineData && !imagesResultList.contains(null)) {
                videoData.imagesTimestamp = Date()
                insertVideoData(videoData)
            }
        }
    }

    /**
     * If a local row exists and holds offline data, the incoming record is copied with that row's
     * id so the insert targets it. If a local row exists without offline data, the record is
     * inserted unchanged. If there is no local row, deleted or errored records return -1 and are
     * never written.
     */
    suspend fun insertVideoData(videoData: VideoData): Long {
        var videoDataToSaveOrUpdate: VideoData? = videoData
        getVideoDataFromLocalStorage(videoData)?.let { localVideoData ->
            if (localVideoData.hasOfflineData) {
                videoDataToSaveOrUpdate = videoData.copy(id = localVideoData.id)
            }
        } ?: run {
            if (videoData.isDeleted || videoData.isError) {
                return -1
            }
            videoDataToSaveOrUpdate = videoData
        }
        // Every branch assigns a non-null value, so this assertion cannot fail.
        return videoDataDao.insert(videoDataToSaveOrUpdate!!)
    }

    /**
     * Cached bitmaps are cleared before the row is deleted, even when no key matches and null is
     * returned. The DAO's result is widened to Long.
     */
    suspend fun removeVideoData(videoData: VideoData): Long? {
        videoData.customCastImage?.removeBitmapOnCache(true)
        videoData.portraitImage?.removeBitmapOnCache(true)
        videoData.landscapeImage?.removeBitmapOnCache(true)
        if (videoData.hasOfflineData) {
            return videoDataDao.delete(videoData.id).toLong()
        }
        if (videoData.isValidVideoData()) {
            return videoDataDao.delete(videoData.assetId!!, videoData.videoId!!).toLong()
        }
        return null
    }

    suspend fun getVideoDataFromApi(videoData: VideoData): VideoData? {
        return videoDataApi.fetchVideoDataFromApi(videoData)
    }

    companion object {
        @Volatile
        private var instance: VideoDataRepository? = null

        fun getVideoDataRepository(context: Context): VideoDataRepository {
            return getInstance(AppDatabase.getInstance(context).videoDataDao(), MultiPlayerViewSettings.videoDataApi)
        }

        fun getInstance(
            videoDataDao: VideoDataDao,
            videoDataApi: VideoDataApi): VideoDataRepository {
            return instance
                ?: synchronized(this) {
                instance
                    ?: VideoDataRepository(videoDataDao, videoDataApi).also { instance = it }
                }
        }
    }
}
