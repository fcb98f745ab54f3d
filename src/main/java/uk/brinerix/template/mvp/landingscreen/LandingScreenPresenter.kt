/*
 * Loads the languages a user can switch to and builds the landing screen's buttons from app
 * settings, reporting results to a LandingScreenView. getAppLanguages fetches on the io scheduler
 * and delivers on the main thread. It then removes the current appLanguage from the list and tells
 * the view that no other languages remain, gives it the remaining list, or, when showErrorMessage
 * is set, passes on the error. getButtons runs synchronously against appSettings from the base
 * presenter. detach releases the view, so any callback arriving later reaches nothing.
 */
package uk.brinerix.template.mvp.landingscreen

import android.content.Context
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.LandingPage
import uk.brinerix.template.models.dto.LanguagesResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository

class LandingScreenPresenter : BasePresenter {

    /**
     * Nullable so detach can clear it; every use goes through ?. and becomes a no-op once it is
     * cleared.
     */
    private var view: LandingScreenView?
    private val repository: CmsRepository

    constructor(view: LandingScreenView?, repository: CmsRepository) : super(true) {
        this.view = view
        this.repository = repository
    }

    /**
     * The loading indicator is shown before the request, and "android" is sent as the platform.
     * showErrorMessage only decides whether the view receives onError; on failure the indicator is
     * hidden either way, unless the session has expired.
     */
    fun getAppLanguages(showErrorMessage: Boolean = true) {
        view?.displayLoading(true)
        repository.fetchAppLanguages("android")
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<LanguagesResponse> {
                    override fun onSubscribe(d: Disposable) {
                        // Hands the subscription to the base presenter through addDisposable.
                        addDisposable(d)
                    }

                    override fun onSuccess(languagesResponse: LanguagesResponse) {
                        // Only the languages other than the current one can be offered
                        val languages: MutableList<LanguagesResponse.Language> = ArrayList()
                        val appLanguage: String? = this@LandingScreenPresenter.appLanguage
                        // Example: with en, de and fr listed and appLanguage de, the view gets
                        // [en, fr]. With only de listed, the filtered list is empty and
                        // onNoMoreLanguages is called instead.
                        for (language in languagesResponse.languages) {
                            if (language.code != appLanguage) {
                                languages.add(language)
                            }
                        }
                        view?.displayLoading(false)
                        if (languages.isEmpty()) {
                            view?.onNoMoreLanguages()
                        } else {
                            view?.onLanguages(languages)

                        }
                    }

                    override fun onError(e: Throwable) {
                        // On an expired session the method returns before touching the view, so
                        // the indicator stays as it is and no error is shown.
                        if (isSessionExpired(e)) {
                            return
                        }
                        view?.displayLoading(false)
                        if (showErrorMessage) {
                            view?.onError(ApiUtils.getErrorFromThrowable(e))
                        }
                    }
                })
    }

    /**
     * Buttons are appended in a fixed order: sign_up, sign_in, languages, explore. Each is added
     * only when its setting is true, so missing settings give an empty list. Labels come from
     * loadString with a resource key. Appium ids use the b variant on a dynamic landing screen and
     * the a variant otherwise. The action ids are the strings the activity's click routing
     * matches.
     */
    fun getButtons(context: Context): MutableList<LandingPage.Button> {
        val buttons: MutableList<LandingPage.Button> = ArrayList<LandingPage.Button>()
        val userConfigurations = appSettings?.userConfigurations
        if (userConfigurations?.supportsRegistration() == true) {
            val icon = context.getString(R.string.fa_file_text)
            val label = loadString(context.getString(R.string.register_key))
            val appiumId = if (appSettings?.landingPage?.isDynamicLandingScreen() == true) context.getString(R.string.appium_landing_b_signup) else context.getString(R.string.appium_landing_a_signup)
            buttons.add(LandingPage.Button("sign_up", icon, label, appiumId))
        }
        if (userConfigurations?.supportsLogin() == true) {
            val icon = context.getString(R.string.fa_user)
            val label = loadString(context.getString(R.string.login_key))
            val appiumId = if (appSettings?.landingPage?.isDynamicLandingScreen() == true) context.getString(R.string.appium_landing_b_signin) else context.getString(R.string.appium_landing_a_signin)
            buttons.add(LandingPage.Button("sign_in", icon, label, appiumId))
        }

        if (appSettings?.isChangeLanguageOptionSupportedOnLandingScreen() == true) {
            val icon = context.getString(R.string.fa_language)
            val label = loadString(context.getString(R.string.change_language_key))
            val appiumId = if (appSettings?.landingPage?.isDynamicLandingScreen() == true) context.getString(R.string.appium_landing_b_change_language) else context.getString(R.string.appium_landing_a_change_language)
            buttons.add(LandingPage.Button("languages", icon, label, appiumId))
        }

        if (userConfigurations?.supportsSkipLogin() == true) {
            val icon = context.getString(R.string.fa_globe)
            val label = loadString(context.getString(R.string.browse_key))
            val appiumId = if (appSettings?.landingPage?.isDynamicLandingScreen() == true) context.getString(R.string.appium_landing_b_explore) else context.getString(R.string.appium_landing_a_explore)
            buttons.add(LandingPage.Button("explore", icon, label, appiumId))
        }
        return buttons
    }

    /**
     * The indicator is hidden while the view is still set, and the view is released only after
     * that.
     */
    override fun detach() {
        super.detach()
        view?.displayLoading(false)
        view = null
    }
}
