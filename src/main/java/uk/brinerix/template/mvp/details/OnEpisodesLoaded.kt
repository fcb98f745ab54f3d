/*
 * Handles a fetched episodes response for an asset. It refreshes the asset's episode playlist,
 * picks a starting episode and arranges the entitlement check. Both paths share one
 * CheckEntitlementsOnFinish built over the finalEpisode array, so whatever is written to slot 0
 * decides which episode id gets checked when the check runs.
 */
package uk.brinerix.template.mvp.details

import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse

internal class OnEpisodesLoaded(private val assetResponse: AssetResponse, private val assetParams: DetailsAssetParams?, private val accountAssetInfoResponse: AccountAssetInfoResponse, private val presenter: DetailsPresenter, private val assetId: String) : Function1<EpisodesResponse?, Void?> {
    override fun invoke(episodesResponse: EpisodesResponse?): Void? {
        // Holder so the finish callback sees the episode chosen below
        val finalEpisode = arrayOfNulls<Contents>(1)
        val checkEntitlementsOnResponse = CheckEntitlementsOnFinish(
                presenter = presenter,
                assetId = assetId,
                accountAssetInfoResponse = accountAssetInfoResponse,
                assetResponse = assetResponse,
                currentEpisode = finalEpisode
        )

        val episodes = episodesResponse?.data
        // A null response, empty data or an asset with no episode playlist skips the presenter.
        // The check then runs at once, using the recent episode found in the asset's own data.
        if (episodesResponse == null || episodes.isNullOrEmpty() || assetResponse.episodePlaylist == null) {
            val recentEpisode = assetResponse.getEpisodeByIdOrFirst(accountAssetInfoResponse.recentEpisodeEpisodeId)
            finalEpisode[0] = recentEpisode
            checkEntitlementsOnResponse.invoke()

        } else {
            // The existing playlist is cleared and refilled with the fetched episodes rather than
            // replaced by a new list.
            assetResponse.episodePlaylist?.clear()
            assetResponse.episodePlaylist?.addAll(episodes)

            // An asset whose type matches "episodes", ignoring case, starts from its own id. Any
            // other asset starts from the account's most recent episode.
            val epId = if (assetParams != null && assetParams.assetType.equals("episodes", true)) {
                assetParams.assetId
            } else {
                accountAssetInfoResponse.recentEpisodeEpisodeId
            }
            val recentEpisode = assetResponse.getEpisodeByIdOrFirst(epId)
            finalEpisode[0] = recentEpisode
            presenter.setEpisodesResponse(episodesResponse, recentEpisode, checkEntitlementsOnResponse)
        }

        // The return is always null; Void? only fits the callback type that EpisodesObserver's
        // onResponse expects.
        return null
    }
}
