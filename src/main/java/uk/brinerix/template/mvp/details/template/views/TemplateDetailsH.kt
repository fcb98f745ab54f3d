/*
 * Shows one asset's details screen and the episode and season lists for a series, inside a host
 * details activity. Launch arguments fill the base-class state in onCreate. Each asset response
 * from the view model goes through displayAssetDetails, which binds the layout and sets
 * currentContent and totalSize. Episode, season, button and widget clicks are mostly forwarded to
 * detailsActivity, while the fragment keeps currentEpisode, currentContent and seasonId up to
 * date. currentEpisode is shared by onResume, displayEpisodes, displayAssetDetails and
 * onClickEpisodeDetails, and each of them either reads it or clears it.
 */
package uk.brinerix.template.mvp.details.template.views

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.parceler.Parcels
import uk.brinerix.template.App
import uk.brinerix.template.BR
import uk.brinerix.template.R
import uk.brinerix.template.adapters.ConditionalButtonsAdapter
import uk.brinerix.template.adapters.EpisodesAdapter
import uk.brinerix.template.adapters.EpisodesAdapterDetailsH
import uk.brinerix.template.adapters.SeasonsAdapter
import uk.brinerix.template.databinding.FragmentTemplateDetailsHBinding
import uk.brinerix.template.extensions.addViewObserver
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.mvp.details.ConditionalButtonClickListener
import uk.brinerix.template.mvp.details.DetailsUtils
import uk.brinerix.template.utils.DataBindingUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

class TemplateDetailsH : DetailsBaseFragment<FragmentTemplateDetailsHBinding>(),
    ConditionalButtonClickListener,
    View.OnClickListener,
    View.OnTouchListener,
    OnItemClickedListener,
    OnLoadMoreListener,
    EpisodesAdapter.OnEpisodeItemClickListener,
    SeasonsAdapter.OnSeasonItemClickListener {

    /**
     * Gives the list only while the episodes RecyclerView holds an EpisodesAdapterDetailsH; any
     * other adapter, or no binding, gives null.
     */
    override fun getEpisodesRecyclerViewAdapterList(): List<Contents?>? =
        (binding?.episodesRv?.adapter as? EpisodesAdapterDetailsH)?.playlistContent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing keys fall back to Bundle defaults: 0 for the Int keys, false for
        // ARG_IS_FAVOURITE and null for the strings.
        arguments?.let {
            this.assetId = it.getInt("ARG_ASSET_ID")
            this.assetName = it.getString("ARG_ASSET_NAME")
            this.assetType = it.getString("ARG_ASSET_TYPE")
            this.seriesId = it.getString("ARG_ASSET_SERIES_ID")
            this.seasonId = it.getString("ARG_ASSET_SEASON_ID")
            this.isFavourite = it.getBoolean("ARG_IS_FAVOURITE")
            this.userRating = it.getInt("ARG_USER_RATING")
            // Each parcel is unwrapped as Any and then cast with as?, so a missing entry or one of
            // another type leaves the field null instead of throwing.
            this.assetEntitlementResponse = Parcels.unwrap<Any>(
                it.getParcelable(
                    "ARG_ENTITLEMENT_RESPONSE"
                )
            ) as? AssetEntitlementResponse
            this.accountAssetInfoResponse = Parcels.unwrap<Any>(
                it.getParcelable(
                    "ARG_ASSET_RESPONSE"
                )
            ) as? AccountAssetInfoResponse
            this.currentEpisode = Parcels.unwrap<Any>(
                it.getParcelable(
                    "ARG_CURRENT_EPISODE"
                )
            ) as? Contents
            this.accessibilityIDs = Parcels.unwrap<Any>(
                it.getParcelable(
                    "ARG_ACCESSIBILITY_IDS"
                )
            ) as? DetailsAccessibilityIDs
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_template_details_h,
            container, false
        )
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        // The block reads the adapter inside the callback rather than at resume time, because the
        // episode list must be set up by then for selectItemById and scrollToEpisode to find the
        // episode.
        binding?.root?.addViewObserver {
            val episodesAdapter = binding?.episodesRv?.adapter as? EpisodesAdapterDetailsH

            episodesToPlay?.let { episodes ->
                currentEpisode?.also { episode ->
                    currentEpisode = null
                    accountAssetInfoResponse?.updateEpisode(episode)
                    episodesAdapter?.selectItemById(episode.id)
                    scrollToEpisode(episodes, episode)
                    detailsActivity?.saveLastEpisode()
                }
            }

            // The loading indicator is hidden on every callback, even when there are no episodes
            // or no pending episode.
            detailsActivity?.displayLoading(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Because the observer is tied to viewLifecycleOwner, it only runs while the view exists.
        // Each emission redraws the details and then reapplies the favourite and rating taken from
        // the launch arguments.
        detailsViewModel.assetResponseLiveData.observe(viewLifecycleOwner) { detailsResponse ->
            displayAssetDetails(detailsResponse)
            updateFavourite(assetId, isFavourite)
            updateUserRating(assetId, userRating)
        }
    }

    override fun onCheckEntitlements(assetEntitlementResponse: AssetEntitlementResponse?) {
        this.assetEntitlementResponse = assetEntitlementResponse
    }

    override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
        // The update only takes effect when assetId matches the asset that is loaded now, so an
        // update for another asset is ignored.
        if (detailsViewModel.assetResponse.data?.asset?.id == assetId) {
            if (binding?.fullButtonsRecyclerView?.adapter is ConditionalButtonsAdapter) {
                (binding?.fullButtonsRecyclerView?.adapter as ConditionalButtonsAdapter).setUseOnImage("favorite", isFavourite)
            }
        }
    }

    override fun updateUserRating(assetId: Int, rating: Int) {
        // A rating of 0 or below is ignored, so the asset's own rating stays in place when the
        // user has not rated it.
        if (detailsViewModel.assetResponse.data?.asset?.id == assetId && rating > 0) {
            detailsViewModel.assetResponse.data?.asset?.rating =
                getUserRateOrDefaultAssetRate(rating, detailsViewModel.assetResponse).toFloat()
            binding?.setVariable(BR.rating, detailsViewModel.assetResponse.data?.asset?.rating)
        }
    }

    override fun displayEpisodes(episodesResponse: EpisodesResponse?, isEntitled: Boolean, loadLimitedEpisodes: Boolean) {
        // Clearing currentEpisode here keeps a pending episode from being reselected after the
        // list is replaced.
        currentEpisode = null

        // The new episodes are written into the first content item of screen block 1. If the
        // blocks list has fewer than two entries, or block 1 has an empty content list, the get
        // calls throw.
        detailsViewModel.assetResponse.data?.screen?.blocks?.get(1)?.content?.get(0)?.playlist?.contents = episodesResponse?.data
        binding?.setVariable(BR.isEntitled, isEntitled)
        binding?.setVariable(BR.loadLimitedContent, loadLimitedEpisodes)
        binding?.setVariable(BR.content, detailsViewModel.assetResponse.data?.asset)
        binding?.setVariable(BR.rating, detailsViewModel.assetResponse.data?.asset?.rating)
        binding?.setVariable(BR.accountAssetInfoResponse, accountAssetInfoResponse)
        // invalidateAll makes data binding re-evaluate every expression, so views that depend on
        // the playlist written above are refreshed too.
        binding?.invalidateAll()

        // The season is taken from the first episode, so an empty response sets seasonId to null.
        seasonId = episodesResponse?.data?.firstOrNull()?.seasonId

        binding?.showAllEpisodesBt?.visibility = View.GONE
    }

    override fun displayAssetDetails(assetResponse: AssetResponse?) {
        binding?.setVariable(BR.assetId, assetId)
        binding?.setVariable(BR.presenter, detailsPresenter)

        if (assetResponse?.data?.asset?.type == "series") {
            // The series layout must carry screen blocks, and block 1 must have a content list,
            // or this throws.
            val seriesBlocks = assetResponse.data?.screen?.blocks!!

            // Get and store current episode and totalSize
            if (seriesBlocks[1].content!!.size > 0) {
                // Block 1 holds the episode playlist. For example, a first page of 10 episodes in
                // a season of 24 gives nrOfEpisodes = 10 and totalSize = 24.
                val nrOfEpisodes = seriesBlocks[1].content!![0].playlist?.contents?.size ?: 0
                // totalSize and currentContent change only when block 1 has episodes and block 0
                // has content. Otherwise they keep their earlier values.
                if (nrOfEpisodes > 0 && seriesBlocks[0].content!!.size > 0) {
                    this.totalSize = seriesBlocks[1].content!![0].playlist?.pagination?.totalSize ?: 0
                    // For a series, currentContent becomes the first episode of the loaded page,
                    // not the series asset.
                    this.currentContent = seriesBlocks[1].content!![0].playlist?.contents?.get(0)
                }
            }

            // Set season and load all episodes text
            val nrOfEpisodes = seriesBlocks[1].content!!.firstOrNull()?.playlist?.contents?.size ?: 0
            if (nrOfEpisodes < totalSize) {
                binding?.showAllEpisodesBt?.visibility = View.VISIBLE
            } else {
                binding?.showAllEpisodesBt?.visibility = View.GONE
            }
            binding?.showAllEpisodesBt?.visibility = View.GONE
            binding?.episodesTitle?.visibility = View.GONE

        } else {
            // For any type other than series, the asset itself is the content that later clicks
            // act on.
            this.currentContent = assetResponse?.data?.asset
        }

        // The logo is loaded only for a non-empty URL, so an empty string or a null URL leaves
        // channelIv untouched.
        if (assetResponse?.data?.asset?.videoProvider?.imageLogo?.url?.let { it.length > 0 } == true) {
            ImageUtils.setImage(binding?.channelIv, assetResponse.data?.asset?.videoProvider?.imageLogo?.url)
        }

        // Hide the show all episodes button if not a series
        if (assetResponse?.data?.asset?.type != "series") {
            binding?.showAllEpisodesBt?.visibility = View.GONE
        }

        // Common asset details binding variables
        DataBindingUtils.setCommonAssetDetailsBindingVariables(binding, assetResponse, this, accountAssetInfoResponse, this, this, this,
            this, this, this, this, detailsPresenter, seriesId, seasonId, detailsPresenter?.loadString(getString(R.string.show_all_episodes)),
            this, accessibilityIDs, assetEntitlementResponse?.isEntitled)

        // Load Image with size
        if (assetResponse?.data?.asset?.type == "movies") {
            // This reads the image code named by the screen layout's template. A movie response
            // without data, asset, screen, layout or image throws here.
            val imageLayoutCode = assetResponse.data!!.asset!!.getImageByCode(assetResponse.data!!.screen!!.layout!!.image!!.imageTemplate)
            DetailsUtils.loadImageWithResizeHalfWidth(binding?.smallImage, imageLayoutCode, "crop")
        }

        episodesToPlay?.let { episodes ->
            if (currentContent != null) {
                // indexOf compares with equals, so the episode must equal an entry of
                // episodesToPlay; if currentEpisode is null or not in the list, nothing happens.
                val index = episodes.indexOf(currentEpisode)
                if (index >= 0) {
                    onClickEpisodeDetails(false, episodes, episodes.indexOf(this.currentEpisode), this.currentContent)
                }
            }
        }
    }

    /**
     * New episodes are appended to the current adapter, and only when it is an
     * EpisodesAdapterDetailsH.
     */
    override fun onMoreEpisodes(newEpisodes: List<Contents>?, nextUrl: String?) {
        (binding?.episodesRv?.adapter as? EpisodesAdapterDetailsH)?.addItems(newEpisodes)
    }

    override fun displayLoading() {
        TODO("not implemented")
    }

    override fun onFullAdapterSet() {
        detailsActivity?.onFullAdapterSet()
    }

    override fun onClick(view: View?) {
        // The portrait and landscape trailer containers share one action. The show-all button asks
        // for the current content from position 0 up to totalSize.
        when (view?.id) {
            R.id.trailer_container_ll,
            R.id.trailer_container_landscape_ll -> detailsActivity?.playTrailer()
            R.id.rating_bar -> detailsActivity?.showRatingBar(this.currentContent)
            R.id.show_all_episodes_bt -> detailsActivity?.onLoadSeasonItemClicked(this.currentContent, 0, this.totalSize)
        }
    }

    override fun onConditionalButtonClicked(button: AssetLayout.ConditionalButtonImpl?) {
        // The API side of the button is handled before the activity is told, and the activity also
        // gets currentContent.
        handleAPIButtonClick(button)
        detailsActivity?.onConditionalButtonItemClicked(button, this.currentContent)
    }

    override fun onItemClicked(widget: BasicWidget?, playListId: String?, position: Int, clickedObject: Contents?) {
        detailsActivity?.onItemClicked(widget, playListId, position, clickedObject)
    }

    override fun loadMore(widget: BasicWidget?, playlistId: String?, nextPageUrl: String?) {
        detailsActivity?.loadMore(widget, playlistId, nextPageUrl)
    }

    override fun loadMoreEpisodes() {
        detailsActivity?.loadMoreEpisodes()
    }

    override fun onClickEpisodeDetails(episodes: List<Contents>?, positionToShow: Int) {
        detailsActivity?.onClickEpisodeDetails(episodes, positionToShow)
    }

    override fun onClickEpisodeDetails(isPinVerified: Boolean, episodes: List<Contents>?, positionToShow: Int, episode: Contents?) {
        // Choosing the episode already shown does nothing. Two null ids also count as a match.
        if (currentEpisode?.id == episode?.id) {
            return
        }
        detailsActivity?.onClickEpisodeDetails(isPinVerified, episodes, positionToShow, episode)
        // currentEpisode is stored after the activity is told, and only then are the views filled
        // from it.
        this.currentEpisode = episode
        this.currentEpisode?.let {
            setEpisodeDetails(it)
        }
    }

    private fun scrollToEpisode(episodes: List<Contents?>, episode: Contents?) {
        val index = episodes.indexOf(episode)
        // An episode that is not in the list produces no scroll.
        if (index < 0) {
            return
        }

        // Posting to a Handler delays the scroll to a later message on this thread. The binding
        // check runs again then, since the view may be gone by that time.
        Handler().post {
            if (binding?.episodesRv == null) {
                return@post
            }

            if (App.isPhone) {
                // Works out how many rows are visible. For example, first visible 2 and last
                // visible 7 give 5, and half of that is 2.
                val visibleItemCount = (binding?.episodesRv?.layoutManager as? LinearLayoutManager)?.let {
                    it.findLastVisibleItemPosition() - it.findFirstVisibleItemPosition()
                }
                val pos = visibleItemCount?.div(other = 2)
                binding?.episodesRv?.smoothScrollToPosition(index)
                binding?.episodesRv?.scrollY = pos ?: 0
            } else {
                // On larger screens the list jumps straight to the episode without animating.
                binding?.episodesRv?.scrollToPosition(index)
            }
        }
    }

    override fun onDownloadEpisodeItemClicked(content: Contents?) {
        detailsActivity?.onDownloadEpisodeItemClicked(content)
    }

    override fun onPlayEpisodeItemClicked(episodes: List<Contents>?, positionToPlay: Int) {
        // The id is -1 when the list or the chosen entry is null. An out-of-range position still
        // throws from get.
        detailsActivity?.onPlayEpisodeItemClicked(episodes,
            episodes?.get(positionToPlay)?.id ?: -1, this.currentContent)
    }

    override fun onShareEpisodeItemClicked(content: Contents?) {
        detailsActivity?.onShareEpisodeItemClicked(content)
    }

    override fun onLoadSeasonAItemClicked(content: Contents?, position: Int, smoothScroller: RecyclerView.SmoothScroller?) {
        // The target must be set before the scroller is started, because startSmoothScroll reads
        // targetPosition.
        smoothScroller?.targetPosition = position
        val list = binding?.seasonsRv
        list?.adapter?.notifyDataSetChanged()
        this.currentContent = content

        // Setting assetId to -1 re-evaluates the binding expressions that depend on it after the
        // season changes.
        binding?.setVariable(BR.assetId, -1)

        if (list != null && smoothScroller != null) {
            // The 200 ms delay lets notifyDataSetChanged rebind the season list before the smooth
            // scroll starts.
            binding?.seasonsRv?.postDelayed({
                list.layoutManager?.also { layoutManager ->
                    layoutManager.startSmoothScroll(smoothScroller)
                }
            }, 200L)
        }

        // totalSize is passed along so the activity knows how many episodes the season has.
        detailsActivity?.onLoadSeasonAItemClicked(content, position, this.totalSize)
    }

    override fun onLoadSeasonItemClicked(content: Contents?, position: Int, smoothScroller: RecyclerView.SmoothScroller?) {
        // Matches onLoadSeasonAItemClicked step for step and differs only in the activity method
        // it calls at the end.
        smoothScroller?.targetPosition = position
        val list = binding?.seasonsRv
        list?.adapter?.notifyDataSetChanged()
        this.currentContent = content

        binding?.setVariable(BR.assetId, -1)

        if (list != null && smoothScroller != null) {
            binding?.seasonsRv?.postDelayed({
                list.layoutManager?.also { layoutManager ->
                    layoutManager.startSmoothScroll(smoothScroller)
                }
            }, 200L)
        }

        detailsActivity?.onLoadSeasonItemClicked(content, position, this.totalSize)
    }

    override fun onDownloadSeasonItemClicked(content: Contents?) {
        detailsActivity?.onDownloadSeasonItemClicked(content)
    }

    override fun onShareSeasonItemClicked(content: Contents?) {
        detailsActivity?.onShareSeasonItemClicked(content)
    }

    private fun setEpisodeDetails(currentEpisode: Contents?) {
        // Called from click paths that may run after the view is destroyed, so it returns when
        // there is no binding.
        if (binding == null) {
            return
        }

        // Load Image small & crop mode
        DetailsUtils.loadImageWithResizeHalfWidth(
            binding?.smallImage,
            currentEpisode?.image?.imageUrl,
            "crop"
        )

        binding?.episodeDurationTv?.let {
            DetailsUtils.setDuration(it, currentEpisode, detailsPresenter)
        }

        binding?.episodeTitleTv?.text = currentEpisode?.name
        binding?.episodeDescriptionTv?.text = currentEpisode?.detailsDescription

        val episodesAdapter = binding?.episodesRv?.adapter

        // The cast below needs the adapter to be null or an EpisodesAdapterDetailsH; any other
        // adapter skips the selection.
        if (episodesAdapter == null || episodesAdapter is EpisodesAdapterDetailsH) {
            // selectedItemPos is -1 when episodesToPlay is null or has no episode with this id,
            // and in both cases the list is left as it is.
            val selectedItemPos = episodesToPlay?.indexOfFirst { it?.id == currentEpisode?.id } ?: -1
            val detailsAdapter = binding?.episodesRv?.adapter as EpisodesAdapterDetailsH?
            if (selectedItemPos != -1) {
                binding?.episodesRv?.smoothScrollToPosition(selectedItemPos)
                detailsAdapter?.setSelectedItem(selectedItemPos)
                // The whole list is refreshed so the old selection is cleared and the new one is
                // drawn.
                detailsAdapter?.notifyDataSetChanged()
            }
        }
    }
}
