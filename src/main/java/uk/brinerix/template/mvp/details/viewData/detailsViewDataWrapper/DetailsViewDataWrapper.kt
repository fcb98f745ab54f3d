/*
 * Declares the contract for any object that exposes a nullable details view data.
 */
package uk.brinerix.template.mvp.details.viewData.detailsViewDataWrapper

import uk.brinerix.template.mvp.details.viewData.DetailsViewData

interface DetailsViewDataWrapper {
    val viewData: DetailsViewData?
}
