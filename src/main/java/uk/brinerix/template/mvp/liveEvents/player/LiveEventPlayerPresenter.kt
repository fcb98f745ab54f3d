/*
 * Loads a live event's video info, current status and asset details from CmsRepositoryImpl for a
 * player screen. Each request runs on the io scheduler, delivers its result on the main thread and
 * registers its Disposable with the base presenter. It then reports to the view only if one is
 * still attached. The video-info and details requests show a loading indicator for their duration,
 * while the status request does not. Calling detach runs the base teardown and then drops the
 * view, so any later result finds no view and is ignored.
 */
package uk.brinerix.template.mvp.liveEvents.player

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.LiveEventStatusResponse
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepositoryImpl

class LiveEventPlayerPresenter(var view: LiveEventPlayerView?) :
    BasePresenter(true) {
    private val cmsRepository: CmsRepositoryImpl

    init {
        cmsRepository = CmsRepositoryImpl()
    }

    /**
     * Shows the loader first; both success and error hide it before passing on the response or the
     * mapped error.
     */
    fun getVideoInfo(assetId: String, videoId: String, playlistId: String) {
        view?.displayLoading(true)
        cmsRepository.fetchVideo(
            authToken,
            appLanguage, "android", ApiUtils.getDeviceLayout(), assetId, videoId, playlistId
        )?.subscribeOn(Schedulers.io())?.observeOn(
            AndroidSchedulers.mainThread()
        )?.subscribe(object : SingleObserver<VideoInfoResponse> {
            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
            }

            override fun onSuccess(response: VideoInfoResponse) {
                view?.displayLoading(false)
                view?.onVideoInfo(response)
            }

            override fun onError(e: Throwable) {
                view?.displayLoading(false)
                view?.onError(ApiUtils.getErrorFromThrowable(e))
            }
        })
    }

    fun getEventStatus(assetId: String) {
        cmsRepository.getLiveEventStatus(appLanguage, "android", assetId)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(
                AndroidSchedulers.mainThread()
            )?.subscribe(object : SingleObserver<LiveEventStatusResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: LiveEventStatusResponse) {
                    // Only the eventStatus string is passed on, and the view may receive it as
                    // null.
                    view?.onStatusUpdated(response.data.eventStatus)
                }

                override fun onError(e: Throwable) {
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    fun getAssetDetails(assetId: String, eventStatus: String, playlistId: String?) {
        view?.displayLoading(true)
        cmsRepository.fetchLiveEventsDetails(
            appLanguage,
            assetId,
            eventStatus,
            playlistId
        )?.subscribeOn(Schedulers.io())
            ?.observeOn(
                AndroidSchedulers.mainThread()
            )?.subscribe(object : SingleObserver<AssetResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(assetResponse: AssetResponse) {
                    view?.displayLoading(false)
                    view?.onFetchAssetDetails(assetResponse)
                }

                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    // Errors that isSessionExpired accepts stop here after the loader is hidden,
                    // so the view gets no onError for them.
                    if (isSessionExpired(e)) return
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    /**
     * The view is cleared after the base teardown; because every callback calls it through view?,
     * results arriving later reach no screen.
     */
    override fun detach() {
        super.detach()
        view = null
    }
}
