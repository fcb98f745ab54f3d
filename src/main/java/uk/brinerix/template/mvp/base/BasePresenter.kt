/*
 * Base class for presenters that gathers locally stored user, settings, option, bookmark,
 * subscription and reminder data and makes the network calls shared by many screens. The init
 * block builds one instance of each local repository. Almost every getter reads settingsRepository
 * or userRepository when called, so results follow whatever those repositories hold at that
 * moment. Each RxJava call subscribes on the io scheduler and registers its Disposable through
 * addDisposable, so detach() can clear pending work. Login state, anonymous-login settings and the
 * selected profile together decide which token, language and country the other methods use.
 */
package uk.brinerix.template.mvp.base

import android.os.Bundle
import androidx.core.content.ContextCompat
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.twitter.sdk.android.core.TwitterCore
import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.internal.toLongOrDefault
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.analytics.library.TranslationEvent
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.hasAPaidSubscription
import uk.brinerix.template.models.custom.AdTargetingData
import uk.brinerix.template.models.custom.LiveEventReminder
import uk.brinerix.template.models.custom.ReminderNotification
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AppSettingsResponse
import uk.brinerix.template.models.dto.AuthenticationProvider
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.Background
import uk.brinerix.template.models.dto.Bookmark
import uk.brinerix.template.models.dto.CacheKeys
import uk.brinerix.template.models.dto.CacheKeysResponse
import uk.brinerix.template.models.dto.DownloadRules
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.models.dto.OfflineFirebaseAnalyticsEvent
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.ProfileFeatures
import uk.brinerix.template.models.dto.ProfileSubscriptionsResponse
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.models.dto.Screensaver
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.repositories.local.AdTargetingDataRepository
import uk.brinerix.template.repositories.local.AdTargetingDataRepositoryImpl
import uk.brinerix.template.repositories.local.CacheKeysRepository
import uk.brinerix.template.repositories.local.CacheKeysRepositoryImpl
import uk.brinerix.template.repositories.local.LiveEventNotificationRepository
import uk.brinerix.template.repositories.local.LiveEventNotificationRepositoryImpl
import uk.brinerix.template.repositories.local.OfflineFirebaseAnalyticsEventRepository
import uk.brinerix.template.repositories.local.OfflineFirebaseAnalyticsEventRepositoryImpl
import uk.brinerix.template.repositories.local.OptionsRepository
import uk.brinerix.template.repositories.local.OptionsRepositoryImpl
import uk.brinerix.template.repositories.local.SettingsRepository
import uk.brinerix.template.repositories.local.SettingsRepositoryImpl
import uk.brinerix.template.repositories.local.SubscriptionsRepository
import uk.brinerix.template.repositories.local.SubscriptionsRepositoryImpl
import uk.brinerix.template.repositories.local.UserRepository
import uk.brinerix.template.repositories.local.UserRepositoryImpl
import uk.brinerix.template.repositories.local.WidgetsRepository
import uk.brinerix.template.repositories.local.WidgetsRepositoryImpl
import uk.brinerix.template.repositories.repositoryResponses.WidgetsRepositoryResponse
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.utils.TimeUtils
import uk.brinerix.template.utils.login.LoginProvider
import uk.brinerix.template.videoFeatures.AppVideoFeaturesView
import uk.brinerix.template.widgets.utils.MenuUtils
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Subclasses choose whether to own a CompositeDisposable; with false, addDisposable and detach do
 * nothing, as with the shared default instance in the companion object.
 */
open class BasePresenter protected constructor(createDisposable: Boolean) {

    /**
     * Null when built with createDisposable false; every add and clear goes through a safe call,
     * so a null container is tolerated.
     */
    @JvmField
    protected var compositeDisposable: CompositeDisposable? = if (createDisposable) CompositeDisposable() else null
    /**
     * Used for bookmark, parental pin and subscription calls; logout builds its own
     * CrmRepositoryImpl instead of using this field.
     */
    protected var crmRepository: CrmRepository = CrmRepositoryImpl()

    /**
     * Declared without an initializer and assigned in the init block, which runs after the
     * property initializers above it.
     */
    protected var settingsRepository: SettingsRepository

    /**
     * Calls clear(), not dispose(), so the container stays usable and later calls can still add to
     * it after a detach.
     */
    open fun detach() {
        dispose()
    }

    private fun dispose() {
        compositeDisposable?.clear()
    }

    /**
     * A null disposable or a null container both make this a no-op, and the subscription then runs
     * untracked.
     */
    fun addDisposable(disposable: Disposable?) {
        disposable?.let {
            compositeDisposable?.add(it)
        }
    }

    private val subscriptionsRepository: SubscriptionsRepository
    val userRepository: UserRepository
    private val offlineFirebaseAnalyticsEventRepository: OfflineFirebaseAnalyticsEventRepository
    private val optionsRepository: OptionsRepository
    private val widgetsRepository: WidgetsRepository
    protected val liveEventNotificationRepository: LiveEventNotificationRepository
    private val adTargetingDataRepository: AdTargetingDataRepository
    /**
     * Readable by anyone; only this class and its subclasses may replace it.
     */
    var cacheKeysRepository: CacheKeysRepository
        protected set

    var cmsrepository: CmsRepositoryImpl

    /**
     * On a missing translation, it logs a TranslationEvent with the current language, key and base
     * URL, then returns the key itself, so the UI shows the raw key rather than nothing; a null
     * key yields an empty string.
     */
    fun loadString(key: String?): String {
        val string = settingsRepository.getResourceString(key)
        if (string == null) {
            App.getInstance().analytics.track(TranslationEvent(appLanguage,
                    key ?: "",
                    ApiUtils.getBaseUrl() ?: ""))
        }

        return string ?: key ?: ""
    }


    /**
     * Never returns null; a repository with no stored keys gives an empty list.
     */
    fun getCacheKeys(): List<CacheKeys> {
        val cacheKeys = cacheKeysRepository.cacheKeys ?: emptyList()
        return cacheKeys
    }

    val appSettings: AppSettingsResponse.Data?
        get() = settingsRepository.settings

    /**
     * The setting is a numeric flag, and only the value 1 counts as true; missing settings count
     * as false.
     */
    fun canSwitchProfiles(): Boolean {
        return appSettings?.userConfigurations?.profilesCanSwitch == 1
    }

    fun isUserLoggedIn(): Boolean {
        return userRepository.isUserLoggedIn()
    }

    /**
     * An anonymous session counts as logged in, so this excludes it explicitly.
     */
    fun isUserLoggedInWithRegularAccount(): Boolean {
        return isUserLoggedIn() && !isAnonymousUser()
    }

    fun isAnonymousLoginActive(): Boolean {
        return appSettings?.isAnonymousLoginActive ?: false
    }

    /**
     * True when the app settings ask for anonymous login but no session exists yet.
     */
    fun isAnonymousLoginPending(): Boolean {
        return isAnonymousLoginActive() && !isUserLoggedIn()
    }

    /**
     * All three checks must hold; if the app settings turn anonymous login off, a stored anonymous
     * session is reported as not anonymous.
     */
    fun isAnonymousUser(): Boolean {
        return isAnonymousLoginActive() && isUserLoggedIn() && userRepository.isAnonymousUser()
    }

    val profileName: String
        get() = userRepository.selectedProfile?.name ?: ""

    val email: String
        get() = userRepository.email ?: ""

    private val userSession: LoginSuccessResponse?
        get() = userRepository.userSession

    /**
     * A missing session falls back to -1, so no session, zero slots or a negative count all report
     * that the device limit is exceeded; only a count of 1 or more returns false.
     */
    fun exceededMaxDevices(): Boolean {
        val slotsAvailable = userSession?.sessionSlotsAvailable ?: -1
        return slotsAvailable <= 0
    }

    /**
     * A null session passes a null provider type on to getProviderType.
     */
    fun getUserSessionProviderType(): LoginProvider.ProviderType? {
        val userSession = userRepository.userSession
        return LoginProvider.ProviderType.getProviderType(userSession?.providerType)

    }

    /**
     * -1 means that no session is stored or that it carries no expiry.
     */
    fun getAuthTokenExpirationTime(): Long {
        return userRepository.userSession?.authExpires ?: -1
    }

    val authToken: String?
        get() = userRepository.authToken

    fun getMasterAccountToken(): String? {
        return userRepository.accountToken
    }

    fun supportsMultipleProfiles(): Boolean {
        return appSettings?.userConfigurations?.supportsMultipleProfiles() ?: false
    }

    /**
     * With multiple profiles supported and a profile selected, the profile token is sent;
     * otherwise the account token is sent. Every CRM call below passes this value.
     */
    val accountToken: String?
        get() = if (supportsMultipleProfiles() && userRepository.hasSelectedProfile()) userRepository.selectedProfileToken else userRepository.accountToken

    fun getForensicWMT(): String? {
        return userRepository.forensicWMT
    }

    /**
     * Cache keys are saved even when no session exists; token and expiry change only on a stored
     * session, with "" and -1 replacing null values.
     */
    fun updateAuthToken(authToken: String?, expirationTime: Long?, cacheKeys: List<CacheKeys>?) {
        val session = userSession
        cacheKeysRepository.saveCacheKeys(cacheKeys)
        if (session != null) {
            session.authToken = authToken ?: ""
            session.authExpires = expirationTime ?: -1
            userRepository.setSession(session)
        }
    }

    /**
     * Adds the raw account token and the selected profile token, whatever supportsMultipleProfiles
     * says, unlike accountToken.
     */
    fun addAccountProfileTokens(bundle: Bundle) {
        bundle.putString("account_token", userRepository.accountToken)
        bundle.putString("profile_token", userRepository.selectedProfileToken)
    }

    /* local session data management API */

    open fun logout(videoFeaturesView: AppVideoFeaturesView?, onFinish: Runnable?) {
        // Wrapped in a Runnable so it can run at once or after the user confirms the downloads
        // popup below.
        val logout = Runnable {
            // Inside a Kotlin lambda, this refers to the enclosing BasePresenter, which
            // clearSessionAndFinish then uses for the repository and the ad data.
            val clearSession = Runnable { clearSessionAndFinish(videoFeaturesView, this, onFinish) }
            //API call to logout
            CrmRepositoryImpl()
                    .logout(userRepository.authToken, userRepository.accountToken, "android")
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(object : CompletableObserver {
                        // If detach() clears the container before the server answers, neither
                        // callback runs and the local session stays in place.
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        // Local data is cleared the same way whether the server call succeeds or
                        // fails, so logout also works offline.
                        override fun onComplete() {
                            clearSession.run()
                        }

                        override fun onError(e: Throwable) {
                            clearSession.run()
                        }
                    })
        }

        // Only when there are downloads is the user asked first; the callback given to the popup
        // starts the logout.
        if (videoFeaturesView != null && videoFeaturesView.numberOfDownloads > 0) {
            videoFeaturesView.showLogoutDeletePopup { logout.run() }
        } else {
            logout.run()
        }
    }

    /**
     * Clears downloaded video data, the menu profile, the stored user session, the biometric
     * permission and the parental pin flag for auto play, then ends any Facebook and Twitter
     * sessions before calling onFinish.
     */
    private fun clearSessionAndFinish(videoFeaturesView: AppVideoFeaturesView?, presenter: BasePresenter, onFinish: Runnable?) {
        videoFeaturesView?.deleteAllCacheVideoData()
        MenuUtils.clearProfile()
        // Requests fresh ad targeting data, which createAdTargetingData delivers through its
        // callback into the stored ad data.
        presenter.determineAdvertisingInfo()
        presenter.userRepository.logout()
        SharedPreferencesUtils.resetUserBiometricAuthPermissionState()
        AppUtils.setHasInsertedParentalPinForAutoPlay(false)

        // terminate Facebook session if it's open
        if (LoginManager.getInstance() != null) {
            // Only an existing, unexpired Facebook access token leads to a Facebook logout.
            val accessToken = AccessToken.getCurrentAccessToken()
            if (accessToken != null && !accessToken.isExpired) {
                LoginManager.getInstance().logOut()
            }
        }

        // disconnect Twitter session
        TwitterCore.getInstance()?.sessionManager?.clearActiveSession()

		// Runs on the thread that called clearSessionAndFinish, which after the logout request is
		// the main thread because of observeOn.
		onFinish?.run()
	}

    /**
     * A logged-in regular user gets the language saved in the account, unless it is empty;
     * anonymous users and logged-out visitors get the language from SharedPreferences. For
     * example, an account language "de" wins for a regular user, while an anonymous user gets the
     * stored preference instead. The result is "" when nothing is stored.
     */
    val appLanguage: String
        /* end local session data management API */
        get() {
            var language = userInfo.userLanguage
            if (isUserLoggedIn()) {
                if (language.isNullOrEmpty() || isAnonymousUser()) {
                    language = SharedPreferencesUtils.getLanguage()
                }
            } else {
                language = SharedPreferencesUtils.getLanguage()
            }
            return language ?: ""
        }

    /**
     * Names the language in that same language and capitalizes the first letter with the root
     * locale, so "fr" gives "Français"; an empty language code gives an empty name, which skips
     * the substring step.
     */
    val appLanguageAsReadableName: String?
        get() {
            val locale = Locale(appLanguage)
            var name = locale.getDisplayName(locale)
            if (name.isNotEmpty()) {
                name = name.substring(0, 1).uppercase(Locale.ROOT) + name.substring(1)
            }
            return name
        }

    /**
     * The device default locale, independent of the account and stored preferences used by
     * appLanguage.
     */
    val deviceLanguage: String
        get() = Locale.getDefault().language

    fun getScreensaverInfo(): Screensaver? {
        return settingsRepository.getSettings()?.screensaver
    }

    /**
     * The SharedPreferences copy is always written, so the choice survives logout; the account
     * copy changes only when a session exists.
     */
    fun setAppLocalLanguage(language: String?) {
        if (isUserLoggedIn()) {
            userRepository.setLanguage(language)
        }

        SharedPreferencesUtils.setLanguage(language)
    }

    /**
     * Never null: without stored account data an empty AccountData is returned, so callers get
     * empty fields instead of null checks.
     */
    val userInfo: AccountInfoResponse.AccountData
        get() = userRepository.userInfo ?: AccountInfoResponse.AccountData()

    /**
     * Order of lookup: the logged-in user's parental control country code, then the app default
     * age rating country code, then the language value stored in SharedPreferences, if either code
     * before it is null or empty.
     */
    fun getUserCountry(): String? {
        val userInfo = userInfo
        val appSettings = appSettings
        if (isUserLoggedIn()) {
            val countryCodeUser = userInfo.parentalControls?.setting?.countryCode
            if (!countryCodeUser.isNullOrEmpty()) {
                return countryCodeUser
            }
        }
        val countryCodeApp = appSettings?.defaultAgeRatingCountryCode
        return if (countryCodeApp.isNullOrEmpty()) {
            SharedPreferencesUtils.getLanguage()
        } else {
            countryCodeApp
        }
    }

    /**
     * Like setAppLocalLanguage, the account value changes only when a session exists, while the
     * SharedPreferences copy is always written.
     */
    fun setUserCountry(country: String?) {
        if (isUserLoggedIn()) {
            userRepository.setCountry(country)
        }

        SharedPreferencesUtils.setCountry(country)
    }

    fun getDefaultLanguage(): String {
        val lang = appSettings?.defaultLanguage
        return lang ?: ""
    }

    fun getSelectedProfile(): ProfilesResponse.Profile? {
        return userRepository.selectedProfile
    }

    // Callers read the selected profile in both forms, as getSelectedProfile() and as a property.
    val selectedProfile: ProfilesResponse.Profile?
        @JvmName("selectedProfile") get() = getSelectedProfile()

    /**
     * Ad targeting data is refreshed even when no session exists; the profile is stored only for a
     * logged-in user.
     */
    fun setSelectedProfile(profile: ProfilesResponse.Profile?) {
        determineAdvertisingInfo()
        if (isUserLoggedIn()) {
            userRepository.setSelectedProfile(profile)
        }
    }

    /**
     * The watermarking token of the signed-in session, for the players.
     */
    @get:JvmName("forensicWMTProperty")
    val forensicWMT: String?
        get() = getForensicWMT()

    fun getAccount(): AccountInfoResponse.AccountData? {
        return userRepository.userInfo
    }

    // Callers read the account in both forms, as getAccount() and as a property.
    val account: AccountInfoResponse.AccountData?
        @JvmName("account") get() = getAccount()

    /**
     * -1 when no profile is selected; processBookMark below treats only ids above 0 as a real
     * profile.
     */
    val selectedProfileId: Int
        get() = getSelectedProfile()?.id ?: -1

    fun renameSelectedProfileName(newProfileName: String?) {
        userRepository.setSelectedProfileName(newProfileName)
    }

    // region bookmark
    fun updateBookmark(bookmark: Bookmark?) {
        userRepository.insertBookmark(bookmark)
    }

    private fun deleteBookmarkFromLocalStorage(bookmark: Bookmark) {
        userRepository.deleteBookmark(bookmark)
    }

    /**
     * -1 marks that no bookmark was found for that asset and mode.
     */
    fun getBookmarkByAssetId(assetId: Int, isOfflineMode: Boolean): Long {
        return userRepository.getBookmarkByAssetId(assetId, isOfflineMode) ?: -1
    }

    /**
     * Suspending form of the same lookup, with the same -1 fallback.
     */
    suspend fun getBookmarkByAssetIdAsync(assetId: Int, isOfflineMode: Boolean): Long {
        return userRepository.getBookmarkByAssetIdAsync(assetId, isOfflineMode) ?: -1
    }

    // endregion

    fun addReminder(reminderNotification: ReminderNotification?) {
        userRepository.addReminder(reminderNotification)
    }

    fun removeReminder(reminderId: Long) {
        userRepository.removeReminder(reminderId)
    }

    /**
     * Both a null list and null entries are removed, so callers get a list without nulls.
     */
    val reminders: List<ReminderNotification>
        get() {
            val reminders = userRepository.getReminders() ?: emptyList()
            return reminders.filterNotNull()
        }

    /**
     * Without stored account data this is false.
     */
    fun hasParentalControlsActive(): Boolean {
        val userInfo = userRepository.userInfo
        return userInfo != null && userInfo.isParentalControlsEnabled
    }

    /**
     * Checks if the given error is a type [HttpException] with code 401 - Unauthorized.
     * 401 - Unauthorized is used when session has expired. After Checking,
     * [logout] when return is true.
     *
     * @param throwable exception that is returned from API.
     * @return true when is Unauthorized and false otherwise.
     */
    fun isSessionExpired(throwable: Throwable?): Boolean {
        // Default recovery for an expired session: after the local logout, the whole app restarts.
        return isSessionExpired(throwable, Runnable { AppUtils.restartApp(App.getInstance().applicationContext) })
    }

    /**
     * Checks if the given error is a type [HttpException] with code 401 - Unauthorized.
     * 401 - Unauthorized is used when session has expired. After Checking,
     * [BasePresenter.logout] is executed,
     * and [Runnable.run]  when return is true.
     *
     * @param throwable exception that is returned from API.
     * @param onFinish  runnable will be executed when session data has removed.
     * @return true when is Unauthorized and false otherwise.
     */
    fun isSessionExpired(throwable: Throwable?, onFinish: Runnable?): Boolean {
        // Only an HTTP 401 while a session exists counts; a 401 with no session, other codes and
        // non-HTTP errors return false. With a null onFinish it still returns true but starts no
        // logout.
        if (throwable is HttpException) {
            if (throwable.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (isUserLoggedIn()) {
                    onFinish?.let { logout(null, it) }
                    return true
                }
            }
        }

        return false
    }

    /**
     * An empty list when settings or user configurations are missing.
     */
    val authenticationProviders: List<AuthenticationProvider?>
        get() = appSettings?.userConfigurations?.authenticationProviders ?: emptyList()

    /**
     * Compares the exact string "image"; other types or missing settings give false.
     */
    val isBackgroundImage: Boolean
        get() = settingsRepository.getSettings()?.background?.backgroundType == "image"


    fun getBackground(): Background? {
        return settingsRepository.getSettings()?.background
    }

    // Callers read the background in both forms, as getBackground() and as a property.
    val background: Background?
        @JvmName("background") get() = getBackground()

    /**
     * Always the fixed app color resource, not a value from the app settings.
     */
    val backgroundColor: Int
        get() = ContextCompat.getColor(App.getInstance().context, R.color.color_no_9)

    fun showLogoNavigation(): Boolean {
        val appSettings = appSettings
        return appSettings?.showLogoNavigation() ?: false
    }

    /**
     * Reports "visitor" without a session and "free_user" with no subscriptions; otherwise each
     * subscription's trial end time is compared to now in seconds.
     */
    val userType: String?
        get() {
            if (!isUserLoggedIn()) {
                return "visitor"
            }
            val userInfo = userInfo
            if (userInfo.subscriptions.isNullOrEmpty()) {
                return "free_user"
            }
            // Seconds since the epoch, the unit that trialEndTime is compared in below.
            val nowSeconds = System.currentTimeMillis() / 1000
            var hasExpiredSubscription = false
            var hasActiveSubscription = false
            userInfo.subscriptions?.forEach {
                // A missing or unparsable trial end time becomes now, and now is not below now, so
                // such a subscription counts as active.
                val expirationSeconds = it?.trialEndTime?.toLongOrDefault(nowSeconds) ?: nowSeconds
                if (expirationSeconds < nowSeconds) {
                    hasExpiredSubscription = true
                } else {
                    hasActiveSubscription = true
                }
            }
            // An expired trial wins: one subscription whose trial has ended makes "subscriber"
            // even if others are still in trial; only trials that have not ended give "trialist".
            // Null is returned only when the list held entries but none was checked.
            return when {
                hasExpiredSubscription -> "subscriber"
                hasActiveSubscription -> "trialist"
                else -> null
            }
        }

    fun addOfflineFirebaseAnalyticsEvent(event: OfflineFirebaseAnalyticsEvent?) {
        offlineFirebaseAnalyticsEventRepository.addEvent(event)
    }

    fun removeOfflineFirebaseAnalyticsEvent(event: OfflineFirebaseAnalyticsEvent) {
        offlineFirebaseAnalyticsEventRepository.removeRemove(event.id)
    }

    /**
     * Sends every stored event but does not remove them; removal goes through
     * removeOfflineFirebaseAnalyticsEvent.
     */
    fun sendOfflineFirebaseAnalyticsEvents(firebaseAnalytics: FirebaseAnalytics?) {
        val events = offlineFirebaseAnalyticsEventRepository.allEvents ?: emptyList()
        for (item in events) {
            item?.sendEvent(firebaseAnalytics)
        }
    }

    val userConfigurationsProfileFeatures: ProfileFeatures?
        get() = appSettings?.userConfigurations?.profileFeatures

    /**
     * Like the other user configuration flags, only the value 1 is true.
     */
    fun isParentalRatingPresented(): Boolean {
        return appSettings?.userConfigurations?.parentalRatingPresented == 1
    }

    fun isParentalPinEnabled(): Boolean {
        return appSettings?.userConfigurations?.parentalControlEnabled == 1
    }

    /**
     * Puts the bookmark parameters into result as a JSON string under bookmark_params, not as a
     * nested object. A JSONException is only printed, so the caller may get a partial object.
     */
    fun getBookmarkEndpointParams(assetId: String?): JSONObject {
        val result = JSONObject()
        try {
            val bookmarkParams = JSONObject()
            bookmarkParams.put("authorization", "Bearer " + authToken)
            bookmarkParams.put("accept_language", appLanguage)
            bookmarkParams.put("account_token", accountToken)
            bookmarkParams.put("asset_id", assetId)
            bookmarkParams.put("device_type", "android")

            result.put("base_url", ApiUtils.getBaseUrl())
            result.put("bookmark_params", bookmarkParams.toString())

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * If nothing is stored, the default instance is saved first, so later calls find that same
     * stored value.
     */
    fun getLastAdTargetingData(): AdTargetingData {
        var stored = adTargetingDataRepository.lastAdTargetingData
        if (stored == null) {
            stored = AdTargetingData.defaultInstance
            replaceAllAdTargetingData(stored)
        }

        return stored!!
    }

    /**
     * Passes true as the first argument, and null entries are removed before saving.
     */
    private fun replaceAllAdTargetingData(vararg array: AdTargetingData?) {
        adTargetingDataRepository.addAllAdTargetingData(true, array.filterNotNull())
    }

    fun getOption(optionId: Int): Options? {
        return optionsRepository.getOption(optionId)
    }

    /**
     * Keeps only Android options, and download options only while downloads are enabled in App;
     * the filter runs on every read.
     */
    private val allOptions: List<Options>
        // only Android options; download options only when downloads are enabled
        get() {
            return ListUtils.filter(optionsRepository.allOptions) { item ->
                if (!item.isAndroidOption) {
                    return@filter false
                }
                if (item.isDownloadsOption) {
                    return@filter App.getInstance().isDownloadEnabled
                }
                true
            }
        }

    val allOptionsOrdered: List<Options>
        get() = Options.orderByPosition(allOptions)

    /**
     * Deletes every stored option before inserting, so the new list fully replaces the old one
     * after the auth filtering.
     */
    fun replaceLocalOptions(optionsList: List<Options?>?) {
        optionsRepository.deleteAllOptions()
        optionsRepository.addAllOptions(filterOptionsUsingAuthSettings(optionsList?.filterNotNull()))
    }

    fun insertLocalOptions(vararg optionsArray: Options?) {
        optionsRepository.addAllOptions(filterOptionsUsingAuthSettings(optionsArray.filterNotNull()))
    }

    /**
     * When the app settings do not confirm login support, "signin" options are removed, and
     * "signup" ones likewise for registration; missing settings count as unsupported, and the
     * match ignores case.
     */
    private fun filterOptionsUsingAuthSettings(optionsList: List<Options>?): List<Options> {
        return ListUtils.filter(optionsList) { item ->
            if (appSettings?.userConfigurations?.authenticationScreens?.supportsLogin() != true && item.customValue.equals("signin",
                            ignoreCase = true)) {
                return@filter false
            }
            if (appSettings?.userConfigurations?.authenticationScreens
                            ?.supportsRegistration() != true && item.customValue.equals("signup", ignoreCase = true)) {
                return@filter false
            }
            true
        }
    }

    /**
     * Looks the option up by id first, so an option that was never stored is ignored.
     */
    fun deleteLocalOptions(optionToDelete: Options) {
        val option = optionsRepository.getOption(optionToDelete.id)
        if (option != null) {
            optionsRepository.removeOption(option.id)
        }
    }

    // region widgets repository save and get

    @JvmOverloads
    fun addWidgets(widgets: Widgets?, response: WidgetsRepositoryResponse? = null) {
        // A null widget is stored as an empty Widgets object, not skipped.
        widgetsRepository.addWidget(widgets ?: Widgets(), response)
    }

    /**
     * Results come back through the given response object, not as a return value.
     */
    fun getWidgetsAndRemove(widgetId: Long, response: WidgetsRepositoryResponse?) {
        widgetsRepository.getAndRemove(widgetId, response)
    }

    // endregion

    // region available subscription repository save and get

    fun replaceAvailableSubscriptions(availableSubscriptions: List<AvailableSubscriptionsResponse.SubscriptionData>?) {
        // Replaces the stored list; a null list becomes empty and null entries are removed.
        subscriptionsRepository.setAvailableSubscriptions((availableSubscriptions
                ?: emptyList()).filterNotNull())
    }

    private fun getAvailableSubscriptionsLocally(): List<AvailableSubscriptionsResponse.SubscriptionData> {
        return subscriptionsRepository.availableSubscriptions
    }

    fun hasAvailableSubscriptions(): Boolean {
        return getAvailableSubscriptionsLocally().isNotEmpty()
    }

    fun supportsBiometricLogin(): Boolean {
        val appSettings = appSettings
        return appSettings?.userConfigurations?.supportsBiometricLogin() ?: false
    }

    /**
     * Needs both the subscriptions feature flag and at least one locally stored available
     * subscription; a missing flag counts as false.
     */
    fun supportsSubscriptions(): Boolean {
        return appSettings?.userConfigurations?.profileFeatures?.isSubscriptionsActive ?.let {
            it && hasAvailableSubscriptions()
        } ?: false
    }

    /**
     * The listener is called on the main thread on success only; on error it is never called.
     */
    fun getAllLiveReminder(listener: LiveReminderListener) {
        liveEventNotificationRepository.allReminder
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<List<LiveEventReminder?>> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(t: List<LiveEventReminder?>) {
                        listener.onReminder(t)
                    }

                    // Errors are ignored, so the listener gets no callback on failure.
                    override fun onError(e: Throwable) {}
                })
    }

    fun isMyStuffPurchases(): Boolean {
        val appSettings = appSettings
        return appSettings?.featureFlags?.isMyStuffPurchases ?: false
    }

    /**
     * Returns the repository's result unchanged.
     */
    fun removeLiveReminder(rId: Int): Int {
        return liveEventNotificationRepository.removeReminder(rId)
    }

    /**
     * Asynchronous: the new data replaces the stored ad targeting data when createAdTargetingData
     * calls back, not before this method returns.
     */
    fun determineAdvertisingInfo() {
        AdTargetingData.createAdTargetingData { adTargetingData ->
            replaceAllAdTargetingData(adTargetingData)
        }
    }

    fun getDeviceId(): String {
        return AppUtils.getDeviceId()
    }

    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface LiveReminderListener {
        fun onReminder(liveEventReminders: List<LiveEventReminder?>)
    }

    // region Bookmark to CMS

    private fun sendBookmarkToCms(assetId: Long, playBackDuration: Long, releaseStream: Int = 0) {
        // Converts the playback duration from milliseconds to whole seconds, so 90500 becomes 90;
        // it sends the selected profile token, or an empty string when none is selected. Results
        // are ignored in both callbacks.
        crmRepository
            .bookmark(
                authToken,
                appLanguage,
                userRepository.selectedProfile?.token.orEmpty(),
                "android",
                assetId,
                TimeUnit.MILLISECONDS.toSeconds(playBackDuration),
                releaseStream)
            ?.delay(0, TimeUnit.SECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(Schedulers.computation())
            ?.subscribeWith(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                }

                override fun onError(e: Throwable) {
                }

            })

    }

    /**
     * The local bookmark is always stored; the CMS is called only when not offline.
     */
    fun sendBookmark(assetId: Long, playBackDuration: Long, isOfflineMode: Boolean, releaseStream: Int) {
        updateBookmark(Bookmark(TimeUtils.convertToSeconds(playBackDuration), "1", assetId.toString(), selectedProfileId, isOfflineMode))
        if (!isOfflineMode) {
            sendBookmarkToCms(assetId, playBackDuration, releaseStream)
        }
    }

    fun deleteBookmark(assetId: Long, isOfflineMode: Boolean) {
        // Removes the local bookmark and, when online, sends the bookmark's value for a zero
        // duration to the CMS with releaseStream left at 0.
        val bookmark = Bookmark(TimeUtils.convertToSeconds(0), "1", assetId.toString(), selectedProfileId, isOfflineMode)
        deleteBookmarkFromLocalStorage(bookmark)
        if (!isOfflineMode) {
            sendBookmarkToCms(assetId, bookmark.bookmark)
        }
    }

    /**
     * Passes the current wall-clock time in milliseconds as the playback duration.
     */
    fun sendBookmark(assetId: Long, isOfflineMode: Boolean, releaseStream: Int) {
        sendBookmark(assetId, System.currentTimeMillis(), isOfflineMode, releaseStream)
    }

    /**
     * Same as the overload above, with releaseStream 0 and the asset id widened to Long.
     */
    fun sendBookmark(assetId: Int, isOfflineMode: Boolean) {
        sendBookmark(assetId.toLong(), System.currentTimeMillis(), isOfflineMode, 0)
    }

    fun processBookMark(bookmarks: List<Bookmark?>?): List<Bookmark?>? {
        // Changes the given bookmarks in place and returns the same list. The unique id joins the
        // asset and profile ids as text: asset "123" with profile 45 gives 12345, while without a
        // profile it is just 123.
        ListUtils.forEach(bookmarks?.filterNotNull()) { item ->
            item.profileId = selectedProfileId
            // unique id combines asset and profile ids when a profile is set
            item.uniqueId = if (item.profileId > 0) ("" + item.assetId + item.profileId).toLong() else item.assetId.toLong()
        }
        return bookmarks
    }

    // endregion

    fun checkBaseParentalPin(pin: String?, callback: (Boolean, String?) -> Unit) {
        // On success it records that the parental pin was entered and calls back with true and no
        // message.
        crmRepository
            .checkParentalPin(authToken,
                appLanguage,
                accountToken.orEmpty(),
                "android",
                pin.orEmpty())
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    AppUtils.setHasInsertedParentalPin(true)
                    callback.invoke(true, null)
                }

                override fun onError(e: Throwable) {
                    // An expired session triggers the restarting logout and skips the callback
                    // entirely.
                    if (isSessionExpired(e)) {
                        return
                    }

                    val errorMessage = ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault()
                    callback.invoke(false, errorMessage)
                }
            })
    }

    fun getDownloadRules(): DownloadRules {
        return appSettings?.downloadRules
                ?: DownloadRules.getDownloadRulesDefaultInstance()
    }

    /**
     * On success nothing calls displayLoading; the view is told to restore only when no paid
     * subscription is found and the user is not anonymous.
     */
    fun getActiveSubscriptions(view: RestoreSubscriptionsView) {
        crmRepository
            .fetchUserSubscriptions(authToken, appLanguage, accountToken.orEmpty(), "android")
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleObserver<ProfileSubscriptionsResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: ProfileSubscriptionsResponse) {
                    val activeSubscriptions = response.subscriptions
                    // With a paid subscription there is nothing to restore, so the view gets no
                    // call.
                    if (activeSubscriptions.hasAPaidSubscription()) {
                        return
                    }

                    if (isAnonymousUser()) {
                        return
                    }

                    view.restoreSubscriptions(activeSubscriptions)
                }

                // The error message shown is the throwable's localized message, not the parsed API
                // error used in checkBaseParentalPin.
                override fun onError(e: Throwable) {
                    view.displayLoading(false)
                    view.onError(Error(e.localizedMessage))
                }
            })
    }

    /**
     * Requests only subscriptions with the "expired" filter and hands the list to the view after
     * hiding its loading state.
     */
    fun getExpiredSubscriptions(view: RestoreSubscriptionsView) {
        crmRepository
            .fetchUserSubscriptionsWithFilter(authToken, appLanguage, accountToken.orEmpty(), "android", "expired")
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleObserver<ProfileSubscriptionsResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: ProfileSubscriptionsResponse) {
                    val subscriptions = response.subscriptions
                    view.displayLoading(false)
                    view.onExpiredSubscriptions(subscriptions)
                }

                override fun onError(e: Throwable) {
                    view.displayLoading(false)
                    view.onError(Error(e.localizedMessage))
                }
            })
    }

    /**
     * Null arguments are sent as empty strings; on success, the view only learns that the renewal
     * went through.
     */
    fun renewSubscription(view: RestoreSubscriptionsView, paymentGateway: String?, productId: String?, subscriptionToken: String?) {
        crmRepository
            .fetchRenewSubscription(authToken,
                    appLanguage,
                    accountToken.orEmpty(),
                    "android",
                    paymentGateway.orEmpty(),
                    productId.orEmpty(),
                    subscriptionToken.orEmpty())
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    view.onRenewSuccess()
                }

                override fun onError(e: Throwable) {
                    view.onError(Error(e.localizedMessage))
                }
            })
    }

    /**
     * Saves the returned keys on success; failures are ignored, and the stored keys stay as they
     * were.
     */
    fun loadCacheKeys() {
        cmsrepository.fetchCacheKeys(appLanguage, "android", authToken)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(object : SingleObserver<CacheKeysResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(response: CacheKeysResponse) {
                        cacheKeysRepository.saveCacheKeys(response.getData())
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    /**
     * Gives code without a presenter of its own a shared instance.
     */
    companion object {

        /**
         * Built lazily with no CompositeDisposable, so calls made through it are never tracked and
         * detach has no effect.
         */
        private val defaultInstance: BasePresenter by lazy { BasePresenter(false) }

        @JvmStatic
        fun getInstance(): BasePresenter {
            return defaultInstance
        }
    }

    /**
     * Each presenter creates its own repository instances; properties that read repositories work
     * only after this block has run.
     */
    init {
        settingsRepository = SettingsRepositoryImpl()
        subscriptionsRepository = SubscriptionsRepositoryImpl()
        cacheKeysRepository = CacheKeysRepositoryImpl()
        userRepository = UserRepositoryImpl()
        cmsrepository = CmsRepositoryImpl()
        offlineFirebaseAnalyticsEventRepository = OfflineFirebaseAnalyticsEventRepositoryImpl()
        optionsRepository = OptionsRepositoryImpl()
        widgetsRepository = WidgetsRepositoryImpl()
        liveEventNotificationRepository = LiveEventNotificationRepositoryImpl()
        adTargetingDataRepository = AdTargetingDataRepositoryImpl()
    }
}
