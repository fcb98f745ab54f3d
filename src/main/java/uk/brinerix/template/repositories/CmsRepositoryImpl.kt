/*
 * Implements CmsRepository by turning each call into one request on CmsEndpointInterface. Most
 * methods read ApiUtils.getBaseUrl(), hand it to RetrofitUtils.getRetrofit, create the endpoint
 * service and return the endpoint's Single without changing it. Three next-page methods pass null
 * instead of the base url, and two methods fall back to built-in addresses. Between caller and
 * endpoint the code only reorders arguments, wraps non-empty auth tokens as Bearer values, and
 * adds values the caller does not give: the app version, a fixed device type, the device layout
 * and a timestamp.
 */
package uk.brinerix.template.repositories

import io.reactivex.Single
import okhttp3.RequestBody
import uk.brinerix.template.api.CmsEndpointInterface
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.api.utils.RetrofitUtils
import uk.brinerix.template.models.dto.AgeRatingsResponse
import uk.brinerix.template.models.dto.ApisResponse
import uk.brinerix.template.models.dto.AppSettingsResponse
import uk.brinerix.template.models.dto.AppStringsResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.CacheKeysResponse
import uk.brinerix.template.models.dto.ChannelsResponse
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.models.dto.LanguagesResponse
import uk.brinerix.template.models.dto.LiveEventStatusResponse
import uk.brinerix.template.models.dto.MenuOptionResponse
import uk.brinerix.template.models.dto.MenuResponse
import uk.brinerix.template.models.dto.MenusResponse
import uk.brinerix.template.models.dto.MyStuffLayoutResponse
import uk.brinerix.template.models.dto.PlaylistAssetsResponse
import uk.brinerix.template.models.dto.PlaylistResponse
import uk.brinerix.template.models.dto.SearchResponse
import uk.brinerix.template.models.dto.StaticResponse
import uk.brinerix.template.models.dto.UrlInfoResponse
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.utils.AppUtils

/**
 * Has no fields; each call creates its endpoint service anew, so the methods can be called in any
 * order.
 */
class CmsRepositoryImpl : CmsRepository {

    /**
     * Sends AppUtils.getVersionWithoutSuffix() as the fifth endpoint argument, after buildNumber.
     */
    override fun fetchAppSettings(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        buildNumber: Int
    ): Single<AppSettingsResponse> {

        // let only binds the base url as it. The value can be null, as fetchApis and
        // fetchUrlFromApi show, and it is passed to getRetrofit as it is.
        return ApiUtils.getBaseUrl().let {
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getAppSettings(
                    language,
                    deviceType,
                    deviceLayout,
                    buildNumber,
                    AppUtils.getVersionWithoutSuffix()
                )
        }
    }

    override fun fetchAppLanguages(deviceType: String?): Single<LanguagesResponse> {

        return ApiUtils.getBaseUrl().let {
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getAppLanguages(deviceType)
        }
    }

    override fun fetchAppStrings(language: String?, deviceType: String?): Single<AppStringsResponse> {

        return ApiUtils.getBaseUrl().let {
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getAppStrings(language, deviceType)
        }
    }

    override fun fetchAppMenus(
        language: String?,
        deviceType: String?,
        deviceLayout: String?
    ): Single<MenusResponse> {

        return ApiUtils.getBaseUrl().let {
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getAppMenus(language, deviceType, deviceLayout)
        }
    }

    override fun fetchMenuOptions(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        menuId: Int
    ): Single<MenuResponse> {

        return ApiUtils.getBaseUrl().let {
            // The endpoint takes menuId second, ahead of deviceType and deviceLayout. Keep this
            // order when editing, because the parameter order of this method differs.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getMenuOptions(language, menuId, deviceType, deviceLayout)
        }
    }

    override fun fetchMenuOption(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        menuId: Int,
        optionId: Int
    ): Single<MenuOptionResponse> {

        return ApiUtils.getBaseUrl().let {
            // menuId and then optionId come before deviceType and deviceLayout in the endpoint
            // call.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getMenuOption(language, menuId, optionId, deviceType, deviceLayout)
        }
    }

    override fun fetchPlaylistRef(
        authToken: String?,
        language: String?,
        playlistRefUrl: String?
    ): Single<MenuOptionResponse> {

        return ApiUtils.getBaseUrl().let {
            // A null or empty authToken becomes null. Any other value becomes "Bearer " plus the
            // token, so "abc123" is sent as "Bearer abc123".
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getPlaylistRef(
                    if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
                    language,
                    playlistRefUrl
                )
        }
    }

    override fun fetchPlaylist(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        playlistId: String?,
        genreId: String?,
        page: String?,
        limit: String?
    ): Single<PlaylistResponse> {

        return ApiUtils.getBaseUrl().let {
            // playlistId goes second, ahead of the device fields, followed by genreId, page and
            // limit, all as strings.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getPlaylist(language, playlistId, deviceType, deviceLayout, genreId, page, limit)
        }
    }

    override fun searchListAll(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        query: String?,
        searchFiltersCsv: String?,
        assetTypesCsv: String?
    ): Single<PlaylistResponse> {

        return ApiUtils.getBaseUrl().let {
            // assetTypesCsv is sent before searchFiltersCsv, the opposite of the parameter list.
            // Swapping them here would change what the endpoint receives in each position.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .searchListAll(
                    language,
                    deviceType,
                    deviceLayout,
                    query,
                    assetTypesCsv,
                    searchFiltersCsv
                )
        }
    }

    override fun fetchPlaylistPage(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        nextPageUrl: String?
    ): Single<PlaylistAssetsResponse> {

        // Passes null to getRetrofit instead of the base url. The request location comes from
        // nextPageUrl, and deviceType and deviceLayout are not sent.
        return RetrofitUtils.getRetrofit(null).create(CmsEndpointInterface::class.java)
            .getPlaylistPage(language, nextPageUrl)
    }

    override fun fetchStatic(
        language: String?,
        staticFriendlyUrl: String?,
        deviceType: String?
    ): Single<StaticResponse> {

        return ApiUtils.getBaseUrl().let {
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getStatic(language, staticFriendlyUrl, deviceType)
        }
    }

    override fun fetchAgeRatings(
        language: String?,
        deviceType: String?,
        userCountry: String?
    ): Single<AgeRatingsResponse> {

        return ApiUtils.getBaseUrl().let {
            // userCountry is sent before deviceType, the reverse of the parameter order.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getAgeRatings(language, userCountry, deviceType)
        }
    }

    override fun fetchEpg(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        timestamp: Long,
        genreId: String?,
        page: String?,
        limit: String?
    ): Single<EpgResponse> {

        return ApiUtils.getBaseUrl().let {
            // timestamp is forwarded unchanged as a Long in second place, ahead of the device
            // fields.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getEpg(language, timestamp, deviceType, deviceLayout, genreId, page, limit)
        }
    }

    override fun fetchEpgPage(language: String?, nextPageUrl: String?): Single<EpgResponse> {

        // Uses the same pattern as fetchPlaylistPage: null goes to getRetrofit, and only language
        // and nextPageUrl are sent.
        return RetrofitUtils.getRetrofit(null).create(CmsEndpointInterface::class.java)
            .getEpgPage(language, nextPageUrl)
    }

    override fun fetchOnNow(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        timestamp: Long,
        genreId: String?,
        page: String?,
        limit: String?
    ): Single<EpgResponse> {

        return ApiUtils.getBaseUrl().let {
            // Uses the same arguments in the same order as fetchEpg; only the endpoint method is
            // different.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getOnNow(language, timestamp, deviceType, deviceLayout, genreId, page, limit)
        }
    }

    override fun fetchLiveEventsDetails(
        language: String?,
        assetId: String?,
        eventStatus: String?,
        playlistId: String?
    ): Single<AssetResponse> {

        return ApiUtils.getBaseUrl().let {
            // The device type is always "android" and the layout comes from
            // ApiUtils.getDeviceLayout(). The two nulls fill the next two endpoint slots, followed
            // by playlistId and then eventStatus.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getLiveEventsDetails(
                    language,
                    assetId,
                    "android",
                    ApiUtils.getDeviceLayout(),
                    null,
                    null,
                    playlistId,
                    eventStatus
                )
        }
    }

    override fun fetchAssetDetails(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        assetId: String?,
        seasonId: String?,
        limit: String?,
        playlistId: String?
    ): Single<AssetResponse> {

        return ApiUtils.getBaseUrl().let {
            // Chooses the overload. A seasonId above zero, such as "3", uses the call that
            // includes seasonId. A null seasonId maps to -1, so it takes the shorter call, as do
            // "0" and "-2". seasonId must be null or integer text, because toInt() throws
            // NumberFormatException on anything else.
            when ((seasonId?.toInt() ?: -1) > 0) {
                true -> {
                    RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                        .getAssetDetails(
                            language,
                            assetId,
                            deviceType,
                            deviceLayout,
                            seasonId,
                            limit,
                            playlistId
                        )
                }
                else -> {
                    // Uses the six-argument overload without seasonId; limit and playlistId are
                    // still sent.
                    RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                        .getAssetDetails(language, assetId, deviceType, deviceLayout, limit, playlistId)
                }
            }
        }
    }

    override fun search(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        assetTypes: String?,
        keyword: String?
    ): Single<SearchResponse> {
        // Uses the five-argument endpoint search, with assetTypes sent before keyword.
        return ApiUtils.getBaseUrl().let {
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .search(
                    language,
                    deviceType,
                    deviceLayout,
                    assetTypes,
                    keyword
                )
        }

    }

    override fun getChannels(
        deviceType: String?,
        deviceLayout: String?,
        language: String?, page: Int, limit: Int
    ): Single<ChannelsResponse> {

        return ApiUtils.getBaseUrl().let {
            // language goes first in this call, although it is the third parameter of getChannels.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getChannels(language, deviceType, deviceLayout, page, limit)
        }
    }

    override fun advancedSearch(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        keyword: String?,
        assetTypes: String?,
        searchFilters: String?
    ): Single<SearchResponse> {

        return ApiUtils.getBaseUrl().let {
            // Calls the six-argument search with keyword before assetTypes and then searchFilters.
            // The five-argument call in search sends assetTypes first.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .search(
                    language,
                    deviceType,
                    deviceLayout,
                    keyword,
                    assetTypes,
                    searchFilters
                )
        }
    }

    override fun fetchEpisodes(
        language: String?,
        showId: String?,
        seasonId: Int,
        deviceType: String?,
        deviceLayout: String?,
        page: Int,
        limit: Int,
        layout_id: Int
    ): Single<EpisodesResponse> {

        return ApiUtils.getBaseUrl().let {
            // Arguments go in the same order as the parameters: showId and seasonId come before
            // the device fields, and then page, limit and layout_id.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getEpisodes(
                    language,
                    showId,
                    seasonId,
                    deviceType,
                    deviceLayout,
                    page,
                    limit,
                    layout_id
                )
        }
    }

    override fun fetchNextEpisodes(language: String?, url: String?): Single<EpisodesResponse> {

        return ApiUtils.getBaseUrl().let {
            // Unlike the other next-page methods, this one builds Retrofit from the base url; url
            // is forwarded unchanged.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getNextEpisodes(language, url)
        }
    }

    override fun fetchVideo(
        authToken: String?,
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        assetId: String?,
        videoId: String?,
        playlistId: String?
    ): Single<VideoInfoResponse> {
        return ApiUtils.getBaseUrl().let {
            // The token is wrapped as in fetchPlaylistRef. assetId and videoId come before
            // deviceType and deviceLayout.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getVideo(
                    if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
                    language,
                    assetId,
                    videoId,
                    deviceType,
                    deviceLayout,
                    playlistId
                )
        }
    }

    override fun fetchDownloadVideo(
        authToken: String?,
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        assetId: String?,
        videoId: String?,
        playlistId: String?
    ): Single<VideoInfoResponse> {
        return ApiUtils.getBaseUrl().let {
            // Uses the same arguments in the same order as fetchVideo; only the endpoint method
            // getDownloadVideo is different.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getDownloadVideo(
                    if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
                    language,
                    assetId,
                    videoId,
                    deviceType,
                    deviceLayout,
                    playlistId
                )
        }
    }

    override fun getLiveEventStatus(
        language: String?,
        deviceType: String?,
        assetId: String?
    ): Single<LiveEventStatusResponse> {
        return ApiUtils.getBaseUrl().let {
            // assetId is sent before deviceType, unlike the parameter order.
            RetrofitUtils.getRetrofit(it)
                .create(CmsEndpointInterface::class.java)
                .getLiveEventStatus(
                    language,
                    assetId,
                    deviceType
                )
        }
    }

    override fun fetchMyStuffCategoryLayout(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        assetTypes: String?,
        screenOption: String?
    ): Single<MyStuffLayoutResponse> {
        return ApiUtils.getBaseUrl().let {
            // Arguments pass through in the same order as the parameters.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getMyStuffLayout(
                    language,
                    deviceType,
                    deviceLayout,
                    assetTypes,
                    screenOption
                )
        }
    }

    override fun fetchMyStuffCategoryAssets(
        authToken: String?,
        language: String?,
        replace: String?
    ): Single<PlaylistAssetsResponse> {
        return ApiUtils.getBaseUrl().let {
            // A null or empty token becomes null, as in fetchPlaylistRef; replace is forwarded
            // unchanged.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getMyStuffAssets(
                    if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
                    language,
                    replace
                )
        }
    }

    /**
     * Builds the whole request location in this method, so getApis receives a single string that
     * holds both the path or address and the timestamp query.
     */
    override fun fetchApis(): Single<ApisResponse> {

        return ApiUtils.getBaseUrl().let {
            // The timestamp is in seconds: 1_700_000_123_456 ms / 1000 gives 1_700_000_123. The
            // query therefore changes once per second, so a response stored for an earlier URL
            // does not match.
            // With a base url set, the list is its "apis" route; without one, the default address.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getApis((if (it == null) "http://testapps.vendor.example/swagger/client/apis_ibc.json" else "apis") +
                    "?timestamp=${System.currentTimeMillis() / 1000}")
        }
    }

    override fun fetchContentRelated(
        language: String?,
        nextPageUrl: String?
    ): Single<PlaylistAssetsResponse> {
        // Works like fetchPlaylistPage: null goes to getRetrofit, and the request location comes
        // only from nextPageUrl.
        return RetrofitUtils.getRetrofit(null).create(CmsEndpointInterface::class.java)
            .getContentRelated(language, nextPageUrl)
    }

    override fun fetchCacheKeys(
        language: String?,
        deviceType: String?,
        authToken: String?
    ): Single<CacheKeysResponse> {
        return ApiUtils.getBaseUrl().let {
            // The token goes last, after language and deviceType. It is sent as "Bearer " plus the
            // token unless it is null or empty, in which case null is sent.
            RetrofitUtils.getRetrofit(it).create(CmsEndpointInterface::class.java)
                .getCacheKeys(
                    language, deviceType,
                    if (authToken.isNullOrEmpty()) null else "Bearer $authToken"
                )
        }
    }

    /**
     * appCode is passed unchanged to getUrlFromApi as the request body. This is the only method
     * that chooses its base url with ?: instead of let.
     */
    override fun fetchUrlFromApi(appCode: RequestBody): Single<UrlInfoResponse> {
        // The base url set (ApiUtils.getBaseUrl()) answers; without one, the default address.
        return RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl() ?: "https://testapps.vendor.example/hackweek/manager/api/")
            .create(CmsEndpointInterface::class.java)
            .getUrlFromApi(appCode)
    }
}
