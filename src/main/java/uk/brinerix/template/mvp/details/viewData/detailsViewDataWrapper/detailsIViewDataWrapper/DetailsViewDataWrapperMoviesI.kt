/*
 * Fills the display fields from the asset's own content and layout image, keeping each base
 * default when a value is missing.
 */
package uk.brinerix.template.mvp.details.viewData.detailsViewDataWrapper.detailsIViewDataWrapper

import uk.brinerix.template.mvp.details.viewData.DetailsViewData

class DetailsViewDataWrapperMoviesI(viewData: DetailsViewData?) :
    DetailsViewDataWrapperBaseI(viewData) {


    /**
     * Runs after the base initializers, so content and layoutImage are already set.
     */
    init {
        assetType = content?.type?:assetType
        assetTitle = content?.name?:assetTitle
        assetDescription = content?.detailsDescription ?: assetDescription
        imageUrl  = content?.getImageByCode(layoutImage?.imageTemplate) ?: imageUrl
        aspectRatio = layoutImage?.aspectRatio?:aspectRatio
    }
}
