/*
 * Logs the user out of the CRM backend for the biometric authentication screen and tells its view
 * when done. logout shows a loading state, runs the repository call on the IO scheduler, and
 * delivers the result on the main thread. It then hands off to the base presenter's logout, whose
 * completion callback hides loading and reports success. Any error other than an expired session
 * takes the same path as success. detach drops the view, so callbacks that arrive later do
 * nothing.
 */
package uk.brinerix.template.mvp.biometricAuthentication

import io.reactivex.CompletableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.videoFeatures.AppVideoFeaturesView

class BiometricAuthenticationPresenter(
    private val repository: CrmRepository,
    private var view: BiometricAuthenticationView?
): BasePresenter(true) {

    override fun logout(videoFeaturesView: AppVideoFeaturesView?, onFinish: Runnable?) {
        view?.displayLoading(true)
        repository.logout(
            authToken = userRepository.authToken,
            sessionId = userRepository.accountToken,
            deviceName = "android"
        )?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object: CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    // Hands the subscription to the base presenter's addDisposable, tying it to
                    // that presenter's disposable handling.
                    addDisposable(d)
                }

                override fun onComplete() {
                    super@BiometricAuthenticationPresenter.logout(null, {
                        view?.displayLoading(false)
                        view?.displayLogoutSuccess()
                    })
                }

                override fun onError(e: Throwable) {
                    // An expired session stops here, leaving the loading state and the view
                    // untouched.
                    if (isSessionExpired(e)) return
                    super@BiometricAuthenticationPresenter.logout(null, {
                        view?.displayLoading(false)
                        view?.displayLogoutSuccess()
                    })
                }
            })
    }

    public override fun detach() {
        super.detach()
        // Must run before the view is cleared, since afterwards this call would do nothing.
        view?.displayLoading(false)
        view = null
    }
}
