/*
 * Declares the content API for Retrofit, which builds its implementation; each call returns a
 * Single that, when subscribed, sends the request and emits the converted body once or fails. Most
 * calls name a path under the base url and fill it from path, query and header parameters keyed by
 * the companion constants. The GET calls with no path take a url argument instead, so links the
 * server returns, such as next pages, playlist refs and My Stuff asset links, are followed as
 * given. Only the playlist-ref, video, download, My Stuff assets and cache-keys calls carry an
 * Authorization header.
 */
package uk.brinerix.template.api

import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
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
 * The content API (settings, strings, menus, playlists, assets, videos, EPG, search), relative to
 * the configured base url. The language goes in the Accept-Language header, the device type and
 * layout in the query; a null query value is left out. Paging calls take the next page's url as
 * the server gave it.
 */
interface CmsEndpointInterface {

    /**
     * build_number is a non-null Int, so unlike the nullable values it is always sent, even as 0.
     */
    @GET("settings")
    fun getAppSettings(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query("build_number") buildNumber: Int,
        @Query("app_version") appVersion: String?
    ): Single<AppSettingsResponse>

    /**
     * Sends no Accept-Language header and no layout, only the device type.
     */
    @GET("languages")
    fun getAppLanguages(@Query(DEVICE_TYPE) deviceType: String?): Single<LanguagesResponse>

    @GET("strings")
    fun getAppStrings(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Query(DEVICE_TYPE) deviceType: String?
    ): Single<AppStringsResponse>

    @GET("menus")
    fun getAppMenus(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?
    ): Single<MenusResponse>

    /**
     * menuId fills the path, so a menu id of 3 requests menus/3; the layout values may still be
     * null and dropped.
     */
    @GET("menus/{menu_id}")
    fun getMenuOptions(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Path("menu_id") menuId: Int,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?
    ): Single<MenuResponse>

    /**
     * Both ids fill the path: menu 3 and option 7 give menus/3/options/7.
     */
    @GET("menus/{menu_id}/options/{option_id}")
    fun getMenuOption(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Path("menu_id") menuId: Int,
        @Path("option_id") optionId: Int,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?
    ): Single<MenuOptionResponse>

    /**
     * With no path on GET, the url argument is the whole target: an absolute url replaces the base
     * url and a relative one resolves against it. The token goes in the Authorization header.
     */
    @GET
    fun getPlaylistRef(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Url playlistRefUrl: String?
    ): Single<MenuOptionResponse>

    /**
     * A null playlistId fails when the request is built, because Retrofit does not allow null path
     * values; page and limit are strings here, so a null one is left out.
     */
    @GET("playlists/{playlist_id}")
    fun getPlaylist(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Path("playlist_id") playlistId: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query("genre_id") genreId: String?,
        @Query(PAGE) page: String?,
        @Query(LIMIT) limit: String?
    ): Single<PlaylistResponse>

    /**
     * Asset types and filters each go as one query value, so a list must be joined into a single
     * string before the call.
     */
    @GET("search/playlist")
    fun searchListAll(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query(QUERY) query: String?,
        @Query(ASSET_TYPES) assetTypesCsv: String?,
        @Query(SEARCH_FILTERS) searchFiltersCsv: String?
    ): Single<PlaylistResponse>

    /**
     * Follows a next-page url from a playlist, but reads the answer as PlaylistAssetsResponse, not
     * PlaylistResponse.
     */
    @GET
    fun getPlaylistPage(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Url nextPageUrl: String?
    ): Single<PlaylistAssetsResponse>

    /**
     * Retrofit URL-encodes the friendly url before putting it in the path.
     */
    @GET("static/{friendly_url}")
    fun getStatic(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Path("friendly_url") staticFriendlyUrl: String?,
        @Query(DEVICE_TYPE) deviceType: String?
    ): Single<StaticResponse>

    /**
     * The user's country goes under the country_code key, next to the device type.
     */
    @GET("age_ratings")
    fun getAgeRatings(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Query("country_code") userCountry: String?,
        @Query(DEVICE_TYPE) deviceType: String?
    ): Single<AgeRatingsResponse>

    /**
     * timestamp is a non-null Long and always sent; the later pages go through getEpgPage.
     */
    @GET("epg")
    fun getEpg(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Query("timestamp") timestamp: Long,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query("genre_id") genreId: String?,
        @Query(PAGE) page: String?,
        @Query(LIMIT) limit: String?
    ): Single<EpgResponse>

    /**
     * Returns the same EpgResponse as getEpg, so the first page and the following ones are read
     * alike.
     */
    @GET
    fun getEpgPage(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Url nextPageUrl: String?
    ): Single<EpgResponse>

    /**
     * Takes the same parameters and returns the same type as getEpg; only the path differs.
     */
    @GET("epg/on_now")
    fun getOnNow(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Query("timestamp") timestamp: Long,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query("genre_id") genreId: String?,
        @Query(PAGE) page: String?,
        @Query(LIMIT) limit: String?
    ): Single<EpgResponse>

    /**
     * Takes the same values as getAssetDetails under the events path, plus event_status.
     */
    @GET("events/{asset_id}")
    fun getLiveEventsDetails(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Path("asset_id") assetId: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query(SEASON_ID) seasonId: String?,
        @Query(LIMIT) limit: String?,
        @Query(PLAYLIST_ID) playlistId: String?,
        @Query("event_status") eventStatus: String?
    ): Single<AssetResponse>

    /**
     * One of two getAssetDetails overloads on the same path; this one adds season_id, and the
     * number of arguments chooses between them.
     */
    @GET("assets/{asset_id}")
    fun getAssetDetails(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Path("asset_id") assetId: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query(SEASON_ID) seasonId: String?,
        @Query(LIMIT) limit: String?,
        @Query(PLAYLIST_ID) playlistId: String?
    ): Single<AssetResponse>

    /**
     * The overload without season_id, so no season key is sent at all.
     */
    @GET("assets/{asset_id}")
    fun getAssetDetails(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Path("asset_id") assetId: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query(LIMIT) limit: String?,
        @Query(PLAYLIST_ID) playlistId: String?
    ): Single<AssetResponse>

    /**
     * Here the asset types come before the keyword, the reverse of the six-argument overload, so
     * positional arguments must follow each signature.
     */
    @GET("search")
    fun search(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query(ASSET_TYPES) assetTypes: String?,
        @Query(QUERY) keyword: String?
    ): Single<SearchResponse>

    /**
     * The keyword comes before the asset types here, followed by the search filters.
     */
    @GET("search")
    fun search(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query(QUERY) keyword: String?,
        @Query(ASSET_TYPES) assetTypes: String?,
        @Query(SEARCH_FILTERS) searchFilters: String?
    ): Single<SearchResponse>

    /**
     * page and limit are Ints here, so both are always sent: page 2 and limit 20 give
     * page=2&limit=20.
     */
    @GET("channels")
    fun getChannels(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query(PAGE) page: Int,
        @Query(LIMIT) limit: Int
    ): Single<ChannelsResponse>

    /**
     * seasonId and layoutId are Ints, so the season segment and layout_id are always present.
     */
    @GET("assets/{show_id}/seasons/{season_id}/episodes")
    fun getEpisodes(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Path("show_id") showId: String?,
        @Path("season_id") seasonId: Int,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query(PAGE) page: Int,
        @Query(LIMIT) limit: Int,
        @Query("layout_id") layoutId: Int
    ): Single<EpisodesResponse>

    /**
     * Follows a next-page url of an episodes list and reads it as the same EpisodesResponse.
     */
    @GET
    fun getNextEpisodes(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Url url: String?
    ): Single<EpisodesResponse>

    /**
     * Needs the Authorization header; playlist_id is optional and dropped when null.
     */
    @GET("assets/{asset_id}/videos/{video_id}")
    fun getVideo(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Path("asset_id") assetId: String?,
        @Path("video_id") videoId: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query(PLAYLIST_ID) playlistId: String?
    ): Single<VideoInfoResponse>

    /**
     * Same parameters as getVideo on the path with /download appended, and the same
     * VideoInfoResponse.
     */
    @GET("assets/{asset_id}/videos/{video_id}/download")
    fun getDownloadVideo(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Path("asset_id") assetId: String?,
        @Path("video_id") videoId: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query(PLAYLIST_ID) playlistId: String?
    ): Single<VideoInfoResponse>

    /**
     * Sends only the device type as a query value, without the layout.
     */
    @GET("events/{asset_id}/status")
    fun getLiveEventStatus(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Path("asset_id") assetId: String?,
        @Query(DEVICE_TYPE) deviceType: String?
    ): Single<LiveEventStatusResponse>

    /**
     * screen_option is sent alongside the asset types and is dropped when null.
     */
    @GET("my_stuff")
    fun getMyStuffLayout(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Query(DEVICE_LAYOUT) deviceLayout: String?,
        @Query(ASSET_TYPES) assetTypes: String?,
        @Query("screen_option") screenOption: String?
    ): Single<MyStuffLayoutResponse>

    /**
     * The url is the category's assets link from the My Stuff layout, with the account token put
     * in; a relative one resolves against the base url.
     */
    @GET
    fun getMyStuffAssets(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Url url: String?
    ): Single<PlaylistAssetsResponse>

    /**
     * Takes a non-null url and no headers, so it sends neither a language nor a token.
     */
    @GET
    fun getApis(@Url url: String): Single<ApisResponse>

    /**
     * Follows a url for related content and reads it as PlaylistAssetsResponse, like the playlist
     * pages.
     */
    @GET
    fun getContentRelated(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Url nextPageUrl: String?
    ): Single<PlaylistAssetsResponse>

    /**
     * Retrofit matches parameters by their annotations, so the header listed after the query works
     * like any other.
     */
    @GET("cache_keys")
    fun getCacheKeys(
        @Header(ACCEPT_LANGUAGE) language: String?,
        @Query(DEVICE_TYPE) deviceType: String?,
        @Header(AUTHORIZATION) authorization: String?
    ): Single<CacheKeysResponse>

    /**
     * The body is the app code; the answer names the api url to use for it.
     */
    @POST("apps/url")
    fun getUrlFromApi(@Body appCode: RequestBody): Single<UrlInfoResponse>

    /**
     * Annotation arguments must be compile-time constants, hence const values shared by every call
     * above.
     */
    companion object {
        const val AUTHORIZATION = "Authorization"
        const val ACCEPT_LANGUAGE = "Accept-Language"
        const val DEVICE_TYPE = "device_type"
        const val DEVICE_LAYOUT = "device_layout"
        const val PAGE = "page"
        const val LIMIT = "limit"
        // The search text goes under the short key q in both search calls and searchListAll.
        const val QUERY = "q"
        const val ASSET_TYPES = "asset_types"
        const val SEARCH_FILTERS = "search_filters"
        const val SEASON_ID = "season_id"
        const val PLAYLIST_ID = "playlist_id"
    }
}
