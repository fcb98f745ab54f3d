/*
 * Reports a trailer only when the asset has at least one stream and itself reports one; a null
 * response gives false.
 */
package uk.brinerix.template.models.extensions

import uk.brinerix.template.models.dto.AssetResponse

fun AssetResponse?.hasTrailer(): Boolean {
    val streamsCount = this?.data?.asset?.streams?.size
    return streamsCount != null && streamsCount > 0 && this?.data?.asset?.hasTrailer() == true
}
