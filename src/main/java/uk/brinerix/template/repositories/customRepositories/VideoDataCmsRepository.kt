/*
 * Builds refreshed playback data for one video by calling account and content repositories and
 * rewriting the asset containers it was given. fetchVideoDataFromApi finds the container for the
 * requested asset and fetches account asset info, plus season episode info for episodes. It then
 * fetches either a download or a streaming VideoInfo, depending on whether user downloads are
 * enabled. Next it reloads the asset's details, and for episodes its season and series details,
 * attaches the stream and account responses to each, and swaps them into a local copy of the
 * container list. The result is the current asset's VideoData, carrying a license renewal time
 * taken from the download expiration.
 */
package uk.brinerix.template.repositories.customRepositories

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import uk.brinerix.multiplayerview.data.VideoDataApi
import uk.brinerix.multiplayerview.data.models.AssetContainer
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.VideoInfo
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl

class VideoDataCmsRepository : VideoDataApi {

    /**
     * Supplies the auth token, account token and app language used by every request below.
     */
    val presenter: BasePresenter by lazy { BasePresenter.getInstance() }
    private val cmsRepositoryImpl: CmsRepositoryImpl by lazy { CmsRepositoryImpl() }
    private val crmRepositoryImpl: CrmRepositoryImpl by lazy { CrmRepositoryImpl() }

    /**
     * Runs on Dispatchers.IO and waits on each repository call with blockingGet, one after
     * another. It returns null when the asset has no container, when any call throws, or when the
     * current asset ends up without VideoData.
     */
    override suspend fun fetchVideoDataFromApi(videoData: VideoData): VideoData? {
        var fetchedVideoData: VideoData? = null
        var videoInfo: VideoInfo? = null
        var videoInfoResponse: VideoInfoResponse? = null
        var accountAssetInfoResponse: AccountAssetInfoResponse? = null
        var accountEpisodesInfoResponse: AccountEpisodesInfoResponse? = null
        var parentSeasonEpisodeContent: Contents? = null
        var parentSeriesEpisodeContent: Contents? = null
        var currentEpisodeContent: Contents? = null

        val assetId: String = videoData.assetId.toString()
        val videoId: String = videoData.videoId.toString()
        val playlistId = videoData.playlistId

        // A mutable copy of the incoming list. Replacements change only this copy, and the copy is
        // what createPlayVideoParams receives.
        val assetContainerList = videoData.assetContainerList.toMutableList()

        // finds the first container whose content id matches the given id
        fun getAssetContainer(contentId: Any?): AssetContainer? {
            if (contentId == null) return null
            // Ids are compared as Int, so "42" matches a content id of 42. A non-numeric id
            // becomes null and then matches a container whose content or content id is null.
            val contentIdNumber =
                try {
                    contentId.toString().toInt()
                } catch (n: NumberFormatException) {
                    null
                }
            return assetContainerList.firstOrNull { assetContainer ->
                (assetContainer.assetObject as Contents?)?.id == contentIdNumber
            }
        }
        // If no container matches the asset id, the whole fetch below is skipped and null is
        // returned.
        val videoAssetToUpdate = getAssetContainer(assetId)
        val seasonId = (videoAssetToUpdate?.assetObject as Contents?)?.seasonId
        val seriesId = (videoAssetToUpdate?.assetObject as Contents?)?.seriesId
        // Decides whether season episode info and the season and series details are also fetched.
        val isEpisode = (videoAssetToUpdate?.assetObject as Contents?)?.isEpisode() == true

        // replaces the VideoInfo of an AssetContainer
        fun replaceAssetContainer(videoInfo: VideoInfo?, assetObject: Contents?) {
            // The stream list is emptied so it holds only the new VideoInfo. The account responses
            // are read from the enclosing variables when this runs, so it must be called after
            // they are fetched.
            val newAssetContainer = assetObject?.let { asset ->
                asset.streams = (asset.streams?: ArrayList()).apply {
                    clear()
                    add(videoInfo)
                }
                asset.accountAssetInfoResponse = accountAssetInfoResponse
                asset.accountEpisodesInfoResponse = accountEpisodesInfoResponse
                AssetContainer.createAssetContainer(asset)
            }
            newAssetContainer?.let { assetContainer ->
                val oldContainer = getAssetContainer(assetObject?.id)
                // A container with the same content id is replaced at its index; otherwise the new
                // one is appended.
                if (assetContainerList.contains(oldContainer))
                    assetContainerList[assetContainerList.indexOf(oldContainer)] = assetContainer
                else
                    assetContainerList.add(assetContainer)
            }
        }

        return withContext(Dispatchers.IO) {
            try {
                val authToken = presenter.authToken
                val accountToken = presenter.accountToken
                val langId = presenter.appLanguage
                val platform = "android"
                val deviceLayout = ApiUtils.getDeviceLayout()

                // get downloadable content and update videoData
                videoAssetToUpdate?.let {
                    accountAssetInfoResponse = crmRepositoryImpl.fetchAccountAssetInfo(
                        authToken, langId, accountToken, assetId, platform
                    )?.blockingGet()

                    // Episode account info is requested by season id and only for episodes; for
                    // other assets it stays null.
                    if (isEpisode) accountEpisodesInfoResponse =
                        crmRepositoryImpl.fetchAccountEpisodesInfo(
                            authToken, langId, accountToken, seasonId, platform
                        )?.blockingGet()

                    // The download endpoint is used when downloads are enabled for this content
                    // given both account responses; otherwise the stream endpoint is used.
                    videoInfoResponse =
                        if (Contents.isUserDownloadsEnabled(
                                videoAssetToUpdate.assetObject as Contents?,
                                accountEpisodesInfoResponse,
                                accountAssetInfoResponse
                            ))
                            cmsRepositoryImpl.fetchDownloadVideo(
                                BasePresenter.getInstance().authToken, BasePresenter.getInstance().appLanguage,
                                platform, deviceLayout, assetId, videoId, playlistId
                            )?.blockingGet()
                        else
                            crmRepositoryImpl.fetchStream(
                                BasePresenter.getInstance().authToken, BasePresenter.getInstance().appLanguage,
                                platform, deviceLayout, assetId, videoId
                            )?.blockingGet()
                    videoInfoResponse?.let { response->
                        videoInfo = response.data?.stream
                        // The current asset's details are requested with its season id; the series
                        // id passed to the season and series lookups below is null.
                        currentEpisodeContent = cmsRepositoryImpl.fetchAssetDetails(
                            langId, platform, deviceLayout, assetId, seasonId, null, playlistId
                        )?.blockingGet()?.dataAsset
                        currentEpisodeContent?.let { assetObject ->
                            replaceAssetContainer(videoInfo, assetObject)
                        }
                        if (isEpisode) {
                            // The season and series are loaded as assets in their own right, by
                            // passing seasonId and then seriesId as the asset id.
                            parentSeasonEpisodeContent =
                                cmsRepositoryImpl.fetchAssetDetails(
                                    langId, platform, deviceLayout, seasonId, null, null, playlistId
                                )?.blockingGet()?.dataAsset
                            parentSeasonEpisodeContent?.let { assetObject ->
                                replaceAssetContainer(videoInfo, assetObject)
                            }

                            parentSeriesEpisodeContent =
                                cmsRepositoryImpl.fetchAssetDetails(
                                    langId, platform, deviceLayout, seriesId, null, null, playlistId
                                )?.blockingGet()?.dataAsset
                            parentSeriesEpisodeContent?.let { assetObject ->
                                replaceAssetContainer(videoInfo, assetObject)
                            }
                        }
                        // Play parameters are built only after all three containers have been
                        // replaced, so each call sees the updated list. Each starts at position
                        // 0L.
                        currentEpisodeContent?.let { assetObject ->
                            assetObject.videoData =
                                videoInfo?.createPlayVideoParams(0L, assetObject, assetContainerList)?.videoData
                        }
                        parentSeasonEpisodeContent?.let { assetObject ->
                            assetObject.videoData =
                                videoInfo?.createPlayVideoParams(0L, assetObject, assetContainerList)?.videoData
                        }
                        parentSeriesEpisodeContent?.let { assetObject ->
                            assetObject.videoData =
                                videoInfo?.createPlayVideoParams(0L, assetObject, assetContainerList)?.videoData
                        }
                    }
                }

                // Only the current asset's VideoData is returned; the VideoData set on the season
                // and series objects is not part of the result.
                currentEpisodeContent?.videoData?.let { vData ->
                    var renewLicenseTimestamp: Date? = null
                    try {
                        // The expiration is first read as UNIX seconds, so a value of 60 gives a
                        // Date 60000 ms after the epoch.
                        videoInfoResponse?.let { vInfoResponse ->
                            renewLicenseTimestamp = vInfoResponse.data?.downloadExpirationTime?.let { expiration ->
                                Date(expiration.toLong() * 1000)
                            }
                        }
                    } catch (e: Exception) {
                        // date format is not UNIX time.
                        try {
                            // Parsed in the device's default time zone. If this also fails, the
                            // timestamp stays null.
                            renewLicenseTimestamp =
                                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                                    videoInfoResponse?.data?.downloadExpirationTime.toString()
                                )
                        } catch (e2: Exception) {
                        }
                    }
                    // Null when the response has no expiration or neither format parses.
                    vData.renewLicenseTimestamp = renewLicenseTimestamp
                    fetchedVideoData = vData
                }

            } catch (e: Exception) {
                // Any failure in the network or mapping steps makes the whole result null rather
                // than partial data.
                e.printStackTrace()
                fetchedVideoData = null
            }
            fetchedVideoData
        }
    }

    companion object {
        private var instance: VideoDataCmsRepository?=null
        fun getInstance(): VideoDataCmsRepository {
            // The first caller creates the instance inside the lock, and later calls return the
            // stored instance.
            return instance ?: synchronized(this) {
                instance ?: VideoDataCmsRepository().also { instance = it }
            }
        }
    }
}
