/*
 * Runs full-screen live channel playback, with a list of other channels shown next to the player.
 * onResume asks the presenter for EPG data. displayContent then fills the shared contents list,
 * finds the channel to play and requests its video info. onVideoInfo builds the list adapter on
 * its first call, attaches the stream and starts playback through playVideo. A channel change goes
 * through play(), which branches on free content, entitlements and the parental PIN before the
 * presenter calls back into onVideoInfo or onEntitlements. A one-second UI runnable keeps the seek
 * bar and time labels on the current programme's schedule. A separate handler hides the controls
 * after a timeout that restarts on each interaction.
 */
package uk.brinerix.template.mvp.liveplayer.players

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Guideline
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt
import kotlin.math.roundToLong

import me.tankery.lib.circularseekbar.CircularSeekBar

import org.parceler.Parcels

import uk.brinerix.analytics.models.AppIdentifiers
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.template.App
import uk.brinerix.template.BR
import uk.brinerix.template.R
import uk.brinerix.template.adapters.BasePlayerAdapter
import uk.brinerix.template.adapters.LiveTvGridAdapter
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.PlayerBAdapter
import uk.brinerix.template.adapters.PlayerCAdapter
import uk.brinerix.template.adapters.VideoSettingsAdapter
import uk.brinerix.template.analytics.FirebaseAnalyticsDataFactory
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.analytics.player.PlayerFirebaseAnalyticsData
import uk.brinerix.template.databinding.ActivityPlayerCBinding
import uk.brinerix.template.databinding.FragmentLivePlayerABinding
import uk.brinerix.template.databinding.FragmentPlayerBBinding
import uk.brinerix.template.databinding.FragmentPlayerCBinding
import uk.brinerix.template.databinding.FragmentPlayerDBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.managers.BookmarksObserver
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerLiveAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerRelatedAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.models.dto.Scheduling
import uk.brinerix.template.models.dto.Tag
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.liveplayer.LivePlayerActivity
import uk.brinerix.template.mvp.liveplayer.LivePlayerFragment
import uk.brinerix.template.mvp.liveplayer.LivePlayerPresenter
import uk.brinerix.template.mvp.livetv.LiveTvPlayerFragmentView
import uk.brinerix.template.mvp.livetv.LiveTvUtils
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.player.MarkedSeekBar
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.mvp.player.PlayerBItemDecorator
import uk.brinerix.template.mvp.player.PlayerSettingsDialogFragment
import uk.brinerix.template.mvp.register.SelectSubscriptionPlansActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.utils.TimeUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesFragment
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

/**
 * Serves as the presenter's view, the player view's callback target (it is passed twice to
 * createPlayerView), the related-list click listener and the PIN, continue-watching and seek bar
 * listener. Most behaviour therefore arrives here as callbacks into this one class.
 */
class PlayerFragment : AppVideoFeaturesFragment(),
    LiveTvPlayerFragmentView,
    PlayerFirebaseAnalyticsDataView,
    Bookmarkable,
    PlayerAAdapter.PlayerItemsClickListener,
    View.OnTouchListener,
    View.OnClickListener,
    VideoSettingsAdapter.OnVideoOptionClickedListener,
    PopupUtils.ContinueWatchingPopupCallback,
    PopupUtils.ParentalPinPopupCallbacks,
    PopupUtils.ParentalPinPopupFromPlayerFragmentCallbacks,
    CircularSeekBar.OnCircularSeekBarChangeListener,
    SeekBar.OnSeekBarChangeListener,
    OnLoadMoreListener {

  /**
   * Created with the fragment. onDestroy detaches it and sets it to null, so every later call
   * through presenter?. does nothing.
   */
  private var presenter: LivePlayerPresenter? = LivePlayerPresenter(this, CmsRepositoryImpl(), CrmRepositoryImpl())
  /**
   * Content most recently handed to the player. playVideo compares its id with the requested
   * content so that a stream already playing or buffering is not restarted. The UI runnable reads
   * its schedule every second.
   */
  protected var currentContent: Contents? = null
  private var binding: ViewDataBinding? = null
  private var playerLayout: Layout? = null
  /**
   * Channel id from the arguments, -1 when absent. updatePositionToPlay matches it against content
   * ids, and -1 turns that match off.
   */
  private var channelId = 0
  /**
   * Start position for the first stream, where -1 means start at 0. play() resets it to -1, so a
   * newly chosen channel never takes over the old position.
   */
  private var lastPlayedPos = 0L
  private var playerView: MultiPlayerView? = null
  private var playerLayoutType: String? = null
  /**
   * Stays null until the first onVideoInfo, which treats null as the signal to call loadViewStyles
   * once.
   */
  private var playerAdapter: RecyclerView.Adapter<*>? = null
  /**
   * Holds the latest EPG page. loadMore and the next-page fetch in displayContent overwrite it
   * with the fetched page, so it holds only the last page while contents accumulates every page.
   */
  private var epgData: EpgResponse.Data? = null
  private var onNowData: EpgResponse.Data? = null
  /**
   * Shared channel list, indexed by positionToPlay and by the adapters' positions. displayContent
   * replaces it entirely; updatePlayerContents only appends ids that are not already present.
   */
  private val contents = mutableListOf<Contents?>()
  /**
   * Ids whose parental PIN check passed in this fragment. The isUserAuthorized predicate skips the
   * PIN step for these ids, and a failed PIN removes the id again.
   */
  private val contentsIdsWithParentalPinChecked = mutableListOf<Int>()
  /**
   * Index into contents of the channel selected or playing. -1 means no match was found in
   * contents.
   */
  private var positionToPlay = 0
  override var observer: BookmarksObserver? = null
  private var nextPageUrl: String? = null
  /**
   * While true, onVideoEnded does not advance to the next channel. The PIN and continue-watching
   * callbacks clear it.
   */
  private var waitForPopup = false
  private var canShowPopup = false
  private var isFromEpg = false
  private var isFromAutoPlay = false
  private var contentToPlayOnLogin: Contents? = null
  private var previousAccountToken: String? = null
  /**
   * Used only by the auto-hide timer. restartControlsTimer and cancelControlsTimer add and remove
   * the same runnable on it.
   */
  private val controlsHandler = Handler()
  /**
   * Auto-hide delay in ms, set in onCreateView. It is 0 until then.
   */
  private var controlsTimeout = 0L
  /**
   * Hides the controls only when the top bar is showing, so a timer that fires after the user
   * already hid them changes nothing.
   */
  private val hideControlsRunnable = Runnable {
    val isTopBarVisible = binding?.root?.findViewById<View>(R.id.top_bar)?.visibility == View.VISIBLE
    if (isTopBarVisible) {
      showHideControllers(true)
    }
  }
  /**
   * Starts as an empty popup that is not showing, and displayPinPopup replaces it. The UI runnable
   * pauses playback on each tick while the stored popup is showing.
   */
  private var popupWindow: PopupWindow? = PopupWindow()
  /**
   * Lazy, so it is built at its first read inside createPlayerView, after onCreateView has found
   * playerView. currentContent is passed as a lambda, so the latest content is read at each use
   * rather than the value at creation.
   */
  override val playerFirebaseAnalyticsData: PlayerFirebaseAnalyticsData by lazy {
    FirebaseAnalyticsDataFactory.createPlayerFirebaseAnalyticsData(
      FirebaseAnalyticsDataFactory.PlayerType.LIVE,
      { currentContent },
      playerView
    )
  }
  /**
   * Gate checked by playVideo(Contents). It starts as always-true and displayContent swaps in the
   * entitlement and PIN check. An authorized play or entitlement resets it to always-true.
   */
  private var isUserAuthorized: ListUtils.Predicate<Contents?> = ListUtils.Predicate { true }

  companion object {
    private const val ONE_SECOND: Long = 1000
    const val PLAYER_LAYOUT_A = "player_layout_a"
    const val PLAYER_LAYOUT_B = "player_layout_b"
    const val PLAYER_LAYOUT_C = "player_layout_c"
    const val PLAYER_LAYOUT_D = "player_layout_d"
    const val ARG_OPTION = "ARG_OPTION"
    /**
     * Packs all launch values into the argument bundle that onCreateView reads back. The option is
     * wrapped with Parcels so that the model can travel inside the Bundle.
     */
    @JvmStatic
    fun newInstance(
      menuOption: Options?,
      playerLayout: String?,
      channelId: Int,
      lastPlayedPos: Long,
      isFromEpg: Boolean,
      isFromAutoPlay: Boolean
    ): PlayerFragment {
      val args = Bundle()
      args.putParcelable(ARG_OPTION, Parcels.wrap(menuOption))
      args.putString("ARG_PLAYER_LAYOUT", playerLayout)
      args.putInt("ARG_CHANNEL", channelId)
      args.putLong("ARG_LAST_PLAYED_POS", lastPlayedPos)
      args.putBoolean("ARG_IS_FROM_EPG", isFromEpg)
      args.putBoolean("ARG_IS_FROM_AUTO_PLAY", isFromAutoPlay)
      val fragment = PlayerFragment()
      fragment.arguments = args
      return fragment
    }

    fun newInstance(option: Options, playerLayout: String?): PlayerFragment {
      // Defaults to channel -1 and position -1, meaning no channel to match and a start at 0. Both
      // origin flags are false.
      return newInstance(option, playerLayout, -1, -1L, false, false)
    }
  }

  /**
   * Falls back to the application context when the fragment has no activity at construction.
   * onAttach replaces it with the attached context, which the broadcast registration in onResume
   * and onPause uses.
   */
  private var mContext: Context? = activity ?: App.getInstance().context
  private var accessibilityIDs: PlayerLiveAccessibilityIDs? = null

  /**
   * Scoped to the activity, so it is shared with other fragments of the same activity.
   */
  private var cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel? = null


  override fun onAttach(context: Context) {
    super.onAttach(context)
    mContext = context
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Needs the activity, so it stays null when onCreate runs without one; every use below goes
    // through ?..
    previousUiStateManager = activity?.let { PreviousUiStateManager(it) }
  }

  /**
   * Reads the launch arguments, inflates the layout chosen by the lower-cased layout name and
   * wires up the player view. The binding must exist before playerView is looked up, and
   * playerView must be found before createPlayerView reads the lazy analytics data.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    cdrAnalyticsViewModel = activity?.let { ViewModelProvider(it).get(CrossDeviceResumeAnalyticsViewModel::class.java) }
    playerLayoutType = arguments?.getString("ARG_PLAYER_TYPE")
    positionToPlay = arguments?.getInt("ARG_POSITION_TO_PLAY", 0) ?: 0
    playerLayoutType = arguments?.getString("ARG_PLAYER_LAYOUT", null)
    // Lower-casing lets arguments in any case match the lower-case layout constants in
    // initializePlayerLayout's when.
    playerLayoutType = playerLayoutType?.lowercase(Locale.getDefault())
    val view = initializePlayerLayout(inflater, container, playerLayoutType ?: "")
    playerLayout = Parcels.unwrap(arguments?.getParcelable("ARG_PLAYER_LAYOUT"))
    channelId = arguments?.getInt("ARG_CHANNEL", -1) ?: -1
    lastPlayedPos = arguments?.getLong("ARG_LAST_PLAYED_POS", -1) ?: -1
    isFromEpg = arguments?.getBoolean("ARG_IS_FROM_EPG") ?: false
    isFromAutoPlay = arguments?.getBoolean("ARG_IS_FROM_AUTO_PLAY") ?: false
    accessibilityIDs = PlayerLiveAccessibilityIDs.createAccessibilityIDs(context, playerLayoutType ?: "")
    playerView = binding?.root?.findViewById(R.id.player_view)
    cdrAnalyticsViewModel?.forensicWMT = presenter?.getForensicWMT()
    playerView?.createPlayerView(this, this, playerFirebaseAnalyticsData)
    // Control the timer to autohide the bars
    val am = activity?.getSystemService(Context.ACCESSIBILITY_SERVICE)
    // With touch exploration on, the controls stay for 60 s instead of 3 s: 1000 * 60 = 60000 ms
    // versus 3000 ms. A missing accessibility service counts as off.
    with(am as? AccessibilityManager) {
      val isTalkbackOn = this?.isTouchExplorationEnabled == true
      val seconds = if (isTalkbackOn) 60 else 3
      controlsTimeout = (ONE_SECOND * seconds)
    }
    // Channel id reported to LivePlayerActivity on exit. play() replaces it with the id of the
    // chosen asset.
    currentlyPlayingChId = channelId.toString()

    // Add bookmark observer
    observer = BookmarksObserver(lifecycle, presenter as BasePresenter, true, false)
    if (observer != null) {
      lifecycle.addObserver(
        observer as BookmarksObserver
      )
    }
    return view
  }

  /**
   * Ignores hasFocus and re-applies full screen on every focus change.
   */
  fun onWindowFocusChanged(hasFocus: Boolean) {
    LivePlayerFragment.goFullScreen(activity)
  }

  private var currentlyPlayingChId: String? = null

  /**
   * Registers the exit broadcast, requests landscape after 500 ms, hides the toolbar and reloads
   * the EPG, which drives the displayContent and onVideoInfo chain. The loading overlay stays
   * until the player reports ready or an error occurs.
   */
  override fun onResume() {
    super.onResume()
    // Paired with the unregister in onPause, so the receiver is active only while the fragment is
    // resumed.
    LocalBroadcastManager.getInstance(mContext!!).registerReceiver(
      playerBackPressBroadcastReceiver!!,
      IntentFilter("ORIENTATION_CHANGE_ACTION")
    )
    Handler().postDelayed({
      previousUiStateManager?.requestOrientationLandscape()
    }, 500)
    previousUiStateManager?.hideToolbar(this)
    previousUiStateManager?.goFullScreen()
    presenter?.loadEpgContent(true)
    displayLoading(true)
  }

  /**
   * Pauses playback unless the activity is in picture-in-picture mode. That mode does not exist
   * before Android N, so the player always pauses there. The controls are hidden and the presenter
   * is handed to the previous UI state manager.
   */
  override fun onPause() {
    super.onPause()
    LocalBroadcastManager.getInstance(mContext!!).unregisterReceiver(playerBackPressBroadcastReceiver!!)
    showHideControllers(true)
    // Stop the player
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
      activity?.let { it.isInPictureInPictureMode } == false
    ) {
      playerView?.pause(false)
    }
    presenter?.let { previousUiStateManager?.recoverPreviousActivityState(it) }
  }

  private var previousUiStateManager: PreviousUiStateManager? = null

  /**
   * Detaching and clearing the presenter turns later presenter calls into no-ops. Removing the UI
   * runnable stops its one-second self-reposting on uiHandler.
   */
  override fun onDestroy() {
    super.onDestroy()
    presenter?.detach()
    presenter = null
    updateUiRunnable?.let { uiHandler?.removeCallbacks(it) }
    playerView?.destroy(false)
  }

  /**
   * Called once, from the first onVideoInfo. It starts the UI runnable, builds the adapter for the
   * layout type, and sets up the list, buttons and bound strings. playerLayout must be set before
   * the call, because it drives the adapter options, span count and orientation.
   */
  private fun loadViewStyles() {
    uiHandler = Handler()
    val runnable = getUpdateUiRunnable()
    uiHandler?.post(runnable)
    updateUiRunnable = runnable

    val relatedContentRV = binding?.root?.findViewById<RecyclerView>(R.id.related_videos_rv)
    if (playerLayoutType != null) {
      // Layouts B and D share the B adapter and C has its own. A, unknown names and a null type
      // fall back to the A adapter.
      if (playerLayoutType.equals(PLAYER_LAYOUT_B, ignoreCase = true) || playerLayoutType.equals(
          PLAYER_LAYOUT_D, ignoreCase = true
        )
      ) {
        // The description is shown only when showAssetDescription is 1. A size of -1.0 is passed
        // when no layout is known.
        playerAdapter = PlayerBAdapter(LivePlayerFragment.getPlayerContentsFrom(contents), this, presenter,
          playerLayout,
          this,
          playerLayout != null && playerLayout!!.showAssetDescription == 1,
          if (playerLayout != null) playerLayout!!.assetDescriptionSize else -1.0,
          accessibilityIDs as PlayerRelatedAccessibilityIDs?
        )
      } else if (playerLayoutType.equals(PLAYER_LAYOUT_C, ignoreCase = true)) {
        playerAdapter = PlayerCAdapter(LivePlayerFragment.getPlayerContentsFrom(contents), this, presenter, playerLayout,
          this,
          playerLayout != null && playerLayout!!.showAssetDescription == 1,
          if (playerLayout != null) playerLayout!!.assetDescriptionSize else -1.0,
          accessibilityIDs as PlayerRelatedAccessibilityIDs?
        )
      } else {
        playerAdapter = PlayerAAdapter(LivePlayerFragment.getPlayerContentsFrom(contents), playerLayout, this, true, this, presenter,
          playerLayout != null && playerLayout!!.showAssetDescription == 1,
          if (playerLayout != null) playerLayout!!.assetDescriptionSize else -1.0,
          accessibilityIDs as PlayerRelatedAccessibilityIDs?
        )
      }
    } else {
      playerAdapter = PlayerAAdapter(LivePlayerFragment.getPlayerContentsFrom(contents), playerLayout, this, true, this, presenter,
        playerLayout != null && playerLayout!!.showAssetDescription == 1,
        if (playerLayout != null) playerLayout!!.assetDescriptionSize else -1.0,
        accessibilityIDs as PlayerRelatedAccessibilityIDs?
      )
    }
    // A missing orientation counts as horizontal.
    val isHorizontal = playerLayout?.orientation == null ||
      playerLayout?.orientation.equals("horizontal", ignoreCase = true)
    // Horizontal lists take their span count from rows and vertical lists from columns. Without a
    // layout the defaults are 1 and 3.4.
    val spanCount = if (playerLayout != null) {
      if (isHorizontal) playerLayout?.rows else playerLayout?.columns
    } else {
      if (isHorizontal) 1f else 3.4f
    }
    // The span is rounded and kept at least 1: 3.4 becomes 3, and a missing value becomes -1 and
    // then 1.
    relatedContentRV?.layoutManager = GridLayoutManager(
      activity,
      (spanCount ?: -1f).roundToInt().coerceAtLeast(1),
      if (isHorizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL,
      false
    )
    relatedContentRV?.adapter = playerAdapter
    // Selects and scrolls to the current channel in the new adapter.
    expand(positionToPlay)

    //Disable settings button until player stars play
    binding?.root?.findViewById<View>(R.id.settings_bt)?.visibility = View.INVISIBLE
    //Use a non-indeterminate seekbar to be able to set the markers on the timeline
    binding?.root?.findViewById<View>(R.id.seek_bar)?.visibility = View.GONE
    (binding?.root?.findViewById<View>(R.id.seek_bar) as? SeekBar)?.isIndeterminate = false
    // Any scroll of the list counts as interaction and restarts the auto-hide timer.
    val rvScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
      override fun onScrolled(
        recyclerView: RecyclerView,
        dx: Int,
        dy: Int,
      ) {
        super.onScrolled(recyclerView, dx, dy)
        restartControlsTimer()
      }
    }
    relatedContentRV?.removeOnScrollListener(rvScrollListener)
    relatedContentRV?.addOnScrollListener(rvScrollListener)

    //TOUCH REACTION
    binding?.root?.findViewById<View>(R.id.player_view)?.setOnTouchListener(this)
    binding?.root?.findViewById<View>(R.id.ad_learn_more_button)?.setOnClickListener(this)
    binding?.root?.findViewById<View>(R.id.back_bt)?.setOnClickListener(this)
    binding?.root?.findViewById<View>(R.id.ad_back_bt)?.setOnClickListener(this)
    // The settings button opens the dialog directly instead of going through onClick.
    binding?.root?.findViewById<View>(R.id.settings_bt)?.setOnClickListener { toggleSettings() }
    // Each bound label comes from presenter.loadString, with the resource string passed as the
    // key.
    binding?.setVariable(BR.audioText, presenter?.loadString(getString(R.string.audio_key)))
    binding?.setVariable(BR.subtitlesText, presenter?.loadString(getString(R.string.subtitles_key)))
    binding?.setVariable(BR.videoText, presenter?.loadString(getString(R.string.video_key)))
    binding?.setVariable(BR.back, presenter?.loadString(getString(R.string.back)))
    binding?.setVariable(BR.settings, presenter?.loadString(getString(R.string.settings_key)))
    binding?.setVariable(BR.accessibilityIDs, accessibilityIDs)
  }

  /**
   * Builds a new settings dialog on the current player view each time. It shows nothing when there
   * is no activity or player view.
   */
  private fun toggleSettings() {
    val activity = activity ?: return

    restartControlsTimer()

    playerSettingsDialogFragment = playerView?.let {
      PlayerSettingsDialogFragment.newInstance(
        it
      )
    }

    playerSettingsDialogFragment?.show(activity.supportFragmentManager, "player_settings_dialog")
  }

  private var playerSettingsDialogFragment: PlayerSettingsDialogFragment? = null

  /**
   * Inflates one of the four layouts by name, adds layout-specific wiring, then hides the controls
   * that every layout shares. Any name other than the four constants, including an empty one, gets
   * layout A.
   */
  private fun initializePlayerLayout(inflater: LayoutInflater, container: ViewGroup?, playerType: String): View? {
    when (playerType) {
      PLAYER_LAYOUT_A -> {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_live_player_a, container, false)
        (binding as? FragmentLivePlayerABinding)?.setIsLive(true)
      }
      PLAYER_LAYOUT_B -> {
        binding = DataBindingUtil.inflate(
          inflater,
          R.layout.fragment_player_b,
          container,
          false
        )
        // Adds the item decoration once the top bar has been laid out. The listener removes itself
        // first, so it runs only on the first layout pass. Index 0 puts the decoration ahead of
        // any others.
        binding?.root?.findViewById<View>(R.id.top_bar)?.viewTreeObserver
          ?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
          override fun onGlobalLayout() {
            binding?.root?.findViewById<View>(R.id.top_bar)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            val itemDecorator = PlayerBItemDecorator()
            (binding?.root?.findViewById<View>(R.id.related_videos_rv) as? RecyclerView)?.addItemDecoration(itemDecorator, 0)
          }
        })
        (binding as? FragmentPlayerBBinding)?.setIsLive(true)
      }
      PLAYER_LAYOUT_C -> {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_player_c, container, false)
        // Layout C also routes its own backward, forward, previous and next buttons to onClick.
        binding?.root?.findViewById<View>(R.id.circular_seek_bar)?.isClickable = false
        //Player controls
        binding?.root?.findViewById<View>(R.id.backward_video)?.setOnClickListener(this)
        binding?.root?.findViewById<View>(R.id.forward_video)?.setOnClickListener(this)
        binding?.root?.findViewById<View>(R.id.previous_video)?.setOnClickListener(this)
        binding?.root?.findViewById<View>(R.id.next_video)?.setOnClickListener(this)
        // Posted, so the layout rules are applied only after the view is attached.
        binding?.root?.findViewById<View>(R.id.related_videos_rv)?.post {
          // Place the related videos list below the top bar, aligned to the bottom
          val relatedVideosParams =
            binding?.root?.findViewById<View>(R.id.related_videos_rv)?.layoutParams as? RelativeLayout.LayoutParams
          relatedVideosParams?.addRule(RelativeLayout.BELOW, R.id.top_bar)
          relatedVideosParams?.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
          binding?.root?.findViewById<View>(R.id.related_videos_rv)?.layoutParams = relatedVideosParams
        }
        (binding as? FragmentPlayerCBinding)?.setIsLive(true)
      }
      PLAYER_LAYOUT_D -> {
        binding = DataBindingUtil.inflate(
          inflater,
          R.layout.fragment_player_d,
          container,
          false
        )
        binding?.root?.findViewById<View>(R.id.top_bar)?.viewTreeObserver
          ?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
          override fun onGlobalLayout() {
            binding?.root?.findViewById<View>(R.id.top_bar)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            val itemDecorator = PlayerBItemDecorator()
            (binding?.root?.findViewById<View>(R.id.related_videos_rv) as? RecyclerView)?.addItemDecoration(itemDecorator, 0)
          }
        })
        // Layout D places the bottom controls above the top bar.
        val bottomPlayerParams =
          binding?.root?.findViewById<View>(R.id.bottom_container)?.layoutParams as? RelativeLayout.LayoutParams
        bottomPlayerParams?.addRule(RelativeLayout.ABOVE, R.id.top_bar)
        binding?.root?.findViewById<View>(R.id.bottom_container)?.layoutParams = bottomPlayerParams
        (binding as? FragmentPlayerDBinding)?.setIsLive(true)
      }
      else -> {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_live_player_a, container, false)
        (binding as? FragmentLivePlayerABinding)?.setIsLive(true)
      }
    }
    // Live playback hides play/pause, the button row and both seek bars. The seek bar is made
    // non-indeterminate so it can later show progress and ad markers.
    binding?.root?.findViewById<View>(R.id.play_pause_bt)?.visibility = View.GONE
    if (binding?.root?.findViewById<View>(R.id.buttons_container) != null) {
      binding?.root?.findViewById<View>(R.id.buttons_container)?.visibility = View.GONE
    }

    //Hide default seekBar
    if (binding?.root?.findViewById<View>(R.id.seek_bar) != null) {
      binding?.root?.findViewById<View>(R.id.seek_bar)?.visibility = View.GONE
      (binding?.root?.findViewById<View>(R.id.seek_bar) as? SeekBar)?.isIndeterminate = false
    }

    //Hide default circular seek bar
    if (binding?.root?.findViewById<View>(R.id.circular_seek_bar) != null) {
      binding?.root?.findViewById<View>(R.id.circular_seek_bar)?.visibility = View.GONE
      binding?.root?.findViewById<View>(R.id.circular_seek_bar)?.isClickable = false
    }
    // Returning true consumes every touch on the ad progress bar, so it cannot be dragged.
    binding?.root?.findViewById<View>(R.id.ad_progress_bar)?.setOnTouchListener { _, _ -> true }
    return binding?.root
  }

  override fun updateFavourites(favouritesList: List<AccountInfoResponse.Favourites>?) {
    if (favouritesList != null && favouritesList.isNotEmpty()) {
      val favouriteIds = mutableListOf<String>()
      for (favourite in favouritesList) {
        favouriteIds.add("${favourite?.assetId}")
      }
    }
  }

  override fun displayLoading(isLoading: Boolean) {
    binding?.root?.findViewById<View>(R.id.loading_container)?.visibility = if (isLoading) View.VISIBLE else View.GONE
  }

  /**
   * Returns a runnable that reposts itself every 1000 ms on uiHandler until removed. Seek bar
   * progress is the elapsed percentage of the programme, not the stream position. The labels show
   * the programme's start and end as HH:mm. Schedule times are in seconds, so they are multiplied
   * by 1000 before building each Date.
   */
  private fun getUpdateUiRunnable(): Runnable {
    return object : Runnable {
      override fun run() {
        // Because this check repeats every second, playback stays paused for as long as the PIN
        // popup is showing.
        if (popupWindow != null && popupWindow?.isShowing == true) {
          playerView?.pause(false)
        }
        val currentProgram = getCurrentProgram(currentContent)
        getSeekBar()?.progress = getProgressOfContent(currentProgram)
        getSeekBar()?.secondaryProgress = getProgressOfContent(currentProgram)

        // Layout C also mirrors the percentage on the circular seek bar.
        if (binding is ActivityPlayerCBinding? || binding is FragmentPlayerCBinding?) {
          (binding?.root?.findViewById<View>(R.id.circular_seek_bar) as? CircularSeekBar)?.progress =
            getProgressOfContent(
              currentProgram
            ).toFloat()
        }
        val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Without a current programme, both time labels are hidden.
        if (currentProgram != null) {
          updateCurrentTime(simpleDateFormat.format(Date(currentProgram.startTime * 1000L)))
          getTotalTimeTextView()?.text = simpleDateFormat.format(
            Date(currentProgram.endTime * 1000L)
          )
        } else {
          binding?.root?.findViewById<View>(R.id.current_time_tv)?.visibility = View.INVISIBLE
          binding?.root?.findViewById<View>(R.id.total_time_tv)?.visibility = View.INVISIBLE
        }
        // The settings button appears only once the player reports that it can show its popup;
        // loadViewStyles starts it hidden.
        binding?.root?.findViewById<View>(R.id.settings_bt)?.visibility =
            if (playerView?.canShowPopup() == true) View.VISIBLE else View.INVISIBLE
        uiHandler?.postDelayed(this, 1000)
      }
    }
  }

  private var uiHandler: Handler? = null
  private var updateUiRunnable: Runnable? = null

  /**
   * Starts nextVideo unless it is already the current content and is playing or buffering. The
   * isUserAuthorized gate may start the entitlement or PIN flow instead, which later comes back
   * through onVideoInfo.
   */
  private fun playVideo(nextVideo: Contents?) {
    LivePlayerFragment.goFullScreen(activity)
    if (currentContent != null && currentContent?.id == nextVideo?.id) {
      if (playerView != null && playerView?.isPlaying == true) {
        return
      } else if (playerView != null && playerView?.isBuffering == true) {
        return
      }
    }
    // Set before the gate, so popups and later callbacks refer to the content the user asked for.
    currentContent = nextVideo
    if (isUserAuthorized.apply(nextVideo)) {
      isUserAuthorized = ListUtils.Predicate { true }
      // With no stored params, a fresh stream is built from the content's live stream, starting at
      // lastPlayedPos, or at 0 when that is -1. play() and onPinCheck clear the params, so a newly
      // chosen channel takes this branch. Otherwise the stored params are paused, replayed and
      // resumed.
      if (playerView?.playVideoParams == null) {
        playerView?.playVideo(
          playVideoParams = currentContent?.getStreamFromType("live")
          ?.createPlayVideoParams(if(lastPlayedPos == -1L) 0 else lastPlayedPos, currentContent)
        )
      } else {
        playerView?.pause()
        playerView?.playVideo()
        playerView?.resume()
      }
    }
    binding?.root?.findViewById<RecyclerView>(R.id.related_videos_rv)
    expand(positionToPlay)
  }

  /**
   * Do when finish playing, or pressing back
   */
  private fun exitPlayer() {
    if (context == null) {
      return
    }

    // Set on every exit that gets past the null context check.
    SharedPreferencesUtils.setValidateAutoplayEntitlements(true)

    // Chooses the exit path by host type. PlayerActivity and any other AppCompatActivity use the
    // back press. LivePlayerActivity receives the channel id and playback position, with -1 when
    // there is no player view.
    when (context) {
      null,
      is PlayerActivity -> {
        val playerActivity = activity as? PlayerActivity
        playerActivity?.let {
          it.onBackPressed()
        }
      }
      is LivePlayerActivity -> {
        val livePlayerActivity = activity as? LivePlayerActivity
        livePlayerActivity?.let {
          it.handleBackPress(currentlyPlayingChId ?: "",
            playerView?.playbackPosition ?: -1
          )
        }
      }
      else -> {
        val activity = context as? AppCompatActivity
        activity?.onBackPressed()
      }
    }
  }

  /**
   * Registered only between onResume and onPause. An intent without a true PLAYER_EXIT extra is
   * ignored.
   */
  private var playerBackPressBroadcastReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.getBooleanExtra("PLAYER_EXIT", false)) {
        exitPlayer()
      }
    }
  }

  /**
   * Cancelling first keeps at most one hide pending, so each interaction pushes the hide
   * controlsTimeout ms into the future.
   */
  private fun restartControlsTimer() {
    cancelControlsTimer()
    controlsHandler.postDelayed(hideControlsRunnable, controlsTimeout)
  }

  private fun cancelControlsTimer() {
    controlsHandler.removeCallbacks(hideControlsRunnable)
  }

  private var isClosedCaptionEnabled: Boolean? = false
  /**
   * hide = true hides the top bar and, when a layout is known, the related list; false shows them.
   * The title is refreshed from the current content on both paths.
   */
  private fun showHideControllers(hide: Boolean) {
    if (currentContent != null) {
      (binding?.root?.findViewById<View>(R.id.top_bar)
      ?.findViewById<View>(R.id.title) as? TextView)?.text = currentContent?.name ?: ""
    }
    binding?.root?.findViewById<View>(R.id.top_bar)?.visibility = if (hide) View.INVISIBLE else View.VISIBLE
    if (playerLayout != null) {
      binding?.root?.findViewById<View>(R.id.related_videos_rv)?.visibility = if (hide) View.GONE else View.VISIBLE
    }
  }

  /**
   * Clears the popup wait and plays the content at the given index. The bookmark arguments are not
   * used here.
   */
  override fun onContinueWatching(continueWatching: Boolean, positionToPlay: Int, bookmark: Long) {
    waitForPopup = false
    playVideo(contents[positionToPlay])
  }

  override fun onContinueWatchingDismissed(positionToPlay: Int, bookmark: Long) {
    //When user dismisses ContinueWatchingPopup -> Exit player
    exitPlayer()
  }

  /**
   * Both PIN callbacks clear waitForPopup and let the presenter validate the PIN. The presenter
   * answers through onPinCheckFromPlayerFragment or onPinCheck.
   */
  override fun onPinInserted(pin: String, positionToPlay: Int) {
    waitForPopup = false
    presenter?.checkParentalPinPlayerFragment(pin, positionToPlay)
  }

  override fun onPinInserted(pin: String) {
    waitForPopup = false
    presenter?.checkParentalPin(pin)
  }

  /**
   * Dismissing the PIN popup leaves the player through the back press.
   */
  override fun onPopupDismiss() {
    //When user dismisses popup -> Exit player
    if (activity != null) activity?.onBackPressed()
  }

  /**
   * A press cancels the auto-hide timer. A release restarts it and toggles the controls: a visible
   * top bar is hidden and a hidden one is shown. Returning true consumes the touch, which is why
   * performClick is called by hand on release.
   */
  override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
      cancelControlsTimer()
    }
    if (motionEvent.action == MotionEvent.ACTION_UP) {
      binding?.root?.findViewById<View>(R.id.player_view)?.performClick()
      restartControlsTimer()
      val isTopBarVisible = binding?.root?.findViewById<View>(R.id.top_bar)?.visibility == View.VISIBLE
      showHideControllers(isTopBarVisible)
    }
    return true
  }

  /**
   * Both seek bar types forward to the same private handlers, which read the progress from the
   * view itself.
   */
  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    onProgressChanged(seekBar, fromUser)
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) {
    onStartTracking()
  }

  override fun onStopTrackingTouch(seekBar: SeekBar) {
    onStopTracking(seekBar)
  }

  override fun onProgressChanged(circularSeekBar: CircularSeekBar, progress: Float, fromUser: Boolean) {
    onProgressChanged(circularSeekBar, fromUser)
  }

  override fun onStopTrackingTouch(seekBar: CircularSeekBar) {
    onStopTracking(seekBar)
  }

  override fun onStartTrackingTouch(seekBar: CircularSeekBar) {
    onStartTracking()
  }

  /**
   * Progress is a 0–100 percentage of the video duration. While dragging, 25 of a 3600000 ms
   * duration shows 900000 ms. Without a player view the duration is -1, so the value comes out
   * negative.
   */
  private fun onProgressChanged(seekbar: View, fromUser: Boolean) {
    val progress = when (seekbar) {
      is SeekBar -> seekbar.progress.toFloat()
      is CircularSeekBar -> seekbar.progress
      else -> 0F
    }

    if (fromUser) {
      val progressChanged = (progress / 100f * (playerView?.videoDuration ?: -1)).toLong()
      updateCurrentTime(
        TimeUtils.convertMillisecondsToProgressFormatWith3(
          progressChanged, playerView != null && playerView?.isAdRunning == false
        )
      )
    }
  }

  /**
   * Seeks to the chosen percentage of the duration: 40 of 600000 ms gives 240000 ms. It then
   * restarts the UI runnable that onStartTracking removed.
   */
  private fun onStopTracking(seekbar: View) {
    val progress = when (seekbar) {
      is SeekBar -> seekbar.progress.toFloat()
      is CircularSeekBar -> seekbar.progress
      else -> 0F
    }

    playerView?.seekTo(((progress * 0.01) * (playerView!!.videoDuration)).roundToLong())

    updateUiRunnable?.let { uiHandler?.post(it) }
    restartControlsTimer()
  }

  /**
   * Stops the UI runnable, so its one-second updates do not overwrite the thumb while the user
   * drags it.
   */
  private fun onStartTracking() {
    updateUiRunnable?.let { uiHandler?.removeCallbacks(it) }
    cancelControlsTimer()
  }

  /**
   * Every click restarts the auto-hide timer first.
   */
  override fun onClick(view: View) {
    restartControlsTimer()
    when (view.id) {
      R.id.back_bt, R.id.ad_back_bt -> exitPlayer()
      R.id.play_pause_bt, R.id.play_pause_ad_bt -> {
        if (playerView != null && playerView?.isPaused == true) {
          playerView?.resume()
        } else {
          playerView?.pause()
        }
      }
      // Jumps back 10000 ms, clamped at 0: a position of 4000 seeks to 0.
      R.id.backward_video -> {
        if (playerView != null) {
          playerView?.seekTo(
            (playerView!!.playbackPosition - 10000).coerceAtLeast(0))
        }
      }
      // Jumps forward 10000 ms, clamped at the video duration.
      R.id.forward_video -> {
        if (playerView != null) {
          playerView?.seekTo(
            (playerView!!.playbackPosition + 10000).coerceAtMost(playerView!!.videoDuration)
          )
        }
      }
      R.id.previous_video -> previousVideo()
      R.id.next_video -> nextVideo()
      // Opens the ad's external link only when the player has one.
      R.id.ad_learn_more_button -> if (playerView?.getAdExternalUrl() != null) {
        startActivity(
          Intent(
            Intent.ACTION_VIEW,
            playerView?.getAdExternalUrl()
          )
        )
      }
      R.id.toolbar -> showHideControllers(binding?.root?.findViewById<View>(R.id.toolbar)?.visibility == View.VISIBLE)
    }
  }

  /**
   * Switches to the channel at the given list position. Tapping the position already playing only
   * restarts the timer. When a PIN is needed, it stops here until onPinCheck. Free content loads
   * video info directly; other content goes through checkEntitlements and onEntitlements.
   */
  override fun play(playerContentPosition: Int, assetId: String) {
    restartControlsTimer()
    if (playerContentPosition == positionToPlay) return //It was already playing the video
    if (validateParental(playerContentPosition)) return
    positionToPlay = playerContentPosition
    // The new channel starts from 0, and its id becomes the channel reported on exit.
    lastPlayedPos = -1
    currentlyPlayingChId = assetId
    val nextContentToPlay = contents[playerContentPosition]
    if (nextContentToPlay?.isFreeToPlay == true) {
      displayLoading(true)
      canShowPopup = true
      // Clearing the params makes playVideo build a new stream for the new content.
      playerView?.setPlayVideoParams(null)
      isUserAuthorized = ListUtils.Predicate { true }
      presenter?.getVideoInfo(contents[playerContentPosition])
    } else {
      presenter?.checkEntitlements(contents[playerContentPosition])
    }
  }

  /**
   * The shared selected position is stored even for -1, which then returns without touching the
   * list. The A adapter gets the playing position from the field and the expanded position from
   * the argument. B and C select the item and scroll inside a post.
   */
  override fun expand(playerContentPosition: Int) {
    restartControlsTimer()
    LiveTvUtils.selectedChannelPosition = playerContentPosition
    if (playerContentPosition == -1) return
    val relatedContentRV = binding?.root?.findViewById<RecyclerView>(R.id.related_videos_rv)
    val playerAdapter = relatedContentRV?.adapter
    if (playerAdapter == null || playerAdapter is PlayerAAdapter) {
      (relatedContentRV?.adapter as? PlayerAAdapter)?.setPlayingPosition(positionToPlay)
      (playerAdapter as? PlayerAAdapter)?.expand(playerContentPosition)
    } else if (playerAdapter is PlayerBAdapter) {
      playerAdapter.select(playerContentPosition)
      relatedContentRV?.post {
        relatedContentRV.smoothScrollToPosition(playerContentPosition)
      }
    } else if (playerAdapter is PlayerCAdapter) {
      playerAdapter.select(playerContentPosition)
      relatedContentRV?.post {
        relatedContentRV.smoothScrollToPosition(playerContentPosition)
      }
    }
  }

  /**
   * Toggles by the current flag: a favourite is removed, anything else is added. The asset id
   * string must parse as an Int, or toInt throws.
   */
  override fun addOrRemoveFavourite(playerContent: PlayerContent) {
    restartControlsTimer()
    val assetId = playerContent.getAssetId().toInt()
    if (playerContent.isFavourite) {
      presenter?.removeFavourite(assetId)
    } else {
      presenter?.setFavourite(assetId)
    }
  }

  override fun getFavourites() {
    presenter?.getFavourites()
  }

  /**
   * Fetches the page after the first block's first playlist and appends it. A missing page link
   * returns, and so do index or null errors on empty blocks or content lists.
   */
  override fun loadMore() {
    var nextPageUrl: String? = null
    try {
      nextPageUrl = epgData?.blocks?.get(0)?.content
      ?.get(0)?.playlist?.pagination?.url?.next
    } catch (e: IndexOutOfBoundsException) {
      return
    } catch (e: NullPointerException) {
      return
    }
    if (nextPageUrl != null && presenter != null) {
      nextPageUrl = epgData?.blocks?.get(0)?.content
      ?.get(0)?.playlist?.pagination?.url?.next
      presenter!!.fetchEpgPage(
        nextPageUrl
      ) { epgResponse: EpgResponse? ->
        epgData = epgResponse?.data
        // The fetched page replaces epgData. Its contents are added to the adapter and merged into
        // contents by id, and positionToPlay is searched again in the merged list.
        if (playerAdapter == null || playerAdapter is BasePlayerAdapter) {
          (playerAdapter as? BasePlayerAdapter)?.addItems(
            LivePlayerFragment.getPlayerContentsFrom(
              epgData?.blocks?.get(0)?.content
              ?.get(0)?.playlist?.contents
            )
          )
          updatePlayerContents(epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents)
          updatePositionToPlay()
        }
        null
      }
    }
  }

  /**
   * Routes a settings choice to the matching track selector; other option types are ignored.
   */
  override fun onClick(format: VideoSettings, optionType: VideoSettingsAdapter.OptionType) {
    when (optionType) {
      VideoSettingsAdapter.OptionType.SUBTITLE -> playerView?.selectSubtitleTrack(format)
      VideoSettingsAdapter.OptionType.AUDIO -> playerView?.selectAudioTrack(format)
      VideoSettingsAdapter.OptionType.VIDEO -> playerView?.selectVideoTrack(format)
      else -> {}
    }
  }

  override fun onPlayerInitialized() {
    cdrAnalyticsViewModel?.sendAnalytics(AppIdentifiers(AppIdentifiers.Source.VOD_PLAYER, "com.example.player"))
  }

  /**
   * Player callbacks can arrive after the fragment is detached, so isAdded guards the getString
   * calls. Hides the loading overlay, sets the play/pause text and description from playOnReady,
   * and hides the controls.
   */
  override fun onPlayerReady(playOnReady: Boolean) {
    if (!isAdded)
      return
    displayLoading(false)
    (binding?.root?.findViewById<View>(R.id.play_pause_bt) as? TextView)?.text =
      getString(if (playOnReady) R.string.fa_pause else R.string.fa_play)
    (binding?.root?.findViewById<View>(R.id.play_pause_bt) as? TextView)?.contentDescription =
      presenter?.loadString(getString(if (playOnReady) R.string.pause else R.string.play))
    showHideControllers(true)
  }

  override fun onBuffering() {
    displayLoading(true)
  }

  /**
   * These three lookups return the ad views while an ad runs and the programme views otherwise, so
   * callers update whichever set is on screen.
   */
  fun getCurrentTimeTextView(): TextView? {
    return binding?.root?.findViewById(
      if (playerView != null && playerView?.isAdRunning == true)
        R.id.ad_progress_label
      else
        R.id.current_time_tv
    )
  }

  fun getTotalTimeTextView(): TextView? {
    return binding?.root?.findViewById(
      if (playerView != null && playerView?.isAdRunning == true)
        R.id.ad_duration_label
      else
        R.id.total_time_tv
    )
  }

  fun getSeekBar(): SeekBar? {
    return binding?.root?.findViewById(
      if (playerView != null && playerView?.isAdRunning == true)
        R.id.ad_progress_bar
      else
        R.id.seek_bar
    )
  }

  /**
   * During an ad, the loaded counter string has {{AD_COUNTER}} and {{AD_TOTAL}} replaced by the
   * current ad index and the ad count. A space and the given text follow.
   */
  fun updateCurrentTime(defaultProgressText: String?) {
    if (playerView != null && playerView?.isAdRunning == true) {
      getCurrentTimeTextView()?.text = StringBuilder()
      .append(
        presenter?.loadString(getString(R.string.player_ads_counter_information))?.replace(
          "{{AD_COUNTER}}",
          playerView?.currentAdIndex.toString()
        )?.replace(
          "{{AD_TOTAL}}", playerView?.numberOfAds.toString()
        )
      ).append(" ").append(defaultProgressText)
    } else {
      getCurrentTimeTextView()?.text = defaultProgressText
    }
  }

  /**
   * Markers are set only when the current seek bar is a MarkedSeekBar. The percentage list is used
   * and the time list is ignored.
   */
  override fun onAdMarkerListLoaded(
    adMarkerTimeList: List<Long>,
    adMarkerPercentageList: List<Int>,
  ) {
    (getSeekBar() as? MarkedSeekBar)?.setMarkersPositions(adMarkerPercentageList)
  }

  /**
   * After 1000 ms, swaps to the ad layout and sets the guidelines. The left one is 0.05 on tablets
   * and 0.1 otherwise. The right one is 0.8 or 0.75 with a learn-more link, and 0.95 or 0.9
   * without.
   */
  override fun onAdBreakStarted() {
    Handler().postDelayed({
      onPlayerReady(true)
      binding?.root?.findViewById<View>(R.id.ad_player_layout)?.visibility = View.VISIBLE
      binding?.root?.findViewById<View>(R.id.live_player_layout)?.visibility = View.GONE
      binding?.root?.findViewById<View>(R.id.play_pause_ad_bt)?.visibility = View.GONE
      (binding?.root?.findViewById<View>(R.id.ad_player_controls_vertical_guideline_1) as? Guideline)?.setGuidelinePercent(
        if (App.isTablet) 0.05f else 0.1f
      )
      (binding?.root?.findViewById<View>(R.id.ad_learn_more_button) as? Button)?.text =
        presenter?.loadString(getString(R.string.trial_landing_screen_learn_more))
      binding?.root?.findViewById<View>(R.id.ad_learn_more_button)?.visibility =
        if (playerView?.getAdExternalUrl() == null) View.GONE else View.VISIBLE
      val parentGuidelineValue =
        if (playerView?.getAdExternalUrl() != null) {
          if (App.isTablet) 0.8f else 0.75f
        } else {
          if (App.isTablet) 0.95f else 0.9f
        }
      (binding?.root?.findViewById<View>(R.id.ad_player_controls_vertical_guideline_2) as? Guideline)?.setGuidelinePercent(parentGuidelineValue)
    }, 1000)
  }

  /**
   * Restores the live layout after the same 1000 ms delay used when the break starts.
   */
  override fun onAdBreakEnded() {
    Handler().postDelayed({
      binding?.root?.findViewById<View>(R.id.ad_player_layout)?.visibility = View.GONE
      binding?.root?.findViewById<View>(R.id.live_player_layout)?.visibility = View.VISIBLE
    }, 1000)
  }

  /**
   * The background image is shown only during a cast session.
   */
  override fun onCastSessionStarted() {
      binding?.root?.findViewById<View>(R.id.background_image)?.visibility = View.VISIBLE
  }

  override fun onCastStreamLoading() {
    onBuffering()
  }

  override fun onCastSessionEnded() {
    binding?.root?.findViewById<View>(R.id.background_image)?.visibility = View.GONE
  }

  /**
   * Once the cast stream loads, the poster is set, the expanded cast controller opens and the
   * hosting activity finishes.
   */
  override fun onCastStreamLoaded() {
    onPlayerReady(true)
    ImageUtils.setImage(
      binding?.root?.findViewById<View>(R.id.background_image) as? ImageView, currentContent?.image?.imageUrl
    )
    showExpandedController()
    activity?.finish()
  }

  /**
   * Advances to the next channel unless a popup is being awaited.
   */
  override fun onVideoEnded() {
    if (waitForPopup) {
      return
    }
    displayLoading(false)
    nextVideo()
  }

  private fun nextVideo() {
    playVideo(positionToPlay + 1)
  }

  private fun previousVideo() {
    playVideo(positionToPlay - 1)
  }

  /**
   * Navigates by list index. A negative index does nothing, and a current content of type movies
   * exits the player. Only indices before the last one are played through play(); the last index
   * and beyond exit. With 5 items, index 3 plays, while 4 and 5 exit.
   */
  fun playVideo(positionToPlay: Int) {
    if (positionToPlay < 0) return
    if (currentContent?.type.equals("movies", ignoreCase = true)) {
      exitPlayer()
      return
    }
    if (positionToPlay == contents.size - 1) exitPlayer()
    else if (positionToPlay < contents.size - 1) {
      play(positionToPlay, contents[positionToPlay]?.id.toString())
    } else {
      exitPlayer()
    }
  }

  /**
   * Shows the stream error, and leaves the player only when there is no internet.
   */
  override fun onPlayerError(errorCode: String?) {
    displayLoading(false)
    presenter?.let { showStreamError(activity, it) }
    if (!AppUtils.hasInternet()) {
      exitPlayer()
    }
  }

  override fun displayContent(data: EpgResponse.Data?) {
    displayContent(data, null)
  }

  /**
   * Appends only contents whose id is not already in the list, keeping the existing order and
   * positions. Each new item scans the whole list. Null input adds nothing but still notifies the
   * adapter.
   */
  private fun updatePlayerContents(mContents: List<Contents>?) {
    for (c in mContents ?: emptyList()) {
      var found = false
      for (c2 in contents) {
        if (c2?.id == c.id) {
          found = true
          break
        }
      }
      if (!found) {
        contents.add(c)
      }
    }
    playerAdapter?.notifyDataSetChanged()
  }

  /**
   * Change the positionToPlay according to the current video loaded
   */
  private fun updatePositionToPlay() {
    // The first match wins, by current content id, or by channelId when it is not -1. With no
    // match, positionToPlay keeps its previous value. Contents with ids 7, 9 and 12 and a
    // channelId of 9 give 1.
    val lastPosition = contents.size - 1
    if (lastPosition >= 0) {
      for (i in 0..lastPosition) {
        if ((currentContent != null && contents[i]?.id == currentContent?.id)
                || (channelId != -1 && contents[i] != null && channelId == contents[i]!!.id)) {
          positionToPlay = i
          break
        }
      }
    }
  }

  /**
   * Stores the EPG data, then fetches the channel's asset before filling the list. The asset
   * response is the fallback content when the channel is not in the list. positionToPlay is
   * recomputed from -1, so no match leaves it at -1.
   */
  override fun displayContent(epgData: EpgResponse.Data?, onNowData: EpgResponse.Data?) {
    this.epgData = epgData
    this.onNowData = onNowData
    presenter?.getAssetDetails(channelId.toString()) { assetResponse: AssetResponse? ->
      contents.clear()
      contents.addAll(epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents ?: emptyList())
      (binding?.root?.findViewById<View>(R.id.related_videos_rv) as? RecyclerView)?.adapter?.notifyDataSetChanged()
      positionToPlay = -1
      updatePositionToPlay()
      // The channel is not on the first page, so the next page is fetched once, merged and
      // searched again, then the match or the asset is loaded. Without a next page, nothing is
      // loaded.
      if (positionToPlay == -1) {
        val nextPageUrl = epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.pagination?.url?.next
        if (nextPageUrl != null && presenter != null) {
          presenter!!.fetchEpgPage(
            this.epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.pagination?.url?.next
          ) { epgResponse: EpgResponse? ->
            this.epgData = epgResponse?.data
            updatePlayerContents(
              this.epgData?.blocks?.get(0)?.content?.get(0)?.playlist?.contents
            )
            updatePositionToPlay()
            presenter?.getVideoInfo(if (positionToPlay >= 0) contents[positionToPlay] else assetResponse?.dataAsset)
            null
          }
        }
      } else {
        presenter?.getVideoInfo(if (positionToPlay >= 0) contents[positionToPlay] else assetResponse?.dataAsset)
      }
      // For autoplay entry, the PIN state is copied from the autoplay PIN flag.
      if (isFromAutoPlay) {
        AppUtils.setHasInsertedParentalPin(AppUtils.hasInsertedParentalPinForAutoPlay())
      }
      // Free content passes when its id already passed the PIN, or when handleParental shows no
      // popup; handleParental then also sets positionToPlay and loads the video. Paid content
      // starts the entitlement check and fails the gate, so playVideo does not start it.
      isUserAuthorized = ListUtils.Predicate { content: Contents? ->
        if (content != null && content.isFreeToPlay) {
          !(!contentsIdsWithParentalPinChecked.contains(content.id) && handleParental(contents.indexOf(content)))
        } else {
          presenter?.checkEntitlements(content)
          false
        }
      }
      null
    }
  }

  /**
   * Final step before playback on every channel change. A missing response or content shows an
   * error. The first call takes the layout from the response and builds the list. Each call then
   * scrolls the list to the playing channel, attaches the stream to the content, moves the
   * bookmark observer to the new asset and plays it.
   */
  override fun onVideoInfo(videoInfoResponse: VideoInfoResponse?, content: Contents?) {
    if (videoInfoResponse == null || content == null) {
      val errorResponse: Error = Error(presenter?.loadString(getString(R.string.error_occurred_key)))
      onError(errorResponse)
      displayLoading(false)
      return
    }

    if (playerAdapter == null) {
      playerLayout = videoInfoResponse.data?.screen?.blocks?.get(0)?.content?.get(0)?.layout
      loadViewStyles()
    }

    val relatedVideosRV: RecyclerView? = binding?.root?.findViewById(R.id.related_videos_rv)
    if ((relatedVideosRV?.layoutManager) != null) {
      // Snaps the target item to the start of the list, horizontally or vertically.
      val smoothScroller: RecyclerView.SmoothScroller =
        object : LinearSmoothScroller(App.getInstance().applicationContext) {
          override fun getHorizontalSnapPreference(): Int = SNAP_TO_START

          override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        }
      try {
        // The target is positionToPlay, or 0 when it is negative or past the adapter's last index.
        // With 5 items, a position of 7 scrolls to 0.
        val lastIndex: Int = relatedVideosRV.adapter?.let { it.itemCount - 1 } ?: -1
        if (positionToPlay >= 0) {
          smoothScroller.setTargetPosition(if (lastIndex < positionToPlay) 0 else positionToPlay)
        } else {
          smoothScroller.setTargetPosition(0)
        }
      } catch (e: NullPointerException) {
        smoothScroller.setTargetPosition(0)
      }
      // The scroll runs after 200 ms, and an IllegalArgumentException it throws is ignored.
      relatedVideosRV.postDelayed(
        {
          try {
            relatedVideosRV.layoutManager?.startSmoothScroll(smoothScroller)
          } catch (e: IllegalArgumentException) {
          }
        }, 200
      )
    }

    (relatedVideosRV?.adapter)?.notifyDataSetChanged()

    if (playerLayoutType != null && playerLayoutType.equals(PLAYER_LAYOUT_A, ignoreCase = true)) {
      // Hide the title for layout A
      binding?.root?.findViewById<View>(R.id.top_bar)
      ?.findViewById<View>(R.id.title)
      ?.visibility = View.GONE
    }

    // The single stream from the response replaces the content's streams, and playVideo reads it
    // through getStreamFromType.
    content.setStreams(
      mutableListOf(
        videoInfoResponse.data?.stream
      )
    )
    observer?.changeAssetId(content.id.toLong(), playerView)
    playVideo(content)
    displayLoading(false)
  }

  override fun displayLoadMoreItems(liveTvGridAdapter: LiveTvGridAdapter?, epgResponse: EpgResponse?) {}
  override fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?) {
    nextPageUrl = null
  }

  /**
   * Hides loading and points positionToPlay back at the current content's index, which is -1 if it
   * is not in the list. Offers sign-in or a subscription. Cancel leaves the player as it is, and
   * other popup types show nothing.
   */
  override fun showEntitlePopup(
    type: PopupUtils.PopupPlaybackType?,
    contentToPlay: Contents?,
  ) {
    displayLoading(false)
    positionToPlay = contents.indexOf(currentContent)
    when (type) {
      PopupUtils.PopupPlaybackType.SIGN_IN -> {
        PopupUtils.showPopupPlaybackUnavailable(context, PopupUtils.PopupPlaybackType.SIGN_IN, object : PopupUtils.PlaybackUnavailableCallbacks {
          override fun onAccept() {
            startLoginActivity()
          }

          override fun onCancel() {
          }
        })
      }
      PopupUtils.PopupPlaybackType.SUBSCRIBE -> {
        PopupUtils.showPopupPlaybackUnavailable(context, PopupUtils.PopupPlaybackType.SUBSCRIBE, object : PopupUtils.PlaybackUnavailableCallbacks {
          override fun onAccept() {
            startSubscribeFlow()
          }

          override fun onCancel() {
          }
        })
      }
      else -> { }
    }
  }

  fun startSubscribeFlow() {
    activity?.let {
      SelectSubscriptionPlansActivity.startActivityForResult(it, false
      )
    }
  }

  fun startLoginActivity() {
    val intent = Intent(context, LoginActivity::class.java)
    // Opens the OAuth screen when presentOAuth returns true and the login screen otherwise, both
    // with request code 20.
    startActivityForResult(if (OAuthEmptyActivity.presentOAuth()) Intent(context, OAuthEmptyActivity::class.java) else intent, 20)
  }

  /**
   * Entitled content moves on to the parental check. When no PIN popup appears, handleParental
   * loads the video and the gate is reset. Content that is not entitled shows a toast and points
   * positionToPlay back at the current content.
   */
  override fun onEntitlements(isEntitled: Boolean) {
    displayLoading(false)
    if (isEntitled) {
      if (!handleParental(positionToPlay)) {
        isUserAuthorized = ListUtils.Predicate { true }
      }
    } else {
      Toast.makeText(activity, presenter?.loadString(resources.getString(R.string.not_entitled)), Toast.LENGTH_SHORT)
      .show()
      positionToPlay = contents.indexOf(currentContent)
    }
  }

  /**
   * A position of -1 keeps the current positionToPlay.
   */
  override fun onPinCheckFromPlayerFragment(successful: Boolean, message: String?, positionToPlay: Int) {
    if (positionToPlay != -1) {
      this.positionToPlay = positionToPlay
    }
    onPinCheck(successful, message)
  }

  /**
   * Records or removes the PIN result for the content at positionToPlay. On success, it clears the
   * stream params and reloads video info when the index is in range. On failure, it toasts the
   * message and shows the popup again. handleParental calls this with true when no PIN is needed.
   */
  override fun onPinCheck(successful: Boolean, message: String?) {
    val contentToPlay = contents.getOrNull(positionToPlay)
    if (successful) {
      contentToPlay?.id?.let { contentsIdsWithParentalPinChecked.add(it) }
    } else {
      contentsIdsWithParentalPinChecked.remove(contentToPlay?.id)
    }
    if (successful) {
      LivePlayerFragment.goFullScreen(activity)
      playerView?.setPlayVideoParams(null)
      if (positionToPlay >= 0 && positionToPlay < contents.size) {
        presenter?.getVideoInfo(contentToPlay)
      }
      if (isFromAutoPlay) {
        AppUtils.setHasInsertedParentalPinForAutoPlay(true)
      }
    } else {
      displayLoading(false)
      Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
      displayPinPopup(positionToPlay)
    }
  }

  /**
   * An empty description shows the generic no-video text. Otherwise the description is shown,
   * replaced by the no-internet text when offline.
   */
  override fun onError(error: Error?) {
    displayLoading(false)
    if (error.getDescriptionOrDefault().isNullOrEmpty()) {
      Toast.makeText(
        activity,
        presenter?.loadString(
          getString(R.string.player_no_video_key)
        ), Toast.LENGTH_SHORT
      ).show()
    } else {
      var errorMessage = error.getDescriptionOrDefault()
      if (!AppUtils.hasInternet()) {
        errorMessage = presenter?.loadString(getString(R.string.no_internet)) ?: errorMessage
      }
      Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Dismisses any showing popup first, so only one PIN popup exists. The new popup is kept where
   * the UI runnable checks it.
   */
  private fun displayPinPopup(positionToPlay: Int) {
    if (popupWindow != null && popupWindow!!.isShowing) {
      popupWindow!!.dismiss()
    }
    popupWindow = PopupUtils.displayInsertPinPopupFromPlayerFragment(
      activity,
      presenter?.loadString(getString(R.string.insert_pin_key)),
      presenter?.loadString(getString(R.string.pin_key)),
      presenter?.loadString(getString(R.string.confirm)),
      presenter?.loadString(getString(R.string.cancel)),
      presenter?.loadString(getString(R.string.pin_length_wrong_key)),
      positionToPlay,
      this
    )
    LivePlayerFragment.goFullScreen(activity)
  }

  /**
   * @param positionToPlay the position of the content in the list
   * @return true if pin validation window is shown, false otherwise
   */
  private fun validateParental(positionToPlay: Int): Boolean { //Only validate parental controls if they're active/configured
    if (presenter != null && presenter!!.hasParentalControlsActive()) {
      // A setting id of 0 skips the rating check.
      val currentUserParentalControlLevelOff =
        presenter?.userInfo?.parentalControls?.setting?.id == 0
      if (!currentUserParentalControlLevelOff) {
        val currentUserParentalControlCountryCode = presenter?.userInfo?.parentalControls?.setting
        // Starts as true, so content with no rating for the user's country asks for the PIN. The
        // first rating with the user's country decides: level 4 against a user level of 2 asks for
        // the PIN, while 2 against 2 does not.
        var containsHigherRating = true
        for (contentsRating in contents.getOrNull(positionToPlay)?.ageRating ?: emptyList()) {
          if (contentsRating.countryCode == currentUserParentalControlCountryCode?.countryCode) {
            containsHigherRating = contentsRating.level > (currentUserParentalControlCountryCode?.level ?: -1)
            break
          }
        }

        // Ask for the PIN unless it was already inserted
        if (containsHigherRating && !AppUtils.hasInsertedParentalPin()) {
          displayPinPopup(positionToPlay)
          return true
        }
      }
    }
    return false
  }

  /**
   * @param positionToPlay the position of the content in the list
   * @return true if the PIN popup is shown, false otherwise
   */
  private fun handleParental(positionToPlay: Int): Boolean {
    // When no PIN is needed, the check counts as passed: the position is stored and
    // onPinCheck(true) loads the video.
    if (validateParental(positionToPlay)) {
      return true
    } else {
      this.positionToPlay = positionToPlay
      onPinCheck(true, null)
    }
    return false
  }

  /**
   * Percent of the current EPG programme already elapsed. Times are in seconds and are converted
   * to ms. Example: start 10:00, end 11:00, now 10:15 gives 900000 * 100 / 3600000 = 25. The
   * result goes below 0 or above 100 outside the programme window. Equal start and end give 0.
   */
  private fun getProgressOfContent(currentProgram: Scheduling?): Int {
    if (currentProgram != null) {
      val now = Date()
      val startDate = Date(currentProgram.startTime * 1000L)
      val endDate = Date(currentProgram.endTime * 1000L)
      val currentContentDuration = endDate.time - startDate.time
      val currentProgress = now.time - startDate.time
      return if (currentContentDuration == 0L) 0
      else (currentProgress * 100 / currentContentDuration).toInt()
    }
    return 0
  }

  protected fun getCurrentProgram(content: Contents?): Scheduling? {
    // The first entry of the current-and-next schedule is the programme on now. No schedule, or an
    // empty result, gives null, which hides the time labels.
    val currentAndNext = if (content?.scheduling != null) LiveTvUtils.getCurrentAndNextSchedule(content.scheduling) else null
    return if (currentAndNext != null && currentAndNext.size > 0) {
      currentAndNext[0]
    } else {
      null
    }
  }

  /**
   * Cast errors take the same path as player errors.
   */
  override fun onCastError() {
    onPlayerError(null)
  }

  override fun showTapToCast() {
    // no-op
  }

  override fun displayPlaylistPage(
    widget: BasicWidget?,
    playlist: Playlist?,
    nextPageUrl: String?,
  ) {
    // no-op
  }

  override fun updateOptions(
    subtitlesOptions: ArrayList<VideoSettings>?,
    audioOptions: ArrayList<VideoSettings>?,
    videoOptions: ArrayList<VideoSettings>?,
  ) {
    // no-op
  }

  override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
    // no-op
  }

  override fun displayNoContent() {
    // no-op
  }

  override fun onServerStoppedStreamingError(message: String?) {
    // no-op
  }

  /**
   * These overrides only forward to the named interface's default implementation.
   */
  override fun onNewAsset() {
    super<Bookmarkable>.onNewAsset()
  }

  override fun onAssetChanged() {
    super<Bookmarkable>.onAssetChanged()
  }

  override fun onReleaseStreamSession() {
    super<Bookmarkable>.onReleaseStreamSession()
  }

  override fun onPinCheck(pin: String, tags: List<Contents>?, output: Int, currentContent: Contents?) {
    super<PopupUtils.ParentalPinPopupCallbacks>.onPinCheck(pin, tags, output, currentContent)
  }
}
