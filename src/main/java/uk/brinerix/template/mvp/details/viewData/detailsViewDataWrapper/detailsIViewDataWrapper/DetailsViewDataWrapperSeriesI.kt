/*
 * Fills the display fields for a series, tying them to the episode passed in the view data. It
 * finds the matching season and episode in the asset's playlists. The description becomes a
 * localized template filled with episode details, and the image prefers the season's own picture.
 */
package uk.brinerix.template.mvp.details.viewData.detailsViewDataWrapper.detailsIViewDataWrapper

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.extensions.loadString
import uk.brinerix.template.extensions.replaceKeys
import uk.brinerix.template.mvp.details.viewData.DetailsViewData

class DetailsViewDataWrapperSeriesI(viewData: DetailsViewData?) :
    DetailsViewDataWrapperBaseI(viewData) {


    init {
        // Season ids are compared as strings because the episode's seasonId is matched against the
        // season id's toString form.
        currentSeason = viewData?.assetResponse?.seasonPlaylist?.find { it.id.toString() == viewData.episode?.seasonId }
        // Falls back to the episode from the view data when the episode playlist has no entry with
        // the same id.
        currentEpisode = viewData?.assetResponse?.episodePlaylist?.find { it.id == viewData.episode?.id } ?: currentEpisode
        assetType = content?.type?:assetType
        assetTitle = content?.name?:assetTitle
        // Only an episode with a non-empty description replaces the default; any other missing
        // episode value becomes an empty string in the template.
        assetDescription = if (!viewData?.episode?.detailsDescription.isNullOrEmpty()) {
            val seasonTitle = viewData?.episode?.seasonOriginalName?.toString() ?: ""
            val seasonNumber = viewData?.episode?.seasonNumber?.toString() ?: ""
            val episodeNumber = viewData?.episode?.episodeNumber?.toString() ?: ""
            val episodeTitle = viewData?.episode?.originalName?.toString() ?: ""
            val description = viewData?.episode?.detailsDescription ?: ""
            App.instance.context.loadString(R.string.details_i_episode_description).replaceKeys(mapOf("{{SEASON_TITLE}}" to seasonTitle,
                "{{SEASON_NUMBER}}" to seasonNumber,
                "{{EPISODE_NUMBER}}" to episodeNumber,
                "{{EPISODE_TITLE}}" to episodeTitle,
                "{{EPISODE_DESCRIPTION}}" to description))
        } else {
            assetDescription
        }
        // Uses the season image URL when it is non-empty, then the content image picked by the
        // layout template, then the empty default.
        imageUrl  = (currentSeason?.image?.imageUrl?.takeIf { it.isNotEmpty() } ?: content?.getImageByCode(layout?.image?.imageTemplate)) ?: imageUrl
        // The ratio comes from the season playlist widget layout, not the layout image used for
        // movies.
        aspectRatio = viewData?.assetResponse?.seasonPlaylistWidget?.layout?.assetsFormatRatio ?: aspectRatio
    }
}
