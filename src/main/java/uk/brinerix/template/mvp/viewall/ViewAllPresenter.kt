/*
 * Presents the view-all screen: it loads search results or a playlist from the CMS repository,
 * pages more assets into a widget, and gates a tapped asset behind entitlement, age-rating and
 * parental PIN checks before telling the view to handle the click. Every request subscribes on the
 * io scheduler, delivers on the main thread and registers its Disposable with the base presenter.
 * Results reach the view only through the nullable view reference, which detach clears. A playlist
 * whose first item has a genre filter and genres is fetched again once per genre, and each genre
 * response is merged through ViewAllUtils using the original response and genre list kept in
 * fields. A successful checkParentalPin sets a flag that later makes both the PIN popup and the
 * PIN request be skipped.
 */
package uk.brinerix.template.mvp.viewall

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Genres
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.models.dto.PlaylistAssetsResponse
import uk.brinerix.template.models.dto.PlaylistResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ParsingUtils
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * Defines view all screen presenter.
 *
 */
class ViewAllPresenter(private var view: ViewAllView?, private val repository: CmsRepository) : BasePresenter(true) {

    /**
     * Localized text loaded once at construction from the view_all_all_assets resource and passed
     * to showViewAllFilter for every genre response.
     */
    var viewAllString:String = ""
    init {
        viewAllString = loadString(App.instance.resources.getString(R.string.view_all_all_assets))
    }
    /**
     * Detaches view from the presenter.
     */
    override fun detach() {
        // The view is told to hide loading before its reference is dropped; after that every
        // callback's view?. call does nothing, so late responses are ignored.
        super.detach()
        view?.displayLoading(false)
        view = null
    }

    /**
     * Response of the first, genre-less request, kept while the per-genre requests run and cleared
     * whenever a result is displayed or the fan-out fails.
     */
    private var originalPlaylistResponse: PlaylistResponse? = null
    private var genresPlaylistResponseMap: MutableMap<Genres, PlaylistResponse?>? = null
    /**
     * Genres of that first response; each one triggers its own getPlaylist request.
     */
    private var genresList: List<Genres>? = null
    /**
     * Filter captured with the genre list and handed to showViewAllFilter for each genre response.
     */
    private var mViewAllFilter: Playlist.ViewAllFilter? = null
    private val viewAllUtils = ViewAllUtils()
    /**
     * Method that loads all the search results for a query.
     *
     * @param query search query.
     */
    fun getSearchListAll(query: String?, searchFilters: List<String>?, assetTypes: List<String>?) {
        // Both lists are joined with commas into single query parameters.
        val csvFilters = ApiUtils.makeCsvFromList(searchFilters, ',')
        val csvAssetTypes = ApiUtils.makeCsvFromList(assetTypes, ',')
        val single = repository.searchListAll(appLanguage, "android", ApiUtils.getDeviceLayout(), query, csvFilters, csvAssetTypes)
        // Loading is not switched on here, only off on success; a session-expired error returns
        // early, so the view gets no error for it.
        single?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(object : SingleObserver<PlaylistResponse> {
            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
            }

            override fun onSuccess(playlistResponse: PlaylistResponse) {
                view?.displayLoading(false)
                // Drops any playlist kept from an earlier genre fan-out, since the screen now
                // shows search results.
                originalPlaylistResponse = null
                view?.displayPlaylist(playlistResponse)
            }

            override fun onError(e: Throwable) {
                if (isSessionExpired(e)) {
                    return
                }
                view?.onError(ApiUtils.getErrorFromThrowable(e))
            }
        })
    }

    /**
     * Method that loads the assets of a playlist.
     *
     * @param playlistId playlist id.
     */
    fun getPlaylist(playlistId: String?) {
        getPlaylist(playlistId, null)
    }
    /**
     * With genres null this is the first request for a playlist; with a genre it is one of the
     * per-genre requests started by getPlayListByGenre, and the genre's slug narrows the fetch.
     */
    fun getPlaylist(playlistId: String?, genres: Genres?) {
        view?.displayLoading(true)
        val single = repository.fetchPlaylist(appLanguage, "android", ApiUtils.getDeviceLayout(), playlistId, genres?.getSlug(), null, null)
        single?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(object : SingleObserver<PlaylistResponse> {

            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
            }

            override fun onSuccess(playlistResponse: PlaylistResponse) {
                // Reads only the first block's first content item, so the response must have at
                // least one of each.
                val playlistTray = playlistResponse.screen.blocks[0].content[0].playlist
                val viewAllFilterEnum = playlistTray?.viewAllFilterEnum
                // A null filter (no playlist on that item) or a playlist without genres on the
                // first request is shown unfiltered, like NONE and NOT_DEFINED.
                if ((genres != null || viewAllFilterEnum != null && !playlistTray?.genres.isNullOrEmpty()) && viewAllFilterEnum != Playlist.ViewAllFilter.NONE && viewAllFilterEnum != Playlist.ViewAllFilter.NOT_DEFINED) {
                    // Example: a first response whose playlist has a genre filter and genres [A,
                    // B] reaches the else and goes to getPlayListByGenre; the requests for A and B
                    // then come back with genres set and take this branch.
                    if (genres != null) {
                         // A null result leaves loading on and keeps the stored original and genre
                         // list for the next genre response; a non-null result is shown and the
                         // original, genre list and map are reset.
                         val tempPlaylistResponse = viewAllUtils.showViewAllFilter(genres, playlistResponse, originalPlaylistResponse, mViewAllFilter, genresList, viewAllString)
                        if(tempPlaylistResponse != null){
                            view?.displayLoading(false)
                            view?.displayPlaylist(tempPlaylistResponse)
                            originalPlaylistResponse = null
                            genresList = null
                            genresPlaylistResponseMap = null
                        }
                    } else getPlayListByGenre(playlistId,playlistResponse)
                } else {
                    view?.displayLoading(false)
                    originalPlaylistResponse = null

                    view?.displayPlaylist(playlistResponse)

                }
            }

            override fun onError(e: Throwable) {
                if (isSessionExpired(e)) {
                    return
                }
                view?.onError(ApiUtils.getErrorFromThrowable(e))
            }
        })
    }

    /**
     * Starts the genre fan-out: stores the first response and its filter and genre list in fields,
     * then issues one getPlaylist call per genre, all sharing those fields. Any exception while
     * reading the nested response hides loading and discards the stored response.
     */
    fun getPlayListByGenre(playlistId: String?, playlistResponse: PlaylistResponse?){
        try {
            originalPlaylistResponse = playlistResponse
            genresPlaylistResponseMap = mutableMapOf<Genres, PlaylistResponse?>()
            mViewAllFilter = originalPlaylistResponse?.screen?.blocks?.get(0)?.content?.get(0)?.playlist?.viewAllFilterEnum
            genresList = originalPlaylistResponse?.screen?.blocks?.get(0)?.content?.get(0)?.playlist?.genres
            // Example: genres [A, B, C] start three independent requests that each call back into
            // getPlaylist's success handler.
            genresList?.forEach {
                getPlaylist(playlistId, it)
            }
        } catch (e:Exception){
            view?.displayLoading(false)
            originalPlaylistResponse = null
        }
    }
    /**
     * Performs an api call to get the next page of a playlist's assets.
     */
    fun loadMoreForPlaylist(widget: BasicWidget?, nextPageUrl: String?) {
        // The next-page URL from an earlier response is used as is.
        val single = repository.fetchPlaylistPage(appLanguage, "android", ApiUtils.getDeviceLayout(), nextPageUrl)
        single?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.
        subscribeWith(object : SingleObserver<PlaylistAssetsResponse> {

            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
            }

            override fun onSuccess(playlistAssetsResponse: PlaylistAssetsResponse) {
                val assets = playlistAssetsResponse.contents
                // Parsed from this page so the view can request the page after it.
                val next = ParsingUtils.parsePlaylistNextPageUrl(playlistAssetsResponse)

                // An empty page marks the widget as finished, and no next URL is passed on.
                if (assets.isEmpty()) {
                    view?.displayNoMoreAssetsForPlaylist(widget)
                } else {
                    view?.displayPlaylistPage(widget, assets, next)
                }
            }

            override fun onError(e: Throwable) {
                if (isSessionExpired(e)) {
                    return
                }
                // Unlike the other calls, the error shown is built from the throwable's localized
                // message.
                view?.onError(Error(e.localizedMessage))
            }
        })
    }

    /**
     * Method that checks if an asset is entitled.
     *
     * @param listItems
     * @param assetId asset id.
     */
    fun checkEntitlements(assetId: String?, clickedObject: Contents?, listItems: List<Contents>) {
        // Runs once the asset may be played: if parental controls are active and the setting id is
        // not 0, the asset details decide whether a PIN is needed; otherwise the view handles the
        // click directly.
        val proceedAfterEntitlementCheck = {
            if (hasParentalControlsActive() && userInfo.parentalControls.setting.id != 0) {
                getAssetDetails(assetId, clickedObject, listItems)
            } else {
                view?.goToDealWithClick(clickedObject, listItems)
            }
        }
        // A null clicked object counts as not free, so it goes through the entitlement request.
        val isAssetFreeToPlay = clickedObject != null && clickedObject.isFreeToPlay
        if (isAssetFreeToPlay) {
            proceedAfterEntitlementCheck()
            return
        }
        view?.displayLoading(true)
        // Entitlements come from a new CRM repository, not the injected CMS one, and need the auth
        // and account tokens.
        val repository = CrmRepositoryImpl()
        val assetEntitlements = repository.checkAssetEntitlements(authToken, appLanguage, accountToken, "android", assetId)
        assetEntitlements?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.
        subscribeWith(object : SingleObserver<AssetEntitlementResponse> {

            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
            }

            override fun onSuccess(assetEntitlementResponse: AssetEntitlementResponse) {
                val entitlements = assetEntitlementResponse.data
                // A null or empty data list means no entitlement; the view gets the localized
                // not-entitled error and the click goes no further.
                val assetIsNotEntitled = entitlements == null || entitlements.isEmpty()
                if (assetIsNotEntitled) {
                    view?.onError(Error(loadString(App.instance.resources.getString(R.string.not_entitled))))
                    return
                }
                proceedAfterEntitlementCheck()
            }

            override fun onError(e: Throwable) {
                if (isSessionExpired(e)) {
                    return
                }
                view?.onError(ApiUtils.getErrorFromThrowable(e))
            }
        })
    }

    /**
     * Fetches the asset to read its age ratings, which decide whether the PIN popup is needed.
     */
    private fun getAssetDetails(assetId: String?, clickedObject: Contents?, listItems: List<Contents>?) {
        // Note: We will need the asset details to check parental controls
        val assetDetails = repository.fetchAssetDetails(appLanguage, "android", ApiUtils.getDeviceLayout(),
            assetId, null, "200", clickedObject?.getPlaylistId())
        assetDetails?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.
        subscribeWith(object : SingleObserver<AssetResponse> {

            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
            }

            override fun onSuccess(assetResponse: AssetResponse) {
                val parentalControlSettings = userInfo.parentalControls.setting
                val assetRatings = assetResponse.data.asset.ageRating
                // Blocked unless the rating for the user's country is within the allowed level
                var isAssetBlocked = true
                // Only the first rating whose country code equals the user's setting counts.
                // Example: allowed level 12 with rating 15 gives blocked, rating 12 gives not
                // blocked; with no rating for that country the asset stays blocked.
                for (rating in assetRatings) {
                    if (rating.countryCode != parentalControlSettings.countryCode) {
                        continue
                    }
                    isAssetBlocked = rating.level > parentalControlSettings.level
                    break
                }
                // A PIN already accepted earlier, as recorded by the AppUtils flag, lets a blocked
                // asset through without the popup.
                val showPinPopup = isAssetBlocked && !AppUtils.hasInsertedParentalPin()
                if (showPinPopup) {
                    view?.displayPinPopup(clickedObject, listItems)
                    return
                }
                view?.goToDealWithClick(clickedObject, listItems)
            }

            override fun onError(e: Throwable) {
                if (isSessionExpired(e)) {
                    return
                }
                view?.onError(ApiUtils.getErrorFromThrowable(e))
            }
        })
    }

    /**
     * Performs an api call to check if the introduced PIN is correct.
     *
     * @param pin the PIN code.
     */
    fun checkParentalPin(pin: String?, clickedObject: Contents?, listItems: List<Contents>?) {
        // Once a PIN has been accepted, the flag short-circuits the request and reports success
        // with no error text.
        if (AppUtils.hasInsertedParentalPin()) {
            view?.displayLoading(false)
            view?.onPinCheck(true, null, clickedObject, listItems)
            return
        }
        view?.displayLoading(true)
        val repository = CrmRepositoryImpl()
        val parentalPin = repository.checkParentalPin(authToken, appLanguage, accountToken, "android", pin)
        parentalPin?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.
        subscribeWith(object : CompletableObserver {
            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
            }

            override fun onComplete() {
                // Setting the flag makes later checkParentalPin and getAssetDetails calls skip the
                // PIN.
                AppUtils.setHasInsertedParentalPin(true)
                view?.displayLoading(false)
                view?.onPinCheck(true,
                    null, clickedObject, listItems)
            }

            override fun onError(e: Throwable) {
                if (isSessionExpired(e)) {
                    return
                }
                // A failed check reports false with the text from getDescriptionOrDefault for the
                // view to show.
                view?.displayLoading(false)
                view?.onPinCheck(false, ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault(), clickedObject, listItems)
            }
        })
    }


    companion object {
        private val TAG = "ViewAllPresenter"
    }
}
