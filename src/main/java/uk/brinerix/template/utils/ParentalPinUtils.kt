/*
 * Decides whether content needs a parental PIN before playing by comparing its age ratings with
 * the account's parental controls and telling the listener which case applies; true means the
 * listener was called.
 */
package uk.brinerix.template.utils

import se.melravel.tvepg.model.Content
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter

object ParentalPinUtils {

    /**
     *  Methods
     */
    fun checkForParentalControl(
        channel: Content, parentalPinListener: ParentalPinListener
    ): Boolean {
        val ageRating = channel.ageRating ?: return false

        val presenter = BasePresenter.getInstance()
        val parentalControls: AccountInfoResponse.ParentalControls = presenter.userInfo.parentalControls

        if (!AppUtils.hasInsertedParentalPin()) {
            // Inactive or disabled controls, or a setting id of 0, call pinNotActive; once a PIN
            // has been entered, nothing is checked.
            if (presenter.hasParentalControlsActive() && parentalControls.isEnabled && parentalControls.setting?.id != 0) {
                ageRating.forEach {
                    // Only same-country ratings strictly above the setting count: with a setting
                    // of 12, a rating of 15 asks and a rating of 12 does not.
                    if (it.countryCode == parentalControls.setting.countryCode && it.level > parentalControls.setting.level) {
                        parentalPinListener.askForPin()
                        return true
                    }
                }
            } else {
                parentalPinListener.pinNotActive()
                return true
            }
        }

        return false
    }

    /**
     *  Callbacks
     */
    interface ParentalPinListener {
        fun pinNotActive()
        fun askForPin()
    }
}
