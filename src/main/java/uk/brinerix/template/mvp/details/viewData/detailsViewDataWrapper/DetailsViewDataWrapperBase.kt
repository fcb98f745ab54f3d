/*
 * Gives the wrapper contract a minimal open implementation that just stores the passed view data.
 */
package uk.brinerix.template.mvp.details.viewData.detailsViewDataWrapper

import uk.brinerix.template.mvp.details.viewData.DetailsViewData

open class DetailsViewDataWrapperBase(override val viewData: DetailsViewData?) : DetailsViewDataWrapper {
}
