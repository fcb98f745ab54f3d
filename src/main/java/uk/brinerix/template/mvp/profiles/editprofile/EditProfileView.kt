/*
 * Callbacks for the edit-profile screen: account info or a profile (either may be null), a
 * nullable list of settings items, and notice that the profile was deleted.
 */
package uk.brinerix.template.mvp.profiles.editprofile

import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BaseView

interface EditProfileView : BaseView {
    fun onAccountInfoSuccessful(profile: ProfilesResponse.Profile?)
    fun onProfile(profile: ProfilesResponse.Profile?)
    fun displayProfileSettings(profileSettingsItem: List<SettingsItem>?)
    fun onProfileDeleted()
}
