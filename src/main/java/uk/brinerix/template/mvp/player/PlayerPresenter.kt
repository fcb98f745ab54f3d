package uk.brinerix.template.mvp.player

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.PlaylistAssetsResponse
import uk.brinerix.template.models.dto.SuccessResponseWithData
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.repositories.CrmRepository

/**
 * The video player's presenter. Playing an item goes: its asset details (and the related videos),
 * then for the full video the entitlement check, which the view answers with
 * the parental check, then the stream, which starts where the user's bookmark left it. A trailer
 * needs no entitlement. A free asset counts as entitled through freeToPlayEntitlement; any asset
 * that the account is not entitled to reaches the view with no entitlement data.
 */
class PlayerPresenter(
    private var view: PlayerView?,
    private val cmsRepository: CmsRepository,
    crmRepository: CrmRepository,
    private val freeToPlayEntitlement: AssetEntitlementResponse.Data
) : BasePresenter(true) {

    enum class VideoType {
        TRAILER,
        FULL
    }

    /**
     * The requests of the item being loaded, dropped when another item is asked for or the screen
     * leaves.
     */
    private val videoRequests = CompositeDisposable()

    /** Whether the view has the related videos' first page. */
    private var relatedShown = false

    init {
        this.crmRepository = crmRepository
    }

    fun getVideo(playerContent: PlayerContent, videoType: VideoType) {
        cancelVideoRequest()
        view?.displayLoadingVideo(playerContent)
        cmsRepository.fetchAssetDetails(appLanguage, "android", ApiUtils.getDeviceLayout(), playerContent.getAssetId(), null, null, playerContent.playlistId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<AssetResponse> {
                override fun onSubscribe(d: Disposable) {
                    videoRequests.add(d)
                }

                override fun onSuccess(assetResponse: AssetResponse) {
                    relatedPlaylist(assetResponse)?.let { related ->
                        // The first page comes with the asset: the view gets it once, and asks for
                        // the pages after it.
                        if (!relatedShown) {
                            relatedShown = true
                            view?.displayRelated(PlaylistAssetsResponse().apply { contents = related.contents }, null)
                        }
                        related.pagination?.url?.next?.let { view?.onRelatedUrl(it) }
                    }
                    if (videoType == VideoType.TRAILER) {
                        view?.onAssetDetailsForTrailer(assetResponse)
                        loadStream(playerContent, assetResponse.dataAsset?.getStreamFromType("trailer")?.id, fromBookmark = false)
                    } else {
                        checkEntitlements(playerContent.getAssetId(), assetResponse, playerContent)
                    }
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayVideoError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    /**
     * The related videos: the playlist of the asset's "related" block (its first page).
     */
    private fun relatedPlaylist(assetResponse: AssetResponse) =
        assetResponse.data?.screen?.blocks
            ?.firstOrNull { it?.type.equals(RELATED_BLOCK_TYPE, ignoreCase = true) }
            ?.content?.firstOrNull()?.playlist

    fun checkEntitlements(assetId: String, assetResponse: AssetResponse?, playerContent: PlayerContent?) {
        when {
            assetResponse?.dataAsset?.isFreeToPlay == true ->
                view?.onCheckEntitlements(AssetEntitlementResponse().apply { data = listOf(freeToPlayEntitlement.apply { isEntitled = true }) },
                    assetResponse, playerContent)
            !isUserLoggedIn() || assetResponse == null ->
                view?.onCheckEntitlements(AssetEntitlementResponse(), assetResponse ?: AssetResponse(), playerContent)
            else -> crmRepository.checkAssetEntitlements(authToken, appLanguage, accountToken ?: "", "android", assetId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<AssetEntitlementResponse> {
                    override fun onSubscribe(d: Disposable) {
                        videoRequests.add(d)
                    }

                    override fun onSuccess(response: AssetEntitlementResponse) {
                        // Only an entitlement the account holds carries data to the view.
                        view?.onCheckEntitlements(if (response.isEntitled) response else AssetEntitlementResponse(),
                            assetResponse, playerContent)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        view?.displayVideoError(ApiUtils.getErrorFromThrowable(e))
                    }
                })
        }
    }

    /**
     * The stream of the item, from the user's bookmark (from the start without one). An item
     * without the stream gets an error without a description.
     */
    fun getVideoInfo(playerContent: PlayerContent, streamId: String?) {
        loadStream(playerContent, streamId, fromBookmark = true)
    }

    private fun loadStream(playerContent: PlayerContent, streamId: String?, fromBookmark: Boolean) {
        val assetId = playerContent.getAssetId()
        if (streamId.isNullOrEmpty()) {
            view?.displayVideoError(Error(""))
            return
        }
        crmRepository.fetchStream(authToken, appLanguage, "android", ApiUtils.getDeviceLayout(), assetId, streamId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<VideoInfoResponse> {
                override fun onSubscribe(d: Disposable) {
                    videoRequests.add(d)
                }

                override fun onSuccess(response: VideoInfoResponse) {
                    val stream = response.data?.stream
                    if (stream == null) {
                        view?.displayVideoError(Error(""))
                        return
                    }
                    view?.displayVideoLoaded()
                    val bookmark = if (fromBookmark) getBookmarkByAssetId(assetId.toIntOrNull() ?: -1, false) else -1L
                    // In seconds, as the view takes it.
                    view?.onVideo(stream, assetId, if (bookmark > 0) bookmark else 0L)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayVideoError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    fun cancelVideoRequest() {
        videoRequests.clear()
    }

    /**
     * The channels on now, whose schedule the live player shows.
     */
    fun getSchedule() {
        val time = Calendar.getInstance().apply {
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        cmsRepository.fetchOnNow(appLanguage, "android", ApiUtils.getDeviceLayout(), time.timeInMillis / 1000, null, "1", "1000")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<EpgResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: EpgResponse) {
                    val channels = response.data?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist?.contents
                    view?.onSchedule(channels?.filterNotNull() ?: emptyList())
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.onScheduleError()
                }
            })
    }

    fun checkParentalPin(pin: String?, assetResponse: AssetResponse?, playerContent: PlayerContent?) {
        crmRepository.checkParentalPin(authToken, appLanguage, accountToken ?: "", "android", pin ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    view?.onPinCheck(true, "", assetResponse, playerContent)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.onPinCheck(false, ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault() ?: "", assetResponse, playerContent)
                }
            })
    }

    /**
     * A page of the related videos; the view gets the next page's address with it.
     */
    fun loadContentRelated(url: String?) {
        if (url.isNullOrEmpty()) {
            view?.displayNoMoreRelated()
            return
        }
        cmsRepository.fetchContentRelated(appLanguage, url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<PlaylistAssetsResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: PlaylistAssetsResponse) {
                    if (response.contents.isNullOrEmpty()) {
                        view?.displayNoMoreRelated()
                    } else {
                        view?.displayRelated(response, response.pagination?.url?.next ?: "")
                    }
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayNoMoreRelated()
                }
            })
    }

    /**
     * The account's favourites, for the related videos' favourite marks.
     */
    fun getFavourites() {
        crmRepository.getAccountInfo(authToken, accountToken, "android")
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleObserver<AccountInfoResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: AccountInfoResponse) {
                    view?.updateFavourites(response.data?.favourites)
                }

                override fun onError(e: Throwable) {
                    isSessionExpired(e)
                }
            })
    }

    /**
     * Adds the asset to the favourites; once the account has it, the view marks it.
     */
    fun setFavourite(assetId: Int) {
        crmRepository.setFavourite(authToken, appLanguage, accountToken ?: "", "android", assetId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<SuccessResponseWithData> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: SuccessResponseWithData) {
                    view?.updateFavourite(assetId, true)
                }

                override fun onError(e: Throwable) {
                    isSessionExpired(e)
                }
            })
    }

    /**
     * Removes the asset from the favourites; once the account has dropped it, the view unmarks it.
     */
    fun removeFavourite(assetId: Int) {
        crmRepository.removeFavourite(authToken, appLanguage, accountToken ?: "", "android", assetId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<SuccessResponseWithData> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: SuccessResponseWithData) {
                    view?.updateFavourite(assetId, false)
                }

                override fun onError(e: Throwable) {
                    isSessionExpired(e)
                }
            })
    }

    /**
     * True when parental controls are off, or set to no restriction.
     */
    fun isParentalProtectionOff(): Boolean =
        !hasParentalControlsActive() || userInfo.parentalControls?.setting?.id == 0

    /**
     * True when content for minimumAge is within the account's parental level.
     */
    fun isUserAuthorized(minimumAge: Int): Boolean {
        val level = userInfo.parentalControls?.setting?.level ?: return isParentalProtectionOff()
        return minimumAge <= level
    }

    override fun detach() {
        cancelVideoRequest()
        super.detach()
        view = null
    }

    companion object {
        private const val RELATED_BLOCK_TYPE = "related"
    }
}
