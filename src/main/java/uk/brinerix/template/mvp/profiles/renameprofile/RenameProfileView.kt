/*
 * Callback RenameProfilePresenter uses to report a completed rename.
 */
package uk.brinerix.template.mvp.profiles.renameprofile

import uk.brinerix.template.mvp.base.BaseView

interface RenameProfileView : BaseView {
    fun onProfileChanged()
}
