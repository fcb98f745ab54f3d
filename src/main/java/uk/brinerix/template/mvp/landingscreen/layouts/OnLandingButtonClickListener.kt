package uk.brinerix.template.mvp.landingscreen.layouts

import uk.brinerix.template.models.dto.LandingPage

/**
 * Hears a click on one of the landing screen's buttons.
 */
interface OnLandingButtonClickListener {
    fun onItemClicked(button: LandingPage.Button?)
}
