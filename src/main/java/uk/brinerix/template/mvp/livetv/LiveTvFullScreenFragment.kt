/*
 * Shows live TV in landscape: a player on top and a horizontally scrolling channel strip with
 * now-and-next schedule details, inside the host activity's toolbar and app bar. The presenter
 * loads the programme guide into displayContent, which builds the strip and calls showInfo for the
 * selected channel. showInfo starts a chain that checks entitlements, then Wi-Fi-only mode, then
 * parental controls, then fetches video info; onVideoInfo finally plays the stream. onResume and
 * onPause change shared activity views (toolbar colours, margins, system UI flags), so each change
 * made on resume is undone on pause. A handler timer hides the overlay controls after a period
 * without touches or scrolling.
 */
package uk.brinerix.template.mvp.livetv

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.animation.AccelerateInterpolator
import android.widget.PopupWindow
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.parceler.Parcels
import se.melravel.tvepg.epgUtils.CompatibilityUtil
import uk.brinerix.analytics.models.AppIdentifiers
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.LiveTvFullScreenAdapter
import uk.brinerix.template.adapters.LiveTvGridAdapter
import uk.brinerix.template.analytics.FirebaseAnalyticsDataFactory
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.analytics.player.PlayerFirebaseAnalyticsData
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.FragmentLiveTvFullScreenBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.managers.BookmarksObserver
import uk.brinerix.template.models.appiumAccessibilityIDs.ParentalControlPopupAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlaybackPinParentalControlAccessibilityIDs
import uk.brinerix.template.models.dto.AgeRating
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.models.dto.Scheduling
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.liveplayer.players.showStreamError
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesFragment
import uk.brinerix.template.widgets.utils.DimensionUtils
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel

/**
 * Acts as the view for LiveTvPresenter, as the player's callback target, as the channel adapter's
 * click listener, as the parental-PIN popup callback and as the touch and click listener of the
 * player and toolbar.
 */
class LiveTvFullScreenFragment : AppVideoFeaturesFragment(), PlayerFirebaseAnalyticsDataView,
        LiveTvView, Bookmarkable, View.OnClickListener, PopupUtils.ParentalPinPopupCallbacks, LiveTvFullScreenAdapter.OnHomeCMenuItemClickListener, View.OnTouchListener {

    /**
     * Ad callbacks from the player are accepted but take no action here.
     */
    override fun onAdBreakEnded() {}
    override fun onAdBreakStarted() {}
    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>) {}

    private var adapter: LiveTvFullScreenAdapter? = null
    /**
     * System UI flags captured in onCreateView and written back in onPause; set to -1 when the
     * activity has no window.
     */
    private var previousUiVisibility: Int = 0
    /**
     * App bar elevation captured before onResume lowers it to 0.1, so onPause can put it back.
     */
    private var previousElevation: Float = 0f
    /**
     * Width of one channel item, used as a fallback middle point (itemWidth / 2 - 1) when the
     * selected child's left edge cannot be read.
     */
    private var itemWidth: Int = 0
    /**
     * Half the screen width; onChannelItemClicked scrolls the strip so the tapped item's middle
     * point lines up with it.
     */
    private var middleScreen: Int = 0
    /**
     * Index into contentsList of the channel whose schedule is shown, as opposed to
     * selectedPosition, which is an adapter position in the repeating strip.
     */
    private var selectedChannelPosition: Int = 0
    /**
     * Adapter position of the last tapped item; -1 means nothing has been tapped, so the strip
     * starts near its middle.
     */
    private var selectedPosition: Int = -1
    /**
     * Channel that showInfo last selected; onVideoInfo plays a response only if its content has
     * this channel's id, and handleParental reads its age ratings.
     */
    private var currentChannel: Contents? = null
    private var cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel? = null
    /**
     * Content passed to the last onVideoInfo call; the analytics data and the cast background
     * image read it.
     */
    internal var currentContent: Contents? = null
    private var binding: FragmentLiveTvFullScreenBinding? = null
    override var observer: BookmarksObserver? = null

    /**
     * The lambda reads currentContent at each call, so analytics see whatever content is current
     * rather than the value at creation time.
     */
    override val playerFirebaseAnalyticsData: PlayerFirebaseAnalyticsData by lazy {
        FirebaseAnalyticsDataFactory.createPlayerFirebaseAnalyticsData(FirebaseAnalyticsDataFactory.PlayerType.LIVE, { currentContent }, playerView)
    }

    private val presenter by lazy {
        LiveTvPresenter(this, CmsRepositoryImpl())
    }

    /**
     * Kept so a new message can cancel the one still showing instead of queuing behind it.
     */
    private var toast: Toast? = null
    private var menuOption: Options? = null
    private var data: EpgResponse.Data? = null
    /**
     * Holds the PIN popup returned by displayPinPopup; onPinCheck and displayPinPopup dismiss it
     * only while it is showing.
     */
    private var popupWindow: PopupWindow? = PopupWindow()
    private val playerView: MultiPlayerView? get() = binding?.playerSnippet?.playerView

    companion object {
        const val ARG_OPTION = "ARG_OPTION"
        private const val ONE_SECOND = 1000L

        /**
         * Wraps the option with Parceler; onCreateView unwraps it from ARG_OPTION, and without it
         * menuOption stays null and selectMenu receives -1.
         */
        fun newInstance(option: Options): LiveTvFullScreenFragment {
            val liveTvFullscreenFragment = LiveTvFullScreenFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_OPTION, Parcels.wrap(option))
            liveTvFullscreenFragment.arguments = bundle
            return liveTvFullscreenFragment
        }
    }


    /**
     * Forces sensor landscape for the whole activity; onDestroy switches back to portrait on
     * devices that are not tablets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            cdrAnalyticsViewModel = ViewModelProvider(it).get(CrossDeviceResumeAnalyticsViewModel::class.java)
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        setHasOptionsMenu(true)
    }

    /**
     * Sets up state that later callbacks depend on: saved UI flags and elevation, item width,
     * screen middle, controls timeout and the menu option, then starts the content load and
     * player.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding: FragmentLiveTvFullScreenBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_live_tv_full_screen, container, false)
        this.binding = binding
        previousUiVisibility = activity?.window?.decorView?.systemUiVisibility ?: -1
        previousElevation = appBarLayout?.elevation ?: previousElevation
        itemWidth = (resources.getDimension(R.dimen.list_item_home_c_menu_width).toInt())
        val manager = activity?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // With touch exploration on, controls stay visible for 60 000 ms instead of 3 000 ms.
        controlsTimeout = if (manager?.isTouchExplorationEnabled == true) {
            ONE_SECOND * 60
        } else {
            ONE_SECOND * 3
        }
        // The screen dimensions come through a callback; middleScreen stays 0 until it runs.
        DimensionUtils.getScreenDimensions { width, _ -> middleScreen = width / 2 }
        menuOption = arguments?.getParcelable<Parcelable>(ARG_OPTION)?.let { Parcels.unwrap(it) }
        // The guide arrives later through displayContent, so data stays null until then and
        // showInfo returns early.
        presenter.loadLiveTvContent()
        binding.presenter = presenter as BasePresenter
        binding.fullscreen = presenter.loadString(getString(R.string.fullscreen_bt))
        playerView?.setOnTouchListener(this)
        playerView?.setOnClickListener(this)
        // Removing before adding keeps a second onCreateView from registering the same scroll
        // listener twice.
        binding.channelsRv.removeOnScrollListener(myScrollListener)
        binding.channelsRv.addOnScrollListener(myScrollListener)
        binding.backBt.setOnClickListener(this)
        initPlayer()
        // The observer is bound to this fragment's lifecycle; onVideoInfo later gives it the
        // channel id and player.
        observer = BookmarksObserver(lifecycle, presenter as BasePresenter, true, false)
        return binding.root
    }

    /**
     * Hides the search item while this screen is shown; the content description is set only on API
     * 26 and later.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.findItem(R.id.search)?.let {
            it.isVisible = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                it.contentDescription = getString(R.string.appium_all_views_search_icon)
            }
        }
    }

    /**
     * Any menu item, including the home/up button, goes back; the method always returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        activity?.onBackPressed()
        return false
    }

    /**
     * Releases the presenter and player after super, then switches to portrait unless the device
     * is a tablet.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
        playerView?.destroy(false)
        if (!CompatibilityUtil.isTablet(activity)) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    /**
     * Undoes onResume: removes the negative top margin, restores elevation and opaque colours, and
     * either hides the home button (menu orientation "home_c") or shows the action bar again.
     */
    override fun onPause() {
        super.onPause()
        cancelControlsTimer()
        appBarLayout?.apply {
            val toolbar = toolbar
            if (toolbar != null) {
                containerContainerRl?.let {
                    val params = it.layoutParams as? CoordinatorLayout.LayoutParams
                    params?.setMargins(0, 0, 0, 0)
                }
                appBarLayout?.elevation = previousElevation
                toolbar.setBackgroundColor(ContextCompat.getColor(appContext, R.color.color_no_11))
                appBarLayout?.setBackgroundColor(ContextCompat.getColor(appContext, R.color.color_no_11))
                appCompatActivity?.supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(appContext, R.color.color_no_11)))
                if (presenter.appSettings?.menuOrientation.equals("home_c", true)) {
                    appCompatActivity?.supportActionBar?.setDisplayShowHomeEnabled(false)
                    appCompatActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
                } else {
                    appCompatActivity?.supportActionBar?.show()
                }
            }
        }
        // The player is paused and destroyed on every pause; onResume calls initPlayer and resume
        // to build it again.
        playerView?.pause(false)
        playerView?.destroy(false)
        // Puts back the system UI flags saved in onCreateView, leaving immersive mode.
        activity?.window?.decorView?.systemUiVisibility = previousUiVisibility
    }

    /**
     * Enters sticky immersive full screen with status and navigation bars hidden; also called
     * after the player becomes ready and after the PIN popup opens, because those can bring the
     * bars back.
     */
    fun goFullScreen() {
        activity?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
    }

    /**
     * Makes the toolbar transparent and pulls the container up under it, goes full screen and,
     * when the guide is already loaded, restores the strip position and selected channel before
     * restarting the player.
     */
    override fun onResume() {
        super.onResume()
        appBarLayout?.apply {
            val toolbar = toolbar
            if (toolbar != null) {
                appBarLayout?.elevation = 0.1f
                containerContainerRl?.let {
                    val params = it.layoutParams as? CoordinatorLayout.LayoutParams
                    // A negative top margin equal to the toolbar height, for example -168 px for a
                    // 168 px toolbar, places content behind the transparent toolbar.
                    params?.setMargins(0, toolbar.height * -1, 0, 0)
                }
                toolbar.setBackgroundColor(ContextCompat.getColor(appContext, R.color.transparent))
                appBarLayout?.setBackgroundColor(ContextCompat.getColor(appContext, R.color.transparent))
                appCompatActivity?.supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(appContext, R.color.transparent)))
                toolbar.setOnClickListener(this@LiveTvFullScreenFragment)
                activityCallbacks?.setToolbarTitle(null, null, false, false, getString(R.string.appium_live_tv_d_page_title))
            }
        }

        goFullScreen()
        // The strip starts invisible and fades in over 2000 ms once the selected child is found or
        // the posted block finishes.
        binding?.containerRl?.alpha = 0f
        val list = contentsList ?: emptyList()
        if (data != null) {
            val content = adapter?.let { list.getOrNull(it.selectedPosition) }
            // A remembered tap position wins; otherwise the start is near the middle of the
            // repeating list.
            val position = if (selectedPosition > -1) {
                selectedPosition
            } else {
                // Start near the middle of the endlessly repeating channel list
                val halfDoneList = if (list.isEmpty()) 0 else Integer.MAX_VALUE / 2 / list.size * list.size
                halfDoneList + list.size
            }
            binding?.channelsRv?.scrollToPosition(position)
            // Posted so the children exist after scrollToPosition; the loop finds the child marked
            // selected and re-centres it through onChannelItemClicked.
            binding?.channelsRv?.post {
                for (i in 0 until (binding?.channelsRv?.childCount ?: -1)) {

                    if (binding?.channelsRv?.getChildAt(i)?.isSelected == true) {
                        onChannelItemClicked(content, getChannelPosition(content), binding?.channelsRv?.getChildAt(i)?.left
                                ?: (itemWidth / 2 - 1), selectedPosition)
                        binding?.containerRl?.animate()?.alpha(1f)?.setDuration(2000)?.start()
                        break
                    }
                }
                binding?.containerRl?.animate()?.alpha(1f)?.setDuration(2000)?.start()
            }
        }
        activityCallbacks?.selectMenu(menuOption?.id ?: -1)
        restartControlsTimer()
        initPlayer()
        playerView?.resume()
    }

    /**
     * Returns the first index whose id equals the channel's id, or 0 when none matches.
     */
    private fun getChannelPosition(channel: Contents?): Int {
        val channelsList = contentsList ?: emptyList()
        channelsList.forEachIndexed { index, contents ->
            if (channel?.id == contents.id) {
                return index
            }
        }
        return 0
    }

    override fun displayLoading(isLoading: Boolean) {
        activityCallbacks?.setIsLoading(isLoading)
    }

    /**
     * When there is a connection the error's own description is shown, otherwise the no-internet
     * text.
     */
    override fun onError(error: Error?) {
        displayLoading(false)
        showToastMessage(
                if (AppUtils.hasInternet()) error.getDescriptionOrDefault()
                else presenter.loadString(resources.getString(R.string.no_internet))
        )
    }

    override fun displayNoContent() {
    }

    /**
     * Called by the presenter with the guide: stores it, attaches a horizontal adapter over
     * contentsList, scrolls to the start position, centres the selected child and shows the
     * schedule for selectedChannelPosition.
     */
    override fun displayContent(epgData: EpgResponse.Data?, onNowData: EpgResponse.Data?) {
        data = epgData
        binding?.containerRl?.animate()?.alpha(1f)?.setDuration(1000)?.start()
        binding?.channelsRv?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        adapter = LiveTvFullScreenAdapter(contentsList ?: emptyList(), this)
        binding?.channelsRv?.adapter = adapter
        // Content at the adapter's selected position, or null if that position is outside the
        // list.
        val content = adapter?.let { contentsList?.getOrNull(it.selectedPosition) }
        val channelsList = contentsList
        // -1 when there is no list; the formula below then gives 1073741823 / -1 * -1 - 1 =
        // 1073741822, and with 10 channels it gives 1073741830.
        val halfDoneChannels = channelsList?.size ?: -1
        val position = if (selectedPosition > -1) {
            selectedPosition
        } else {
            // Start near the middle of the endlessly repeating channel list
            val halfDoneList = if (halfDoneChannels == 0) 0 else Integer.MAX_VALUE / 2 / halfDoneChannels * halfDoneChannels
            halfDoneList + halfDoneChannels
        }
        binding?.channelsRv?.scrollToPosition(position)
        binding?.channelsRv?.post {
            for (i in 0 until (binding?.channelsRv?.childCount ?: -1)) {
                if (binding?.channelsRv?.getChildAt(i)?.isSelected == true) {
                    onChannelItemClicked(content, getChannelPosition(content), binding?.channelsRv?.getChildAt(i)?.left
                            ?: (itemWidth / 2 - 1), selectedPosition)
                    binding?.containerRl?.animate()?.alpha(1f)?.setDuration(2000)?.start()
                    // Passing true hides the overlay controls once the selected child is found, so
                    // the video starts uncovered.
                    toggleUiVisibility(true)
                    break
                }
            }
            binding?.containerRl?.animate()?.alpha(1f)?.setDuration(2000)?.start()
        }
        // Starts the play chain for the current channel even before the posted block runs.
        showInfo(selectedChannelPosition)
    }

    override fun displayContent(data: EpgResponse.Data?) {
        displayContent(data, null)
    }

    /**
     * Does nothing until the binding has a player view; then passes the forensic watermark value
     * to the analytics view model and builds the player.
     */
    private fun initPlayer() {
        if (playerView != null) {
            cdrAnalyticsViewModel?.forensicWMT = presenter.getForensicWMT()
            playerView?.createPlayerView(this, this, this.playerFirebaseAnalyticsData)
            showInfo(selectedChannelPosition)
        }
    }

    /**
     * Channels are the contents of the playlist in the first content item of the first block; any
     * missing level gives null.
     */
    private val contentsList: List<Contents>? get() =  data?.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist?.contents

    /**
     * Shows now-and-next for the channel at the given index, then decides whether to start
     * playback; returns at once while the guide has not loaded.
     */
    private fun showInfo(channelPosition: Int) {
        if (data == null) return
        val channel = contentsList?.getOrNull(channelPosition)
        currentChannel = channel
        selectedChannelPosition = channelPosition

        // Index 0 is treated as the current programme and index 1 as the next; a missing entry
        // becomes an empty Scheduling whose name is set to the no-schedule text.
        val schedules = LiveTvUtils.getCurrentAndNextSchedule(channel?.scheduling ?: emptyList())
        val now: Scheduling = schedules.getOrElse(0) { Scheduling() }
        val next: Scheduling = schedules.getOrElse(1) { Scheduling() }

        if (now.name == null) {
            now.name = presenter.loadString(getString(R.string.no_schedule_text))
        }
        if (next.name == null) {
            next.name = presenter.loadString(getString(R.string.no_schedule_text))
        }

        binding?.let {
            it.scheduleNow = now
            it.timeInfoNow = LiveTvUtils.getTimeInfo(now)
            it.progress = LiveTvUtils.getProgress(now)
            it.scheduleNext = next
            it.timeInfoNext = LiveTvUtils.getTimeInfo(next)
        }

        // Only a channel with a stream of type "live" that has an id is played; the player is
        // hidden first so the previous channel does not keep showing while checks run.
        if (playerView != null && !channel?.streams.isNullOrEmpty() && channel?.getStreamFromType("live")?.id != null) {
            playerView?.pause()
            playerView?.visibility = View.GONE

            if (!AppUtils.hasInternet()) {
                showToastMessage(presenter.loadString(getString(R.string.no_internet)))
                return
            }
            // Without the login requirement entitlements are checked at once; with it, only a
            // logged-in user gets there, and everyone else gets the login toast.
            if (!LocalConfigUtils.requiresAuthToPlayFullVideo()) {
                presenter.checkEntitlements(channel)
                return
            }
            if (LocalConfigUtils.requiresAuthToPlayFullVideo() && presenter.isUserLoggedIn()) {
                presenter.checkEntitlements(channel)
                return
            }
            showToastMessage(presenter.loadString(getString(R.string.login_required_playback_key)))
            return
        }

        // A channel without a playable live stream still shows the login message when login is
        // required and the user is logged out.
        if (LocalConfigUtils.requiresAuthToPlayFullVideo() && !presenter.isUserLoggedIn()) {
            showToastMessage(presenter.loadString(getString(R.string.login_required_playback_key)))
        }
    }

    /**
     * Cancelling the previous toast makes quick channel changes show only the latest message.
     */
    private fun showToastMessage(message: String?) {
        if (toast != null) {
            toast?.cancel()
        }
        toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
        toast?.show()
    }

    private val activityCallbacks: ActivityCallbacks? get() = activity as? ActivityCallbacks

    /**
     * Plays only when the response's content has the id of currentChannel, so a late response for
     * a channel the user already left is not played; a null response hides the player.
     */
    override fun onVideoInfo(videoInfoResponse: VideoInfoResponse?, content: Contents?) {
        currentContent = content
        if (content != null &&
                currentChannel != null &&
                currentChannel!!.id == content.id) {
            if (videoInfoResponse == null && playerView != null) {
                playerView?.pause()
                playerView?.visibility = View.GONE
            } else if (playerView != null) {
                // The bookmarks observer is given the channel id (-1 when missing) before playback
                // starts.
                observer?.changeAssetId((currentChannel?.id ?: -1).toLong(), playerView)
                playerView?.playVideo(playVideoParams = videoInfoResponse?.data?.stream?.createPlayVideoParams(0, currentContent))
                playerView?.resume()
                playerView?.visibility = View.VISIBLE
            }
        }
    }

    override fun onPlayerInitialized() {
        cdrAnalyticsViewModel?.sendAnalytics(AppIdentifiers(AppIdentifiers.Source.LIVE_TV_PREVIEW, "com.example.tvapp"))
    }

    /**
     * Clears the loading indicator and goes back to immersive mode once the player can play.
     */
    override fun onPlayerReady(playOnReady: Boolean) {
        activityCallbacks?.setIsLoading(false)
        goFullScreen()
    }

    override fun onBuffering() {
        activityCallbacks?.setIsLoading(true)
    }

    /**
     * Any player error code leads to the same stream error message.
     */
    override fun onPlayerError(errorCode: String?) {
        displayLoading(false)
        showStreamError(activity, presenter as BasePresenter)
    }

    override fun onServerStoppedStreamingError(message: String?) {
    }

    override fun onVideoEnded() {}
    override fun updateOptions(subtitlesOptions: ArrayList<VideoSettings>?, audioOptions: ArrayList<VideoSettings>?, videoOptions: ArrayList<VideoSettings>?) {}
    override fun showEntitlePopup(type: PopupUtils.PopupPlaybackType?, contentToPlay: Contents?) {}

    override fun displayLoadMoreItems(liveTvGridAdapter: LiveTvGridAdapter?, epgResponse: EpgResponse?) {}
    /**
     * Appends the page and rebuilds the widget; only a GridCarousel receives the next-page URL.
     */
    override fun displayPlaylistPage(widget: BasicWidget?, playlist: Playlist?, nextPageUrl: String?) {
        widget?.addItems(playlist?.contents)
        widget?.build()
        if (widget == null || widget is GridCarousel) {
            (widget as? GridCarousel)?.setNextPageUrl(nextPageUrl)
        }
    }

    override fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?) {
        widget?.addItems(ArrayList())
        widget?.build()
        if (widget == null || widget is GridCarousel) {
            (widget as? GridCarousel)?.setNextPageUrl(null)
        }
    }

    /**
     * Second step of the play chain: a user who is not entitled gets a toast; in Wi-Fi-only mode
     * without Wi-Fi a dialog asks first, and its continue button proceeds to handleParental.
     */
    override fun onEntitlements(isEntitled: Boolean) {
        displayLoading(false)
        if (!isEntitled) {
            showToastMessage(presenter.loadString(getString(R.string.not_entitled)))
            return
        }
        if (SharedPreferencesUtils.isWifiOnly() && !AppUtils.isConnectedToWifi()) {
            PopupUtils.displayAlertDialog(activity, presenter.loadString(resources.getString(R.string.wifi_only_key)),
                    presenter.loadString(resources.getString(R.string.wifi_only_error)), presenter.loadString(resources.getString(R.string.continue_watching)),
                    presenter.loadString(resources.getString(R.string.back)), { _ -> handleParental() }, null, true)
        } else handleParental()
    }

    /**
     * Asks for a PIN only when parental controls are active, the setting id is not 0, the channel
     * exceeds the limit and no PIN has been entered yet; in every other case it goes straight to
     * onPinCheck(true, null).
     */
    private fun handleParental() {
        if (presenter.hasParentalControlsActive()
                && presenter.userInfo.parentalControls.setting.id != 0) {
            val setting = presenter.userInfo.parentalControls.setting
            val matchingRating = (currentChannel?.ageRating ?: emptyList<AgeRating>())
                    .firstOrNull { ageRating -> ageRating.countryCode == setting.countryCode }
            // A channel with no rating for the setting's country counts as restricted; with
            // setting level 12, a rating of level 15 needs a PIN and a rating of level 12 does
            // not.
            val hasAgeLimit = matchingRating == null || matchingRating.level > setting.level
            if (hasAgeLimit && !AppUtils.hasInsertedParentalPin()) {
                displayPinPopup()
                return
            }
        }
        onPinCheck(true, null)
    }

    /**
     * On success closes the popup and fetches video info for currentChannel, which leads to
     * onVideoInfo; on failure shows the message and opens the popup again.
     */
    override fun onPinCheck(successful: Boolean, message: String?) {
        displayLoading(false)
        if (successful) {
            if (popupWindow != null && popupWindow!!.isShowing) {
                popupWindow?.dismiss()
            }
            presenter.getVideoInfoAndResumeFromLastPlayedPosition(currentChannel)
            Log.d(javaClass.simpleName, " Current playing channel position : $currentChannel")

        } else {
            onError(Error(message))
            displayPinPopup()
        }
    }


    /**
     * Only one PIN popup exists at a time: a showing one is dismissed before the new one replaces
     * the field.
     */
    private fun displayPinPopup() {
        if (popupWindow != null && popupWindow!!.isShowing) popupWindow?.dismiss()
        popupWindow = PopupUtils.displayInsertPinPopup(activity, presenter.loadString(getString(R.string.insert_pin_key)),
                presenter.loadString(getString(R.string.pin_key)), presenter.loadString(getString(R.string.confirm)),
                presenter.loadString(getString(R.string.cancel)), presenter.loadString(getString(R.string.pin_length_wrong_key)),
                this, ParentalControlPopupAccessibilityIDs.createAccessibilityIDs(PlaybackPinParentalControlAccessibilityIDs.createAccessibilityIDs(context)))
        goFullScreen()
    }

    /**
     * The back button goes back; a tap on the toolbar restarts the hide timer and hides the
     * controls if visible or shows them if hidden.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.back_bt -> activity?.onBackPressed()
            R.id.toolbar -> {
                restartControlsTimer()
                showHideControllers(binding?.containerRl?.visibility == View.VISIBLE)
            }
        }
    }

    override fun onPinInserted(pin: String) {
        presenter.checkParentalPin(pin)
    }

    /**
     * Cancelling the PIN popup shows and resumes the player again and returns the adapter to its
     * previous position.
     */
    override fun onPopupDismiss() {
        restorePlayBack()
        adapter?.restorePreviousPosition()
    }

    /**
     * Records both positions, shows that channel's info (which may start playback), then scrolls
     * the strip by the middle point's offset from the screen middle.
     */
    override fun onChannelItemClicked(content: Contents?, position: Int, middlePoint: Int, largePosition: Int) {
        selectedPosition = largePosition
        selectedChannelPosition = position
        showInfo(position)
        var difference = 0
        // With middleScreen 540, a middle point of 700 scrolls by 160 and 400 scrolls by -140;
        // equal values leave 0.
        when {
            middlePoint > middleScreen -> difference = middlePoint - middleScreen
            middlePoint < middleScreen -> difference = -(middleScreen - middlePoint)
        }

        binding?.channelsRv?.smoothScrollBy(difference, 0, AccelerateInterpolator())
    }

    private fun restorePlayBack() {
        playerView?.visibility = View.VISIBLE
        playerView?.resume()
    }

    /**
     * Replaced in onCreateView with 60 000 or 3 000 ms depending on touch exploration.
     */
    private var controlsTimeout = ONE_SECOND * 3

    /**
     * Scrolling the strip counts as activity, so the controls stay up while the user browses.
     */
    private val myScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            restartControlsTimer()
        }
    }

    /**
     * Pressing down stops the hide timer; lifting up clicks the player, restarts the timer and
     * toggles the controls.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            cancelControlsTimer()
        }
        if (event.action == MotionEvent.ACTION_UP) {
            playerView?.performClick()
            restartControlsTimer()
            val show = binding?.containerRl?.visibility == View.VISIBLE
            showHideControllers(show)
        }
        // Returning true consumes every touch event, which is why performClick is called by hand
        // on ACTION_UP.
        return true
    }

    /**
     * The runnable hides the controls only if they are still visible when the delay ends;
     * restartControlsTimer always cancels before posting, so only one is pending.
     */
    private val controlsHandler = Handler()
    private val hideControlsRunnable = Runnable { if (binding?.containerRl?.visibility == View.VISIBLE) showHideControllers(true) }

    private fun restartControlsTimer() {
        cancelControlsTimer()
        controlsHandler.postDelayed(hideControlsRunnable, controlsTimeout)
    }

    private fun cancelControlsTimer() {
        controlsHandler.removeCallbacks(hideControlsRunnable)
    }

    /**
     * These views belong to the host activity, are looked up on each access and are null when the
     * fragment is not attached.
     */
    private val appBarLayout: View? get() = activity?.findViewById<View>(R.id.app_bar_layout)
    private val toolbar: View? get() = activity?.findViewById<View>(R.id.toolbar)
    private val containerContainerRl: View? get() = activity?.findViewById<View>(R.id.container_container_rl)
    private val topBar: View? get() = activity?.findViewById<View>(R.id.top_bar)
    private val appCompatActivity get() = activity as? AppCompatActivity
    private val appContext: Context get() = App.instance.context

    private fun showHideControllers(hide: Boolean) {
        toggleUiVisibility(hide)
    }

    /**
     * true hides the overlay, action bar and top bar and removes the top margin; false shows them,
     * sets the top margin to the toolbar height (1 if no toolbar) and for "home_c" shows the home
     * button, using the close icon when configured.
     */
    private fun toggleUiVisibility(hide: Boolean) {
        val actionBar = appCompatActivity?.supportActionBar
        if (hide) {
            binding?.containerRl?.visibility = View.GONE
            appCompatActivity?.supportActionBar?.hide()

            val params = containerContainerRl?.layoutParams as? CoordinatorLayout.LayoutParams
            params?.setMargins(0, 0, 0, 0)

            topBar?.visibility = View.GONE
            if (actionBar != null) {
                if (presenter.appSettings?.menuOrientation.equals("home_c", true)) {
                    actionBar.setDisplayShowHomeEnabled(false)
                    actionBar.setDisplayHomeAsUpEnabled(false)
                }
            }
        } else {
            binding?.containerRl?.visibility = View.VISIBLE
            actionBar?.show()

            val params = containerContainerRl?.layoutParams as? CoordinatorLayout.LayoutParams
            params?.setMargins(0, toolbar?.height ?: 1, 0, 0)
            topBar?.visibility = View.VISIBLE
            if (actionBar != null) {
                if (presenter.appSettings?.menuOrientation.equals("home_c", true)) {
                    actionBar.setDisplayShowHomeEnabled(true)
                    actionBar.setDisplayHomeAsUpEnabled(true)
                    if (LocalConfigUtils.useXAsBack()) {
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_close)
                    }
                }
            }
        }
    }

    /**
     * While casting, the background image is shown instead of local video.
     */
    override fun onCastSessionStarted() {
        binding?.playerSnippet?.backgroundImage?.visibility = View.VISIBLE
    }

    override fun onCastStreamLoading() {
        onBuffering()
    }

    override fun onCastSessionEnded() {
        binding?.playerSnippet?.backgroundImage?.visibility = View.GONE
    }

    /**
     * Once the cast stream loads, clears loading, shows the content image, opens the expanded cast
     * controller and leaves this screen with a back press.
     */
    override fun onCastStreamLoaded() {
        onPlayerReady(true)
        ImageUtils.setImage(binding?.playerSnippet?.backgroundImage, currentContent?.image?.imageUrl)
        showExpandedController()
        activity?.onBackPressed()
    }

}
