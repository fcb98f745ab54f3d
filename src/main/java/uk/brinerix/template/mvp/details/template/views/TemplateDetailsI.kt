/*
 * Shows an asset's details, with parallax artwork and, for series, a season picker and an episode
 * list. onCreate reads the asset's identity, entitlement, account info and current episode from
 * the arguments. The view then waits for the view model's asset response: displayAssetDetails
 * turns it into view data, wraps it in viewDataWrapper and fills the title, description, button
 * lists, related content and series sections from that wrapper. After the first layout pass,
 * configureParallax sizes the image and filler views from the root height and links content
 * scrolling to the image scroll offset, the background fade and the gradient transform. Clicks are
 * forwarded to the hosting details activity, and season choices go through a popup on phones or a
 * separate activity on tablets.
 */
package uk.brinerix.template.mvp.details.template.views

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

import org.parceler.Parcels

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.ConditionalButtonsAdapter
import uk.brinerix.template.adapters.EpisodesAdapter
import uk.brinerix.template.adapters.EpisodesAdapterDetailsI
import uk.brinerix.template.adapters.ProgressBarButtonsAdapter
import uk.brinerix.template.adapters.SeasonsAdapter
import uk.brinerix.template.adapters.SeasonsAdapterI
import uk.brinerix.template.databinding.DialogSeasonPickerDetailsIBinding
import uk.brinerix.template.databinding.FragmentTemplateDetailsIBinding
import uk.brinerix.template.extensions.fromHtml
import uk.brinerix.template.extensions.loadStringOrEmpty
import kotlin.math.roundToInt
import uk.brinerix.template.models.appiumAccessibilityIDs.DetailsAccessibilityIDs
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.mvp.autoPlay.GradientTransformerImageViewLoader
import uk.brinerix.template.mvp.autoPlay.ImageViewLoader
import uk.brinerix.template.mvp.details.ConditionalButtonClickListener
import uk.brinerix.template.mvp.details.DetailsUtils
import uk.brinerix.template.mvp.details.lifecycleObserver.BookmarkObserver
import uk.brinerix.template.mvp.details.template.ParallaxSettings
import uk.brinerix.template.mvp.details.viewAllSeasons.ViewAllSeasonsActivity
import uk.brinerix.template.mvp.details.viewData.DetailsViewData
import uk.brinerix.template.mvp.details.viewData.detailsViewDataWrapper.detailsIViewDataWrapper.DetailsViewDataWrapperBaseI
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * Acts as the listener for its own button, widget, season and episode adapters, so most callbacks
 * either update local state or forward to detailsActivity.
 */
class TemplateDetailsI : DetailsBaseFragment<FragmentTemplateDetailsIBinding>(), ConditionalButtonClickListener,
    OnItemClickedListener, OnLoadMoreListener, SeasonsAdapter.OnSeasonItemClickListener, EpisodesAdapter.OnEpisodeItemClickListener {

    /**
     * Holds the season picker's views only while the popup content exists; it is cleared on every
     * dismiss, which also makes seasonsAdapterI return null.
     */
    private var dialogSeasonPickerDetailsIBinding : DialogSeasonPickerDetailsIBinding? = null
    /**
     * Starts on the shared default instance so reads before the first asset arrives do not need
     * null checks; displayAssetDetails replaces it each time.
     */
    private var viewDataWrapper: DetailsViewDataWrapperBaseI = DetailsViewDataWrapperBaseI.detailsViewDataWrapperBaseIDefaultInstance
    /**
     * Lazy, so the view model is read on first use, when an asset response has arrived; the
     * lambdas read currentContent, currentEpisode and the adapter at call time, not at
     * construction.
     */
    private val bookmarkObserver by lazy {
        BookmarkObserver(detailsViewModel, {
            // For a series the bookmark target is the episode being shown, otherwise the asset
            // itself.
            if (currentContent?.isSeries == true)
                currentEpisode else currentContent
        }, { listOfNotNull(getProgressBarButtonsAdapter()) })
    }

    /**
     * One popup per fragment, built from the context at first access and reused for every season
     * picker opening.
     */
    private val popUp: PopupWindow by lazy {
        PopupWindow(context)
    }

    companion object {
        /**
         * Button action value that onConditionalButtonClicked routes to the season picker instead
         * of the generic API handler.
         */
        const val BUTTON_ACTION_OPEN_SEASONS = "episodes"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments every field keeps its default; for missing keys getInt gives 0,
        // getString null and getBoolean false.
        arguments?.let {
            assetId = it.getInt("ARG_ASSET_ID")
            assetName = it.getString("ARG_ASSET_NAME")
            assetType = it.getString("ARG_ASSET_TYPE")
            seriesId = it.getString("ARG_ASSET_SERIES_ID")
            seasonId = it.getString("ARG_ASSET_SEASON_ID")
            isFavourite = it.getBoolean("ARG_IS_FAVOURITE")
            userRating = it.getInt("ARG_USER_RATING")
            // The as? casts turn a missing or differently typed parcel into null instead of
            // throwing.
            assetEntitlementResponse = Parcels.unwrap<Any?>(it.getParcelable("ARG_ENTITLEMENT_RESPONSE")) as? AssetEntitlementResponse
            accountAssetInfoResponse = Parcels.unwrap<Any?>(it.getParcelable("ARG_ASSET_RESPONSE")) as? AccountAssetInfoResponse
            currentEpisode = Parcels.unwrap<Any?>(it.getParcelable("ARG_CURRENT_EPISODE")) as? Contents
            accessibilityIDs = Parcels.unwrap<Any?>(it.getParcelable("ARG_ACCESSIBILITY_IDS")) as? DetailsAccessibilityIDs
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToParent is false because the fragment manager adds the returned root itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_template_details_i, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner so observation stops with the view; a null response or one
        // without dataAsset is ignored.
        detailsViewModel.assetResponseLiveData.observe(viewLifecycleOwner) {
            it?.let { assetResponse ->
                assetResponse.dataAsset?.let { _ ->
                    lifecycle.addObserver(bookmarkObserver)
                    displayAssetDetails(assetResponse)
                    updateFavourite(assetId, isFavourite)
                    setupUserRatingLayout(assetId, userRating)
                    // Runs after displayAssetDetails has filled the info layout, so the activity
                    // sees the current text view.
                    detailsActivity?.updateMultipleInfo(binding?.assetInfoLayout?.multipleInfoContainer?.multipleInfoTv)
                }
            }
        }

        detailsViewModel.detailsViewLiveData.observe(viewLifecycleOwner) {
            // Invalid data is skipped entirely, without any refresh.
            if (it != null && !it.isDataValid()) {
                return@observe
            }
            // Refreshes only when data is non-null and differs from the shown view data: null
            // gives null != false, then !true, so nothing happens; isSameViewData true also gives
            // no refresh; only false leads to refreshContent.
            if (!(it?.isSameViewData(viewDataWrapper.viewData) != false)) {
                detailsActivity?.refreshContent()
            }
        }
    }

    override fun onDestroyView() {
        // Dismissing here keeps the popup from outliving the view it was shown over; the binding
        // is cleared first, matching popupDismiss.
        if (popUp.isShowing) {
            dialogSeasonPickerDetailsIBinding = null
            popUp.dismiss()
        }
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Refetches on return only when the current wrapper already holds valid view data, so a
        // first resume before any asset does not trigger it.
        if (viewDataWrapper.viewData?.isDataValid() == true) {
            detailsViewModel.fetchViewData()
        }
    }

    override fun displayAssetDetails(assetResponse: AssetResponse?) {
        // Combines the new asset with the entitlement, account info and episode kept in fields, so
        // those must be current before this runs.
        val detailsViewData = DetailsViewData.createViewDetailsData(
            assetResponse = assetResponse,
            episode = currentEpisode,
            assetEntitlementResponse = assetEntitlementResponse,
            accountAssetInfoResponse = accountAssetInfoResponse,
            accountEpisodesInfoResponse = assetResponse?.dataAsset?.getAccountEpisodesInfoResponse()
        )
        // Stored back because clicks, the bookmark lambda and the season popup read these fields
        // later.
        currentContent = detailsViewData.assetResponse?.dataAsset
        currentEpisode = detailsViewData.episode
        // Registers the fresh view data with the view model before the UI is built from it.
        detailsViewData.updateViewData(detailsViewModel = detailsViewModel)
        displayAssetDetails(detailsViewData)
    }

    private fun displayAssetDetails(detailsViewData: DetailsViewData?) {
        // Replaces the wrapper first; every binding below reads from this new instance.
        this.viewDataWrapper = DetailsViewDataWrapperBaseI.createDetailsViewDataWrapperBaseI(detailsViewData)
        binding?.assetInfoLayout?.assetTitle?.text = viewDataWrapper.assetTitle
        binding?.assetInfoLayout?.assetDescription?.text = viewDataWrapper.assetDescription
        // The returned image size is captured by the layout listener and later by the scroll
        // listener.
        val assetImageSize = DetailsUtils.resizeAndLoadImage(context, binding?.assetImage, viewDataWrapper.imageUrl, "crop", viewDataWrapper.aspectRatio)
        // One-shot listener: it removes itself on the first callback, so parallax is set up once
        // per display and only after layout has given the root a real height. Without the removal
        // every layout pass would re-run it and replace the scroll listener.
        binding?.root?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                binding?.root?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                configureParallax(assetImageSize)
            }
        })
        // The adapter this creates is the one later fetched by getProgressBarButtonsAdapter and by
        // updateFavourite.
        DetailsUtils.setProgressBarButtonsAdapter(recyclerView = binding?.assetInfoLayout?.fabsRecyclerView,
            buttonList = viewDataWrapper.fullButtonList,
            conditionalButtonClickListener = this,
            ProgressBarButtonsAdapter.ViewType.DETAILS_I,
            this,
            viewDataWrapper.isEntitled,
            viewDataWrapper.content,
            detailsPresenter)
        // The icon buttons land in an adapter that updateFavourite later casts to
        // ConditionalButtonsAdapter.
        DetailsUtils.setDetailsIConditionalButtonsAdapter(recyclerView = binding?.assetInfoLayout?.fullButtonsRecyclerView,
            buttonList = viewDataWrapper.iconButtonList?.toMutableList(),
            conditionalButtonClickListener = this,
            detailsUtilsView = this,
            isEntitled = viewDataWrapper.isEntitled,
            null)
        DetailsUtils.setRelatedOnly(
            relatedGridCarouselWidget = binding?.relatedGridCarouselWidget,
            videoFeaturesView = this,
            accessibilityIDs = accessibilityIDs,
            assetInfoPaddingDimen = context?.resources?.getDimensionPixelSize(R.dimen.details_i_asset_info_padding)?.toFloat() ?: -1f,
            assetScreen = viewDataWrapper.assetScreen,
            assetType = assetType,
            this,
            this,
            null,
            null
        )
        setupSeriesLayout(viewDataWrapper)
    }

    private fun setupSeriesLayout(viewDataWrapper: DetailsViewDataWrapperBaseI) {
        val seriesLayout = binding?.seriesLayout ?: return

        // A null playlist maps to -1, so both a missing and an empty season list count as no
        // seasons and hide the series block.
        val hasSeasonsAvailable = (viewDataWrapper.seasonsPlaylist?.size ?: -1) > 0
        if (viewDataWrapper.content?.isSeries == true && hasSeasonsAvailable) {
            val selectSeasonLayout = seriesLayout.selectSeasonLayout
            val episodesText = seriesLayout.episodesText
            episodesText.text =
                loadStringOrEmpty(context, R.string.episodes_key)
            selectSeasonLayout.buttonIcon.text =
                loadStringOrEmpty(context, R.string.fa_clone)
                    .fromHtml()
            val buttonLabel = selectSeasonLayout.buttonLabel
            // The season button shows the current season's name, or no text when there is none.
            buttonLabel.text = viewDataWrapper.currentSeason?.name
            // INVISIBLE rather than GONE, so the hidden progress bars still take their space in
            // the button layout.
            selectSeasonLayout.progressBar.visibility = View.INVISIBLE
            selectSeasonLayout.downloadProgressbar.visibility = View.INVISIBLE
            // The click captures the wrapper passed in, so the picker shows the seasons of the
            // display that set it up.
            selectSeasonLayout.root.setOnClickListener {
                showSeasonPicker(viewDataWrapper)
            }
            setupEpisodesLayout(viewDataWrapper)
        } else {
            seriesLayout.root.visibility = View.GONE
        }
    }

    private fun setupEpisodesLayout(viewDataWrapper: DetailsViewDataWrapperBaseI) {
        val episodesLayout = binding?.seriesLayout?.episodesLayout ?: return
        val isAssetSeries = viewDataWrapper.content?.isSeries == true

        if (isAssetSeries) {
            val downloadAll = episodesLayout.downloadAll

            // True only if the episodes block's first playlist, children included, has at least
            // one downloadable item; a null at any step counts as none and hides the button.
            val hasEpisodes = viewDataWrapper.assetScreen?.getBlockFirstPlaylist(viewDataWrapper.assetScreen?.episodesBlock)
                ?.filter(checkChildrenContent = true) { it.isDownloadable }?.isNotEmpty() == true

            downloadAll.visibility =
                if (hasEpisodes) View.VISIBLE else View.GONE
            val strDownloadAll =
                loadStringOrEmpty(context, R.string.download_options_download_all)
            downloadAll.text = strDownloadAll
            downloadAll.setOnClickListener {
                // Reads the adapter's playlist at click time; the click does nothing when the
                // episodes adapter is absent.
                episodesAdapterDetailsI?.playlistData?.let { playlist ->
                    downloadAllVideos(
                        playlist,
                        true) { }
                }
            }
            val episodesList = episodesLayout.episodesList
            // Passes the current episode id and the account episode info alongside the blocks, so
            // the adapter is built from the same view data as the rest of the screen.
            DetailsUtils.setEpisodesDetailsI(
                episodesList,
                viewDataWrapper.assetScreen?.blocks,
                this,
                accessibilityIDs,
                viewDataWrapper.assetType,
                this,
                viewDataWrapper.isEntitled,
                viewDataWrapper.currentEpisode?.id,
                viewDataWrapper.viewData?.accountEpisodesInfoResponse
            )

        } else {
            episodesLayout.root.visibility = View.GONE
        }
    }

    private fun showSeasonPicker(viewDataWrapper: DetailsViewDataWrapperBaseI) {
        // Returns quietly when the fragment is detached and has no context.
        val _context = context ?: return
        // Tablets open a separate activity and do not use the wrapper or the popup.
        if (App.isTablet) {
            ViewAllSeasonsActivity.startActivityFromDetailsI(_context)
        } else {
            val inflater =
                _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as?
                        LayoutInflater ?: return
            // Shared by the close button, season selection and reopening; it clears the binding
            // before dismissing so seasonsAdapterI stops returning a stale adapter.
            val popupDismiss: () -> Unit = {
                dialogSeasonPickerDetailsIBinding = null
                popUp.dismiss()
            }
            // Reopening while the popup is shown dismisses it and rebuilds it with a fresh
            // binding.
            if (popUp.isShowing)
                popupDismiss()
            dialogSeasonPickerDetailsIBinding =
                DialogSeasonPickerDetailsIBinding.inflate(inflater)
            dialogSeasonPickerDetailsIBinding?.closeButton?.setOnClickListener {
                popupDismiss()
            }
            dialogSeasonPickerDetailsIBinding?.seasonsTitle?.text =
                loadStringOrEmpty(_context, R.string.template_details_i_select_season)

            // selectedEpisode comes from currentEpisode; later episode changes reach this adapter
            // through the currentEpisode setter while the popup is open.
            DetailsUtils.setSeasonsAdapterDetailsI(
                dialogSeasonPickerDetailsIBinding?.seasonsList,
                this,
                accessibilityIDs,
                seasonsPlaylist = viewDataWrapper.seasonsPlaylist,
                selectedEpisode = currentEpisode,
                seasonVerticalMarginDimen = resources.getDimension(R.dimen.details_i_season_buttons_vertical_margin),
                viewType = SeasonsAdapterI.ViewType.SEASON_SELECTOR_POPUP,
                onSeasonItemClickListener = object : SeasonsAdapter.OnSeasonItemClickListener {
                    // Closes the popup first, then runs the fragment's own handler, which sets
                    // currentContent and informs the activity.
                    override fun onLoadSeasonItemClicked(content: Contents?, position: Int, smoothScroller: RecyclerView.SmoothScroller?) {
                        popupDismiss()
                        this@TemplateDetailsI.onLoadSeasonItemClicked(content, position, smoothScroller)
                    }
                }
            )
            popUp.contentView = dialogSeasonPickerDetailsIBinding?.root
            // Full-screen in both directions, so the scrim background covers the whole window
            // behind the picker.
            popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
            popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
            // Focusable lets the popup take touch and key input instead of the screen below it.
            popUp.isFocusable = true
            popUp.setBackgroundDrawable(
                ColorDrawable(_context.getColor(R.color.scrim_color))
            )
            // Shown at the window's top-left over the fragment root; if the view is gone the popup
            // is not shown.
            view?.let { popUp.showAtLocation(it, Gravity.NO_GRAVITY, 0, 0) }
        }
    }

    private fun configureParallax(assetImageSize: Size?) {
        val rootViewHeight = binding?.root?.height ?: 0
        val assetImageSizeHeight = assetImageSize?.height ?: 0
        // Int divided by Float gives a float ratio, e.g. image height 600 over root height 2000
        // gives 0.3, from which ParallaxSettings derives every percentage below.
        val ratio = assetImageSizeHeight / rootViewHeight.toFloat()
        val parallaxSettings = ParallaxSettings.createParallaxSettings(ratio)

        binding?.assetImageView?.let { assetImageView ->
            val percentage: Float = parallaxSettings.assetVisibleHeightRootViewPercentage
            // Sets the image height to a share of the root, e.g. 2000 x 0.4 = 800, and the
            // gradient filler gets half of it, 400.
            val gradientMapVisibleHeight = changeViewHeightByPercentage(assetImageView, percentage, rootViewHeight)
            binding?.backgroundGradientFiller?.layoutParams =
                binding?.backgroundGradientFiller?.layoutParams?.apply {
                    height = gradientMapVisibleHeight / 2
                }
        }

        binding?.assetImageSpaceFiller?.let { assetImageSpaceFiller ->
            val percentage: Float = parallaxSettings.assetSpaceFillerHeightRootViewPercentage
            changeViewHeightByPercentage(assetImageSpaceFiller, percentage, rootViewHeight)
        }

        binding?.backgroundToFade?.let {
            // The color is null when the context is gone.
            val imageViewLoader = ImageViewLoader(it, context?.getColor(R.color.color_no_9))
            imageViewLoader.loadImage()
        }

        binding?.backgroundWithGradient?.let {
            val gradientTransformerImageViewLoader = GradientTransformerImageViewLoader(
                it,
                context?.getColor(R.color.color_no_9) ?: 0,
                parallaxSettings.translucentVisibleHeightPercentage,
                parallaxSettings.opaquePartBackgroundViewPercentage,
                parallaxSettings.transitionSpaceBackgroundViewPercentage
            )

            // Runs the height change once the image has loaded, so fade, scroll offset and
            // gradient match the position before any user scroll.
            gradientTransformerImageViewLoader.loadImage {
                onAssetImageVisibleHeightChange(
                    gradientTransformerImageViewLoader = gradientTransformerImageViewLoader,
                    parallaxSettings = parallaxSettings
                )
            }

            // Set parallax padding
            val percentage: Float = parallaxSettings.assetVisibleHeightRootViewPercentage
            // Bottom padding is the root share not covered by the image, e.g. 2000 x (1 - 0.4) =
            // 1200 pixels.
            binding?.fragmentContainer?.setPaddingRelative(
                0, 0, 0,
                (rootViewHeight * (1f - percentage)).roundToInt()
            )

            // -1 marks that no visible height has been recorded; until one is, each scroll event
            // recomputes the dynamic padding.
            var previousAssetImageVisibleHeight = -1
            binding?.fragmentContainerScroll?.setOnScrollChangeListener(View.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
                // Dynamic padding
                if (previousAssetImageVisibleHeight == -1) {
                    setDynamicPadding(assetImageSize, rootViewHeight)
                }

                // Skips events with no vertical movement and events after the activity starts
                // finishing or is destroyed.
                if (abs(oldScrollY - scrollY) >= 1 && isActivityAvailable) {
                    val assetImageViewVisibleHeight = this.getAssetImageViewVisibleHeight()
                    // Recomputes only when the visible pixel height really changed, limiting the
                    // work per scroll.
                    if (previousAssetImageVisibleHeight != assetImageViewVisibleHeight) {
                        previousAssetImageVisibleHeight = assetImageViewVisibleHeight
                        onAssetImageVisibleHeightChange(
                            gradientTransformerImageViewLoader = gradientTransformerImageViewLoader,
                            parallaxSettings = parallaxSettings
                        )
                    }
                }
            })
        }
    }

    /**
     * DETAILS I: FullButtons dynamic bottom padding based on the asset image height
     */
    private fun setDynamicPadding(
        assetImageSize: Size?,
        rootViewHeight: Int,
    ) {
        // Keeps 75% of the image height as extra scroll space, e.g. an 800-pixel image gives 600.
        val assetImageSpace = (0.75 * (assetImageSize?.height ?: 0)).roundToInt()
        // Content height is the container height minus its current bottom padding. If it already
        // exceeds root height plus that space, no padding is needed; otherwise the padding makes
        // up the difference. With root 2000 and space 600: content 1500 gives 2000 - 1500 + 600 =
        // 1100; content 2700 gives 0.
        val padding =
            if (((binding?.fragmentContainer?.height ?: 0) - (binding?.fragmentContainer?.paddingBottom
                    ?: 0)) >
                rootViewHeight + assetImageSpace
            ) 0 else
                rootViewHeight -
                        ((binding?.fragmentContainer?.height ?: 0)
                                - (binding?.fragmentContainer?.paddingBottom
                            ?: 0)) + assetImageSpace
        binding?.fragmentContainer?.setPaddingRelative(0, 0, 0, padding)
    }

    private val isActivityAvailable: Boolean
        get() = detailsActivity != null && !detailsActivity!!.isFinishing && !detailsActivity!!.isDestroyed

    private fun onAssetImageVisibleHeightChange(
        gradientTransformerImageViewLoader: GradientTransformerImageViewLoader,
        parallaxSettings: ParallaxSettings,
    ) {
        // The share of the image still on screen, from 0 to 1, drives all three effects below.
        this.getAssetImageViewVisibleHeightPercentage().also { assetImageViewVisibleHeightPercentage ->
            changeBackgroundAlpha(playerControlsVisibleHeightPercentage = assetImageViewVisibleHeightPercentage, parallaxSettings = parallaxSettings)
            // Scroll when image is not fully shown
            val assetImageContainerHeightDiff =
                (binding?.assetImageContainer?.height ?: 0) - (binding?.assetImageScroll?.height ?: 0)
            // Scroll offset grows as the image leaves the screen, e.g. a 300-pixel difference at
            // 0.5 visible gives 150, at fully visible 0.
            binding?.assetImageScroll?.scrollTo(
                0,
                (assetImageContainerHeightDiff * (1 - assetImageViewVisibleHeightPercentage)).roundToInt()
            )

            // Posted so the transform runs on a later UI-thread pass instead of inside the scroll
            // callback.
            binding?.backgroundWithGradient?.post {
                gradientTransformerImageViewLoader.applyTransformer(assetImageViewVisibleHeightPercentage)
            }
        }
    }

    private fun changeBackgroundAlpha(playerControlsVisibleHeightPercentage: Float, parallaxSettings: ParallaxSettings) {
        // The fade grows as the image scrolls away: with a setting of 0.4, 0.9 visible gives 0.1 /
        // 0.4 = 0.25, and fully visible gives 0, transparent.
        val alpha =
            (1 - playerControlsVisibleHeightPercentage) / parallaxSettings.assetVisibleHeightPercentageToApplyMaxOpacity
        binding?.backgroundToFade?.alpha = alpha
    }

    private fun changeViewHeightByPercentage(view: View, percentage: Float, rootViewHeight: Int): Int {
        // Writes the height into the existing layout params and reassigns them so the view lays
        // out again.
        view.layoutParams = (view.layoutParams).apply {
            height = (rootViewHeight * percentage).roundToInt()
        }
        return view.layoutParams.height
    }

    /**
     * Returns 0 when there is no binding, no image view or nothing visible; otherwise visible over
     * total height, e.g. 300 / 800 = 0.375.
     */
    private fun getAssetImageViewVisibleHeightPercentage(): Float {
        binding?.let { binding ->
            val visibleHeight = this.getAssetImageViewVisibleHeight()
            if (binding.assetImageView != null && visibleHeight > 0) {
                return visibleHeight / binding.assetImageView.height.toFloat()
            }
        }
        return 0f
    }

    private fun getAssetImageViewVisibleHeight(): Int {
        var playerVisibleHeight = 0
        binding?.let {
            val rect = Rect()
            // getLocalVisibleRect returns a Boolean, so this passes whenever the image view
            // exists; rect then holds the visible part in the view's own coordinates.
            if (it.assetImageView?.getLocalVisibleRect(rect) != null) {
                // A rect with top and bottom both 0 counts as nothing visible.
                playerVisibleHeight = if (rect.bottom > 0 || rect.top > 0) {
                    rect.bottom - rect.top
                } else {
                    0
                }
            }
        }
        return playerVisibleHeight
    }

    /**
     * Video Features Listeners
     */
    override fun onCheckEntitlements(assetEntitlementResponse: AssetEntitlementResponse?) {
        // Kept so the next displayAssetDetails builds its view data with this entitlement.
        this.assetEntitlementResponse = assetEntitlementResponse
    }

    override fun displayEpisodes(
        episodesResponse: EpisodesResponse?,
        isEntitled: Boolean,
        loadLimitedEpisodes: Boolean
    ) {
        // The episodes argument is not used; the whole screen is rebuilt from the view model's
        // current asset response.
        displayAssetDetails(detailsViewModel.assetResponse)
    }

    override fun displayLoading() {
    }

    override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
        // Applies only when the event concerns the asset currently shown; the "favorite" key
        // selects the button to toggle in both button adapters.
        if (detailsViewModel.assetResponse.data?.asset?.id == assetId) {
            (binding?.assetInfoLayout?.fabsRecyclerView?.adapter as? ProgressBarButtonsAdapter)?.
                setUseOnImage("favorite", isFavourite)
            (binding?.assetInfoLayout?.fullButtonsRecyclerView?.adapter as? ConditionalButtonsAdapter)?.
                setUseOnImage("favorite", isFavourite)
        }
    }

    private fun setupUserRatingLayout(assetId: Int, userRating: Int) {
        // Attaches the touch handling to the rating bar, then shows the starting rating.
        DetailsUtils.setTouchListener(binding?.assetInfoLayout?.multipleInfoContainer?.layoutRating?.ratingBar, this)
        updateUserRating(assetId, userRating)
    }

    override fun updateUserRating(assetId: Int, rating: Int) {
        var assetRating = rating
        // A rating of 0 or less means no user rating, so the asset's own rating is used, truncated
        // by toInt, e.g. 3.7 becomes 3.
        if (assetRating <= 0) {
            assetRating = detailsViewModel.assetResponse.dataAsset?.rating?.toInt() ?: 0
        }
        if (detailsViewModel.assetResponse.data?.asset?.id == assetId) {
            val newRating = getUserRateOrDefaultAssetRate(assetRating, detailsViewModel.assetResponse)
            // Written back into the asset model so later reads of the view model see the new
            // value.
            detailsViewModel.assetResponse.data?.asset?.rating = newRating.toFloat()
            DetailsUtils.setStarRating(binding?.assetInfoLayout?.multipleInfoContainer?.layoutRating?.ratingBar, newRating.toFloat(), "")
        }
    }

    override fun getEpisodesRecyclerViewAdapterList(): List<Contents?>? =
        episodesAdapterDetailsI?.playlistContent // The whole list


    /**
     * Overridden so the open season popup's adapter follows episode changes; when the popup is
     * closed only the base value changes.
     */
    override var currentEpisode: Contents?
        get() = super.currentEpisode
        set(value) {
            super.currentEpisode = value
            seasonsAdapterI?.currentEpisode = value
        }

    /**
     * Conditional Button Listener
     */
    override fun onConditionalButtonClicked(button: AssetLayout.ConditionalButtonImpl?) {
        // The "episodes" action opens the season picker; any other action goes through the API
        // handler and then to the activity.
        if (button?.action == BUTTON_ACTION_OPEN_SEASONS) {
            showSeasonPicker(viewDataWrapper)
        } else {
            this.handleAPIButtonClick(button)
            detailsActivity?.onConditionalButtonItemClicked(button, currentContent)
        }
    }

    /**
     * Season Adapter Listener
     */
    override fun onLoadSeasonItemClicked(content: Contents?, position: Int, smoothScroller: RecyclerView.SmoothScroller?) {
        // Remembers the chosen season as current content before the activity loads it with
        // totalSize.
        currentContent = content
        detailsActivity?.onLoadSeasonItemClicked(content, position, totalSize)
    }

    /**
     * Episode Adapter Listener
     */
    override fun onPlayEpisodeItemClicked(episodes: List<Contents>?, positionToPlay: Int) {
        // Set first because the setter syncs the season adapter and the following calls read the
        // new value; a null list leaves it null.
        currentEpisode = episodes?.get(positionToPlay)
        //Update Episode View Data
        detailsViewModel.detailsViewData.updateViewData(detailsViewModel = detailsViewModel,
            episode = currentEpisode)
        // Sends -1 when there is no episode id.
        detailsActivity?.onPlayEpisodeItemClicked(episodes, currentEpisode?.id ?: -1, currentContent)
        detailsActivity?.currentEpisode = currentEpisode
    }

    override fun onDownloadEpisodeItemClicked(content: Contents?) {
        detailsActivity?.onDownloadEpisodeItemClicked(content)
    }


    /**
     * Widget Listeners
     */
    override fun onItemClicked(
        widget: BasicWidget?,
        playListId: String?,
        position: Int,
        clickedObject: Contents?
    ) {
        // Widget clicks are handled by the activity unchanged.
        detailsActivity?.onItemClicked(widget, playListId, position, clickedObject)
    }

    override fun loadMore(widget: BasicWidget?, playlistId: String?, nextPageUrl: String?) {
        // Paging requests are likewise passed straight to the activity.
        detailsActivity?.loadMore(widget, playlistId, nextPageUrl)
    }
    override fun onMoreEpisodes(newEpisodes: List<Contents>?, nextUrl: String?) {
    }

    private fun getProgressBarButtonsAdapter(): ProgressBarButtonsAdapter? {
        // Null when the list has no adapter or one of another type; the bookmark observer reads it
        // through its lambda.
        return binding?.assetInfoLayout?.fabsRecyclerView?.adapter as? ProgressBarButtonsAdapter
    }

    /**
     * Computed on every access, so it is null whenever the season popup's binding has been
     * cleared.
     */
    private val seasonsAdapterI: SeasonsAdapterI? get() = dialogSeasonPickerDetailsIBinding?.seasonsList?.adapter as? SeasonsAdapterI

    /**
     * Also computed on every access; null until setupEpisodesLayout has given the episodes list
     * its adapter.
     */
    private val episodesAdapterDetailsI: EpisodesAdapterDetailsI? get() = binding?.seriesLayout?.episodesLayout?.episodesList?.adapter as? EpisodesAdapterDetailsI
}
