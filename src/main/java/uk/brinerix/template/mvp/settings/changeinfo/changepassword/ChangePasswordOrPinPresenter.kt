/*
 * Validates a new password or PIN against locally configured rules, then sends the change through
 * the repository and reports the result to the attached view. Each request is a Completable that
 * runs on the IO scheduler and delivers its result on the main thread. Its subscription is handed
 * to the base presenter through addDisposable. The view is nullable and cleared by detach, so
 * every callback uses safe calls and does nothing once detached. Loading is shown before the
 * request and hidden when it completes, or when it fails without an expired session.
 */
package uk.brinerix.template.mvp.settings.changeinfo.changepassword

import io.reactivex.CompletableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.utils.LocalConfigUtils

class ChangePasswordOrPinPresenter(private var view: ChangePasswordOrPinView?, private val repository: CrmRepository) : BasePresenter(true) {

    fun changePassword(oldPassword: String?, newPassword: String) {
        // Only a minimum is enforced: with a minimum of 8, a 7-character password is rejected
        // locally and no request is made.
        if (newPassword.length < LocalConfigUtils.getPasswordMinChars()) {
            view?.onError(Error(loadString(App.instance.applicationContext.getString(R.string.password_too_short_key))))
        } else {
            view?.displayLoading(true)

            // A null old password is sent as an empty string; the safe calls skip subscribing if
            // the repository returns null.
            repository.changePassword(authToken, appLanguage, accountToken.orEmpty(), "android", oldPassword.orEmpty(), newPassword)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {
                        // Registering the subscription lets the base presenter manage its
                        // lifetime.
                        addDisposable(d)
                    }

                    override fun onComplete() {
                        view?.displayLoading(false)
                        view?.onPasswordOrPinChanged()
                    }

                    override fun onError(e: Throwable) {
                        // When isSessionExpired returns true, the handler exits early and neither
                        // hides loading nor reports an error here.
                        if (isSessionExpired(e)) return
                        view?.displayLoading(false)
                        view?.onError(ApiUtils.getErrorFromThrowable(e))
                    }
                })
        }
    }

    override fun detach() {
        super.detach()
        // Loading is hidden before the reference is dropped, because results arriving after detach
        // can no longer reach the view.
        view?.displayLoading(false)
        view = null
    }

    fun changePin(oldPin: String, newPin: String) {
        when {
            // Length must match exactly: with a configured length of 4, both "123" and "12345"
            // fail, and {{size}} in the message becomes 4.
            newPin.length != LocalConfigUtils.getPinLength() -> {
                view?.onError(Error(loadString(App.instance.applicationContext.getString(R.string.pin_length_wrong_key))
                    .replace("{{size}}", LocalConfigUtils.getPinLength().toString())))
            }
            // Reusing the current PIN is rejected locally without a server call; the password path
            // has no such check.
            oldPin == newPin -> {
                view?.onError(Error(loadString(App.instance.applicationContext.getString(R.string.pins_cant_match_key))))
            }
            else -> {
                view?.displayLoading(true)

                repository.changePin(authToken, appLanguage, accountToken.orEmpty(), "android", oldPin, newPin)
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeWith(object : CompletableObserver {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onComplete() {
                            view?.displayLoading(false)
                            view?.onPasswordOrPinChanged()
                        }

                        override fun onError(e: Throwable) {
                            if (isSessionExpired(e)) return
                            view?.displayLoading(false)
                            view?.onError(ApiUtils.getErrorFromThrowable(e))
                        }
                    })
            }
        }
    }
}
