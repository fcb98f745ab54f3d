package uk.brinerix.template.mvp.login

import com.google.gson.JsonObject
import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.hasAPaidSubscription
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.DataEnvelope
import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.models.dto.ProfileSubscriptionsResponse
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.utils.login.LoginProvider

/**
 * Signs the user in (with any login provider, or anonymously) and recovers passwords. A sign-in
 * with no free device slot is not kept: the view gets the session's tokens to free a device, then
 * signs in again. A kept sign-in stores the session and the account, applies the account's
 * language (the view reloads the settings in it) and reports whether a paid subscription is
 * active.
 */
open class LoginPresenter(var view: LoginView?, crmRepository: CrmRepository) : BasePresenter(true) {

    init {
        this.crmRepository = crmRepository
    }

    /** Signs in through the provider; with none (a social sign-in not made yet) nothing happens. */
    fun login(loginProvider: LoginProvider?) {
        loginProvider ?: return
        view?.displayLoading(true)
        loginProvider.performLogin(crmRepository, object : SingleObserver<LoginSuccessResponse> {
            override fun onSubscribe(d: Disposable) {
                addDisposable(d)
            }

            override fun onSuccess(response: LoginSuccessResponse) {
                response.setProviderType(loginProvider)
                onLoginSuccess(response)
            }

            override fun onError(e: Throwable) {
                view?.displayLoading(false)
                view?.onError(ApiUtils.getErrorFromThrowable(e))
            }
        })
    }

    fun anonymousLogin() {
        view?.displayLoading(true)
        crmRepository.anonymousLogin(appLanguage, "android", getDeviceId())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<LoginSuccessResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: LoginSuccessResponse) {
                    onLoginSuccess(response)
                }

                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    protected fun onLoginSuccess(response: LoginSuccessResponse) {
        // An anonymous session takes no device slot.
        if (!response.isAnonymousUser && response.sessionSlotsAvailable <= 0) {
            view?.displayLoading(false)
            view?.onDeviceLimit(response.authToken, response.accountToken)
            return
        }
        userRepository.setSession(response)
        cacheKeysRepository.saveCacheKeys(response.cacheKeys)
        determineAdvertisingInfo()
        fetchAccount()
    }

    private fun fetchAccount() {
        crmRepository.getAccountInfo(authToken, accountToken, "android")
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleObserver<AccountInfoResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: AccountInfoResponse) {
                    userRepository.userInfo = response.data
                    val accountLanguage = response.data?.userLanguage
                    // The account's own language replaces the device's choice, and the strings and
                    // menus are loaded again in it before the sign-in is reported.
                    if (!accountLanguage.isNullOrEmpty() && accountLanguage != SharedPreferencesUtils.getLanguage()) {
                        setAppLocalLanguage(accountLanguage)
                        view?.reloadAppSettings(Runnable { fetchSubscriptions() })
                    } else {
                        fetchSubscriptions()
                    }
                }

                override fun onError(e: Throwable) {
                    // The session stays: the account is read again on the next start.
                    fetchSubscriptions()
                }
            }) ?: fetchSubscriptions()
    }

    private fun fetchSubscriptions() {
        crmRepository.fetchUserSubscriptions(authToken, appLanguage, accountToken ?: "", "android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<ProfileSubscriptionsResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: ProfileSubscriptionsResponse) {
                    view?.displayLoading(false)
                    view?.displayLoginSuccessful(response.data.hasAPaidSubscription())
                }

                override fun onError(e: Throwable) {
                    // Signed in all the same, without a known paid subscription.
                    view?.displayLoading(false)
                    view?.displayLoginSuccessful(false)
                }
            })
    }

    /**
     * Asks for a password reset token to be sent to the email.
     */
    fun resetPassword(email: String, success: () -> Unit, failure: () -> Unit) {
        crmRepository.recoverPassword(appLanguage, email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    view?.displayPasswordRecovered()
                    success()
                }

                override fun onError(e: Throwable) {
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                    failure()
                }
            })
    }

    /**
     * Sets a new password with the token that was sent by email.
     */
    fun resetPassword(resetToken: String?, newPassword: String?, success: (SuccessResponse?) -> Unit, failure: () -> Unit) {
        val body = JsonObject().apply {
            addProperty("token", resetToken)
            addProperty("password", newPassword)
        }
        crmRepository.recoverPassword(appLanguage, body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<DataEnvelope<SuccessResponse>> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: DataEnvelope<SuccessResponse>) {
                    success(response.data)
                }

                override fun onError(e: Throwable) {
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                    failure()
                }
            })
    }

    fun resetPassword(resetToken: String?, newPassword: String?) {
        resetPassword(resetToken, newPassword, { view?.onPasswordReset(it) }, { view?.displayLoading(false) })
    }

    public override fun detach() {
        super.detach()
        view = null
    }
}
