/*
 * Loads an auto-play menu option and its video info through CmsRepository on an IO thread and
 * hands the results to the attached AutoPlayView on the main thread. Each subscription's
 * Disposable goes to addDisposable on the base presenter. Every view call uses a safe call, so
 * once detach clears the view, late results do nothing. Content errors caused by an expired
 * session are dropped without touching the view. Video info failures reach the view as an empty
 * response, not as an error.
 */
package uk.brinerix.template.mvp.autoPlay

import android.os.Handler
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.MenuOptionResponse
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.repositories.CrmRepository

class AutoPlayPresenter(
    var view: AutoPlayView?, private val repository: CmsRepository, crmRepository: CrmRepository
) : BasePresenter(true) {

    init {
        // The constructor parameter is not a property, so it is stored in the base presenter's
        // crmRepository field.
        this.crmRepository = crmRepository
    }

    fun loadAutoPlayContent(menuId: Int, optionId: Int) {
        view?.displayLoading(true)
        // All calls in this chain are safe calls, so a null Single from fetchMenuOption means no
        // request and no callback.
        repository.fetchMenuOption(appLanguage, "android", ApiUtils.getDeviceLayout(), menuId, optionId)
            ?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : SingleObserver<MenuOptionResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: MenuOptionResponse) {
                    val isVerticalSingleBlockConfigLayout =
                        response.isVerticalSingleBlockConfigLayout
                    // Content is shown only for an auto-play option with at least one block. An
                    // auto-play option with zero blocks takes the else branch and gets null
                    // blocks. This branch does not hide loading itself.
                    if (response.data.menuOption.isAutoPlayOption && response.data.screen.blocks.size > 0) {
                        view?.displayContent(isVerticalSingleBlockConfigLayout, response.data.screen.blocks)
                    } else {
                        view?.displayLoading(false)
                        view?.displayContent(isVerticalSingleBlockConfigLayout, null)
                    }
                }

                override fun onError(e: Throwable) {
                    // When the session has expired, the method returns early: loading is not
                    // hidden and no error is shown.
                    if (isSessionExpired(e)) {
                        return
                    }

                    view?.displayLoading(false)
                    view?.onError(Error(e.localizedMessage))
                }
            })
    }

    fun getVideoInfo(content: Contents) {
        view?.displayLoading(true)

        // The request's start time, used by onError to decide whether to delay the empty result.
        val videoTimestamp = System.currentTimeMillis()

        // A live stream id is sent only if the content has a stream of type "live"; otherwise it
        // is null.
        repository.fetchVideo(
            authToken,
            appLanguage,
            "android",
            ApiUtils.getDeviceLayout(),
            content.id.toString(),
            content.getStreamFromType("live")?.id,
            content.playlistId
        )?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleObserver<VideoInfoResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: VideoInfoResponse) {
                    view?.onVideoInfo(response)
                }

                override fun onError(e: Throwable) {
                    // Any failure is delivered through onVideoInfo as an empty VideoInfoResponse
                    // rather than through onError.
                    val showEmptyVideoInfo = Runnable {
                        view?.onVideoInfo(VideoInfoResponse())
                    }

                    // If the request failed within 5 seconds, deliver the empty info after a 5 second delay
                    val playerClear = System.currentTimeMillis() - videoTimestamp < 5000L
                    if (playerClear) {
                        // The delay is a full 5000 ms, not the remainder. For example, a failure
                        // after 1200 ms posts the empty info 5000 ms later. The Runnable reads
                        // view when it runs, so a presenter detached by then delivers nothing.
                        Handler().postDelayed(showEmptyVideoInfo, 5000L)
                    } else {
                        showEmptyVideoInfo.run()
                    }
                }
            })
    }

    /**
     * The base detach runs first. Loading is hidden while the view is still set, and only then is
     * the view dropped.
     */
    override fun detach() {
        super.detach()
        view?.displayLoading(false)
        view = null
    }
}
