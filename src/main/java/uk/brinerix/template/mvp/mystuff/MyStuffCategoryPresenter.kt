/*
 * Presents a My Stuff category screen by loading its layout, then loading each widget's next
 * playlist page and merging those pages back into the widgets before handing the layout to the
 * view. loadLayout fetches the layout, collects the next-page URLs and passes them to
 * loadAssetTypeContent. That method zips one request per URL and returns the responses through a
 * callback, which fills the widgets and shows the layout. Every subscription is added through
 * addDisposable, and each asset load first clears the inherited compositeDisposable. The nullable
 * view is dropped on detach, so late results reach no view.
 */
package uk.brinerix.template.mvp.mystuff

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.MyStuffLayoutResponse
import uk.brinerix.template.models.dto.PlaylistAssetsResponse
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.mvp.listing.ListingPresenter
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.utils.ListUtils

class MyStuffCategoryPresenter(
    private val repository: CmsRepository,
    crmRepository: CrmRepository,
    view: MyStuffView
) : ListingPresenter(view, repository, crmRepository) {

    /**
     * Nullable so that detach can clear it; every use goes through ?., so results arriving after
     * detach are ignored.
     */
    var view: MyStuffView?
    private var allowedAssetTypes = ""

    init {
        this.view = view
        // Builds a comma-joined list that keeps a trailing comma, e.g. ["movies","series"] gives
        // "movies,series,"; when the view returns no types, "movies,downloads" is used.
        view.getMyStuffAssetTypes().forEach {
            allowedAssetTypes += "$it,"
        }
        if (allowedAssetTypes == "") {
            allowedAssetTypes = "movies,downloads"
        }
    }

    /**
     * Method to load My Stuff Category layout giving the type passed in parameter
     * @param categoryType Type of Category
     */
    fun loadLayout(categoryType: String) {
        // Loading is hidden either by the error path or by the callback once the widgets are
        // filled.
        view?.displayLoading(true)
        repository.fetchMyStuffCategoryLayout(
            appLanguage,
            "android",
            ApiUtils.getDeviceLayout(),
            allowedAssetTypes,
            categoryType
        )
            ?.subscribeOn(
                Schedulers.io()
            )
            ?.observeOn(
                AndroidSchedulers.mainThread()
            )
            ?.subscribeWith(object : SingleObserver<MyStuffLayoutResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(myStuffLayoutResponse: MyStuffLayoutResponse) {
                    try {
                        // Only the first block is read; a layout with no blocks throws
                        // IndexOutOfBoundsException, which the catch below sends to onError.
                        val widgetList: List<Widgets> = myStuffLayoutResponse.screen.blocks[0].content
                        val callsToPerform: MutableList<String> = ArrayList()
                        for (widgets in widgetList) {
                            // Widgets without a next URL are skipped, so callsToPerform can be
                            // shorter than widgetList; responses are then matched to widgets by
                            // asset type.
                            val next = widgets.playlist?.pagination?.url?.next
                            next?.let { callsToPerform.add(it) }
                        }

                        // When no widget has a next URL, the callback runs at once with an empty
                        // list and the layout is shown unchanged.
                        this@MyStuffCategoryPresenter.loadAssetTypeContent(callsToPerform, false) { myStuffAssetsResponseList ->
                            for (ma in myStuffAssetsResponseList) {
                                for (i in widgetList.indices) {
                                    // With exactly one call and one widget, the response is
                                    // assigned without a type check; otherwise a response goes to
                                    // the first widget whose first asset type equals its first
                                    // item's type, ignoring case, e.g. "MOVIE" matches ["movie"].
                                    if (callsToPerform.size == 1 && widgetList.size == 1) {
                                        widgetList[i].playlist?.contents = ma.contents
                                        widgetList[i].playlist?.pagination = ma.pagination
                                    } else {
                                        val myStuffAssetType =
                                            widgetList[i].playlist?.assetType?.firstOrNull()
                                        var assetType: String? = null
                                        // A response with null or empty contents has no type, so
                                        // in the multi-widget case it fills no widget.
                                        if (ma.contents != null && ma.contents!!.isNotEmpty()) {
                                            assetType = ma.contents!![0].type
                                        }
                                        if (myStuffAssetType != null
                                            && myStuffAssetType.equals(
                                                assetType,
                                                ignoreCase = true
                                            )
                                        ) {
                                            widgetList[i].playlist?.contents = ma.contents
                                            widgetList[i].playlist?.pagination = ma.pagination
                                            break
                                        }
                                    }
                                }
                            }

                            myStuffLayoutResponse.screen.blocks[0].content = widgetList
                            view?.displayLoading(false)
                            view?.onLayout(myStuffLayoutResponse)
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        // Inside the anonymous observer, this is the observer, so the error passes
                        // through its own session-expiry check.
                        this.onError(e)
                    } catch (e: NullPointerException) {
                        this.onError(e)
                    }
                }

                override fun onError(e: Throwable) {
                    // When the session is expired, this handler does nothing further and leaves
                    // the loading indicator as it is.
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }

            })
    }

    // Fetch one content
    fun loadAssetTypeContent(
        callToPerform: String,
        loadMoreAssets: Boolean,
        callback: (List<PlaylistAssetsResponse>) -> Unit
    ) {
        loadAssetTypeContent(listOf(callToPerform), loadMoreAssets, callback)
    }

    // Fetch one or more content
    fun loadAssetTypeContent(
        callsToPerform: List<String>,
        loadMoreAssets: Boolean,
        callback: (List<PlaylistAssetsResponse>) -> Unit
    ) {
        // Only the first URL is checked for the placeholder; without a logged-in user the view is
        // asked to log in and the callback never runs.
        if (callsToPerform.isNotEmpty() && callsToPerform[0].contains("{profile_token}") &&
            !isUserLoggedIn()) {
            this.view?.onLoginRequired()
            return
        }
        // Zipping no calls would only signal an error, so an empty list hands back no responses.
        if (callsToPerform.isEmpty()) return callback(emptyList())
        this.view?.displayLoading(true, showBackground = loadMoreAssets)
        compositeDisposable?.clear() // Lors d'un chargement de nouveaux assets, on clear nos call en cours
        // Each URL has {profile_token} replaced by the account token; a null entry falls back to
        // the account token itself.
        val singles = ListUtils.map(callsToPerform) { call ->
            repository.fetchMyStuffCategoryAssets(
                authToken,
                appLanguage,
                call?.replace("{profile_token}", accountToken.toString()) ?: accountToken
            )
        }
        // The responses come back in the order of callsToPerform, and if any request fails the
        // whole zip fails.
        Single.zip(singles) { args ->
            ListUtils.map(args.toList()) { item -> item as PlaylistAssetsResponse }
        }.subscribeOn(
            Schedulers.io()
        )
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .subscribe(object : SingleObserver<List<PlaylistAssetsResponse>> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(myStuffAssetsResponseList: List<PlaylistAssetsResponse>) {
                    try {
                        // Only load-more hides the indicator here; an initial load leaves that to
                        // its callback.
                        if (loadMoreAssets) {
                            this@MyStuffCategoryPresenter.view?.displayLoading(
                                false,
                                showBackground = loadMoreAssets
                            )
                        }
                        callback(myStuffAssetsResponseList.filterNotNull())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        onError(e)
                    }
                }

                // Unlike the layout's error handler, this one shows an empty state instead of an
                // error message.
                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.displayNoAssets()
                }

            })
    }

    fun cancelRequest() {
        // Disposes every pending request registered through addDisposable.
        compositeDisposable?.clear()
    }

    override fun detach() {
        // The parent detaches first, then the view is nulled so pending callbacks skip it.
        super.detach()
        this.view = null
    }
}
