package uk.brinerix.template.mvp.profiles.createprofile

import uk.brinerix.template.models.dto.AvatarsResponse
import uk.brinerix.template.mvp.base.BaseView

interface CreateProfileView : BaseView {
    /**
     * The profile was created, or its picture changed.
     */
    fun onProfileCreated()
    fun onAvatars(avatarList: List<AvatarsResponse.Avatar>)
    fun displayAvatarLoading(isLoading: Boolean)
    fun onErrorLoadingAvatars()
}
