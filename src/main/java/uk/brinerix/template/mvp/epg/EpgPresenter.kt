/*
 * Each method sends one repository request on the io scheduler, delivers its answer on the main
 * thread and hands the subscription to the base presenter's disposables. When isSessionExpired
 * returns true for an error, no view method is called; every other error still reaches the view,
 * so the screen is not left waiting. Results go to whatever view is held, and after detach clears
 * it they are dropped.
 */
package uk.brinerix.template.mvp.epg

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import se.melravel.tvepg.model.Content
import se.melravel.tvepg.model.ScheduleData
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetListResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.SuccessResponseWithData
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.utils.PopupUtils

/**
 * The TV guide's presenter: the user's favourite channels (added and removed), whether a channel
 * may be played (a free channel, or a regular sign-in entitled to it), the parental PIN, and the
 * live stream of a channel.
 */
class EpgPresenter(private var view: EpgView?, private val cmsRepository: CmsRepository) : BasePresenter(true) {

    /**
     * The favourite channels; none for a user who is not signed in.
     */
    fun loadFavourites() {
        // Null marks a user who is not signed in; that user gets the empty list at once, with no
        // request.
        val request = if (isUserLoggedIn()) {
            crmRepository.getFavourites(authToken, appLanguage, accountToken ?: "", CHANNELS, "", 0L, "1", FAVOURITES_LIMIT)
        } else null
        if (request == null) {
            view?.onFavouritesReceived(emptyList())
            return
        }
        request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<AssetListResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: AssetListResponse) {
                    // Null entries are dropped, and a response without data gives an empty list.
                    view?.onFavouritesReceived(response.data?.filterNotNull() ?: emptyList())
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    // A failed fetch looks to the view the same as having no favourites.
                    view?.onFavouritesReceived(emptyList())
                }
            })
    }

    fun setFavourite(assetId: Long) = updateFavourite(assetId, true)

    fun removeFavourite(assetId: Long) = updateFavourite(assetId, false)

    private fun updateFavourite(assetId: Long, add: Boolean) {
        // The Long id is narrowed to Int for the request; an id beyond the Int range wraps to
        // another value.
        val request = if (add) crmRepository.setFavourite(authToken, appLanguage, accountToken ?: "", "android", assetId.toInt())
        else crmRepository.removeFavourite(authToken, appLanguage, accountToken ?: "", "android", assetId.toInt())
        request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<SuccessResponseWithData> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: SuccessResponseWithData) {
                    // The new state is reported with the server's success description as the
                    // message.
                    view?.updateFavourite(assetId, add, response.successResponse?.description)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    // Reports the state before the change, so a failed removal tells the view the
                    // channel is still a favourite, along with the error text.
                    view?.updateFavourite(assetId, !add, ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault())
                }
            })
    }

    /**
     * A free channel may be played; an anonymous user is asked to sign in; a regular sign-in gets
     * its entitlement; anyone else is not entitled.
     */
    fun checkEntitlements(channel: Content, scheduleData: ScheduleData?, goToPlayer: Boolean) {
        // Order matters: the free check comes first, so even an anonymous user may play a free
        // channel, and only after it is a sign-in asked for.
        when {
            Contents.createContents(channel).isFreeToPlay -> view?.onEntitlementsResponse(true, channel, scheduleData, goToPlayer)
            isAnonymousUser() -> view?.showEntitlePopup(PopupUtils.PopupPlaybackType.SIGN_IN)
            // A user signed in, but not with a regular account, is refused without a request.
            !isUserLoggedInWithRegularAccount() -> view?.onEntitlementsResponse(false, channel, scheduleData, goToPlayer)
            else -> {
                view?.displayLoading(true)
                crmRepository.checkAssetEntitlements(authToken, appLanguage, accountToken ?: "", "android", channel.id.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<AssetEntitlementResponse> {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onSuccess(response: AssetEntitlementResponse) {
                            view?.onEntitlementsResponse(response.isEntitled, channel, scheduleData, goToPlayer)
                        }

                        override fun onError(e: Throwable) {
                            if (isSessionExpired(e)) return
                            view?.displayLoading(false)
                            view?.onError(ApiUtils.getErrorFromThrowable(e))
                        }
                    })
            }
        }
    }

    fun checkParentalPin(pin: String?, channel: Content?, scheduleData: ScheduleData?, goToPlayer: Boolean) {
        view?.displayLoading(true)
        // A null PIN is sent as an empty one.
        crmRepository.checkParentalPin(authToken, appLanguage, accountToken ?: "", "android", pin ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                // A completed check means the PIN was accepted, so no message is passed.
                override fun onComplete() {
                    view?.displayLoading(false)
                    view?.onPinCheck(true, null, channel, scheduleData, goToPlayer)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.onPinCheck(false, ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault(), channel, scheduleData, goToPlayer)
                }
            })
    }

    /**
     * The stream of the channel's first stream (its live stream).
     */
    fun getVideoInfo(content: Contents) {
        // The first stream's id, null when the channel has none, picks the stream, and
        // content.playlistId goes with it.
        cmsRepository.fetchVideo(authToken, appLanguage, "android", ApiUtils.getDeviceLayout(),
            content.id.toString(), content.streams?.firstOrNull()?.id, content.playlistId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<VideoInfoResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: VideoInfoResponse) {
                    view?.onVideoInfo(response, content)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    // Null tells the view the stream could not be had; content is passed either
                    // way, so the view knows which channel failed.
                    view?.onVideoInfo(null, content)
                }
            })
    }

    override fun detach() {
        super.detach()
        // Cleared after the base detach, so that late answers find no view.
        view = null
    }

    companion object {
        private const val CHANNELS = "channels"
        /**
         * Up to 1000 favourites come back in the one request; more are not fetched.
         */
        private const val FAVOURITES_LIMIT = "1000"
    }
}
