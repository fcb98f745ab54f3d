/*
 * View contract that adds the callback through which the presenter returns a fetched option.
 */
package uk.brinerix.template.mvp.navigation

import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BaseView

interface NavigationView : BaseView {
    fun displayOption(option: Options?)
}
