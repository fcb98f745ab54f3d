package uk.brinerix.multiplayerview.videoFeaturesViews

import android.content.Context

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import uk.brinerix.multiplayerview.data.models.CacheVideoData
import uk.brinerix.multiplayerview.data.models.PlaylistData
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.utils.extensions.observeMapUntilKeyIsAvailable
import uk.brinerix.multiplayerview.utils.extensions.observeUntilValueChanges
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionListener
import uk.brinerix.multiplayerview.videoFeaturesViews.viewLifecycleHandler.VideoFeatureHandler
import uk.brinerix.multiplayerview.videoFeaturesViews.viewModels.VideoFeaturesViewModel

/**
 * VideoFeatureView
 * An operation interface for video feature views that observe video data in multiple situations.
 */
interface VideoFeatureView: LifecycleOwner {
    val videoFeaturesViewModel: VideoFeaturesViewModel
    val lifecycleRegistry: LifecycleRegistry
    val viewContext: Context?
    var isViewResumed: Boolean
    val viewActivity: FragmentActivity?

    /**
     * addNetworkConnectionListener
     * Add a network connection listener to the view.
     * The view will trigger on network connection events with [networkConnectionListener] param.
     * This can be removed anytime with [removeNetworkConnectionListener] function.
     */
    fun addNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener)

    /**
     * removeNetworkConnectionListener
     * Remove a network connection with [networkConnectionListener] param if it exists.
     */
    fun removeNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener)

    /**
     * requestVideoFeaturePermissions
     * Request view permissions
     */
    fun requestVideoFeaturePermissions(requestCodePermissions: Array<String>, requestCode: Int)

    /**
     * refreshVideoFeatureView
     * Update and view component of the VideoFeatureView interface implementation.
     * Refreshing the view component should be executed i every view related event.
     * All layout configurations should also be executed here.
     */
    fun refreshVideoFeatureView()

    /**
     * updatePlaylist
     * Update the view component of [playlistData] param.
     */
    fun updatePlaylist(playlistData: PlaylistData<PlaylistItemData>)

    /**
     * removePlaylist
     * Remove the view component of [playlistData] param.
     */
    fun removePlaylist(playlistData: PlaylistData<PlaylistItemData>)

    /**
     * updatePlaylistItem
     * Update the view component of [playlistItemData] param.
     */
    fun updatePlaylistItem(playlistItemData: PlaylistItemData)

    /**
     * removePlaylistItem
     * Remove the view component of [playlistItemData] param.
     */
    fun removePlaylistItem(playlistItemData: PlaylistItemData)


    /**
     * addVideoFeatureHandlerLifecycleObserver
     * Add all [observers] LifecycleObserver to the main lifecycleRegistry.
     */
    fun addVideoFeatureHandlerLifecycleObserver(vararg observers: VideoFeatureHandler<*, *>?) {
        // Null handlers are skipped, so callers can pass optional handlers directly.
        observers.forEach { videoFeatureHandler ->
            if(videoFeatureHandler != null) {
                // LifecycleRegistry moves a newly added observer through the events up to the
                // current state. A handler added late still receives the earlier callbacks.
                lifecycleRegistry.addObserver(videoFeatureHandler)
            }
        }
    }

    /**
     * removeVideoDataOnLocalStorage
     * Remove a single VideoData object in local storage if it exists.
     */
    fun removeVideoDataOnLocalStorage(videoData: VideoData?, onResult: (Long?) -> Unit): Boolean {
        // A null videoData falls back to id 0. The same id is passed to the view model and used as
        // the key to pick this request's result, so the two must stay identical.
        val videoDataId: Long = videoData?.assetId ?: 0

        return if (videoFeaturesViewModel.removeVideoDataOnLocalStorage(resultKey = videoDataId, videoData = videoData)) {
            // The observer is registered only after the view model accepts the request. It is tied
            // to this view's lifecycle.
            videoFeaturesViewModel.onRemovePlayVideoParams.observeMapUntilKeyIsAvailable(
                lifecycleOwner = this@VideoFeatureView,
                key = videoDataId,
                returnFuntion = {
                    onResult.invoke(it)
                }
            )

            true
        } else {
            // Only the remove path reports a rejected request through onResult(null). The save and
            // fetch methods return false without calling onResult.
            onResult.invoke(null)
            false
        }
    }

    /**
     * saveVideoDataOnLocalStorage
     * Save a single playVideoParams object in local storage.
     */
    fun saveVideoDataOnLocalStorage(videoData: VideoData?, onResult: (Long?) -> Unit): Boolean {
        val videoDataId: Long = videoData?.assetId ?: 0

        return if (videoFeaturesViewModel.saveVideoDataOnLocalStorage(resultKey = videoDataId, videoData = videoData)) {
            // The result is matched by assetId, but the value it delivers is written back into
            // videoData.id. This changes the caller's object before onResult runs.
            videoFeaturesViewModel.onSavePlayVideoParams.observeMapUntilKeyIsAvailable(
                lifecycleOwner = this@VideoFeatureView,
                key = videoDataId,
                returnFuntion = {
                    videoData?.id = it

                    onResult.invoke(it)
                }
            )

            true
        } else {
            false
        }
    }

    /**
     * fetchVideoDataFromLocalStorage
     * Retrieve a single playVideoParams object in local storage if it exists.
     */
    fun fetchVideoDataFromLocalStorage(videoData: VideoData?, onResult: (VideoData) -> Unit): Boolean {
        val videoDataId: Long = videoData?.assetId ?: 0

        return if (videoFeaturesViewModel.fetchVideoDataFromLocalStorage(resultKey = videoDataId, videoData = videoData)) {
            videoFeaturesViewModel.onFetchVideoDataFromLocalStorage.observeMapUntilKeyIsAvailable(
                lifecycleOwner = this@VideoFeatureView,
                key = videoDataId,
                returnFuntion = {
                    onResult.invoke(it)
                }
            )

            true
        } else {
            false
        }
    }

    /**
     * fetchPlaylistItemDataFromLocalStorage
     * Retrieve a single playVideoParams in as a PlaylistItemData object local storage if it exists.
     */
    fun fetchPlaylistItemDataFromLocalStorage(videoDataId: Long, onResult: (PlaylistItemData) -> Unit): Boolean {
        // Only assetId is set. Every other field keeps its defaultInstance value, and only assetId
        // is used to look the entry up.
        val videoData: VideoData = VideoData.defaultInstance.copy(assetId = videoDataId)

        return fetchVideoDataFromLocalStorage(videoData){
            val playlistItem = PlaylistItemData.createPlaylistItemData(it)

            onResult.invoke(playlistItem)
        }
    }

    /**
     * saveAllVideoDataMissingImages
     * Save missing images to all ImageUrl in a VideoData object of a PlayVideoParams object in 
     * local storage.
     */
    fun saveAllVideoDataMissingImages() {
        videoFeaturesViewModel.saveAllVideoDataMissingImages()
    }

    /**
     * saveVideoDataImages
     * Save missing images to all ImageUrl in a VideoData object.
     */
    fun saveVideoDataImages(videoData: VideoData?) {
        videoFeaturesViewModel.saveVideoDataImages(videoData = videoData)
    }

    /**
     * fetchAllPlayVideoParamsFromLocalStorage
     * Retrieve all playVideoParams list in local storage if it exists.
     */
    fun fetchAllPlayVideoParamsFromLocalStorage(onResult: (List<PlayVideoParams>?) -> Unit): Boolean {
        // mapNotNull drops entries that createPlayVideoParams cannot convert. The list may be
        // shorter than the stored data, and a null list stays null.
        return fetchAllVideoDataFromLocalStorage(onResult = { videoDataList ->
            val playVideoParamsList: MutableList<PlayVideoParams>? = videoDataList?.mapNotNull { PlayVideoParams.createPlayVideoParams(it) }?.toMutableList()
            onResult.invoke(playVideoParamsList)
        })
    }

    /**
     * fetchAllVideoDataFromLocalStorage
     * Retrieve all videoDataList list in local storage if it exists.
     */
    fun fetchAllVideoDataFromLocalStorage(onResult: (List<VideoData>?) -> Unit): Boolean {
        return if (videoFeaturesViewModel.fetchAllVideoDataFromLocalStorage()) {
            // Results here are not keyed by id. Overlapping calls observe the same value and are
            // not told apart.
            videoFeaturesViewModel.onFetchAllVideoDataFromLocalStorage.observeUntilValueChanges(
                lifecycleOwner = this@VideoFeatureView,
                returnFuntion = {
                    onResult.invoke(it)
                }
            )

            true
        } else {
            false
        }
    }

    /**
     * countAllVideoDataListFromLocalStorage
     * Retrieve the amount of all videoDataList elements.
     */
    fun countAllVideoDataListFromLocalStorage(onResult: (Int?) -> Unit): Boolean {
        return if (videoFeaturesViewModel.countAllVideoDataListFromLocalStorage()) {
            videoFeaturesViewModel.onCountAllVideoDataListFromLocalStorage.observeUntilValueChanges(
                lifecycleOwner = this@VideoFeatureView,
                returnFuntion = {
                    onResult.invoke(it)
                }
            )

            true
        } else {
            false
        }
    }

    /**
     * fetchAllPlaylistItemDataFromLocalStorage
     * Retrieve all list of playVideoParams as list of PlaylistItemData local storage if it exists.
     */
    fun fetchAllPlaylistItemDataFromLocalStorage(onResult: (PlaylistData<PlaylistItemData>) -> Unit): Boolean {
        return fetchAllVideoDataFromLocalStorage{ videoDataList ->
            val playlistItemList = videoDataList?.map {
                PlaylistItemData.createPlaylistItemData(it)

            } ?: arrayListOf()

            onResult.invoke(PlaylistData.createPlaylistData(playlistItemList))
        }
    }



    /**
     * fetchCacheVideoDataFromLocalStorage
     * Retrieve a single cacheVideo object in local storage if it exists.
     */
    fun fetchCacheVideoDataFromLocalStorage(cacheVideoData: CacheVideoData?, onResult: (CacheVideoData) -> Unit): Boolean {
        // The key is typed Any because the cache id is not a Long. A null cacheVideoData gives the
        // Int 0, which never equals a String id.
        val videoDataId: Any = cacheVideoData?.id ?: 0

        return if (videoFeaturesViewModel.fetchCacheVideoDataFromLocalStorage(resultKey = videoDataId, videoData = cacheVideoData)) {
            videoFeaturesViewModel.onFetchCacheVideoDataFromLocalStorage.observeMapUntilKeyIsAvailable(
                lifecycleOwner = this@VideoFeatureView,
                key = videoDataId,
                returnFuntion = {
                    onResult.invoke(it)
                }
            )

            true
        } else {
            false
        }
    }

    /**
     * saveCacheVideoDataOnLocalStorage
     * Save a single cacheVideo object in local storage.
     */
    fun saveCacheVideoDataOnLocalStorage(cacheVideoData: CacheVideoData?, onResult: (String?) -> Unit): Boolean {
        // This uses the same fallback as the fetch above. A null result is stored as an empty id,
        // but onResult still receives the raw null.
        val videoDataId: Any = cacheVideoData?.id ?: 0

        return if (videoFeaturesViewModel.saveCacheVideoDataOnLocalStorage(resultKey = videoDataId, videoData = cacheVideoData)) {
            videoFeaturesViewModel.onSaveCacheVideoData.observeMapUntilKeyIsAvailable(
                lifecycleOwner = this@VideoFeatureView,
                key = videoDataId,
                returnFuntion = {
                    cacheVideoData?.id = it ?: ""

                    onResult.invoke(it)
                }
            )

            true
        } else {
            false
        }
    }

    /**
     * deleteAllCacheVideoData
     * Delete all saved cacheVideo object in local storage if it exists.
     */
    fun deleteAllCacheVideoData(): Boolean {
        // When cached data is disabled, nothing is deleted and false is returned. True means the
        // delete was requested, not that it finished.
        return if (!MultiPlayerViewSettings.playerSettings.useCachedData) {
            false

        } else {
            videoFeaturesViewModel.deleteAllCacheVideoDataOnLocalStorage()

            true
        }
    }

    /**
     * fetchVideoDataFromApi
     * Retrieve a single VideoData object from the API.
     */
    fun fetchVideoDataFromApi(videoData: VideoData?, onResult: (VideoData) -> Unit): Boolean {
        val videoDataId: Long = videoData?.assetId ?: 0

        return if (videoFeaturesViewModel.fetchVideoDataFromApi(resultKey = videoDataId, videoData = videoData)) {
            videoFeaturesViewModel.onFetchVideoDataFromApi.observeMapUntilKeyIsAvailable(
                lifecycleOwner = this@VideoFeatureView,
                key = videoDataId,
                returnFuntion = {
                    onResult.invoke(it)
                }
            )

            true
        } else {
            false
        }
    }

    /**
     * getAllPendingDownloadVideosVideoData
     * Fetch all pending download video data, returned to the user in this [onResult] param.
     */
    fun getAllPendingDownloadVideosVideoData(onResult: (MutableList<VideoData>?) -> Unit): Boolean {
        return if (videoFeaturesViewModel.fetchAllPendingDownloadVideoData()) {
            videoFeaturesViewModel.onFetchAllPendingDownloadVideoData.observeUntilValueChanges(
                lifecycleOwner = this@VideoFeatureView,
                returnFuntion = { videoDataList ->
                    onResult.invoke(videoDataList)
                }
            )

            true
        } else {
            false
        }
    }

    /**
     * getAllPendingPlaylistItemDataVideos
     * Fetch all pending download video data as list of PlaylistItemData from as a playlist data
     * returned to the user in this [onResult] param.
     */
    fun getAllPendingPlaylistItemDataVideos(onResult: (PlaylistData<PlaylistItemData>) -> Unit): Boolean {
        return getAllPendingDownloadVideosVideoData { videoDataList ->
            val playlistItemList = videoDataList?.map { PlaylistItemData.createPlaylistItemData(it) } ?: arrayListOf()
            val onGetAllPendingPlaylistItemDataReturn = PlaylistData.createPlaylistData(playlistItemList)

            onResult.invoke(onGetAllPendingPlaylistItemDataReturn)
        }
    }

    /**
     * getOldestCacheVideoDataFromLocalStorage
     * Fetch a cache video data with the oldest storage date from a save CacheVideoData list in 
     * local storage.
     */
    fun getOldestCacheVideoDataFromLocalStorage(onResult: (CacheVideoData?) -> Unit): Boolean {
         // onResult fires only when the view model accepts the request. The method returns whether
         // it was accepted.
         val isRequested = videoFeaturesViewModel.fetchOldestCacheVideoDataFromLocalStorage()
         if (isRequested) {
             videoFeaturesViewModel.onFetchOldestCacheVideoDataFromLocalStorage.observeUntilValueChanges(
                 lifecycleOwner = this@VideoFeatureView,
                 returnFuntion = { cacheVideoData ->
                     onResult.invoke(cacheVideoData)
                 }
             )
         }

        return isRequested
    }
}

/**
 * The application's context, through the view's; null while the view has none.
 */
val VideoFeatureView.appContext: Context?
    get() = viewContext?.applicationContext
