/*
 * Shows the seasons and episodes of a series in the DETAILS_I style inside the view-all-seasons
 * screen. Once the binding is inflated, the loaded details data is wrapped in a
 * DetailsViewDataWrapperBaseI. That wrapper is rendered as a title, a seasons list and, for series
 * only, an episodes list with a download-all button. The two adapters are not held as fields but
 * read back from the lists' adapter properties, so they are null until DetailsUtils has set them.
 * When a season's episodes arrive, the wrapper is rebuilt and the whole screen is drawn again. The
 * current episode is pushed into the seasons adapter whenever it changes.
 */
package uk.brinerix.template.mvp.details.viewAllSeasons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.EpisodesAdapterDetailsI
import uk.brinerix.template.adapters.SeasonsAdapterI
import uk.brinerix.template.databinding.FragmentViewAllSeasonsDetailsIBinding
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.mvp.details.DetailsUtils
import uk.brinerix.template.mvp.details.lifecycleObserver.BookmarkObserver
import uk.brinerix.template.mvp.details.viewData.DetailsViewData
import uk.brinerix.template.mvp.details.viewData.detailsViewDataWrapper.detailsIViewDataWrapper.DetailsViewDataWrapperBaseI

class ViewAllSeasonsDetailsIFragment : ViewAllSeasonsFragment() {

    private var binding: FragmentViewAllSeasonsDetailsIBinding? = null
    private var viewDataWrapper: DetailsViewDataWrapperBaseI? = null
    private val seasonsAdapterI: SeasonsAdapterI?
        get() = binding?.seasonsList?.adapter as? SeasonsAdapterI
    private val episodesAdapterDetailsI: EpisodesAdapterDetailsI?
        get() = binding?.episodesLayout?.episodesList?.adapter as? EpisodesAdapterDetailsI

    /**
     * The list may hold null when the episodes list has no EpisodesAdapterDetailsI yet; the
     * element type allows it.
     */
    override fun getBookmarksHandlerList(): List<BookmarkObserver.BookmarkHandler?> = listOf(episodesAdapterDetailsI)

    override var currentEpisode: Contents?
        get() = super.currentEpisode
        set(value) {
            super.currentEpisode = value
            // Keeps the seasons adapter's current episode in step with the fragment's; before that
            // adapter exists, only the base value is stored.
            seasonsAdapterI?.currentEpisode = value
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentViewAllSeasonsDetailsIBinding.inflate(inflater)
        loadDetailsViewData()
        // binding was assigned just above, so the !! holds here.
        return binding!!.root
    }

    override fun onLoadDetailsViewData(viewData: DetailsViewData) {
        viewDataWrapper = DetailsViewDataWrapperBaseI.createDetailsViewDataWrapperBaseI(viewData)
        viewDataWrapper?.let { detailsViewDataWrapper ->
            displaySeasonsData(detailsViewDataWrapper)
        }
    }

    private fun displaySeasonsData(viewDataWrapper: DetailsViewDataWrapperBaseI) {
        binding?.seasonsTitle?.text = viewDataWrapper.assetTitle

        DetailsUtils.setSeasonsAdapterDetailsI(
            binding?.seasonsList,
            this,
            accessibilityIDs,
            viewDataWrapper.seasonsPlaylist,
            currentEpisode,
            resources.getDimension(R.dimen.details_i_season_buttons_vertical_margin),
            SeasonsAdapterI.ViewType.VIEW_ALL_SEASONS,
            this
        )

        displayEpisodesData(viewDataWrapper)
    }

    private fun displayEpisodesData(viewDataWrapper: DetailsViewDataWrapperBaseI) {
        // For anything but a series (isSeries false or null), the whole episodes layout is hidden
        // and no episodes adapter is set.
        binding?.episodesLayout?.let { binding ->
            if (viewDataWrapper.content?.isSeries == true) {
                binding.downloadAll.apply {
                    // The button appears only when the app has downloads enabled.
                    visibility = if (App.instance.isDownloadEnabled) View.VISIBLE
                    else View.GONE
                    text = this@ViewAllSeasonsDetailsIFragment.context.loadStringOrEmpty(R.string.download_options_download_all)
                    setOnClickListener {
                        // Takes the playlist from the episodes adapter at click time; with no
                        // adapter or no playlist, the click does nothing.
                        episodesAdapterDetailsI?.playlistData?.let { playlistData ->
                            downloadAllVideos(playlistData, true) { }
                        }
                    }
                }
                DetailsUtils.setEpisodesDetailsI(
                    binding.episodesList,
                    viewDataWrapper.assetScreen?.blocks,
                    this,
                    accessibilityIDs,
                    viewDataWrapper.assetType,
                    this,
                    viewDataWrapper.isEntitled,
                    viewDataWrapper.currentEpisode?.id,
                    viewDataWrapper.accountEpisodesInfoResponse
                )
            } else {
                binding.root.visibility = View.GONE
            }
        }
    }

    override fun displayEpisodes(
        episodesResponse: EpisodesResponse?,
        isEntitled: Boolean?,
        loadLimitedEpisodes: Boolean?
    ) {
        // The season's episodes go into detailsViewData's episode playlist, and the wrapper is
        // rebuilt from it, so seasons and episodes are redrawn with them.
        updateEpisodeList(episodesResponse?.data, currentEpisode)
        // Rebuilt from detailsViewData rather than reused, so the wrapper reflects the episodes
        // just stored.
        viewDataWrapper = DetailsViewDataWrapperBaseI.createDetailsViewDataWrapperBaseI(detailsViewData)
        viewDataWrapper?.let { detailsViewDataWrapper ->
            displaySeasonsData(detailsViewDataWrapper)
        }
    }

    override fun onAssetNotSubscribed(currentEpisode: Contents?) {
    }
}
