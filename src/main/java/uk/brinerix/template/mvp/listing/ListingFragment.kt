/*
 * Shows one menu option's screen as a list of content blocks, and fetches those blocks through the
 * presenter when the option has no screen yet. The presenter reports back through view callbacks
 * such as displayContent, onError, displayNoContent, the playlist page calls, the pin check and
 * the favourite updates. These switch between the block list and the error layout, and they rebind
 * the option so the binding adapter fills the list. For "vod_preview" options, an item click fills
 * a preview header instead of navigating: the image fades, the favourite state and trailer are
 * requested, and a returned stream URL plays in the embedded player. When a top menu list has been
 * set, displayContent inserts a generated horizontal menu block as the second block. Instances
 * should come from newInstance, which stores the option with the presenter and puts only its id in
 * the arguments.
 */
package uk.brinerix.template.mvp.listing

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.parceler.Parcels
import uk.brinerix.analytics.models.AppIdentifiers
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.multiplayerview.settings.BasePlayerSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks
import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.ConditionalButtonsAdapter
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.FragmentListingBinding
import uk.brinerix.template.extensions.addViewObserver
import uk.brinerix.template.models.appiumAccessibilityIDs.ListingAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.WidgetAccessibilityIDs
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.Blocks
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Image
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.models.dto.MenuOptionResponse
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.mvp.base.BaseOptionsFragment
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.details.ConditionalButtonClickListener
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.viewall.ViewAllActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.widgets.utils.DimensionUtils
import uk.brinerix.template.widgets.utils.ImageUtils
import uk.brinerix.template.widgets.utils.ObjectUtils
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTitleClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel
import uk.brinerix.template.widgets.widgets.views.blockcontainers.BlockList
import uk.brinerix.template.widgets.widgets.views.blocks.TabWidget

/**
 * Menu item fragment with logic to display the content
 */
class ListingFragment : BaseOptionsFragment(), ListingView, OnItemClickedListener, OnLoadMoreListener,
    OnViewAllClickedListener, View.OnClickListener, PopupUtils.ParentalPinPopupFromWidgetsItemClickCallbacks,
    ConditionalButtonClickListener, PlayerCallbacks, OnTabClickListener {
    /**
     * Top menu options given through setTopMenu. When non-null, displayContent builds a
     * middle-menu block from them, and onResume re-displays cached data and hides the tablet
     * action bar.
     */
    private var menus: List<Options>? = null

    /**
     * Created on first access with this fragment as its view. It is detached in onDestroy.
     */
    private val presenter: ListingPresenter by lazy { ListingPresenter(this, CmsRepositoryImpl(), CrmRepositoryImpl()) }
    private var binding: FragmentListingBinding? = null
    /**
     * Id of a block to drop from fetched data, but only when that block sits at position 0. It is
     * read from the arguments with -1 as the default.
     */
    private var blocksIDToFilter = 0
    private var hasHeader = false
    private var accessibilityIDs: ListingAccessibilityIDs? = null

    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel? = null
    /**
     * Replaced by the popup that displayPinPopup returns, and dismissed in onPinCheck when the pin
     * is accepted.
     */
    private var popupWindow: PopupWindow? = PopupWindow()
    /**
     * Last toast shown by showToastMessage. It is cancelled before the next one is shown, so
     * messages do not queue up.
     */
    private var toast: Toast? = null
    /**
     * Kept while loadPlaylistRef runs in the background, so that displayPlaylistRefContent can
     * open the view-all screen with the id and title that were clicked.
     */
    private var viewAllPlayListId: String? = null
    private var viewAllPlaylistTitle: String? = null

    // Preview
    private var playerView: MultiPlayerView? = null
    /**
     * Last data handed to displayContent, after filtering. onResume re-displays it when a top menu
     * exists, and the tab and page callbacks read its autoplay flag.
     */
    private var menuOptionData: MenuOptionResponse.Data? = null
    /**
     * Tab widget from the most recent onTabClicked. loadMore() and the pager height updates act on
     * it, and they do nothing while it is null.
     */
    private var selectedTabWidget: TabWidget? = null
    /**
     * Set once a trailer stream starts. onPlayerInitialized reads it to choose the analytics
     * source.
     */
    private var isTrailer = false
    /**
     * Blocks overlapping favourite requests. A favourite click clears it, and
     * setCanUpdateFavourite or updateFavourite sets it again.
     */
    private var canUpdateFavourite = true
    /**
     * Last favourite state reported for the preview content. It decides whether a click removes or
     * adds the favourite.
     */
    private var isFavourite = false
    /**
     * Only newInstance sets this, and it is not stored in the arguments. After the fragment is
     * recreated it is null, and activityCallbacksResolved falls back to the host activity.
     */
    private var activityCallbacks: ActivityCallbacks? = null
    /**
     * Preview player size in pixels, computed in onCreateView. The same size is used to request a
     * resized preview image.
     */
    private var width = 0
    private var height = 0

    companion object {
        @JvmStatic
        fun newInstance(option: Options) = newInstance(null, option, -1, false, null)

        @JvmStatic
        fun newInstance(activityCallbacks: ActivityCallbacks?, option: Options, blocksIDToFilter: Int, hasHeader: Boolean, iDs: ListingAccessibilityIDs?) = ListingFragment().apply {
            arguments = Bundle().apply {
                BasePresenter.getInstance().insertLocalOptions(option)
                putInt(ARG_OPTION, option.id)
                putInt(ARG_BLOCKSID_TO_FILTER, blocksIDToFilter)
                putBoolean(ARG_HAS_HEADER, hasHeader)
                iDs?.let { putParcelable(ARG_ACCESSIBILITY_IDS, Parcels.wrap(iDs)) }
            }
            this.activityCallbacks = activityCallbacks
        }

        /**
         * Runs once all seven attributes are bound. With no screen it starts a load, and the later
         * displayContent sets the screen and rebinds, so this runs again and takes the blocks
         * branch.
         */
        @BindingAdapter("screenContent", "setVideoFeaturesView", "setTabClickListener", "presenter", "menuId", "hasHeader", "accessibilityIDs")
        @JvmStatic
        fun setMenuOptionLayout(listingBlockList: BlockList,
                                option: Options,
                                videoFeaturesView: VideoFeaturesView?,
                                onTabClickListener: OnTabClickListener,
                                presenter: ListingPresenter,
                                menuId: Int,
                                hasHeader: Boolean,
                                iDs: ListingAccessibilityIDs?) {
            val screen = option.screen
            if (screen == null) {
                presenter.loadListingContent(menuId, option.id)
            } else {
                val blocks = screen.blocks
                // Accessibility IDs are attached to the blocks before the list receives them.
                WidgetAccessibilityIDs.setAccessibilityIDs(iDs, blocks)
                listingBlockList
                        .setVideoFeaturesView(videoFeaturesView)
                        .setAddHeader(hasHeader)
                        .setOnTabClickListener(onTabClickListener)
                        .setItems(blocks)
            }
        }

        /**
         * Argument keys. ARG_OPTION is also the intent extra name used for ViewAllActivity.
         */
        const val ARG_OPTION = "ARG_OPTION"
        const val ARG_BLOCKSID_TO_FILTER = "ARG_BLOCKSID_TO_FILTER"
        const val ARG_HAS_HEADER = "ARG_HAS_HEADER"
        const val ARG_ACCESSIBILITY_IDS = "ARG_ACCESSIBILITY_IDS"

        val TAG = "ListingFragment"
    }

    private val appCompatActivity: AppCompatActivity? get() = (activity as? AppCompatActivity)
    /**
     * An explicit callback wins; otherwise the host activity is used if it implements
     * ActivityCallbacks. When neither exists the result is null and every callback call is
     * skipped.
     */
    private val activityCallbacksResolved get() = activityCallbacks ?: (activity as? ActivityCallbacks)


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_listing, container, false)

        activity?.let {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(it)
            // Providing from the activity gives one shared instance for the whole activity, not
            // one per fragment.
            cdrAnalyticsViewModel = ViewModelProvider(it).get(CrossDeviceResumeAnalyticsViewModel::class.java)
        }

        arguments?.let {
            // menuOptions comes from the base class and is looked up by the id stored in the
            // arguments.
            menuOptions = presenter.getOption(it.getInt(ARG_OPTION))
            blocksIDToFilter = it.getInt(ARG_BLOCKSID_TO_FILTER, -1)
            hasHeader = it.getBoolean(ARG_HAS_HEADER, false)
        }
        // Default IDs are built from the option first, then replaced by the ones the caller
        // parcelled, if any.
        accessibilityIDs = ListingAccessibilityIDs.createAccessibilityIDs(context, menuOptions)
        arguments?.run {
            if (containsKey(ARG_ACCESSIBILITY_IDS)) {
                accessibilityIDs = Parcels.unwrap<ListingAccessibilityIDs>(getParcelable(ARG_ACCESSIBILITY_IDS))
            }
        }


        // These binding variables are the inputs of setMenuOptionLayout.
        binding?.apply {
            menuOption = menuOptions
            videoFeaturesView = this@ListingFragment
            accessibilityIDs = this@ListingFragment.accessibilityIDs
            presenter = this@ListingFragment.presenter
            hasHeader = this@ListingFragment.hasHeader
            onTabClickListener = this@ListingFragment
            menuOptions?.let {
                menuId = it.id
            }

            listingBlockList.setFragment(this@ListingFragment)
            loadViewStyles()
            listingBlockList.setOnItemClickListener(this@ListingFragment)
            listingBlockList.onLoadMoreListener = this@ListingFragment
            listingBlockList.setOnViewAllClickListener(this@ListingFragment)
            errorLayoutContainer.tryAgainBt.setOnClickListener(this@ListingFragment)
            // A playlist title click takes the same route as "View all".
            listingBlockList.setOnTitleClickedListener(object : OnTitleClickedListener {
                override fun onTitleClicked(playListId: String?, playlistName: String?, widget: Widgets?) {
                    this@ListingFragment.onViewAllClickedClicked(playListId, playlistName, widget)
                }
            })
            // The preview starts hidden. It is shown only for "vod_preview" options that already
            // have content, or later by dealWithItemClick.
            previewContainerLl.root.visibility = View.GONE
            if (menuOptions?.optionType.equals("vod_preview", true)) {
                previewContainerLl.root.visibility = if (previewContainerLl.content != null) View.VISIBLE else View.GONE
                playerView = previewContainerLl.playerView
                initPlayer()
                // 60% of the screen width on tablets, full width on phones, both at 16:9
                DimensionUtils.getScreenDimensions { screenWidth, screenHeight ->
                    if (App.isTablet) {
                        width = (screenWidth * 0.6f).toInt()
                        // Example: a phone 1080 px wide gives 1080 x 607 (1080 / 1.7777778 =
                        // 607.5, truncated). A tablet 2000 px wide gives 1200 x 675.
                        height = (width / 1.7777778f).toInt()
                    } else {
                        width = screenWidth
                        height = (screenWidth / 1.7777778f).toInt()
                    }
                    previewContainerLl.playerView.layoutParams.width = width
                    previewContainerLl.playerView.layoutParams.height = height
                }

                val backgroundColor = this@ListingFragment.presenter.backgroundColor
                // The gradient runs from transparent to the presenter's background colour, with -1
                // as the first colour when there is no context. The TOP_BOTTOM drawable fades the
                // bottom edge, and the RIGHT_LEFT one is used only on tablets.
                val colors = intArrayOf(context?.let { ContextCompat.getColor(it, R.color.transparent) } ?: -1, backgroundColor)
                val drawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors).apply {
                    cornerRadius = 0f
                }
                val drawable1 = GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors).apply {
                    cornerRadius = 0f
                }
                previewContainerLl.gradientView.background = drawable
                if (App.isTablet) {
                    previewContainerLl.gradientViewVertical?.background = drawable1
                }

                // The info area opens the previewed content through the shared click handling, not
                // through the preview path.
                previewContainerLl.infoContainerLl.setOnClickListener {
                    AppUtils.dealWithItemClick(this@ListingFragment, null, previewContainerLl.content)
                }

                // A single favourite button: its label comes from the presenter, it has filled and
                // outline icons, and its action "favorite" is matched in
                // onConditionalButtonClicked and setUseOnImage.
                val list = listOf(AssetLayout.FullButton(this@ListingFragment.presenter.loadString(getString(R.string.favourite_key)), getString(R.string.fa_heart), getString(R.string.fa_heart_o), "favorite"))
                previewContainerLl.fullButtonsRv.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                previewContainerLl.fullButtonsRv.adapter = ConditionalButtonsAdapter(this@ListingFragment, ConditionalButtonsAdapter.ViewType.DEFAULT, list as? MutableList, null, this@ListingFragment, false, true)
                (previewContainerLl.fullButtonsRv.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            }
        }
        setToolBarTitle()
        return binding?.root
    }

    /**
     * Builds the player only when the view reports none created. A null playerView makes the check
     * fail, so nothing happens.
     */
    private fun initPlayer() {
        if (playerView?.isPlayerViewCreated == false) {
            cdrAnalyticsViewModel?.run {
                // The watermark value is handed to the analytics view model before the player is
                // built.
                forensicWMT = presenter.forensicWMT
            }

            playerView?.createPlayerView(
                this, this,
                null,
                BasePlayerSettings(
                    PlayerSettings.ScaleType.CENTER_CROP,
                    null,
                    null
                )
            )
        }
    }

    /**
     * Must be called before displayContent for the middle menu to be added.
     */
    fun setTopMenu(menus: List<Options>?) {
        this@ListingFragment.menus = menus
    }

    /**
     * super<OnLoadMoreListener> selects that interface's default body explicitly.
     */
    override fun loadMore(params: OnLoadMoreListener.LoadMoreParams?) = super<OnLoadMoreListener>.loadMore(params)

    private fun loadViewStyles() {
        binding?.run {
            // The error layout starts hidden, and its retry label is localised through the
            // presenter.
            errorLayoutContainer.root.visibility = View.GONE
            errorLayoutContainer.setTryAgainText(this@ListingFragment.presenter.loadString(getString(R.string.try_again_key)))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released before the presenter is detached.
        playerView?.destroy()
        presenter.detach()
    }

    override fun onPause() {
        super.onPause()

        // Onhe tablet the action bar is shown again, because onResume may have hidden it.
        playerView?.pause()
        appCompatActivity?.supportActionBar?.apply {
            if (App.isTablet) {
                show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // First content of the first widget in the first block of the option's own screen, or null
        // at any empty level.
        val content = menuOptions?.screen?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist?.contents?.firstOrNull { true }
        // Orientation is locked on every resume: landscape on tablets, portrait otherwise.
        appCompatActivity?.requestedOrientation = if (App.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        // Re-running displayContent rebuilds the middle menu, so entries that depend on login
        // state (logout, signin, signup) reflect any login change made while the fragment was
        // away.
        if (menus != null && menuOptionData != null) {
            displayContent(menuOptionData)
        } else {
            if (menuOptions?.optionType.equals("vod_preview", true)) {
                // The first item is opened automatically only while the preview container is
                // not visible, so a preview already on screen is not replaced.
                if (binding?.previewContainerLl?.run { root.visibility != View.VISIBLE } == true && content != null) {
                    dealWithItemClick(content)
                }
            }
        }
        // On tablets the action bar is hidden while a top menu is present and shown otherwise.
        appCompatActivity?.supportActionBar?.apply {
            if (App.isTablet) {
                if (menus != null) {
                    hide()
                } else {
                    show()
                }
            }
        }
        // Uses -1 when no option is bound.
        activityCallbacksResolved?.selectMenu(binding?.menuOption?.id ?: -1)
        // With a screen, the title's visibility follows that screen's showScreenTitle == 1.
        // Without one, it follows the app-wide App.showTitleOnScreen.
        binding?.menuOption?.screen?.let {
            activityCallbacksResolved?.setToolbarTitle(menuOptions?.name, presenter.appSettings?.logoImage?.url, presenter.showLogoNavigation(), it.layout?.showScreenTitle == 1, accessibilityIDs?.titlePage)
        } ?: activityCallbacksResolved?.run {
            setToolbarTitle(binding?.menuOption?.name, presenter.appSettings?.logoImage?.url, presenter.showLogoNavigation(),
                    App.showTitleOnScreen,
                    accessibilityIDs?.titlePage)
        }
        playerView?.resume()
    }

    override fun displayLoading(isLoading: Boolean) {
        // Stored in the base class. loadMore checks it so that page requests do not overlap.
        super.isLoading = isLoading
        activityCallbacksResolved?.setIsLoading(isLoading)
    }

    override fun onError(error: Error?) {
        // The error text depends on connectivity, and it is set only while an activity is
        // attached. The error layout is shown either way.
        activityCallbacksResolved?.onLoadingError(error)
        activity?.run {
            if (!AppUtils.hasInternet()) {
                binding?.errorLayoutContainer?.setErrorText(presenter.loadString(getString(R.string.no_internet)))
            } else {
                binding?.errorLayoutContainer?.setErrorText(presenter.loadString(getString(R.string.error_occurred_key)))
            }
        }
        changeViewElementsVisibility(false, true)
    }

    override fun displayContent(menuOptionResponseData: MenuOptionResponse.Data?) {
        activityCallbacksResolved?.setIsLoading(false)
        activityCallbacksResolved?.onContentReady()
        // Applies only when the option is not an autoplay-image option, which also requires
        // non-null data. A block is kept unless both its id matches and its position is 0.
        // Example: with filter 7, block id 7 at position 0 is removed, while id 7 at position 2
        // stays.
        if (menuOptionResponseData?.menuOption?.isAutoPlayImageOption() == false) {
            menuOptionResponseData.screen?.blocks = menuOptionResponseData.screen?.blocks?.filter { it.id != blocksIDToFilter || it.position != 0 }
        }
        this.menuOptionData = menuOptionResponseData
        // Same first-content lookup as in onResume, but on the freshly received data.
        val content = menuOptionResponseData?.screen?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist?.contents?.firstOrNull { true }
        if (menuOptions?.optionType.equals("vod_preview", true)) {
            // Auto-opens the first item only while the preview is hidden. The click is deferred
            // through addViewObserver on the preview root.
            if (binding?.previewContainerLl?.run { root.visibility != View.VISIBLE } == true && content != null) {
                binding?.previewContainerLl?.root?.addViewObserver {
                    dealWithItemClick(content)
                }
            }
        }

        if (menus != null) {
            val blocks = menuOptionResponseData?.screen?.blocks
            // A generated block that exists only in memory. It renders the top menu as a one-row
            // horizontal grid of menu items.
            val middleMenuBlock = Blocks().apply {
                id = -51
                type = "middleMenu"
                blockType = "single"

                val widget = Widgets().apply {
                    type = "middleMenu"
                    layout = Layout().apply {
                        layoutType = "grid"
                        orientation = "horizontal"
                        viewAllPosition = "none"
                        showElementsViewBookmark = "none"
                        showElementsTitle = "always"
                        showElementsRating = "none"
                        showElementsFavorite = "none"
                        metadataPosition = "inside"
                        rows = 1f
                        // Phones show 3.8 columns. Other devices use the menu count minus 2.2; for
                        // example, 6 menus give 3.8.
                        columns = if (App.isPhone) {
                            3.8f
                        } else {
                            menus?.let { it.size - 2.2f } ?: 3.8f
                        }
                        assetsFormatRatio = 1f
                        elementHorizontalSpacing = 15
                        elementVerticalSpacing = 15
                        showElementLoader = 1
                        showAssetDescription = 0
                        paginationIndicator = "none"
                        numberMaxElements = menus?.size ?: -1
                        navigationType = "scroll"
                        imageResizeType = "fit"
                        type = "layout"
                        style = "elementStyleTypeA"
                        showElementLoader = 0
                    }
                    playlist = Playlist().apply {
                        contents = mutableListOf<Contents>().apply {
                            // The first top menu entry is left out of the generated list.
                            menus?.subList(1, (menus?.size ?: 0))?.forEach {
                                val img = ObjectUtils.getObject(it, "image") as? Image
                                // Requests each menu image with a target whose callbacks ignore
                                // the result.
                                Picasso.get().load(img?.imageUrl?.let { url -> Uri.parse(url) }).into(object : Target {
                                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {}
                                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                                })
                                // Hides logout while logged out, and hides signin and signup while
                                // logged in.
                                if ((it.customValue.equals("logout", true) && !presenter.isUserLoggedIn() ||
                                            ((it.customValue.equals("signin", true) || it.customValue.equals("signup", true)) && presenter.isUserLoggedIn()))) {
                                    return@forEach
                                }
                                val content = Contents().apply {
                                    id = ObjectUtils.getInt(it, "id")
                                    setName(ObjectUtils.getString(it, "name"))
                                    image = ObjectUtils.getObject(it, "image") as? Image
                                    // The "menu" type makes onItemClicked route a click to
                                    // clickOnMenu.
                                    type = "menu"
                                }
                                add(content)
                            }
                        }
                    }
                }
                this.content = mutableListOf(widget)
            }

            // Replaces a middle menu left from an earlier call, so repeated calls do not stack
            // them. Example: one block gives index min(1,0)=0 to check, then the new block is
            // inserted at min(1,1)=1, the end. An empty list inserts at 0.
            if (blocks?.getOrNull(minOf(1, blocks.lastIndex))?.type == "middleMenu") {
                blocks.removeAt(minOf(1, blocks.lastIndex))
            }
            blocks?.add(minOf(1, blocks.size), middleMenuBlock)
            menuOptionResponseData?.screen?.blocks = blocks
        }

        changeViewElementsVisibility(true, false)
        // Reassigning menuOption to itself notifies the binding, so setMenuOptionLayout runs again
        // with the new screen.
        binding?.menuOption?.screen = menuOptionResponseData?.screen
        binding?.menuOption = binding?.menuOption
    }

    private fun changeViewElementsVisibility(isListingBlockListVisible: Boolean, isErrorLayoutContainerVisible: Boolean) {
        binding?.apply {
            listingBlockList.visibility = if (isListingBlockListVisible) View.VISIBLE else View.GONE
            errorLayoutContainer.root.visibility = if (isErrorLayoutContainerVisible) View.VISIBLE else View.GONE
        }
    }

    override fun displayNoContent() {
        activityCallbacksResolved?.setIsLoading(false)
        binding?.errorLayoutContainer?.setErrorText(presenter.loadString(getString(R.string.no_content_key)))
        changeViewElementsVisibility(false, true)
    }

    override fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?) {
        // An empty addItems call ends the widget's loading. A GridCarousel also has its next page
        // URL cleared, so no further pages are requested.
        binding?.listingBlockList?.addItems(widget, listOf())
        if (widget == null || widget is GridCarousel) {
            (widget as? GridCarousel)?.setNextPageUrl(null)
        }
    }

    override fun displayPlaylistPage(widget: BasicWidget?, content: List<Contents?>?, nextPageUrl: String?) {
        // New items are appended, and a GridCarousel keeps the next page URL for its next
        // loadMore. Autoplay options also resize the selected tab's pager.
        widget?.addItems(content)
        if (widget == null || widget is GridCarousel) {
            (widget as? GridCarousel)?.setNextPageUrl(nextPageUrl)
        }
        if (menuOptionData?.menuOption?.isAutoPlayOption() == true) {
            selectedTabWidget?.updatePagerHeightForChild()
        }
    }

    /**
     * listItems and displayParental are not used here. Loading is cleared before the click is
     * handled.
     */
    override fun goToDealWithClick(clickedObject: Contents?, listItems: List<Contents>?, displayParental: Boolean) {
        displayLoading(false)
        dealWithItemClick(clickedObject)
    }

    override fun displayPinPopup(clickedObject: Contents?, listItems: List<Contents>?) {
        // Popup texts are localised through the presenter. The clicked object and list are passed
        // through to onPinInserted.
        popupWindow = PopupUtils.displayInsertPinPopupFromWidgetsItem(activity, presenter.loadString(getString(R.string.insert_pin_key)),
                presenter.loadString(getString(R.string.pin_key)),
                presenter.loadString(getString(R.string.confirm)),
                presenter.loadString(getString(R.string.cancel)),
                presenter.loadString(getString(R.string.pin_length_wrong_key)), this, clickedObject, listItems as? List<Contents>)
    }

    /**
     * The presenter checks the pin and reports through onPinCheck.
     */
    override fun onPinInserted(pin: String?, clickedObject: Contents?, listItems: List<Contents>?) = presenter.checkParentalPin(pin, clickedObject, listItems?.toList())
    override fun onPopupDismiss() = displayLoading(false)

    /**
     * On success the popup closes and the click goes ahead. On failure only a toast appears and
     * the popup stays open.
     */
    override fun onPinCheck(successful: Boolean, message: String?, clickedObject: Contents?, listItems: List<Contents>?) {
        if (successful) {
            popupWindow?.run {
                if (isShowing) {
                    dismiss()
                }
            }
            goToDealWithClick(clickedObject, listItems, false)
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Channels that are not free need a login: logged-out users get a toast and the login screen,
     * and logged-in users go through an entitlement check. Menu-type items go to clickOnMenu, with
     * -1 for a null id. All other items, including null, go to dealWithItemClick.
     */
    override fun onItemClicked(widget: BasicWidget?, playListId: String?, position: Int, clickedObject: Contents?) {
        if (clickedObject?.type.equals("channels", true)) {
            if (clickedObject != null && !clickedObject.isFreeToPlay) {
                if (!presenter.isUserLoggedIn()) {
                    Toast.makeText(activity, presenter.loadString(getString(R.string.login_required_playback_key)), Toast.LENGTH_SHORT).show()
                    startActivity(Intent(activity, LoginActivity::class.java))
                } else {
                    presenter.checkEntitlements(clickedObject.id.toString(), clickedObject, widget?.items)
                }
            } else {
                dealWithItemClick(clickedObject)
            }
        } else {
            if (clickedObject?.type.equals("menu", true)) {
                activityCallbacksResolved?.clickOnMenu(clickedObject?.id ?: -1)
            } else {
                dealWithItemClick(clickedObject)
            }
        }
    }

    /**
     * In preview mode the player stays invisible until onPlayerReady. Clicking the object already
     * previewed (same reference) stops here. Otherwise the image fades out, the old player is
     * destroyed, the favourite and trailer are requested (their results arrive in updateFavourite
     * and onVideoInfo), and the new image fades in once it loads.
     */
    private fun dealWithItemClick(clickedObject: Contents?) {
        if (menuOptions?.optionType.equals("vod_preview", true)) {
            binding?.previewContainerLl?.root?.visibility = View.VISIBLE
            playerView?.visibility = View.INVISIBLE

            if (clickedObject === binding?.previewContainerLl?.content) {
                return
            }
            binding?.previewContainerLl?.image?.animate()
                    ?.alpha(0f)
                    ?.setDuration(250L)
                    ?.start()
            playerView?.destroy()
            presenter.getIsFavourite(clickedObject?.id)
            presenter.getTrailer(clickedObject)
            binding?.previewContainerLl?.setContent(clickedObject)
            // The image is cropped to the preview size computed in onCreateView.
            val resizeImage = ImageUtils.getResizeImageUrl(clickedObject?.image?.imageUrl, width, height, "crop")
            uk.brinerix.template.utils.ImageUtils.setImageNoPlaceholderWithCallback(binding?.previewContainerLl?.image, resizeImage) {
                binding?.previewContainerLl?.image?.animate()
                        ?.alpha(1f)
                        ?.setDuration(250L)
                        ?.setStartDelay(100L)
                        ?.start()
            }
        } else {
            AppUtils.dealWithItemClick(this@ListingFragment, null, clickedObject)
        }
    }

    override fun loadMore(widget: BasicWidget?, playlistId: String?, nextPageUrl: String?) {
        // Nothing is requested without a next page URL or while a load is running.
        nextPageUrl?.run {
            if (!isLoading) {
                presenter.loadMoreForPlaylist(widget, nextPageUrl)
            }
        }
    }

    /**
     * Loads the next page of the selected tab. The params are null if no tab has been clicked yet.
     */
    fun loadMore() = loadMore(selectedTabWidget?.loadMoreParams)

    override fun onViewAllClickedClicked(playListId: String?, playlistTitle: String?, widget: Widgets?) {
        viewAllPlayListId = playListId
        viewAllPlaylistTitle = playlistTitle
        // A playlist reference is resolved first. displayPlaylistRefContent then opens the screen
        // using the stored id and title.
        if (widget?.playlist?.playlistRef.isNullOrEmpty()) {
            startViewAllActivity(playListId, playlistTitle, null)
        } else {
            presenter.loadPlaylistRef(widget?.playlist?.playlistRef)
        }
    }

    override fun displayPlaylistRefContent(menuOption: Options?) {
        startViewAllActivity(viewAllPlayListId, viewAllPlaylistTitle, menuOption)
    }

    private fun startViewAllActivity(playListId: String?, playlistTitle: String?, options: Options?) {
        Intent(activity, ViewAllActivity::class.java).apply {
            putExtra("ARG_PLAYLIST_ID", playListId)
            putExtra("ARG_PLAYLIST_TITLE", playlistTitle)
            // The option id is added only when a reference was resolved.
            options?.let {
                putExtra(ListingFragment.ARG_OPTION, it.id)
            }
            startActivity(this)
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.try_again_bt) {
            // Retry hides the error and reloads with the ids held in the binding.
            binding?.errorLayoutContainer?.root?.visibility = View.GONE
            val menuId = binding?.menuId
            val menuOptionId = binding?.menuOption?.id
            presenter.loadListingContent(menuId, menuOptionId)
        }
    }

    override fun onChangeLanguage(language: String) {
        super.onChangeLanguage(language)
        // After the base class handles the language change, the content is reloaded.
        val menuId = binding?.menuId
        val menuOptionId = binding?.menuOption?.id
        presenter.loadListingContent(menuId, menuOptionId)
    }

    override fun onConditionalButtonClicked(button: AssetLayout.ConditionalButtonImpl?) {
        val content = binding?.previewContainerLl?.content
        // Only the "favorite" action is handled. Logged-out users get a toast only, and the guard
        // flag drops clicks while a request is pending. The analytics event is logged only when a
        // favourite is added.
        if (button?.action == "favorite") {
            if (presenter.isUserLoggedIn()) {
                if (!canUpdateFavourite) return
                canUpdateFavourite = false
                val id = content?.id
                if (isFavourite) {
                    presenter.removeFavourite(id)
                } else {
                    presenter.setFavourite(id)
                    val bundle = Bundle().apply {
                        putString("item_title", content?.name)
                        putString("content_type", content?.type)
                    }
                    mFirebaseAnalytics?.logEvent("add_to_favourites", bundle)
                }
            } else {
                Toast.makeText(activity, presenter.loadString(getString(R.string.login_required_key)), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs only when accessibility IDs and an option name both exist. Title visibility comes from
     * the screen layout's showScreenTitle().
     */
    private fun setToolBarTitle() {
        accessibilityIDs?.run {
            binding?.menuOption?.run {
                name?.let {
                    activityCallbacksResolved?.setToolbarTitle(it, presenter.appSettings?.logoImage?.url, presenter.showLogoNavigation(), menuOptions?.screen?.layout?.showScreenTitle() == true, accessibilityIDs?.titlePage)
                }
            }
        }
    }

    override fun showToastMessage(message: String?) {
        toast?.cancel()
        toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT).apply {
            show()
        }
        // Comparing against the localised login messages means either of those messages also opens
        // the login screen.
        if (message != null && (message == presenter.loadString(getString(R.string.login_required_key)) ||
            message == presenter.loadString(getString(R.string.login_required_playback_key)))) {
            startActivity(Intent(activity, LoginActivity::class.java))
        }
    }

    override fun setCanUpdateFavourite(canUpdateFavourite: Boolean) {
        this.canUpdateFavourite = canUpdateFavourite
    }

    /**
     * The state is always stored and updates are re-enabled. The button icon changes only if the
     * asset is still the one in the preview.
     */
    override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
        this.isFavourite = isFavourite
        setCanUpdateFavourite(true)
        val content = binding?.previewContainerLl?.content
        if (content?.id == assetId) {
            binding?.previewContainerLl?.fullButtonsRv?.run {
                if (adapter != null) {
                    (adapter as? ConditionalButtonsAdapter)?.setUseOnImage("favorite", isFavourite)
                }
            }
        }
    }

    /**
     * Plays only when the response matches the content still in the preview and carries a
     * non-empty URL, starting from 0.
     */
    override fun onVideoInfo(videoInfoResponse: VideoInfoResponse?, content: Contents?) {
        if (videoInfoResponse != null && content != null) {
            val id = content.id
            if (id == binding?.previewContainerLl?.content?.id) {
                videoInfoResponse.data?.stream?.url?.let { url ->
                    if (url.isNotEmpty()) {
                        isTrailer = true
                        initPlayer()
                        playerView?.playVideo(videoUrl = url, videoExtension = null, seekTo = 0L)
                    }
                }
            }
        }
    }

    override fun showTapToCast() {}

    override fun updateOptions(subtitlesOptions: ArrayList<VideoSettings>?, audioOptions: ArrayList<VideoSettings>?, videoOptions: ArrayList<VideoSettings>?) {}

    override fun onNotEntitled() {
        displayLoading(false)
        // Clears loading and shows the localised "not entitled" toast, which does not match the
        // login messages, so no login screen opens.
        showToastMessage(presenter.loadString(App.getInstance().resources.getString(R.string.not_entitled)))
    }

    override fun onPlayerInitialized() {
        // The source is TRAILER once a trailer stream has been started, VOD_PLAYER otherwise.
        cdrAnalyticsViewModel?.sendAnalytics(AppIdentifiers(if (isTrailer) AppIdentifiers.Source.TRAILER else AppIdentifiers.Source.VOD_PLAYER, "com.example.app"))
    }

    override fun onPlayerReady(playOnReady: Boolean) {
        // The cover image fades out only if it is still visible, and the player is then revealed.
        binding?.previewContainerLl?.image?.run { if (alpha > 0) animate().alpha(0f).setDuration(500L).start() }
        playerView?.visibility = View.VISIBLE
    }

    /**
     * These player events have no effect on the listing.
     */
    override fun onServerStoppedStreamingError(message: String?) {}
    override fun onAdBreakStarted() {}
    override fun onAdBreakEnded() {}
    override fun onBuffering() {}
    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>) {}
    override fun onCastStreamLoading() {}
    override fun onCastStreamLoaded() {}
    override fun onCastSessionStarted() {}
    override fun onCastSessionEnded() {}

    override fun onVideoEnded() {
        // The cover image fades back in when playback ends.
        binding?.previewContainerLl?.image?.animate()?.alpha(1f)?.setDuration(500L)?.start()
    }

    override fun onPlayerError(errorCode: String?) {
        // A player error also brings the cover image back.
        binding?.previewContainerLl?.image?.animate()?.alpha(1f)?.setDuration(500L)?.start()
    }

    override fun onTabClicked(tabIndex: Int, content: List<Contents>?, tabWidget: TabWidget) {
        selectedTabWidget = tabWidget
        // For autoplay options, the pager height of the clicked tab is updated three times, at 0,
        // 100 and 200 ms after the click.
        if (menuOptionData?.menuOption?.isAutoPlayOption() == true) {
            for (i in 0..2) {
                view?.postDelayed({
                    selectedTabWidget?.updatePagerHeightForChild()
                }, i * 100L)
            }
        }
    }
}
