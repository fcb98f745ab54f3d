/*
 * Holds the identifiers of the asset a details screen shows, with -1 standing for "no asset id".
 * The factories fill a missing id with -1. The helpers choose which id to use: a series id that
 * passes isPositiveNumber wins over assetId, and a season id does the same in
 * getAssetIdOrSeasonId. The fields are mutable so one instance can be refilled in place through
 * updateAssetParams.
 */
package uk.brinerix.template.mvp.details

import uk.brinerix.template.extensions.isPositiveNumber

data class DetailsAssetParams(
    var assetId: Int,
    var assetName: String?,
    var assetType: String?,
    var seriesId: String?,
    var seasonId: String?,
    var playlistId: String?,
) {
    companion object {
        fun createDetailsAssetParams() = DetailsAssetParams(-1, null, null, null,null, null)

        fun createDetailsAssetParams(
            assetId: Int? = null,
            assetName: String? = null,
            assetType: String? = null,
            seriesId: String? = null,
            seasonId: String? = null,
            playlistId: String? = null
        ) = DetailsAssetParams(
            assetId = assetId ?: -1,
            assetName = assetName,
            assetType = assetType,
            seriesId = seriesId,
            seasonId = seasonId,
            playlistId = playlistId
        )
    }

    fun isValidSeriesId(): Boolean = seriesId?.isPositiveNumber() == true

    fun isValidSeasonId(): Boolean = seasonId?.isPositiveNumber() == true

    /**
     * Checks the id chosen by getAssetIdOrDefault as text, so the -1 default is tested as the
     * string "-1".
     */
    fun isValidAssetIdOrDefault(): Boolean = getAssetIdOrDefault().toString().isPositiveNumber()

    /**
     * Example: seriesId "42" with assetId 7 gives 42, while a null seriesId gives 7.
     */
    fun getAssetIdOrDefault(): Int = if(isValidSeriesId()) seriesId?.toInt() ?: -1 else assetId

    fun getAssetIdOrDefaultStr(): String = getAssetIdOrDefault().toString()

    /**
     * Case-insensitive, so "Series" matches; a null assetType gives false.
     */
    fun isAssetTypeSeries(): Boolean = assetType.equals("series", true)

    fun getAssetIdOrSeasonId(): Int = if (isValidSeasonId()) seasonId?.toInt() ?: -1 else assetId

    fun updateAssetParams(
        assetId: Int,
        assetName: String?,
        assetType: String?,
        seriesId: String?,
        seasonId: String?,
        playlistId: String?
    ) {
        this.assetId = assetId
        this.assetName = assetName
        this.assetType = assetType
        this.seriesId = seriesId
        this.seasonId = seasonId
        this.playlistId = playlistId
    }

    /**
     * Leaves assetId, seriesId, seasonId and playlistId as they are.
     */
    fun updateAssetParams(assetName: String?, assetType: String?) {
        this.assetName = assetName
        this.assetType = assetType
    }
}
