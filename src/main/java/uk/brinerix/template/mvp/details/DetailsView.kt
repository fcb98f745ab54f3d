/*
 * Contract the details presenter drives, reached through its nullable view property. It covers
 * asset details, episodes and paging, stream playback, pin checks, account and rating data,
 * entitlements and playlist pages. The entitlement and episode callbacks in this package call
 * displayLoading, onError, displayEpisodes, onCheckEntitlements and displayAssetDetails on it, and
 * hide the loading state before showing results.
 */
package uk.brinerix.template.mvp.details

import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

interface DetailsView : BaseDetailsView {
    fun displayAssetDetails(assetResponse: AssetResponse?)
    /**
     * EpisodesLoadedAction passes isEntitled as false when the user is signed out or the episode
     * list is null or empty.
     */
    fun displayEpisodes(episodesResponse: EpisodesResponse?, isEntitled: Boolean?, loadLimitedEpisodes: Boolean?)
    fun displayStream(data: VideoInfoResponse.Data?, bookmark: Long?, isPinSuccessful: Boolean?)
    /**
     * Hands the stream to displayStream with the asset's stored bookmark, the bookmark request
     * having just stored it.
     */
    fun onPlay(videoInfoResponse: VideoInfoResponse, assetId: String, isPinSuccessful: Boolean)
    /**
     * The pin has not been entered yet: the stream goes to displayStream unconfirmed, which asks
     * for it.
     */
    fun onConfirmPin(videoInfoResponse: VideoInfoResponse, assetId: String)
    /**
     * The property setter takes a single episode. The setCurrentEpisode method below is a separate
     * overload that also takes the list the episode belongs to.
     */
    var currentEpisode: Contents?
    fun showToastMessage(message: String?)
    fun onPinCheck(successful: Boolean?, message: String?)
    /**
     * Carries the pin result together with the episode list, the position to show and the episode,
     * so the caller can resume after the check.
     */
    fun onPinCheckForEpisodes(successful: Boolean?, message: String?, episodes: List<Contents>?, positionToShow: Int?, episode: Contents?)
    fun setCurrentEpisode(episodesList: List<Contents>?, currentEpisode: Contents?)
    fun updateEpisodeList(data: List<Contents>?, currentEpisode: Contents?)
    fun onMoreEpisodes(newEpisodes: List<Contents>?, nextUrl: String?)
    fun onAssetNotSubscribed(currentEpisode: Contents?)
    fun updateUserRating(assetId: Int?, rating: Int?)
    fun setCanUpdateFavourite(canUpdateFavourite: Boolean?)
    fun updateAccountAssetInfo(accountAssetInfoResponse: AccountAssetInfoResponse?)
    fun updateAccountEpisodesInfo(accountEpisodesInfoResponse: AccountEpisodesInfoResponse?)
    /**
     * For a signed-out user this receives the presenter's stored response as it stands, with no
     * fresh request behind it.
     */
    fun onCheckEntitlements(assetEntitlementResponse: AssetEntitlementResponse?)
    fun displayPlaylistPage(widget: BasicWidget?, content: List<Contents>?, nextPageUrl: String?)
    fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?)
}
