/*
 * Runs a screen with an auto-playing hero video or image above a scrollable list of content
 * blocks, and leaves the list fragment, the current block and paging to subclasses. On the first
 * layout pass it sizes the player area from the root height, builds the background loaders and
 * asks the presenter for content. The presenter then calls displayContent, which installs the
 * subclass fragment. Next, onContentReady requests video info, and onVideoInfo runs playVideo.
 * playVideo checks entitlement and any parental PIN before playback starts. Each scroll then
 * recomputes how much of the player controls is visible, and that fraction drives the background
 * fade, muting, the parallax offset and the gradient.
 */
package uk.brinerix.template.mvp.autoPlay

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding.view.RxView
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.properties.Delegates
import uk.brinerix.analytics.models.AppIdentifiers
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.settings.BasePlayerSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.multiplayerview.videoFeaturesComponents.player.callbacks.PlayerCallbacks
import uk.brinerix.template.App
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.adapters.LiveTvGridAdapter
import uk.brinerix.template.analytics.FirebaseAnalyticsDataFactory
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.analytics.player.PlayerFirebaseAnalyticsData
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.FragmentAutoPlayBinding
import uk.brinerix.template.extensions.loadString
import uk.brinerix.template.extensions.showToast
import uk.brinerix.template.models.appiumAccessibilityIDs.AutoPlayAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.ParentalControlPopupAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlaybackPinParentalControlAccessibilityIDs
import uk.brinerix.template.models.dto.Blocks
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BaseOptionsFragment
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.livetv.LiveTvPresenter
import uk.brinerix.template.mvp.livetv.LiveTvView
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.widgets.utils.DimensionUtils
import uk.brinerix.template.widgets.utils.ImageUtils
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.blockcontainers.BlockList

/**
 * Subclasses supply createFragment, updateCurrentBlock, loadMore and defaultToolbarTitle, and T is
 * the type of the list fragment they return. The ActivityCallbacks methods this class implements
 * are forwarded to the host activity.
 */
abstract class AutoPlayFragment<T : Fragment>: BaseOptionsFragment(),
                                               AutoPlayView,
                                               PlayerFirebaseAnalyticsDataView,
                                               ViewTreeObserver.OnScrollChangedListener,
                                               PlayerCallbacks,
                                               View.OnClickListener,
                                               ActivityCallbacks
{
    // The host activity must implement ActivityCallbacks; otherwise the first access throws
    // ClassCastException.
    private val activityCallbacks: ActivityCallbacks by lazy { activity as ActivityCallbacks }
    // Assigned at the start of onCreateView; every other method reads it, so none may run before
    // the view is created.
    private lateinit var binding: FragmentAutoPlayBinding
    protected var currentBlock: Blocks? = null
    protected var currentPlaylist: Playlist? = null
    // Read for the video-info request, bookmarks, cast images and the entitlement and age-rating
    // checks.
    protected var currentContent: Contents? = null
    protected var blocks: List<Blocks>? = null
    // Set by onVideoInfo; playVideo does nothing while it is null.
    private var videoInfoResponse: VideoInfoResponse? = null
    protected var accessibilityIDs: AutoPlayAccessibilityIDs? = null
    // Replaced by each PIN popup; an open one is dismissed before a new one is shown, so at most
    // one is on screen.
    private var popupWindow: PopupWindow = PopupWindow()
    protected val presenter: AutoPlayPresenter by lazy {
        AutoPlayPresenter(this, CmsRepositoryImpl(), CrmRepositoryImpl())
    }
    // Assigned in the first layout callback; scroll handling, background alpha and onContentReady
    // read it, so they must run only after that callback.
    private lateinit var autoPlaySettings: AutoPlaySettings
    // Together with rootViewWidth, it only ever grows; changeViewHeightByPercentage sizes views
    // from this height.
    private var rootViewHeight = 0
    private var rootViewWidth = 0

    /**
     * Maximum Y offset that playerViewScroll can be scrolled to
     */
    private val playerMaxVerticalScroll get() = (binding.playerViewContainer.height - binding.playerViewScroll.height)

    // The content lambda is read on each use, so analytics follow currentContent as it changes;
    // the first access needs binding, so it happens only after inflation.
    override val playerFirebaseAnalyticsData: PlayerFirebaseAnalyticsData by lazy {
        FirebaseAnalyticsDataFactory.createPlayerFirebaseAnalyticsData( FirebaseAnalyticsDataFactory.PlayerType.LIVE, { currentContent }, binding.playerView)
    }
    private var snackbar: Snackbar? = null
    // Starts at -1 so that the first measured visible height always counts as a change.
    private var previousPlayerControlsVisibleHeight: Int = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_auto_play, container, false)
        // The IDs are pushed into the binding only when they can be created; otherwise the field
        // stays null.
        accessibilityIDs = AutoPlayAccessibilityIDs.createAccessibilityIDs(context, menuOptions)?.apply { binding.accessibilityIDs = this }

        loadViewDefaultVisibilityState()

        // The flag stops onResume's entitlement revalidation from requesting video info again
        // before the first playback attempt finishes.
        if (menuOptions?.isAutoPlayVideoOption == true) {
            isPlayVideoCalled = true
            cdrAnalyticsViewModel.setForensicWMT(BasePresenter.getInstance().forensicWMT)
            binding.playerView.createPlayerView(this, this, playerFirebaseAnalyticsData, BasePlayerSettings(
                PlayerSettings.ScaleType.CENTER_CROP, null, null))
        }

        if (menuOptions?.isAutoPlayImageOption == true) {
            binding.optionImage.visibility = View.VISIBLE
            binding.expandPlayer.visibility = View.INVISIBLE
        }

        // take(1) limits this to the first layout change, the first moment the root has a real
        // size to compute percentage heights from.
        RxView.layoutChanges(binding.root)
            .take(1)
            .subscribe {
                when {
                    // If the activity is finishing or gone, the player is released and no setup
                    // runs.
                    !isActivityAvailable() -> binding.playerView.destroy(false)
                    else -> {
                        // Since rootViewHeight starts at 0, the first pass always stores the
                        // measured size.
                        if (binding.root.height > rootViewHeight) {
                            rootViewWidth = binding.root.width
                            rootViewHeight = binding.root.height
                        }

                        // With anonymous login active and no logged-in user, loading waits for
                        // displayLoginSuccessful.
                        if (!presenter.isAnonymousLoginActive() || presenter.isUserLoggedIn()) {
                            loadAutoPlayContent()
                        }

                        // The settings are derived from the fraction of the player controls
                        // visible at first layout.
                        autoPlaySettings = AutoPlaySettings.createAutoPlaySettings(getPlayerControlsVisibleHeightPercentage())
                        // For example, a 1600 px root and a percentage of 0.4 give the controls
                        // and the player a height of 640 px each.
                        changeViewHeightByPercentage(binding.playerControls, autoPlaySettings.playerHeightRootViewPercentage)
                        changeViewHeightByPercentage(binding.playerView, autoPlaySettings.playerHeightRootViewPercentage)
                        changeViewHeightByPercentage(binding.playerViewSpaceFiller, autoPlaySettings.playerSpaceFillerHeightRootViewPercentage)

                        binding.errorLayoutContainer.tryAgainBt.setOnClickListener(this)
                        binding.expandPlayer.setOnClickListener(this)
                        binding.hidePlayerButton.setOnClickListener(this)
                        binding.hidePlayerButton.text = presenter.loadString(resources.getString(R.string.auto_play_error_button))
                        // Removed again in onDestroyView.
                        binding.fragmentContainerScroll.viewTreeObserver.addOnScrollChangedListener(this)

                        // The title shows when the screen layout flag equals 1, or when there is
                        // no screen config and the app-wide flag is set.
                        activityCallbacks.setToolbarTitle(
                            defaultToolbarTitle,
                            presenter.appSettings?.logoImage?.url ?: "",
                            presenter.showLogoNavigation(),
                            menuOptions?.screen?.layout?.showScreenTitle == 1 || (menuOptions?.screen == null && App.showTitleOnScreen), accessibilityIDs?.titlePage)

                        // A configured background colour takes precedence over the background
                        // image, both here and for the gradient loader below.
                        if (backgroundColor != null) {
                            ImageViewLoader(binding.backgroundToFade, backgroundColor)
                        } else {
                            ImageViewLoader(binding.backgroundToFade, backgroundImage)
                        }.loadImage()

                        // Kept for later applyTransformer calls on every visible-height change;
                        // the 0 fallback is never reached because this branch runs only when a
                        // colour exists.
                        gradientTransformerImageViewLoader =
                            if (backgroundColor != null) {
                                GradientTransformerImageViewLoader(
                                    binding.backgroundWithGradient,
                                    backgroundColor ?: 0,
                                    autoPlaySettings.translucentVisibleHeightPercentage,
                                    autoPlaySettings.opaquePartBackgroundViewPercentage,
                                    autoPlaySettings.transitionSpaceBackgroundViewPercentage)
                            } else {
                                GradientTransformerImageViewLoader(
                                    binding.backgroundWithGradient,
                                    backgroundImage ?: "",
                                    autoPlaySettings.translucentVisibleHeightPercentage,
                                    autoPlaySettings.opaquePartBackgroundViewPercentage,
                                    autoPlaySettings.transitionSpaceBackgroundViewPercentage)
                            }.also {
                                it.loadImage()
                            }
                    }
                }
            }

        return binding.root
    }

    // Resets the player area before each content load: player hidden, error hidden, retry label
    // reloaded.
    private fun loadViewDefaultVisibilityState() {
        binding.playerView.visibility = View.INVISIBLE
        binding.errorLayoutContainer.root.visibility = View.GONE
        binding.errorLayoutContainer.setTryAgainText(loadString(presenter, R.string.try_again_key))
    }

    // False when the fragment has no activity or the activity is finishing or destroyed.
    private fun isActivityAvailable(): Boolean {
        return activity?.let{!it.isFinishing && !it.isDestroyed} ?: run {false}
    }

    override fun onResume() {
        super.onResume()
        // The entitlement recheck runs only while the fragment is visible, not when it is resumed
        // behind another screen.
        if (isVisible) {
            checkEntitlements()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing also sends a bookmark for the current content, through pausePlayer.
        pausePlayer()
    }

    override fun onDestroyView() {
        // Removing from a dead ViewTreeObserver throws, so the listener is removed only while the
        // observer is alive.
        binding.fragmentContainerScroll.viewTreeObserver.let {
            if (it.isAlive) it.removeOnScrollChangedListener(this)
        }
        super.onDestroyView()
    }

    // The player is paused first, so a final bookmark is sent before the player is destroyed and
    // the presenter detached.
    override fun onDestroy() {
        super.onDestroy()
        pausePlayer()
        binding.playerView.destroy(false)
        presenter.detach()
    }

    // Reassigning layoutParams makes the view lay out again at the new height; with rootViewHeight
    // still 0, any percentage gives 0 px.
    private fun changeViewHeightByPercentage(view: View, percentage: Float) {
        view.layoutParams = view.layoutParams.apply {
            height = (rootViewHeight * percentage).roundToInt()
        }
    }

    // Switches between the hero grid container and the regular auto-play content, and passes the
    // hero flag and option image to the vertical single-block handler when one exists.
    private fun showHeroGrid(showHero: Boolean) {
        binding.fragmentGrid.visibility = if (showHero) View.VISIBLE else View.INVISIBLE
        binding.autoPlayContent.visibility = if (showHero) View.INVISIBLE else View.VISIBLE
        verticalSingleBlockHandler?.isHeroGrid = showHero
        verticalSingleBlockHandler?.setImageViewURL(optionImage)
    }

    override fun displayContent(isVerticalSingleBlockConfigLayout: Boolean, contents: List<Blocks>?) {
        // The subclass receives the first block, or null when the list is null or empty, before
        // the new list is stored.
        updateCurrentBlock(contents?.firstOrNull())
        this.blocks = contents
        this.isVerticalSingleBlockConfigLayout = isVerticalSingleBlockConfigLayout

        // With no activity or null contents, the block list and layout flag are still stored, but
        // no images or fragment change.
        if (isActivityAvailable() && contents != null) {
            try {
                when {
                    // For video, the content's image is loaded into the asset image, which shows
                    // while the player loads.
                    menuOptions?.isAutoPlayVideoOption == true -> ImageViewLoader(binding.assetImage, currentContent?.image?.imageUrl).loadImage()
                    menuOptions?.isAutoPlayImageOption == true -> ImageViewLoader(binding.optionImage, optionImage).loadImage()
                }

                // A null fragment from createFragment leaves the current child fragment and
                // handler untouched.
                createFragment()?.let { fragment ->
                    verticalSingleBlockHandler =
                        if (isVerticalSingleBlockConfigLayout) {
                            // A handler exists only for the vertical single-block layout; the
                            // other layout clears it to null.
                            VerticalSingleBlockHandler(binding, fragment)
                        } else{
                            null
                        }

                    if (isVerticalSingleBlockConfigLayout) {
                        showHeroGrid(true)
                        // commitAllowingStateLoss lets the replace go through even after state is
                        // saved, at the cost of losing it on restore.
                        childFragmentManager
                            .beginTransaction()
                            .replace(R.id.fragment_grid, fragment)
                            .commitAllowingStateLoss()
                    } else {
                        showHeroGrid(false)
                        childFragmentManager
                            .beginTransaction()
                            .replace(R.id.fragment, fragment)
                            .commitAllowingStateLoss()
                    }
                }
            } catch (e: Exception) {
                // Any exception from image loading or the transaction is printed, and the screen
                // stays as it was.
                e.printStackTrace()
            }
        }
    }

    // Returns the list fragment to embed, or null to skip embedding.
    abstract fun createFragment(): T?
    abstract fun updateCurrentBlock(block: Blocks?)

    // Hold the vertical offsets of the latest two scroll events, so a pure horizontal change can
    // be ignored.
    private var currentScrollY = 0
    private var previousScrollY = 0

    // Runs for every scroll change in the fragment container's view tree, including
    // horizontal-only ones.
    override fun onScrollChanged() {
        previousScrollY = currentScrollY
        currentScrollY = binding.fragmentContainerScroll.scrollY
        val currentScrollX = binding.fragmentContainerScroll.scrollX

        val scrollViewChild: View = binding.fragmentContainerScroll.getChildAt(0)
        // For example, a child with bottom 3000 inside a 1000 px tall container scrolled to 2000
        // gives diff 0, which counts as the bottom.
        val diff: Int = scrollViewChild.bottom - (binding.fragmentContainerScroll.height + binding.fragmentContainerScroll.scrollY)
        val atBottom = diff <= 0

        // Nothing happens unless the vertical offset moved; while at the bottom, loadMore runs on
        // every such event, so subclasses must accept repeated calls.
        if(abs(previousScrollY - currentScrollY) >= 1 && isActivityAvailable()) {
            if (atBottom) {
                loadMore()
            }

            // The visual updates run only when the visible pixel height of the controls actually
            // changes.
            getPlayerControlsVisibleHeight().let { currentVisibleHeight ->
                if (previousPlayerControlsVisibleHeight != currentVisibleHeight) {
                    previousPlayerControlsVisibleHeight = currentVisibleHeight
                    onPlayerControlsVisibleHeightChange()
                }
            }
        }
    }

    // getLocalVisibleRect gives the visible part in the view's own coordinates; for example, top
    // 200 and bottom 500 give 300 px, and top and bottom both at or below 0 give 0.
    private fun getPlayerControlsVisibleHeight(): Int {
        val r = Rect()
        binding.playerControls.getLocalVisibleRect(r)
        return if (r.bottom > 0 || r.top > 0) (r.bottom - r.top) else run { 0 }
    }

    // Converts the visible height to a fraction of the full controls height: 300 of 600 px gives
    // 0.5, and fully hidden gives 0.
    private fun getPlayerControlsVisibleHeightPercentage(): Float {
        getPlayerControlsVisibleHeight().also {
            if (it > 0) {
                return it.toFloat() / binding.playerControls.height
            } else {
                return 0F
            }
        }
    }

    private fun changeBackgroundAlpha(height: Float = getPlayerControlsVisibleHeightPercentage()) {
        // For example, with a max-opacity percentage of 0.5, a visible fraction of 0.8 gives alpha
        // 0.4, and 0.5 gives full opacity 1.0.
        binding.backgroundToFade.alpha = (1 - height) / autoPlaySettings.playerControlsVisibleHeightPercentageToApplyMaxOpacity
    }

    private fun onPlayerControlsVisibleHeightChange() {
        val visibleHeightPercentage = getPlayerControlsVisibleHeightPercentage()
        changeBackgroundAlpha(visibleHeightPercentage)

        if (menuOptions?.isAutoPlayVideoOption == true) {
            // The expand button is shown only when enough of the controls is visible and no cast
            // session is active.
            binding.expandPlayer.visibility = if (visibleHeightPercentage > autoPlaySettings.playerControlsVisibleHeightMinPercentageToHideControls && !isCastSessionAvailable()) View.VISIBLE else View.INVISIBLE
        }

        // The player is muted whenever the visible fraction falls below the mute threshold.
        binding.playerView.setMutePlayer(visibleHeightPercentage < autoPlaySettings.playerControlsVisibleHeightMinPercentageToMutePlayer)
        // Parallax: with a max offset of 300 px and a visible fraction of 0.5, the player scrolls
        // to 150; fully visible gives 0, fully hidden gives 300.
        binding.playerViewScroll.scrollTo(0, (playerMaxVerticalScroll * (1 - visibleHeightPercentage)).roundToInt())

        // Posted so the gradient update runs after the current scroll callback returns, on the UI
        // thread.
        binding.backgroundWithGradient.post {
            gradientTransformerImageViewLoader.applyTransformer(visibleHeightPercentage)
        }
    }

    // Assigned only in the first layout callback.
    private lateinit var gradientTransformerImageViewLoader: GradientTransformerImageViewLoader

    // Called on each vertical scroll event while the list is scrolled to its bottom.
    abstract fun loadMore()

    override fun displayLoginSuccessful(hasActiveSubscription: Boolean) {
        super.displayLoginSuccessful(hasActiveSubscription)
        // Covers the content load skipped at first layout while anonymous login was pending.
        loadAutoPlayContent()
    }

    private fun loadAutoPlayContent() {
        // Does nothing without menuOptions; otherwise it resets visibility before asking the
        // presenter to load.
        menuOptions?.let{menuItem ->
            val menuId = menuItem.id
            loadViewDefaultVisibilityState()
            presenter.loadAutoPlayContent(menuId, menuId)
        }
    }


    override fun onClick(v: View?) {
        when(v){
            binding.expandPlayer -> {
                // Pausing sends a bookmark, and the activity is told to refresh this fragment on
                // resume so autoplay restarts after the full player closes.
                pausePlayer()
                (activity as? MainActivity)?.isRefreshFragmentOnResume = true
                // Live streams open from position 0; other content continues from the
                // auto-player's current position.
                if (binding.playerView.isLiveStream) {
                    AppUtils.dealWithItemClick(this, null, currentContent, 0L)
                } else {
                    AppUtils.dealWithItemClick(this, null, currentContent, binding.playerView.playbackPosition)
                }
            }
            binding.hidePlayerButton -> {
                // Hides the player and restores the first block in the list.
                showAutoPlayer(false)
            }
            binding.errorLayoutContainer.tryAgainBt -> {
                loadAutoPlayContent()
            }
            else -> {}
        }
    }

    // Stops the activity loading state and replaces the player and content with the no-content
    // message.
    override fun displayNoContent() {
        activityCallbacks.setIsLoading(false)
        binding.errorLayoutContainer.setErrorText(loadString(presenter, R.string.no_content_key))
        binding.playerView.visibility = View.INVISIBLE
        binding.autoPlayContent.visibility = View.GONE
        binding.errorLayoutContainer.root.visibility = View.VISIBLE
    }

    override fun onVideoInfo(videoInfoResponse: VideoInfoResponse) {
        // Stored so that playVideo, including a later replay for casting, has the stream data.
        this.videoInfoResponse = videoInfoResponse
        playVideo()
    }

    // Tri-state: false after a PIN is entered, true after the popup is dismissed, null after a
    // failed check with a message. Only false lets a successful check record the PIN for later
    // autoplay.
    internal var isParentalPinDismiss: Boolean? = null
    private fun resumeVideo() {
        // Resumes only while the player area is shown; after showAutoPlayer(false) it stays
        // paused.
        if (binding.playerViewScroll.visibility == View.VISIBLE) binding.playerView.resume(false)
    }
    // Also hides any error layout; used to blank the screen while entitlements are rechecked.
    internal fun showScreenContent(show: Boolean) {
        binding.errorLayoutContainer.root.visibility = View.GONE
        binding.autoPlayContent.visibility = if (show) View.VISIBLE else View.INVISIBLE
        binding.playerView.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }
    // Only under MainActivity: stops the spinner and shows the asset image with the hide button
    // after a player error.
    private fun showHidePlayerButton(show: Boolean) {
        if (activity is MainActivity) {
            displayPlayerLoading(false)
            binding.assetImage.visibility = if (show) View.VISIBLE else View.GONE
            binding.hidePlayerButton.visibility = if (show) View.VISIBLE else View.GONE
        }
    }
    // Only under MainActivity: showing the player removes the list's first block, while hiding it
    // pauses playback and puts that block back with recalculated rows.
    private fun showAutoPlayer(show: Boolean) {
        if (activity is MainActivity) {
            if (!show) {
                pausePlayer()
            }

            showFirstBlock(!show)
            binding.playerControls.visibility = if (show) View.VISIBLE else View.GONE
            binding.playerViewScroll.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    private var verticalSingleBlockHandler: VerticalSingleBlockHandler? = null
    // Any running playback is paused, with a bookmark, first. The permission check completes
    // asynchronously, and only then does the player show and start at position 0 for the current
    // content. Either way, isPlayVideoCalled is cleared so a later onResume can revalidate.
    // applyOnCastSession is true only from the tap-to-cast listener.
    fun playVideo(applyOnCastSession: Boolean = false) {
        if (binding.playerView.isPlaying) {
            pausePlayer()
        }

        videoInfoResponse?.let { safeVideoInfoResponse ->
            handleUserPermissionsToPlayVideo { hasPermission ->
                if (hasPermission) {
                    showAutoPlayer(true)
                    binding.playerView.playVideo(applyOnCastSession, safeVideoInfoResponse.data?.stream?.createPlayVideoParams(0, currentContent))
                } else {
                    displayPlayerLoading(false)
                    showAutoPlayer(false)
                }

                isDataReady = true
                isPlayVideoCalled = false
            }
        }
    }

    // Called when the embedded content is ready; background alpha needs autoPlaySettings, so this
    // must follow the first layout callback.
    override fun onContentReady() {
        activityCallbacks.onContentReady()
        verticalSingleBlockHandler?.onContentReady()
        changeBackgroundAlpha()

        when {
            menuOptions?.isAutoPlayVideoOption == true -> {
                // In the vertical single-block layout the player is hidden and no video info is
                // requested.
                if (isVerticalSingleBlockConfigLayout == true){
                    showAutoPlayer(false)
                } else {
                    currentContent?.let{safeCurrentContent ->
                        displayLoading(true)
                        // request the video info after a short delay
                        Handler().postDelayed({
                            presenter.getVideoInfo(safeCurrentContent)
                        }, 500L)
                    }
                }
            }
            menuOptions?.isAutoPlayImageOption == true -> {
                // A null layout flag, like true, leaves the content hidden.
                if (isVerticalSingleBlockConfigLayout == false) {
                    binding.autoPlayContent.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onLoadingError(error: Error?) {
        onError(error)
    }

    protected var isVerticalSingleBlockConfigLayout: Boolean? =false
    private fun showFirstBlock(show: Boolean) {
        // Does nothing until displayContent has stored a block list, or when the child view has no
        // listing block list.
        blocks ?: return

        if (binding.fragment.findViewById<View>(R.id.listing_block_list) != null) {
            if (show) {
                binding.fragment.findViewById<BlockList>(R.id.listing_block_list).setItems(calculateRowsCountForFirstItem(blocks))
            } else {
                binding.fragment.findViewById<BlockList>(R.id.listing_block_list).removeItemBlock(0)
            }
        }
    }

    // Shrinks the first widget's row count, in place, to the rows its items actually fill. For
    // example, 3 columns and 7 items need 3 rows, so a layout of 4 rows becomes 3, while 2 rows
    // stays 2. With 0 columns and some items, the float division is infinite, so rows never
    // change. The same list is returned.
    private fun calculateRowsCountForFirstItem(blocks: List<Blocks>?): List<Blocks>? {
        val wd = blocks?.firstOrNull()?.content?.firstOrNull()

        val rows = wd?.layout?.rows ?: 0F
        val columns = wd?.layout?.columns ?: 0F
        val pc = wd?.playlist?.contents?.size ?: 0

        val calculatedRows = calculateRowsCount(columns, pc).toFloat()

        if (rows > calculatedRows) {
            blocks?.firstOrNull()?.content?.firstOrNull()?.layout?.rows = calculatedRows
        }
        return blocks
    }

    // Ceiling division: 7 items over 3 columns gives 2.33, and remainder 1 adds a row for 3; 6
    // over 3 gives exactly 2.
    private fun calculateRowsCount(columns: Float, totalItems: Int): Int {
        val result = totalItems / columns
        return if (totalItems % columns > 0) result.toInt() + 1 else result.toInt()
    }

    // Tablets use the horizontal image and phones the vertical one; an empty URL becomes null.
    // Lazy, so it is read once per fragment.
    private val optionImage: String? by lazy {
        val img = if (App.isTablet) menuOptions?.background?.horizontalImage?.urlHorizontal else menuOptions?.background?.verticalImage?.urlVertical
        return@lazy if (img.isNullOrEmpty()) null else img
    }
    // At most one of the two is non-null, because they depend on App.isTablet in opposite ways.
    private val backgroundImage: String? by lazy {
        backgroundHorizontalImage ?: backgroundVerticalImage
    }
    private val backgroundHorizontalImage: String? by lazy {
        if (presenter.isBackgroundImage && App.isTablet) menuOptions?.background?.horizontalImage?.urlHorizontal else null
    }
    private val backgroundVerticalImage: String? by lazy {
        if (presenter.isBackgroundImage && !App.isTablet) menuOptions?.background?.verticalImage?.urlVertical else null
    }
    // Non-null only when the presenter reports no background image; in that case it wins in
    // onCreateView.
    private val backgroundColor: Int? by lazy {
        if (!presenter.isBackgroundImage) presenter.backgroundColor else null
    }

    override fun displayLoading(loading: Boolean) {
        activityCallbacks.setIsLoading(loading)
    }

    // Shows a no-internet message when there is no connection, and a generic error otherwise.
    override fun onError(error: Error?) {
        if (!AppUtils.hasInternet()) {
            binding.errorLayoutContainer.setErrorText(loadString(presenter, R.string.no_internet))
        } else {
            binding.errorLayoutContainer.setErrorText(loadString(presenter, R.string.error_occurred_key))
        }

        binding.playerView.visibility = View.INVISIBLE
        binding.autoPlayContent.visibility = View.GONE
        binding.errorLayoutContainer.root.visibility = View.VISIBLE

    }

    override fun onPlayerInitialized() {
        displayPlayerLoading(true)
        // Reports this player under the auto-play source to the activity-scoped view model.
        cdrAnalyticsViewModel.sendAnalytics(AppIdentifiers(AppIdentifiers.Source.AUTO_PLAY, "com.example.player"))
    }

    override fun onPlayerReady(isPlayWhenReady: Boolean) {
        // After 250 ms the spinner is hidden only if the player is actually playing; buffering
        // keeps it.
        Handler().postDelayed({
            if (binding.playerView.isPlaying) {
                displayPlayerLoading(false)
            }
        }, 250)
        // On ready-to-play, mute, parallax and expand state are reapplied, and playback is paused
        // at once if the fragment is not resumed and visible.
        if (isPlayWhenReady) {
            onPlayerControlsVisibleHeightChange()
            if (!isResumed || !isVisible) {
                pausePlayer()
            }
        }
    }

    override fun onBuffering() {
        displayPlayerLoading(true)
    }

    // The asset image serves as a placeholder behind the spinner while the player loads.
    private fun displayPlayerLoading(show: Boolean) {
        binding.assetImage.visibility = if (show) View.VISIBLE else View.GONE
        binding.playerLoadingPb.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onPlayerError(message: String?) {
        displayPlayerLoading(false)
        showHidePlayerButton(true)
    }

    // The expand button depends on cast state, so visibility is recomputed when a session starts
    // or ends.
    override fun onCastSessionStarted() {
        onPlayerControlsVisibleHeightChange()
        updateCastLayout(true, "", null, null)
    }

    override fun onCastSessionEnded() {
        onPlayerControlsVisibleHeightChange()
        updateCastLayout(false, "", null , null)
    }

    override fun onCastStreamLoading() {
        presenter.loadString(resources.getString(R.string.chromecast_sending_to_cast)).also {
            updateCastLayout(true, it, currentContent?.castImageUrl, null)
        }
    }

    override fun onCastStreamLoaded() {
        presenter.loadString(resources.getString(R.string.chromecast_already_being_cast)).also {
            updateCastLayout(true, it, currentContent?.image?.imageUrl, null)
        }
    }

    override fun showTapToCast() {
        presenter.loadString(resources.getString(R.string.chromecast_tap_to_cast)).also {
            // Only this state sets a listener, so tapping the player controls replays the video on
            // the cast session.
            updateCastLayout(true, it, currentContent?.image?.imageUrl, View.OnClickListener {
                playVideo(true)
            })
        }
    }

    // Set to true after each permission result in playVideo.
    internal var isDataReady: Boolean by Delegates.observable(false) {_, _, _ -> }
    // True from player creation until the first permission result; while true, onResume skips
    // revalidation.
    private var isPlayVideoCalled = false
    // Once created by a permission check, it is reused; each check replaces its view.
    internal var liveTvPresenter: LiveTvPresenter? = null

    // When the stored flag requests revalidation and no first playback is pending, the screen is
    // blanked and video info is fetched again, so playback retries through onVideoInfo. The flag
    // is cleared only when there is current content; otherwise the player just resumes.
    private fun checkEntitlements() {
        if (SharedPreferencesUtils.getValidateAutoplayEntitlements() && !isPlayVideoCalled && menuOptions?.isAutoPlayVideoOption == true) {
            if (binding.playerView.isPlaying) pausePlayer()
            showScreenContent(false)
            currentContent?.let{
                displayLoading(true)
                presenter.getVideoInfo(it)
                SharedPreferencesUtils.setValidateAutoplayEntitlements(false)
            }
        } else {
            resumeVideo()
        }
    }

    // Reports the result only through onFinish; when currentContent is null, onFinish is never
    // called.
    private fun handleUserPermissionsToPlayVideo(onFinish: (Boolean) -> Unit) {
        currentContent?.let {
            (liveTvPresenter ?: LiveTvPresenter(null, CmsRepositoryImpl())).apply {
                view = object : LiveTvView{
                    override fun displayLoading(isLoading: Boolean) {
                        // Loading from the entitlement presenter is shown as player buffering, and
                        // its end as player ready.
                        if (isLoading) onBuffering() else onPlayerReady(true)
                    }
                    override fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?) {
                        // not implemented
                    }
                    override fun displayLoadMoreItems(liveTvGridAdapter: LiveTvGridAdapter?, epgResponse: EpgResponse?) {
                        // not implemented
                    }

                    override fun displayPlaylistPage(widget: BasicWidget?, playlist: Playlist?, nextPageUrl: String?) {
                        // not implemented
                    }

                    override fun displayNoContent() {
                        // not implemented
                    }

                    override fun displayContent(data: EpgResponse.Data?) {
                        // not implemented
                    }

                    override fun displayContent(epgData: EpgResponse.Data?, onNowData: EpgResponse.Data?) {
                        // not implemented
                    }

                    override fun showEntitlePopup(popupPlaybackType: PopupUtils.PopupPlaybackType?, contentToPlay: Contents?) {
                        // not implemented
                    }

                    override fun onVideoInfo(videoInfoResponse: VideoInfoResponse?, content: Contents?) {
                        // not implemented
                    }

                    // Entitlement, or free-to-play content, is required. With parental controls
                    // active and a setting id other than 0, the age rating must also pass or a PIN
                    // must be entered.
                    override fun onEntitlements(mIsEntitled: Boolean) {
                        // entitled when the user is entitled or the content is free to play
                        val isEntitled = mIsEntitled || currentContent?.isFreeToPlay == true
                        val content = currentContent
                        when {
                            content != null && isEntitled && presenter.hasParentalControlsActive() && presenter.userInfo.parentalControls.setting.id !=0 -> {
                                val setting = presenter.userInfo.parentalControls.setting
                                // the first age rating of the user's country decides the access
                                val isContentAccessible = content.ageRating.firstOrNull { rating -> rating.countryCode == setting.countryCode }?.let { rating -> rating.level <= setting.level } ?: false

                                // For example, a setting level of 12 blocks a country rating of
                                // 15; content with no rating for the setting's country is blocked
                                // too.
                                when {
                                    // Accessible content, or a PIN already entered for autoplay,
                                    // goes through onPinCheck(true, null) on this view, which
                                    // reports success.
                                    isContentAccessible || AppUtils.hasInsertedParentalPinForAutoPlay()-> {
                                        liveTvPresenter?.view?.onPinCheck(true, null)
                                    }
                                    else -> {
                                        if(popupWindow.isShowing) popupWindow.dismiss()
                                        if (isActivityAvailable()) {
                                            // Shown only while the activity is usable; otherwise
                                            // no popup appears and onFinish is not called.
                                            popupWindow = PopupUtils.displayInsertPinPopup(
                                                activity,
                                                this@AutoPlayFragment.loadString(presenter, R.string.insert_pin_key),
                                                this@AutoPlayFragment.loadString(presenter, R.string.pin_key),
                                                this@AutoPlayFragment.loadString(presenter, R.string.confirm),
                                                this@AutoPlayFragment.loadString(presenter, R.string.cancel),
                                                this@AutoPlayFragment.loadString(presenter, R.string.pin_length_wrong_key),
                                                object : PopupUtils.ParentalPinPopupCallbacks {
                                                    override fun onPinInserted(pin: String) {
                                                        isParentalPinDismiss = false
                                                        // The result arrives later through onPinCheck on
                                                        // this view.
                                                        liveTvPresenter?.checkParentalPin(pin)
                                                    }

                                                    override fun onPopupDismiss() {
                                                        isParentalPinDismiss = true
                                                        // Dismissing the popup denies playback.
                                                        onFinish(false)
                                                    }
                                                }, ParentalControlPopupAccessibilityIDs.createAccessibilityIDs(
                                                    PlaybackPinParentalControlAccessibilityIDs.createAccessibilityIDs(context)
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                            isEntitled -> {
                                liveTvPresenter?.view?.onPinCheck(true, null)
                            }
                            else -> {
                                // Not entitled and not free: playback is denied.
                                onFinish(false)
                            }
                        }
                    }

                    override fun onPinCheck(successful: Boolean, message: String?) {
                        // A failed check with a message shows it as a toast and resets the
                        // dismissal state.
                        if (!successful && !message.isNullOrEmpty()) {
                            context?.let {safeContext -> safeContext.showToast(message) }
                            isParentalPinDismiss = null
                        }

                        // Only a success that follows a typed PIN is remembered, so later autoplay
                        // skips the popup.
                        if (successful && isParentalPinDismiss == false) {
                            AppUtils.setHasInsertedParentalPinForAutoPlay(successful)
                        }
                        onFinish(successful)
                    }

                    override fun onError(error: Error?) {
                        onFinish(false)
                    }
                }
            }.also {
                // Stored before checkEntitlements so that liveTvPresenter?.view in the callbacks
                // above refers to this presenter and view.
                liveTvPresenter = it
                it.checkEntitlements(currentContent)
            }
        }
    }

    private fun pausePlayer() {
        // Only video screens pause; a bookmark for the current content is sent first.
        if (menuOptions?.isAutoPlayVideoOption == true) {
            (currentContent)?.let {
                currentContent -> (presenter).sendBookmark(currentContent.id, false)
            }
            binding.playerView.pause(false)
        }
    }

    // Scoped to the activity, so it is shared with other fragments of the same activity.
    private val cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel by activityViewModels()

    // This and the following ActivityCallbacks methods pass each call straight to the host
    // activity.
    override fun setToolbarTitle(title: String?, logoUrl: String?, showBottomNavigation: Boolean, showTitle: Boolean, screenTitleAccessibilityId: String?) {
        activityCallbacks.setToolbarTitle(title, logoUrl, showBottomNavigation, showTitle, screenTitleAccessibilityId)
    }

    override fun selectMenu(id: Int) {
        activityCallbacks.selectMenu(id)
    }

    override fun handleLogout() {
        activityCallbacks.handleLogout()
    }

    override fun hideKeyboard() {
        activityCallbacks.hideKeyboard()
    }

    override fun hideScreenTitle(hidden: Boolean) {
        activityCallbacks.hideScreenTitle(hidden)
    }

    override fun clickOnMenu(menuItemId: Int) {
        activityCallbacks.clickOnMenu(menuItemId)
    }

    override fun backToHome() {
        activityCallbacks.backToHome()
    }

    override fun clearBackStack() {
        activityCallbacks.clearBackStack()
    }

    override fun setIsLoading(loading: Boolean) {
        activityCallbacks.setIsLoading(loading)
    }

    override fun onSearchClicked() {
        activityCallbacks.onSearchClicked()
    }

    // Used as the toolbar title in the first layout callback.
    protected abstract val defaultToolbarTitle: String

    // The ad, option, stream-stop and end callbacks below have no effect on this screen.
    override fun onAdBreakStarted() {
        // not implemented
    }

    override fun onAdBreakEnded() {
        // not implemented

    }

    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>) {
        // not implemented
    }

    override fun updateOptions(subtitlesOptions: ArrayList<VideoSettings>?, audioOptions: ArrayList<VideoSettings>?, videoQualityOptions: ArrayList<VideoSettings>?) {
        // not implemented
    }

    override fun onServerStoppedStreamingError(message: String?) {
        // not implemented
    }

    override fun onVideoEnded() {
        // not implemented

    }

    // A null listener clears the click handler on the player controls. The cast image is loaded
    // only after the image view's size is known, sized to fit it, and a null URL becomes an empty
    // string.
    fun updateCastLayout(isCastReady: Boolean, text: String?, imageUrl: String?, clickListener: View.OnClickListener?) {
        binding.castRootLayout.visibility = if (isCastReady) View.VISIBLE else View.GONE
        binding.castLayout.castState.text = text
        binding.playerControls.setOnClickListener(clickListener)

        DimensionUtils.getViewDimensions(binding.castLayout.castImage) { deviceImageWidth, deviceImageHeight ->
            uk.brinerix.template.utils.ImageUtils.setCastImage(
                binding.castLayout.castImage,
                ImageUtils.ImageResizeProperties(
                    imageUrl.orEmpty(),
                    "fit",
                    deviceImageWidth,
                    deviceImageHeight
                )
            )
        }
    }
}
