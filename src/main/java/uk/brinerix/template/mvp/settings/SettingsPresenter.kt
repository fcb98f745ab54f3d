/*
 * Builds the list of settings rows for a settings screen and handles logout. Before building, it
 * runs four content fetches in a fixed chain: terms, then privacy, then FAQ, then help. Each step
 * stores a page title when its slug is set and the fetch succeeds, and moves to the next step
 * whether it succeeded, failed or was skipped. The last step calls loadSettingsContent, which
 * reads the stored titles with the settings configuration and user state and passes the finished
 * list to the view. The view is nullable so that detach can clear it, and every call on it is
 * guarded.
 */
package uk.brinerix.template.mvp.settings

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.models.appiumAccessibilityIDs.SettingsAccessibilityIDs
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.StaticResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.settings.types.BaseSettingsFragment
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.videoFeatures.AppVideoFeaturesView

/**
 * The view is a var so detach can set it to null, after which every view?. call made by a late
 * callback does nothing; repository is used only for logout, while the content fetches go through
 * cmsrepository from BasePresenter.
 */
open class SettingsPresenter(private var view: SettingsView?,
                        private val repository: CrmRepository) : BasePresenter(true) {

    /**
     * The four title fields start empty and are filled only by a successful fetch, so a skipped or
     * failed fetch leaves the row with an empty title; a value from an earlier run stays if a
     * later fetch fails.
     */
    private var termsAndConditionsTitle: String = ""
    private var privacyPolicyTitle: String = ""
    private var faqTitle: String = ""
    private var helpTitle: String = ""

    /* Settings Fetch Logic */
    fun fetchTermsAndConditionsData(accessibilityIDs: SettingsAccessibilityIDs) {
        // SHOW LOADING INDICATOR
        view?.displayLoading(true)

        // An empty or null slug skips the network call, and the chain moves straight on to the
        // next step, so no terms title is set.
        if (appSettings?.termsAndConditionsSlug.isNullOrEmpty())
            fetchPrivacyPolicyData(accessibilityIDs)
        else
            cmsrepository.fetchStatic(appLanguage, appSettings?.termsAndConditionsSlug, "android")
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(object : SingleObserver<StaticResponse> {
                        // Registering each subscription with BasePresenter's disposables lets the
                        // presenter dispose pending requests together.
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        // The loader is hidden here, but the next step shows it again at once, so
                        // it stays visible across the chain.
                        override fun onSuccess(staticResponse: StaticResponse) {
                            // HIDE LOADING INDICATOR
                            view?.displayLoading(false)
                            // Only the title is kept from the response; the row still opens by
                            // slug.
                            termsAndConditionsTitle = staticResponse.getTitle()
                            fetchPrivacyPolicyData(accessibilityIDs)
                        }

                        // A failed fetch is not reported to the view; the chain goes on so the
                        // list still appears, with an empty terms title.
                        override fun onError(e: Throwable) {
                            fetchPrivacyPolicyData(accessibilityIDs)
                        }
                    })
    }

    /**
     * Second step of the chain. It can also be called directly, in which case only privacy, FAQ
     * and help titles are refreshed.
     */
    fun fetchPrivacyPolicyData(accessibilityIDs: SettingsAccessibilityIDs) {
        // SHOW LOADING INDICATOR
        view?.displayLoading(true)

        // Same skip rule as the terms step, keyed on the privacy slug in appSettings.
        if (appSettings?.privacyPolicySlug.isNullOrEmpty())
            fetchFaqData(accessibilityIDs)
        else
            cmsrepository.fetchStatic(appLanguage, appSettings?.privacyPolicySlug, "android")
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(object : SingleObserver<StaticResponse> {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onSuccess(staticResponse: StaticResponse) {
                            // The privacy step never hides the loader itself; the help step hides
                            // it.
                            privacyPolicyTitle = staticResponse.getTitle()
                            fetchFaqData(accessibilityIDs)
                        }

                        // Errors are swallowed so the FAQ and help steps still run.
                        override fun onError(e: Throwable) {
                            fetchFaqData(accessibilityIDs)
                        }
                    })
    }

    /**
     * Third step; it passes control to fetchHelpData in every branch.
     */
    fun fetchFaqData(accessibilityIDs: SettingsAccessibilityIDs) {
        // SHOW LOADING INDICATOR
        view?.displayLoading(true)

        // With no FAQ slug, the help step runs at once and faqTitle keeps its current value.
        if (appSettings?.faqSlug.isNullOrEmpty())
            fetchHelpData(accessibilityIDs)
        else
            cmsrepository.fetchStatic(appLanguage, appSettings?.faqSlug, "android")
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(object : SingleObserver<StaticResponse> {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onSuccess(staticResponse: StaticResponse) {
                            // Stored for the FAQ row built in loadSettingsContent.
                            faqTitle = staticResponse.getTitle()
                            fetchHelpData(accessibilityIDs)
                        }

                        // Errors continue the chain, as in the earlier steps.
                        override fun onError(e: Throwable) {
                            fetchHelpData(accessibilityIDs)
                        }
                    })
    }

    /**
     * Last step of the chain and the only one that hides the loader in each of its branches before
     * it builds the list.
     */
    fun fetchHelpData(accessibilityIDs: SettingsAccessibilityIDs) {
        // SHOW LOADING INDICATOR
        view?.displayLoading(true)

        // With no help slug, the list is built at once from whatever titles the earlier steps
        // stored.
        if (appSettings?.helpSlug.isNullOrEmpty()) {
            // HIDE LOADING INDICATOR
            view?.displayLoading(false)
            loadSettingsContent(accessibilityIDs)
        } else
            cmsrepository.fetchStatic(appLanguage, appSettings?.helpSlug, "android")
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(object : SingleObserver<StaticResponse> {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        // The loader is hidden before the list is built, so the view shows rows
                        // without a spinner.
                        override fun onSuccess(staticResponse: StaticResponse) {
                            // HIDE LOADING INDICATOR
                            view?.displayLoading(false)
                            helpTitle = staticResponse.getTitle()
                            loadSettingsContent(accessibilityIDs)
                        }

                        // The list is still built on error, with helpTitle unchanged.
                        override fun onError(e: Throwable) {
                            // HIDE LOADING INDICATOR
                            view?.displayLoading(false)
                            loadSettingsContent(accessibilityIDs)
                        }
                    })
    }

    /**
     * Rows are added in a fixed order: account rows, language, terms, privacy, FAQ, help and then
     * About. For example, a logged-out user with login supported, registration off, a single
     * language and only a terms slug gets Login, Terms and About.
     */
    fun loadSettingsContent(accessibilityIDs: SettingsAccessibilityIDs) {
        val settingsList: ArrayList<SettingsItem> = ArrayList()
        val context = App.getInstance().applicationContext
        // Row visibility for the informative pages is decided by these configuration slugs, not by
        // the appSettings slugs the fetch chain used, and the titles come from the fields filled
        // by that chain.
        val settingsConfigurationsData = settingsRepository.getSettings()
        val supportsLogin = settingsConfigurationsData?.getUserConfigurations()?.supportsLogin()
        val supportsRegistration = settingsConfigurationsData?.getUserConfigurations()?.supportsRegistration()
        val supportsMultiLang = settingsConfigurationsData?.getFeatureFlags()?.supportsMultipleLanguages

        // Account rows depend on a logged-in user who is not anonymous; anonymous or logged-out
        // users get the Login and Register branch instead.
        if (userRepository.isUserLoggedIn() && !isAnonymousUser()) {
            // MY ACCOUNT
            if (supportsLogin == true) {
                val settingsItem = SettingsItem(loadString(App.getInstance().applicationContext.getString(R.string.my_account_key)), "STATIC_TYPE_MY_ACCOUNT", accessibilityIDs.myAccount)
                // Icons are set only for views that are a BaseSettingsFragment; other view types
                // get rows without icons.
                if (view is BaseSettingsFragment<*>)
                    settingsItem.setIcon(context.getString(R.string.fa_user))
                // The button text comes from the string key that the item derives from its own
                // type, so it has to be set after construction.
                settingsItem.setButtonText(loadString(context.getString(settingsItem.getStringKeyForType())))
                settingsList.add(settingsItem)
            }

            // DOWNLOADS
            if (settingsConfigurationsData?.getUserConfigurations()?.getProfileFeatures()?.isDownloadsActive() == true) {
                val settingsItem = SettingsItem(loadString(App.getInstance().applicationContext.getString(R.string.downloads_key)), "STATIC_TYPE_DOWNLOADS", "")
                if (view is BaseSettingsFragment<*>)
                    settingsItem.setIcon(context.getString(R.string.fa_download))
                settingsItem.setButtonText(loadString(context.getString(settingsItem.getStringKeyForType())))
                settingsList.add(settingsItem)
            }
        } else {
            // LOGIN
            if (supportsLogin == true) {
                val settingsItem = SettingsItem(loadString(App.getInstance().applicationContext.getString(R.string.sign_in_key)), "STATIC_TYPE_LOGIN_LOGOUT", accessibilityIDs.login)
                settingsItem.setButtonText(loadString(context.getString(settingsItem.getStringKeyForType())))
                settingsItem.setIcon(context.getString(R.string.fa_user))
                settingsList.add(settingsItem)

                // REGISTER
                if (supportsRegistration == true) {
                    val settingsItem1 = SettingsItem(loadString(App.getInstance().applicationContext.getString(R.string.create_an_account_key)), "STATIC_TYPE_REGISTER", accessibilityIDs.register)
                    settingsItem1.setButtonText(loadString(context.getString(settingsItem1.getStringKeyForType())))
                    settingsItem1.setIcon(context.getString(R.string.fa_file_text))
                    settingsList.add(settingsItem1)
                }
            }
        }

        // CHANGE LANGUAGE
        if (supportsMultiLang == true) {
            val settingsItem = SettingsItem(loadString(App.getInstance().applicationContext.getString(R.string.change_language_key)), "STATIC_TYPE_LANGUAGE", accessibilityIDs.changeLanguage)
            if (view is BaseSettingsFragment<*>)
                settingsItem.setIcon(context.getString(R.string.fa_language))
            settingsItem.setButtonText(loadString(context.getString(settingsItem.getStringKeyForType())))
            settingsList.add(settingsItem)
        }

        // TERMS & PRIVACY
        if (!settingsConfigurationsData?.getTermsAndConditionsSlug().isNullOrEmpty()) {
            // The !! is reached only when the slug check above passed, which needs non-null
            // settings.
            val settingsItem = SettingsItem(settingsConfigurationsData!!.getTermsAndConditionsSlug(), loadString(context.getString(R.string.terms_and_conditions_key)), "STATIC_TYPE_INFORMATIVE", loadString(context.getString(R.string.read_key)), termsAndConditionsTitle, accessibilityIDs.termsConditions)
            if (view is BaseSettingsFragment<*>)
                settingsItem.setIcon(context.getString(R.string.fa_book))
            settingsList.add(settingsItem)
        }

        if (!settingsConfigurationsData?.getPrivacyPolicySlug().isNullOrEmpty()) {
            val settingsItem = SettingsItem(settingsConfigurationsData!!.getPrivacyPolicySlug(), loadString(context.getString(R.string.settings_privacy)), "STATIC_TYPE_INFORMATIVE", loadString(context.getString(R.string.read_key)), privacyPolicyTitle, accessibilityIDs.privacy)
            if (view is BaseSettingsFragment<*>)
                settingsItem.setIcon(context.getString(R.string.fa_lock))
            settingsList.add(settingsItem)
        }

        // FAQ
        if (!settingsConfigurationsData?.getFaqSlug().isNullOrEmpty()) {
            // The FAQ row passes an empty accessibility ID, unlike the other informative rows.
            val settingsItem = SettingsItem(settingsConfigurationsData!!.getFaqSlug(), loadString(context.getString(R.string.faq_key)), "STATIC_TYPE_INFORMATIVE", loadString(context.getString(R.string.read_key)), faqTitle, "")
            if (view is BaseSettingsFragment<*>)
                settingsItem.setIcon(context.getString(R.string.fa_info))
            settingsList.add(settingsItem)
        }

        // HELP
        if (!settingsConfigurationsData?.getHelpSlug().isNullOrEmpty()) {
            val settingsItem = SettingsItem(settingsConfigurationsData!!.getHelpSlug(), loadString(context.getString(R.string.help_key)), "STATIC_TYPE_INFORMATIVE", loadString(context.getString(R.string.read_key)), helpTitle, accessibilityIDs.help)
            if (view is BaseSettingsFragment<*>)
                settingsItem.setIcon(context.getString(R.string.fa_question))
            settingsList.add(settingsItem)
        }

        // ABOUT
        val settingsItem = SettingsItem("", loadString(context.getString(R.string.screen_about_key)), "STATIC_TYPE_ABOUT", loadString(context.getString(R.string.read_key)), loadString(context.getString(R.string.screen_about_key)), accessibilityIDs.about)
        if (view is BaseSettingsFragment<*>)
            settingsItem.setIcon(context.getString(R.string.fa_asterisk))
        settingsList.add(settingsItem)

        // The view gets the full list in a single call, after every row has been added.
        if (settingsList.isEmpty())
            view?.displayNoSettings()
        else
            view?.displaySettings(settingsList)
    }

    /* Terms & conditions fetch logic */
    fun loadTermsAndConditions() {
        // Builds one terms row for the view outside the main list and uses the localized label as
        // its title, not the fetched termsAndConditionsTitle.
        val context = App.getInstance().applicationContext
        var settingsItem: SettingsItem? = null
        val settingsConfigurationsData = settingsRepository.getSettings()
        // Only null is checked here, so an empty slug still produces a row; with no settings or no
        // slug, null is passed to the view.
        if (settingsConfigurationsData != null && settingsConfigurationsData.getTermsAndConditionsSlug() != null)
            settingsItem = SettingsItem(settingsConfigurationsData.getTermsAndConditionsSlug(), loadString(context.getString(R.string.terms_and_conditions_key)), "STATIC_TYPE_INFORMATIVE", loadString(context.getString(R.string.read_key)), loadString(context.getString(R.string.terms_and_conditions_key)), "")

        if (view is BaseSettingsFragment<*> && settingsItem != null)
            settingsItem.setIcon(context.getString(R.string.fa_book))

        view?.displayTermsAndCondition(settingsItem)
    }

    /**
     * Calls the logout endpoint with the stored auth and account tokens, then clears local state
     * through BasePresenter's logout.
     */
    override fun logout(videoFeaturesView: AppVideoFeaturesView?, onFinish: Runnable?) {
        view?.displayLoading(true)
        repository.logout(userRepository.authToken, userRepository.accountToken, "android")
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onComplete() {
                        // The base logout is called with null for both arguments, after the server
                        // has confirmed the logout.
                        super@SettingsPresenter.logout(null, null)
                        view?.displayLoading(false)
                        view?.onLogout()
                    }

                    override fun onError(e: Throwable) {
                        // When isSessionExpired returns true, the method returns before the local
                        // logout, the loader hide and onLogout.
                        if (isSessionExpired(e))
                            return

                        // Any other error still logs the user out locally, so the user is not left
                        // signed in after a network failure.
                        super@SettingsPresenter.logout(null, null)
                        view?.displayLoading(false)
                        view?.onLogout()
                    }
                })
    }

    /**
     * Returns null when appSettings or its settingsPage is absent.
     */
    fun getSettingsLayoutType(): String? {
        return appSettings?.settingsPage?.type
    }

    /**
     * The loader is hidden before the view is cleared, because once view is null the call would
     * have no effect.
     */
    override fun detach() {
        super.detach()
        view?.displayLoading(false)
        view = null
    }
}
