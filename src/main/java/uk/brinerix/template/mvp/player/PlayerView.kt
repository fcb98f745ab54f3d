/*
 * Declares the callbacks a player screen receives from whatever loads its data: video info with a
 * start position, schedule results or a schedule error, entitlement and PIN outcomes, errors,
 * title and metadata, loading states, related assets with a next page URL, and favourites. Only
 * signatures are declared, so each implementer decides how the screen reacts.
 */
package uk.brinerix.template.mvp.player

import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.PlaylistAssetsResponse
import uk.brinerix.template.models.dto.VideoInfo

interface PlayerView {

    fun onVideo(videoInfo: VideoInfo?, assetId: String?, startAt: Long)
    fun onSchedule(epg: List<Contents>?)
    fun onScheduleError()
    /**
     * Unlike the other callbacks this one returns a Boolean, so the caller gets an answer back
     * from the view.
     */
    fun onCheckEntitlements(assetEntitlementResponse: AssetEntitlementResponse?, assetResponse: AssetResponse?,
                            playerContent: PlayerContent?): Boolean
    fun onPinCheck(successful: Boolean, message: String?, assetResponse: AssetResponse?, playerContent: PlayerContent?)
    fun onError(message: String?)
    fun onAssetDetailsForTrailer(assetResponse: AssetResponse?)

    fun setTitle(content: Contents?)
    fun setMetadata(content: Contents?)

    fun displayLoadingVideo(playerContent: PlayerContent?)
    fun displayVideoLoaded()
    fun displayVideoError(error: Error?)
    fun displayEpisodeLoading()
    fun displayEpisodeLoaded()
    fun displayRelated(assetsResponse: PlaylistAssetsResponse?, nextPageUrl: String?)
    fun displayNoMoreRelated()

    fun onRelatedUrl(relatedUrl: String?)
    fun updateFavourites(favouritesList: List<AccountInfoResponse.Favourites?>?)
    fun updateFavourite(assetId: Int, isFavourite: Boolean)
}
