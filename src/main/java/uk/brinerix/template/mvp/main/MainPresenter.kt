/*
 * Main screen presenter that holds its view and reports the current menu option's id through
 * Options.
 */
package uk.brinerix.template.mvp.main

import uk.brinerix.template.App
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BasePresenter

class MainPresenter(mView: MainView?) : BasePresenter(true) {

    override fun detach() {
        super.detach()
        // Loading is hidden before the view is cleared, since later view calls are skipped.
        view?.displayLoading(false)
        view = null
    }

    val currentMenuId: Int
        get() = Options.getIdOrDefault(App.currentMenuOption)

    private var view: MainView? = mView
}
