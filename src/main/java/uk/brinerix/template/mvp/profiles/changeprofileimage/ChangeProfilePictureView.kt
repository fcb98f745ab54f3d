package uk.brinerix.template.mvp.profiles.changeprofileimage

import uk.brinerix.template.models.dto.AvatarsResponse
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BaseView

interface ChangeProfilePictureView : BaseView {
    fun onAvatars(avatarList: List<AvatarsResponse.Avatar>)
    fun displayIsLoadingAvatars(isLoadingAvatars: Boolean)
    fun onErrorLoadingAvatars()

    /**
     * The profile as saved; null when it could not be read back.
     */
    fun onProfileEdited(updatedProfile: ProfilesResponse.Profile?)
}
