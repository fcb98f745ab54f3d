/*
 * Registers an account with email, password and name, and passes the session it returns to
 * onLoginSuccess, which comes from LoginPresenter. It also reads the titles of the terms and
 * privacy pages as two requests joined by a zip. Each title falls back to the app's own wording.
 * The view is kept in its own field as well as being passed to the superclass, so detach here can
 * clear it.
 */
package uk.brinerix.template.mvp.register

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.RegistrationResponse
import uk.brinerix.template.models.dto.StaticResponse
import uk.brinerix.template.mvp.login.LoginPresenter
import uk.brinerix.template.repositories.CrmRepository

/**
 * Registers an account with email, password and name; the registration signs the user in, as a
 * sign-in through [LoginPresenter] does. It also gives the titles of the terms and the privacy
 * policy that the user agrees to.
 */
class RegisterPresenter(private var registerView: RegisterView?, crmRepository: CrmRepository) :
    LoginPresenter(registerView, crmRepository) {

    fun registerWithName(email: String, password: String, name: String) {
        registerView?.displayLoading(true)
        // The request carries the app language, the platform name and the device id from
        // getDeviceId with the user's entries.
        crmRepository.registerWithName(appLanguage, "android", getDeviceId(), email, password, name)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<RegistrationResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: RegistrationResponse) {
                    // Success is announced before the session is checked, so the view can hear of
                    // a registration and then get an error for it.
                    registerView?.displayRegistrationSuccessful()
                    val session = response.data
                    // No session data, or an empty auth token, is treated as a failure. It is
                    // reported through getErrorFromThrowable(null), and loading is switched off
                    // only on this path and on onError.
                    if (session == null || session.authToken.isEmpty()) {
                        registerView?.displayLoading(false)
                        registerView?.onError(ApiUtils.getErrorFromThrowable(null))
                        return
                    }
                    onLoginSuccess(session)
                }

                // Every failure reaches the view; unlike the other requests, this one has no
                // expired-session check.
                override fun onError(e: Throwable) {
                    registerView?.displayLoading(false)
                    registerView?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    /**
     * The titles of the app's terms and privacy policy pages; the app's own wording for a page
     * that is not set or not reached.
     */
    fun fetchTermsAndConditionsContent() {
        val context = App.getInstance().applicationContext
        // Each default is read through loadString from the app's string resource. It serves as the
        // fallback inside pageTitle and also in onError.
        val termsDefault = loadString(context.getString(R.string.settings_terms_and_conditions))
        val policyDefault = loadString(context.getString(R.string.settings_privacy))
        // zip emits only once both titles are in. The pair keeps the terms title first and the
        // policy title second.
        Single.zip(
            pageTitle(appSettings?.termsAndConditionsSlug, termsDefault),
            pageTitle(appSettings?.privacyPolicySlug, policyDefault),
            BiFunction<String, String, Pair<String, String>> { terms, policy -> terms to policy }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<Pair<String, String>> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(titles: Pair<String, String>) {
                    registerView?.displayTermsAndConditionsPrivacyText(titles.first, titles.second)
                }

                override fun onError(e: Throwable) {
                    // If the joined request fails, both links show their default wording.
                    registerView?.displayTermsAndConditionsPrivacyText(termsDefault, policyDefault)
                }
            })
    }

    /**
     * No slug means no request. A missing or empty title gives the default, and so does a failed
     * request, through onErrorReturnItem. For example, a terms page whose title is "" shows
     * termsDefault.
     */
    private fun pageTitle(slug: String?, default: String): Single<String> =
        if (slug.isNullOrEmpty()) Single.just(default)
        else cmsrepository.fetchStatic(appLanguage, slug, "android")
            .map { response: StaticResponse -> response.title?.takeIf { it.isNotEmpty() } ?: default }
            .onErrorReturnItem(default)

    /**
     * The view is cleared after the base detach, so callbacks that arrive later reach nothing.
     */
    override fun detach() {
        super.detach()
        registerView = null
    }
}
