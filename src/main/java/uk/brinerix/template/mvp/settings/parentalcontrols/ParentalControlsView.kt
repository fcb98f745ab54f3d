package uk.brinerix.template.mvp.settings.parentalcontrols

import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AgeRatingsResponse
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BaseView

interface ParentalControlsView : BaseView {
    /**
     * The profile's account (its parental controls) and the age ratings it can choose from.
     */
    fun displayGotAgeRatings(accountData: AccountInfoResponse.AccountData?, response: AgeRatingsResponse?, profile: ProfilesResponse.Profile?)
    fun onPinReset()
    fun onPinSetSuccessfully()
    fun onPinSetError(message: String?)
    fun displayToastMessage(message: String?)
}
