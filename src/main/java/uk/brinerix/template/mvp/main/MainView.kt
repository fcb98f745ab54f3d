/*
 * Main screen view contract that adds onDeleteSubscription to BaseView.
 */
package uk.brinerix.template.mvp.main

import uk.brinerix.template.mvp.base.BaseView

interface MainView : BaseView {
    fun onDeleteSubscription()
}
