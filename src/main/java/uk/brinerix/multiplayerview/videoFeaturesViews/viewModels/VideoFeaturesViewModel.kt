/*
 * Runs video and cache data requests on GlobalScope coroutines and reports each outcome through
 * LiveData that the UI observes. Keyed operations share one synchronized map per LiveData. The
 * caller's thread first sets the key's entry to null to mark it pending. The coroutine then stores
 * the result, or a default or sentinel, and reposts the same map. Methods that take data return
 * false without launching anything when the input is null or fails isValidVideoData, and true once
 * work is launched.
 */
package uk.brinerix.multiplayerview.videoFeaturesViews.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Collections

import uk.brinerix.multiplayerview.data.models.CacheVideoData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.data.repositories.CacheVideoDataRepository
import uk.brinerix.multiplayerview.data.repositories.VideoDataRepository

/**
 * Constructor parameters: videoDataRepository serves VideoData, while cacheVideoDataRepository
 * serves CacheVideoData; the cache repository stays private and only these methods reach it.
 */
class VideoFeaturesViewModel(
  internal val videoDataRepository: VideoDataRepository,
  private val cacheVideoDataRepository: CacheVideoDataRepository
): ViewModel() {

  /**
   * Three states: -1 before any request, null while counting, then the posted count.
   */
  private val _onCountAllVideoDataListFromLocalStorage = MutableLiveData<Int?>(-1)
  val onCountAllVideoDataListFromLocalStorage: LiveData<Int?>
      get() = _onCountAllVideoDataListFromLocalStorage

  /**
   * Keyed by a caller-chosen resultKey so several requests can share one LiveData; the map is
   * synchronized because the main thread and coroutine threads both write it.
   */
  private val _onFetchCacheVideoDataFromLocalStorage = MutableLiveData<MutableMap<Any, CacheVideoData?>>(Collections.synchronizedMap(mutableMapOf()))
  val onFetchCacheVideoDataFromLocalStorage: LiveData<MutableMap<Any, CacheVideoData?>>
    get() = _onFetchCacheVideoDataFromLocalStorage

  /**
   * Null while a fetch runs; CacheVideoData.defaultInstance when the repository finds nothing.
   */
  private val _onFetchOldestCacheVideoDataFromLocalStorage = MutableLiveData<CacheVideoData?>(null)
  val onFetchOldestCacheVideoDataFromLocalStorage: LiveData<CacheVideoData?>
      get() = _onFetchOldestCacheVideoDataFromLocalStorage

  private val _onFetchVideoDataFromLocalStorage = MutableLiveData<MutableMap<Any, VideoData?>>(Collections.synchronizedMap(mutableMapOf()))
  val onFetchVideoDataFromLocalStorage: LiveData<MutableMap<Any, VideoData?>>
    get() = _onFetchVideoDataFromLocalStorage

  /**
   * Internal rather than private, so code elsewhere in the module can write results into it
   * directly.
   */
  internal val _onFetchVideoDataFromApi = MutableLiveData<MutableMap<Any, VideoData?>>(Collections.synchronizedMap(mutableMapOf()))
  val onFetchVideoDataFromApi: LiveData<MutableMap<Any, VideoData?>>
    get() = _onFetchVideoDataFromApi

  /**
   * Entry is null while pending, "" when insertVideoData returns null, and otherwise the string it
   * returns.
   */
  private val _onSaveCacheVideoData = MutableLiveData<MutableMap<Any, String?>>(Collections.synchronizedMap(mutableMapOf()))
  val onSaveCacheVideoData: LiveData<MutableMap<Any, String?>>
    get() = _onSaveCacheVideoData

  /**
   * Entry holds the Long from insertVideoData, or -1 when that returns null.
   */
  private val _onSavePlayVideoParams = MutableLiveData<MutableMap<Any, Long?>>(Collections.synchronizedMap(mutableMapOf()))
  val onSavePlayVideoParams: LiveData<MutableMap<Any, Long?>>
      get() = _onSavePlayVideoParams

  /**
   * Same convention as the save map: null while pending, -1 when removeVideoData returns null.
   */
  private val _onRemovePlayVideoParams = MutableLiveData<MutableMap<Any, Long?>>(Collections.synchronizedMap(mutableMapOf()))
  val onRemovePlayVideoParams: LiveData<MutableMap<Any, Long?>>
      get() = _onRemovePlayVideoParams

  private val _onFetchAllVideoDataFromLocalStorage = MutableLiveData<MutableList<VideoData>>(mutableListOf())
  val onFetchAllVideoDataFromLocalStorage: LiveData<MutableList<VideoData>>
    get() = _onFetchAllVideoDataFromLocalStorage

  /**
   * Never cleared before a fetch, so observers keep the previous list until the new one is posted.
   */
  private val _onFetchAllPendingDownloadVideoData = MutableLiveData<MutableList<VideoData>>(mutableListOf())
  val onFetchAllPendingDownloadVideoData: LiveData<MutableList<VideoData>>
    get() = _onFetchAllPendingDownloadVideoData

  fun fetchCacheVideoDataFromLocalStorage(resultKey: Any, videoData: CacheVideoData?): Boolean {
    if(videoData == null || videoData.isValidVideoData().not() ) {
      return false
    }

    // Marked pending before launching, so an observer never mistakes an earlier result under the
    // same key for this one.
    _onFetchCacheVideoDataFromLocalStorage.value?.set(resultKey,null)

    GlobalScope.launch {
      val localVideoData = cacheVideoDataRepository.getVideoDataFromLocalStorage(videoData)

      _onFetchCacheVideoDataFromLocalStorage.value?.set(resultKey, localVideoData ?:
      CacheVideoData.defaultInstance)

      // Reposts the same map instance; if several posts land before the main thread runs, only the
      // last is delivered, but it still holds every key's latest entry.
      _onFetchCacheVideoDataFromLocalStorage.postValue(_onFetchCacheVideoDataFromLocalStorage.value)
    }
    return true
  }

  fun fetchOldestCacheVideoDataFromLocalStorage(): Boolean {
    // Assigning value directly uses setValue, so this method must be called on the main thread.
    _onFetchOldestCacheVideoDataFromLocalStorage.value = null

    GlobalScope.launch {
      val localVideoData = cacheVideoDataRepository.getOldestVideoData()

      _onFetchOldestCacheVideoDataFromLocalStorage.postValue(localVideoData ?:
      CacheVideoData.defaultInstance)
    }
    return true
  }

  fun fetchAllPendingDownloadVideoData(): Boolean {
    GlobalScope.launch {
      val localVideoDataList = videoDataRepository.getAllPendingDownloadVideoData()

      // Copied into a new mutable list before posting.
      _onFetchAllPendingDownloadVideoData.postValue(localVideoDataList.toMutableList())
    }
    return true
  }

  /**
   * Fire-and-forget: nothing is posted, so callers cannot observe completion.
   */
  fun saveAllVideoDataMissingImages() {
    GlobalScope.launch {
      videoDataRepository.saveAllVideoDataMissingImages()
    }
  }

  fun saveVideoDataImages(videoData: VideoData?): Boolean {
    if(videoData == null) {
      return false
    }

    GlobalScope.launch {
      videoDataRepository.saveVideoDataImages(videoData)
    }
    return true
  }

  fun saveCacheVideoDataOnLocalStorage(resultKey: Any, videoData: CacheVideoData?): Boolean {
    if(videoData == null || videoData.isValidVideoData().not()) {
      return false
    }

    _onSaveCacheVideoData.value?.set(resultKey, null)

    GlobalScope.launch {
      // For example, an insert returning "abc" stores "abc", while a null return stores "".
      _onSaveCacheVideoData.value?.set(resultKey, cacheVideoDataRepository.insertVideoData(videoData) ?: "")

      _onSaveCacheVideoData.postValue(_onSaveCacheVideoData.value)
    }
    return true
  }

  fun deleteAllCacheVideoDataOnLocalStorage() {
    GlobalScope.launch {
      cacheVideoDataRepository.deleteAllVideoData()
    }
  }

  fun saveVideoDataOnLocalStorage(resultKey: Any, videoData: VideoData?): Boolean {
    if(videoData == null || videoData.isValidVideoData().not()) {
      return false
    }

    _onSavePlayVideoParams.value?.set(resultKey, null)

    GlobalScope.launch {
      // A null insert result becomes -1, so observers can tell failure from pending, which is
      // null.
      _onSavePlayVideoParams.value?.set(resultKey, videoDataRepository.insertVideoData(videoData) ?: -1)

      _onSavePlayVideoParams.postValue(_onSavePlayVideoParams.value)

      // Runs after the result is posted; it launches its own coroutine, so image saving is not
      // awaited here.
      saveVideoDataImages(videoData)
    }
    return true
  }

  fun removeVideoDataOnLocalStorage(resultKey: Any, videoData: VideoData?): Boolean {
    if(videoData == null || videoData.isValidVideoData().not()) {
      return false
    }

    _onRemovePlayVideoParams.value?.set(resultKey, null)

    GlobalScope.launch {
      _onRemovePlayVideoParams.value?.set(resultKey, videoDataRepository.removeVideoData(videoData) ?: -1)

      _onRemovePlayVideoParams.postValue(_onRemovePlayVideoParams.value)

      saveVideoDataImages(videoData)
    }
    return true
  }

  fun countAllVideoDataListFromLocalStorage(): Boolean {
    // setValue again: the main thread is required.
    _onCountAllVideoDataListFromLocalStorage.value = null

    GlobalScope.launch {
      // The repository count is narrowed with toInt to fit this Int LiveData.
      val localVideoDataListCount = videoDataRepository.countAllVideoDataListFromLocalStorage().toInt()

      _onCountAllVideoDataListFromLocalStorage.postValue(localVideoDataListCount)
    }
    return true
  }

  fun fetchAllVideoDataFromLocalStorage(): Boolean {
    // Null while loading, replacing the initial empty list.
    _onFetchAllVideoDataFromLocalStorage.value = null

    GlobalScope.launch {
      val localVideoDataList = videoDataRepository.getAllVideoDataListFromLocalStorage()

      _onFetchAllVideoDataFromLocalStorage.postValue(localVideoDataList.toMutableList())
    }
    return true
  }

  fun fetchVideoDataFromLocalStorage(resultKey: Any, videoData: VideoData?): Boolean {
    if(videoData == null || videoData.isValidVideoData().not()) {
      return false
    }

    _onFetchVideoDataFromLocalStorage.value?.set(resultKey,null)

    GlobalScope.launch {
      val localVideoData = videoDataRepository.getVideoDataFromLocalStorage(videoData)

      // A missing row is reported as VideoData.defaultInstance rather than left null, so observers
      // can tell it from pending.
      _onFetchVideoDataFromLocalStorage.value?.set(resultKey, localVideoData ?:
      VideoData.defaultInstance)

      _onFetchVideoDataFromLocalStorage.postValue(_onFetchVideoDataFromLocalStorage.value)
    }
    return true
  }

  /**
   * Unlike the other keyed methods, this one does not reset the key's entry to null before
   * launching.
   */
  fun fetchVideoDataFromApi(resultKey: Any, videoData: VideoData?): Boolean {
    if(videoData == null || videoData.isValidVideoData().not()) {
      return false
    }

    // The request and a 30 second timeout race; whichever finishes first cancels the other.
    GlobalScope.launch {
      // Declared before requestJob so the request block can cancel the timeout; it stays null
      // until the second async is assigned.
      var timeoutJob: Deferred<Unit>? = null

      val requestJob = async {
        // If the API returns null, let is skipped and nothing is posted, so the key gets
        // VideoData.defaultInstance only when the timeout fires 30 seconds later.
        videoDataRepository.getVideoDataFromApi(videoData)?.let { apiVideoData ->
          timeoutJob?.cancel()
          _onFetchVideoDataFromApi.value?.apply {
            set(resultKey, apiVideoData)
            _onFetchVideoDataFromApi.postValue(this)
          }
        }
      }

      timeoutJob = async {
        // 30000 milliseconds, that is 30 seconds.
        delay(30000)
        requestJob.cancel()

        // VideoData.defaultInstance here signals that no API result arrived in time.
        _onFetchVideoDataFromApi.value?.set(resultKey, VideoData.defaultInstance)
        _onFetchVideoDataFromApi.postValue(_onFetchVideoDataFromApi.value)
      }
    }
    return true
  }

}
