package uk.brinerix.template.mvp.profiles.selectprofile

import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BaseView

interface SelectProfileView : BaseView {
    fun displayProfiles(profiles: List<ProfilesResponse.Profile>)
    fun onLogout()

    /**
     * The chosen profile is in use; isLanguageUpdateRequired when its language differs from the
     * one the app showed.
     */
    fun onAccountInfoSuccessful(isLanguageUpdateRequired: Boolean)
    fun onAccountInfoError()
    fun displayLoadingAccountInfo(isLoading: Boolean)
}
