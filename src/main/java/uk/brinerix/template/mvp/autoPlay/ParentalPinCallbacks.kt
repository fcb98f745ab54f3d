/*
 * Forwards parental PIN popup events to the fragment. An entered PIN clears isParentalPinDismiss
 * and goes to the live TV presenter for checking. Dismissing the popup sets the flag and calls
 * onFinish(false).
 */
package uk.brinerix.template.mvp.autoPlay

import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.utils.PopupUtils

class ParentalPinCallbacks(
    private val fragment: AutoPlayFragment<*>,
    private val onFinish: (dismiss : Boolean) -> Unit
) : PopupUtils.ParentalPinPopupCallbacks {

    override fun onPinInserted(pin: String) {
        fragment.isParentalPinDismiss = false
        fragment.liveTvPresenter?.checkParentalPin(pin)
    }

    override fun onPopupDismiss() {
        fragment.isParentalPinDismiss = true
        onFinish(false)
    }
}
