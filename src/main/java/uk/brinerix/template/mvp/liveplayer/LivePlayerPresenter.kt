/*
 * Drives the live TV screen by fetching listings, extra pages, asset details, stream info,
 * entitlements, parental PIN checks and favourites from the CMS and CRM repositories, then passing
 * each result to the attached view. Every request runs on the io scheduler, is observed on the
 * Android main thread, and registers its Disposable through addDisposable. loadEpgContent(true)
 * stores the EPG it receives and then calls loadLiveTv, which shows that EPG together with the
 * on-now data, so those two calls share the epgResponse field. Where a handler calls
 * isSessionExpired and it returns true, the handler stops there. Once detach clears the view, late
 * callbacks' view?. calls do nothing.
 */
package uk.brinerix.template.mvp.liveplayer

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.LiveTvGridAdapter
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.models.dto.SuccessResponseWithData
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.liveplayer.players.LivePlayerView
import uk.brinerix.template.mvp.livetv.LiveTvPlayerFragmentView
import uk.brinerix.template.mvp.livetv.LiveTvUtils
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * crmRepository is assigned in init to a property this class does not declare, so it lives in
 * BasePresenter, and the methods below dereference it with !!.
 */
class LivePlayerPresenter(view: LivePlayerView?, private val cmsRepository: CmsRepository,
                          crmRepository: CrmRepository)
    : BasePresenter(true) {
    /**
     * Receives nearly every callback. It is set in init and cleared by detach, so every use goes
     * through ?. and does nothing once detached.
     */
    private var view: LivePlayerView? = null
    /**
     * Written together with content only in getVideoInfo's onSuccess, so it holds the stream info
     * of the last successful request.
     */
    private var videoInfoResponse: VideoInfoResponse? = null
    private var content: Contents? = null
    /**
     * Set only by the secondary constructor, so it stays null for presenters built with a plain
     * LivePlayerView, and checkParentalPinPlayerFragment then fails at once.
     */
    private var playerFragmentView: LiveTvPlayerFragmentView? = null
    /**
     * Holds the EPG kept by loadEpgContent(true) for the loadLiveTv call that follows.
     * loadEpgContent(false) clears it, so later on-now loads show only on-now data.
     */
    private var epgResponse: EpgResponse? = null

    init {
        this.view = view
        this.crmRepository = crmRepository
    }

    /**
     * Requires the fragment view to also implement LivePlayerView, because the cast throws
     * otherwise. The same object then serves as both view and playerFragmentView.
     */
    constructor(view: LiveTvPlayerFragmentView?, cmsRepository: CmsRepository, crmRepository: CrmRepository) : this(view as LivePlayerView?, cmsRepository, crmRepository) {
        playerFragmentView = view
    }

    /**
     * Shows what is on now, starting from the top of the current hour. The result is combined with
     * epgResponse when a previous loadEpgContent(true) left one there.
     */
    fun loadLiveTv() {
        this.view?.displayLoading(true)
        // Truncates the clock to the hour and converts it to Unix seconds. For example,
        // 14:37:22.500 local time becomes the instant of 14:00:00.000, whose milliseconds are
        // divided by 1000.
        val time = Calendar.getInstance()
        time.set(Calendar.MINUTE, 0)
        time.set(Calendar.SECOND, 0)
        time.set(Calendar.MILLISECOND, 0)
        val timestamp = time.timeInMillis / 1000
        cmsRepository.fetchOnNow(appLanguage, "android", ApiUtils.getDeviceLayout(), timestamp, null, "1", "1000")
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doAfterTerminate {
                    // Runs after either success or error, including the session-expired return, so
                    // the spinner started above is hidden on both outcomes.
                    view?.displayLoading(false)
                }
                ?.subscribe(object : SingleObserver<EpgResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(response: EpgResponse) {

                        val blocks = response.data
                        // Only the playlist of the first content item in the first block is
                        // examined. A null at any link of this chain, or an empty list, counts as
                        // no content.
                        val playlist = blocks?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist
                        val contents = playlist?.contents
                        // An empty response shows the empty state even when an EPG is stored, and
                        // the stored EPG is not shown.
                        if (contents.isNullOrEmpty()) {
                            view?.displayNoContent()
                            return
                        }

                        // A previously loaded EPG is shown together with the on-now data
                        if (epgResponse != null) {
                            view?.displayContent(epgResponse?.data, response.data)
                        } else {
                            view?.displayContent(response.data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        // On a session expiry nothing else is reported from here.
                        if (isSessionExpired(e)) return
                        view?.onError(uk.brinerix.template.models.dto.Error(e.localizedMessage))
                    }
                })
    }

    /**
     * Loads the EPG window that starts 12 hours before the current hour. With true, the EPG is
     * stored and loadLiveTv is chained, so the view gets both listings in one displayContent call.
     * With false, only the EPG is shown and any stored EPG is discarded.
     */
    fun loadEpgContent(loadLiveContent: Boolean) {
        view?.displayLoading(true)
        var time = Calendar.getInstance()
        time.set(Calendar.MINUTE, 0)
        time.set(Calendar.SECOND, 0)
        time.set(Calendar.MILLISECOND, 0)
        // At 14:37 the start becomes 02:00 the same day. At 09:15 it becomes 21:00 the previous
        // day, because add rolls the date.
        time.add(Calendar.HOUR, -12)
        val timestamp = time.timeInMillis / 1000
        cmsRepository.fetchEpg(appLanguage, "android", ApiUtils.getDeviceLayout(), timestamp, null, "1", "10")
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<EpgResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(response: EpgResponse) {
                        // The spinner is hidden here on success, and the chained loadLiveTv turns
                        // it on again.
                        view?.displayLoading(false)
                        val contents = response.data?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist
                                ?.contents
                        if (contents.isNullOrEmpty()) {
                            view?.displayNoContent()
                            return
                        }
                        if (loadLiveContent) {
                            // Must be assigned before loadLiveTv is called, because loadLiveTv's
                            // onSuccess reads this field to choose the two-argument
                            // displayContent.
                            epgResponse = response
                            loadLiveTv()
                        } else {
                            epgResponse = null
                            view?.displayContent(response.data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        view?.displayLoading(false)
                        view?.onError(uk.brinerix.template.models.dto.Error(e.localizedMessage))
                    }
                })
    }

    /**
     * Fetches the page at nextPageUrl and hands it to callback. An exception thrown by the
     * callback is sent to this observer's onError, so it is reported the same way as a failed
     * request.
     */
    fun fetchEpgPage(nextPageUrl: String?, callback: Function<EpgResponse, Void>) {
        cmsRepository.fetchEpgPage(appLanguage, nextPageUrl)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<EpgResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(response: EpgResponse) {
                        try {
                            callback.apply(response)
                        } catch (e: Exception) {
                            this.onError(e)
                        }

                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        // Uses e.message here, while the listing loads use localizedMessage.
                        view?.onError(uk.brinerix.template.models.dto.Error(e.message))
                    }
                })
    }

    /**
     * Pages the live TV grid. page, limit and datetimestamp are read from query keys in
     * nextPageUrl and sent as a new on-now request, rather than requesting the URL itself.
     */
    fun loadMoreItems(liveTvGridAdapter: LiveTvGridAdapter?, nextPageUrl: String?) {
        val page = LiveTvUtils.getStringFromUrl(nextPageUrl, "page=")
        val limit = LiveTvUtils.getStringFromUrl(nextPageUrl, "limit=")
        val timestamp = LiveTvUtils.getLongFromUrl(nextPageUrl, "datetimestamp=")
        cmsRepository.fetchOnNow(appLanguage, "android", ApiUtils.getDeviceLayout(), timestamp, null, page, limit)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<EpgResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)

                    }

                    override fun onSuccess(response: EpgResponse) {
                        val playlist = response.data?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist
                        // An empty or missing page ends silently, and the view gets no signal that
                        // paging has reached its end, unlike loadMoreForPlaylist.
                        if (playlist?.contents == null || playlist.contents!!.isEmpty()) return
                        view?.displayLoadMoreItems(liveTvGridAdapter, response)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        view?.onError(uk.brinerix.template.models.dto.Error(e.localizedMessage))
                    }
                })
    }

    /**
     * Parses nextPageUrl the same way as loadMoreItems, but the result goes to one widget together
     * with the URL of the following page.
     */
    fun loadMoreForPlaylist(widget: BasicWidget?, nextPageUrl: String?) {

        val page = LiveTvUtils.getStringFromUrl(nextPageUrl, "page=")
        val limit = LiveTvUtils.getStringFromUrl(nextPageUrl, "limit=")
        val timestamp = LiveTvUtils.getLongFromUrl(nextPageUrl, "datetimestamp=")
        cmsRepository.fetchOnNow(appLanguage, "android", ApiUtils.getDeviceLayout(), timestamp, null, page, limit)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<EpgResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)

                    }

                    override fun onSuccess(response: EpgResponse) {
                        val playlist = response.data?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist
                        val contents = playlist?.contents

                        if (contents.isNullOrEmpty()) {
                            // Tells the view that this widget's playlist returned no further
                            // items.
                            view?.displayNoMoreAssetsForPlaylist(widget)
                            return
                        }
                        // A missing pagination link becomes an empty string, which is passed on as
                        // the next URL.
                        val nextUrl = playlist?.pagination?.url?.next ?: ""
                        view?.displayPlaylistPage(widget, playlist, nextUrl)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        view?.onError(uk.brinerix.template.models.dto.Error(e.localizedMessage))
                    }
                })
    }

    /**
     * Fetches one asset by id for the caller's callback. As in fetchEpgPage, an exception thrown
     * by the callback is turned into a view error.
     */
    fun getAssetDetails(assetId: String?, callback: Function<AssetResponse, Void>) {
        cmsRepository.fetchAssetDetails(appLanguage, "android", ApiUtils.getDeviceLayout(), assetId, null, null, null)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<AssetResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(response: AssetResponse) {
                        try {
                            callback.apply(response)
                        } catch (e: Exception) {
                            this.onError(e)
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        view?.onError(uk.brinerix.template.models.dto.Error(e.message))
                    }
                })
    }

    /**
     * Requests playback info only for content that has a stream of type "live", sending that
     * stream's id and the content's playlist id. Any other outcome, including null content,
     * reports onVideoInfo(null, null).
     */
    fun getVideoInfo(content: Contents?) {

        if (content?.getStreamFromType("live") != null) {
            view?.displayLoading(true)
            cmsRepository.fetchVideo(authToken, appLanguage, "android", ApiUtils.getDeviceLayout(),
                    content.id.toString() + "", content.getStreamFromType("live")?.id, content.playlistId)
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(object : SingleObserver<VideoInfoResponse> {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onSuccess(response: VideoInfoResponse) {
                            // The fields change only on success, so a failed request leaves the
                            // previous channel and stream info in place.
                            this@LivePlayerPresenter.content = content
                            this@LivePlayerPresenter.videoInfoResponse = response
                            view?.onVideoInfo(response, content)
                        }

                        override fun onError(e: Throwable) {
                            // Any failure, session expiry included, reaches the view as null info
                            // and null content.
                            view?.onVideoInfo(null, null)
                        }
                    })
        } else {
            view?.onVideoInfo(null, null)
        }
    }

    /**
     * Decides playback rights in order. Free-to-play channels pass at once, anonymous users get
     * the sign-in popup, and regular accounts are checked with the CRM. If the user is neither
     * anonymous nor a regular account, the view is not called.
     */
    fun checkEntitlements(channel: Contents?) {

        if (channel != null && channel!!.isFreeToPlay) {
            view?.onEntitlements(true)
        } else if (isAnonymousUser()) {
            view?.showEntitlePopup(PopupUtils.PopupPlaybackType.SIGN_IN, channel)
        } else if (isUserLoggedInWithRegularAccount()) {
            view?.displayLoading(true)
            // A null account token is sent as an empty string, and the channel id is turned into
            // text for the request.
            crmRepository!!.checkAssetEntitlements(authToken, appLanguage, accountToken ?: "", "android",
                    channel?.id.toString() + "")
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeWith(object : SingleObserver<AssetEntitlementResponse> {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onSuccess(response: AssetEntitlementResponse) {
                            // When the user is not entitled, the subscribe popup is shown where
                            // subscriptions are supported, and otherwise a plain refusal is
                            // reported.
                            if (response.isEntitled) {
                                view?.onEntitlements(true)
                            } else if (supportsSubscriptions()) {
                                view?.showEntitlePopup(PopupUtils.PopupPlaybackType.SUBSCRIBE, channel)
                            } else {
                                view?.onEntitlements(false)
                            }
                        }

                        override fun onError(e: Throwable) {
                            if (isSessionExpired(e)) return
                            view?.onError(ApiUtils.getErrorFromThrowable(e))
                        }
                    })
        }
    }

    /**
     * Checks the PIN for the player fragment. positionToPlay is handed back unchanged with the
     * success result.
     */
    fun checkParentalPinPlayerFragment(pin: String?, positionToPlay: Int) {
        if (playerFragmentView == null) {
            // Without a fragment view, from the primary constructor, the check fails at once and
            // the localized generic error text goes to the plain view.
            view?.onPinCheck(false, loadString(App.instance.applicationContext.getString(R.string.error_occurred_key)))
            return
        }
        playerFragmentView?.displayLoading(true)


        crmRepository!!.checkParentalPin(authToken, appLanguage, accountToken ?: "", "android", pin ?: "")
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onComplete() {
                        // Records app-wide that a correct PIN was entered, before the fragment is
                        // told.
                        AppUtils.setHasInsertedParentalPin(true)
                        playerFragmentView?.displayLoading(false)
                        playerFragmentView?.onPinCheckFromPlayerFragment(true, null, positionToPlay)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        playerFragmentView?.displayLoading(false)
                        // Success goes to onPinCheckFromPlayerFragment and failure goes to
                        // onPinCheck, both on the fragment view.
                        playerFragmentView?.onPinCheck(false, ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault())
                    }
                })
    }

    /**
     * Sends the same PIN request as above for the plain view, with a null pin sent as an empty
     * string.
     */
    fun checkParentalPin(pin: String?) {
        view?.displayLoading(true)
        crmRepository!!.checkParentalPin(authToken, appLanguage, accountToken ?: "", "android", pin ?: "")
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onComplete() {
                        AppUtils.setHasInsertedParentalPin(true)
                        view?.displayLoading(false)
                        view?.onPinCheck(true, null)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                        view?.displayLoading(false)
                        view?.onPinCheck(false, ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault())
                    }
                })
    }

    fun getFavourites() {
        // Reads favourites from the account info. Failures are not shown to the user.
        crmRepository!!.getAccountInfo(authToken, accountToken, "android")
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<AccountInfoResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(accountInfoResponse: AccountInfoResponse) {
                        view?.updateFavourites(accountInfoResponse.data.favourites)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                    }
                })
    }

    fun setFavourite(assetId: Int) {
        crmRepository!!.setFavourite(authToken, appLanguage, accountToken ?: "", "android", assetId)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<SuccessResponseWithData> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(response: SuccessResponseWithData) {
                        // The reported favourite state equals the call's success flag, so true
                        // means the asset is now a favourite.
                        view?.updateFavourite(assetId, response.successResponse.isSuccess)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                    }
                })
    }

    fun removeFavourite(assetId: Int) {
        crmRepository!!.removeFavourite(authToken, appLanguage, accountToken ?: "", "android",
                assetId)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<SuccessResponseWithData> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(response: SuccessResponseWithData) {
                        // Negated because this call removes: success reports false (no longer a
                        // favourite) and failure reports true (still one).
                        view?.updateFavourite(assetId, !response.successResponse.isSuccess)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return
                    }
                })
    }

    /**
     * Hides the spinner before dropping the view. playerFragmentView is not cleared here.
     */
    override fun detach() {
        super.detach()
        if (view != null && view != null) {
            view!!.displayLoading(false)
        }
        view = null
    }
}
