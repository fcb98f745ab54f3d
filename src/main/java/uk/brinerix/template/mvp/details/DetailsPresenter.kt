/*
 * Loads and drives a media-asset details screen. It calls the CMS and CRM repositories through
 * RxJava, running each request on the io scheduler and delivering results on the Android main
 * thread, then pushes them into the attached view. The main load is a chain of callbacks:
 * getUserRating, then loadAssetDetails, then fetchAssetDetails, optionally loadEpisodes, then
 * setAssetResponse, setEpisodesResponse and finally checkEntitlements. The latest asset, episodes,
 * account info and entitlement responses are kept in fields and merged by
 * setupFilteredConditionalButtons. Favourite, rating, parental-pin, stream and bookmark calls are
 * separate entry points, and most error handlers stop early when isSessionExpired returns true.
 */
package uk.brinerix.template.mvp.details

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.toError
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AccountEpisodeInfo
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Bookmark
import uk.brinerix.template.models.dto.BookmarkResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.GetIsFavouriteResponse
import uk.brinerix.template.models.dto.GetUserRatingResponse
import uk.brinerix.template.models.dto.Pagination
import uk.brinerix.template.models.dto.PlaylistAssetsResponse
import uk.brinerix.template.models.dto.SuccessResponseWithData
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.ParsingUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.widgets.utils.MathUtils
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * view may be null and every view call below goes through ?., so results that arrive after detach
 * sets view to null are dropped. crmRepository is a plain constructor parameter here and is copied
 * into the inherited property in init.
 */
class DetailsPresenter(view: DetailsView?, private val cmsRepository: CmsRepository, crmRepository: CrmRepository) : DetailsBasePresenter<DetailsView>(view, true) {

    //region - PROPERTIES
    var assetResponse: AssetResponse? = null
        /**
         * Written only by setAssetResponse. It is read by setupFilteredConditionalButtons, by
         * setViewCurrentEpisode and by checkEntitlements when that method has no callback.
         */
        private set

    /**
     * Holds the last episodes page passed to setEpisodesResponse; it can be read publicly but is
     * written only there.
     */
    var episodesResponse: EpisodesResponse? = null
        private set
    /**
     * Written only when getAccountEpisodesInfo succeeds. setViewCurrentEpisode reads this field
     * rather than the response handed to its callback, so after a failed fetch the field keeps its
     * earlier value.
     */
    private var accountEpisodesInfoResponse: AccountEpisodesInfoResponse? = null
    /**
     * Written each time getAccountAssetInfo succeeds. loadEpisodes passes a season id through that
     * method, so the field can hold season-level info as well as asset-level info. It is read when
     * picking the episode to show and when the conditional buttons are built.
     */
    private var accountAssetInfoResponse: AccountAssetInfoResponse? = null
    /**
     * Every assignment re-runs setupFilteredConditionalButtons, so both entitlement checks refresh
     * the buttons simply by storing their result here before they notify the view.
     */
    var assetEntitlementResponse: AssetEntitlementResponse? = null
        set(value) {
            field = value
            setupFilteredConditionalButtons()
        }
    var isEpisodeIdSelected = false
    //endregion

    init {
        // Fills the inherited crmRepository property, which every CRM request in this class goes
        // through.
        this.crmRepository = crmRepository
    }

    //region - CHECK FAVOURITE
    fun getIsFavourite(mAssetId: Int?) {
        // A null id becomes -1 and the request is still sent. The same id is passed back to
        // updateFavourite on success.
        val assetId = mAssetId ?: -1
        crmRepository
                .getIsFavourite(authToken, appLanguage, accountToken,
                        "android", assetId)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<GetIsFavouriteResponse> {
                    override fun onSubscribe(d: Disposable) {
                        this@DetailsPresenter.addDisposable(d)
                    }

                    override fun onSuccess(getIsFavouriteResponse: GetIsFavouriteResponse) {
                        view?.updateFavourite(assetId, getIsFavouriteResponse.isFavourite)
                    }

                    // Apart from the session check, a failed lookup leaves the view unchanged.
                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e))
                            return
                    }
                })
    }
    //endregion

    //region - ADD FAVOURITES

    fun setFavourite(mAssetId: Int?) {
        // Optimistic update: the view shows the asset as a favourite before the server answers.
        // isFavouriteProcessing stays true until either callback runs.
        val assetId = mAssetId ?: -1
        view?.updateFavourite(assetId, true)
        isFavouriteProcessing = true
        crmRepository
                ?.setFavourite(authToken, appLanguage, accountToken, "android", assetId)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<SuccessResponseWithData> {
                    override fun onSubscribe(d: Disposable) {
                        // Favourite requests register their Disposable through
                        // addFavoriteDisposable rather than the general addDisposable.
                        addFavoriteDisposable(d)
                    }

                    override fun onSuccess(successResponseWithData: SuccessResponseWithData) {
                        isFavouriteProcessing = false
                        view?.onFavouriteAdd()
                        view?.showToastMessage(successResponseWithData.successResponse.description)
                    }

                    override fun onError(e: Throwable) {
                        isFavouriteProcessing = false
                        view?.onFavouriteFailed()

                        // When the session has expired the optimistic state is not rolled back.
                        // Only onFavouriteFailed has run by this point.
                        if (isSessionExpired(e))
                            return

                        // Re-enables the control and reverts the optimistic true back to false.
                        view?.setCanUpdateFavourite(true)
                        view?.updateFavourite(assetId, false)
                    }
                })
    }

    //endregion

    //region - REMOVE FAVOURITES
    fun removeFavourite(mAssetId: Int?) {
        // Mirror of setFavourite: the view shows the asset as removed first, and a failure that is
        // not a session expiry restores it as a favourite.
        val assetId = mAssetId ?: -1
        view?.updateFavourite(assetId, false)
        isFavouriteProcessing = true
        crmRepository
                .removeFavourite(authToken, appLanguage, accountToken, "android", assetId)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<SuccessResponseWithData> {
                    override fun onSubscribe(d: Disposable) {
                        addFavoriteDisposable(d)
                    }

                    override fun onSuccess(successResponseWithData: SuccessResponseWithData) {
                        isFavouriteProcessing = false
                        view?.onFavouriteRemoved()
                        view?.showToastMessage(successResponseWithData.successResponse.description)
                    }

                    override fun onError(e: Throwable) {
                        isFavouriteProcessing = false
                        view?.onFavouriteFailed()
                        if (isSessionExpired(e))
                            return

                        view?.setCanUpdateFavourite(true)
                        view?.updateFavourite(assetId, true)
                    }
                })
    }
    //endregion

    //region - GET USER RATING

    fun getUserRating(assetParams: DetailsAssetParams?, accountAssetInfoResponse: AccountAssetInfoResponse?) {
        // The rating is not required for the page to load. Both success and non-session failure go
        // on to loadAssetDetails with the same arguments, so a rating error does not block the
        // details.
        val assetId = assetParams?.getAssetIdOrDefault() ?: -1
        crmRepository
                .getUserRating(authToken, appLanguage, accountToken, "android", assetId)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<GetUserRatingResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(getUserRatingResponse: GetUserRatingResponse) {
                        // A response with null data skips the rating update but still continues
                        // the load.
                        if (getUserRatingResponse.data != null)
                            view?.updateUserRating(assetId, getUserRatingResponse.data.rating)
                        loadAssetDetails(assetParams, accountAssetInfoResponse)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e))
                            return

                        loadAssetDetails(assetParams, accountAssetInfoResponse)
                    }
                })
    }
    //endregion

    //region - GET ACCOUNT ASSET INFO
    fun getAccountAssetInfo(assetId: Int?) {
        // Shorthand with no callback: loading is hidden on success and the view receives
        // updateAccountAssetInfo.
        getAccountAssetInfo(assetId, true, null)
    }

    /**
     * Shows loading at the start. A null hideLoadingOnSuccess counts as false, so loading stays
     * visible after success. loadEpisodes relies on this and hides loading itself after its
     * episode request.
     */
    fun getAccountAssetInfo(
        mAssetId: Int?,
        hideLoadingOnSuccess: Boolean?,
        callback: ListUtils.Predicate<AccountAssetInfoResponse>?
    ) {
        val assetId = mAssetId ?: -1
        view?.displayLoading(true)
        crmRepository
                .fetchAccountAssetInfo(
                    authToken, appLanguage, accountToken,
                    assetId.toString(), "android"
                )
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<AccountAssetInfoResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(accountAssetInfoResponse: AccountAssetInfoResponse) {
                        if (hideLoadingOnSuccess == true)
                            view?.displayLoading(false)
                        // Cached before the callback runs, so later button setup and episode
                        // selection see this response.
                        this@DetailsPresenter.accountAssetInfoResponse = accountAssetInfoResponse
                        // With no callback, the safe call yields null and the view is updated. A
                        // callback whose apply returns a non-null value replaces that view update.
                        // The lambda in loadEpisodes returns false, for example.
                        if (callback?.apply(accountAssetInfoResponse) == null)
                            view?.updateAccountAssetInfo(accountAssetInfoResponse)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e))
                            return
                        view?.displayLoading(false)
                    }
                })
    }
    //endregion

    //region - GET ACCOUNT EPISODE INFO

    fun getAccountEpisodesInfo(seasonId: Int?, callback: ListUtils.Predicate<AccountEpisodesInfoResponse?>?) {
        // A null or non-positive season id, such as 0, answers the callback synchronously with
        // null and sends no request.
        if (seasonId == null || seasonId <= 0) {
            callback?.apply(null)
            return
        }
        crmRepository
                .fetchAccountEpisodesInfo(
                    authToken, appLanguage, accountToken,
                    seasonId.toString(), "android"
                )
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<AccountEpisodesInfoResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(accountEpisodesInfoResponse: AccountEpisodesInfoResponse) {
                        this@DetailsPresenter.accountEpisodesInfoResponse = accountEpisodesInfoResponse
                        view?.updateAccountEpisodesInfo(accountEpisodesInfoResponse)
                        callback?.apply(accountEpisodesInfoResponse)
                    }

                    override fun onError(e: Throwable) {
                        // On session expiry the callback is never invoked, so a chain waiting on
                        // it (setViewCurrentEpisode and everything after) stops here.
                        if (isSessionExpired(e)) return
                        callback?.apply(null)
                    }
                })
    }

    //endregion

    //region - SET USER RATING

    fun setUserRating(mAssetId: Int?, mRating: Int?) {
        // A null id or rating becomes -1 and is still submitted.
        val assetId = mAssetId ?: -1
        val rating = mRating ?: -1
        view?.displayLoading(true)
        crmRepository
                .setUserRating(authToken, appLanguage, accountToken,
                        "android", assetId, rating)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<SuccessResponseWithData> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(successResponseWithData: SuccessResponseWithData) {
                        view?.displayLoading(false)
                        view?.updateUserRating(assetId, rating)
                        // The success toast is suppressed when the rating stored in
                        // SharedPreferencesUtils equals MathUtils.getScaledRating of the submitted
                        // value.
                        if (SharedPreferencesUtils.getUserRating() != MathUtils.getScaledRating(rating.toFloat()))
                            view?.showToastMessage(successResponseWithData.successResponse.description)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e))
                            return
                        view?.displayLoading(false)
                        // Shows the error description parsed by ApiUtils, or the default text from
                        // getDescriptionOrDefault.
                        view?.showToastMessage(ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault())
                    }
                })
    }
    //endregion

    //region - LOAD ASSET DETAILS
    fun loadAssetDetails(assetParams: DetailsAssetParams?, accountAssetInfoResponse: AccountAssetInfoResponse?) {
        // Without account asset info nothing is loaded and loading is not shown. For example,
        // getUserRating called with null ends the chain silently here.
        if (accountAssetInfoResponse == null)
            return

        view?.displayLoading(true)

        // The asset id travels as a string, and a null becomes "". The season requested is the
        // account's recentEpisodeSeasonId, not assetParams.seasonId.
        val assetId = assetParams?.getAssetIdOrDefaultStr() ?: ""
        val playlistId = assetParams?.playlistId ?: ""
        fetchAssetDetails(
            assetId,
            playlistId,
            accountAssetInfoResponse.recentEpisodeSeasonId.toString()
        ) { response: AssetResponse?, e: Throwable? ->
            if (response == null) {
                // A null response means fetchAssetDetails reported an error. On session expiry
                // loading is left as it is.
                if (isSessionExpired(e)) return@fetchAssetDetails
                view?.displayLoading(false)
                view?.onError(ApiUtils.getErrorFromThrowable(e))
                return@fetchAssetDetails
            }
            // Runs once the episodes (if any) have been loaded for the fetched asset
            val function: (EpisodesResponse?) -> Void? = { episodesResponse ->
                view?.updateAccountAssetInfo(accountAssetInfoResponse)
                setAssetResponse(response, null) {
                    // view.currentEpisode is read only after setAssetResponse has finished, so it
                    // reflects whatever that step made the view select.
                    setEpisodesResponse(episodesResponse, view?.currentEpisode) {
                        // checkEntitlements runs without a callback, so its success path ends the
                        // chain with displayAssetDetails on the stored assetResponse.
                        checkEntitlements(assetId)
                    }
                }
                null
            }
            // Episodes are fetched only for a valid season on an asset that has an episode
            // playlist widget. seriesId and seasonId are written onto dataAsset first because the
            // single-argument loadEpisodes reads them from there. If seasonId is still null there,
            // that overload starts nothing and this completion does not run.
            if (assetParams?.isValidSeasonId() == true && response.episodePlaylistWidget != null) {
                response.dataAsset.seriesId = assetId
                response.dataAsset.seasonId = assetParams.seasonId
                loadEpisodes(response, function)
            } else {
                function.invoke(null)
            }
        }
    }
    //endregion

    //region - FETCH ASSET DETAILS
    fun fetchAssetDetails(
        assetId: String?,
        playlistId: String?,
        seasonId: String?,
        callback: (AssetResponse?, Throwable?) -> Unit
    ) {
        // Reports to the callback exactly once: the response with a null error, or null with the
        // throwable. Loading is left to the caller.
        cmsRepository
            .fetchAssetDetails(
                appLanguage,
                "android",
                ApiUtils.getDeviceLayout(),
                assetId,
                seasonId,
                null,
                playlistId
            )
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : SingleObserver<AssetResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(assetResponse: AssetResponse) {
                    callback.invoke(assetResponse, null)
                }

                override fun onError(e: Throwable) {
                    callback.invoke(null, e)
                }
            })
    }
    //endregion

    //region - FETCH MORE PLAYLIST ITEMS
    fun loadMoreForPlaylist(widget: BasicWidget?, nextPageUrl: String?) {
        // Sends nothing when either argument is null.
        if (widget == null || nextPageUrl == null) return
        cmsRepository
                .fetchPlaylistPage(
                        appLanguage,
                        "android",
                        ApiUtils.getDeviceLayout(),
                        nextPageUrl
                )
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<PlaylistAssetsResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(playlistAssetsResponse: PlaylistAssetsResponse) {
                        val contents = playlistAssetsResponse.contents
                        val nextUrl = ParsingUtils.parsePlaylistNextPageUrl(playlistAssetsResponse)
                        // An empty page tells the widget that nothing more is left. Otherwise the
                        // contents are appended along with the next-page URL parsed from the
                        // response, which may be null.
                        if (contents.isEmpty())
                            view?.displayNoMoreAssetsForPlaylist(widget)
                        else
                            view?.displayPlaylistPage(widget, contents, nextUrl)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e))
                            return
                        // Only localizedMessage is wrapped here, unlike the ApiUtils parsing used
                        // elsewhere.
                        view?.onError(Error(e.localizedMessage))
                    }
                })
    }

    //endregion

    //region - FETCH MORE EPISODES
    fun loadMoreEpisodes(mUrl: String?) {
        // A null URL becomes "" and is still requested.
        val url = mUrl ?: ""

        view?.displayLoading(true)
        cmsRepository
                .fetchNextEpisodes(appLanguage, url)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<EpisodesResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(episodesResponse: EpisodesResponse) {
                        view?.displayLoading(false)
                        if (episodesResponse.data != null) {
                            // nextUrl is null when the response has no pagination or pagination
                            // URL. A response with null data only hides loading.
                            val nextUrl = if (episodesResponse.pagination?.url != null) episodesResponse.pagination?.url?.next else null
                            this@DetailsPresenter.view?.onMoreEpisodes(episodesResponse.data, nextUrl)
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e))
                            return
                        view?.displayLoading(false)
                    }
                })
    }

    //endregion

    //region - LOAD EPISODES

    fun loadEpisodes(
        assetResponse: AssetResponse?,
        onResponse: ((EpisodesResponse?) -> Void?)?
    ) {
        // Missing pagination falls back to an empty Pagination, so page and limit become -1.
        // Episodes are never treated as limited from this entry point.
        val assetContent = assetResponse?.dataAsset
        val widgets = assetResponse?.episodePlaylistWidget
        val pagination = widgets?.playlist?.pagination ?: Pagination()
        if (widgets != null && assetContent?.seasonId != null)
            loadEpisodes(
                assetContent.seriesId,
                assetContent.seasonId.toInt(),
                pagination.page ?: -1,
                pagination.limit ?: -1,
                widgets.layout.id,
                false, onResponse
            )
    }

    /**
     * JvmOverloads also generates Java overloads without the trailing onResponse parameter.
     */
    @JvmOverloads
    fun loadEpisodes(
        mShowId: String?,
        mSeasonId: Int?,
        mPage: Int?,
        mLimit: Int?,
        mLayoutId: Int?,
        mLoadLimitedEpisodes: Boolean?,
        onResponse: ((EpisodesResponse?) -> Void?)? = null
    ) {
        val showId = mShowId ?: ""
        val page = mPage ?: -1
        val seasonId = mSeasonId ?: -1
        val limit = mLimit ?: -1
        val layoutId = mLayoutId ?: -1
        val loadLimitedEpisodes = mLoadLimitedEpisodes ?: false

        view?.displayLoading(true)
        // Season account info is fetched first, with the season id in the asset-id slot. The
        // episode request starts only after it succeeds. If it fails, no episodes are requested
        // and getAccountAssetInfo hides loading unless the session has expired.
        getAccountAssetInfo(seasonId, false) { accountAssetInfoResponse: AccountAssetInfoResponse ->
            cmsRepository
                .fetchEpisodes(
                    appLanguage, showId, seasonId,
                    "android", ApiUtils.getDeviceLayout(),
                    page, limit, layoutId
                )
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<EpisodesResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(episodesResponse: EpisodesResponse) {
                        view?.displayLoading(false)
                        // Pushes the season info captured by the enclosing callback together with
                        // the episodes.
                        view?.updateAccountAssetInfo(accountAssetInfoResponse)
                        // When a caller supplies onResponse (the loadAssetDetails path), it takes
                        // the episodes. Otherwise they go through an entitlement check for the
                        // view's current episode, with the limited flag passed on as
                        // loadFromNewSeason.
                        if (onResponse != null)
                            onResponse.invoke(episodesResponse)
                        else
                            checkEpisodeEntitlements(view?.currentEpisode, episodesResponse, loadLimitedEpisodes)
                    }

                    override fun onError(e: Throwable) {
                        view?.displayLoading(false)
                        if (isSessionExpired(e))
                            return
                        view?.onError(ApiUtils.getErrorFromThrowable(e))
                    }
                })
            // A non-null value for the Predicate, which stops getAccountAssetInfo from sending its
            // own updateAccountAssetInfo.
            false
        }
    }

    //endregion

    //region - CHECK ASSET ENTITLEMENTS

    fun checkEpisodeEntitlements(
        currentEpisode: Contents?,
        episodesResponse: EpisodesResponse?,
        loadFromNewSeason: Boolean?
    ) {
        view?.displayLoading(true)
        // Entitlements are checked for the current episode's id, or the literal text "null" when
        // there is no episode.
        crmRepository
                .checkAssetEntitlements(
                    authToken, appLanguage,
                    accountToken, "android",
                    (currentEpisode?.id)?.toString() ?: "null"
                )
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<AssetEntitlementResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(assetEntitlementResponse: AssetEntitlementResponse) {
                        // Storing through the property setter rebuilds the conditional buttons
                        // before the view is told.
                        this@DetailsPresenter.assetEntitlementResponse = assetEntitlementResponse
                        view?.displayLoading(false)
                        view?.onCheckEntitlements(assetEntitlementResponse)
                        val isFreeToPlay = currentEpisode?.isFreeToPlay ?: false
                        // Sends the cached account info field, which loadEpisodes may have just
                        // overwritten with season info.
                        view?.updateAccountAssetInfo(accountAssetInfoResponse)
                        // Episodes are marked playable when the episode is free to play or the
                        // entitlement data is non-empty. For example, isFreeToPlay false with one
                        // entitlement entry gives true, and false with null data gives false.
                        view?.displayEpisodes(
                            episodesResponse,
                            isFreeToPlay || assetEntitlementResponse.data?.isNotEmpty() == true,
                            loadFromNewSeason
                        )
                    }

                    override fun onError(e: Throwable) {
                        view?.displayLoading(false)
                        if (isSessionExpired(e))
                            return
                        view?.onError(ApiUtils.getErrorFromThrowable(e))
                    }
                })
    }

    /**
     * Without a callback, success shows the stored assetResponse, which is the last step of the
     * loadAssetDetails chain. With a callback, the caller decides what to display.
     */
    fun checkEntitlements(mAssetID: String?, callback: ((AssetEntitlementResponse?) -> Unit)? = null) {
        val assetID = mAssetID ?: ""
        view?.displayLoading(true)
        crmRepository
                .checkAssetEntitlements(authToken, appLanguage, accountToken, "android", assetID)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<AssetEntitlementResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(assetEntitlementResponse: AssetEntitlementResponse) {
                        this@DetailsPresenter.assetEntitlementResponse = assetEntitlementResponse
                        view?.displayLoading(false)
                        view?.onCheckEntitlements(assetEntitlementResponse)

                        if (callback != null)
                            callback.invoke(assetEntitlementResponse)
                        else
                            view?.displayAssetDetails(assetResponse)
                    }

                    override fun onError(e: Throwable) {
                        view?.displayLoading(false)
                        // On session expiry neither the error nor the callback is delivered.
                        if (isSessionExpired(e)) {
                            return
                        }
                        view?.onError(ApiUtils.getErrorFromThrowable(e))

                        // After an ordinary failure the callback receives null, so the caller can
                        // still finish its flow.
                        if (callback != null)
                            callback.invoke(null)
                    }
                })
    }

    //endregion

    //region - CHECK PARENTAL PIN

    fun checkParentalPin(pin: String?) {
        // Once any pin has been accepted, AppUtils remembers it and later checks succeed
        // immediately with no request.
        if (AppUtils.hasInsertedParentalPin()) {
            view?.displayLoading(false)
            view?.onPinCheck(true, null)
            return
        }
        view?.displayLoading(true)
        crmRepository
                .checkParentalPin(
                    authToken, appLanguage, accountToken,
                    "android", pin
                )
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onComplete() {
                        // Records the accepted pin, so later pin checks and the stream flow treat
                        // the pin as already entered.
                        AppUtils.setHasInsertedParentalPin(true)
                        view?.displayLoading(false)
                        view?.onPinCheck(true, null)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e))
                            return
                        view?.displayLoading(false)
                        view?.onPinCheck(false, ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault())
                    }
                })
    }

    /**
     * Same pin flow as checkParentalPin. The episode context is passed back to the view unchanged,
     * after nulls are replaced with an empty list, -1 and a blank Contents.
     */
    fun checkParentalPinForEpisodes(
        mPin: String?,
        mEpisodes: List<Contents>?,
        mPositionToShow: Int?,
        episode: Contents?
    ) {
        val pin = mPin ?: ""
        val episodes = mEpisodes ?: emptyList()
        val positionToShow = mPositionToShow ?: -1
        val ep = episode ?: Contents()
        if (AppUtils.hasInsertedParentalPin()) {
            view?.displayLoading(false)
            view?.onPinCheckForEpisodes(true, null, episodes, positionToShow, ep)
            return
        }
        view?.displayLoading(true)
        crmRepository
                .checkParentalPin(authToken, appLanguage, accountToken, "android", pin)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onComplete() {
                        AppUtils.setHasInsertedParentalPin(true)
                        view?.displayLoading(false)
                        view?.onPinCheckForEpisodes(true, null, episodes, positionToShow, ep)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e))
                            return
                        view?.displayLoading(false)
                        view?.onPinCheckForEpisodes(
                            false, ApiUtils.getErrorFromThrowable(e)
                                .getDescriptionOrDefault(), episodes, positionToShow, ep
                        )
                    }
                })
    }
    //endregion

    //region - GET STREAM
    fun getStream(assetId: String?, streamId: String?, currentEpisode: Contents?) {
        // Whether playback may start directly depends on the remembered pin state.
        val isPinSuccessful = AppUtils.hasInsertedParentalPin()
        getStream(assetId, streamId, currentEpisode, isPinSuccessful)
    }

    fun getStream(
        mAssetId: String?,
        mStreamId: String?,
        currentEpisode: Contents?,
        mIsPinSuccessful: Boolean?
    ) {
        val assetId = mAssetId ?: ""
        val streamId = mStreamId ?: ""
        // Only an explicit true allows playing. A null or false sends the view to onConfirmPin
        // after the bookmark is loaded.
        val playAfterCheckingBookmark = mIsPinSuccessful == true

        view?.displayLoading(true)
        // Success path: the stream is fetched, then the bookmark, then the view either plays with
        // the stream or asks for the pin. If the bookmark fails because the session expired,
        // neither view call happens.
        getStream(assetId, streamId, {
            getBookmark(assetId) {
                if (playAfterCheckingBookmark) view?.onPlay(it, assetId, true)
                else view?.onConfirmPin(it, assetId)
            }
        }, object : Function1<Throwable, kotlin.Unit> {
            override fun invoke(e: Throwable) {
                view?.displayLoading(false)
                var isSubscriptionAsset = false
                // Only HTTP failures reach the view. Any other throwable is only printed.
                if (e is HttpException) {
                    val code: String
                    val description: String
                    val error: String
                    if (e.code() == 403) {
                        // A 403 counts as a subscription asset when the first store product's type
                        // is exactly "SVOD". A null type compares as not equal, and an empty or
                        // null product list gives false.
                        isSubscriptionAsset =
                            currentEpisode?.storeProductIds?.isNullOrEmpty() == false
                                    && currentEpisode.storeProductIds?.get(0)?.productType.equals("SVOD")
                        code = e.code().toString()
                        // A 403 uses the localized not_entitled text as the description instead of
                        // the server body.
                        description = loadString(
                            App.getInstance().applicationContext
                                .resources.getString(R.string.not_entitled)
                        )
                        error = e.message()
                    } else {
                        // Other HTTP codes are turned into an Error by the toError extension.
                        val error1: Error = e.toError()
                        code = error1.code
                        description = error1.description ?: ""
                        error = error1.getError()
                    }
                    // Subscription assets get a dedicated view path. Every other HTTP failure,
                    // including a 403 on a non-SVOD asset, becomes a general error.
                    if (isSubscriptionAsset) {
                        view?.onAssetNotSubscribed(currentEpisode)
                    } else {
                        view?.onError(Error(code, description, error))
                    }
                }
                e.printStackTrace()
            }
        })
    }

    fun getStream(
        mAssetId: String?,
        mStreamId: String?,
        onSuccess: (VideoInfoResponse) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Low-level request that leaves all view handling to the two lambdas. Null ids become "".
        val assetId = mAssetId ?: ""
        val streamId = mStreamId ?: ""
        crmRepository
                .fetchStream(
                    authToken,
                    appLanguage,
                    "android",
                    ApiUtils.getDeviceLayout(),
                    assetId,
                    streamId
                )
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<VideoInfoResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(videoInfoResponse: VideoInfoResponse) {
                        onSuccess.invoke(videoInfoResponse)
                    }

                    override fun onError(e: Throwable) {
                        onError.invoke(e)
                    }
                })
    }

    fun getBookmark(mAssetId: String?, onComplete: (() -> Unit)?) {
        val assetId = mAssetId ?: ""
        // The asset id must parse as an Int, because toInt() is applied while the request is
        // built. The bookmark is fetched with the selected profile's token rather than
        // accountToken.
        val bookmark = crmRepository
                .getBookmark(
                    authToken, appLanguage, userRepository.selectedProfile?.token,
                    assetId.toInt(), "android"
                )
        bookmark?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<BookmarkResponse> {
                    override fun onSubscribe(d: Disposable) {
                        // Registered directly on compositeDisposable, which is skipped when that
                        // property is null.
                        compositeDisposable?.add(d)
                    }

                    override fun onSuccess(bookmarkResponse: BookmarkResponse) {
                        // The fetched position is stored through updateBookmark against the
                        // selected profile before the continuation runs.
                        updateBookmark(
                            Bookmark(
                                bookmarkResponse.data.bookmark,
                                "1",
                                bookmarkResponse.data.assetId.toString(),
                                selectedProfileId, false
                            )
                        )
                        onComplete?.invoke()
                    }

                    override fun onError(e: Throwable) {
                        // Loading is hidden on every failure, but a session expiry also skips
                        // onComplete, which ends getStream's flow.
                        view?.displayLoading(false)
                        if (isSessionExpired(e))
                            return
                        onComplete?.invoke()
                    }
                })
    }
    //endregion

    //region - CHANGE ASSET RESPONSE
    fun setAssetResponse(assetResponse: AssetResponse?, currentEpisode: Contents?, callback: (() -> Unit)?) {
        // Video data is cached through the view only when the view is a VideoFeatureView. The as?
        // cast yields null otherwise.
        assetResponse?.dataAsset?.saveCacheVideoDataOnLocalStorage(
                view as? VideoFeatureView) { }
        this@DetailsPresenter.assetResponse = assetResponse

        // The default episode is the first in the playlist, falling back to the given
        // currentEpisode when the playlist is missing or empty.
        var episodeToShow = if (assetResponse != null && assetResponse.episodePlaylist?.isNotEmpty() == true) assetResponse.episodePlaylist?.get(0) else currentEpisode
        val episodes = assetResponse?.episodePlaylist
        if (episodes != null && episodes.isNotEmpty()) {
            // A saved selection id (not -1) that differs from the default wins. Otherwise the
            // account's recent episode is used. For example, with playlist ids [10, 11, 12], saved
            // id 12 selects 12, while saved id 10 falls through to the recent episode, say 11.
            val recentEpisodeSavedOnShared =
                if (SharedPreferencesUtils.getSelectedEpisodeId() != -1 && (episodeToShow == null || episodeToShow.id != SharedPreferencesUtils.getSelectedEpisodeId())) {
                    // An episode id is already saved, take it
                    SharedPreferencesUtils.getSelectedEpisodeId()
                } else {
                    // No saved episode id, fall back to the account's recent episode
                    accountAssetInfoResponse?.data?.recentEpisode?.run { episodeId } ?: -1
                }
            val selectedEpisode = ListUtils.findFirstOrNull(episodes) { contents: Contents? -> contents != null && recentEpisodeSavedOnShared == contents.id }
            // If no playlist entry matches the chosen id, the default episode stays.
            episodeToShow = selectedEpisode ?: episodeToShow
        }

        val onFinish: () -> Unit = {
            try {
                setupFilteredConditionalButtons()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            currentEpisode?.let {
                // A bookmark is requested only for an explicit currentEpisode. loadAssetDetails
                // passes null, so that path skips it.
                getBookmark(it.id.toString()) { }
            }
            callback?.invoke()
        }
        // With a non-empty playlist, completion waits for the season account info fetched in
        // setViewCurrentEpisode. Otherwise it runs immediately.
        if (assetResponse != null && assetResponse.episodePlaylist?.isNotEmpty() == true) setViewCurrentEpisode(
            assetResponse.episodePlaylist,
            episodeToShow,
            onFinish
        ) else onFinish.invoke()
    }
    //endregion

    //region - CHANGE EPISODES RESPONSE

    fun setEpisodesResponse(episodesResponse: EpisodesResponse?, currentEpisode: Contents?, callback: (() -> Unit)?) {
        // Stored even when currentEpisode is null, in which case the view's list is left untouched
        // and the callback runs at once.
        this@DetailsPresenter.episodesResponse = episodesResponse
        if (currentEpisode == null) {
            callback?.invoke()
            return
        }
        view?.updateEpisodeList(episodesResponse?.data, currentEpisode)
        // The callback runs only after setViewCurrentEpisode finishes, so it waits for the season
        // account info request.
        setViewCurrentEpisode(episodesResponse?.data, currentEpisode) {
            setupFilteredConditionalButtons()
            if (callback != null) callback.invoke()
        }
    }

    //endregion

    //region - SET / CHANGE CONTENT BUTTONS
    fun setupFilteredConditionalButtons() {
        // Account info is attached to dataAsset before the call, so the asset's button setup runs
        // with the latest info. Nothing happens while assetResponse is null.
        assetResponse?.dataAsset?.accountAssetInfoResponse = accountAssetInfoResponse
        assetResponse?.setupFilteredConditionalButtons(assetEntitlementResponse,
                view?.currentEpisode)
    }
    //endregion

    //region - UI CALLBACK
    fun setViewCurrentEpisode(currentEpisode: Contents?) {
        // Only assigns the view property. The private overload below also fetches the season info.
        view?.currentEpisode = currentEpisode
    }
    //endregion

    private fun setViewCurrentEpisode(
        episodesList: List<Contents>?,
        currentEpisode: Contents?,
        callback: (() -> Unit)?
    ) {
        // With no episode there is nothing to fetch, and the callback runs directly.
        if (currentEpisode == null) {
            callback?.invoke()
            return
        }
        val seasonId = currentEpisode.seasonId
        // The callback runs after success, after a non-session failure, or synchronously for a
        // season id of 0 or less. On session expiry it never runs, and the rest of the chain
        // stops.
        getAccountEpisodesInfo(seasonId.toInt()) { response: AccountEpisodesInfoResponse? ->
            if (assetResponse != null) {
                // Uses the field rather than the callback's response, so after a failure the asset
                // keeps the earlier season's info.
                assetResponse?.dataAsset?.accountEpisodesInfoResponse =
                    accountEpisodesInfoResponse
            }
            // Only episodes that have a matching entry in the season info get both responses
            // attached and their video data cached. The others are left unchanged.
            ListUtils.forEach(episodesList) { episode: Contents ->
                if (accountEpisodesInfoResponse != null) {
                    if (accountEpisodesInfoResponse?.findAccountEpisodeInfo(episode) != null) {
                        episode.accountAssetInfoResponse = accountAssetInfoResponse
                        episode.accountEpisodesInfoResponse = accountEpisodesInfoResponse
                        episode.saveCacheVideoDataOnLocalStorage(view as? VideoFeatureView) { }
                    }
                }
            }
            view?.setCurrentEpisode(episodesList, currentEpisode)
            callback?.invoke()
            // A non-null value returned to the Predicate, which getAccountEpisodesInfo ignores.
            return@getAccountEpisodesInfo false
        }
    }

    fun checkAccountEpisodesInfoEntitle(
        episodeId: Int?,
        accountEpisodesInfoResponse: AccountEpisodesInfoResponse?,
        onFinish: (Boolean) -> Unit
    ) {
        // Ids are compared as strings, so a null episodeId becomes "null" and matches no numeric
        // asset id.
        val foundEpisode =
            accountEpisodesInfoResponse?.data?.firstOrNull { accountEpisodeInfo: AccountEpisodeInfo -> episodeId.toString() == accountEpisodeInfo.assetId.toString() }
        if (foundEpisode != null) {
            onFinish(foundEpisode.isEntitled)
            return
        }
        // If the episode is not on this page, the next page is fetched and this method recurses
        // with the same onFinish until it finds a match or runs out of pages. For example, if
        // episode 42 is on page two, there is one extra request, then onFinish(isEntitled).
        val nextUrl = accountEpisodesInfoResponse?.pagination?.url?.next
        if (nextUrl == null) {
            onFinish(false)
            return
        }
        crmRepository
            .fetchNextAccountEpisodesInfo(authToken, appLanguage, nextUrl)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : SingleObserver<AccountEpisodesInfoResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: AccountEpisodesInfoResponse) {
                    checkAccountEpisodesInfoEntitle(episodeId, response, onFinish)
                }

                // Any failure, including a session expiry, answers false, so onFinish is always
                // called once.
                override fun onError(e: Throwable) {
                    onFinish(false)
                }
            })
    }

    fun saveLastEpisode(currentEpisode: Contents?) {
        // The key joins accountToken and the season id, so each account and season keeps its own
        // last episode. A missing episode is stored as the text "null".
        SharedPreferencesUtils.saveRecentEpisodes(
            accountToken + currentEpisode?.seasonId, (currentEpisode?.id)
                ?.toString() ?: "null"
        )
    }

    fun getLastEpisodePosition(items: List<Contents>?, episodeId: Int?): Int {
        // The stored episode is looked up with the first item's season id, so all items are taken
        // to belong to one season.
        val lastWatchedEpisodeId =
            SharedPreferencesUtils.getRecentEpisode(accountToken + items?.firstOrNull()?.seasonId)
        // An explicit episodeId has priority, then the stored last-watched episode, then 0. For
        // example, with ids [5, 6, 7], episodeId 9 and stored "6", the result is 1. A null or
        // empty list also returns 0.
        if (items != null && items.isNotEmpty()) {
            var index = 0
            for (contents in items) {
                if (episodeId != null && contents.id == episodeId) {
                    return index
                }
                index++
            }
            if (lastWatchedEpisodeId != null && lastWatchedEpisodeId.isNotEmpty()) {
                var lastWatchedIndex = 0
                for (contents in items) {
                    if (contents.id == lastWatchedEpisodeId.toInt()) {
                        return lastWatchedIndex
                    }
                    lastWatchedIndex++
                }
            }
        }
        return 0
    }

    override fun detach() {
        super.detach()
        // Clearing view after super.detach makes late callbacks no-ops, since every view call here
        // uses a safe call.
        view = null
    }

    companion object {
        private const val TAG = "DetailsPresenter"
    }
}
