package uk.brinerix.template.mvp.settings.changeinfo

import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BaseView

interface ChangeInfoView : BaseView {
    /**
     * The profile as saved; null when it could not be read back.
     */
    fun displayProfileUpdated(profile: ProfilesResponse.Profile?)
}
