package uk.brinerix.template.repositories.local

import uk.brinerix.template.mvp.details.viewData.DetailsViewData

/**
 * The view data of the details screen, shared by the screens that show one asset.
 */
class DetailsViewDataRepository private constructor() {

    var viewData: DetailsViewData? = null
        private set

    fun storeViewData(viewData: DetailsViewData) {
        this.viewData = viewData
    }

    companion object {
        @Volatile
        private var instance: DetailsViewDataRepository? = null

        @JvmStatic
        fun getInstance(): DetailsViewDataRepository =
            instance ?: synchronized(this) {
                instance ?: DetailsViewDataRepository().also { instance = it }
            }
    }
}
