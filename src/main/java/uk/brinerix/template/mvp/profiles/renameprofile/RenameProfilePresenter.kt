/*
 * Sends a profile rename to CrmRepository as a Completable and relays the outcome to
 * RenameProfileView. changeProfileName shows loading, runs the request on the IO scheduler and
 * observes on the main thread, then hides loading before calling onProfileChanged or onError. The
 * view reference is nulled on detach, so results that arrive later reach no screen.
 */
package uk.brinerix.template.mvp.profiles.renameprofile

import io.reactivex.CompletableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.RequestBody
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository

class RenameProfilePresenter : BasePresenter {
    private var view: RenameProfileView?
    private val repository: CrmRepository

    constructor(view: RenameProfileView?, repository: CrmRepository) : super(true) {
        this.view = view
        this.repository = repository
    }

    fun changeProfileName(profileId: Int?, profileName: RequestBody?, email: RequestBody?) {
        // A null id is sent as -1.
        val profileId = profileId ?: -1

        if (view != null) view!!.displayLoading(true)

        // A null account token is sent as an empty string.
        repository
                .renameProfile(authToken, appLanguage, accountToken.orEmpty(), "android", profileId, profileName, email)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {
                        // The subscription is handed to the base presenter so it is tracked with
                        // its other disposables.
                        addDisposable(d)
                    }

                    override fun onComplete() {
                        if (view != null) view!!.displayLoading(false)
                        if (view != null) view!!.onProfileChanged()
                    }

                    override fun onError(e: Throwable) {
                        // On an expired session the method returns without touching the view, so
                        // the loading dialog is left as it was.
                        if (isSessionExpired(e)) return

                        if (view != null) view!!.displayLoading(false)
                        if (view != null) view!!.onError(ApiUtils.getErrorFromThrowable(e))
                    }
                })
    }

    override fun detach() {
        super.detach()
        // With view null, every callback above skips its view calls.
        view = null
    }
}
