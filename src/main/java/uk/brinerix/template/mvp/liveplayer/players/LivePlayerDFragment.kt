/*
 * A full-screen live TV player that shows a vertically snapping list of channels beside a snapping
 * list of the selected channel's schedule. onCreateView builds the presenter and asks it for the
 * programme guide, which arrives in displayContent; that call fills both lists and selects the
 * channel whose id came in the arguments. Choosing a channel follows a fixed chain of calls:
 * onItemClicked, then checkEntitlements, then onEntitlements, then an optional Wi-Fi dialog, then
 * handleParental and onPinCheck, then getVideoInfo, and finally onVideoInfo, which starts the
 * stream and refreshes the info panel. The steps share channelId, currentChannel,
 * selectedChannelPosition and epgData, so channelId must be set before an entitlement check. Any
 * touch or scroll restarts a timer that hides the controls, and programme reminders are scheduled
 * with AlarmManager once Picasso finishes an image request.
 */
package uk.brinerix.template.mvp.liveplayer.players

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.parceler.Parcels
import se.melravel.tvepg.app.EPGManager
import uk.brinerix.analytics.models.AppIdentifiers
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.template.App
import uk.brinerix.template.BR
import uk.brinerix.template.BuildConfig
import uk.brinerix.template.R
import uk.brinerix.template.adapters.LiveTvDChannelAdapter
import uk.brinerix.template.adapters.LiveTvDProgramAdapter
import uk.brinerix.template.adapters.LiveTvFullScreenAdapter
import uk.brinerix.template.adapters.LiveTvGridAdapter
import uk.brinerix.template.analytics.FirebaseAnalyticsDataFactory
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.analytics.player.PlayerFirebaseAnalyticsData
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.callbacks.LoadingCallback
import uk.brinerix.template.databinding.FragmentLivePlayerDBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.managers.BookmarksObserver
import uk.brinerix.template.models.appiumAccessibilityIDs.ParentalControlPopupAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlaybackPinParentalControlAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerLiveAccessibilityIDs
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.models.dto.Scheduling
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.epg.NotificationsAlarmReceiver
import uk.brinerix.template.mvp.liveplayer.LivePlayerActivity
import uk.brinerix.template.mvp.liveplayer.LivePlayerPresenter
import uk.brinerix.template.mvp.liveplayer.dialog.LiveChannelListDialogFragment
import uk.brinerix.template.mvp.liveplayer.dialog.LiveChannelListViewModel
import uk.brinerix.template.mvp.livetv.LiveTvUtils
import uk.brinerix.template.mvp.livetv.LiveTvView
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.player.MarkedSeekBar
import uk.brinerix.template.mvp.register.SelectSubscriptionPlansActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesFragment
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel
import java.util.Collections

/**
 * The class is the presenter's view, the listener for its own channel and programme adapters, the
 * player's touch and click target, the PIN popup's callback and the channel-list dialog's item
 * listener. Because of this, most callbacks change the same few state fields declared below.
 */
class LivePlayerDFragment : AppVideoFeaturesFragment(), PlayerFirebaseAnalyticsDataView,
        LivePlayerView, LiveTvView, Bookmarkable,
        View.OnClickListener,
        PopupUtils.ParentalPinPopupCallbacks,
        LiveTvFullScreenAdapter.OnHomeCMenuItemClickListener,
        View.OnTouchListener,
        LiveTvDChannelAdapter.OnLiveDChannelItemClickListener,
        LiveTvDProgramAdapter.OnLiveDProgramItemClickListener,
        OnItemClickedListener,
        OnLoadMoreListener {

    /**
     * Starts at -2, which is also the default when ARG_CHANNEL is missing, and falls back to -1
     * elsewhere when no id is known. onEntitlements and onPinCheck look up the channel to play by
     * this id.
     */
    private var channelId: Int = -2
    /**
     * The channel whose stream is playing, set in onVideoInfo. onResume clears it after
     * re-checking entitlements, so the next onVideoInfo counts as a new channel and playback
     * starts again.
     */
    private var currentChannel: Contents? = null
    /**
     * The second guide data set passed to displayContent. The channel-list dialog is fed from it,
     * and the button that opens the dialog does nothing while it is null.
     */
    private var onNowData: EpgResponse.Data? = null
    private var menuOption: Options? = null
    /**
     * An index into channelAdapter.items that changes only when showInfo runs with updateChannels
     * set. toggleUiVisibility, onProgramItemClicked and onDestroy read it to find the committed
     * channel.
     */
    private var selectedChannelPosition: Int = 0
    /**
     * Captured in onCreateView before any immersive flags are applied, and restored in onPause
     * together with previousElevation.
     */
    private var previousUiVisibility = 0
    private var previousElevation = 0f
    private var toast: Toast? = null
    private var activityCallbacks: ActivityCallbacks? = null
    /**
     * Used only as the fallback middle point in onResume.
     */
    private var itemWidth: Int = 0
    /**
     * Drives the once-a-second updateUI loop that runs from onCreateView until onDestroy.
     */
    private var uiHandler: Handler? = null
    /**
     * The full guide. Every channel lookup reads the contents of blocks[0].content[0].playlist.
     */
    private var epgData: EpgResponse.Data? = null
    private var accessibilityIDs: PlayerLiveAccessibilityIDs? = null
    override var observer: BookmarksObserver? = null
    private var playerView: MultiPlayerView? = null
    private var currentContent: Contents? = null

    /**
     * The last snapped channel index, -1 before any scroll. Channel up and down step from it, and
     * the hide path of toggleUiVisibility resets it to selectedChannelPosition.
     */
    private var previousChannelSnapPosition = -1

    /**
     * Finds the child that the snap helper would settle on and acts only when it is exactly one
     * row away from the last recorded snap. For example, a previous snap of 4 and a new snap of 5
     * update the info panel. A jump to 7 is ignored and leaves the previous snap at 4.
     */
    private val channelsScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager
            val childView = channelsSnapHelper.findSnapView(layoutManager)
            // When no snap view is found, the snap position is taken as 0.
            val snapPosition = childView?.let { layoutManager?.getPosition(it) } ?: 0
            if (previousChannelSnapPosition == snapPosition + 1
                || previousChannelSnapPosition == snapPosition - 1) {
                updateChannelItem(snapPosition)
                // Refreshes the programme list for the browsed channel but passes updateChannels
                // as false, so channelId and selectedChannelPosition still point at the committed
                // channel.
                showInfo(true, false, snapPosition, channelAdapter?.items?.get(snapPosition))
                previousChannelSnapPosition = snapPosition
            }
            // Every scroll event keeps the controls on screen for another full timeout.
            restartControlsTimer()
        }
    }

    private val programsScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            restartControlsTimer()
        }
    }
    private var binding: FragmentLivePlayerDBinding? = null
    private var channelAdapter: LiveTvDChannelAdapter? = null
    private var programAdapter: LiveTvDProgramAdapter? = null
    private var cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel? = null
    internal var presenter: LivePlayerPresenter? = null
    /**
     * Scoped to this fragment. onClick fills in its content, data and listener just before
     * LiveChannelListDialogFragment is shown as a child fragment.
     */
    private val liveChannelListViewModel by viewModels<LiveChannelListViewModel>()
    /**
     * Holds the current PIN popup. displayPinPopup replaces it and a successful onPinCheck
     * dismisses it.
     */
    private var popupWindow: PopupWindow? = PopupWindow()
    /**
     * The backing list handed to programAdapter. displayContent clears and refills it with the
     * schedule of the channel from the arguments.
     */
    private val programsList = ArrayList<Scheduling>()
    private val selectedPosition = -1

    /**
     * Posts both the auto-hide runnable and the delayed landscape request. onPause removes only
     * the landscape one.
     */
    private val controlsHandler = Handler()
    /**
     * Hides only while the top bar is visible, so a timer that fires after the user has already
     * hidden the controls changes nothing.
     */
    private val hideControlsRunnable = Runnable {
        if (binding?.topBar?.visibility == View.VISIBLE) {
            showHideControllers(true)
        }
    }
    /**
     * Recomputed in onCreateView from the accessibility settings.
     */
    private var controlsTimeout: Long = 3000
    /**
     * Posted two seconds after onResume. onPause cancels it so that it cannot override the
     * orientation restored there.
     */
    private val landscapeRunnable = Runnable {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
    /**
     * Picasso holds Targets only weakly. These anonymous Targets are kept here until their
     * callback runs, so they are not collected before the reminder alarm is scheduled.
     */
    private val reminderTargets = HashSet<Target>()

    /**
     * Returns PlayerFirebaseAnalyticsData object from Implementing object
     *
     * @return PlayerFirebaseAnalyticsData PlayerFirebaseAnalyticsData Object from implementing object
     */
    override val playerFirebaseAnalyticsData: PlayerFirebaseAnalyticsData by lazy {
        // Passes a lambda so that analytics reads currentContent when it is needed rather than
        // when this object is created. The first access is in initPlayer, after playerView has
        // been assigned.
        FirebaseAnalyticsDataFactory.createPlayerFirebaseAnalyticsData(
                FirebaseAnalyticsDataFactory.PlayerType.LIVE,
                { currentContent },
                playerView)
    }

    /**
     * Reposts itself every second, so the programme rows are rebound once a second until onDestroy
     * removes the callback.
     */
    private val updateUI: Runnable by lazy {
        object : Runnable {
            override fun run() {
                programAdapter?.notifyDataSetChanged()
                uiHandler?.postDelayed(this, ONE_SECOND)
            }
        }
    }

    /**
     * Each SnapHelper attaches to only one RecyclerView, so the two lists need separate helpers.
     */
    private val channelsSnapHelper = PagerSnapHelper()
    private val programsSnapHelper = PagerSnapHelper()

    /**
     * The order matters here. The previous UI state is captured before anything changes it, the
     * presenter exists before the guide is requested, and playerView is assigned before initPlayer
     * uses it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_live_player_d, container, false)
        cdrAnalyticsViewModel = activity?.let { ViewModelProvider(it).get(CrossDeviceResumeAnalyticsViewModel::class.java) }
        // Falls back to -1 when there is no activity, and that value is what onPause writes back.
        previousUiVisibility = activity?.window?.decorView?.systemUiVisibility ?: -1
        previousElevation =
                activity?.findViewById<View>(R.id.app_bar_layout)?.elevation ?: 0.toFloat()
        itemWidth =
                activity?.resources?.getDimension(R.dimen.list_item_home_c_menu_width)?.toInt() ?: 0
        val accessibilityManager =
                activity?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager

        // With touch exploration on, the timeout is 60 * 1000 = 60000 ms, which gives
        // screen-reader users time to reach the controls. Otherwise it is 3000 ms.
        controlsTimeout =
                (if (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled) 60 else 3) * 1000L

        val realMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getRealMetrics(realMetrics)

        // Null when the host does not implement ActivityCallbacks, in which case displayLoading
        // falls back to LoadingCallback.
        activityCallbacks = activity as? ActivityCallbacks
        presenter = LivePlayerPresenter(this,
                CmsRepositoryImpl(),
                CrmRepositoryImpl())
        accessibilityIDs =
                PlayerLiveAccessibilityIDs.createAccessibilityIDs(context, "player_layout_d")
        // Each factory sets only one key. A fragment made by newInstance(option) therefore keeps
        // channelId at -2.
        arguments?.let {
            menuOption = Parcels.unwrap<Options>(it.getParcelable<Parcelable>("ARG_OPTION"))
            channelId = it.getInt("ARG_CHANNEL", -2)
        }
        // The guide loads asynchronously and the result comes back through displayContent.
        presenter?.loadEpgContent(true)
        playerView = binding?.playerSnippet?.playerView
        binding?.setVariable(BR.presenter, presenter)
        binding?.setVariable(91, presenter?.loadString(getString(R.string.fullscreen_bt)))
        binding?.accessibilityIDs = accessibilityIDs
        // onTouch consumes every event and calls performClick itself on ACTION_UP. That call is
        // what reaches the click listener set on the next line.
        playerView?.setOnTouchListener(this)
        playerView?.setOnClickListener(this)
        binding?.backBt?.setOnClickListener(this)
        binding?.relatedButtonContainer?.setOnClickListener(this)
        binding?.channelUp?.setOnClickListener(this)
        binding?.channelDown?.setOnClickListener(this)

        // Removing before adding keeps the listener from being registered twice. displayContent
        // uses the same pair of calls.
        binding?.channelsRv?.removeOnScrollListener(channelsScrollListener)
        binding?.channelsRv?.addOnScrollListener(channelsScrollListener)
        binding?.relatedLabel?.text =
                presenter?.loadString(getString(R.string.live_player_d_channels))

        initPlayer()

        // Starts the one-second refresh loop described at updateUI.
        uiHandler = Handler()
        uiHandler?.post(updateUI)
        // The observer is tied to this fragment's lifecycle. onVideoInfo points it at the playing
        // asset through changeAssetId.
        observer = BookmarksObserver(lifecycle, presenter, true, false)
        lifecycle.addObserver(observer!!)
        return binding?.root
    }

    /**
     * The channel list is marked selected only when the snapped row is the adapter's selected row.
     * With selectedPosition 3, a snap of 3 gives true and a snap of 4 gives false. Nothing happens
     * without an adapter.
     */
    fun updateChannelItem(snapPosition: Int) {
        channelAdapter?.let {
            binding?.channelsRv?.isSelected = channelAdapter?.selectedPosition == snapPosition
        }
    }

    /**
     * Hides the search action on this screen. MenuItem content descriptions need API 26, hence the
     * version check.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val searchItem = menu.findItem(R.id.search)
        if (searchItem != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                searchItem.contentDescription = getString(R.string.appium_all_views_search_icon)
            }
            searchItem.isVisible = false
        }
    }

    /**
     * Re-applies the immersive flags on every focus change, whatever the value of hasFocus.
     */
    fun onWindowFocusChanged(hasFocus: Boolean): Unit {
        goFullScreen()
    }

    /**
     * After releasing the presenter, the refresh loop and the player, it reports the committed
     * channel's id to a target fragment under ARG_REQUEST_DATA. The id is -1 when there is no
     * adapter or item.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
        uiHandler?.removeCallbacks(updateUI)
        playerView?.destroy()
        if (targetFragment != null) {
            val intent = Intent()
            val channelId = channelAdapter?.items?.get(selectedChannelPosition)?.id ?: -1
            intent.putExtra("ARG_REQUEST_DATA", channelId)
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
        }
    }

    /**
     * Skipped entirely while the activity is in picture-in-picture on API 24 and up, so playback
     * continues there. Otherwise it undoes what onResume did: orientation, colours, action bar,
     * the player and the UI flags.
     */
    override fun onPause() {
        super.onPause()
        controlsHandler.removeCallbacks(landscapeRunnable)
        // Runs the hide path first so that the channel list and channelId are moved back to the
        // committed channel.
        showHideControllers(true)
        val activity = activity
        if (activity != null && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        !activity.isInPictureInPictureMode
                    else true)) {
            // Tablets return to sensor landscape and phones to sensor portrait.
            val menuOrientation =
                    if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            activity.requestedOrientation =
                    menuOrientation

            activity.findViewById<View>(R.id.toolbar)?.setBackgroundColor(
                    activity.resources.getColor(R.color.mainColor)
            )
            activity.findViewById<View>(R.id.app_bar_layout)?.setBackgroundColor(
                    activity.resources.getColor(R.color.mainColor)
            )

            val actionBar = (activity as? AppCompatActivity)?.supportActionBar
            actionBar?.let {
                it.setBackgroundDrawable(
                        ColorDrawable(activity.resources.getColor(R.color.mainColor))
                )
                val menuOrientation = presenter?.appSettings?.menuOrientation
                // equals on a null String? returns false, so a missing setting takes the show()
                // branch.
                if (menuOrientation.equals("home_c", ignoreCase = true)) {
                    it.setDisplayShowHomeEnabled(false)
                    it.setDisplayHomeAsUpEnabled(false)
                } else {
                    it.show()
                }
            }

            // The player is destroyed here, not just paused. onResume restarts playback by
            // clearing currentChannel and checking entitlements again.
            playerView?.pause()
            playerView?.destroy()

            activity.window?.decorView?.systemUiVisibility = previousUiVisibility
            activity.findViewById<View>(R.id.app_bar_layout)?.elevation = previousElevation
        }
    }

    /**
     * Does nothing without an activity. IMMERSIVE_STICKY lets a swipe show the system bars for a
     * moment, after which they hide again.
     */
    fun goFullScreen(): Unit {
        val activity = activity ?: return
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Mirrors onPause and is skipped in the same picture-in-picture case. It hides the action bar,
     * makes the toolbar transparent and goes full screen.
     */
    override fun onResume() {
        super.onResume()
        val activity = activity
        if (activity != null && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        !activity.isInPictureInPictureMode
                    else true)) {
            controlsHandler.postDelayed(landscapeRunnable, 2000)
            // Required for onCreateOptionsMenu to run and hide the search item.
            setHasOptionsMenu(true)
            val actionBar = (activity as? AppCompatActivity)?.supportActionBar
            actionBar?.hide()
            activity.findViewById<View>(R.id.app_bar_layout)?.elevation = 0.1f
            activity.findViewById<View>(R.id.toolbar)?.setBackgroundColor(
                    activity.resources.getColor(R.color.transparent)
            )
            activity.findViewById<View>(R.id.app_bar_layout)?.setBackgroundColor(
                    activity.resources.getColor(R.color.transparent)
            )
            actionBar?.setBackgroundDrawable(
                    ColorDrawable(activity.resources.getColor(R.color.transparent))
            )

            activity.findViewById<View>(R.id.toolbar)?.setOnClickListener(this)

            activityCallbacks?.setToolbarTitle(null, null, false, false, null)
            goFullScreen()

            // Runs only once the guide has loaded. It scrolls the list and replays a click on the
            // selected row.
            if (epgData != null) {
                val contents =
                        epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents
                // The channel at the adapter's selected index, or null when that index is outside
                // the contents.
                val channel = channelAdapter?.selectedPosition?.let { contents?.getOrNull(it) }
                // The fallback index is the list size plus the largest multiple of the size that
                // fits in half of Int.MAX_VALUE, so it is always a multiple of the size and maps
                // to the first channel modulo the size. For example, 10 channels gives 10 +
                // 107374182 * 10 = 1073741830. selectedPosition is the constant -1, so this
                // fallback is what gets used unless the list is empty.
                val position =
                        if (selectedPosition > -1) selectedPosition else if (contents?.isEmpty() == true) 0 else
                            (contents?.size ?: -1) + ((Int.MAX_VALUE / 2) / (contents?.size ?: -1)) * (contents?.size
                                    ?: -1)
                binding?.channelsRv?.scrollToPosition(position)
                // Posted so that the loop runs after the scroll has laid out children. It replays
                // a click on the first child that is marked selected.
                binding?.channelsRv?.post {
                    // A missing binding gives the empty range 0 until -1.
                    for (i in 0 until (binding?.channelsRv?.childCount ?: -1)) {
                        val child = binding?.channelsRv?.getChildAt(i)
                        if (child?.isSelected == true) {
                            // Falls back to (itemWidth / 2) - 1 only when the child is gone. An
                            // itemWidth of 200 gives 99.
                            val middlePoint = binding?.channelsRv?.getChildAt(i)?.left
                                    ?: (itemWidth / 2) - 1
                            // onItemClicked ignores a click on the channel already in
                            // currentChannel, so this replay does not restart a stream that is
                            // playing.
                            onChannelItemClicked(channel, getChannelPosition(channel),
                                    middlePoint,
                                    selectedPosition)
                            break

                        }
                    }
                }
            }
            menuOption?.let { activityCallbacks?.selectMenu(it.id) }
            // onPause destroyed the player. Checking entitlements again and clearing
            // currentChannel makes the next onVideoInfo take its currentChannel == null branch and
            // start playback.
            currentChannel?.let {
                presenter?.checkEntitlements(it)
                currentChannel = null
            }
        }
    }

    /**
     * A linear search by id. It returns 0 both for a match at index 0 and for no match or no
     * guide.
     */
    private fun getChannelPosition(channel: Contents?): Int {
        val contents =
                epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents ?: return 0
        for ((index, item) in contents.withIndex()) {
            item.let {
                if (channel?.id == it.id) {
                    return index
                }
            }
        }
        return 0
    }

    /**
     * Uses activityCallbacks when the host provides it. Otherwise the activity is used only if it
     * implements LoadingCallback, and with neither nothing is shown.
     */
    override fun displayLoading(isLoading: Boolean) {
        activityCallbacks?.setIsLoading(isLoading) ?: run {
            if (activity == null || activity is LoadingCallback) {
                (activity as? LoadingCallback)?.setIsLoading(isLoading)
            }
        }
    }

    /**
     * Shows the localised no-internet text when offline. Otherwise it shows the error's own
     * description or the default from getDescriptionOrDefault.
     */
    override fun onError(error: Error?) {
        displayLoading(false)
        val message = if (AppUtils.hasInternet()) error.getDescriptionOrDefault() else
            presenter?.loadString(resources.getString(R.string.no_internet))
        showToastMessage(message)
    }

    /**
     * Called again on each guide response. It rebuilds both adapters, re-attaches the snap helpers
     * and scroll listeners, then selects channelId and starts the same flow a user click would.
     */
    override fun displayContent(
            epgData: EpgResponse.Data?,
            onNowData: EpgResponse.Data?
    ) {
        this.epgData = epgData
        this.onNowData = onNowData
        // Each listener made here removes itself on the first layout pass and does nothing else.
        val horizontalLayoutListener =
                object : ListUtils.Transformer<RecyclerView?, ViewTreeObserver.OnGlobalLayoutListener> {
                    override fun apply(recyclerView: RecyclerView?): ViewTreeObserver.OnGlobalLayoutListener {
                        return object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                recyclerView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                            }
                        }
                    }
                }

        val contents = epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents
        // A local that shadows the field, so the field is not changed here. getOrNull turns any
        // out-of-range index into an empty schedule.
        val selectedChannelPosition =
                ListUtils.indexOf(contents) { t: Contents -> t.id == this.channelId }
        programsList.clear()
        programsList.addAll(
                epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents?.getOrNull(
                        selectedChannelPosition
                )?.scheduling ?: emptyList()
        )
        binding?.channelsRv?.layoutManager =
                LinearLayoutManager(activity,
                        LinearLayoutManager.VERTICAL, false)

        channelAdapter =
                LiveTvDChannelAdapter(
                        epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents, this,
                        accessibilityIDs
                )
        binding?.channelsRv?.adapter = channelAdapter
        // SnapHelper.attachToRecyclerView throws IllegalStateException when a different fling
        // listener is already set, so the listener is cleared first.
        binding?.channelsRv?.onFlingListener = null
        binding?.channelsRv?.viewTreeObserver?.addOnGlobalLayoutListener(horizontalLayoutListener.apply(binding?.channelsRv))
        channelsSnapHelper.attachToRecyclerView(binding?.channelsRv)

        binding?.programsRv?.layoutManager =
                LinearLayoutManager(activity,
                        LinearLayoutManager.VERTICAL, false)
        programAdapter =
                LiveTvDProgramAdapter(programsList, this, accessibilityIDs)

        binding?.programsRv?.adapter = programAdapter
        (binding?.programsRv?.itemAnimator as? SimpleItemAnimator)?.apply {
            supportsChangeAnimations = false
        }
        binding?.programsRv?.onFlingListener = null

        binding?.programsRv?.viewTreeObserver?.addOnGlobalLayoutListener(horizontalLayoutListener.apply(binding?.programsRv))

        programsSnapHelper.attachToRecyclerView(binding?.programsRv)

        binding?.channelsRv?.removeOnScrollListener(channelsScrollListener)
        binding?.channelsRv?.addOnScrollListener(channelsScrollListener)

        binding?.programsRv?.removeOnScrollListener(programsScrollListener)
        binding?.programsRv?.addOnScrollListener(programsScrollListener)

        // The id from the arguments becomes the adapter's selection, so the screen opens on that
        // channel's row.
        val selectedPosition = channelAdapter?.getItemPositionById(channelId)
        channelAdapter?.let { it.selectedPosition = selectedPosition ?: -1 }
        binding?.channelsRv?.scrollToPosition(selectedPosition ?: -1)

        val channel =
                epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents?.getOrNull(
                        selectedPosition ?: -1
                )
        // Goes through onItemClicked. With currentChannel still null, this leads to an entitlement
        // check and, if it passes, playback.
        channel?.let { onChannelItemClicked(it, selectedPosition ?: -1) }
        channelAdapter?.let { it.notifyDataSetChanged() }
    }

    /**
     * Before any scroll, previousChannelSnapPosition is -1. Next then gives index 0, and previous
     * gives -2, which scrollToChannelByIndex ignores.
     */
    private fun scrollToNextChannel(): Unit {
        scrollToChannelByIndex(previousChannelSnapPosition + 1)
    }

    private fun scrollToPreviousChannel(): Unit {
        scrollToChannelByIndex(previousChannelSnapPosition - 1)
    }

    /**
     * Only indices from 0 to size - 1 scroll. Without items the range 0 until -1 is empty and the
     * call does nothing.
     */
    private fun scrollToChannelByIndex(channelIndex: Int) {
        val items =
                channelAdapter?.items


        if (channelIndex in 0 until (items?.size ?: -1)) {
            val channel = items?.get(channelIndex)
            if (channel != null) {
                scrollToChannel(channel)
            }
        }
    }

    /**
     * Records channelId and moves the list. Playback is not requested here, and the scroll
     * listener refreshes the info as the snap moves one row at a time.
     */
    private fun scrollToChannel(channel: Contents) {
        channelId = channel.id
        val newChannelPosition = channelAdapter?.getItemPositionById(channelId)
        binding?.channelsRv?.smoothScrollToPosition(newChannelPosition ?: -1)
        channelAdapter?.notifyDataSetChanged()
    }

    /**
     * Passes null onNowData, so the channel-list button stays inert after this overload.
     */
    override fun displayContent(data: EpgResponse.Data?) {
        displayContent(data, null)
    }

    /**
     * The forensic value reaches the analytics view model before the player view is created. This
     * fragment is passed in both listener slots.
     */
    private fun initPlayer() {
        playerView?.let {
            cdrAnalyticsViewModel?.setForensicWMT(presenter?.forensicWMT)
            it.createPlayerView(this, this, playerFirebaseAnalyticsData)
        }
    }

    /**
     * The short form refreshes both lists for currentChannel at the given row.
     */
    private fun showInfo(columnForProgram: Int) {
        showInfo(true, true, columnForProgram, currentChannel)
    }

    /**
     * Returns at once without a guide. It loads the channel's schedule into the programme adapter
     * and, when updateChannels is set, commits channelId and selectedChannelPosition. It then
     * binds the current and next programme to the layout and, for a caller waiting on a result,
     * sets that result.
     */
    private fun showInfo(
            updatePrograms: Boolean,
            updateChannels: Boolean,
            columnForProgram: Int,
            channel: Contents?
    ) {
        if (epgData == null) return

        if (channel != null) {
            programAdapter?.updateProgramList(channel.scheduling)
        }

        if (updateChannels) {
            channelId = channel?.id ?: -1
            selectedChannelPosition = columnForProgram
        }
        // Missing entries become empty Scheduling objects. With one entry, the next programme is a
        // blank that gets the no-schedule text as its name.
        val currentAndNextSchedule = LiveTvUtils.getCurrentAndNextSchedule(channel?.scheduling)
        val currentProgram =
                if (currentAndNextSchedule.isNotEmpty()) currentAndNextSchedule[0] else
                    Scheduling()
        val nextProgram =
                if (currentAndNextSchedule.size > 1) currentAndNextSchedule[1] else Scheduling()

        // Scrolls only when the current programme has a positive id. It goes to that programme's
        // index in the schedule, or to 0 when it is not found.
        if (currentProgram.id > 0) {
            binding?.programsRv?.let { it.scrollToPosition(if (channel?.scheduling?.indexOf(currentProgram) ?: -1 >= 0) channel?.scheduling?.indexOf(currentProgram) ?: 0 else 0) }
        }
        currentProgram.also {
            if (it.name == null) {
                it.name =
                        presenter?.loadString(
                                App.getInstance().resources.getString(R.string.no_schedule_text)
                        )
            }
        }
        nextProgram.also {
            if (it.name == null) {
                it.name =
                        presenter?.loadString(
                                App.getInstance().resources.getString(R.string.no_schedule_text)
                        )
            }
        }
        binding?.setVariable(189, currentProgram)
        binding?.setVariable(236, LiveTvUtils.getTimeInfo(currentProgram))
        binding?.setVariable(166, LiveTvUtils.getProgress(currentProgram))
        binding?.setVariable(188, nextProgram)
        binding?.setVariable(235, LiveTvUtils.getTimeInfo(nextProgram))

        // Null names were just replaced with the placeholder, so this skips only when that text,
        // or the programme's own name, is empty.
        if (updatePrograms && !currentProgram.name.isNullOrEmpty()) {
            val livePosition =
                    (binding?.programsRv?.adapter as? LiveTvDProgramAdapter)?.getLivePosition() ?: -1
            binding?.programsRv?.adapter?.notifyItemChanged(livePosition)
            binding?.programsRv?.smoothScrollToPosition(livePosition)
        }
        if (updateChannels) {
            (binding?.channelsRv?.adapter as? LiveTvDChannelAdapter)?.selectedPosition =
                    columnForProgram
            binding?.channelsRv?.scrollToPosition(columnForProgram)
            updateChannelItem(columnForProgram)
        }

        // callingActivity is set only when the activity was started for a result. The result is
        // rewritten on every call, so the caller receives the last committed channel.
        if (activity?.callingActivity != null) {
            val intent = Intent()
            val channelId = channelAdapter?.items?.get(selectedChannelPosition)?.id ?: -1
            intent.putExtra("ARG_REQUEST_DATA", channelId)
            activity?.setResult(Activity.RESULT_OK, intent)
        }
    }

    /**
     * Cancels the previous toast so that messages replace each other instead of queuing.
     */
    private fun showToastMessage(message: String?) {
        toast?.cancel()
        toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
        toast?.show()
    }

    /**
     * Before playing, the first playlist of onNowData gets an empty name and the layout from the
     * video-info screen. This is the data the channel-list dialog later receives.
     */
    override fun onVideoInfo(videoInfoResponse: VideoInfoResponse?, content: Contents?) {
        if (onNowData != null) {
            onNowData?.blocks?.get(0)?.content?.get(0)?.playlist?.name = ""
            onNowData?.blocks?.get(0)?.content?.get(0)?.layout = videoInfoResponse?.data?.screen?.blocks?.get(0)?.content?.get(0)?.layout
        }
        currentContent = content
        // Plays when nothing is playing, or when the content differs from currentChannel and a
        // player exists. If currentChannel has id 5, content with id 5 is skipped and content with
        // id 7 is played.
        if (currentChannel == null ||
                content?.let {
                    currentChannel?.id != it.id && playerView != null
                } == true) {
            currentChannel = content
            val stream = videoInfoResponse?.data?.stream
            if (stream?.url != null) {
                // The bookmark observer switches to the new asset before the stream starts, with
                // -1 as the id when content is null.
                observer?.changeAssetId((content?.id ?: -1).toLong(), playerView)

                // Playback starts from position 0 because the stream is live.
                val params = stream.createPlayVideoParams(0L, currentContent)
                playerView?.playVideo(playVideoParams = params)
                playerView?.resume()
                // Refreshes the info at the row of the channel that was just started.
                showInfo(ListUtils.indexOf(epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents) { channel: Contents ->
                    channel.id == currentChannel?.id
                })
            } else onError(Error(getString(R.string.error_occurred_key)))
        }
    }

    /**
     * Sends one analytics event tagged with the live-player source and this app's id when the
     * player reports that it is initialised.
     */
    override fun onPlayerInitialized() {
        cdrAnalyticsViewModel!!.sendAnalytics(
                AppIdentifiers(
                        AppIdentifiers.Source.LIVE_PLAYER,
                        BuildConfig.APPLICATION_ID
                )
        )
    }

    /**
     * Clears the loading state, starts the auto-hide timer and re-applies the immersive flags.
     */
    override fun onPlayerReady(playOnReady: Boolean) {
        displayLoading(false)
        restartControlsTimer()
        goFullScreen()
    }

    override fun onBuffering() {
        displayLoading(true)
    }

    /**
     * Returns the ad progress bar only while an ad is running, and null otherwise.
     */
    val seekBar: SeekBar?
        get() {
            val adPlayerView = playerView
            if (adPlayerView?.isAdRunning == true) {
                return binding?.adPlayerLayout?.adProgressBar
            }
            return null
        }

    /**
     * Markers are applied only when the bar is a MarkedSeekBar. Outside an ad the bar is null and
     * nothing happens.
     */
    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>) {
        if (seekBar == null || seekBar is MarkedSeekBar) {
            (seekBar as? MarkedSeekBar)?.setMarkersPositions(adMarkerPercentageList)
        }
    }

    /**
     * After one second, swaps the live controls for the ad layout and places its guidelines. On a
     * phone, an ad with an external URL shows Learn More and puts the skip guideline at 0.75. On a
     * tablet without a URL, the guideline goes to 0.95.
     */
    override fun onAdBreakStarted() {
        Handler().postDelayed({
            onPlayerReady(true)

            binding?.adPlayerLayout?.root?.visibility = View.VISIBLE
            binding?.livePlayerLayout?.visibility = View.GONE
            binding?.adPlayerLayout?.playPauseAdBt?.visibility = View.GONE

            binding?.adPlayerLayout?.adPlayerControlsVerticalGuideline1?.setGuidelinePercent(if (App.isTablet) 0.05f else 0.1f)
            binding?.adPlayerLayout?.adLearnMoreButton?.text =
                    presenter?.loadString(getString(R.string.trial_landing_screen_learn_more))
            binding?.adPlayerLayout?.adLearnMoreButton?.visibility =
                    if (playerView?.getAdExternalUrl() == null) View.GONE else View.VISIBLE
            val skipAdButtonPercentage =
                    if (playerView?.getAdExternalUrl() != null) if (App.isTablet) 0.8f else 0.75f else
                        if (App.isTablet) 0.95f else 0.9f
            binding?.adPlayerLayout?.adPlayerControlsVerticalGuideline2?.setGuidelinePercent(
                    skipAdButtonPercentage
            )
            binding?.adPlayerLayout?.adPlayerControlsVerticalGuideline2?.setGuidelinePercent(
                    skipAdButtonPercentage
            )
        }, ONE_SECOND)
    }

    /**
     * One second later, brings back the live controls.
     */
    override fun onAdBreakEnded() {
        Handler().postDelayed({
            binding?.adPlayerLayout?.root?.visibility = View.GONE
            binding?.livePlayerLayout?.visibility = View.VISIBLE
        }, ONE_SECOND)
    }

    /**
     * A background image fills the player area while casting.
     */
    override fun onCastSessionStarted() {
        binding?.playerSnippet?.backgroundImage?.visibility = View.VISIBLE
    }

    override fun onCastSessionEnded() {
        binding?.playerSnippet?.backgroundImage?.visibility = View.GONE
    }

    override fun onCastStreamLoading() {
        onBuffering()
    }

    /**
     * Loads the channel image as the background and opens the expanded cast controller, then
     * finishes the activity.
     */
    override fun onCastStreamLoaded() {
        onPlayerReady(true)

        ImageUtils.setImage(binding?.root?.findViewById<ImageView>(R.id.background_image),
                currentContent?.image?.imageUrl)

        showExpandedController()

        activity?.finish()
    }

    /**
     * Clears the loading state and shows the shared stream-error message through showStreamError.
     */
    override fun onPlayerError(errorCode: String?) {
        displayLoading(false)
        showStreamError(activity, presenter)
    }

    /**
     * A null next-page URL on a GridCarousel marks the end of its paging.
     */
    override fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?) {
        widget?.addItems(emptyList())
        widget?.build()
        (widget as? GridCarousel)?.setNextPageUrl(null)
    }

    /**
     * Appends the page and stores the URL for the next loadMore call.
     */
    override fun displayPlaylistPage(
            widget: BasicWidget?,
            playlist: Playlist?,
            nextPageUrl: String?
    ) {
        widget?.addItems(playlist?.contents)
        widget?.build()
        (widget as? GridCarousel)?.setNextPageUrl(nextPageUrl)
    }

    /**
     * Clears the loading state first. Only the SIGN_IN and SUBSCRIBE types show a popup, and
     * cancelling either one does nothing.
     */
    override fun showEntitlePopup(type: PopupUtils.PopupPlaybackType?, contentToPlay: Contents?) {
        displayLoading(false)
        if (type == PopupUtils.PopupPlaybackType.SIGN_IN) {
            PopupUtils.showPopupPlaybackUnavailable(context,
                    PopupUtils.PopupPlaybackType.SIGN_IN,
                    object : PopupUtils.PlaybackUnavailableCallbacks {
                        override fun onAccept() {
                            startLoginActivity()
                        }

                        override fun onCancel() {
                        }
                    })
        } else if (type == PopupUtils.PopupPlaybackType.SUBSCRIBE) {
            PopupUtils.showPopupPlaybackUnavailable(context,
                    PopupUtils.PopupPlaybackType.SUBSCRIBE,
                    object : PopupUtils.PlaybackUnavailableCallbacks {
                        override fun onAccept() {
                            startSubscribeFlow()
                        }

                        override fun onCancel() {
                        }
                    })
        }
    }

    fun startSubscribeFlow() {
        activity?.let { SelectSubscriptionPlansActivity.startActivityForResult(it, false) }
    }

    /**
     * Starts the OAuth screen instead of the login screen when presentOAuth returns true. Either
     * way it uses request code 20.
     */
    fun startLoginActivity() {
        var loginIntent = Intent(context, LoginActivity::class.java)
        if (OAuthEmptyActivity.presentOAuth()) {
            loginIntent = Intent(context, OAuthEmptyActivity::class.java)
        }
        startActivityForResult(loginIntent, 20)
    }

    /**
     * The entitlement result. Refusal ends with a toast. Otherwise the channel named by channelId
     * goes through the Wi-Fi check and then the parental check.
     */
    override fun onEntitlements(isEntitled: Boolean) {
        displayLoading(false)
        if (!isEntitled) {
            showToastMessage(presenter?.loadString(resources.getString(R.string.not_entitled)))
            return
        }
        val nextChannel = ListUtils.findFirstOrNull(epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents) { item: Contents ->
            item.id == channelId
        }
        // With the Wi-Fi-only preference set and no Wi-Fi, only accepting the dialog continues.
        // Cancelling it passes null.
        if (SharedPreferencesUtils.isWifiOnly() && !AppUtils.isConnectedToWifi()) {
            val title = presenter?.loadString(resources.getString(R.string.wifi_only_key))
            val message = presenter?.loadString(resources.getString(R.string.wifi_only_error))
            val accept = presenter?.loadString(resources.getString(R.string.continue_watching))
            val cancel = presenter?.loadString(resources.getString(R.string.back))
            PopupUtils.displayAlertDialog(activity, title, message, accept, cancel,
                    { handleParental(nextChannel) }, null, true)
        } else {
            handleParental(nextChannel)
        }
    }

    /**
     * A null or free-to-play channel plays at once. Otherwise, with parental controls on and a
     * setting id other than 0, only the first rating for the user's country counts. For a setting
     * of level 12 and a channel rating of 15, 15 <= 12 fails and a PIN is asked for unless one was
     * already entered. No rating for that country also fails.
     */
    private fun handleParental(nextChannel: Contents?) {
        if (nextChannel == null || nextChannel.isFreeToPlay) {
            onPinCheck(true, null)
            return
        }

        if (presenter?.hasParentalControlsActive() == true) {
            if (presenter?.userInfo?.parentalControls?.setting?.id != 0) {
                val ratingDocument = presenter?.userInfo?.parentalControls?.setting
                val ageRatings = nextChannel.ageRating ?: emptyList()
                // Only the first rating for the user's country decides
                val canWatch = ageRatings.firstOrNull {
                    it.countryCode == ratingDocument?.countryCode
                }?.let { it.level <= (ratingDocument?.level ?: -1) } ?: false
                if (!canWatch && !AppUtils.hasInsertedParentalPin()) {
                    displayPinPopup()
                    return
                }

                onPinCheck(true, null)
                return
            }
        }

        onPinCheck(true, null)
    }

    /**
     * On success it dismisses the PIN popup and requests video info for the channel with id
     * channelId, which leads to onVideoInfo. On failure it shows the message and resets channelId
     * to -1.
     */
    override fun onPinCheck(successful: Boolean, message: String?) {
        displayLoading(false)
        if (successful) {
            if (popupWindow != null && popupWindow!!.isShowing) {
                popupWindow?.dismiss()
            }

            val channel = ListUtils.findFirstOrNull(epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents) { item: Contents ->
                item.id == channelId
            }

            presenter?.getVideoInfo(channel)
        } else {
            onError(Error(message))
            channelId = -1
        }
    }

    /**
     * Dismisses any popup still showing before creating a new one, then re-applies the immersive
     * flags.
     */
    private fun displayPinPopup() {
        if (popupWindow != null && popupWindow!!.isShowing) {
            popupWindow?.dismiss()
        }
        popupWindow = PopupUtils.displayInsertPinPopup(activity,
                presenter?.loadString(getString(R.string.insert_pin_key)),
                presenter?.loadString(getString(R.string.pin_key)),
                presenter?.loadString(getString(R.string.confirm)),
                presenter?.loadString(getString(R.string.cancel)),
                presenter?.loadString(getString(R.string.pin_length_wrong_key)),
                this,
                ParentalControlPopupAccessibilityIDs.createAccessibilityIDs(
                        PlaybackPinParentalControlAccessibilityIDs.createAccessibilityIDs(context)
                ))

        goFullScreen()
    }

    /**
     * Locals are taken first so that the activity and player checks below work on stable values.
     */
    override fun onClick(view: View) {
        val activity = activity
        val playerView = playerView
        when (view.id) {
            R.id.related_button_container -> {
                if (activity == null || currentChannel == null ||
                        onNowData == null) {
                    return
                }
                restartControlsTimer()
                // Copies the playing channel's schedule into its entry in onNowData before that
                // data is handed to the dialog.
                val channel = onNowData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents
                val currentPlayingChannelIndex = ListUtils.indexOf(channel) { item: Contents -> item.id == currentChannel?.id }
                if (currentPlayingChannelIndex > -1) {
                    channel?.get(currentPlayingChannelIndex)?.scheduling = currentChannel?.scheduling
                }

                showHideControllers(true)

                liveChannelListViewModel.content = currentChannel
                liveChannelListViewModel.data = onNowData
                liveChannelListViewModel.onItemClickedListener = this
                LiveChannelListDialogFragment().show(childFragmentManager,
                        "LiveChannelListDialogFragment")
            }
            // Within LivePlayerActivity, with a channel playing, back hands the channel id and
            // playback position to handleBackPress. Any other case is an ordinary back press.
            R.id.back_bt -> if (activity == null || activity is LivePlayerActivity) {
                val closingChannel = currentChannel
                if (closingChannel == null || playerView == null) {
                    activity?.onBackPressed()
                    return
                }

                val livePlayerActivity: LivePlayerActivity = activity as? LivePlayerActivity ?: return

                livePlayerActivity.handleBackPress(closingChannel.id.toString(),
                        playerView.playbackPosition)
            } else {
                activity.onBackPressed()
            }
            // Up steps to the previous index and down to the next, which matches the list's
            // top-to-bottom order.
            R.id.channel_up -> {
                scrollToPreviousChannel()
            }
            R.id.channel_down -> {
                scrollToNextChannel()
            }
            // A tap on the toolbar hides the controls when the top bar is visible and shows them
            // otherwise.
            R.id.toolbar -> {
                restartControlsTimer()
                showHideControllers(binding?.topBar?.visibility == View.VISIBLE)
            }
            else -> {
            }
        }
    }

    override fun onPinInserted(pin: String) {
        presenter?.checkParentalPin(pin)
    }

    /**
     * Dismissing the PIN popup leaves the screen through the back press.
     */
    override fun onPopupDismiss() {
        activity?.onBackPressed()
    }

    override fun onChannelItemClicked(
            content: Contents?,
            position: Int,
            middlePoint: Int,
            largePosition: Int
    ): Unit {
        content?.let { onChannelItemClicked(it, position) }
    }

    /**
     * ACTION_DOWN stops the timer so the controls stay up during a press, and ACTION_UP toggles
     * them. Returning true consumes every event.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            cancelControlsTimer()
        }
        if (event.action == MotionEvent.ACTION_UP) {
            playerView?.performClick()
            restartControlsTimer()
            showHideControllers(binding?.topBar?.visibility == View.VISIBLE)
        }
        return true
    }

    /**
     * Cancels first, so at most one hide runnable is pending.
     */
    private fun restartControlsTimer() {
        cancelControlsTimer()
        controlsHandler.postDelayed(hideControlsRunnable, controlsTimeout)
    }

    private fun cancelControlsTimer() {
        controlsHandler.removeCallbacks(hideControlsRunnable)
    }

    private fun showHideControllers(hide: Boolean) {
        toggleUiVisibility(hide)
    }

    /**
     * Without an AppCompatActivity, nothing changes.
     */
    private fun toggleUiVisibility(hide: Boolean) {
        val activity = activity as? AppCompatActivity ?: return
        if (hide) {
            if (presenter?.appSettings?.menuOrientation.equals("home_c", ignoreCase = true)
                    && activity.supportActionBar != null) {
                activity.supportActionBar?.setDisplayShowHomeEnabled(false)
                activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
            // A channel that was only scrolled to is dropped: channelId goes back to the committed
            // channel. The snap position is reset too, so the one-row rule in the scroll listener
            // starts again from the selection.
            if (channelAdapter != null && channelAdapter?.items != null) {
                channelId = channelAdapter?.items?.get(selectedChannelPosition)?.id ?: -1
            }
            previousChannelSnapPosition = selectedChannelPosition
            binding?.channelsRv?.scrollToPosition(selectedChannelPosition)
            programAdapter?.let {
                binding?.programsRv?.smoothScrollToPosition(it.getLivePosition())
            }
            if (channelAdapter != null) {
                updateChannelItem(selectedChannelPosition)
            }
            binding?.topBar?.visibility = View.GONE
            binding?.infoContainerRl?.visibility = View.GONE
        } else {
            binding?.topBar?.visibility = View.VISIBLE
            binding?.infoContainerRl?.visibility = View.VISIBLE
            // Reloads the playing channel's schedule, since browsing may have replaced it, and
            // scrolls to the live row.
            currentChannel?.let {
                programAdapter?.updateProgramList(it.scheduling)
                programAdapter?.let { adapter ->
                    binding?.programsRv?.smoothScrollToPosition(adapter.getLivePosition())
                }
            }
            if (presenter?.appSettings?.menuOrientation.equals("home_c", ignoreCase = true)
                    && activity.supportActionBar != null) {
                activity.supportActionBar?.setDisplayShowHomeEnabled(true)
                activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                // The close icon replaces the up arrow when the local configuration asks for it.
                if (LocalConfigUtils.useXAsBack()) {
                    activity.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
                }
            }
        }
    }

    /**
     * Adapter clicks take the same path as dialog clicks.
     */
    override fun onChannelItemClicked(content: Contents, position: Int) {
        onItemClicked(null, null, position, content)
    }

    /**
     * A tap on a future programme toggles a reminder for the committed channel. The itemCount
     * check keeps the index inside the list. Any tap restarts the timer and refreshes the rows.
     */
    override fun onProgramItemClicked(scheduling: Scheduling, position: Int) {
        restartControlsTimer()
        if (scheduling?.isFuture == true) {
            if ((channelAdapter?.itemCount
                            ?: -1) > selectedChannelPosition) {
                channelAdapter?.items?.get(selectedChannelPosition)?.let {
                    onReminderClicked(
                            it, scheduling
                    )
                }
            }
        }
        programAdapter?.notifyDataSetChanged()
    }

    /**
     * Toggles a reminder, using the reminder id's presence in EPGManager's list to decide between
     * removing and adding.
     */
    private fun onReminderClicked(channel: Contents?, scheduleData: Scheduling?) {
        val activity = activity
        val alarmManager =
                activity?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

        val intent =
                Intent(activity, NotificationsAlarmReceiver::class.java)
        val imageUrl =
                if (scheduleData?.image?.imageUrl.isNullOrEmpty()) channel?.image?.imageUrl else scheduleData?.image?.imageUrl
        val programName = scheduleData?.name ?: ""
        val channelName = channel?.name ?: ""
        val reminderId = scheduleData?.reminderId ?: -1L
        // The schedule id is the PendingIntent request code, so each programme has its own alarm
        // slot.
        val requestCode = scheduleData?.id?.toInt() ?: -1
        val channelId = scheduleData?.channelId?.toInt() ?: -1

        // Returns without a reminders configuration or with an empty alarm list.
        presenter?.appSettings?.remindersConfig ?: return
        val durations = presenter?.appSettings?.remindersConfig?.alarms
        if (durations.isNullOrEmpty()) {
            return
        }
        // The alarm fires at the largest configured offset before the start, both in seconds. With
        // alarms [300, 900] and a start of 10000, it fires at 10000 * 1000 - 900 * 1000 = 9100000
        // ms.
        val highestDuration = Collections.max(durations) * 1000
        val firingTime = (scheduleData?.startTime
                ?: -1L) * 1000 - highestDuration
        if (EPGManager.getRemindersList()?.contains(reminderId) == true) {
            EPGManager.getRemindersList()?.remove(reminderId)
            presenter?.removeReminder(reminderId)
            showToastMessage(presenter?.loadString(resources.getString(R.string.reminder_removed)))
            // Extras are not part of PendingIntent matching. A bare intent to the same receiver
            // with the same request code therefore finds the scheduled alarm and cancels it.
            val pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT)
            pendingIntent.cancel()
        } else {
            EPGManager.getRemindersList()?.add(reminderId)
            intent.putExtra("title", programName)
            intent.putExtra("description", channelName)
            intent.putExtra("reminderId", reminderId)
            intent.putExtra("channelId", channelId)
            intent.putExtra("isLive", true)
            intent.putExtra("id", (requestCode))

            val resizeImageUrl =
                    uk.brinerix.template.widgets.utils.ImageUtils.getResizeImageUrl(imageUrl, 100, 100,
                            "fit")
            // Picasso.load throws on an empty string, so a non-empty text is substituted. Its load
            // fails, and onBitmapFailed still schedules the alarm.
            val imageUrl = if (resizeImageUrl.isNullOrEmpty()) "not empty" else resizeImageUrl
            showToastMessage(presenter?.loadString(resources.getString(R.string.reminder_added)))
            // The alarm is set in the callback, once the image request has finished either way.
            Picasso.get().load(imageUrl).into(
                    object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            // Releasing the Target here ends the strong reference held by
                            // reminderTargets.
                            reminderTargets.remove(this)
                            // Schedule the reminder alarm once the image request has finished
                            val pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT)
                            alarmManager?.set(AlarmManager.RTC_WAKEUP, firingTime, pendingIntent)
                        }

                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            // A failed image takes the same path, so the reminder is scheduled
                            // either way.
                            onBitmapLoaded(null, null)
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        }
                    }.also { reminderTargets.add(it) }
            )
        }
    }

    /**
     * Stores the position in LiveTvUtils, then starts the entitlement chain, unless the channel is
     * already playing or a login is required and missing. channelId is set first because
     * onEntitlements looks the channel up by it.
     */
    override fun onItemClicked(
            widget: BasicWidget?,
            playListId: String?,
            position: Int,
            content: Contents?
    ) {
        LiveTvUtils.selectedChannelPosition = position
        if (currentChannel == null || currentChannel?.id != content?.id) {
            // We only allow to play content again if it is a different channel
            if (LocalConfigUtils.requiresAuthToPlayFullVideo()) {
                if (presenter != null && !presenter!!.isUserLoggedIn()) {
                    val message =
                            presenter?.loadString(getString(R.string.login_required_playback_key))
                    showToastMessage(message)
                    return
                }
            }
            channelId = content?.id ?: -1
            presenter?.checkEntitlements(content)
        }
    }

    /**
     * Forwards the widget and the next page URL to the presenter.
     */
    override fun loadMore(widget: BasicWidget?, playlistId: String?, nextPageUrl: String?) {
        presenter?.loadMoreForPlaylist(widget, nextPageUrl)
    }

    /**
     * Shows the stream error, then resumes the local player.
     */
    override fun onCastError() {
        onPlayerError(null)
        playerView?.resume()
    }

    override fun onVideoEnded() {}
    override fun updateFavourites(favourites: List<AccountInfoResponse.Favourites>?) {}
    override fun updateFavourite(assetId: Int, wasSuccessful: Boolean) {}
    override fun showTapToCast() {}
    override fun updateOptions(subtitlesOptions: ArrayList<VideoSettings>?, audioOptions: ArrayList<VideoSettings>?, videoOptions: ArrayList<VideoSettings>?) {}
    override fun displayNoContent() {}
    override fun onServerStoppedStreamingError(message: String?) {}

    companion object {
        /**
         * The delay shared by the refresh loop and the ad-layout swaps.
         */
        private const val ONE_SECOND = 1000L

        /**
         * Sets only ARG_CHANNEL, so the menu option stays unset.
         */
        @JvmStatic
        fun newInstance(channelId: Int): LivePlayerDFragment =
                LivePlayerDFragment().apply {
                    arguments = Bundle().apply {
                        putInt("ARG_CHANNEL", channelId)
                    }
                }

        /**
         * Sets only ARG_OPTION, so channelId keeps its default of -2.
         */
        @JvmStatic
        fun newInstance(option: Options?): LivePlayerDFragment {
            val fragment = LivePlayerDFragment()
            val args = Bundle()
            args.putParcelable("ARG_OPTION", Parcels.wrap(option))
            fragment.arguments = args
            return fragment
        }
    }

    override fun displayLoadMoreItems(liveTvGridAdapter: LiveTvGridAdapter?, epgResponse: EpgResponse?) {
    }
}
