/*
 * Shows the details screen for one asset, whether a movie, a series or an episode. It draws on the
 * arguments read in onCreate and on the asset response that detailsViewModel publishes. Each asset
 * emission runs displayAssetDetails, which fills the data binding, picks the current content and
 * sizes the header image, while displayEpisodes later pushes a loaded page of episodes into the
 * same binding. Episode and season taps go through onClickEpisodeDetails and
 * onLoadSeasonItemClicked, which keep currentEpisode, currentContent and prevEpisodeId in step and
 * then pass the event to the hosting activity. Most other listener callbacks forward straight to
 * the activity.
 */
package uk.brinerix.template.mvp.details.template.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.parceler.Parcels
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.ConditionalButtonsAdapter
import uk.brinerix.template.adapters.EpisodesAdapter
import uk.brinerix.template.adapters.EpisodesAdapterDetailsG
import uk.brinerix.template.adapters.SeasonsAdapter
import uk.brinerix.template.adapters.SeasonsSpinnerAdapter
import uk.brinerix.template.databinding.FragmentTemplateDetailsGBinding
import uk.brinerix.template.extensions.addViewObserver
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.mvp.details.ConditionalButtonClickListener
import uk.brinerix.template.mvp.details.DetailsUtils
import uk.brinerix.template.mvp.details.widgets.CustomSpinner
import uk.brinerix.template.utils.DataBindingUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

class TemplateDetailsG : DetailsBaseFragment<FragmentTemplateDetailsGBinding>(),
        ConditionalButtonClickListener, CustomSpinner.ItemSelectedListener,
        View.OnClickListener,
        View.OnTouchListener, OnItemClickedListener, OnLoadMoreListener, EpisodesAdapter.OnEpisodeItemClickListener, SeasonsAdapter.OnSeasonItemClickListener {

    /**
     * Returns the items of the episodes list only when its adapter is an EpisodesAdapterDetailsG;
     * any other or absent adapter yields null.
     */
    override fun getEpisodesRecyclerViewAdapterList(): MutableList<Contents>? {
        return (binding?.episodesRv?.adapter as? EpisodesAdapterDetailsG)?.allItems
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing keys fall back to Bundle defaults (0, false or null); the Parcels values are
        // cast with as?, so a value of another type leaves the field null instead of throwing.
        arguments?.let {
            assetId = it.getInt("ARG_ASSET_ID")
            assetName = it.getString("ARG_ASSET_NAME")
            assetType = it.getString("ARG_ASSET_TYPE")
            seriesId = it.getString("ARG_ASSET_SERIES_ID")
            seasonId = it.getString("ARG_ASSET_SEASON_ID")
            isFavourite = it.getBoolean("ARG_IS_FAVOURITE")
            userRating = it.getInt("ARG_USER_RATING")
            assetEntitlementResponse = Parcels.unwrap<Any?>(it.getParcelable("ARG_ENTITLEMENT_RESPONSE")) as? AssetEntitlementResponse
            accountAssetInfoResponse = Parcels.unwrap<Any?>(it.getParcelable("ARG_ASSET_RESPONSE")) as? AccountAssetInfoResponse
            currentEpisode = Parcels.unwrap<Any?>(it.getParcelable("ARG_CURRENT_EPISODE")) as? Contents
            accessibilityIDs = Parcels.unwrap<Any?>(it.getParcelable("ARG_ACCESSIBILITY_IDS")) as? DetailsAccessibilityIDs
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The binding is kept in the base-class field so every later update goes through this
        // inflated layout; it stays null until this runs.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_template_details_g, container, false)
        return binding?.root
    }

    override fun onResume() {
        super.onResume()

        // The block handles an episode left pending in currentEpisode: it updates the account
        // info, highlights the episode in the list and scrolls to it.
        binding?.root?.addViewObserver {
            val episodesAdapter = binding?.episodesRv?.adapter as? EpisodesAdapterDetailsG
            currentEpisode?.let { episode ->
                currentEpisode = null
                accountAssetInfoResponse?.updateEpisode(episode)
                episodesAdapter?.selectItemById(episode.id)
                episodesToPlay?.let { episodeList ->
                    if (episodeList.isNotEmpty()) {
                        scrollToEpisode(episodeList, episode)
                    }
                }
                // The loading indicator is hidden only when a pending episode was handled.
                activity?.displayLoading(false)
            }
        }
    }

    /**
     * Starts false, so the first onItemSelected call only sets the flag and loads nothing.
     */
    var isSpinnerTapped: Boolean = false
    override fun onPause() {
        super.onPause()
        // Resetting to -1 lets the same episode be opened again after the screen resumes, since
        // onClickEpisodeDetails ignores a repeat of prevEpisodeId.
        prevEpisodeId = -1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observed with the view lifecycle, so updates stop with the view; each emission
        // re-applies the favourite and rating from the arguments on top of the newly bound asset.
        detailsViewModel.assetResponseLiveData.observe(
            viewLifecycleOwner,
            { assetResponse ->
                displayAssetDetails(assetResponse)
                updateFavourite(assetId, isFavourite)
                updateUserRating(assetId, userRating)
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK result for request 13244 is handled; a missing extra reads as -1 and is
        // skipped.
        if (requestCode == 13244 && resultCode == Activity.RESULT_OK) {
            data?.getIntExtra("ARG_POSITION_TO_PLAY", -1)?.also {
                if (it >= 0) {
                    (binding?.episodesRv?.adapter as? EpisodesAdapterDetailsG)?.selectItem(it)
                }
            }
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val seasonSpinner = binding?.seasonSpinner
        if (isSpinnerTapped && seasonSpinner != null) {
            val selectedElement = seasonSpinner.getItemAtPosition(position)
            val selectedSeasonId = (selectedElement as? Contents)?.id
            // A null seasonId compares as "0". Example: current season "12", user picks season 15,
            // so the spinner adapter position is updated and that season is loaded; picking season
            // 12 again falls through and loads nothing.
            if (selectedSeasonId != (this.seasonId ?: "0").toInt()) {
                (seasonSpinner.adapter as? SeasonsSpinnerAdapter)?.selectedPosition = position
                onLoadSeasonItemClicked(seasonSpinner.getItemAtPosition(position) as? Contents?, position, null)
                return
            }
        }
        isSpinnerTapped = true
    }

    override fun onCheckEntitlements(assetEntitlementResponse: AssetEntitlementResponse?) {
        this.assetEntitlementResponse = assetEntitlementResponse
    }

    override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
        val favedAsset = detailsViewModel.assetResponse.data?.asset
        // Acts only when the loaded asset is the one named by assetId, so events for another asset
        // are dropped.
        if (favedAsset != null && favedAsset.id == assetId) {
            val rv = binding?.fullButtonsRecyclerView
            if (rv?.adapter == null || rv.adapter is ConditionalButtonsAdapter) {
                (rv?.adapter as? ConditionalButtonsAdapter)?.setUseOnImage(
                    "favorite",
                    isFavourite
                )
            }
        }
    }

    override fun updateUserRating(assetId: Int, rating: Int) {
        val favedAsset = detailsViewModel.assetResponse.data?.asset
        // Ratings of zero or below leave the shown rating unchanged.
        if (favedAsset != null && favedAsset.id == assetId && rating > 0) {
            detailsViewModel.assetResponse.data?.asset?.rating =
                getUserRateOrDefaultAssetRate(rating, detailsViewModel.assetResponse).toFloat()
            // Variable 169 gets the same rating field that displayEpisodes binds, so both paths
            // show one value.
            binding?.setVariable(169, detailsViewModel.assetResponse.data?.asset?.rating)
        }
    }

    override fun updateAccountAssetInfoResponse(accountAssetInfoResponse: AccountAssetInfoResponse?) {
        this.accountAssetInfoResponse = accountAssetInfoResponse
    }

    override fun displayEpisodes(
        episodesResponse: EpisodesResponse?,
        isEntitled: Boolean,
        loadLimitedEpisodes: Boolean
    ) {
        var currentSeasonIndex = 0
        // Clearing the pending episode stops the onResume block from re-selecting an episode from
        // the previous page.
        currentEpisode = null

        /* Update playlist contents*/
        detailsViewModel.assetResponse.data?.screen?.blocks?.get(1)?.content?.get(0)?.playlist?.contents =
            episodesResponse?.data

        binding?.setVariable(104, isEntitled)
        binding?.setVariable(106, loadLimitedEpisodes)
        binding?.setVariable(53, detailsViewModel.assetResponse.data?.asset)
        binding?.setVariable(169, detailsViewModel.assetResponse.data?.asset?.rating)
        binding?.setVariable(4, accountAssetInfoResponse)
        // invalidateAll makes every binding expression re-evaluate with the values just set.
        binding?.invalidateAll()

        // The season is taken from the first episode of the page; an empty page makes it null.
        seasonId = episodesResponse?.data?.firstOrNull()?.seasonId
        binding?.showAllEpisodesBt?.visibility = View.GONE
        binding?.setVariable(17, -1)

        // If seasonId is not numeric the exception is swallowed and the index stays 0, so the
        // first entry's image is used; a null seasonId matches no season and gives -1.
        if (detailsViewModel.assetResponse.dataAsset != null) {
            try {
                val currentSeasonId = seasonId?.toInt()
                currentSeasonIndex = detailsViewModel.assetResponse.dataAsset?.seasons
                    ?.indexOfFirst { season -> season.id == currentSeasonId } ?: -1
            } catch (ignore: NumberFormatException) {
            }
            // An index of -1 makes setBackgroundImage fall back to the asset image.
            setBackgroundImage(currentSeasonIndex, detailsViewModel.assetResponse)
        }

    }

    override fun displayAssetDetails(assetResponse: AssetResponse?) {
        // Index 0, the first entry of the header playlist, is used when no season is known.
        var selectedSeasonId = 0

        // Variable 17 receives the asset id here and is reset to -1 by displayEpisodes and
        // onLoadSeasonItemClicked.
        binding?.setVariable(17, assetId)

        if (assetResponse?.data?.asset?.type == "series") {
            // Needs block 1 to exist, since the !! throws otherwise, its first widget to hold at
            // least one episode, and block 0 to have content.
            if (assetResponse.data?.screen?.blocks!![1].content.isNotEmpty() && assetResponse.data?.screen?.blocks!![1].content[0].playlist?.contents?.size ?: 0 > 0 && assetResponse.data?.screen?.blocks!![0].content.isNotEmpty()) {
                // Example: pagination totalSize 24 with 10 episodes loaded gives totalSize 24, and
                // currentContent becomes the first loaded episode.
                totalSize = assetResponse.data?.screen?.blocks!![1].content[0].playlist?.pagination?.totalSize ?: 0
                this.currentContent = assetResponse.data?.screen?.blocks!![1].content[0].playlist?.contents?.get(0)
            }
            if (assetResponse.data?.screen?.blocks!![1].content.getOrNull(0)?.playlist?.contents?.size ?: 0 < totalSize) {
                binding?.showAllEpisodesBt?.visibility = View.VISIBLE
            } else {
                binding?.showAllEpisodesBt?.visibility = View.GONE
            }
        } else {
            // For non-series assets the asset itself is the current content used by clicks such as
            // rating.
            this.currentContent = assetResponse?.data?.asset
        }
        if (!assetResponse?.data?.asset?.videoProvider?.imageLogo?.url.isNullOrEmpty()) {
            ImageUtils.setImage(binding?.channelIv, assetResponse?.data?.asset?.videoProvider?.imageLogo?.url)
        }

        binding?.showAllEpisodesBt?.visibility = View.GONE
        // Passes this fragment as each listener the layout needs, plus the presenter, ids, label
        // and entitlement state, in one call.
        DataBindingUtils.setCommonAssetDetailsBindingVariables(binding, assetResponse, this, this.accountAssetInfoResponse, this, this, this, this, this, this, this, detailsPresenter, seriesId, seasonId, detailsPresenter?.loadString(getString(R.string.show_all_episodes)), this, accessibilityIDs, assetEntitlementResponse?.isEntitled)

        // Movies draw the image at full width with "fit", using the layout's image template and
        // aspect ratio; series and episodes get a cropped season background instead.
        if (assetResponse?.data?.asset?.type == "movies") {
            DetailsUtils.loadImageWithResizeFullWidth(
                    binding?.image,
                    assetResponse.data.asset.getImageByCode(assetResponse.data.screen.layout.image.imageTemplate),
                    "fit", assetResponse.data.screen.layout.image.aspectRatio
            )
        } else if (assetResponse?.data?.asset?.type.equals(
                        "series",
                        true
                ) || assetResponse?.data?.asset?.isEpisode == true
        ) {
            // Looks up the index of the season whose id equals seasonId; no match gives -1, which
            // sends setBackgroundImage to the asset image.
            if (seasonId != null) {
                val currentSeasonIndex = assetResponse?.dataAsset?.seasons?.indexOfFirst { season ->
                    season.id == Integer.parseInt(seasonId)
                } ?: -1
                setBackgroundImage(currentSeasonIndex, assetResponse)
            } else {
                setBackgroundImage(selectedSeasonId, assetResponse)
            }
        }
        binding?.seasonSpinner?.setItemSelectedListener(this)

        // When the current episode is in episodesToPlay, its selection is replayed through
        // onClickEpisodeDetails with isPinVerified false in the block passed to addViewObserver.
        episodesToPlay?.let { episodes ->
            if (currentContent != null && episodes.indexOf(currentEpisode) >= 0) {
                binding?.root?.addViewObserver {
                    onClickEpisodeDetails(false, episodes,
                            episodes.indexOf(currentEpisode), currentEpisode)
                }
            }
        }
    }

    override fun onMoreEpisodes(newEpisodes: List<Contents>?, nextUrl: String?) {
        // New episodes are appended only when the list holds an EpisodesAdapterDetailsG; otherwise
        // nothing is added.
        if (binding?.episodesRv?.adapter == null || binding?.episodesRv?.adapter is EpisodesAdapterDetailsG) {
            (binding?.episodesRv?.adapter as? EpisodesAdapterDetailsG)?.addItems(newEpisodes)
        }
    }

    override fun displayLoading() {
        TODO("not implemented")
    }

    override fun onFullAdapterSet() {
        activity?.onFullAdapterSet()
    }

    override fun onConditionalButtonClicked(conditionalButton: AssetLayout.ConditionalButtonImpl?) {
        // Button-specific API handling runs before the activity gets the click together with the
        // current content.
        handleAPIButtonClick(conditionalButton)
        activity?.onConditionalButtonItemClicked(conditionalButton, currentContent)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.trailer_container_landscape_ll, R.id.trailer_container_ll -> {
                activity?.playTrailer()
            }
            R.id.rating_bar -> {
                activity?.showRatingBar(currentContent)
            }
            // Asks the activity for the current content from position 0 with totalSize as the
            // count.
            R.id.show_all_episodes_bt -> {
                activity?.onLoadSeasonItemClicked(
                    currentContent,
                    0, totalSize
                )
            }
        }
    }

    override fun onItemClicked(
        parentWidget: BasicWidget?, playlistId: String?, position: Int,
        clickedObject: Contents?
    ) {
        activity?.onItemClicked(parentWidget, playlistId, position, clickedObject)
    }

    override fun loadMore(widget: BasicWidget?, playlistId: String?, nextPageUrl: String?) {
        activity?.loadMore(widget, playlistId, nextPageUrl)
    }

    override fun loadMoreEpisodes() {
        activity?.loadMoreEpisodes()
    }

    override fun onClickEpisodeDetails(episodes: List<Contents>?, positionToShow: Int) {
        activity?.onClickEpisodeDetails(episodes, positionToShow)
    }


    override fun onClickEpisodeDetails(isPinVerified: Boolean, episodes: List<Contents>?, positionToShow: Int, episode: Contents?) {
        // Ignored unless the fragment is at least RESUMED, so the replay queued by
        // displayAssetDetails does nothing while the screen is not resumed.
        if (!this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        episode?.let {

            var i = -1
            // A second click on the episode held in prevEpisodeId returns here before anything
            // runs; a different id is recorded and processed.
            if (prevEpisodeId == null || (prevEpisodeId != null && prevEpisodeId != episode.id)) {
                prevEpisodeId = episode.id
            } else return
            activity?.onClickEpisodeDetails(isPinVerified, episodes, positionToShow, episode)

            currentEpisode = episode

            binding?.titleTv?.text = episode.name
            // A null episode description keeps the text already shown; empty text hides the view
            // with INVISIBLE, so its space stays.
            binding?.descriptionTv?.text = episode.detailsDescription ?: binding?.descriptionTv?.text
            binding?.descriptionTv?.visibility =
                    if (binding?.descriptionTv?.text.toString().isEmpty()) View.INVISIBLE else View.VISIBLE

            var episodesAdapter: EpisodesAdapterDetailsG? = null

            // Selection, scrolling and the entitlement check run only when the adapter is absent
            // or an EpisodesAdapterDetailsG; with no adapter the index is computed but nothing is
            // highlighted.
            if (binding?.episodesRv?.adapter == null || binding?.episodesRv?.adapter is EpisodesAdapterDetailsG) {
                i = episodes?.indexOf(episode) ?: -1
                episodesAdapter = binding?.episodesRv?.adapter as? EpisodesAdapterDetailsG
                episodesAdapter?.setSelectedItem(i)
                scrollToEpisode(episodes, episode)
                var as1 = detailsViewModel.assetResponse.dataAsset
                // Entitlement is checked for the episode id; the callback sets variable 97 to
                // whether the asset has a "trailer" stream and 104 to true if entitled or if the
                // episode is free to play.
                as1?.let { assetInfo ->
                    detailsPresenter?.checkEntitlements(episode.id.toString()) { assetEntitlementResponse ->
                        binding?.setVariable(
                                97,
                                assetInfo.checkStreamExisting("trailer")
                        )
                        binding?.setVariable(
                                104,
                                assetEntitlementResponse?.isEntitled == true || episode.isFreeToPlay
                        )
                    }
                }
            }
        }
    }

    /**
     * Starts at -1, so the first click passes the repeat check unless an episode id is -1.
     */
    var prevEpisodeId: Int? = -1

    private fun scrollToEpisode(episodes: List<Contents>?, episode: Contents?) {
        // Does nothing when the episode is absent from the list or the list is null.
        val position = episodes?.indexOf(episode) ?: -1
        if (position >= 0) {
            // Posted so scrolling runs after the work now running on this thread's looper.
            Handler().post {
                if (App.isPhone) {
                    // On phones scrollY is first set to half the number of visible rows; example:
                    // first visible 2, last visible 8 gives (8-2)/2 = 3.
                    binding?.episodesRv?.setScrollY(((binding?.episodesRv?.layoutManager as? LinearLayoutManager)?.let {
                        (it.findLastVisibleItemPosition() - it.findFirstVisibleItemPosition()) / 2
                    }) ?: 0)
                }
                binding?.episodesRv?.smoothScrollToPosition(position)
            }
        }
    }


    override fun onDownloadEpisodeItemClicked(content: Contents?) {
        activity?.onDownloadEpisodeItemClicked(content)
    }

    override fun onPlayEpisodeItemClicked(
        episodes: List<Contents>?,
        positionToPlay: Int
    ) {
        // When episodes is non-null, positionToPlay must be a valid index or get throws; a null
        // list sends id -1.
        activity?.onPlayEpisodeItemClicked(
            episodes,
            episodes?.get(positionToPlay)?.id ?: -1, currentContent
        )
    }

    override fun onShareEpisodeItemClicked(content: Contents?) {
        activity?.onShareEpisodeItemClicked(content)
    }

    override fun onLoadSeasonItemClicked(
            content: Contents?,
            position: Int,
            smoothScroller: RecyclerView.SmoothScroller?
    ) {
        // The chosen season becomes currentContent, so later show-all and rating clicks refer to
        // it.
        this.currentContent = content
        binding?.setVariable(17, -1)
        activity?.onLoadSeasonItemClicked(
                content,
                position, totalSize
        )
    }

    override fun onDownloadSeasonItemClicked(content: Contents?) {
        activity?.onDownloadSeasonItemClicked(content)
    }

    override fun onShareSeasonItemClicked(content: Contents?) {
        activity?.onShareSeasonItemClicked(content)
    }

    override fun onLoadSeasonAItemClicked(
            content: Contents?,
            position: Int,
            smoothScroller: RecyclerView.SmoothScroller?
    ) {
    }




    /**
     * The first parameter is an index into the first playlist of block 0, not an id; -1 or any
     * out-of-range index yields null via getOrNull.
     */
    private fun setBackgroundImage(seasonIdDetailsG: Int, assetResponse: AssetResponse?) {
        val blocks = assetResponse?.data?.screen?.blocks
        if (blocks.isNullOrEmpty()) {
            return
        }
        val contents: List<Widgets> = blocks[0].content
        if (contents.isEmpty()) {
            return
        }
        var backgroundUrl = contents[0].playlist?.contents?.getOrNull(seasonIdDetailsG)?.image
        if (backgroundUrl?.imageUrl.isNullOrEmpty()) {
            // Falls back to the asset's own image when the playlist entry has no image URL.
            backgroundUrl = assetResponse!!.dataAsset.image
        }
        if (backgroundUrl == null) {
            return
        }
        // Real metrics include the system bars; if no window manager is found the fields keep
        // their default of zero.
        val displayMetrics = DisplayMetrics()
        (activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getRealMetrics(
                displayMetrics
        )

        var width: Float
        var height: Float
        // Tablets size from the screen width and phones from the screen height, dividing by 1.78
        // for the other side. Example: phone height 1920 gives width round(1920/1.78) =
        // round(1078.65) = 1079.
        if (App.isTablet) {
            width = displayMetrics.widthPixels.toFloat()
            height = Math.round(width / 1.78).toFloat()
        } else {
            height = displayMetrics.heightPixels.toFloat()
            width = Math.round(height / 1.78).toFloat()
        }
        // The image URL is requested with "crop" at the computed width and height.
        ImageUtils.setImage(
                binding?.image, null, uk.brinerix.template.widgets.utils.ImageUtils.ImageResizeProperties(
                backgroundUrl.imageUrl,
                "crop",
                width.toInt(), height.toInt()
        ))
    }

}
