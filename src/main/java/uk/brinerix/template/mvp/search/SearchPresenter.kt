/*
 * Searches the catalogue by keyword or with joined filter and type lists, and stores the last
 * request as a lambda so searchAgain can send it again unchanged. Further pages of a result list
 * come from the next-page URL of the previous page. Opening a result follows a fixed order: free
 * content goes straight to the parental check; other content needs a signed-in user, then an
 * entitlement request, then the parental check. That check either opens the result or asks the
 * view for the PIN. checkParentalPin returns the same clicked item and list to the view, so it can
 * carry on with them.
 */
package uk.brinerix.template.mvp.search

import io.reactivex.CompletableObserver
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.PlaylistAssetsResponse
import uk.brinerix.template.models.dto.SearchResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * Searches the catalogue (by keyword, or with asset types and filters), pages the results'
 * lists, and lets a channel found be opened only by a user entitled to it, behind the parental
 * PIN when the profile's controls call for it.
 */
class SearchPresenter(private var view: SearchView?, private val repository: CmsRepository) : BasePresenter(true) {

    /**
     * The last search, repeated by [searchAgain].
     */
    private var lastSearch: (() -> Single<SearchResponse>)? = null

    fun search(query: String) {
        // The keyword search passes null for the fourth argument, and the query goes last.
        runSearch { repository.search(appLanguage, "android", ApiUtils.getDeviceLayout(), null, query) }
    }

    fun advancedSearch(query: String, searchFilters: List<String>, assetTypes: List<String>) {
        // The lists are joined with commas, e.g. ["a","b"] gives "a,b" and an empty list gives "".
        val filtersCsv = searchFilters.joinToString(",")
        val assetTypesCsv = assetTypes.joinToString(",")
        runSearch { repository.advancedSearch(appLanguage, "android", ApiUtils.getDeviceLayout(), query, assetTypesCsv, filtersCsv) }
    }

    fun searchAgain() {
        // Before any search there is nothing stored, so this does nothing.
        lastSearch?.let { runSearch(it) }
    }

    private fun runSearch(request: () -> Single<SearchResponse>) {
        // The request is stored before it runs, so even a failed search can be repeated by
        // searchAgain.
        lastSearch = request
        view?.displayLoading(true)
        request()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<SearchResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: SearchResponse) {
                    view?.displayLoading(false)
                    // There are results only when some block holds content whose playlist has
                    // contents. Blocks whose playlists are all null or empty count as no results.
                    val hasResults = response.screen?.blocks?.any { block ->
                        block?.content?.any { !it?.playlist?.contents.isNullOrEmpty() } == true
                    } == true
                    if (hasResults) view?.displaySearchResults(response) else view?.displayNoResults()
                }

                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    fun loadMoreForPlaylist(widget: BasicWidget?, nextPageUrl: String?) {
        // With no next-page URL no request is made, and the list is reported as complete.
        if (nextPageUrl.isNullOrEmpty()) {
            view?.displayNoMoreAssetsForPlaylist(widget)
            return
        }
        repository.fetchPlaylistPage(appLanguage, "android", ApiUtils.getDeviceLayout(), nextPageUrl)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<PlaylistAssetsResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: PlaylistAssetsResponse) {
                    view?.displayLoading(false)
                    val contents = response.contents?.filterNotNull()
                    // Null items are dropped first, so a page holding only nulls also ends the
                    // list.
                    if (contents.isNullOrEmpty()) {
                        view?.displayNoMoreAssetsForPlaylist(widget)
                    } else {
                        // The next URL may be null. The next call for this widget then stops at
                        // the empty-URL check.
                        view?.displayPlaylistPage(widget, contents, response.pagination?.url?.next)
                    }
                }

                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    // A failed page is shown as the end of the list, with no error message.
                    view?.displayNoMoreAssetsForPlaylist(widget)
                }
            })
    }

    /**
     * A free channel opens; otherwise the user must be signed in and entitled to it.
     */
    fun checkEntitlements(assetId: String, clickedObject: Contents?, listItems: List<Contents>) {
        // Free content skips the sign-in and entitlement checks. A null clicked item is not
        // treated as free.
        if (clickedObject?.isFreeToPlay == true) {
            openBehindParentalPin(clickedObject, listItems)
            return
        }
        // Without a signed-in user, the view gets a sign-in-required error and no request is sent.
        if (!isUserLoggedIn()) {
            view?.onError(Error(loadString(App.getInstance().getString(R.string.login_required_playback_key))))
            return
        }
        view?.displayLoading(true)
        crmRepository.checkAssetEntitlements(authToken, appLanguage, accountToken ?: "", "android", assetId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<AssetEntitlementResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: AssetEntitlementResponse) {
                    view?.displayLoading(false)
                    // An unentitled user gets the localized not-entitled message, and the result
                    // is not opened.
                    if (response.isEntitled) {
                        openBehindParentalPin(clickedObject, listItems)
                    } else {
                        view?.onError(Error(loadString(App.getInstance().getString(R.string.not_entitled))))
                    }
                }

                override fun onError(e: Throwable) {
                    // For an expired session the handler returns and leaves the loading indicator
                    // as it is.
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    /**
     * Opens the result, asking the parental PIN first when none of its age ratings for the
     * profile's country is within the level the profile allows.
     */
    private fun openBehindParentalPin(clickedObject: Contents?, listItems: List<Contents>) {
        val setting = userInfo.parentalControls?.setting
        // Content is blocked only when controls are active, a setting exists, its id is not 0, and
        // no rating matches the setting's country with a level at or below it. For example, with
        // setting GB level 12, ratings [GB 15] block, [GB 12] opens, and no ratings at all (or a
        // null item) block.
        val blocked = hasParentalControlsActive() && setting != null && setting.id != 0 &&
                (clickedObject?.ageRating ?: emptyList()).none { it != null && it.countryCode == setting.countryCode && it.level <= setting.level }
        if (blocked) view?.displayPinPopup(clickedObject, listItems) else view?.goToDealWithClick(clickedObject, listItems)
    }

    fun checkParentalPin(pin: String?, clickedObject: Contents?, listItems: List<Contents>) {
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
                    view?.displayLoading(false)
                    // A correct PIN reports true with no message, along with the same item and
                    // list.
                    view?.onPinCheck(true, null, clickedObject, listItems)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    // A wrong PIN or failed check reports false with the error's description, or
                    // its default wording.
                    view?.onPinCheck(false, ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault(), clickedObject, listItems)
                }
            })
    }

    /**
     * The view is cleared after the base detach.
     */
    override fun detach() {
        super.detach()
        view = null
    }
}
