/*
 * Keeps app settings and small bits of UI, player and rate-app popup state in Android
 * SharedPreferences, through one object whose methods each open a preferences file, read or write
 * one or a few keys, and return. Most methods use the file whose name getSharedPreferenceFileName
 * builds from the given Application, while the log-on counters use a separate file named by
 * LOGGED_ON_COUNTER. The rate-app popup methods share a group of keys: an interactions counter, a
 * displayed counter, a last-shown timestamp, button flags and a stored major version. Writes go
 * through apply(), so a later read in the same process sees the new value at once while the disk
 * write happens in the background.
 */
package uk.brinerix.template.utils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import uk.brinerix.template.App
import uk.brinerix.template.models.custom.PlayingStreamData
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BasePresenter

/**
 * Holds no state of its own between calls: each method fetches the SharedPreferences again, with
 * the Application defaulting to App.getInstance(). Most public methods carry JvmStatic and
 * JvmOverloads, so Java code can call them as static methods and leave out trailing default
 * arguments.
 */
object SharedPreferencesUtils {

    /**
     * Common method to get a SharePrefs name
     */
    private fun getSharedPreferenceFileName(app: Application = App.getInstance()): String = SHARED_PREF_FILE_NAME + AppUtils.getSharePrefsName(app)

    @JvmStatic
    @JvmOverloads
    fun savePlayingStreamData(playingStreamData: PlayingStreamData?, app: Application = App.getInstance()) {
        val sharedPrefs = app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE)
        playingStreamData?.let {
            sharedPrefs.edit().putInt(PLAYER_ASSET_ID, it.assetId).apply()
            sharedPrefs.edit().putLong(PLAYER_PLAYING_TIME, it.playingTime).apply()
        } ?: run {
            sharedPrefs.edit().remove(PLAYER_ASSET_ID).apply()
            sharedPrefs.edit().remove(PLAYER_PLAYING_TIME).apply()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun getPlayingStreamData(app: Application = App.getInstance()): PlayingStreamData? {
        val sharedPrefs = app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE)
        val playingStreamData = PlayingStreamData(
                sharedPrefs.getInt(PLAYER_ASSET_ID, -1),
                sharedPrefs.getLong(PLAYER_PLAYING_TIME, -1)
        )
        // Both keys default to -1 when absent, and a negative value in either field yields null.
        // Example: assetId 42 stored with no playing time reads as (42, -1) and returns null,
        // while asset 42 with a stored time of 0 returns the object, because only values below
        // zero are rejected.
        return if (playingStreamData.assetId < 0 || playingStreamData.playingTime < 0) null else playingStreamData
    }

    @JvmStatic
    @JvmOverloads
    fun getRateAppPopupInteractionsCounter(app: Application = App.getInstance()): Long {
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getLong(RATING_APP_POPUP_INTERACTIONS_COUNTER, 0)
    }

    /**
     * A null version leaves any stored value untouched rather than clearing it. Called with no
     * arguments, it records AppUtils.getAppMajorVersion() as of the call.
     */
    @JvmStatic
    @JvmOverloads
    fun setPreviousAppMajorVersionRateAppPopup(app: Application = App.getInstance(),
                                               appMajorVersion: String? = AppUtils.getAppMajorVersion()) {
        val sharedPrefs = app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE)
        if (appMajorVersion != null) {
            sharedPrefs.edit().putString(RATING_APP_POPUP_MAJOR_APP_VERSION, appMajorVersion).apply()
        }
    }

    /**
     * When nothing has been stored, the fallback is the current major version, so before the first
     * setPreviousAppMajorVersionRateAppPopup the stored and current versions read as equal.
     */
    private fun getPreviousAppMajorVersionRateAppPopup(app: Application = App.getInstance()): String? {
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getString(RATING_APP_POPUP_MAJOR_APP_VERSION, AppUtils.getAppMajorVersion())
    }

    @JvmStatic
    @JvmOverloads
    fun isPreviousAppMajorVersionSameAsCurrentVersion(app: Application = App.getInstance(),
                                                      appMajorVersion: String? = AppUtils.getAppMajorVersion()): Boolean {
        // Reads the stored version twice and compares it with the given one, ignoring case. Either
        // side being null gives false. Example: stored "2" against current "3" gives false. With
        // nothing stored and the default current version, the result is true through the fallback
        // above, unless AppUtils.getAppMajorVersion() returns null.
        return getPreviousAppMajorVersionRateAppPopup(app) != null && appMajorVersion != null && getPreviousAppMajorVersionRateAppPopup(app).equals(appMajorVersion, ignoreCase = true)
    }

    @JvmStatic
    @JvmOverloads
    fun incrementRateAppPopupInteractionsCounter(app: Application = App.getInstance()) {
        val sharedPrefs = app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE)
        val currentCounter = sharedPrefs.getLong(RATING_APP_POPUP_INTERACTIONS_COUNTER, 0)
        // Reads the value, then writes it back in a separate step. Starting from an absent key,
        // the first call stores 1 and the next stores 2.
        sharedPrefs.edit().putLong(RATING_APP_POPUP_INTERACTIONS_COUNTER, currentCounter + 1).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun resetRateAppPopupInteractionsCounter(app: Application = App.getInstance()) {
        // Writes 0 rather than removing the key. Since the getter's default is also 0, both cases
        // read the same.
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putLong(RATING_APP_POPUP_INTERACTIONS_COUNTER, 0).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun incrementRateAppPopupDisplayedCounterAndTimestamp(timestamp: Long = System.currentTimeMillis(),
                                                  app: Application = App.getInstance()) {
        // Writes the timestamp first, then the counter. The counter read sees earlier apply()
        // writes because apply updates the in-memory map before returning. Example: a counter of 2
        // becomes 3, and the last-shown time becomes the given timestamp, which defaults to now.
        setRateAppPopupLastTimeWasDisplayed(timestamp, app)
        setRateAppPopupDisplayedCounter(getRateAppPopupDisplayedCounter(app) + 1, app)
    }

    @JvmStatic
    @JvmOverloads
    fun setRateAppPopupLastTimeWasDisplayed(timestamp: Long, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putLong(RATING_APP_POPUP_LAST_TIME_DISPLAYED, timestamp).apply()
    }

    /**
     * @return the number of days since the rate app popup was displayed last time or 0 if there is no such registered case:
     */
    @JvmStatic
    @JvmOverloads
    fun getRateAppPopupLastTimeWasDisplayed(timestamp: Long = System.currentTimeMillis(),
                                            app: Application = App.getInstance()): Long {
        val lastTime = app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getLong(RATING_APP_POPUP_LAST_TIME_DISPLAYED, 0)
        // A stored 0 or an absent key means the popup was never shown, so the result is 0.
        // Otherwise the millisecond difference is truncated to whole days: a timestamp 2 days and
        // 23 hours after the stored time gives 2. A timestamp earlier than the stored time gives
        // zero or a negative count.
        return if (lastTime > 0) TimeUnit.MILLISECONDS.toDays(timestamp - lastTime) else 0
    }

    /**
     * Sets the flag the if dont ask button was selected.
     */
    @JvmStatic
    @JvmOverloads
    fun setRateAppPopupDontAskBtnSelected(dontAskBtnSelected: Boolean, app: Application = App.getInstance()) {
        // Stores the flag exactly as given. isRateAppPopupDontAskBtnSelected reads it back with a
        // default of false.
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putBoolean(RATING_APP_POPUP_DONT_ASK_BTN_SELECTED, dontAskBtnSelected).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun isRateAppPopupDontAskBtnSelected(app: Application = App.getInstance()): Boolean {
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getBoolean(RATING_APP_POPUP_DONT_ASK_BTN_SELECTED, false)
    }

    /**
     * Sets the flag the if rate button action was selected.
     */
    @JvmStatic
    @JvmOverloads
    fun setRateAppPopupRateBtnSelected(rateBtnSelected: Boolean, app: Application = App.getInstance()) {
        // Separate key from the don't-ask and remind-later flags, so setting one leaves the others
        // as they were.
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putBoolean(RATING_APP_POPUP_RATE_BTN_SELECTED, rateBtnSelected).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun isRateAppPopupRateBtnSelected(app: Application = App.getInstance()): Boolean {
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getBoolean(RATING_APP_POPUP_RATE_BTN_SELECTED, false)
    }

    /**
     * Sets the flag the if remind later button was selected.
     */
    @JvmStatic
    @JvmOverloads
    fun setRateAppPopupRemindLaterBtnSelected(rateBtnSelected: Boolean, app: Application = App.getInstance()) {
        // Writes only the remind-later key; the rate-button flag is left unchanged.
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putBoolean(RATING_APP_POPUP_REMIND_LATER_BTN_SELECTED, rateBtnSelected).apply()
    }

    /**
     * Private, so within this object the displayed counter changes only through
     * incrementRateAppPopupDisplayedCounterAndTimestamp.
     */
    private fun setRateAppPopupDisplayedCounter(value: Long, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putLong(RATING_APP_POPUP_RATE_DISPLAYED_COUNTER, value).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun getRateAppPopupDisplayedCounter(app: Application = App.getInstance()): Long {
        // Reads 0 until the popup has been recorded as displayed at least once.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getLong(RATING_APP_POPUP_RATE_DISPLAYED_COUNTER, 0)
    }

    /**
     * This method is to track how many times a user has been successfully logged on
     */
    @JvmStatic
    @JvmOverloads
    fun getAndIncrementLoggedOnCounter(accountToken: String?, app: Application = App.getInstance()): Int {
        // Uses its own file named by LOGGED_ON_COUNTER, with the account token itself as the key,
        // so each token keeps its own count apart from the main settings file.
        val sharedPreferences = app.applicationContext.getSharedPreferences(LOGGED_ON_COUNTER, Context.MODE_PRIVATE)
        val loggedOnTimes = sharedPreferences.getInt(accountToken, 0)
        sharedPreferences.edit().putInt(accountToken, loggedOnTimes + 1).apply()
        // Returns the count from before this call. The first log-on for a token returns 0 and
        // stores 1; the third returns 2 and stores 3.
        return loggedOnTimes
    }

    @JvmStatic
    @JvmOverloads
    fun resetLoggedOnCounter(accountToken: String?, app: Application = App.getInstance()) {
        // Sets the token's count to 0, so the next getAndIncrementLoggedOnCounter for it returns 0
        // again.
        app.applicationContext.getSharedPreferences(LOGGED_ON_COUNTER, Context.MODE_PRIVATE)
                .edit().putInt(accountToken, 0).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun setCurrentApi(currentApi: String?, app: Application = App.getInstance()) {
        // Passing null to putString removes the key, so getCurrentApi then falls back to the
        // caller's default.
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putString(CURRENT_API, currentApi).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun getCurrentApi(defaultApi: String?, app: Application = App.getInstance()): String? {
        // Returns the stored API value, or defaultApi when setCurrentApi has never run or was last
        // given null.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getString(CURRENT_API, defaultApi)
    }

    @JvmStatic
    @JvmOverloads
    fun getLanguage(app: Application = App.getInstance()): String? {
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getString(LANGUAGE_KEY, "")
    }

    @JvmStatic
    @JvmOverloads
    fun setLanguage(language: String?, app: Application = App.getInstance()) {
        val sharedPrefs = app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE)
        // Null removes the key, so getLanguage falls back to its default.
        if (language != null) {
            sharedPrefs.edit().putString(LANGUAGE_KEY, language).apply()
        } else {
            sharedPrefs.edit().remove(LANGUAGE_KEY).apply()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun setCountry(country: String?, app: Application = App.getInstance()) {
        // Null removes COUNTRY_KEY, since putString with null acts as remove, and hasCountry then
        // returns false.
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putString(COUNTRY_KEY, country).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun hasCountry(app: Application = App.getInstance()): Boolean {
        // Checks only whether the key exists, not its value.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).contains(COUNTRY_KEY)
    }

    @JvmStatic
    @JvmOverloads
    fun setParentalControls(areParentalControlsEnabled: Boolean, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putBoolean(PARENTAL_CONTROLS_KEY, areParentalControlsEnabled).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun setWifiOnly(wifiOnly: Boolean, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putBoolean(WIFI_ONLY_KEY, wifiOnly).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun isWifiOnly(app: Application = App.getInstance()): Boolean {
        // DEFAULT_WIFI_ONLY applies until setWifiOnly has run.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getBoolean(WIFI_ONLY_KEY, DEFAULT_WIFI_ONLY)
    }

    /**
     * Lacks JvmStatic and JvmOverloads, so Java callers must reach it through the object instance
     * and pass the Application explicitly. The same holds for getLayoutId.
     */
    fun setLayoutId(layoutId: Int, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putInt(LAYOUT_ID_KEY, layoutId).apply()
    }

    fun getLayoutId(app: Application = App.getInstance()): Int {
        // Reads 0 when no layout id has been stored.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getInt(LAYOUT_ID_KEY, 0)
    }

    @JvmStatic
    @JvmOverloads
    fun setFirebaseToken(firebaseToken: String?, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putString(FIREBASE_TOKEN_KEY, firebaseToken).apply()
    }

    /**
     * The two Boolean defaults come from BasePresenter.getInstance() at the moment of the call, so
     * callers may pass them to avoid that lookup.
     */
    @JvmStatic
    @JvmOverloads
    fun didUserBiometricAuthAfterAppLaunched(
        app: Application = App.getInstance(),
        isUserLoggedIn: Boolean = BasePresenter.getInstance().isUserLoggedIn(),
        isAnonymousUser: Boolean = BasePresenter.getInstance().isAnonymousUser()
    ): Boolean {
        val sharedPrefs = app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE)
        // The stored flag counts only for a logged-in, non-anonymous user. Anyone else gets false,
        // whatever value is stored.
        return if (isUserLoggedIn && !isAnonymousUser) {
            sharedPrefs.getBoolean(BIOMETRIC_AUTH_KEY, false)
        } else {
            false
        }
    }

    @JvmStatic
    @JvmOverloads
    fun setUserBiometricAuthAfterAppLaunched(useBiometric: Boolean, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putBoolean(BIOMETRIC_AUTH_KEY, useBiometric).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun hasUserBiometricAuthPermission(app: Application = App.getInstance()): Boolean {
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getBoolean(BIOMETRIC_AUTH_USER_PERMISSION_KEY, false)
    }

    @JvmStatic
    @JvmOverloads
    fun setUserBiometricAuthPermission(useBiometric: Boolean, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putBoolean(BIOMETRIC_AUTH_USER_PERMISSION_KEY, useBiometric).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun saveMenuOptions(optionsList: List<Options?>?, app: Application = App.getInstance()) {
        // A null list writes nothing, so any options stored earlier stay in place. Null entries
        // are dropped before Gson encodes the list, so a list holding only nulls is stored as an
        // empty JSON array.
        if (optionsList != null) {
            val sharedPrefs = app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE)
            val menuOptionsJson = Gson().toJson(optionsList.filterNotNull())
            sharedPrefs.edit().putString(MAIN_MENU_OPTIONS, menuOptionsJson).apply()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun getMenuOptions(app: Application = App.getInstance()): List<Options>? {
        val sharedPrefs = app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE)
        val menuOptionsJson = sharedPrefs.getString(MAIN_MENU_OPTIONS, null)
        // With nothing stored, the string is null and Gson.fromJson returns null. The anonymous
        // TypeToken keeps the List element type at run time, so Gson builds Options objects
        // instead of generic maps.
        return Gson().fromJson(menuOptionsJson, object : TypeToken<List<Options?>?>() {}.type)
    }

    @JvmStatic
    @JvmOverloads
    fun resetUserBiometricAuthPermissionState(app: Application = App.getInstance()) {
        // Clears both the per-launch flag and the permission flag, each through its own setter and
        // apply.
        setUserBiometricAuthAfterAppLaunched(false, app)
        setUserBiometricAuthPermission(false, app)
    }

    @JvmStatic
    @JvmOverloads
    fun getPlayerEpisodeSelectedId(app: Application = App.getInstance()): Int {
        // Returns -1 when no id is stored. The player, selected and cast episode ids use three
        // different keys, so writing one never changes the others.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getInt(PLAYER_EPISODE_SELECTED_ID, -1)
    }

    @JvmStatic
    @JvmOverloads
    fun setPlayerEpisodeSelectedId(episodeSelectedId: Int, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putInt(PLAYER_EPISODE_SELECTED_ID, episodeSelectedId).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun getSelectedEpisodeId(app: Application = App.getInstance()): Int {
        // Returns -1 until setSelectedEpisodeId has run.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getInt(EPISODE_SELECTED_ID, -1)
    }

    @JvmStatic
    @JvmOverloads
    fun setSelectedEpisodeId(episodeSelectedId: Int, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putInt(EPISODE_SELECTED_ID, episodeSelectedId).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun getMyStuffCategoryToLoad(app: Application = App.getInstance()): String? {
        // Returns null when nothing is stored. Passing null to setMyStuffCategoryToLoad removes
        // the key, so it reads as null again.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getString(MYSTUFF_CATEOGY_TOLOAD, null)
    }

    @JvmStatic
    @JvmOverloads
    fun setMyStuffCategoryToLoad(categoryToLoad: String?, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putString(MYSTUFF_CATEOGY_TOLOAD, categoryToLoad).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun setOnLivePlayerActivityBackPress(onBackPress: Boolean, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putBoolean(ON_BACK_PRESS, onBackPress).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun isLivePlayerActivityBackKeyPressed(app: Application = App.getInstance()): Boolean {
        // False until setOnLivePlayerActivityBackPress stores true. The flag stays stored until it
        // is set back to false.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getBoolean(ON_BACK_PRESS, false)
    }

    @JvmStatic
    @JvmOverloads
    fun setFavouriteTabPosition(tabPosition: Int, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putInt(FAVOURITE_TAB_POSITION, tabPosition).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun getFavouriteTabPosition(app: Application = App.getInstance()): Int {
        // Returns -1 until setFavouriteTabPosition runs. The value lives under the key string
        // TAB_POSITION.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getInt(FAVOURITE_TAB_POSITION, -1)
    }

    @JvmStatic
    @JvmOverloads
    fun setOnLanguageUpdateRequest(changeLanguage: Boolean, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putBoolean(ON_CHANGE_LANGUAGE, changeLanguage).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun isChangeLanguageRequested(app: Application = App.getInstance()): Boolean {
        // False until setOnLanguageUpdateRequest stores true. It is not cleared by reading.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getBoolean(ON_CHANGE_LANGUAGE, false)
    }

    @JvmStatic
    @JvmOverloads
    fun saveUserRating(rating: Float, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putFloat(USER_RATING, rating).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun getUserRating(app: Application = App.getInstance()): Float {
        // Returns 0f when no rating has been saved.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getFloat(USER_RATING, 0f)
    }

    @JvmStatic
    @JvmOverloads
    fun setValidateAutoplayEntitlements(validate: Boolean?, app: Application = App.getInstance()) {
        // Null is stored as false, which matches the getter's default, so null and false read back
        // the same.
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putBoolean(VALIDATE_ENTITLEMENT, validate ?: false).apply()
    }

    @JvmStatic
    @JvmOverloads
    fun getValidateAutoplayEntitlements(app: Application = App.getInstance()): Boolean {
        // False until setValidateAutoplayEntitlements stores true.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getBoolean(VALIDATE_ENTITLEMENT, false)
    }

    @JvmStatic
    @JvmOverloads
    fun saveRecentEpisodes(tokenAndSeasonKey: String?, lastEpisode: String?, app: Application = App.getInstance()){
        // The caller's key is written into the same file as the fixed keys below, so a key equal
        // to one of those constant strings would overwrite that setting. Null as lastEpisode
        // removes the entry.
        val sharedPref: SharedPreferences = app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString(tokenAndSeasonKey, lastEpisode)
        editor.apply()

    }

    @JvmStatic
    @JvmOverloads
    fun getRecentEpisode(tokenAndSeasonKey: String?,app: Application = App.getInstance()):String?{
        // Returns null when nothing is saved under that key.
        return app.applicationContext
                .getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE)
                .getString(tokenAndSeasonKey,null)
    }

    @JvmStatic
    @JvmOverloads
    fun getCastEpisodeId(app: Application = App.getInstance()): Int {
        // Returns -1 until setCastEpisodeId has run.
        return app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).getInt(CAST_EPISODE_ID, -1)
    }

    @JvmStatic
    @JvmOverloads
    fun setCastEpisodeId(episodeSelectedId: Int, app: Application = App.getInstance()) {
        app.applicationContext.getSharedPreferences(getSharedPreferenceFileName(app), Context.MODE_PRIVATE).edit().putInt(CAST_EPISODE_ID, episodeSelectedId).apply()
    }

    /**
     * Prefix of the main preferences file name, to which getSharedPreferenceFileName appends
     * AppUtils.getSharePrefsName.
     */
    private const val SHARED_PREF_FILE_NAME = "SHARED_PREF_FILE_NAME "
    private const val DEFAULT_WIFI_ONLY = false
    /**
     * Each string below is the key the value is stored under. Changing one makes values saved
     * under the old key unreadable through these methods.
     */
    private const val PLAYER_ASSET_ID = "PLAYER_ASSET_ID"
    private const val PLAYER_PLAYING_TIME = "PLAYER_PLAYING_TIME"
    private const val CURRENT_API = "CURRENT_API"
    private const val LANGUAGE_KEY = "LANGUAGE_KEY"
    private const val COUNTRY_KEY = "COUNTRY_KEY"
    private const val PARENTAL_CONTROLS_KEY = "PARENTAL_CONTROLS_KEY"
    private const val WIFI_ONLY_KEY = "WIFI_ONLY_KEY"
    private const val LAYOUT_ID_KEY = "LAYOUT_ID_KEY"
    private const val FIREBASE_TOKEN_KEY = "FIREBASE_TOKEN_KEY"
    private const val BIOMETRIC_AUTH_KEY = "BIOMETRIC_AUTH_KEY"
    private const val BIOMETRIC_AUTH_USER_PERMISSION_KEY = "BIOMETRIC_AUTH_USER_PERMISSION_KEY"
    private const val MAIN_MENU_OPTIONS = "MAIN_MENU_OPTIONS"
    private const val PLAYER_EPISODE_SELECTED_ID = "PLAYER_EPISODE_SELECTED_ID"
    private const val CAST_EPISODE_ID = "CAST_EPISODE_ID"
    private const val EPISODE_SELECTED_ID = "EPISODE_SELECTED_ID"
    private const val MYSTUFF_CATEOGY_TOLOAD = "MYSTUFF_CATEOGY_TOLOAD"
    private const val HAS_HEADER = "HAS_HEADER"
    private const val ON_BACK_PRESS = "ON_BACK_PRESS"
    /**
     * The constant name differs from the stored key, TAB_POSITION, and the stored key is the one
     * that must stay stable for saved positions to be found.
     */
    private const val FAVOURITE_TAB_POSITION = "TAB_POSITION"
    private const val ON_CHANGE_LANGUAGE = "ON_CHANGE_LANGUAGE"
    private const val USER_RATING = "USER_RATING"
    private const val VALIDATE_ENTITLEMENT = "VALIDATE_ENTITLEMENT"

    /**
     * Keys for the rate-app popup state, shared by the rating methods above.
     */
    private const val RATING_APP_POPUP_INTERACTIONS_COUNTER = "RATING_APP_POPUP_INTERACTIONS_COUNTER"
    private const val RATING_APP_POPUP_DONT_ASK_BTN_SELECTED = "RATING_APP_POPUP_DONT_ASK_BTN_SELECTED"
    private const val RATING_APP_POPUP_RATE_BTN_SELECTED = "RATING_APP_POPUP_RATE_BTN_SELECTED"
    private const val RATING_APP_POPUP_REMIND_LATER_BTN_SELECTED = "RATING_APP_POPUP_REMIND_LATER_BTN_SELECTED"
    private const val RATING_APP_POPUP_LAST_TIME_DISPLAYED = "RATING_APP_POPUP_LAST_TIME_DISPLAYED"
    private const val RATING_APP_POPUP_RATE_DISPLAYED_COUNTER = "RATING_APP_POPUP_RATE_DISPLAYED_COUNTER"
    private const val RATING_APP_POPUP_MAJOR_APP_VERSION = "RATING_APP_POPUP_MAJOR_APP_VERSION"

    /**
     * Name of the separate preferences file that holds per-token log-on counts; it is not a key in
     * the main file.
     */
    private const val LOGGED_ON_COUNTER = "LOGGED_ON_COUNTER"
}
