/*
 * Presenter for a listing screen that fetches menu-option screens, playlist references, playlist
 * pages, entitlement, parental-rating, favourite and trailer data. Each request runs on the io
 * scheduler and delivers its result on the Android main thread to a nullable ListingView. A tapped
 * item goes through a chain: checkEntitlements, then getAssetDetails when parental controls apply,
 * then the view's PIN popup, then checkParentalPin, and it ends in goToDealWithClick. The only
 * shared state is the view reference, which detach sets to null so that late callbacks do nothing,
 * and the accepted-PIN flag in AppUtils, which getAssetDetails reads and checkParentalPin sets.
 */
package uk.brinerix.template.mvp.listing

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.GetIsFavouriteResponse
import uk.brinerix.template.models.dto.MenuOptionResponse
import uk.brinerix.template.models.dto.PlaylistAssetsResponse
import uk.brinerix.template.models.dto.SuccessResponseWithData
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ParsingUtils
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

open class ListingPresenter(private var view: ListingView?,
                       private val repository: CmsRepository,
                       crmRepository: CrmRepository) : BasePresenter(true) {

    init {
        // Stores the constructor argument in the inherited crmRepository property. The favourite
        // methods read that nullable property, and if it is null their whole request chain is
        // skipped.
        this.crmRepository = crmRepository
    }

    fun loadListingContent(menuId: Int?, optionId: Int?) {
        view?.displayLoading(true)
        // A null menuId or optionId is sent as -1 rather than left out of the request.
        repository.fetchMenuOption(appLanguage, "android", ApiUtils.getDeviceLayout(), menuId ?: -1, optionId ?: -1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SingleObserver<MenuOptionResponse> {
                    // The observers in this class all hand their Disposable to addDisposable in
                    // onSubscribe, so each subscription is tracked by the presenter.
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(menuOptionResponse: MenuOptionResponse) {
                        view?.displayLoading(false)
                        // check if response content is null or contains no items => no content
                        if (menuOptionResponse.data?.screen?.blocks.isNullOrEmpty()) {
                            insertLocalOptions(menuOptionResponse.data?.menuOption)
                            view?.displayNoContent()
                        } else {
                            view?.displayContent(menuOptionResponse.data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        // When isSessionExpired returns true, the handler returns before hiding
                        // the loader or reporting the error.
                        if (isSessionExpired(e)) return
                        view?.displayLoading(false)
                        view?.onError(Error(e.localizedMessage))
                    }
                })
    }

    fun loadPlaylistRef(playlistRefUrl: String?) {
        view?.displayLoading(true)
        repository.fetchPlaylistRef(authToken, appLanguage, playlistRefUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SingleObserver<MenuOptionResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    // Differs from loadListingContent: insertLocalOptions runs in both branches,
                    // and the view gets only the menuOption rather than the whole data object.
                    override fun onSuccess(menuOptionResponse: MenuOptionResponse) {
                        view?.displayLoading(false)
                        // check if response content is null or contains no items => no content
                        if (menuOptionResponse.data?.screen?.blocks.isNullOrEmpty()) {
                            insertLocalOptions(menuOptionResponse.data?.menuOption)
                            view?.displayNoContent()
                        } else {
                            val menuOption = menuOptionResponse.data?.menuOption
                            insertLocalOptions(menuOption)
                            view?.displayPlaylistRefContent(menuOption)
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        view?.displayLoading(false)
                        view?.onError(Error(e.localizedMessage))
                    }
                })
    }

    fun loadMoreForPlaylist(widget: BasicWidget?, nextPageUrl: String?) {
        view?.displayLoading(true)
        repository.fetchPlaylistPage(appLanguage, "android", ApiUtils.getDeviceLayout(), nextPageUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SingleObserver<PlaylistAssetsResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    // The next-page URL is parsed from the same response. An empty contents list
                    // means the playlist is exhausted, so newPageUrl is not passed on in that
                    // case.
                    override fun onSuccess(playlistAssetsResponse: PlaylistAssetsResponse) {
                        view?.displayLoading(false)
                        val playlistAssets = playlistAssetsResponse.contents
                        val newPageUrl = ParsingUtils.parsePlaylistNextPageUrl(playlistAssetsResponse)
                        when {
                            playlistAssets.isEmpty() -> view?.displayNoMoreAssetsForPlaylist(widget)
                            else -> view?.displayPlaylistPage(widget, playlistAssets, newPageUrl)
                        }
                    }

                    // On failure the loader is hidden, and the error goes only to
                    // isSessionExpired. Its result is not used, and the view receives no error
                    // callback.
                    override fun onError(e: Throwable) {
                        view?.displayLoading(false)
                        isSessionExpired(e)
                    }
                })
    }

    fun checkEntitlements(assetId: String?, clickedObject: Contents?, listItems: List<Contents>?) {
        view?.displayLoading(true)
        CrmRepositoryImpl()
                .checkAssetEntitlements(authToken, appLanguage, accountToken, "android", assetId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SingleObserver<AssetEntitlementResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    // The three branches are checked in order. For example, non-empty data with
                    // parental controls active and a setting id of 5 leads to getAssetDetails,
                    // while the same data with a setting id of 0 goes straight to
                    // goToDealWithClick with false.
                    override fun onSuccess(assetEntitlementResponse: AssetEntitlementResponse) {
                        // data stays nullable inside let, so isNullOrEmpty handles both a null and
                        // an empty entitlement list.
                        assetEntitlementResponse.data.let { data ->
                            when {
                                data.isNullOrEmpty() -> {
                                    view?.onNotEntitled()
                                }
                                hasParentalControlsActive() && userInfo.parentalControls.setting.id != 0 -> {
                                    getAssetDetails(assetId, clickedObject, listItems)
                                }
                                else -> view?.goToDealWithClick(clickedObject, listItems, false)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        view?.displayLoading(false)
                        view?.onError(ApiUtils.getErrorFromThrowable(e))
                    }
                })
    }

    private fun getAssetDetails(assetId: String?, clickedObject: Contents?, listItems: List<Contents>?) {
        // Passes null and "200" positionally as fixed arguments, along with the clicked item's
        // playlistId, which may be null.
        repository.fetchAssetDetails(appLanguage, "android",
                ApiUtils.getDeviceLayout(), assetId, null, "200", clickedObject?.playlistId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SingleObserver<AssetResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(assetResponse: AssetResponse) {
                        val userParentalControls = userInfo.parentalControls.setting
                        // Takes the first age rating whose countryCode equals the user's
                        // parental-control countryCode, and any later duplicates for that country
                        // are ignored.
                        val matchingRating = assetResponse.data.asset.ageRating.firstOrNull {
                                        it.countryCode == userParentalControls.countryCode
                                    }
                        // assets without a rating for the user's country are treated as restricted
                        val isParentalRestricted = matchingRating == null ||
                                matchingRating.level > userParentalControls.level
                        // A restricted asset opens the PIN popup only if no PIN has been accepted
                        // yet in AppUtils. Otherwise the click proceeds exactly as for an
                        // unrestricted asset.
                        when {
                            isParentalRestricted &&
                                    !AppUtils.hasInsertedParentalPin() -> {
                                view?.displayPinPopup(clickedObject, listItems)
                            }
                            else -> {
                                view?.goToDealWithClick(clickedObject, listItems, false)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        view?.displayLoading(false)
                        view?.onError(ApiUtils.getErrorFromThrowable(e))
                    }
                })
    }

    /**
     * Completes the PIN step that starts from displayPinPopup, and reports the outcome through
     * onPinCheck with the same clickedObject and listItems so the view can resume the click.
     */
    fun checkParentalPin(pin: String?, clickedObject: Contents?, listItems: List<Contents>?) {
        // pin already accepted, no need to call API to check it
        if (AppUtils.hasInsertedParentalPin()) {
            view?.displayLoading(false)
            view?.onPinCheck(true, null, clickedObject, listItems)
            return
        }
        view?.displayLoading(true)
        CrmRepositoryImpl()
                .checkParentalPin(authToken, appLanguage, accountToken, "android", pin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onComplete() {
                        // The flag is set before the view is notified, so any check the view
                        // triggers from onPinCheck already sees the PIN as accepted.
                        AppUtils.setHasInsertedParentalPin(true)
                        view?.displayLoading(false)
                        view?.onPinCheck(true, null, clickedObject, listItems)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        view?.displayLoading(false)
                        // A failed check passes false together with a message derived from the
                        // throwable through getDescriptionOrDefault, and the null-message
                        // parameter is used only on success.
                        view?.onPinCheck(false, ApiUtils.getErrorFromThrowable(e)
                                .getDescriptionOrDefault(), clickedObject, listItems)
                    }
                })
    }

    fun getIsFavourite(assetId: Int?) {
        // A null assetId is sent as -1. The same value is echoed back to updateFavourite, so the
        // view can match the reply to the request.
        val assetIdSafe = assetId ?: -1
        this.crmRepository?.getIsFavourite(authToken, appLanguage, accountToken, "android", assetIdSafe)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<GetIsFavouriteResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(getIsFavouriteResponse: GetIsFavouriteResponse) {
                        // Only the isFavourite flag is forwarded, and errors other than session
                        // expiry are not reported to the view.
                        view?.updateFavourite(assetIdSafe, getIsFavouriteResponse.data.isFavourite)
                    }

                    override fun onError(e: Throwable) {
                        isSessionExpired(e)
                    }
                })
    }

    fun setFavourite(assetId: Int?) {
        val assetIdSafe = assetId ?: -1
        this.crmRepository?.setFavourite(authToken, appLanguage, accountToken, "android", assetIdSafe)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<SuccessResponseWithData> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(successResponseWithData: SuccessResponseWithData) {
                        // isSuccess is passed directly as the new favourite state, so a request
                        // that the server reports as failed marks the item as not favourite.
                        view?.updateFavourite(assetIdSafe, successResponseWithData.successResponse.isSuccess)
                        view?.showToastMessage(successResponseWithData.successResponse.description)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        // reset status
                        view?.setCanUpdateFavourite(true)
                    }
                })
    }

    fun removeFavourite(assetId: Int?) {
        val assetIdSafe = assetId ?: -1
        this.crmRepository?.removeFavourite(authToken, appLanguage, accountToken, "android", assetIdSafe)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<SuccessResponseWithData> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(successResponseWithData: SuccessResponseWithData) {
                        // The negation maps success to not-favourite. For example, isSuccess true
                        // gives false (removed), and isSuccess false leaves the item marked as
                        // favourite.
                        view?.updateFavourite(assetIdSafe, !successResponseWithData.successResponse.isSuccess)
                        view?.showToastMessage(successResponseWithData.successResponse.description)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        // reset status
                        view?.setCanUpdateFavourite(true)
                    }
                })
    }

    fun getTrailer(content: Contents?) {
        // A null content, null streams or an empty stream list all report onVideoInfo(null, null)
        // without a network call.
        if (content?.streams.isNullOrEmpty()) {
            view?.onVideoInfo(null, null)
            return
        }

        // Matches the first stream whose type equals "trailer" ignoring case, so "Trailer" and
        // "TRAILER" also match. If no stream matches, videoId is null.
        val videoId: String? = (content?.streams ?: listOf()).find { it.type.equals("trailer", true) }?.id
        if (videoId == null) {
            view?.onVideoInfo(null, null)
            return
        }
        // content cannot be null at this point, because the streams check above has already
        // returned for null content. Its id is converted to a string for the request.
        repository.fetchVideo(authToken, appLanguage, "android",
                ApiUtils.getDeviceLayout(), content?.id.toString(), videoId, content?.playlistId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SingleObserver<VideoInfoResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(videoInfoResponse: VideoInfoResponse) {
                        view?.onVideoInfo(videoInfoResponse, content)
                    }

                    override fun onError(e: Throwable) {
                        // A fetch failure is reported the same way as having no trailer, with both
                        // arguments null and no session-expiry check.
                        view?.onVideoInfo(null, null)
                    }
                })
    }

    /**
     * super.detach runs first, then the loader is hidden while the view is still attached. Setting
     * view to null afterwards makes every pending callback's view?. call a no-op.
     */
    override fun detach() {
        super.detach()
        view?.displayLoading(false)
        view = null
    }
}
