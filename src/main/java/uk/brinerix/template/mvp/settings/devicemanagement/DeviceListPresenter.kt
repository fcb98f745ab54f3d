/*
 * Fetches the account's device sessions and logs a chosen one out through CrmRepository. Each
 * request runs on the IO scheduler and delivers its result on the Android main thread. Each
 * subscription's Disposable is passed to BasePresenter's addDisposable. Errors that
 * isSessionExpired accepts return early, leaving the loading indicator unchanged and reporting
 * nothing. All other errors stop the indicator and pass an Error mapped by ApiUtils to the view.
 * After detach the view reference is null, so later callbacks do nothing.
 */
package uk.brinerix.template.mvp.settings.devicemanagement

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.AccountSessionsResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository

class DeviceListPresenter(
    private var view: DeviceListView?,
    private val repository: CrmRepository,
) : BasePresenter(true) {


    /**
     * Loads the device list, using the temporary tokens when given
     */
    fun getDeviceList(temporaryAuthToken: String?, temporaryAccountToken: String?) {

        view?.displayLoading(true)

        // Token fallbacks: the temporary auth token, else the stored one; the temporary account
        // token, else the stored one, else an empty string. The platform is sent as "android".
        repository.getDevices(
                temporaryAuthToken ?: userRepository.authToken,
                appLanguage,
                temporaryAccountToken ?: userRepository.accountToken ?: "",
                "android"
        )?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<AccountSessionsResponse> {

                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(accountSessionsResponse: AccountSessionsResponse) {

                        view?.displayLoading(false)
                        // An empty data list calls only displayNoDevices; the view's list is not
                        // cleared here.
                        if (accountSessionsResponse.data.isEmpty()) {
                            view?.displayNoDevices()
                        } else {
                            view?.displayDevices(accountSessionsResponse.data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return

                        view?.displayLoading(false)

                        view?.onError(ApiUtils.getErrorFromThrowable(e))
                    }
                })
    }


    /**
     * Revokes the session named by the device's auth token; the account token falls back to the
     * stored one and, unlike getDeviceList, may stay null. When the request completes, the same
     * device object is passed back to onDeviceLogout.
     */
    fun logout(device: AccountSessionsResponse.Data?, temporaryAccountToken: String?) {
        view?.displayLoading(true)

        repository.logout(
                device?.authToken,
                temporaryAccountToken ?: userRepository.accountToken,
                "android"
        )?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : CompletableObserver {

                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onComplete() {
                        view?.displayLoading(false)
                        view?.onDeviceLogout(device)
                    }

                    override fun onError(e: Throwable) {
                        if (isSessionExpired(e)) return

                        view?.displayLoading(false)

                        view?.onError(ApiUtils.getErrorFromThrowable(e))
                    }

                })
    }

    /**
     * Turns the indicator off before dropping the view, so the view is never left showing a
     * spinner by this presenter.
     */
    override fun detach() {
        super.detach()

        view?.displayLoading(false)
        view = null
    }
}
