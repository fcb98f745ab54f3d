/*
 * Fills template A's three lists from the asset response. displayAssetDetails lets the base class
 * bind first, then gives the icon buttons and full buttons fresh adapters, and for a series builds
 * the episode list from the asset's own playlist. displayEpisodes and onMoreEpisodes rebuild that
 * episode adapter. showEpisodes keeps episodesToPlay equal to what the list shows, and
 * getEpisodesRecyclerViewAdapterList reads the shown episodes back from the adapter.
 */
package uk.brinerix.template.mvp.details.template.views

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.adapters.ConditionalButtonsAdapter
import uk.brinerix.template.adapters.EpisodesDetailsAdapterA
import uk.brinerix.template.adapters.FabButtonsAdapter
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.models.dto.Playlist

/**
 * The default details template (A), also shown for a template the app does not know: the
 * asset's details as [TemplateDetails] binds them, its icon buttons and full buttons, and for a
 * series its episodes, each with play, share and download.
 */
class TemplateDetailsA : TemplateDetails() {

    /**
     * Empty when the list has no adapter yet or its adapter is not template A's.
     */
    override fun getEpisodesRecyclerViewAdapterList(): MutableList<Contents> =
        (binding?.episodesRv?.adapter as? EpisodesDetailsAdapterA)?.playlistContent?.filterNotNull()?.toMutableList()
            ?: mutableListOf()

    override fun displayAssetDetails(assetResponse: AssetResponse?) {
        super.displayAssetDetails(assetResponse)
        val buttons = assetResponse?.data?.screen?.layout?.buttonsPositioning
        // Counted as not entitled while no entitlement response is held.
        val isEntitled = assetEntitlementResponse?.isEntitled ?: false

        binding?.fabsRecyclerView?.let { list ->
            if (list.layoutManager == null) list.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            list.adapter = FabButtonsAdapter(videoFeaturesView, buttons?.iconButton ?: emptyList(), this, isEntitled)
            onFabsAdapterSet()
        }
        binding?.fullButtonsRecyclerView?.let { list ->
            if (list.layoutManager == null) list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            list.adapter = ConditionalButtonsAdapter(videoFeaturesView, ConditionalButtonsAdapter.ViewType.DETAILS_A,
                buttons?.fullButton, null, this, isEntitled, false)
            onFullAdapterSet()
        }

        if (assetResponse?.data?.asset?.isSeries == true) {
            showEpisodes(assetResponse.episodePlaylist, isEntitled)
        }
    }

    override fun displayEpisodes(episodesResponse: EpisodesResponse?, isEntitled: Boolean, loadLimitedEpisodes: Boolean) {
        super.displayEpisodes(episodesResponse, isEntitled, loadLimitedEpisodes)
        showEpisodes(episodesResponse?.data, isEntitled)
    }

    /**
     * A page of episodes loaded later goes at the end of the list.
     */
    override fun onMoreEpisodes(newEpisodes: List<Contents>?, nextUrl: String?) {
        if (newEpisodes.isNullOrEmpty()) return
        // Builds a new adapter over the old and new episodes together: 10 shown plus 5 loaded
        // gives one list of 15.
        showEpisodes(getEpisodesRecyclerViewAdapterList() + newEpisodes, assetEntitlementResponse?.isEntitled ?: false)
    }

    override fun displayLoading() {
        detailsActivity?.displayLoading(true)
    }

    private fun showEpisodes(episodes: List<Contents>?, isEntitled: Boolean) {
        val list = binding?.episodesRv ?: return
        if (list.layoutManager == null) list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Kept in step with the list just built; a null list becomes empty here.
        episodesToPlay = episodes.orEmpty()
        list.adapter = EpisodesDetailsAdapterA(
            Playlist().apply { contents = episodes.orEmpty() },
            videoFeaturesView,
            accessibilityIDs,
            this,
            isEntitled,
            EPISODE_IMAGE_RATIO,
            episodes?.size ?: 1,
            detailsPresenter
        )
    }

    companion object {
        /**
         * The episodes' images are 16:9.
         */
        private const val EPISODE_IMAGE_RATIO = 16f / 9f
    }
}
