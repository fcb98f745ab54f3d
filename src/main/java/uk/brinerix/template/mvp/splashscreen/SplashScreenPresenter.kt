/*
 * Runs the splash-screen startup sequence: it resolves the API base URL, loads subscriptions,
 * languages, cache keys, app settings, localized strings and menus, then either shows the menus,
 * starts an anonymous login or refreshes the signed-in user's profile. Each step is an RxJava
 * request that runs on the io scheduler and returns to the main thread, and the next step is
 * started from the previous one's callback, so the order is fixed. Every subscription goes through
 * addDisposable. The stored onFinishLoadingSettings callback and the nullable view are shared
 * across all steps. Session-expiry handling restarts the whole chain through loadConfigs.
 */
package uk.brinerix.template.mvp.splashscreen

import android.util.Log

import io.reactivex.CompletableObserver
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import uk.brinerix.multiplayerview.data.models.CacheVideoData
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeatureView
import uk.brinerix.template.App
import uk.brinerix.template.analytics.library.LanguagesEvent
import uk.brinerix.template.analytics.library.MenuEvents
import uk.brinerix.template.analytics.library.MenuItemEvent
import uk.brinerix.template.analytics.library.SettingsEvent
import uk.brinerix.template.analytics.library.StringsEvent
import uk.brinerix.template.api.RefreshTokenAuthenticator
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AppSettingsResponse
import uk.brinerix.template.models.dto.AppStringsResponse
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.CacheKeysResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.LanguagesResponse
import uk.brinerix.template.models.dto.MenuResponse
import uk.brinerix.template.models.dto.MenusResponse
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.models.dto.UrlInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.base.BaseView
import uk.brinerix.template.mvp.login.LoginPresenter
import uk.brinerix.template.mvp.login.LoginView
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.SharedPreferencesUtils

class SplashScreenPresenter : BasePresenter {

    //region private variables

    private var view: SplashScreenView? = null
    /**
     * Default CMS source; the four-argument constructor replaces it.
     */
    private var repository: CmsRepository = CmsRepositoryImpl()
    lateinit var loginPresenter: LoginPresenter
    /**
     * When true, the not-logged-in stop in saveStringsIntoDb is skipped and menus always load.
     */
    private var ignoreLogin: Boolean = true
    var splashScreenUtils: SplashScreenUtils =
        SplashScreenUtils()
    /**
     * Kept so that every restart through loadConfigs, and the LoginView adapter, reuse the same
     * completion callback.
     */
    private var onFinishLoadingSettings: Runnable? = null
    //endregion

    //region constructors
    constructor(view: BaseView) : super(true) {
        // Adapts a plain BaseView: only displayLoading and onError are forwarded, and inside this
        // object view means the constructor parameter, not the field. The three menu outcomes only
        // run onFinishLoadingSettings, and displayAppSettings returns true so loadAppSettings
        // never stops early.
        this.view = object : SplashScreenView {

            override fun onMenus(menus: List<Options>?) {
                onFinishLoadingSettings?.run()
            }
            override fun onAnonymousLoginError(menus: List<Options>?) {
                onFinishLoadingSettings?.run()
            }
            override fun onAnonymousLogin(menus: List<Options>?) {
                onFinishLoadingSettings?.run()
            }

            override fun displayLoading(isLoading: Boolean) {
                view.displayLoading(isLoading)
            }
            override fun onMissingSelectedProfile(menus: List<Options>?) {
            }
            override fun displayAppSettings(settings: AppSettingsResponse.Data?): Boolean {
                return true
            }
            override fun onAppLogo(logoUrl: String) {
            }

            override fun onError(error: Error?) {
                view.onError(error)
            }

            override fun displayForceUpdate() {
            }

            override fun displayUpdateNeeded() {
            }

            override fun onGeoBlocked() {
            }

            override fun onNotLoggedIn() {
            }
        }
        // Set before getLoginPresenter, which receives this repository.
        crmRepository = CrmRepositoryImpl()
        // Repeats the field default so this path always bypasses the login gate in
        // saveStringsIntoDb.
        ignoreLogin = true
        loginPresenter =
            getLoginPresenter(crmRepository)
    }

    constructor(
        view: SplashScreenView?,
        repository: CmsRepository,
        crmRepository: CrmRepository,
        ignoreLogin: Boolean
    ) : super(true) {
        // The caller decides whether the not-logged-in gate applies; passing false lets
        // onNotLoggedIn be reached.
        this.view = view
        this.repository = repository
        this.crmRepository = crmRepository
        this.ignoreLogin = ignoreLogin
        this.loginPresenter =
            getLoginPresenter(crmRepository)
    }
    //endregion

    //region splash screen fragments
    //region app settings
    @JvmOverloads
    fun loadConfigs(onFinishLoadingSettings: Runnable? = null) {
        // Stored first so that any later restart or LoginView callback can find the caller's
        // callback.
        this.onFinishLoadingSettings = onFinishLoadingSettings
        // Shows the logo from previously stored settings right away, falling back to an empty URL
        // when none is set, before any request runs.
        if (settingsRepository.hasSettings() && view != null)
            (view as SplashScreenView).onAppLogo(
                settingsRepository.getSettings()?.logoImage?.url ?: ""
            );
        view?.displayLoading(true)

        val appCode = "your-app-code"

        // A non-empty app code resolves the base URL first; loadSubConfigs runs in both branches,
        // so every later request uses whichever base URL was set.
        if (appCode.isNotEmpty()) {
            getUrlsFromApi(appCode.toRequestBody())
        } else {
            loadSubConfigs()
        }
    }

    private fun loadSubConfigs() {
        // Stores the subscription list and then moves on to languages; the Void? result is unused,
        // so it returns null.
        val afterAvailableSubscriptions =
            Function<List<AvailableSubscriptionsResponse.SubscriptionData>?, Void?> { availableSubscriptionDataList ->
                replaceAvailableSubscriptions(availableSubscriptionDataList)
                loadLanguages()
                null
            }

        // Despite its name, this runnable fetches the available subscriptions for the stored
        // language and token and then continues the chain.
        val removeVideoCacheDataFromLocalStorage: Runnable = Runnable {
            crmRepository
                .getAvailableSubscriptions(authToken, appLanguage, "android")
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<AvailableSubscriptionsResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(availableSubscriptionsResponse: AvailableSubscriptionsResponse) {
                        try {
                            // Exceptions from storing subscriptions or starting loadLanguages are
                            // swallowed here, so the chain is not retried from this point.
                            afterAvailableSubscriptions.apply(availableSubscriptionsResponse.data)
                        } catch (e: Exception) {
                        }
                    }

                    override fun onError(e: Throwable) { // ignore failure
                        try {
                            // A failed subscriptions request still continues the chain, using an
                            // empty list.
                            afterAvailableSubscriptions.apply(ArrayList())
                        } catch (ex: Exception) {
                        }
                    }
                })
        }

        // The cleanup only runs when the view also implements VideoFeatureView. When the oldest
        // cached entry is older than a week, all cached video data is deleted; this runs alongside
        // the rest of the chain rather than before it.
        val videoDataInterface = view as? VideoFeatureView
        videoDataInterface?.getOldestCacheVideoDataFromLocalStorage { cacheVideoData: CacheVideoData? ->
            if (cacheVideoData?.isOlderThanOneWeek() == true) {
                videoDataInterface.deleteAllCacheVideoData()
            }
        }

        // For a logged-in user the token is refreshed first. The second runnable logs out and then
        // continues with the same subscription fetch, so the chain goes on either way.
        if (isUserLoggedIn()) {
            RefreshTokenAuthenticator.refreshToken(
                removeVideoCacheDataFromLocalStorage,
                Runnable {
                    logout(null, removeVideoCacheDataFromLocalStorage)
                }
            )
        } else {
            removeVideoCacheDataFromLocalStorage.run()
        }
    }

    private fun loadCacheKeys(languagesResponse: LanguagesResponse) {
        repository
            .fetchCacheKeys(appLanguage, "android", authToken)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(object : SingleObserver<CacheKeysResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                // Cache keys are optional: success saves them, and both outcomes continue to app
                // settings with isDefaultLanguage false.
                override fun onSuccess(cacheKeysResponse: CacheKeysResponse) {
                    cacheKeysRepository.saveCacheKeys(cacheKeysResponse.data)
                    loadAppSettings(false, languagesResponse)
                }

                override fun onError(e: Throwable) {
                    loadAppSettings(false, languagesResponse)
                }
            })
    }

    private fun getUrlsFromApi(appCode: RequestBody) {
        repository
            .fetchUrlFromApi(appCode)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(object : SingleObserver<UrlInfoResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                // Any failure to resolve the URL falls back to the fixed default base URL and
                // still continues loading.
                override fun onError(e: Throwable) {
                    ApiUtils.setBaseUrl("https://beacon.playback.api.brightcove.com/sampletv/api/")
                    loadSubConfigs()
                }

                override fun onSuccess(s: UrlInfoResponse) {
                    try {
                        var baseUrl = "https://beacon.playback.api.brightcove.com/sampletv/api/"
                        // Epoch seconds, compared with expiration_date. If now is 1000 and
                        // expiration is 1200 with a non-empty url, the returned url is used; if
                        // expiration is 900 or missing (read as -1), the default stays.
                        val currentDate = System.currentTimeMillis() / 1000
                        s.data?.url?.let {
                            if (it.isNotEmpty() && currentDate <= (s.data?.expiration_date ?: -1L)) {
                                baseUrl = "${s.data?.url}"
                            }
                        }

                        ApiUtils.setBaseUrl(baseUrl)
                        loadSubConfigs()
                    } catch (e: Exception) {
                        // Routes an exception from this block into the same fallback as a failed
                        // request.
                        onError(Throwable())
                    }
                }
            })
    }

    private fun loadAppSettings(
        isDefaultLanguage: Boolean,
        languagesResponse: LanguagesResponse?
    ) {
        // The stored app language and the device language both feed the choice made by
        // getCurrentLanguage; the stored one is also reported if settings fail.
        val storedPreSelectedLanguage = appLanguage
        val currentPreSelectedLanguage = deviceLanguage
        // get current language to request app settings
        val currentLanguage = splashScreenUtils.getCurrentLanguage(
            isDefaultLanguage,
            languagesResponse,
            storedPreSelectedLanguage,
            currentPreSelectedLanguage
        )
        repository
            .fetchAppSettings(
                currentLanguage,
                "android",
                ApiUtils.getDeviceLayout(),
                AppUtils.getAppBuildNumber()
            )?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleObserver<AppSettingsResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(appSettingsResponse: AppSettingsResponse) {
                    // An empty language means no usable choice was found. Settings are requested
                    // again using the server's defaultLanguage, wrapped as a one-entry
                    // LanguagesResponse with isDefaultLanguage true.
                    if (currentLanguage == "") {
                        val language = LanguagesResponse.Language(
                            appSettingsResponse.data.defaultLanguage,
                            null
                        )
                        loadAppSettings(
                            isDefaultLanguage = true,
                            languagesResponse = LanguagesResponse(null, listOf(language))
                        )
                    } else {
                        // Settings and the app locale are saved before the view is asked, so they
                        // persist even if the view stops the flow.
                        settingsRepository.setSettings(appSettingsResponse.data)
                        setAppLocalLanguage(currentLanguage)
                        // A view that returns false from displayAppSettings ends the chain here;
                        // no strings or menus are loaded.
                        if (view?.displayAppSettings(appSettingsResponse.data) == false)
                            return
                        // A forced update ends the chain. Otherwise the logo is refreshed, a
                        // pending language-change flag is cleared, and strings are loaded.
                        if (settingsRepository.getSettings()?.forceUpdate() == true) {
                            view?.displayForceUpdate()
                        } else {
                            view?.onAppLogo(appSettingsResponse.data.logoImage.url)
                            if (SharedPreferencesUtils.isChangeLanguageRequested()) {
                                SharedPreferencesUtils.setOnLanguageUpdateRequest(false)
                            }
                            loadLanguageStrings(currentLanguage)
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    App.getInstance()
                        .analytics
                        .track(SettingsEvent(ApiUtils.getBaseUrl() ?: "", storedPreSelectedLanguage))
                    // When isSessionExpired returns true, it has taken the restart runnable and
                    // this handler stops; otherwise loading is hidden and the error is shown.
                    if (isSessionExpired(e, Runnable { loadConfigs(onFinishLoadingSettings) }))
                        return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }
    //endregion

    //region languages
    private fun loadLanguages() {
        repository
            .fetchAppLanguages("android")
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : SingleObserver<LanguagesResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(languagesResponse: LanguagesResponse) {
                    // Languages are not used directly here; they are passed through cache keys to
                    // loadAppSettings for choosing the language.
                    loadCacheKeys(languagesResponse)
                }

                override fun onError(e: Throwable) {
                    App.getInstance()
                        .analytics
                        .track(LanguagesEvent(ApiUtils.getBaseUrl() ?: "", appLanguage))
                    if (isSessionExpired(e, Runnable { loadConfigs(onFinishLoadingSettings) }))
                        return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }
    //endregion

    //region strings
    private fun loadLanguageStrings(language: String) {
        repository
            .fetchAppStrings(language, "android")
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : SingleObserver<AppStringsResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(appStringsResponse: AppStringsResponse) {
                    // Stored strings are cleared before the new ones are written.
                    removeAllStringsFromDb(appStringsResponse, language)
                }

                override fun onError(e: Throwable) {
                    App.getInstance()
                        .analytics
                        .track(StringsEvent(ApiUtils.getBaseUrl() ?: "", language))
                    if (isSessionExpired(e, Runnable { loadConfigs(onFinishLoadingSettings) }))
                        return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    private fun removeAllStringsFromDb(
        appStringsResponse: AppStringsResponse,
        language: String,
    ) {
        settingsRepository
            .removeAllStrings()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    saveStringsIntoDb(appStringsResponse, language)
                }

                override fun onError(e: Throwable) {
                    // Unless the session expired, a failed clear still goes on to save the new
                    // strings.
                    if (isSessionExpired(e, Runnable { loadConfigs(onFinishLoadingSettings) }))
                        return
                    saveStringsIntoDb(appStringsResponse, language)
                }
            })
    }

    private fun saveStringsIntoDb(appStringsResponse: AppStringsResponse, language: String) {
        settingsRepository
            .addStrings(appStringsResponse.strings)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    val  appSettings = settingsRepository.getSettings()
                    // An update-needed flag in stored settings stops before menus, after strings
                    // are saved.
                    if (appSettings?.isUpdatedNeeded() == true) {
                        view?.displayUpdateNeeded()
                        return
                    }

                    // Only applies when ignoreLogin is false: an anonymous user, or one who is not
                    // logged in, gets onNotLoggedIn instead of menus.
                    if (!ignoreLogin && (!isUserLoggedIn() || this@SplashScreenPresenter.isAnonymousUser())) {
                        // user isn't logged in
                        view?.displayLoading(false)
                        view?.onNotLoggedIn()
                        return
                    }
                    loadMenus(language)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e, Runnable { loadConfigs(onFinishLoadingSettings) }))
                        return
                    // A failed save is only logged; menus still load, using the same language.
                    Log.w(TAG, "Wasn't able to save strings on local DB")
                    loadMenus(language)
                }
            })
    }

    //endregion

    //region menus
    private fun loadMenus(language: String) {
        repository
            .fetchAppMenus(language, "android", ApiUtils.getDeviceLayout())
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : SingleObserver<MenusResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(menusResponse: MenusResponse) {
                    // A stored country is never overwritten; otherwise the settings' default
                    // age-rating country is saved.
                    if (!SharedPreferencesUtils.hasCountry())
                        setUserCountry(appSettings?.defaultAgeRatingCountryCode)
                    // Only the first menu's id is used to fetch options.
                    loadMenuOptions(language, menusResponse.data[0].id)
                }

                override fun onError(e: Throwable) {
                    App.getInstance()
                        .analytics
                        .track(MenuEvents(ApiUtils.getBaseUrl() ?: "", language))
                    if (isSessionExpired(e, Runnable { loadConfigs(onFinishLoadingSettings) }))
                        return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }
    //endregion

    //region menu options
    private fun loadMenuOptions(language: String, menuId: Int) {
        repository
            .fetchMenuOptions(language, "android", ApiUtils.getDeviceLayout(), menuId)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : SingleObserver<MenuResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(menuResponse: MenuResponse) {
                    // Options are stored locally before any branch, so they are saved for
                    // logged-in, anonymous and guest paths alike.
                    replaceLocalOptions(menuResponse.data.options)
                    if (isUserLoggedIn()) {
                        updateUserProfile(menuResponse.data.options)
                    } else {
                        if (isAnonymousLoginRequired()) {
                            // Saved so the LoginView adapter can pass them to onAnonymousLogin or
                            // onAnonymousLoginError once the login finishes.
                            SharedPreferencesUtils.saveMenuOptions(menuResponse.data.options)
                            loginPresenter.anonymousLogin()

                        } else {
                            view?.displayLoading(false)
                            view?.onMenus(menuResponse.data.options)
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    App.getInstance()
                        .analytics
                        .track(
                            MenuItemEvent(
                                menuId.toString(),
                                ApiUtils.getBaseUrl() ?: "",
                                appLanguage
                            )
                        )
                    if (isSessionExpired(e, Runnable { loadConfigs(onFinishLoadingSettings) }))
                        return
                    view?.displayLoading(false)
                    // A 404 for menu options is treated as geo-blocking and reported with
                    // onGeoBlocked instead of a generic error.
                    if (ApiUtils.isError404(e)) {
                        // this means user is geo blocked
                        view?.onGeoBlocked()
                    } else {
                        view?.onError(ApiUtils.getErrorFromThrowable(e))
                    }
                }
            })
    }
    //endregion
    //endregion

    private fun isAnonymousLoginRequired(): Boolean {
        // Side effect before the check: if anonymous login is turned off but the current user is
        // an anonymous one, they are logged out. The result is true only when anonymous login is
        // active and nobody is logged in.
        if (!isAnonymousLoginActive() && isUserLoggedIn() && loginPresenter.isAnonymousUser()) {
            logout(null, null)
        }
        return isAnonymousLoginActive() && !isUserLoggedIn()
    }

    //region on updte user profile
    private fun updateUserProfile(menus: List<Options>) {
        // Zip runs all three requests and combines them only when every one succeeds; a single
        // failure goes to onError. The first call passes the master token as returned, while the
        // profiles call substitutes an empty string when it is null.
        Single.zip(
            crmRepository.getAccountInfo(
                authToken,
                getMasterAccountToken(),
                "android"
            ),
            crmRepository.getAccountInfo(authToken, accountToken, "android"),
            crmRepository.getProfiles(
                authToken,
                appLanguage,
                getMasterAccountToken() ?: "",
                "android"
            ),
            Function3<AccountInfoResponse, AccountInfoResponse, ProfilesResponse, OnUpdateUserProfileResponse> { t1, t2, t3 ->
                object : OnUpdateUserProfileResponse {
                    override val masterAccountInfoResponse: AccountInfoResponse? = t1
                    override val profileAccountInfoResponse: AccountInfoResponse? = t2
                    override val profilesInfoResponse: ProfilesResponse? = t3
                }
            }
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<OnUpdateUserProfileResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(onUpdateUserProfileResponse: OnUpdateUserProfileResponse) {
                    // User info comes from the profile account (accountToken), not the master
                    // account; the master result is fetched but not read here.
                    userRepository.setUserInfo(onUpdateUserProfileResponse.profileAccountInfoResponse?.data)
                    // The selected profile is matched by accountToken; a missing profiles list
                    // passes null.
                    setSelectedProfile(
                        onUpdateUserProfileResponse.profilesInfoResponse
                            ?.getProfileByToken(accountToken)
                    )
                    // Bookmarks from the profile account are converted and stored, with an empty
                    // list when absent.
                    userRepository.insertBookmarks(
                        this@SplashScreenPresenter
                            .processBookMark(
                                onUpdateUserProfileResponse.profileAccountInfoResponse
                                    ?.data
                                    ?.bookmarks
                                    ?: listOf()
                            )
                    )
                    view?.displayLoading(false)
                    // When settings allow multiple profiles, a missing selected profile is
                    // reported with onMissingSelectedProfile. Otherwise, or with a selection,
                    // menus are shown.
                    val shouldRequestSelectedProfile = settingsRepository.getSettings()
                        ?.userConfigurations?.supportsMultipleProfiles() ?: false
                    if (shouldRequestSelectedProfile) {
                        if (userRepository.hasSelectedProfile())
                            view?.onMenus(menus)
                        else
                            view?.onMissingSelectedProfile(menus)
                    } else
                        view?.onMenus(menus)
                }

                // Unless the session expired, a failed profile refresh logs the user out locally
                // but still shows the menus.
                override fun onError(e: Throwable) {
                    if (isSessionExpired(e, Runnable { loadConfigs(onFinishLoadingSettings) }))
                        return
                    userRepository.logout()
                    view?.displayLoading(false)
                    view?.onMenus(menus)
                }
            })
    }
    //endregion

    //region login presender
    private fun getLoginPresenter(crmRepository: CrmRepository): LoginPresenter {
        // Called from both constructors. Its callbacks read the presenter's view field when they
        // fire, so they see the current view or null after detach.
        return LoginPresenter(
            view = object : LoginView {
                override fun onError(error: Error?) {
                    // A failed anonymous login still hands over the menu options saved before the
                    // login.
                    view?.onAnonymousLoginError(SharedPreferencesUtils.getMenuOptions())
                }

                override fun reloadAppSettings(onFinish: Runnable?) {
                    // The onFinish argument is ignored; the whole chain restarts with the callback
                    // stored by loadConfigs.
                    loadConfigs(this@SplashScreenPresenter.onFinishLoadingSettings)
                }

                override fun displayLoadingSimple(isLoading: Boolean) {
                }

                override fun displayLoginSuccessful(hasSubscriptionActive: Boolean) {
                    view?.onAnonymousLogin(SharedPreferencesUtils.getMenuOptions())
                }

                override fun displayLoading(isLoading: Boolean) {
                    view?.displayLoading(isLoading)
                }

                override fun onDeviceLimit(temporaryAuthToken: String?, temporaryAccountToken: String?) {
                }

                override fun onPasswordReset(successResponse: SuccessResponse?) {
                }

                override fun displayPasswordRecovered() {
                }


            },
            crmRepository = crmRepository
        )
    }
    //endregion

    interface OnUpdateUserProfileResponse {
        /**
         * Holds the zipped results of updateUserProfile: master account info, profile account info
         * (from accountToken) and the profile list; each may be null.
         */
        val masterAccountInfoResponse: AccountInfoResponse?
        val profileAccountInfoResponse: AccountInfoResponse?
        val profilesInfoResponse: ProfilesResponse?
    }

    /**
     * Hides loading before the view is cleared; afterwards every view?. call from requests still
     * in flight does nothing.
     */
    override fun detach() {
        super.detach()
        view?.displayLoading(false)
        view = null
    }

    companion object {
        /**
         * Used for the warning logged when strings cannot be saved.
         */
        private const val TAG = "SplashScreenPresenter"
    }
}
