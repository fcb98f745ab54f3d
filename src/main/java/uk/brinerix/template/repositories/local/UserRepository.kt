package uk.brinerix.template.repositories.local

import uk.brinerix.template.models.custom.ReminderNotification
import uk.brinerix.template.models.dto.Bookmark
import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.models.dto.ProfilesResponse

/**
 * The signed-in user: the session, the account info, the selected profile, and the bookmarks and
 * programme reminders kept on the device.
 */
interface UserRepository : UserInfoHolder {
    val userSession: LoginSuccessResponse?
    val authToken: String?
    val accountToken: String?
    val forensicWMT: String?
    val email: String?
    val selectedProfile: ProfilesResponse.Profile?
    val selectedProfileToken: String?

    fun isUserLoggedIn(): Boolean

    fun isAnonymousUser(): Boolean

    fun setSession(session: LoginSuccessResponse?)

    fun setSelectedProfile(profile: ProfilesResponse.Profile?)

    fun hasSelectedProfile(): Boolean

    fun setSelectedProfileName(name: String?)

    fun setLanguage(language: String?)

    fun setCountry(country: String?)

    /**
     * Forgets the session, the account info, the selected profile and the bookmarks.
     */
    fun logout()

    fun insertBookmark(bookmark: Bookmark?)

    fun insertBookmarks(bookmarks: List<Bookmark?>?)

    fun deleteBookmark(bookmark: Bookmark)

    fun getAllBookmarks(): List<Bookmark>?

    /**
     * The position of the asset for the selected profile, or null without a bookmark.
     */
    fun getBookmarkByAssetId(assetId: Int, isOfflineMode: Boolean): Long?

    suspend fun getBookmarkByAssetIdAsync(assetId: Int, isOfflineMode: Boolean): Long?

    fun addReminder(reminder: ReminderNotification?)

    fun removeReminder(reminderId: Long)

    fun getReminders(): List<ReminderNotification?>?
}
