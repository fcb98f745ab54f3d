/*
 * Extends the base view with a callback for a successful credential change.
 */
package uk.brinerix.template.mvp.settings.changeinfo.changepassword

import uk.brinerix.template.mvp.base.BaseView

interface ChangePasswordOrPinView : BaseView {
    fun onPasswordOrPinChanged()
}
