package uk.brinerix.template.repositories.local

import uk.brinerix.template.models.custom.AdTargetingData

/**
 * The ad targeting data of the device, the last one added being in force.
 */
interface AdTargetingDataRepository {
    val lastAdTargetingData: AdTargetingData?

    /**
     * Adds the data after the stored ones, or in their place when replace is true.
     */
    fun addAllAdTargetingData(replace: Boolean, adTargetingData: List<AdTargetingData>)
}
