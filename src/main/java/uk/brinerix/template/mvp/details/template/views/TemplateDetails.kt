/*
 * Shows the details screen for one asset in a data-bound layout and passes user actions on to the
 * hosting details activity. onCreate reads the asset's identity, favourite flag, user rating and
 * parcelled responses from the fragment arguments, and onCreateView inflates the binding.
 * onViewCreated then observes the view model's asset response, and each emission runs
 * displayAssetDetails, then updateFavourite, then updateUserRating. Layout values are pushed by
 * numeric binding id. currentContent and totalSize are set while a series is displayed or a season
 * is picked, and the click handlers later forward them; most other listener methods pass their
 * arguments straight to detailsActivity.
 */
package uk.brinerix.template.mvp.details.template.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import org.parceler.Parcels
import uk.brinerix.template.R
import uk.brinerix.template.adapters.ConditionalButtonsAdapter
import uk.brinerix.template.adapters.EpisodesAdapter
import uk.brinerix.template.adapters.FabButtonsAdapter
import uk.brinerix.template.adapters.SeasonsAdapter
import uk.brinerix.template.databinding.TemplateFragmentDetailsBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.models.extensions.hasTrailer
import uk.brinerix.template.mvp.details.ConditionalButtonClickListener
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * One instance serves as every click, season, episode and load-more listener the layout and
 * adapters need, which is why displayAssetDetails binds this under several ids.
 */
abstract class TemplateDetails :
    DetailsBaseFragment<TemplateFragmentDetailsBinding>(),
    ConditionalButtonClickListener,
    View.OnClickListener,
    View.OnTouchListener,
    OnItemClickedListener,
    EpisodesAdapter.OnEpisodeItemClickListener,
    SeasonsAdapter.OnSeasonItemClickListener,
    OnLoadMoreListener {
    /**
     * Looked up by id from the inflated root in onCreateView and null until then, so calls on it
     * before the view exists do nothing.
     */
    private var ratingBar: SimpleRatingBar? = null
    private var detailsTitleText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments every field keeps its prior value. A missing int or boolean key reads
        // as 0 or false and a missing string as null. Any unwrapped parcel that is absent or of
        // another type becomes null through as?.
        arguments?.let {
            assetId = it.getInt("ARG_ASSET_ID")
            assetName = it.getString("ARG_ASSET_NAME")
            assetType = it.getString("ARG_ASSET_TYPE")
            seriesId = it.getString("ARG_ASSET_SERIES_ID")
            seasonId = it.getString("ARG_ASSET_SEASON_ID")
            isFavourite = it.getBoolean("ARG_IS_FAVOURITE")
            userRating = it.getInt("ARG_USER_RATING")
            assetEntitlementResponse = Parcels.unwrap(it.getParcelable("ARG_ENTITLEMENT_RESPONSE")) as? AssetEntitlementResponse
            accountAssetInfoResponse = Parcels.unwrap(it.getParcelable("ARG_ASSET_RESPONSE")) as? AccountAssetInfoResponse
            accessibilityIDs = Parcels.unwrap(it.getParcelable("ARG_ACCESSIBILITY_IDS")) as? DetailsAccessibilityIDs
            currentEpisode = Parcels.unwrap(it.getParcelable("ARG_CURRENT_EPISODE")) as? Contents
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root is not attached to container here; the fragment framework adds the returned
        // view itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.template_fragment_details, container, false)
        ratingBar = binding?.root?.findViewById(R.id.rating_bar)
        detailsTitleText = binding?.root?.findViewById(R.id.details_title_tv)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new response is rebound in full. The favourite and rating taken from the arguments
        // are then applied on top, so they replace whatever the fresh response carried.
        detailsViewModel.assetResponseLiveData.observe(viewLifecycleOwner) { assetResponse: AssetResponse? ->
            displayAssetDetails(assetResponse)
            updateFavourite(assetId, isFavourite)
            updateUserRating(assetId, userRating)
        }
    }

    /**
     * Only stores the response; it reaches the layout the next time displayAssetDetails binds it.
     */
    override fun onCheckEntitlements(assetEntitlementResponse: AssetEntitlementResponse?) {
        this.assetEntitlementResponse = assetEntitlementResponse
    }

    override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
        // Updates for any asset other than the one currently loaded are ignored. Either button
        // list is left untouched when its adapter is not of the expected type.
        if (detailsViewModel.assetResponse.data?.asset?.id == assetId) {
            (binding?.fabsRecyclerView?.adapter as? FabButtonsAdapter)?.setUseOnImage("favorite", isFavourite)
            (binding?.fullButtonsRecyclerView?.adapter as? ConditionalButtonsAdapter)?.setUseOnImage("favorite", isFavourite)
        }
    }

    override fun updateUserRating(assetId: Int, rating: Int) {
        // A rating of zero or below is skipped and the asset keeps its own rating. Otherwise the
        // value from getUserRateOrDefaultAssetRate is written into the cached response and rebound
        // under the same id displayAssetDetails uses for the asset rating.
        if (detailsViewModel.assetResponse.data?.asset?.id == assetId && rating > 0) {
            detailsViewModel.assetResponse.data?.asset?.rating = getUserRateOrDefaultAssetRate(rating, detailsViewModel.assetResponse).toFloat()
            binding?.setVariable(169, detailsViewModel.assetResponse.data?.asset?.rating)
        }
    }

    override fun displayEpisodes(episodesResponse: EpisodesResponse?, isEntitled: Boolean, loadLimitedEpisodes: Boolean) {
        // The fetched episodes replace the contents of the first playlist in the second screen
        // block, the block displayAssetDetails reads episode counts from. invalidateAll below then
        // makes the binding re-evaluate every expression against it.
        detailsViewModel.assetResponse.data?.screen?.blocks?.get(1)?.content?.get(0)?.playlist?.contents = episodesResponse?.data
        binding?.setVariable(104, isEntitled)
        binding?.setVariable(106, loadLimitedEpisodes)
        binding?.setVariable(53, detailsViewModel.assetResponse.data?.asset)
        binding?.setVariable(169, detailsViewModel.assetResponse.data?.asset?.rating)
        binding?.setVariable(4, accountAssetInfoResponse)
        binding?.invalidateAll()
        // The show-all button is hidden once episodes have been shown through this path.
        binding?.showAllEpisodesBt?.visibility = View.GONE
    }

    override fun displayAssetDetails(assetResponse: AssetResponse?) {
        // Series go through the block lookup below; any other type makes the asset itself the
        // current content.
        val isSeries = assetResponse?.data?.asset?.type == "series"
        if (isSeries) {
            assetResponse?.data?.screen?.blocks?.let { blocks ->
                if (blocks[1].content?.size!! > 0) {
                    val episodesSize = blocks[1].content!![0].playlist?.contents?.size ?: 0
                    // totalSize and currentContent change only when both blocks have content and
                    // the episode playlist is non-empty; otherwise the values from an earlier
                    // response remain.
                    if (episodesSize > 0 && blocks[0].content?.size!! > 0) {
                        totalSize = blocks[1].content!![0].playlist?.pagination?.totalSize ?: 0
                        currentContent = blocks[0].content!![0].playlist?.contents?.get(0)
                    }
                }
                // The button shows only while fewer episodes are loaded than the playlist total.
                // For example, 10 loaded against a totalSize of 24 gives true and VISIBLE, while
                // 24 of 24 gives GONE.
                val loadLimitedEpisodes = (blocks[1].content?.firstOrNull()?.playlist?.contents?.size ?: 0) < totalSize
                binding?.showAllEpisodesBt?.visibility = if (loadLimitedEpisodes) View.VISIBLE else View.GONE
            }
        } else {
            currentContent = assetResponse?.data?.asset
        }

        // The provider logo is set only when its URL is non-empty, so the !! below never meets a
        // null.
        if (assetResponse?.data?.asset?.videoProvider?.imageLogo?.url?.isNotEmpty() == true) {
            ImageUtils.setImage(
                binding?.multipleInfoContainer?.channelIv,
                assetResponse.data?.asset
                    ?.videoProvider?.imageLogo?.url!!,
            )
        }
        if (assetResponse?.data?.asset?.type != "series") {
            binding?.showAllEpisodesBt?.visibility = View.GONE
        }
        // Several ids receive the fragment itself, which implements the listener interfaces
        // declared on the class.
        binding?.setVariable(63, this)
        binding?.setVariable(4, accountAssetInfoResponse)
        binding?.setVariable(18, assetResponse)
        binding?.setVariable(53, assetResponse?.data?.asset)
        binding?.setVariable(191, assetResponse?.data?.screen)
        binding?.setVariable(124, assetResponse?.data?.screen?.layout)
        binding?.setVariable(49, this)
        binding?.setVariable(162, detailsPresenter)
        binding?.setVariable(45, this)
        binding?.setVariable(238, this)
        binding?.setVariable(174, this)
        binding?.setVariable(175, this)
        binding?.setVariable(84, this)
        binding?.setVariable(193, this)
        binding?.setVariable(186, "crop")
        binding?.setVariable(169, assetResponse?.data?.asset?.rating)
        binding?.setVariable(252, assetResponse?.data?.asset?.numberUsersRated)
        // Entitlement falls back to false when no entitlement response has been stored.
        binding?.setVariable(104, assetEntitlementResponse?.isEntitled ?: false)
        binding?.setVariable(97, null)
        binding?.setVariable(7, detailsPresenter?.loadString(getString(R.string.actors_key)))
        binding?.setVariable(67, detailsPresenter?.loadString(getString(R.string.directors_key)))
        binding?.setVariable(196, seriesId)
        // This id is set to true here, and displayEpisodes later rebinds it with its
        // loadLimitedEpisodes argument.
        binding?.setVariable(106, true)
        binding?.setVariable(192, seasonId)
        binding?.setVariable(200, detailsPresenter?.loadString(getString(R.string.show_all_episodes)))
        binding?.setVariable(256, this)
        binding?.setVariable(2, accessibilityIDs)

        val visibility = detailsPresenter?.appSettings?.userConfigurations?.profileFeatures?.rating
        // The rating bar shows only when the profile's rating feature equals 1; null or any other
        // value hides it.
        ratingBar?.visibility = if (visibility == 1) View.VISIBLE else View.GONE

        // Handles trailer visibility programmatically
        val shouldShowTrailer = assetResponse?.hasTrailer()
        binding?.setVariable(96, shouldShowTrailer)
        // The computed trailer flag is bound, but this trailer container is hidden here whatever
        // that flag's value.
        binding?.trailerContainerLl?.visibility = View.GONE
    }

    override fun onMoreEpisodes(newEpisodes: List<Contents>?, nextUrl: String?) {
        TODO("Not yet implemented")
    }

    override fun displayLoading() {
        TODO("not implemented")
    }

    //    OVERRIDES
    override fun setTitle(assetName: String?, assetType: String?, screenType: String?) {
        // The arguments are not used; the title view is always blanked and hidden.
        detailsTitleText?.text = ""
        detailsTitleText?.visibility = View.GONE
    }

    override fun onFabsAdapterSet() {
        detailsActivity?.onFabsAdapterSet()
    }

    //    CLICK LISTENERS
    override fun onClick(v: View?) {
        // Both trailer containers start the trailer. The show-all button asks for the current
        // content's seasons from position 0 with the known totalSize.
        when (v?.id) {
            R.id.trailer_container_ll, R.id.trailer_container_landscape_ll -> detailsActivity?.playTrailer()
            R.id.rating_bar -> detailsActivity?.showRatingBar(currentContent)
            R.id.show_all_episodes_bt -> detailsActivity?.onLoadSeasonItemClicked(
                currentContent,
                0,
                totalSize,
            )
        }
    }

    override fun onFullAdapterSet() {
        detailsActivity?.onFullAdapterSet()
    }

    override fun onConditionalButtonClicked(button: AssetLayout.ConditionalButtonImpl?) {
        // The content sent is currentContent, not anything carried by the button.
        detailsActivity?.onConditionalButtonItemClicked(button, currentContent)
    }
    override fun onItemClicked(widget: BasicWidget?, playListId: String?, position: Int, clickedObject: Contents?) {
        // clickedObject is dropped and currentContent is forwarded in its place.
        detailsActivity?.onItemClicked(widget, playListId, position, currentContent)
    }

    override fun loadMore(widget: BasicWidget?, playlistId: String?, nextPageUrl: String?) {
        detailsActivity?.loadMore(widget, playlistId, nextPageUrl)
    }
//    EPISODES CLICK LISTENERS

    override fun onClickEpisodeDetails(episodes: List<Contents>?, positionToShow: Int) {
        detailsActivity?.onClickEpisodeDetails(episodes, positionToShow)
    }

    override fun onClickEpisodeDetails(
        isPinVerified: Boolean,
        episodes: List<Contents>?,
        positionToShow: Int,
        episode: Contents?,
    ) {
        currentEpisode
        // The tapped episode is stored before the activity is told, so it is already current while
        // the activity handles the call.
        currentEpisode = episode
        detailsActivity?.onClickEpisodeDetails(isPinVerified, episodes, positionToShow, episode)
        currentEpisode
    }

    override fun onDownloadEpisodeItemClicked(content: Contents?) {
        detailsActivity?.onDownloadEpisodeItemClicked(content)
    }

    override fun onPlayEpisodeItemClicked(episodes: List<Contents>?, positionToPlay: Int) {
        // The id of the episode at positionToPlay is passed, or -1 when the list is null or its
        // entry at that position is null.
        detailsActivity?.onPlayEpisodeItemClicked(episodes, episodes?.get(positionToPlay)?.id ?: -1, currentContent)
    }

    override fun onShareEpisodeItemClicked(content: Contents?) {
        detailsActivity?.onShareEpisodeItemClicked(content)
    }

    override fun loadMoreEpisodes() {
        detailsActivity?.loadMoreEpisodes()
    }

//    SEASON CLICK LISTENERS

    override fun onLoadSeasonAItemClicked(content: Contents?, position: Int, smoothScroller: RecyclerView.SmoothScroller?) {
        // The scroller target is set first. The season list is then redrawn, currentContent
        // switches to the tapped season and binding id 17 is set to -1.
        smoothScroller?.targetPosition = position
        val focusedRecyclerView = binding?.seasonsRv
        focusedRecyclerView?.adapter?.notifyDataSetChanged()
        currentContent = content
        binding?.setVariable(17, -1)
        if (focusedRecyclerView != null && smoothScroller != null) {
            // The smooth scroll is posted with a 200 ms delay, so it runs after the redraw
            // requested above instead of inside this click.
            binding?.seasonsRv?.postDelayed({
                focusedRecyclerView.layoutManager?.startSmoothScroll(smoothScroller)
            }, 200L)
        }
        // The activity receives the same position together with the current totalSize.
        detailsActivity?.onLoadSeasonAItemClicked(content, position, totalSize)
    }

    /**
     * Runs the same steps as onLoadSeasonAItemClicked; only the activity method called at the end
     * differs.
     */
    override fun onLoadSeasonItemClicked(content: Contents?, position: Int, smoothScroller: RecyclerView.SmoothScroller?) {
        smoothScroller?.targetPosition = position
        val focusedRecyclerView = binding?.seasonsRv
        focusedRecyclerView?.adapter?.notifyDataSetChanged()
        currentContent = content
        binding?.setVariable(17, -1)
        if (focusedRecyclerView != null && smoothScroller != null) {
            binding?.seasonsRv?.postDelayed({
                focusedRecyclerView.layoutManager?.startSmoothScroll(smoothScroller)
            }, 200L)
        }
        detailsActivity?.onLoadSeasonItemClicked(content, position, totalSize)
    }

    override fun onDownloadSeasonItemClicked(content: Contents?) {
        detailsActivity?.onDownloadSeasonItemClicked(content)
    }

    override fun onShareSeasonItemClicked(content: Contents?) {
        detailsActivity?.onShareSeasonItemClicked(content)
    }
}
