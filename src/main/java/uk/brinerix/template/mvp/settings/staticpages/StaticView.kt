/*
 * View contract for a static page, adding delivery of fetched content.
 */
package uk.brinerix.template.mvp.settings.staticpages

import uk.brinerix.template.models.dto.StaticResponse
import uk.brinerix.template.mvp.base.BaseView

interface StaticView : BaseView {

    fun onStatic(staticItem: StaticResponse?)
}
