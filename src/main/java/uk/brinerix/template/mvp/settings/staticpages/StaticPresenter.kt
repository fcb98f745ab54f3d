/*
 * Fetches one static page's content for a StaticView from CmsRepository. The work runs on the io
 * scheduler and results come back on the main thread. Each outcome first hides the loading
 * indicator the request turned on. The subscription is registered via addDisposable, and detach
 * clears the view, so later callbacks hit null-safe calls and do nothing.
 */
package uk.brinerix.template.mvp.settings.staticpages

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.StaticResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository

class StaticPresenter(
    private var view: StaticView?, private val repository: CmsRepository
) :
    BasePresenter(true) {

    fun getStaticText(staticItem: SettingsItem) {
        view?.displayLoading(true)

        // The page is looked up by the item's friendlyUrl with a fixed platform string. If
        // fetchStatic returns null, the safe-call chain subscribes to nothing.
        repository.fetchStatic(appLanguage, staticItem.friendlyUrl, "android")
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : SingleObserver<StaticResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(staticResponse: StaticResponse) {
                    view?.displayLoading(false)
                    view?.onStatic(staticResponse)
                }

                override fun onError(e: Throwable) {
                    // When isSessionExpired is true, this returns before hiding the loading
                    // indicator or reporting an error to the view.
                    if (isSessionExpired(e)) return

                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    override fun detach() {
        super.detach()
        // After this, any result still in flight reaches only null-safe calls and never touches
        // the old view.
        view = null
    }
}
