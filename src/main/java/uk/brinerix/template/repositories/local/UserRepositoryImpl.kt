/*
 * Holds the signed-in user's state in two stores: the session, account info and selected profile
 * as JSON strings in the local preferences, and the bookmarks and programme reminders in the
 * database. Derived values such as the tokens, the email and the profile id come from a fresh
 * parse on every access, so nothing is cached in memory. Changing one field of a stored object
 * means reading it, changing the parsed copy and writing it back. Bookmark lookups are scoped to
 * the selected profile.
 */
package uk.brinerix.template.repositories.local

import android.content.SharedPreferences
import com.google.gson.Gson
import uk.brinerix.template.models.custom.ReminderNotification
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.Bookmark
import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.repositories.local.db.AppDatabase

/**
 * The session, account info and selected profile are kept as JSON in the preferences; bookmarks
 * and reminders in the database.
 */
class UserRepositoryImpl(
    database: AppDatabase = localDatabase(),
    private val preferences: SharedPreferences = localPreferences()
) : UserRepository {

    private val bookmarkDao = database.bookmarkDao()
    private val reminderDao = database.reminderNotificationDao()
    private val gson = Gson()

    /**
     * Null when the key is missing.
     */
    private fun <T> read(key: String, type: Class<T>): T? =
        preferences.getString(key, null)?.let { gson.fromJson(it, type) }

    private fun write(key: String, value: Any?) {
        preferences.edit().apply {
            // Writing null removes the key, so a later read gives null; hasSelectedProfile and
            // isUserLoggedIn then turn false.
            if (value == null) remove(key) else putString(key, gson.toJson(value))
        }.apply()
    }

    override val userSession: LoginSuccessResponse?
        get() = read(USER_SESSION, LoginSuccessResponse::class.java)

    /**
     * Each token getter parses the stored session again.
     */
    override val authToken: String?
        get() = userSession?.authToken

    override val accountToken: String?
        get() = userSession?.accountToken

    override val forensicWMT: String?
        get() = userSession?.forensicWMT

    override val email: String?
        get() = userInfo?.email

    /**
     * These are the getter and setter of the Java interface; the Kotlin property syntax userInfo
     * used below calls them.
     */
    override fun getUserInfo(): AccountInfoResponse.AccountData? = read(USER_INFO, AccountInfoResponse.AccountData::class.java)

    override fun setUserInfo(userInfo: AccountInfoResponse.AccountData?) = write(USER_INFO, userInfo)

    override val selectedProfile: ProfilesResponse.Profile?
        get() = read(SELECTED_PROFILE, ProfilesResponse.Profile::class.java)

    override val selectedProfileToken: String?
        get() = selectedProfile?.token

    /**
     * Gives -1 without a selected profile, so bookmark lookups then match only rows stored with
     * profile id -1.
     */
    private val selectedProfileId: Int
        get() = selectedProfile?.id ?: -1

    /**
     * An empty token counts as logged out, just as a missing one does.
     */
    override fun isUserLoggedIn(): Boolean = !authToken.isNullOrEmpty()

    /**
     * Comparing with true makes a missing session or a null flag give false.
     */
    override fun isAnonymousUser(): Boolean = userSession?.isAnonymousUser == true

    override fun setSession(session: LoginSuccessResponse?) = write(USER_SESSION, session)

    override fun setSelectedProfile(profile: ProfilesResponse.Profile?) = write(SELECTED_PROFILE, profile)

    override fun hasSelectedProfile(): Boolean = selectedProfile != null

    override fun setSelectedProfileName(name: String?) {
        // The profile read is a fresh parse, so setting the name alone would not persist and the
        // profile is written back; without a selected profile nothing happens.
        selectedProfile?.let {
            it.name = name
            setSelectedProfile(it)
        }
    }

    override fun setLanguage(language: String?) {
        userInfo?.let {
            it.userLanguage = language
            // The same read, change and write as for the profile; assigning userInfo calls
            // setUserInfo, and without account info nothing changes.
            userInfo = it
        }
    }

    override fun setCountry(country: String?) {
        userInfo?.let {
            it.country = country
            userInfo = it
        }
    }

    override fun logout() {
        // A single edit removes all three keys together; only the bookmarks are deleted from the
        // database, and the reminders stay.
        preferences.edit().remove(USER_SESSION).remove(USER_INFO).remove(SELECTED_PROFILE).apply()
        bookmarkDao.deleteAll()
    }

    override fun insertBookmark(bookmark: Bookmark?) {
        bookmark?.let { bookmarkDao.insert(it) }
    }

    override fun insertBookmarks(bookmarks: List<Bookmark?>?) {
        // Null entries are dropped, and a null list inserts nothing.
        bookmarks?.filterNotNull()?.let { bookmarkDao.insertAll(it) }
    }

    override fun deleteBookmark(bookmark: Bookmark) {
        bookmarkDao.delete(bookmark)
    }

    override fun getAllBookmarks(): List<Bookmark>? = bookmarkDao.getAll()

    /**
     * Example: with selected profile id 7, returns the stored position for the asset with
     * profile_id 7 and the same offline flag, or null when no row matches.
     */
    override fun getBookmarkByAssetId(assetId: Int, isOfflineMode: Boolean): Long? =
        bookmarkDao.getBookmark(assetId, selectedProfileId, isOfflineMode)

    override suspend fun getBookmarkByAssetIdAsync(assetId: Int, isOfflineMode: Boolean): Long? =
        bookmarkDao.getBookmarkAsync(assetId, selectedProfileId, isOfflineMode)

    override fun addReminder(reminder: ReminderNotification?) {
        reminder?.let { reminderDao.insert(it) }
    }

    override fun removeReminder(reminderId: Long) {
        reminderDao.delete(reminderId)
    }

    override fun getReminders(): List<ReminderNotification?>? = reminderDao.getAll()

    /**
     * Preference keys under which each object's JSON is stored.
     */
    private companion object {
        const val USER_SESSION = "user_session"
        const val USER_INFO = "user_info"
        const val SELECTED_PROFILE = "selected_profile"
    }
}
