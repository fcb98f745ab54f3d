/*
 * Presenter for a live-event details screen that loads the asset, works out its entitlements, and
 * only then shows the details once the favourite state is known. The chain is getAssetDetails,
 * then checkEntitlements for logged-in users of paid assets, then getIsFavourite, then the view.
 * The favourite flag, its processing flag, the user rating and the last entitlement response are
 * held here. filterFullButtons later reads that state to decide which buttons stay. Requests run
 * on the io scheduler, results arrive on the main thread, and every subscription is registered
 * with the base presenter's disposable helpers.
 */
package uk.brinerix.template.mvp.liveEvents

import androidx.room.EmptyResultSetException

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.managers.LiveEventsUpdateTracker
import uk.brinerix.template.models.custom.LiveEventReminder
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.GetIsFavouriteResponse
import uk.brinerix.template.models.dto.LiveEventStatusResponse
import uk.brinerix.template.models.dto.StoreProductIds
import uk.brinerix.template.models.dto.SuccessResponseWithData
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.EntitlementsChecker
import uk.brinerix.template.mvp.details.DetailsAssetParams
import uk.brinerix.template.mvp.details.DetailsBasePresenter
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * Every callback reaches the view through view?, so results that arrive after detach change
 * presenter state but reach no view.
 */
class LiveEventDetailsPresenter(view: LiveEventDetailsView) : DetailsBasePresenter<LiveEventDetailsView>(view, true) {

    /**
     * Each presenter creates its own repository instance, which is used for asset details, live
     * status and video info.
     */
    val cmsRepository = CmsRepositoryImpl()
    /**
     * Holds the last favourite state passed through updateFavouriteState, and is the value
     * reported when the favourite lookup fails.
     */
    var isFavourite: Boolean = false
    /**
     * Changes only after setUserRating succeeds, so a failed rating keeps the earlier value.
     */
    var userRating: Int = 0
        private set

    /**
     * Set only when the logged-in entitlement check succeeds; for free-to-play or logged-out
     * assets it stays null and filterFullButtons treats the user as not entitled.
     */
    private var entitlementResponse: AssetEntitlementResponse? = null

    /**
     * Picks one of three entitlement paths from the asset response: free-to-play, logged-in paid,
     * or logged-out paid.
     */
    fun getAssetDetails(detailsAssetParams: DetailsAssetParams, eventStatus: String) {
        view?.displayLoading(true)
        cmsRepository.fetchLiveEventsDetails(appLanguage, detailsAssetParams.getAssetIdOrDefaultStr(), eventStatus, detailsAssetParams.playlistId)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleObserver<AssetResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(assetResponse: AssetResponse) {
                    if (assetResponse.dataAsset.isFreeToPlay) {
                        // The free-to-play path builds a local entitlement with two default Data
                        // entries instead of asking the server; it is not stored in
                        // entitlementResponse.
                        val dummyEntitlement = AssetEntitlementResponse().apply {
                            data = mutableListOf( // dummy data
                                AssetEntitlementResponse.Data(), AssetEntitlementResponse.Data()
                            )
                        }
                        assetResponse.setupFilteredConditionalButtons(dummyEntitlement)
                        // The details and the hidden loading indicator wait for the favourite
                        // callback, so the screen shows the asset with its favourite state already
                        // known.
                        getIsFavourite(detailsAssetParams) {
                            view?.showAssetDetailsFrom(assetResponse)
                            view?.displayLoading(false)
                        }
                    } else {
                        // A logged-in paid asset hands over to checkEntitlements, which is then
                        // responsible for showing the details.
                        if (isUserLoggedIn()) {
                            checkEntitlements(detailsAssetParams, assetResponse)
                        } else {
                            // A logged-out paid asset gets an empty entitlement response.
                            assetResponse.setupFilteredConditionalButtons(AssetEntitlementResponse())
                            getIsFavourite(detailsAssetParams) {
                                view?.showAssetDetailsFrom(assetResponse)
                                view?.displayLoading(false)
                            }
                        }
                    }
                }

                // The loading indicator is hidden before the session check, so it also clears when
                // a session-expired error suppresses the error message.
                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    if (isSessionExpired(e)) {
                        return
                    }
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    /**
     * Shows loading again, stores the server entitlement for later button filtering, then waits
     * for the favourite lookup. On this path loading is hidden before the favourite result
     * arrives.
     */
    private fun checkEntitlements(detailsAssetParams: DetailsAssetParams, assetResponse: AssetResponse) {
        view?.displayLoading(true)
        // A null account token is sent as an empty string, as in every CRM call here.
        crmRepository.checkAssetEntitlements(authToken, appLanguage, accountToken ?: "", "android", detailsAssetParams.getAssetIdOrDefaultStr())
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleObserver<AssetEntitlementResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(assetEntitlementResponse: AssetEntitlementResponse) {
                    view?.displayLoading(false)
                    entitlementResponse = assetEntitlementResponse
                    assetResponse.setupFilteredConditionalButtons(assetEntitlementResponse)
                    getIsFavourite(detailsAssetParams) {
                        view?.showAssetDetailsFrom(assetResponse)
                    }
                }

                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    if (isSessionExpired(e)) {
                        return
                    }
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    /**
     * Marks the favourite as processing while keeping the current value. The callback receives the
     * server value on success, or the unchanged stored value on a non-session error.
     */
    fun getIsFavourite(detailsAssetParams: DetailsAssetParams, callback: (Boolean) -> Unit) {
        updateFavouriteState(detailsAssetParams, isFavourite, favouriteProcessing = true)
        crmRepository.getIsFavourite(authToken, appLanguage, accountToken ?: "", "android", detailsAssetParams.getAssetIdOrDefault())
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : SingleObserver<GetIsFavouriteResponse> {
                // The parameter name shadows the presenter property, so inside this method
                // isFavourite means the response.
                override fun onSuccess(isFavourite: GetIsFavouriteResponse) {
                    val isFav = isFavourite.isFavourite
                    updateFavouriteState(detailsAssetParams, isFav, favouriteProcessing = false)
                    callback.invoke(isFav)
                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) {
                        return
                    }
                    updateFavouriteState(detailsAssetParams, favouriteProcessing = false)
                    // Reads the presenter's own flag, which the failed request left unchanged.
                    callback.invoke(this@LiveEventDetailsPresenter.isFavourite)
                }

            })
    }

    /**
     * Marks the favourite as processing first; success sets it to true and tells the view, with
     * the server's description shown as a toast.
     */
    fun addToFavourites(detailsAssetParams: DetailsAssetParams) {
        updateFavouriteState(detailsAssetParams, isFavourite, favouriteProcessing = true)
        // If adding fails, the favourite state is shown as not set and the view is told of the
        // failure.
        crmRepository.setFavourite(authToken, appLanguage, accountToken ?: "", "android", detailsAssetParams.getAssetIdOrDefault())?.subscribeOn(Schedulers.io())?.observeOn(
            AndroidSchedulers.mainThread()
        )?.subscribe(object : SingleObserver<SuccessResponseWithData> {
            override fun onSubscribe(d: Disposable) {
                addFavoriteDisposable(d)
            }

            override fun onSuccess(response: SuccessResponseWithData) {
                updateFavouriteState(detailsAssetParams, true, favouriteProcessing = false)
                view?.onFavouriteAdd()
                view?.showToastMessage(response.successResponse.description)
            }

            override fun onError(e: Throwable) {
                if (isSessionExpired(e)) {
                    return
                }
                updateFavouriteState(detailsAssetParams, false, favouriteProcessing = false)
                view?.onFavouriteFailed()
            }
        })
    }

    /**
     * On success the favourite becomes false. On failure the view hears of it before the session
     * check, so an expired session still triggers onFavouriteFailed; otherwise the state is
     * restored to true.
     */
    fun removeFromFavourites(detailsAssetParams: DetailsAssetParams) {
        updateFavouriteState(detailsAssetParams, isFavourite, favouriteProcessing = true)
        crmRepository.removeFavourite(authToken, appLanguage, accountToken ?: "", "android", detailsAssetParams.getAssetIdOrDefault())?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())?.subscribe(object : SingleObserver<SuccessResponseWithData> {
                override fun onSubscribe(d: Disposable) {
                    addFavoriteDisposable(d)
                }

                override fun onSuccess(response: SuccessResponseWithData) {
                    updateFavouriteState(detailsAssetParams, false, favouriteProcessing = false)
                    view?.onFavouriteRemoved()
                    view?.showToastMessage(response.successResponse.description)
                }

                override fun onError(e: Throwable) {
                    view?.onFavouriteFailed()
                    if (isSessionExpired(e)) {
                        return
                    }
                    updateFavouriteState(detailsAssetParams, true, favouriteProcessing = false)
                }
            })
    }

    /**
     * The defaults are the current values, so callers can change one flag alone. For example,
     * getIsFavourite's error path passes only favouriteProcessing = false, and isFavourite stays
     * as it was. The view is updated on every call, even when the value does not change.
     */
    fun updateFavouriteState(detailsAssetParams: DetailsAssetParams, favourite: Boolean = isFavourite, favouriteProcessing: Boolean = isFavouriteProcessing) {
        isFavourite = favourite
        view?.updateFavourite(detailsAssetParams.assetId, isFavourite)
        this.isFavouriteProcessing = favouriteProcessing
    }

    /**
     * The rating is stored and shown only after the server accepts it. Failures show a toast built
     * from the error's description or its default.
     */
    fun setUserRating(detailsAssetParams: DetailsAssetParams, rating: Int) {
        view?.displayLoading(true)
        crmRepository.setUserRating(authToken, appLanguage, accountToken ?: "", "android", detailsAssetParams.getAssetIdOrDefault(), rating)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleObserver<SuccessResponseWithData> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(successResponseWithData: SuccessResponseWithData) {
                    view?.displayLoading(false)
                    userRating = rating
                    view?.displayUserRating(rating)
                    view?.showToastMessage(successResponseWithData.successResponse.description)
                }

                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    if (isSessionExpired(e)) {
                        return
                    }
                    view?.showToastMessage(ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault())
                }
            })
    }


    /**
     * Runs without a loading indicator and without a session-expiry check, so every error goes to
     * view.onError.
     */
    fun getEventStatus(detailsAssetParams: DetailsAssetParams) {
        cmsRepository.getLiveEventStatus(appLanguage, "android", detailsAssetParams.getAssetIdOrDefaultStr())?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())?.subscribe(object : SingleObserver<LiveEventStatusResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(receivedResponse: LiveEventStatusResponse) {
                    view?.onStatusUpdated(receivedResponse.data.eventStatus)
                }

                override fun onError(e: Throwable) {
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    fun loadMoreRelatedItems(widget: BasicWidget, nextUrl: String) {

    }

    /**
     * The view is cleared after the base detach.
     */
    override fun detach() {
        super.detach()
        view = null
    }

    // True when the first store product offers no "google play" gateway
    private fun hasStoreProductsForGoogleGateway(storeProductIds: List<StoreProductIds>?): Boolean {
        // A null or empty product list gives false.
        val product = storeProductIds?.firstOrNull() ?: return false
        return product.paymentGateways.find { it.gateway == "google play" } == null
    }

    /**
     * Replaced on every filterFullButtons call; until then it has no event status.
     */
    var checker = EntitlementsChecker(eventStatus = null)

    /**
     * The result keeps the order of unfiltered. For example, actions ["Play", "buy", "More_Info"]
     * for an entitled user become ["Play", "More_Info"], because actions are lowercased before
     * matching.
     */
    fun filterFullButtons(
        assetResponse: AssetResponse?, status: LiveEventsUpdateTracker.EventStatus?,
        unfiltered: List<AssetLayout.ConditionalButton>
    ): List<AssetLayout.ConditionalButton> {
        // A null response, or any missing link down to buttonsPositioning, yields no buttons at
        // all.
        val layout = assetResponse?.data?.screen?.layout?.buttonsPositioning ?: return emptyList()
        val profileFeatures = appSettings?.userConfigurations?.profileFeatures
        // False whenever no entitlement response has been stored, for instance for free-to-play or
        // logged-out paths.
        val anyEntitled = entitlementResponse?.isEntitled ?: false
        hasStoreProductsForGoogleGateway(assetResponse.data?.asset?.storeProductIds)
        // The checker is rebuilt from the current login, entitlement, status and SVOD state, and
        // its canPlay, canSubscribe and canSignIn flags decide those buttons.
        checker = EntitlementsChecker(
            assetResponse.data.asset.isFreeToPlay,
            isUserLoggedInWithRegularAccount(),
            anyEntitled,
            status,
            assetResponse.data.asset.hasSvod()
        )

        // buy, rent and download are always removed, more_info is always kept, and any unlisted
        // action is removed. reminder survives only for PRE_10MINUTES, PRE_1HOUR or PRE_START, so
        // a null status hides it.
        return unfiltered.filter { button ->
            when (button.action.lowercase(Locale.getDefault())) {
                "favorite" ->
                    profileFeatures?.isFavoritesActive == true

                "rate" ->
                    profileFeatures?.isRatingActive == true

                "trailer" ->
                    assetResponse.data?.asset?.streams?.any {
                        // A trailer button is kept only if at least one stream has type "trailer",
                        // in any letter case.
                        it.type.equals("trailer", ignoreCase = true)
                    } == true

                "play" ->
                    checker.canPlay

                "buy" -> false

                "rent" -> false

                "subscribe" ->
                    checker.canSubscribe

                "share" ->
                    appSettings?.userConfigurations?.supportsSocialSharing() == true

                "signin" ->
                    checker.canSignIn

                "download" -> false

                "more_info" -> true

                "reminder" ->
                    (status == LiveEventsUpdateTracker.EventStatus.PRE_10MINUTES) || (status == LiveEventsUpdateTracker.EventStatus.PRE_1HOUR)
                            || (status == LiveEventsUpdateTracker.EventStatus.PRE_START)

                else -> false
            }
        }
    }

    /**
     * Runs on the caller's thread, unlike the Rx-based searches, and returns the repository's Long
     * result.
     */
    fun addLiveReminder(liveEventReminder: LiveEventReminder): Long {
        return liveEventNotificationRepository.addReminder(liveEventReminder)
    }

    /**
     * Only the reminder's id and start time are passed, so the update cannot change other fields.
     */
    fun updateReminderIfExist(liveEventReminder: LiveEventReminder) {
        liveEventNotificationRepository.updateLiveReminder(liveEventReminder.id, liveEventReminder.startTimeInMills)
    }

    /**
     * The cut-off time comes from the caller, so the repository does not read the clock itself
     * here.
     */
    fun removePastReminders(currentTimeInMills: Long) {
        liveEventNotificationRepository.removePastReminders(currentTimeInMills)
    }

    /**
     * When no row is found the repository signals EmptyResultSetException, and the view is told
     * the reminder is not found. Other errors hide loading and are reported unless the session
     * expired.
     */
    fun searchLiveReminder(assetResponse: AssetResponse.Data) {
        liveEventNotificationRepository.searchReminder(assetResponse.asset.id)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleObserver<LiveEventReminder> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(liveEventNotification: LiveEventReminder) {
                    view?.onReminderFound(liveEventNotification, assetResponse)
                }

                override fun onError(e: Throwable) {
                    when (e) {
                        is EmptyResultSetException -> {
                            view?.onReminderNotFound(assetResponse)
                        }

                        else -> {
                            view?.displayLoading(false)
                            if (isSessionExpired(e)) {
                                return
                            }
                            view?.onError(ApiUtils.getErrorFromThrowable(e))
                        }
                    }
                }
            })
    }

    /**
     * Uses the same lookup as searchLiveReminder, but a missing reminder is silent; only an
     * existing one updates the button.
     */
    fun checkReminderAlreadyAdded(assetResponse: AssetResponse.Data) {
        liveEventNotificationRepository.searchReminder(assetResponse.asset.id)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
            object : SingleObserver<LiveEventReminder> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(liveEventReminder: LiveEventReminder) {
                    view?.onReminderExistsUpdateButton(liveEventReminder)
                }

                override fun onError(e: Throwable) {
                    if (e is EmptyResultSetException) {
                        // no reminder stored for this asset
                    } else {
                        view?.displayLoading(false)
                        if (isSessionExpired(e)) {
                            return
                        }
                        view?.onError(ApiUtils.getErrorFromThrowable(e))
                    }
                }
            })
    }

    /**
     * Sends up to two video requests, one per non-empty id. With both ids null or empty, it
     * reports (null, null) at once without any network call.
     */
    fun getVideoInfo(detailsAssetParams: DetailsAssetParams, eventVideoId: String?, vodVideoId: String?) {
        view?.displayLoading(true)
        val singles = ArrayList<Single<VideoInfoResponse>>()
        val addStreamRequest = { videoId: String? ->
            if (!videoId.isNullOrEmpty()) {
                // The id order decides the order of singles, but results are matched by id
                // afterwards, so the order does not matter.
                cmsRepository.fetchVideo(authToken, appLanguage, "android", ApiUtils.getDeviceLayout(), detailsAssetParams.getAssetIdOrDefaultStr(), videoId, detailsAssetParams.playlistId).let { singles.add(it) }
            }
        }
        addStreamRequest(eventVideoId)
        addStreamRequest(vodVideoId)
        if (singles.isEmpty()) {
            view?.displayLoading(false)
            view?.onVideoInfo(null, null)
            return
        }
        // zip waits for every request and fails as a whole if any one fails, so there are no
        // partial results. Elements that are not VideoInfoResponse are dropped.
        Single.zip(singles) { it.mapNotNull { item -> item as? VideoInfoResponse } }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<List<VideoInfoResponse>> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(responses: List<VideoInfoResponse>) {
                    view?.displayLoading(false)
                    // Results are matched by data.id. For example, with event id "e1" and vod id
                    // null, the event slot gets the response whose id is "e1", and the vod slot
                    // matches only a response with no data or no id.
                    val findVideoInfoResponse = { videoId: String? ->
                        responses.firstOrNull { it.data?.id == videoId }
                    }
                    view?.onVideoInfo(findVideoInfoResponse(eventVideoId), findVideoInfoResponse(vodVideoId))
                }

                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }

            })
    }
}
