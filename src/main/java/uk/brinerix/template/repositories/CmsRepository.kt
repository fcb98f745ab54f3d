/*
 * Declares the calls the app makes to its content server, one method per request, each returning
 * an RxJava Single of a response type. CmsRepositoryImpl implements each one by creating a
 * Retrofit CmsEndpointInterface and forwarding the arguments, usually against
 * ApiUtils.getBaseUrl(). Most methods take language, deviceType and deviceLayout as nullable
 * strings and pass them through unchanged. Paging has two forms: page and limit on a first
 * request, then a nextPageUrl or url argument for the pages that follow.
 */
package uk.brinerix.template.repositories

import io.reactivex.Single
import okhttp3.RequestBody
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

/**
 * Callers depend on this interface, so they can use CmsRepositoryImpl or any other implementation
 * of the same methods.
 */
interface CmsRepository {
    /**
     * The implementation also sends AppUtils.getVersionWithoutSuffix(), so callers supply only the
     * build number and not the version.
     */
    fun fetchAppSettings(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        buildNumber: Int
    ): Single<AppSettingsResponse>

    fun fetchAppLanguages(deviceType: String?): Single<LanguagesResponse>

    fun fetchAppStrings(language: String?, deviceType: String?): Single<AppStringsResponse>

    fun fetchAppMenus(
        language: String?,
        deviceType: String?,
        deviceLayout: String?
    ): Single<MenusResponse>

    fun fetchMenuOptions(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        menuId: Int
    ): Single<MenuResponse>

    fun fetchMenuOption(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        menuId: Int,
        optionId: Int
    ): Single<MenuOptionResponse>

    /**
     * A null or empty authToken is sent as null; any other value is sent as "Bearer " plus the
     * token. Every method here with an authToken parameter follows the same rule.
     */
    fun fetchPlaylistRef(
        authToken: String?,
        language: String?,
        playlistRefUrl: String?
    ): Single<MenuOptionResponse>

    fun fetchPlaylist(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        playlistId: String?,
        genreId: String?,
        page: String?,
        limit: String?
    ): Single<PlaylistResponse>

    /**
     * The implementation sends assetTypesCsv before searchFiltersCsv, the reverse of the order of
     * these parameters.
     */
    fun searchListAll(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        query: String?,
        searchFiltersCsv: String?,
        assetTypesCsv: String?
    ): Single<PlaylistResponse>

    /**
     * Fetches a later page of a playlist. The implementation sends only language and nextPageUrl,
     * and it passes null to RetrofitUtils.getRetrofit instead of the base url.
     */
    fun fetchPlaylistPage(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        nextPageUrl: String?
    ): Single<PlaylistAssetsResponse>

    fun fetchStatic(
        language: String?,
        staticFriendlyUrl: String?,
        deviceType: String?
    ): Single<StaticResponse>

    fun fetchAgeRatings(
        language: String?,
        deviceType: String?,
        userCountry: String?
    ): Single<AgeRatingsResponse>

    fun fetchEpg(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        timestamp: Long,
        genreId: String?,
        page: String?,
        limit: String?
    ): Single<EpgResponse>

    /**
     * Like fetchPlaylistPage, the implementation passes null to RetrofitUtils.getRetrofit instead
     * of the base url.
     */
    fun fetchEpgPage(language: String?, nextPageUrl: String?): Single<EpgResponse>

    fun fetchOnNow(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        timestamp: Long,
        genreId: String?,
        page: String?,
        limit: String?
    ): Single<EpgResponse>

    /**
     * Has no deviceType parameter: the implementation sets the device type to "android" and takes
     * the layout from ApiUtils.getDeviceLayout().
     */
    fun fetchLiveEventsDetails(
        language: String?,
        assetId: String?,
        eventStatus: String?,
        playlistId: String?
    ): Single<AssetResponse>

    /**
     * seasonId is a String here but an Int in fetchEpisodes. The implementation parses it and
     * picks the endpoint overload by whether the number is above zero.
     */
    fun fetchAssetDetails(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        assetId: String?,
        seasonId: String?,
        limit: String?,
        playlistId: String?
    ): Single<AssetResponse>

    fun search(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        assetTypes: String?,
        keyword: String?
    ): Single<SearchResponse>

    fun getChannels(
        deviceType: String?,
        deviceLayout: String?,
        language: String?, page: Int, limit: Int
    ): Single<ChannelsResponse>

    /**
     * Calls the same endpoint method name as search but with six arguments, adding searchFilters.
     * Here keyword comes before assetTypes, while search sends assetTypes first.
     */
    fun advancedSearch(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        keyword: String?,
        assetTypes: String?,
        searchFilters: String?
    ): Single<SearchResponse>

    fun fetchEpisodes(
        language: String?,
        showId: String?,
        seasonId: Int,
        deviceType: String?,
        deviceLayout: String?,
        page: Int,
        limit: Int,
        layout_id: Int
    ): Single<EpisodesResponse>

    /**
     * Unlike the other next-page calls, the implementation builds Retrofit from the base url.
     */
    fun fetchNextEpisodes(language: String?, url: String?): Single<EpisodesResponse>

    fun fetchVideo(
        authToken: String?,
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        assetId: String?,
        videoId: String?,
        playlistId: String?
    ): Single<VideoInfoResponse>

    fun fetchDownloadVideo(
        authToken: String?,
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        assetId: String?,
        videoId: String?,
        playlistId: String?
    ): Single<VideoInfoResponse>

    fun getLiveEventStatus(
        language: String?,
        deviceType: String?,
        assetId: String?
    ): Single<LiveEventStatusResponse>

    fun fetchMyStuffCategoryLayout(
        language: String?,
        deviceType: String?,
        deviceLayout: String?,
        assetTypes: String?,
        screenOption: String?
    ): Single<MyStuffLayoutResponse>

    fun fetchMyStuffCategoryAssets(
        authToken: String?,
        language: String?,
        replace: String?
    ): Single<PlaylistAssetsResponse>

    /**
     * Takes no arguments. The implementation chooses the address by whether a base url is set and
     * adds a timestamp query that changes once per second.
     */
    fun fetchApis(): Single<ApisResponse>

    fun fetchContentRelated(language: String?, nextPageUrl: String?): Single<PlaylistAssetsResponse>
    fun fetchCacheKeys(language: String?, deviceType: String?, authToken: String?): Single<CacheKeysResponse>
    /**
     * appCode is the raw request body. The implementation falls back to a built-in address when no
     * base url is set.
     */
    fun fetchUrlFromApi(appCode: RequestBody): Single<UrlInfoResponse>
}
