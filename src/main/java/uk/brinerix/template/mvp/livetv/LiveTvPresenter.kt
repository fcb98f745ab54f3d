/*
 * Fetches the on-now and guide lists from cmsRepository, and entitlement and PIN checks from
 * crmRepository, each as an Rx call run on the io scheduler and answered on the main thread. Every
 * subscription goes to addDisposable, and a session-expired error returns before reaching the
 * view. loadEpgContent can chain into loadLiveTvContent so the view gets the guide and the on-now
 * list in one call. detach hides loading and clears view, after which late answers are dropped.
 */
package uk.brinerix.template.mvp.livetv

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.concurrent.TimeUnit
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * The live TV channels on now, and what playing one of them takes: the entitlement check, the
 * parental PIN and the channel's live stream. The view may be set later (or changed) through
 * [view]; without one the results are dropped.
 */
class LiveTvPresenter(var view: LiveTvView?, private val cmsRepository: CmsRepository) : BasePresenter(true) {

    /**
     * The channels on now, from the start of the current hour. With the TV guide given, the view
     * gets both together.
     */
    fun loadLiveTvContent(epgData: EpgResponse.Data? = null) {
        // Loading is hidden by doAfterTerminate, so it goes off on success and on any error,
        // session expiry included.
        view?.displayLoading(true)
        // Fetches the first page, with a limit of 1000, from the start of the current hour.
        cmsRepository.fetchOnNow(appLanguage, "android", ApiUtils.getDeviceLayout(), currentHourTimestamp(), null, "1", "1000")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { view?.displayLoading(false) }
            .subscribe(object : SingleObserver<EpgResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: EpgResponse) {
                    // Only the first block's first content is checked; if its playlist is missing
                    // or empty the view gets displayNoContent.
                    val contents = response.data?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist?.contents
                    if (contents.isNullOrEmpty()) {
                        view?.displayNoContent()
                    } else if (epgData != null) {
                        // The guide passed by loadEpgContent is delivered together with the on-now
                        // data.
                        view?.displayContent(epgData, response.data)
                    } else {
                        view?.displayContent(response.data)
                    }
                }

                override fun onError(e: Throwable) {
                    // A session-expired error shows no message.
                    if (isSessionExpired(e)) return
                    view?.onError(Error(e.localizedMessage))
                }
            })
    }

    /**
     * The TV guide from twelve hours before the current hour. With loadLiveContent, the channels on
     * now are loaded next and the view gets both; without it, the guide alone.
     */
    fun loadEpgContent(loadLiveContent: Boolean) {
        view?.displayLoading(true)
        // Twelve hours back in seconds; at 14:37 the request starts at 02:00 the same day, limit
        // 10.
        val timestamp = currentHourTimestamp() - TimeUnit.HOURS.toSeconds(12)
        cmsRepository.fetchEpg(appLanguage, "android", ApiUtils.getDeviceLayout(), timestamp, null, "1", "10")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<EpgResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: EpgResponse) {
                    // Loading is hidden here even when the on-now request follows, which turns it
                    // on again.
                    view?.displayLoading(false)
                    val contents = response.data?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist?.contents
                    when {
                        contents.isNullOrEmpty() -> view?.displayNoContent()
                        // The on-now request is made only when the guide has content.
                        loadLiveContent -> loadLiveTvContent(response.data)
                        else -> view?.displayContent(response.data)
                    }
                }

                override fun onError(e: Throwable) {
                    // A session-expired error returns before loading is hidden or a message shown.
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.onError(Error(e.localizedMessage))
                }
            })
    }

    /**
     * The next page of the channels on now, for the widget that shows them.
     */
    fun loadMoreForPlaylist(widget: BasicWidget?, nextPageUrl: String?) {
        // Page, limit and start time all come from the next-page URL, read by LiveTvUtils with
        // these query keys.
        val page = LiveTvUtils.getStringFromUrl(nextPageUrl, "page=")
        val limit = LiveTvUtils.getStringFromUrl(nextPageUrl, "limit=")
        val timestamp = LiveTvUtils.getLongFromUrl(nextPageUrl, "datetimestamp=")
        cmsRepository.fetchOnNow(appLanguage, "android", ApiUtils.getDeviceLayout(), timestamp, null, page, limit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<EpgResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: EpgResponse) {
                    val playlist = response.data?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist
                    // An empty page tells the widget there is no more.
                    if (playlist?.contents.isNullOrEmpty()) {
                        view?.displayNoMoreAssetsForPlaylist(widget)
                        return
                    }
                    // With no next URL the view gets an empty string.
                    view?.displayPlaylistPage(widget, playlist, playlist?.pagination?.url?.next ?: "")
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.onError(Error(e.localizedMessage))
                }
            })
    }

    /**
     * A free channel may be played. An anonymous user is asked to sign in; a regular user gets
     * the account's entitlement, or the subscribe offer when the app sells subscriptions; a user
     * who is not signed in is not entitled.
     */
    fun checkEntitlements(channel: Contents?) {
        // The order decides: a free channel is allowed before any account check, and anonymous
        // users get the sign-in offer before the regular-account test.
        when {
            channel?.isFreeToPlay == true -> view?.onEntitlements(true)
            isAnonymousUser() -> view?.showEntitlePopup(PopupUtils.PopupPlaybackType.SIGN_IN, channel)
            !isUserLoggedInWithRegularAccount() -> view?.onEntitlements(false)
            else -> {
                view?.displayLoading(true)
                // A null channel sends "null" as its id, since toString is called on the nullable
                // id.
                crmRepository.checkAssetEntitlements(authToken, appLanguage, accountToken ?: "", "android", channel?.id.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<AssetEntitlementResponse> {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onSuccess(response: AssetEntitlementResponse) {
                            view?.displayLoading(false)
                            when {
                                response.isEntitled -> view?.onEntitlements(true)
                                // The subscribe offer replaces a plain refusal only when the app
                                // supports subscriptions.
                                supportsSubscriptions() -> view?.showEntitlePopup(PopupUtils.PopupPlaybackType.SUBSCRIBE, channel)
                                else -> view?.onEntitlements(false)
                            }
                        }

                        override fun onError(e: Throwable) {
                            // Loading is hidden before the session check, so it goes off for every
                            // error.
                            view?.displayLoading(false)
                            if (isSessionExpired(e)) return
                            view?.onError(ApiUtils.getErrorFromThrowable(e))
                        }
                    })
            }
        }
    }

    fun checkParentalPin(pin: String?) {
        view?.displayLoading(true)
        // A null PIN is sent as an empty string.
        crmRepository.checkParentalPin(authToken, appLanguage, accountToken ?: "", "android", pin ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    // A correct PIN is recorded in AppUtils before the view is told.
                    AppUtils.setHasInsertedParentalPin(true)
                    view?.displayLoading(false)
                    view?.onPinCheck(true, null)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    // The view gets the error's description, or the default one.
                    view?.onPinCheck(false, ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault())
                }
            })
    }

    /**
     * The channel's live stream: the same as getVideoInfoAndResumeFromLastPlayedPosition.
     */
    fun getVideoInfo(channel: Contents?) = getVideoInfoAndResumeFromLastPlayedPosition(channel)

    /**
     * The channel's live stream, for the view to play from where the channel is now. A channel
     * without a live stream, or a failed request, gives null video info for the channel.
     */
    fun getVideoInfoAndResumeFromLastPlayedPosition(channel: Contents?) {
        // Only a stream of type "live" is fetched; without one the view gets null info at once and
        // no request is made.
        val stream = channel?.getStreamFromType("live")
        if (stream == null) {
            view?.onVideoInfo(null, channel)
            return
        }
        view?.displayLoading(true)
        cmsRepository.fetchVideo(authToken, appLanguage, "android", ApiUtils.getDeviceLayout(), channel.id.toString(), stream.id, channel.playlistId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<VideoInfoResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: VideoInfoResponse) {
                    view?.displayLoading(false)
                    view?.onVideoInfo(response, channel)
                }

                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    if (isSessionExpired(e)) return
                    // A failed request gives null video info, except session expiry, which gives
                    // nothing.
                    view?.onVideoInfo(null, channel)
                }
            })
    }

    /**
     * Truncates now to the whole hour in the device's time zone and returns epoch seconds, so
     * 14:37:12.500 becomes 14:00:00.000.
     */
    private fun currentHourTimestamp(): Long {
        val time = Calendar.getInstance()
        time.set(Calendar.MINUTE, 0)
        time.set(Calendar.SECOND, 0)
        time.set(Calendar.MILLISECOND, 0)
        return time.timeInMillis / 1000
    }

    public override fun detach() {
        super.detach()
        // Loading is hidden before the view is cleared; answers arriving later find no view.
        view?.displayLoading(false)
        view = null
    }
}
