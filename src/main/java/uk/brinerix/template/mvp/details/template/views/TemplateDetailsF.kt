/*
 * Shows one asset's details inside a details activity, using data from a shared view model and
 * reacting to clicks on episodes, seasons and buttons. onCreate copies the launch arguments into
 * base-class state. Once the view exists, each asset response the view model emits is bound to the
 * layout, and the favourite and rating buttons are refreshed. Episode and season choices update
 * currentContent, currentEpisode and the episode list adapter, then pass the event to
 * detailsActivity, which does the loading and navigation. Results from the view-all screen return
 * through onActivityResult and reselect an episode, and onResume applies a pending currentEpisode
 * inside the callback it gives to addViewObserver.
 */
package uk.brinerix.template.mvp.details.template.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import org.parceler.Parcels
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.ConditionalButtonsAdapter
import uk.brinerix.template.adapters.EpisodesAdapter
import uk.brinerix.template.adapters.EpisodesAdapterDetailsF
import uk.brinerix.template.adapters.FabButtonsAdapter
import uk.brinerix.template.adapters.ProgressBarButtonsAdapter
import uk.brinerix.template.adapters.SeasonsAdapter
import uk.brinerix.template.adapters.SeasonsAdapterA
import uk.brinerix.template.databinding.FragmentTemplateDetailsFBinding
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
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * Implements the click, item, load-more, episode and season listener interfaces so the binding and
 * adapters can send their callbacks back to this fragment; many of these callbacks only pass the
 * event on to detailsActivity.
 */
class TemplateDetailsF :
    DetailsBaseFragment<FragmentTemplateDetailsFBinding>(),
    ConditionalButtonClickListener,
    View.OnClickListener,
    View.OnTouchListener,
    OnItemClickedListener, OnLoadMoreListener,
    EpisodesAdapter.OnEpisodeItemClickListener,
    SeasonsAdapter.OnSeasonItemClickListener {

    /**
     * Set by the first four-argument onClickEpisodeDetails call. After that, a call where
     * previousEpisode is the same object as currentEpisode returns right after forwarding to the
     * activity and skips the view refresh.
     */
    private var wasEpisodeClicked = false

    /**
     * Runs the interface's own default body, picked explicitly with super<OnLoadMoreListener>.
     */
    override fun loadMore(params: OnLoadMoreListener.LoadMoreParams?) {
        super<OnLoadMoreListener>.loadMore(params)
    }

    /**
     * Returns the complete playlist held by the episode list adapter, or null when the list has no
     * adapter yet or holds an adapter of another type.
     */
    override fun getEpisodesRecyclerViewAdapterList(): List<Contents?>? {
        val adapter = binding?.episodesRv?.adapter
        return if (adapter is EpisodesAdapterDetailsF) adapter.fullPlaylistContent else null
    }

    /**
     * Copies the launch arguments into the base-class fields before any view exists, so
     * onViewCreated and the binding code can read them. A missing Int key reads as 0, a missing
     * Boolean as false and a missing String as null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            this.assetId = arguments!!.getInt("ARG_ASSET_ID")
            this.assetName = arguments!!.getString("ARG_ASSET_NAME")
            this.assetType = arguments!!.getString("ARG_ASSET_TYPE")
            this.seriesId = arguments!!.getString("ARG_ASSET_SERIES_ID")
            this.seasonId = arguments!!.getString("ARG_ASSET_SEASON_ID")
            this.isFavourite = arguments!!.getBoolean("ARG_IS_FAVOURITE")
            this.userRating = arguments!!.getInt("ARG_USER_RATING")

            // Each parcel is unwrapped with Parceler and then safe-cast, so a value of the wrong
            // type is stored as null instead of throwing.
            this.assetEntitlementResponse = Parcels.unwrap<Any>(
                arguments!!.getParcelable<Parcelable>("ARG_ENTITLEMENT_RESPONSE")
            ) as? AssetEntitlementResponse

            this.accountAssetInfoResponse = Parcels.unwrap<Any>(
                arguments!!.getParcelable<Parcelable>("ARG_ASSET_RESPONSE")
            ) as? AccountAssetInfoResponse

            this.currentEpisode = Parcels.unwrap<Any>(
                arguments!!.getParcelable<Parcelable>("ARG_CURRENT_EPISODE")
            ) as? Contents

            this.accessibilityIDs = Parcels.unwrap<Any>(
                arguments!!.getParcelable<Parcelable>("ARG_ACCESSIBILITY_IDS")
            ) as? DetailsAccessibilityIDs

            retrieveAssetResponse()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root itself; the
        // binding is kept for every later view update.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_template_details_f,
            container,
            false
        )
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // recreated view does not end up with two observers.
        detailsViewModel.assetResponseLiveData.observe(viewLifecycleOwner, Observer { assetResponse ->
            displayAssetDetails(assetResponse)
            // Favourite and rating are refreshed after the details are bound; both only act when
            // the view model's asset id equals assetId.
            updateFavourite(assetId, isFavourite)
            updateUserRating(assetId, userRating)
            detailsActivity?.updateMultipleInfo(binding?.multipleInfoTv)
        })
    }

    /**
     * Request code 13 returns an index picked in the view-all screen. The adapter is first given
     * DetailsUtils.episodesList, the list launchViewAll stored, so the adapter and the index use
     * the same list. Request code 13244 only reselects a position. A missing extra reads as -1 and
     * is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val index = data.getIntExtra("ARG_SELECTED_EPISODE_INDEX", -1)
                if (index >= 0) {
                    detailsActivity?.isEpisodeClickedFromViewAll(true)
                    (binding?.episodesRv?.adapter as? EpisodesAdapterDetailsF)
                        ?.fullPlaylistContent = DetailsUtils.episodesList
                    val episodesList = DetailsUtils.episodesList
                    currentEpisode = episodesList?.get(index)
                    // The picked episode becomes currentEpisode, and its id is saved through
                    // SharedPreferencesUtils as the player's selected episode.
                    currentEpisode?.let { SharedPreferencesUtils.setPlayerEpisodeSelectedId(it.id) }
                    (binding?.episodesRv?.adapter as? EpisodesAdapterDetailsF)?.selectItem(index)
                }
            }
        } else if (requestCode == 13244 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val index = data.getIntExtra("ARG_POSITION_TO_PLAY", -1)
                if (index >= 0) {
                    (binding?.episodesRv?.adapter as? EpisodesAdapterDetailsF)?.selectItem(index)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume registers a callback on the root. Inside it, a pending currentEpisode is
        // cleared, written into accountAssetInfoResponse and selected in the list by id. The
        // activity's loading indicator is then hidden, whether or not there was an episode.
        binding?.root?.let { root ->
            root.addViewObserver {
                val adapter = binding?.episodesRv?.adapter as? EpisodesAdapterDetailsF
                val episode = currentEpisode
                if (episode != null) {
                    // Cleared before use so that a later callback does not apply the same episode
                    // again.
                    currentEpisode = null
                    accountAssetInfoResponse?.updateEpisode(episode)
                    adapter?.selectItemById(episode.id)
                }
                detailsActivity?.displayLoading(false)
            }
        }
    }

    public override fun displayEpisodes(
        episodesResponse: EpisodesResponse?,
        isEntitled: Boolean,
        loadLimitedEpisodes: Boolean
    ) {
        // Writes the fetched episodes into the view-model screen model, rebinds the layout, and
        // recomputes totalSize and currentContent from that model.
        val models = detailsViewModel.assetResponse.data
        // The episodes belong to the playlist of the first widget in the second block
        models?.screen?.let { models.screen?.blocks?.get(1)?.content?.get(0)?.playlist?.contents = episodesResponse?.data }

        // Binding variables are set by their generated ids; invalidateAll then makes the layout
        // re-evaluate every binding expression.
        binding?.setVariable(104, isEntitled)
        binding?.setVariable(106, loadLimitedEpisodes)
        binding?.setVariable(53, models?.asset)
        binding?.setVariable(169, models?.asset?.rating)
        binding?.setVariable(4, accountAssetInfoResponse)
        binding?.invalidateAll()

        // seasonId follows the first episode's season; with an empty or null episode list it
        // becomes null.
        seasonId = episodesResponse?.data?.firstOrNull()?.seasonId
        binding?.showAllEpisodesBt?.setVisibility(View.VISIBLE)
        // Uses currentContent as it stands before this call; it is only replaced further down.
        binding?.seasonNumberTv?.text = currentContent?.name
        binding?.setVariable(17, -1)
        // totalSize and currentContent change only when block 1's first widget has episodes and
        // block 0 has content; otherwise both keep their earlier values.
        if (models?.screen?.blocks?.get(1)?.content?.isNotEmpty() == true &&
            models.screen?.blocks?.get(1)?.content?.get(0)?.playlist?.contents?.isNotEmpty() == true &&
            models.screen?.blocks?.get(0)?.content?.isNotEmpty() == true
        ) {
            totalSize = models.screen?.blocks?.get(1)?.content?.get(0)?.playlist?.pagination?.totalSize ?: 0
            currentContent = models.screen?.blocks?.get(1)?.content?.get(0)?.playlist?.contents?.get(0)
        }

        // Reopens episode details only when currentEpisode is in episodesToPlay. The loop then
        // looks up currentContent, not currentEpisode, by id, and position stays -1 if no id
        // matches. Example: ids [5, 8, 9] with currentContent id 8 give position 1.
        if (episodesToPlay != null && currentContent != null && episodesToPlay!!.indexOf(currentEpisode) >= 0) {
            var position = -1
            run {
                var i = 0
                val l = episodesToPlay!!.size
                while (i < l) {
                    if (episodesToPlay!![i].id == currentContent!!.id) {
                        position = i
                        break
                    }
                    i++
                }
            }
            onClickEpisodeDetails(false, episodesToPlay, position, currentEpisode)
        }
    }

    /**
     * Only stores the response; the next displayAssetDetails passes its isEntitled value to the
     * binding helper.
     */
    public override fun onCheckEntitlements(assetEntitlementResponse: AssetEntitlementResponse?) {
        this.assetEntitlementResponse = assetEntitlementResponse
    }

    /**
     * Does nothing unless assetId matches the view model's asset. The fabs list may hold a
     * FabButtonsAdapter or a ProgressBarButtonsAdapter, so both types are tried on it, and the
     * full-width list is tried as ConditionalButtonsAdapter. A null adapter or one of another type
     * is skipped, and each match sets the on-image state of its "favorite" button.
     */
    public override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
        val asset = detailsViewModel.assetResponse.data?.asset
        if (asset?.id == assetId) {
            var adapter: RecyclerView.Adapter<*>? = binding?.fabsRecyclerView?.adapter
            if (adapter == null || adapter is FabButtonsAdapter) {
                (adapter as FabButtonsAdapter?)?.setUseOnImage("favorite", isFavourite)
            }
            adapter = binding?.fabsRecyclerView?.adapter
            if (adapter == null || adapter is ProgressBarButtonsAdapter) {
                (adapter as ProgressBarButtonsAdapter?)?.setUseOnImage("favorite", isFavourite)
            }
            adapter = binding?.fullButtonsRecyclerView?.adapter
            if (adapter == null || adapter is ConditionalButtonsAdapter) {
                (adapter as ConditionalButtonsAdapter?)?.setUseOnImage("favorite", isFavourite)
            }
        }
    }

    /**
     * A rating of 0 or less leaves the asset rating unchanged. Otherwise the base helper picks
     * between the user rate and the asset's own rate, and the result goes to the same binding
     * variable that displayEpisodes fills from asset.rating.
     */
    public override fun updateUserRating(assetId: Int, rating: Int) {
        val asset = detailsViewModel.assetResponse.data?.asset
        if (asset?.id == assetId) {
            if (rating > 0) {
                detailsViewModel.assetResponse.data?.asset?.rating =
                    getUserRateOrDefaultAssetRate(rating, detailsViewModel.assetResponse).toFloat()
                binding?.setVariable(169, detailsViewModel.assetResponse.data?.asset?.rating)
            }
        }
    }

    /**
     * For a series, totalSize and currentContent come from block 1's first playlist and the
     * show-all button is set; any other type makes the asset itself the current content. Then the
     * method loads the channel logo, fills the shared binding variables, sets label strings, loads
     * a movie's main image and may reopen the current episode's details.
     */
    public override fun displayAssetDetails(assetResponse: AssetResponse?) {
        binding?.setVariable(17, assetId)
        if (assetResponse != null && assetResponse.data?.asset?.type == "series") {
            // Series data is read with direct indexing, so a series response needs blocks 0 and 1
            // and a content list in block 1. totalSize falls back to 0 when pagination is absent.
            if (assetResponse.data.screen.blocks[1].content.size > 0 &&
                (assetResponse.data.screen.blocks[1].content[0].playlist?.contents?.size ?: 0) > 0 &&
                assetResponse.data.screen.blocks[0].content.size > 0
            ) {
                totalSize = assetResponse.data.screen.blocks[1].content[0].playlist?.pagination?.totalSize ?: 0
                currentContent =
                        assetResponse.data.screen.blocks[1].content[0].playlist?.contents?.get(0)

            }

            if ((assetResponse.data.screen.blocks[1].content.firstOrNull()?.playlist?.contents?.size ?: 0) < totalSize) {
                binding?.showAllEpisodesBt?.visibility = View.VISIBLE
            } else {
                binding?.showAllEpisodesBt?.visibility = View.GONE
            }
            binding?.showAllEpisodesBt?.visibility = View.VISIBLE
            if (assetResponse.data?.asset?.type != "series") {
                binding?.showAllEpisodesBt?.visibility = View.GONE
            }
        } else {
            // A non-series asset is itself the current content, so the rating bar and conditional
            // buttons act on it.
            currentContent = assetResponse?.data?.asset
        }

        // When the logo URL is null or empty, setImage is skipped and channelIv keeps whatever it
        // showed before.
        if (!assetResponse?.data?.asset?.videoProvider?.imageLogo?.url.isNullOrEmpty()) {
            ImageUtils.setImage(
                binding?.channelIv,
                assetResponse?.data?.asset?.videoProvider?.imageLogo?.url
            )
        }

        // The resource string is passed through detailsPresenter.loadString; with a null presenter
        // the text is null.
        val showAllEpisodesText = detailsPresenter?.loadString(getString(R.string.show_all_episodes))

        // This fragment fills each listener slot, so clicks and load-more events from the bound
        // views come back to its own callback methods.
        DataBindingUtils.setCommonAssetDetailsBindingVariables(
            binding,
            assetResponse,
            this,
            accountAssetInfoResponse,
            this,
            this,
            this,
            this,
            this,
            this,
            this,
            detailsPresenter,
            seriesId,
            seasonId,
            showAllEpisodesText,
            this,
            accessibilityIDs,
            assetEntitlementResponse?.isEntitled
        )
        binding?.setVariable(7, detailsPresenter?.loadString(getString(R.string.actors_key)))
        binding?.setVariable(
            67,
            detailsPresenter?.loadString(getString(R.string.directors_key))
        )

        // Only movies get the full-width image here. It is picked by the layout's image template
        // code and fitted to the layout's aspect ratio.
        if (assetResponse != null && assetResponse.data?.asset?.type == "movies") {

            val image = assetResponse.data.asset.getImageByCode(
                assetResponse.data
                    .screen
                    .layout
                    .image
                    .imageTemplate
            )
            val aspectRatio = assetResponse.data.screen.layout.image.aspectRatio

            DetailsUtils.loadImageWithResizeFullWidth(binding?.image, image, "fit", aspectRatio)
        }
        // The same reopen step as in displayEpisodes, now using the currentContent set above.
        if (episodesToPlay != null && currentContent != null && episodesToPlay!!.indexOf(currentEpisode) >= 0) {
            var position = -1
            run {
                var i = 0
                val l = episodesToPlay!!.size
                while (i < l) {
                    if (episodesToPlay!![i].id == currentContent!!.id) {
                        position = i
                        break
                    }
                    i++
                }
            }
            onClickEpisodeDetails(false, episodesToPlay, position, currentEpisode)
        }
    }

    /**
     * Appends a new page of episodes to the episode adapter; with no adapter or one of another
     * type, nothing happens.
     */
    override fun onMoreEpisodes(newEpisodes: List<Contents>?, nextUrl: String?) {
        if (binding?.episodesRv?.adapter == null || binding?.episodesRv?.adapter is EpisodesAdapterDetailsF) {
            (binding?.episodesRv?.adapter as EpisodesAdapterDetailsF?)?.addItems(
                newEpisodes
            )
        }
    }

    public override fun displayLoading() {
        TODO("not implemented")
    }

    /**
     * Passes the adapter-ready event on to the activity, as onFullAdapterSet does for the
     * full-width buttons.
     */
    public override fun onFabsAdapterSet() {
        detailsActivity?.onFabsAdapterSet()
    }

    public override fun onFullAdapterSet() {
        detailsActivity?.onFullAdapterSet()
    }

    /**
     * The base class handles the button's API action first, then the activity reacts with the
     * current content as context.
     */
    public override fun onConditionalButtonClicked(button: AssetLayout.ConditionalButtonImpl?) {
        handleAPIButtonClick(button)
        detailsActivity?.onConditionalButtonItemClicked(button, currentContent)
    }

    /**
     * After the activity is told, the season label follows the season list. If the seasons list
     * has no adapter or a SeasonsAdapter, the label is made visible with the selected season's
     * name, which is null when there is no adapter.
     */
    public override fun onSeasonAdapterSet() {
        detailsActivity?.onSeasonAdapterSet()
        val seasonNumberTt = binding?.seasonNumberTv
        if (detailsViewModel.assetResponse.data?.asset?.type == "movies" && seasonNumberTt != null)
            seasonNumberTt.visibility = View.GONE
        val seasonsRv = binding?.seasonsRv
        if (seasonsRv != null) {
            val adapter = seasonsRv.adapter
            if (adapter == null || adapter is SeasonsAdapter) {
                val contents = (seasonsRv.adapter as? SeasonsAdapter)?.selectedSeason
                if (seasonNumberTt != null) {
                    seasonNumberTt.visibility = View.VISIBLE
                    seasonNumberTt.text = contents?.name
                }
            }
        }
    }

    /**
     * Routes clicks by view id. Both trailer containers start the same trailer, and any other id
     * is ignored.
     */
    override fun onClick(view: View?) {
        val id = view?.id
        if (id == R.id.trailer_container_landscape_ll || id == R.id.trailer_container_ll) {
            detailsActivity?.playTrailer()
        } else if (id == R.id.rating_bar) {
            detailsActivity?.showRatingBar(currentContent)
        } else if (id == R.id.show_all_episodes_bt) {
            launchViewAll()
        }
    }

    /**
     * Stores the full episode list and the asset in DetailsUtils before launching, because the
     * result handler for request code 13 reads DetailsUtils.episodesList back.
     */
    private fun launchViewAll() {
        val adapter = binding?.episodesRv?.adapter as? EpisodesAdapterDetailsF
        DetailsUtils.setEpisodesList(adapter?.fullPlaylistContent, binding?.assetResponse?.data?.asset)
        val adapter1 = binding?.seasonsRv?.adapter

        val seasonName: String?
        if (adapter1 == null || adapter1 is SeasonsAdapter) {
            seasonName = ((adapter1 as SeasonsAdapter?)?.selectedSeason?.name ?: "")
        } else if (adapter1 is SeasonsAdapterA) {
            seasonName = ((adapter1 as SeasonsAdapterA?)?.selectedSeason?.name ?: "")
        } else {
            seasonName = null
        }

        // The resize type comes from the first widget of block 1 in the bound response.
        detailsActivity?.launchViewAllActivity(binding?.assetResponse?.data?.screen?.blocks?.get(1)?.content?.get(0)?.layout?.imageResizeType, seasonName, assetName)
    }

    /**
     * Item clicks and load-more requests from bound widgets go straight to the activity, which
     * does the loading.
     */
    public override fun onItemClicked(
        widget: BasicWidget?,
        playListId: String?,
        position: Int,
        clickedObject: Contents?
    ) {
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

    override fun onClickEpisodeDetails(
        isPinVerified: Boolean,
        episodes: List<Contents>?,
        positionToShow: Int,
        episode: Contents?
    ) {
        // Forwards to the activity before anything else, so the activity sees the event even when
        // the view refresh below is skipped.
        detailsActivity?.onClickEpisodeDetails(
            isPinVerified,
            episodes,
            positionToShow,
            episode
        )
        if (wasEpisodeClicked && previousEpisode === currentEpisode) {
            return
        }
        wasEpisodeClicked = true

        val imageUrl = currentEpisode?.image?.imageUrl

        // Phones crop the episode image to 16:9; on other devices the ratio passed stays 0.
        var imageResizeRatio = 0.0f
        if (App.isPhone)
            imageResizeRatio = 16f / 9f


        val activity = detailsActivity
        // The header is refreshed only while the fragment in details_container has this class's
        // simple name.
        val currentFragment = activity?.supportFragmentManager?.findFragmentById(R.id.details_container)
        val currentFragmentName = currentFragment?.javaClass?.simpleName
        if (detailsActivity != null && currentFragmentName == "TemplateDetailsF") {
            DetailsUtils.loadImageWithResizeFullWidth(
                binding?.image,
                imageUrl,
                "crop",
                imageResizeRatio
            )
            DetailsUtils.setEpisodesListItemSeasonEpisodeLabel(
                binding?.seasonNumberAndEpisodeNumberTv,
                episode,
                detailsPresenter
            )

            binding?.titleTv?.text = episode?.name ?: ""

            val descriptionTv = binding?.descriptionTv

            if (descriptionTv != null) {
                // The description is hidden when its text is empty, which also covers a null
                // episode.
                descriptionTv.text = episode?.detailsDescription
                descriptionTv.visibility =
                        if (descriptionTv.text.toString().isEmpty()) View.GONE else View.VISIBLE
            }
            // Scrolls back to the top so the header of the newly shown episode is in view.
            binding?.scrollView?.scrollTo(0, 0)


            val episodesRv = binding?.episodesRv
            if (episodesRv != null) {
                // Selects the episode's index in the list that was passed in. indexOf gives -1
                // when the episode is absent, and 0 is used when no list is passed.
                if (episodesRv.adapter == null || episodesRv.adapter is EpisodesAdapterDetailsF) {
                    val episodesAdapter = episodesRv.adapter as EpisodesAdapterDetailsF?
                    episodesAdapter
                        ?.setSelectedItem(
                            if (episodes != null)
                                episodes.indexOf(episode)
                            else
                                0
                        )

                    episodesAdapter?.notifyDataSetChanged()
                }
            }
            val fabsRv= binding?.fabsRecyclerView
            val fabRvAdapter = binding?.fabsRecyclerView?.adapter
            // With no adapter yet, the listener removes itself on the first layout pass, so it
            // runs once, and it does nothing if the adapter then attached is not a
            // ProgressBarButtonsAdapter.
            if (fabsRv!= null && fabRvAdapter==null) {
                val vto = fabsRv.viewTreeObserver
                // Wait for the buttons adapter to be attached before passing the episode on
                vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        fabsRv.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val buttonsAdapter = fabsRv.adapter
                        if (buttonsAdapter is ProgressBarButtonsAdapter) {
                            // Reads currentEpisode when the layout pass happens, not when the
                            // listener was added.
                            buttonsAdapter.setEpisode(currentEpisode)
                            buttonsAdapter.notifyDataSetChanged()
                        }
                    }
                })
            } else if (fabRvAdapter == null || fabRvAdapter is ProgressBarButtonsAdapter) {
                (fabRvAdapter as ProgressBarButtonsAdapter?)?.setEpisode(currentEpisode)
                fabRvAdapter?.notifyDataSetChanged()
            }

        }


    }

    override fun onDownloadEpisodeItemClicked(content: Contents?) {
        detailsActivity?.onDownloadEpisodeItemClicked(content)
    }

    /**
     * Passes the id of the episode at positionToPlay, or -1 when the list is null, together with
     * currentContent.
     */
    override fun onPlayEpisodeItemClicked(episodes: List<Contents>?, positionToPlay: Int) {
        detailsActivity?.onPlayEpisodeItemClicked(
            episodes,
            episodes?.get(positionToPlay)?.id ?: -1,
            currentContent
        )
    }

    override fun onShareEpisodeItemClicked(content: Contents?) {
        detailsActivity?.onShareEpisodeItemClicked(content)
    }

    /**
     * Sets the scroller's target, refreshes the season list so the new selection is drawn, and
     * makes content the current content. The binding variable that displayAssetDetails sets to
     * assetId is reset to -1. The smooth scroll is posted with a 200 ms delay, so it starts on a
     * later frame than the refresh. The activity then gets the current totalSize.
     */
    override fun onLoadSeasonAItemClicked(
        content: Contents?,
        position: Int,
        smoothScroller: RecyclerView.SmoothScroller?
    ) {
        if (smoothScroller != null) {
            smoothScroller.targetPosition = position
        }

        val seasonsRecyclerView = binding?.seasonsRv
        seasonsRecyclerView?.adapter?.notifyDataSetChanged()
        currentContent = content
        binding?.setVariable(17, -1)
        if (seasonsRecyclerView != null && smoothScroller != null) {
            binding?.seasonsRv?.postDelayed({
                seasonsRecyclerView.layoutManager?.startSmoothScroll(
                    smoothScroller
                )
            }, 200)
        }
        detailsActivity?.onLoadSeasonAItemClicked(content, position, totalSize)
    }

    /**
     * Follows the same steps as onLoadSeasonAItemClicked, but reports to the activity's
     * onLoadSeasonItemClicked.
     */
    override fun onLoadSeasonItemClicked(
        content: Contents?,
        position: Int,
        smoothScroller: RecyclerView.SmoothScroller?
    ) {
        if (smoothScroller != null) {
            smoothScroller.targetPosition = position
        }
        val seasonsRecyclerView = binding?.seasonsRv
        seasonsRecyclerView?.adapter?.notifyDataSetChanged()
        currentContent = content
        binding?.setVariable(17, -1)
        if (seasonsRecyclerView != null && smoothScroller != null) {
            binding?.seasonsRv?.postDelayed(Runnable { seasonsRecyclerView.layoutManager?.startSmoothScroll(smoothScroller) }, 200)
        }
        detailsActivity?.onLoadSeasonItemClicked(content, position, totalSize)
    }

    override fun onDownloadSeasonItemClicked(content: Contents?) {
        detailsActivity?.onDownloadSeasonItemClicked(content)
    }

    override fun onShareSeasonItemClicked(content: Contents?) {
        detailsActivity?.onShareSeasonItemClicked(content)
    }

    private fun retrieveAssetResponse() {
    }
}
