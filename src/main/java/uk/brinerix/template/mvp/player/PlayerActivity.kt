/*
 * Plays a list of videos passed in the launching intent and drives a MultiPlayerView through the
 * presenter's view callbacks. It draws controls, related videos, settings, ad overlays and error
 * or PIN popups in one of five layouts chosen by PlayerType. onCreate reads the extras, builds the
 * view components, and calls loadViewStyles, which starts a one-second UI refresh loop and the
 * list adapters. After the player initializes, the video is requested, and the replies
 * (onCheckEntitlements, onPinCheck, onVideo, onContinueWatching) end in playVideo(position,
 * startAt). These steps share content, positionToPlay, currentPlayingContent, the replaceable
 * isUserAuthorized predicate, a single popupWindow slot, and a controlsJob coroutine that hides
 * the controls after a timeout.
 */
package uk.brinerix.template.mvp.player

import android.app.Activity
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.databinding.BindingAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.io.Serializable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.tankery.lib.circularseekbar.CircularSeekBar
import org.parceler.Parcels
import uk.brinerix.analytics.models.AppIdentifiers
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.multiplayerview.settings.BasePlayerSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.PlayerBAdapter
import uk.brinerix.template.adapters.PlayerCAdapter
import uk.brinerix.template.adapters.PlayerEAdapter
import uk.brinerix.template.adapters.VideoSettingsAdapter
import uk.brinerix.template.analytics.FirebaseAnalyticsDataFactory
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.analytics.player.PlayerFirebaseAnalyticsData
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.getEpisodeTitleFormatted
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.managers.BookmarksObserver
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerRelatedAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.models.dto.PlaylistAssetsResponse
import uk.brinerix.template.models.dto.VideoInfo
import uk.brinerix.template.mvp.details.DetailsActivity
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.player.playerViewComponents.PlayerViewComponents
import uk.brinerix.template.mvp.subscriptionPlans.SubscriptionPlansActivity
import uk.brinerix.template.receivers.ConnectivityWatcher
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.utils.TimeUtils
import uk.brinerix.template.utils.UserInfoUtils

/**
 * Implements the presenter's PlayerView plus the seek bar, click, touch, popup and adapter
 * listener interfaces, so all of these callbacks arrive on this one instance and share its fields.
 */
@AndroidEntryPoint(uk.brinerix.template.mvp.base.BaseActivity::class)
class PlayerActivity : Hilt_PlayerActivity(), PlayerFirebaseAnalyticsDataView, Bookmarkable,
    SeekBar.OnSeekBarChangeListener, View.OnClickListener, CircularSeekBar.OnCircularSeekBarChangeListener,
    PlayerView, PlayerAAdapter.PlayerItemsClickListener, View.OnTouchListener,
    VideoSettingsAdapter.OnVideoOptionClickedListener, PopupUtils.ParentalPinPopupFromPlayerCallbacks,
    PopupUtils.ContinueWatchingPopupCallback, OnLoadMoreListener, PlayerSettingsDialogFragment.SubTitleListener {

    /**
     * Holds the intent keys, layout names and static entry points. These are usable without an
     * instance, so callers can build the launching intent.
     */
    companion object {
        var TAG = PlayerActivity::class.java.name

        /**
         * The PiP receiver and its pending intent use the same action, extra name and request code
         * written as literals, so any change must be made in both places.
         */
        private const val PiP_PLAY_PAUSE_REQUEST_CODE = 9102
        private const val PiP_ACTION_MEDIA_CONTROL = "media_control"
        private const val PiP_EXTRA_CONTROL_TYPE = "control_type"

        /**
         * Local broadcast action. finishReceiver closes the player when it receives it; the
         * receiver is registered in onCreate and removed in onDestroy.
         */
        @JvmField
        val ACTION_PLAYER_FINISH = "PLAYER_FINISH"

        /**
         * Becomes true in onStart and false in onStop or when the finish broadcast arrives. It is
         * JVM-static, so it can be read without a PlayerActivity instance.
         */
        @JvmField
        var isPlayerScreenActive = false

        /**
         * onCreate reads these extras using the same literal strings, so a renamed constant must
         * be renamed there too.
         */
        const val ARG_VIDEOS = "ARG_VIDEOS"
        const val ARG_POSITION_TO_PLAY = "ARG_POSITION_TO_PLAY"
        const val ARG_EPISODE_ID = "ARG_EPISODE_ID"
        const val ARG_IS_PIN_SUCCESSFUL = "ARG_IS_PIN_SUCCESSFUL"
        const val ARG_PLAYER_TYPE = "ARG_PLAYER_TYPE"
        const val ARG_ASSET_TYPE = "ARG_ASSET_TYPE"

        /**
         * When ARG_LIVE_MODE is true, onCreate forces trailer mode off, so live mode wins if both
         * are set.
         */
        const val ARG_LIVE_MODE = "ARG_LIVE_MODE"
        const val ARG_TRAILER_MODE = "ARG_TRAILER_MODE"
        const val ARG_OFFLINE_MODE = "ARG_OFFLINE_MODE"

        /**
         * These layout names match the values of PlayerType, which decides which view components
         * and adapter are built.
         */
        const val ARG_PLAYER_LAYOUT = "ARG_PLAYER_LAYOUT"
        const val PLAYER_LAYOUT_A = "player_layout_a"
        const val PLAYER_LAYOUT_B = "player_layout_b"
        const val PLAYER_LAYOUT_C = "player_layout_c"
        const val PLAYER_LAYOUT_D = "player_layout_d"
        const val PLAYER_LAYOUT_E = "player_layout_e"

        /**
         * Used as the extra key when a PLAYER_E user without entitlement is sent to the details
         * screen; there it is written as the literal "player_mode".
         */
        const val ACTION_ON_ASSET = "player_mode"

        /**
         * The period of updateUILoop, so the progress display and ad checks refresh about once a
         * second.
         */
        private const val ONE_SECOND: Long = 1000

        @BindingAdapter("setSeekBarPaddingToZeroPlayerD")
        @JvmStatic
        fun setSeekBarPaddingToZeroPlayerD(seekBar: SeekBar?, string: String?) {
        }

        @JvmStatic
        fun createIntent(context: Context?): Intent {
            return Intent(context, PlayerActivity::class.java)
        }

        /**
         * Always opens in online mode with the asset's data contents as the single item.
         */
        @JvmStatic
        fun startActivity(context: Context?, assetResponse: AssetResponse?) {
            startActivity(context, assetResponse?.dataAsset, false)
        }

        /**
         * Wraps one Contents into a one-item list. A missing image becomes the thumbnail text "no
         * image". No position extra is set, so playback starts at index 0. Because the list has
         * one item, onCreate moves it into currentPlayingContent and empties the list.
         */
        @JvmStatic
        fun startActivity(context: Context?, contents: Contents?, isOfflineMode: Boolean) {
            val playerContent = arrayListOf<PlayerContent>()

            val videoContent = PlayerContent(
                    contents?.id.toString(),
                    if (contents?.image == null) "no image" else contents.image?.imageUrl,
                    contents?.name,
                    contents?.getFormattedMultipleInfoFields(true),
                    contents?.playlistId,
                    "",
                    false,
                    false,
                    isOfflineMode,
                    contents
            )
            playerContent.add(videoContent)
            val intent = createIntent(context)
            intent.putExtra("ARG_VIDEOS", Parcels.wrap(playerContent))
            intent.putExtra("ARG_OFFLINE_MODE", isOfflineMode)
            context?.startActivity(intent)
        }

        private fun onTouchGesture(gestureDetector: GestureDetector, v: View, event: MotionEvent) : Boolean {
            return gestureDetector.onTouchEvent(event)
        }
    }

    /**
     * Each value is the layout name that ARG_PLAYER_TYPE carries; the enum picks view components,
     * adapters and many per-layout branches below.
     */
    enum class PlayerType(val value: String) {
        PLAYER_A("player_layout_a"),
        PLAYER_B("player_layout_b"),
        PLAYER_C("player_layout_c"),
        PLAYER_D("player_layout_d"),
        PLAYER_E("player_layout_e");

        companion object {
            /**
             * Matches the layout name ignoring case. An unknown or missing name gives PLAYER_A
             * rather than an error.
             */
            fun valueOf(value: String?): PlayerType {
                return values()
                        .firstOrNull { value.equals(it.value, ignoreCase = true) }
                        ?: PLAYER_A
            }
        }
    }

    // MARK: Variables

    @Inject
    lateinit var watcher: ConnectivityWatcher

    /**
     * Created only by toggleSettings for layouts other than PLAYER_E. It is kept so closed
     * captions can be hidden and restored around picture-in-picture.
     */
    private var playerSettingsDialogFragment: PlayerSettingsDialogFragment? = null

    /**
     * Three states. null means no pause has been recorded. onPause and playerFixedSeek store a
     * Boolean, and onResume resumes only when it is true. While it is non-null,
     * handleConnectivityChange ignores network changes. playVideo and the play/pause button set it
     * back to null.
     */
    private var shouldAutoPlayOnResume: Boolean? = null
    /**
     * When true, play() reloads even the position that is already playing and then clears the
     * flag.
     */
    private var onLoginSuccess = false
    /**
     * variable to control if presenter is in trailer mode or not
     */
    private var trailerMode: Boolean = false
    /**
     * variable to control if presenter is in live mode or not
     */
    private var liveMode: Boolean = false
    /**
     * Comes from ARG_OFFLINE_MODE. It skips the network video request in onPlayerInitialized, and
     * onPlayerReady starts the local copy from its bookmark instead.
     */
    private var isOfflineMode: Boolean = false
    /**
     * When it is "movies" (ignoring case), PLAYER_C hides the previous/next buttons. It is also
     * forwarded to the details screen in the PLAYER_E no-entitlement path.
     */
    private var assetType: String? = null
    /**
     * variable to control what/how to display on the player screen
     */
    private var playerType: PlayerType? = null
        private set

    /**
     * onCheckEntitlements records these when the asset is not entitled. onAccountChanged replays
     * positionBeforeLogin once the account differs from userInfoBeforeLogin.
     */
    private var positionBeforeLogin: Int = 0
    private var userInfoBeforeLogin: AccountInfoResponse.AccountData? = null

    /**
     * Built on first use with this activity as its view and fresh repository instances; onDestroy
     * detaches it.
     */
    private val presenter: PlayerPresenter by lazy {
        PlayerPresenter(this, CmsRepositoryImpl(), CrmRepositoryImpl(), AssetEntitlementResponse.Data())
    }

    /**
     * main value container when playing with the player
     */
    private var content: MutableList<PlayerContent>? = null

    /**
     * The last VideoInfo delivered to onVideo, stored before the asset id is matched.
     */
    private var currentlyPlayingVideoInfo: VideoInfo? = null

    /**
     * variable to control what/how to display on the player screen
     */
    private var playerLayout: Layout? = null

    /**
     * Set by play() and by the free-to-play retry. For parental-blocked content it decides between
     * showing the PIN popup at once and deferring the check until playVideo evaluates the
     * predicate.
     */
    private var canShowPopup = false

    private val KEY_LAST_PLAYED_POS = "last_played_pos"

    /**
     * Holds the last played position to restore the video
     */
    private val videoPosRestoreHolderMap: MutableMap<String, Int> = LinkedHashMap<String, Int>().apply {
        put(KEY_LAST_PLAYED_POS, 0)
    }

    /**
     * Set when an entitled response carries an asset. onPlayerReady then runs updateBookmark once
     * and clears the flag.
     */
    private var onEntitlementCheck: Boolean = false

    /**
     * The total offset of skips made within fixedSeekDelay of each other. For example, two forward
     * taps 300 ms apart make it 20000, so the seek target is 20 s ahead.
     */
    private var accumulativeFixedSeekDuration = 0L

    val videoView: MultiPlayerView?
        get() = viewComponents?.videoView

    /**
     * Starts from ARG_IS_PIN_SUCCESSFUL and becomes true after a successful PIN check. While true,
     * onCheckEntitlements skips the parental-controls test.
     */
    private var isPinEnteredAlready: Boolean = false

    override var observer: BookmarksObserver? = null

    /**
     * Lazy, so LIVE or VOD is fixed at first access. That first access is the createPlayerView
     * call in onCreate, after liveMode has been read from the intent; reading it earlier would fix
     * it to VOD.
     */
    override val playerFirebaseAnalyticsData: PlayerFirebaseAnalyticsData by lazy {
        FirebaseAnalyticsDataFactory.createPlayerFirebaseAnalyticsData(
            if (liveMode) FirebaseAnalyticsDataFactory.PlayerType.LIVE else FirebaseAnalyticsDataFactory.PlayerType.VOD,
            { currentPlayingContent?.content }, videoView
        )
    }

    /**
     * Points the bookmark observer at the current asset. It expects assetId to be numeric, because
     * toInt throws otherwise; -1 is passed when there is no id.
     */
    private val updateBookmark: () -> Unit = {
        if (currentPlayingContent != null) {
            val assetId = currentPlayingContent?.assetId?.toInt()
            observer?.changeAssetId(assetId?.toLong() ?: -1L, videoView)
        }
    }

    /**
     * property position of the content to play in the content list
     */
    private var positionToPlay: Int = 0
    /**
     * The row that was selected before the last switch, so updateSelectedItem can redraw it as
     * unselected.
     */
    private var previousPositionToPlay: Int = 0

    /**
     * Every change should go through here so that PLAYER_E's next and related buttons follow the
     * list size. The direct assignment in onCreate comes before the view components exist.
     */
    private fun setPositionToPlay(positionToPlay: Int) {
        this.positionToPlay = positionToPlay
        updateRelatedVideosVisibility()
    }

    /**
     * Wall-clock time of the last fixed skip. playVideo clears it when it refuses to auto-advance.
     */
    private var lastFixedSeekClicked: Long? = null

    /**
     * True when the last skip was less than fixedSeekDelay ago. For example, a skip at t=0 makes
     * it true until t=499 ms and false from t=500 ms on.
     */
    private val didCalledFixedSeekQuickly: Boolean
        get() {
            // if in the past we haven't pressed at all then we can allow it if not then check for time difference
            val currentTimeStamp = System.currentTimeMillis()
            return lastFixedSeekClicked != null && lastFixedSeekClicked!! > 0 && currentTimeStamp - lastFixedSeekClicked!! < fixedSeekDelay
        }

    /**
     * Delegates explicitly to the Bookmarkable interface's implementation.
     */
    override fun onReleaseStreamSession() {
        super<Bookmarkable>.onReleaseStreamSession()
    }

    /**
     * A shorter hide timeout used after tapping play/pause, instead of controlsTimeout.
     */
    val onPlayControlsTimeout = 2000L

    /**
     * The asset from the last entitled response. showHideControllers uses it to refresh the title
     * and metadata, and displayRelated uses it to mark the matching related item as selected.
     */
    var currentContent: Contents? = null

    /**
     * Hides the player controls when they are visible
     */
    private val hideControls: () -> Unit = {
        if (viewComponents?.topBar?.visibility == View.VISIBLE) {
            showHideControllers(true)
        }
    }

    /**
     * onAdBreakStarted and onAdBreakEnded set this after a one-second delay. The next updateUI
     * tick clears it and calls whichever of the two matches isAdRunning, which sets it again. So
     * after the first ad event, the ad and stream layouts keep being realigned with the player on
     * every cycle.
     */
    private var adStatusChanged = false

    /**
     * Runs once per loop tick. While any popup shows it keeps the video paused. Progress is
     * skipped for 500 ms after a fixed skip, so the target position drawn by playerFixedSeek is
     * not overwritten by the old position before the delayed seek lands.
     */
    private val updateUI: () -> Unit = {
        if (popupWindow != null && popupWindow!!.isShowing) {
            videoView?.pause()
        }

        if (adStatusChanged) {
            adStatusChanged = false

            // caution: we need to do this only when the status has changed meaning in case of start no need to fire
            // the same event if its already start
            if (videoView != null && videoView!!.isAdRunning) {
                onAdBreakStarted()
            } else {
                onAdBreakEnded()
            }
        }

        // no progress update right after a fixed seek
        if (videoView != null && videoView!!.shouldUpdatePlayerProgress() && !didCalledFixedSeekQuickly) {
            updatePlayerProgress()
        }
    }

    /**
     * Runs until its coroutine is cancelled. It is started in loadViewStyles and
     * stopTrackingTouchCallback. It is cancelled in startTrackingTouch, onDestroy, and onPause
     * when finishing. It runs on lifecycleScope, so it also ends with the activity.
     */
    private val updateUILoop: suspend () -> Unit = {
        while (true) {
            updateUI()
            delay(ONE_SECOND)
        }
    }


    /**
     * The initial 4 s is replaced in onCreate with 5 s, or 60 s when touch exploration is on.
     * onResume only ever raises it to 60 s.
     */
    private var controlsTimeout: Long = 4000
    /**
     * Holds the single pending hide task. adBreakControls also runs in this job, so restarting or
     * cancelling the controls timer also cancels a pending ad-controls hide.
     */
    private var controlsJob: Job? = null

    /**
     * Each fixed skip moves 10 s; repeated quick skips add up in accumulativeFixedSeekDuration.
     */
    private val fixedSeekDuration: Long = 10000
    private var bookmarkJob: Job? = null

    private var uiJob: Job? = null

    /**
     * The last position chosen through play(). The PLAYER_E no-entitlement path uses it to pick
     * the item sent to the details screen. The related popup restores its previous value when
     * dismissed.
     */
    var relatedAssetPosition: Int = -1
        internal set

    /**
     * Double-tap state for PLAYER_E: the flags and times let single taps within timeToAcceptNewTap
     * after a double tap keep skipping.
     */
    private var isDoubleTappedForward = false
    private var isDoubleTappedBackward = false
    private var backwardClickedTime: Long = 0
    private var forwardClickedTime: Long = 0

    // Falls back to the item at positionToPlay when nothing has been set explicitly
    private var currentPlayingContent: PlayerContent? = null
        get() = field ?: if ((content?.size ?: -1) > positionToPlay) content?.get(positionToPlay) else null

    /**
     * By default, content with access scope "registered" needs a logged-in user whose entitlements
     * cover it in their country, and everything else passes. playVideo, play() and the parental
     * and PIN paths replace this predicate. It relies on logged-in users having account data,
     * because userData is unwrapped with !!.
     */
    private var isUserAuthorized = ListUtils.Predicate<Contents> { content ->
        if (content.accessScope != null && content.accessScope == "registered") {
            val loggedIn = UserInfoUtils.isUserLoggedIn(getApplicationContext())
            if (loggedIn) {
                val userData = UserInfoUtils.getUserAccountInfo(getApplicationContext())
                val userEntitlements = ListUtils.getUserEntitlements(userData)
                return@Predicate ListUtils.isUserAuthorized(
                    userEntitlements,
                    content,
                    userData!!.country
                )
            }
            return@Predicate false
        }

        true
    }

    /**
     * Built in onCreate for the chosen layout. Absent views stay null, so every access below is
     * null-safe.
     */
    var viewComponents: PlayerViewComponents? = null

    /**
     * Holds one popup at a time. Each new popup replaces the last, and several checks use
     * isShowing on this field to pause the player or avoid stacking popups. It starts as an empty
     * popup that is not showing.
     */
    var popupWindow: PopupWindow? = PopupWindow()

    /**
     * loadViewStyles casts this to PlayerRelatedAccessibilityIDs when it builds an adapter, so the
     * factory must return that type for layouts with a player layout.
     */
    private var accessibilityIDs: PlayerVodAccessibilityIDs? = null

    /**
     * Related content is requested only on the first onRelatedUrl; later pages come from
     * nextPageUrl through loadMore.
     */
    private var needsRelated = true

    /**
     * Runs the delayed hiding of the controls while the lists scroll.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Any scroll of the related, audio, subtitle or video lists postpones hiding through the
     * handler, which is separate from controlsJob. For the related list, loadMore runs when the
     * last completely visible index plus 2 equals the item count. For example, with 20 items,
     * index 18 fully visible triggers it. GridLayoutManager extends LinearLayoutManager, so the
     * cast also succeeds for the grid set in loadViewStyles.
     */
    private val myScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (recyclerView == viewComponents?.relatedVideos || recyclerView == viewComponents?.audioRv
                || recyclerView == viewComponents?.subtitlesRv || recyclerView == viewComponents?.videoRv
            ) {
                handler?.removeCallbacksAndMessages(null)
                (recyclerView.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
                    if (layoutManager.findLastCompletelyVisibleItemPosition() + 2 == layoutManager.itemCount) {
                        if (recyclerView == viewComponents?.relatedVideos)
                            loadMore()
                    }
                }
                handler?.postDelayed({ hideControls() }, controlsTimeout)
            }
        }
    }
    /**
     * Created once in onCreate and reused, so successive errors replace the text instead of
     * stacking toasts; onPause cancels it.
     */
    private var errorToast: Toast? = null

    /**
     * adapter for the audio settings
     */
    private var audioAdapter: VideoSettingsAdapter? = null
    /**
     * adapter for the video settings
     */
    private var videoAdapter: VideoSettingsAdapter? = null
    /**
     * adapter for related videos that can be of multiple types
     */
    private var playerAdapter: RecyclerView.Adapter<*>? = null
    /**
     * adapter for the subtitle settings
     */
    private var subtitleAdapter: VideoSettingsAdapter? = null
    /**
     * Records whether captions were on before picture-in-picture hid them, so showClosedCaptions
     * restores them only in that case.
     */
    private var isClosedCaptionEnabled: Boolean? = false


    /**
     * The window after a double tap during which single taps keep skipping. playVideo also uses it
     * to hold off auto-advance after a skip.
     */
    private val timeToAcceptNewTap = 2000L
    /**
     * The debounce for fixed skips. A seek is issued only when no further skip arrives within this
     * time.
     */
    private val fixedSeekDelay = 500L


    /**
     * Saved to preferences on exit when playback has passed one second; -1 means none.
     */
    private var currentEpisodeId: Int = 0
    /**
     * The URL of the next related page. null stops paging through loadMore.
     */
    private var nextPageUrl: String? = null

    private var cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel? = null

    private var finishReceiver: BroadcastReceiver? = null
    private var pipControlsReceiver: BroadcastReceiver? = null

    /**
     * Set once selectCurrentlyPlayingContent finds the playing item in the list. Until then,
     * showHideControllers keeps the related list hidden.
     */
    private var isContentHighlighted = false
    private var isVideoEnded = false
    private var showLearnMore = false
    /**
     * While true, onVideoEnded does nothing, so a pending PIN or continue-watching popup is not
     * skipped by auto-advance. onContinueWatching and onPinInserted clear it.
     */
    private var waitForPopup = false
    /**
     * Set by onBackPressed and cleared in onResume, so onUserLeaveHint can tell a back exit from
     * leaving by home.
     */
    private var wasOnBackPressedCalled = false
    /**
     * Set when the settings or related popup pauses PLAYER_E playback. A PLAYER_E error popup then
     * resumes playback when dismissed, even though the player is already paused.
     */
    private var wasPlayingBeforeShowingLastNoneErrorPopup = false

    /**
     * Reads the extras, builds the layout, wires the listeners and creates the player view. It
     * leaves by onBackPressed when there are no extras, no ARG_VIDEOS, or an empty list. Order
     * matters: playerType and liveMode must be set before loadViewStyles and before the lazy
     * analytics data is first read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake during playback and hides the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        cdrAnalyticsViewModel =
            ViewModelProvider(this).get(CrossDeviceResumeAnalyticsViewModel::class.java)

        intent.extras?.let {
            // onBackPressed also destroys the player and finishes, so returning here leaves no
            // half-built screen.
            if (!it.containsKey("ARG_VIDEOS")) {
                onBackPressed()
                return
            }
            content = Parcels.unwrap<MutableList<PlayerContent>>(it.getParcelable("ARG_VIDEOS"))
            if (content == null || content?.isEmpty() == true) {
                onBackPressed()
                return
            }
            if (it.containsKey("ARG_OFFLINE_MODE")) {
                isOfflineMode = it.getBoolean("ARG_OFFLINE_MODE")
            }
            // Assigned directly, not through setPositionToPlay, because the view components that
            // update reads do not exist yet.
            positionToPlay = it.getInt("ARG_POSITION_TO_PLAY", 0)
            trailerMode = it.getBoolean("ARG_TRAILER_MODE", false)
            liveMode = it.getBoolean("ARG_LIVE_MODE", false)
            if (liveMode) {
                trailerMode = false
            }

            // The companion's valueOf is named explicitly because the enum's generated
            // valueOf(String) takes no null and throws for unknown names, while this one falls
            // back to PLAYER_A.
            playerType =
                PlayerType.Companion.valueOf(it.getString("ARG_PLAYER_TYPE", null))
            playerLayout =
                Parcels.unwrap(it.getParcelable("ARG_PLAYER_LAYOUT"))
            // content.get(positionToPlay) expects the position extra to be inside the list, and a
            // non-numeric asset id throws in toInt.
            currentEpisodeId = content?.get(positionToPlay)?.assetId?.toInt() ?: -1
            assetType = it.getString("ARG_ASSET_TYPE", null)
            isPinEnteredAlready = it.getBoolean("ARG_IS_PIN_SUCCESSFUL")

            // Inflates the views for the chosen layout. Views a layout lacks stay null.
            viewComponents = PlayerViewComponents.createPlayerViewComponents(this, playerType)

            // For PLAYER_B and PLAYER_D, the item decoration is added after the first layout pass,
            // when sizes are known. The listener removes itself first, so the decoration is added
            // only once.
            if (playerType == PlayerType.PLAYER_B) {
                viewComponents?.topBar?.let { topBar ->
                    topBar.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            viewComponents?.topBar?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                            val rvItemDecor = PlayerBItemDecorator()

                            viewComponents?.relatedVideos?.addItemDecoration(rvItemDecor, 0)

                        }
                    })
                }
            } else if (playerType == PlayerType.PLAYER_D) {
                viewComponents?.topBar?.let { topBar ->
                    topBar.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            viewComponents?.topBar?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                            val rvItemDecor = PlayerBItemDecorator()

                            viewComponents?.relatedVideos?.addItemDecoration(rvItemDecor, 0)

                        }
                    })
                }
            } else if (playerType == PlayerType.PLAYER_C) {
                viewComponents?.circularSeekBar?.setOnSeekBarChangeListener(this@PlayerActivity)

                viewComponents?.backwardVideo?.setOnClickListener(this@PlayerActivity)
                viewComponents?.forwardVideo?.setOnClickListener(this@PlayerActivity)
                viewComponents?.previousVideo?.setOnClickListener(this@PlayerActivity)
                viewComponents?.nextVideo?.setOnClickListener(this@PlayerActivity)

                // Movies have no previous or next item, so those buttons go and the skip buttons
                // widen to 60 dp converted to pixels for this screen's density.
                if (assetType.equals("movies", true)) {
                    viewComponents?.previousVideo?.visibility = View.GONE
                    viewComponents?.nextVideo?.visibility = View.GONE

                    val widthpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, resources.displayMetrics).toInt()

                    val fastForward = viewComponents?.fastForward
                    val fastForwardParams = fastForward?.layoutParams
                    fastForwardParams?.width = widthpx
                    fastForward?.layoutParams = fastForwardParams

                    val fastBackward = viewComponents?.fastBackward
                    val fastBackwardParams = fastBackward?.layoutParams
                    fastBackwardParams?.width = widthpx
                    fastBackward?.layoutParams = fastBackwardParams
                }
            } else if (playerType == PlayerType.PLAYER_E) {
                // PLAYER_E starts with the controls hidden and is the only layout that reacts to
                // connectivity changes.
                showHideControllers(true)

                viewComponents?.nextVideo?.setOnClickListener(this@PlayerActivity)
                viewComponents?.backwardVideo?.setOnClickListener(this@PlayerActivity)
                viewComponents?.forwardVideo?.setOnClickListener(this@PlayerActivity)

                observeConnectivityChange()
            } else if (playerType == null) {
                playerType = PlayerType.PLAYER_A
            }

            // A one-item list is moved into currentPlayingContent and replaced by an empty list.
            // Related videos then start empty, and nextVideo asks for position 1 against size 0,
            // which takes the no-more-videos path.
            if (content?.size == 1) {
                currentPlayingContent = content?.get(0)
                content = ArrayList()
            }

            //set controlsTimeout
            val sc = getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
            // Screen-reader users get 60 s before the controls hide; everyone else gets 5 s.
            controlsTimeout = if (sc?.isTouchExplorationEnabled == true) {
                60
            } else {
                5
            } * 1000L

            accessibilityIDs = PlayerVodAccessibilityIDs.createAccessibilityIDs(this, playerType)

            loadViewStyles()
            multiPlayerView = videoView
            cdrAnalyticsViewModel?.setForensicWMT(presenter.forensicWMT)
            // The player crops to fill the view. The built-in controller buttons appear only for
            // PLAYER_E, which draws its own overlays around them.
            videoView?.createPlayerView(
                this,
                this,
                playerFirebaseAnalyticsData,
                BasePlayerSettings(
                    PlayerSettings.ScaleType.CENTER_CROP,
                    playerQuality = null,
                    showExoControllerButtons = playerType == PlayerType.PLAYER_E
                )
            )

            viewComponents?.streamSeekBar?.setOnSeekBarChangeListener(this)

            // block user seeking on the ad seek bar
            viewComponents?.adLayoutComponents?.seekBar?.setOnTouchListener { _: View, _: MotionEvent ->
                true
            }

            viewComponents?.streamPlayPauseButton?.setOnClickListener(this)
            viewComponents?.adLayoutComponents?.playPauseButton?.setOnClickListener(this)

            // Only PLAYER_E feeds touches to this detector. Taps on the left half of the player
            // view skip back and taps on the right half skip forward.
            val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent): Boolean {
                    return true
                }

                // After a double tap, single taps within 2 s keep skipping. Example on the left
                // side: a double tap at t=0 seeks back and sets the flag. A tap at t=1 s clears
                // the flag, renews the time and seeks again. A tap at t=2.5 s seeks once more and
                // zeroes the time, so a further tap does nothing. Backward skips also need a
                // position above zero.
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    if (e.x < (viewComponents?.playerLayoutComponents?.playerView?.width
                            ?: 0) / 2
                    ) {
                        if (backwardClickedTime > 0) {
                            if (isDoubleTappedBackward) {
                                if (System.currentTimeMillis() - backwardClickedTime < timeToAcceptNewTap) {
                                    if (videoView?.isPlaying == true && (videoView?.playbackPosition
                                            ?: -1) > 0
                                    ) {
                                        isDoubleTappedBackward = false
                                        backwardClickedTime = System.currentTimeMillis()
                                        playerFixedSeek(true)
                                    }
                                }
                            } else {
                                if (System.currentTimeMillis() - backwardClickedTime < timeToAcceptNewTap) {
                                    if (videoView?.isPlaying == true && (videoView?.playbackPosition
                                            ?: -1) > 0
                                    ) {
                                        backwardClickedTime = 0L
                                        playerFixedSeek(true)
                                    }
                                }
                            }
                        }
                    } else if (e.x > (viewComponents?.playerLayoutComponents?.playerView?.width
                            ?: 0) / 2
                    ) {
                        if (forwardClickedTime > 0) {
                            if (isDoubleTappedForward) {
                                if (System.currentTimeMillis() - forwardClickedTime < 2000L) {
                                    if (videoView?.isPlaying == true) {
                                        isDoubleTappedForward = false
                                        forwardClickedTime = System.currentTimeMillis()
                                        playerFixedSeek(false)
                                    }
                                }
                            } else {
                                if (System.currentTimeMillis() - forwardClickedTime < 2000L) {
                                    if (videoView?.isPlaying == true) {
                                        forwardClickedTime = 0L
                                        playerFixedSeek(false)
                                    }
                                }
                            }
                        }
                    }

                    return super.onSingleTapConfirmed(e)
                }

                // A double tap records its side and time, so the following single taps can
                // continue, and skips at once if playing. A tap exactly at the midpoint matches
                // neither side.
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    if (e.x < (viewComponents?.playerLayoutComponents?.playerView?.width
                            ?: 0) / 2
                    ) {//if tapped in the left side of the screen
                        isDoubleTappedBackward = true
                        backwardClickedTime = System.currentTimeMillis()
                        if (videoView?.isPlaying == true && (videoView?.playbackPosition
                                ?: -1) > 0
                        ) {
                            playerFixedSeek(true)
                        }
                    } else if (e.x > (viewComponents?.playerLayoutComponents?.playerView?.width
                            ?: 0) / 2
                    ) {
                        isDoubleTappedForward = true
                        forwardClickedTime = System.currentTimeMillis()
                        if (videoView?.isPlaying == true) {
                            playerFixedSeek(false)
                        }
                    }

                    return true
                }

                override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                    return true
                }

                override fun onLongPress(e: MotionEvent) {
                    super.onLongPress(e)
                }
            })

            // The listener returns false, so the player view's own touch handling still runs after
            // the detector. Other layouts route touches to onTouch, which consumes them.
            if (playerType == PlayerType.PLAYER_E) {
                viewComponents?.playerLayoutComponents?.playerView?.setOnTouchListener { _, event ->
                    gestureDetector.onTouchEvent(event)
                    false
                }
            } else {
                viewComponents?.playerLayoutComponents?.playerView?.setOnTouchListener(this)
            }
            viewComponents?.streamBackButton?.setOnClickListener(this)
            viewComponents?.adLayoutComponents?.backButton?.setOnClickListener(this)

            viewComponents?.adLayoutComponents?.learnMoreButton?.setOnClickListener(this)

            viewComponents?.settingsButton?.setOnClickListener(this)
            viewComponents?.relatedVideosButton?.setOnClickListener(this)

            // Removing before adding keeps the listener from being registered twice on the same
            // list.
            viewComponents?.relatedVideos?.removeOnScrollListener(myScrollListener)
            viewComponents?.relatedVideos?.addOnScrollListener(myScrollListener)

            viewComponents?.audioRv?.removeOnScrollListener(myScrollListener)
            viewComponents?.audioRv?.addOnScrollListener(myScrollListener)

           viewComponents?.subtitlesRv?.removeOnScrollListener(myScrollListener)
            viewComponents?.subtitlesRv?.addOnScrollListener(myScrollListener)

            viewComponents?.videoRv?.removeOnScrollListener(myScrollListener)
            viewComponents?.videoRv?.addOnScrollListener(myScrollListener)

            viewComponents?.setAudioText(presenter.loadString(getString(R.string.audio_key)))
            viewComponents?.setSubtitlesText(presenter.loadString(getString(R.string.audio_key)))
            viewComponents?.setVideoText(presenter.loadString(getString(R.string.video_key)))
            viewComponents?.setBack(presenter.loadString(getString(R.string.back)))
            viewComponents?.setSettings(presenter.loadString(getString(R.string.settings_key)))
            viewComponents?.setAccessibilityIDs(accessibilityIDs)

            // Hidden until showHideControllers reveals it, which needs a player layout and a
            // highlighted current item.
            viewComponents?.relatedVideos?.visibility = View.GONE

            //Register Finish Receiver
            initFinishPlayerBroadCast()
            // A local broadcast reaches only this process. onDestroy unregisters the receiver.
            finishReceiver?.let { broadcastReceiver ->
                LocalBroadcastManager.getInstance(this)
                    .registerReceiver(broadcastReceiver, IntentFilter(ACTION_PLAYER_FINISH))
            }

            // The bookmark observer follows this activity's lifecycle, and changeAssetId calls
            // point it at the asset being played.
            observer = BookmarksObserver(lifecycle, presenter, false, isOfflineMode)
            lifecycle.addObserver(observer!!)

            // Built with no text; handlePlayerError fills it in before showing it.
            errorToast = Toast.makeText(this, null, Toast.LENGTH_LONG)
        } ?: run {
            onBackPressed()
            return
        }
    }

    /**
     * Only logs. The extras of the new intent are not applied to this instance.
     */
    override fun onNewIntent(intent: Intent) {
        Log.d(TAG, "on new intent player activity")
        super.onNewIntent(intent)
    }

    /**
     * Only creates the receiver; onCreate registers it after this call.
     */
    private fun initFinishPlayerBroadCast() {

        finishReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The action is compared ignoring case.
                if (intent.action != null && intent.action.equals(ACTION_PLAYER_FINISH, true)) {
                    finish()
                    isPlayerScreenActive = false
                }
            }
        }
    }

    /**
     * player related commons  -------------------------------------------------------------------
     */
    private fun observeConnectivityChange() {
        // Observing with this activity as lifecycle owner stops delivery when the activity is
        // destroyed.
        watcher.connectivityLiveData.observe(this) {
            handleConnectivityChange(it)
        }
    }

    /**
     * Skipped while shouldAutoPlayOnResume holds a value. Regaining the network dismisses any
     * popup and resumes unless the video has ended. Losing it shows the no-internet error.
     */
    private fun handleConnectivityChange(isConnected: Boolean) {
        if (shouldAutoPlayOnResume != null) return
        if (isConnected) {
            popupWindow?.dismiss()
            if (!isVideoEnded) videoView?.resume()
        } else {
            handlePlayerError(description = loadStringOrEmpty(R.string.no_internet))
        }
    }

    /**
     * depending on the player layout and player type, load the correct adapter and set the rv properties
     */
    private fun loadViewStyles() {

        // Tied to lifecycleScope, so it also stops when the activity is destroyed.
        uiJob = lifecycleScope.launch { updateUILoop() }

        //instantiate the adapter for the related videos
        when {
            // PLAYER_B and PLAYER_D share one adapter and PLAYER_C has its own. Any other type
            // with a layout uses the A adapter. A description is shown only when
            // showAssetDescription is 1. Without a layout and with a type set, no adapter is
            // created and the list stays hidden. Every branch that builds an adapter casts
            // accessibilityIDs, which must then be a non-null PlayerRelatedAccessibilityIDs.
            playerLayout != null && (playerType == PlayerType.PLAYER_B || playerType == PlayerType.PLAYER_D) ->
                playerAdapter = PlayerBAdapter(
                    content,
                    this,
                    presenter,
                    playerLayout,
                    this,
                    playerLayout?.showAssetDescription == 1,
                    (playerLayout?.assetDescriptionSize ?: -1f).toDouble(),
                    accessibilityIDs = accessibilityIDs as PlayerRelatedAccessibilityIDs,
                )
            playerLayout != null && playerType == PlayerType.PLAYER_C ->
                playerAdapter = PlayerCAdapter(
                    content,
                    this,
                    presenter,
                    playerLayout,
                    this,
                    playerLayout?.showAssetDescription == 1,
                    (playerLayout?.assetDescriptionSize ?: -1f).toDouble(),
                    accessibilityIDs = accessibilityIDs as PlayerRelatedAccessibilityIDs,
                )
            playerLayout != null -> playerAdapter = PlayerAAdapter(
                content,
                playerLayout,
                this,
                liveMode,
                this,
                presenter,
                playerLayout?.showAssetDescription == 1,
                (playerLayout?.assetDescriptionSize ?: -1f).toDouble(),
                accessibilityIDs = accessibilityIDs as PlayerRelatedAccessibilityIDs,
            )
            else -> {
                if (playerType != null)
                    viewComponents?.relatedVideos?.visibility = View.GONE
                else
                    playerAdapter = PlayerAAdapter(
                        content,
                        playerLayout,
                        this,
                        liveMode,
                        this,
                        presenter,
                        false,
                        0.0,
                        accessibilityIDs = accessibilityIDs as PlayerRelatedAccessibilityIDs,
                    )
            }
        }

        viewComponents?.relatedVideos?.adapter = playerAdapter

        //orientation of the list comes from the layout, horizontal by default
        val layoutMgr: LinearLayoutManager
        val isVertical: Boolean
        // The list is vertical unless the layout says "horizontal" (ignoring case). With no layout
        // or no orientation, it is horizontal.
        if (playerLayout != null && playerLayout?.orientation != null) {
            isVertical = !playerLayout?.orientation.equals("horizontal", ignoreCase = true)
            layoutMgr = LinearLayoutManager(
                this,
                if (isVertical) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL,
                false,
            )
        } else {
            isVertical = false
            layoutMgr = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        }

        viewComponents?.relatedVideos?.layoutManager = layoutMgr

        //span count is the rows for a horizontal list and the columns for a vertical one
        val finalValue: Int
        // The span count is columns for a vertical list and rows for a horizontal one, rounded.
        // For example, 2.4 rows become 2 rows. Without a layout, the spans are 3 vertical or 1
        // horizontal, and a missing value gives -1, which coerceAtLeast raises to 1. The grid
        // replaces the linear manager at once and only borrows its orientation.
        if (playerLayout == null)
            finalValue = (if (isVertical) 3.4f else 1.0f).roundToInt()
        else
            finalValue = ((if (isVertical) playerLayout?.columns else playerLayout?.rows) ?: -1.0f).roundToInt()

        val gridLayoutManager: GridLayoutManager =
            GridLayoutManager(this, finalValue.coerceAtLeast(1), layoutMgr.orientation, false)
        viewComponents?.relatedVideos?.layoutManager = gridLayoutManager

        // Live mode opens the list at the current item and drops the skip buttons and seek bar.
        if (liveMode) {
            expand(positionToPlay)
            viewComponents?.buttonsContainer?.visibility = View.GONE
            viewComponents?.seekBar?.visibility = View.GONE
        }

        // INVISIBLE keeps the button's space in the layout until showHideControllers sets it to
        // VISIBLE or GONE.
        viewComponents?.settingsButton?.visibility =
            if (liveMode || trailerMode)
                View.GONE
            else
                View.INVISIBLE

        updateRelatedVideosVisibility()

        /*
         instantiate the video settings adapters
         */

        val disabledString = presenter.loadString(getString(R.string.disabled_key))
        val autoString = presenter.loadString(getString(R.string.auto_key))

        //subtitles box
        subtitleAdapter = VideoSettingsAdapter(
            this@PlayerActivity,
            VideoSettingsAdapter.OptionType.SUBTITLE,
            disabledString,
            autoString,
        )
        viewComponents?.subtitlesRv?.adapter = subtitleAdapter
        viewComponents?.subtitlesRv?.layoutManager = LinearLayoutManager(
            this@PlayerActivity,
            LinearLayoutManager.VERTICAL,
            false,
        )

        //audio box
        audioAdapter = VideoSettingsAdapter(
            this,
            VideoSettingsAdapter.OptionType.AUDIO,
            disabledString,
            autoString,
        )
        viewComponents?.audioRv?.adapter = audioAdapter
        viewComponents?.audioRv?.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false,
        )

        //video box
        videoAdapter = VideoSettingsAdapter(
            this, VideoSettingsAdapter.OptionType.VIDEO,
            disabledString, autoString,
        )
        viewComponents?.videoRv?.adapter = videoAdapter
        viewComponents?.videoRv?.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL,
            false,
        )
    }

    /**
     * clear the selection in the related videos adapter
     */
    private fun clearPreviousSelection() {
        when (viewComponents?.relatedVideos?.adapter) {
            is PlayerCAdapter? -> (viewComponents?.relatedVideos?.adapter as? PlayerCAdapter)?.clearAllSelection()
            is PlayerBAdapter? -> (viewComponents?.relatedVideos?.adapter as? PlayerBAdapter)?.clearAllSelection()
            is PlayerAAdapter? -> (viewComponents?.relatedVideos?.adapter as? PlayerAAdapter)?.clearAllSelection()
            is PlayerEAdapter? -> (viewComponents?.relatedVideos?.adapter as? PlayerEAdapter)?.clearAllSelection()
        }
    }

    /**
     * add or remove the content from the favourites
     * @param playerContent the playerContent
     */
    override fun addOrRemoveFavourite(playerContent: PlayerContent) {
        restartControlsTimer()
        if (playerContent.isFavourite)
            presenter.removeFavourite(Integer.valueOf(playerContent.assetId))
        else
            presenter.setFavourite(Integer.valueOf(playerContent.assetId))
    }

    /**
     * load all the favourites
     */
    override fun getFavourites() {
        presenter.getFavourites()
    }

    /**
     * Region : Activity Lifecycle Events------------------------------------------------------------------------
     */
    override fun onBackPressed() {
        wasOnBackPressedCalled = true

        videoView?.pause(false)
        videoView?.destroy(false)

        if (popupWindow != null && popupWindow?.isShowing == true) {
            super.onBackPressed()
        } else {
            saveCurrentEpisodeId()

            val resultIntent = Intent()

            // A missing or non-numeric id becomes an empty or bad string, and the
            // NumberFormatException turns it into -1. For example, a null assetId gives "" and
            // then -1.
            val episodeIdToShow = try {
                currentPlayingContent?.assetId.orEmpty().toInt()
            } catch (e: NumberFormatException) {
                -1
            }
            resultIntent.putExtra("ARG_REQUEST_DATA", episodeIdToShow)
            setResult(RESULT_OK, resultIntent)

            navigateToPreviousScreen(applicationContext)
        }
    }

    /**
     * Every app task whose base intent has the launcher category is moved to the front before this
     * activity finishes, so the user lands on the app's main task.
     */
    private fun navigateToPreviousScreen(appContext: Context) {
        val manager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

        manager?.appTasks?.toList()?.forEach { appTask ->
            val intent = appTask.taskInfo.baseIntent

            if (intent.categories != null && intent.categories!!.contains(Intent.CATEGORY_LAUNCHER)) {
                appTask.moveToFront()
            }
        }

        finish()
    }

    override fun onStart() {
        super.onStart()
        isPlayerScreenActive = true
    }

    override fun onStop() {
        super.onStop()
        isPlayerScreenActive = false
    }

    /**
     * Unregisters the finish receiver, stops the UI loop, destroys the player and detaches the
     * presenter, so no callbacks reach a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        finishReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        uiJob?.cancel()
        videoView?.destroy(false)
        presenter.detach()
    }

    /**
     * Hides the controls and cancels the error toast.
     */
    override fun onPause() {
        super.onPause()
        errorToast?.cancel()
        showHideControllers(true)

        // In picture-in-picture (API 24+), playback continues. Otherwise the pending video request
        // is cancelled, the playing state is saved for onResume, and the player pauses.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
            !isInPictureInPictureMode) {
            presenter.cancelVideoRequest()
            shouldAutoPlayOnResume = videoView?.isPlaying
            videoView?.pause(false)
        }

        // When finishing, the loop and player are released here rather than waiting for onDestroy.
        if (isFinishing) {
            uiJob?.cancel()
            videoView?.destroy(false)
        }
    }

    /**
     * Re-applies immersive mode and resumes only if onPause saved that the video was playing.
     */
    override fun onResume() {
        super.onResume()
        wasOnBackPressedCalled = false
        goFullScreen()
        if (shouldAutoPlayOnResume == true) videoView?.resume()
        val am = getSystemService(ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // The timeout is only ever raised here; an earlier 60 s stays after touch exploration is
        // turned off.
        controlsTimeout = if (am?.isTouchExplorationEnabled == true) 60000L else controlsTimeout
    }

    /**
     * Wrapping the base context lets ViewPump intercept view inflation for this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Regaining focus re-applies the immersive flags, because the system can show the bars while
     * another window has focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        goFullScreen()
    }

    /**
     * set the activity to full immersive sticky mode to hide the whole UI
     * this method will disable all decorations like status and nav bar and will return all screen to the app
     */
    fun goFullScreen() {
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LOW_PROFILE
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        // Leaving by back is not treated as a user leave.
        if (wasOnBackPressedCalled) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        }
    }

    /**
     * Entering picture-in-picture hides the controls and captions and starts listening for the
     * media_control broadcast from the PiP action. Leaving restores captions if they were on and
     * drops the receiver. The receiver toggles play and pause from the current state.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

        if (isInPictureInPictureMode) {
            showHideControllers(true)
            hideClosedCaptions()

            pipControlsReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if ("media_control".equals(intent.action, true)) {
                        if (videoView?.isPlaying == true) {
                            videoView?.pause()
                            updatePipControlIconAndAction(false)
                        } else {
                            videoView?.resume()
                            updatePipControlIconAndAction(true)
                        }
                    }
                }
            }

            registerReceiver(pipControlsReceiver, IntentFilter("media_control"))
        } else {
            showClosedCaptions()
            unregisterReceiver(pipControlsReceiver)
            pipControlsReceiver = null
        }
    }

    /**
     * Saves the current caption state before hiding, so showClosedCaptions knows whether to turn
     * them back on.
     */
    private fun hideClosedCaptions() {
        if (playerSettingsDialogFragment != null) {
            isClosedCaptionEnabled = playerSettingsDialogFragment?.isClosedCaptioningEnabled()
            playerSettingsDialogFragment?.hideClosedCaption()
        }
    }

    private fun showClosedCaptions() {
        if (playerSettingsDialogFragment != null && isClosedCaptionEnabled == true) {
            playerSettingsDialogFragment?.showClosedCaption()
        }
    }

    /**
     * Needs API 26 for RemoteAction. The icon comes from the argument, while the request code,
     * title and description are read from the player's state at call time. The single action
     * broadcasts media_control. Any exception is caught and ignored, leaving the previous PiP
     * actions in place.
     */
    private fun updatePipControlIconAndAction(isPlaying: Boolean) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val iconResId = if (isPlaying) R.drawable.ic_media_pause_dark else R.drawable.ic_media_play_dark

                val actionIntentCode = if (videoView?.isPlaying == true) 0 else 1
                val actionTitle = getString(if (videoView?.isPlaying == true) R.string.fa_play else R.string.fa_pause)
                val actionDescription = getString(if (videoView?.isPlaying == true) R.string.play else R.string.pause)

                val pendingIntent = PendingIntent.getBroadcast(
                    this, 9102,
                    Intent("media_control").putExtra("control_type", actionIntentCode),
                    0
                )

                val remoteAction = RemoteAction((Icon.createWithResource(this, iconResId)), actionTitle, actionDescription, pendingIntent)

                val params = PictureInPictureParams.Builder().setActions(mutableListOf(remoteAction)).build()

                setPictureInPictureParams(params)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Acts only after onCheckEntitlements has recorded a pre-login account and the account has
     * since changed; it then retries the position that failed.
     */
    override fun onAccountChanged(account: AccountInfoResponse.AccountData?) {
        userInfoBeforeLogin?.let {
            if (it != account) {
                playVideo(positionBeforeLogin)
            }
        }
    }

    /**
     * The seek bar receives the ad markers as percentages of the duration.
     */
    override fun onAdMarkerListLoaded(adMarkerTimeList: List<Long>, adMarkerPercentageList: List<Int>) {
        viewComponents?.streamSeekBar?.markersPositions = adMarkerPercentageList
    }

    /**
     * Sends analytics marked as trailer or VOD. Live mode asks for the schedule, and onSchedule
     * then fetches the video. Offline mode fetches nothing here, because onPlayerReady starts the
     * local copy. Otherwise the trailer or full video is requested.
     */
    override fun onPlayerInitialized() {
        cdrAnalyticsViewModel?.sendAnalytics(
            presenter.accountToken,
            "com.example.player")
        cdrAnalyticsViewModel?.sendAnalytics(AppIdentifiers(if(trailerMode) AppIdentifiers.Source.TRAILER else AppIdentifiers.Source.VOD_PLAYER, "com.example.player"))
        if (liveMode) {
            presenter.getSchedule()
        } else if (!isOfflineMode) {
            currentPlayingContent?.apply {
                presenter.getVideo(this, if (trailerMode) PlayerPresenter.VideoType.TRAILER else PlayerPresenter.VideoType.FULL)
            }
        }
        // positionToPlay is negative only after setPositionToPlay got -1 from a failed lookup.
        if (positionToPlay >= 0) {
            val context = App.getInstance().applicationContext
            // Scrolls the related videos list to the item that is about to play
            val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(context) {
                override fun getVerticalSnapPreference(): Int = SNAP_TO_START
            }
            // The scroll starts 200 ms later, giving the list time to lay out, and snaps the
            // target item to the start.
            smoothScroller.targetPosition = positionToPlay
            viewComponents?.relatedVideos?.postDelayed({
                viewComponents?.relatedVideos?.layoutManager?.startSmoothScroll(smoothScroller)
            }, 200)
        }
    }

    override fun onPlayerReady(playOnReady: Boolean) {
        if (playOnReady) {
            displayLoading(false)
            videoView?.findClosedCaptionMargin()

            // The first ready after an entitled response points the bookmark observer at the
            // asset, once.
            if (onEntitlementCheck) {
                bookmarkJob = lifecycleScope.launch {
                    updateBookmark.invoke()
                }

                onEntitlementCheck = false
            }
            // Offline playback starts only when nothing has been loaded yet, the player is paused
            // and not buffering. The stored bookmark is in seconds and is multiplied by 1000, so
            // 90 becomes 90000 ms.
            if (isOfflineMode) {
                if (videoView?.isPaused == true && videoView?.isBuffering == false && videoView?.playVideoParams == null) {
                    val id = currentPlayingContent?.assetId?.toInt() ?: -1
                    restartControlsTimer()
                    observer?.changeAssetId(id.toLong(), videoView)
                    videoView?.playVideo(playVideoParams = currentPlayingContent?.content?.createPlayVideoParamsFromVideoData(presenter.getBookmarkByAssetId(id, isOfflineMode) * 1000))
                }
            }
        }

        // The replay glyph is left alone. Otherwise the pause glyph shows when the player will
        // start on its own with no pause recorded, or when a resume was recorded.
        if (viewComponents?.playPauseButton?.text != getString(R.string.fa_undo)) {
            if (shouldAutoPlayOnResume == null && playOnReady || shouldAutoPlayOnResume == true) {
                updatePlayPauseButtonState(true)
            } else {
                updatePlayPauseButtonState(false)
            }
        }
    }

    /**
     * After the video has ended, the pause glyph always shows. The content description still
     * follows the argument.
     */
    @JvmOverloads
    fun updatePlayPauseButtonState(showPauseButton: Boolean = videoView?.isPlaying == true) {
        viewComponents?.playPauseButton?.text = getString(if (!isVideoEnded && !showPauseButton) R.string.fa_play else R.string.fa_pause)
        if (accessibilityIDs != null) {
            viewComponents?.playPauseButton?.contentDescription = if (showPauseButton) accessibilityIDs?.pauseIcon else accessibilityIDs?.playIcon
        }
    }

    /**
     * The button updates at once. The layouts switch after a one-second delay, and only if an ad
     * is still running and not buffering. The learn-more button is set up once per break, guarded
     * by showLearnMore, and appears only when the ad has an external URL. The guideline leaves
     * room for that button: 0.75 on phones or 0.8 on tablets with a URL, and 0.9 or 0.95 without.
     */
    override fun onAdBreakStarted() {
        updatePlayPauseButtonState()
        lifecycleScope.launch {
            delay(1000)
            adStatusChanged = true
            if (videoView?.isAdRunning == true && videoView?.isBuffering == false) {
                viewComponents?.adLayoutComponents?.adPlayerLayout?.visibility = View.VISIBLE
                viewComponents?.streamPlayerLayout?.visibility = View.GONE

                if (!showLearnMore) {
                    showLearnMore = true

                    // PLAYER_E shows the ad controls for one controls timeout, in the shared
                    // controlsJob.
                    if (playerType == PlayerType.PLAYER_E) {
                        controlsJob = lifecycleScope.launch {
                            adBreakControls()
                        }
                    }

                    viewComponents?.adLayoutComponents?.learnMoreButton?.text =
                        presenter.loadString(getString(R.string.trial_landing_screen_learn_more))
                    viewComponents?.adLayoutComponents?.learnMoreButton?.visibility =
                        if (videoView?.getAdExternalUrl() == null)
                            View.GONE
                        else
                            View.VISIBLE
                }

                viewComponents?.adLayoutComponents?.verticalGuideline2?.setGuidelinePercent(
                    if (
                        videoView?.getAdExternalUrl() != null) {
                        if (App.isTablet)
                            0.8f
                        else
                            0.75f
                    }
                    else if (App.isTablet)
                        0.95f
                    else
                        0.9f
                )
            }
            // Runs after the delay even when the layouts were not switched, so the ad counter and
            // times refresh.
            updatePlayerProgress()
        }
    }

    /**
     * The stream layout returns after a one-second delay and showLearnMore resets for the next
     * break. Progress is refreshed at once, before the switch.
     */
    override fun onAdBreakEnded() {
        lifecycleScope.launch {
            delay(1000)
            adStatusChanged = true
            showLearnMore = false
            viewComponents?.adLayoutComponents?.adPlayerLayout?.visibility = View.GONE
            viewComponents?.streamPlayerLayout?.visibility = View.VISIBLE
            updatePlayPauseButtonState()
        }
        updatePlayerProgress()
    }

    override fun onCastSessionStarted() {
        viewComponents?.backgroundImage?.visibility = View.VISIBLE
        ImageUtils.setImage(viewComponents?.backgroundImage, currentPlayingContent?.content?.image?.imageUrl)
    }

    override fun onCastSessionEnded() {
        viewComponents?.backgroundImage?.visibility = View.GONE
    }

    override fun onCastStreamLoading() {
        displayLoading(true)
        ImageUtils.setImage(viewComponents?.backgroundImage, currentPlayingContent?.content?.image?.imageUrl)
    }

    /**
     * Once the stream plays on the cast device, the expanded controller opens and this screen
     * closes.
     */
    override fun onCastStreamLoaded() {
        displayLoading(false)
        updatePlayPauseButtonState()
        showExpandedController()
        finish()
    }

    override fun showTapToCast() {
        updatePlayPauseButtonState()
    }

    /**
     * The spinner shows when there is no player view, or when it is paused while the video has not
     * ended.
     */
    override fun onBuffering() {
        displayLoading(videoView == null || (videoView?.isPlaying == false && !isVideoEnded))
    }

    /**
     * Hides the skip buttons and moves to the next item, unless a popup is pending.
     */
    override fun onVideoEnded() {
        if (waitForPopup) {
            return
        }
        displayLoading(false)
        isVideoEnded = true
        if (playerType == PlayerType.PLAYER_E) {
            showHideControllers(true)
        }
        viewComponents?.backwardVideo?.visibility = View.GONE
        viewComponents?.forwardVideo?.visibility = View.GONE
        nextVideo()
    }

    override fun onServerStoppedStreamingError(message: String?) {
    }

    override fun onCastError() {
        onPlayerError(null)
    }

    /**
     * The no-internet text is used only in online mode without a connection. The action closes the
     * screen for PLAYER_E, and for other layouts only when there is no internet.
     * useActionOnDismiss makes the action run when the popup closes.
     */
    override fun onPlayerError(errorCode: String?) {
        val noInternet = !isOfflineMode && !AppUtils.hasInternet()
        val description = if (noInternet) loadStringOrEmpty(R.string.no_internet) else loadStringOrEmpty(R.string.player_stream_error_key)
        handlePlayerError(
            description = description,
            useActionOnDismiss = true,
            onAction = {
                if (playerType == PlayerType.PLAYER_E) {
                    onBackPressed()
                } else {
                    if (noInternet) {
                        onBackPressed()
                    }
                }
            }
        )
    }

    /**
     * Shows an error according to the layout. PLAYER_E gets its own popup, shown only when there
     * is a description. Other layouts choose by comparing actionText with the localized sign-in
     * and subscribe texts. Any other action text, including the default close text, shows the
     * toast and leaves the screen without running onAction.
     */
    private fun handlePlayerError(
        title: String = loadStringOrEmpty(R.string.error_occurred_key),
        description: String? = null,
        actionText: String = loadStringOrEmpty(R.string.btn_close),
        useActionOnDismiss: Boolean = false,
        onAction: () -> Unit = {}
    ) {
        displayLoading(false)
        if (playerType == PlayerType.PLAYER_E) {
            // Playback counts as resumable if it is playing now or was paused by the settings or
            // related popup, so closing the error restarts it.
            val shouldResume = videoView?.isPlaying == true || wasPlayingBeforeShowingLastNoneErrorPopup
            if (shouldResume) videoView?.pause()
            if (popupWindow != null && popupWindow?.isShowing == true) {
                popupWindow?.dismiss()
            }
            if (!description.isNullOrEmpty()) {
                popupWindow = PopupUtils.displayPlayerEGenericErrorPopup(this@PlayerActivity, title, description, actionText,
                    {
                        if (shouldResume) videoView?.play()
                        if (useActionOnDismiss) onAction()
                    },
                    { v ->
                        popupWindow?.dismiss()
                        // With useActionOnDismiss, the action is left to the dismiss callback.
                        // Otherwise the button runs it, except for the close button.
                        if (v.id != R.id.popup_close && !useActionOnDismiss) onAction()
                    })
            }
        } else {
            if (videoView?.isPlaying == true) videoView?.pause()
            if (popupWindow != null && popupWindow?.isShowing == true) {
                popupWindow?.dismiss()
            }
            when (actionText) {
                loadStringOrEmpty(R.string.sign_in_key) ->
                    popupWindow = PopupUtils.showPopupPlaybackUnavailable(this@PlayerActivity, PopupUtils.PopupPlaybackType.SIGN_IN,
                        object : PopupUtils.PlaybackUnavailableCallbacks {
                            override fun onAccept() {
                                onAction()
                            }

                            override fun onCancel() {
                                onBackPressed()
                            }
                        })
                loadStringOrEmpty(R.string.btn_subscribe) ->
                    popupWindow = PopupUtils.showPopupPlaybackUnavailable(this@PlayerActivity, PopupUtils.PopupPlaybackType.SUBSCRIBE,
                        object : PopupUtils.PlaybackUnavailableCallbacks {
                            override fun onAccept() {
                                onAction()
                            }

                            override fun onCancel() {
                                onBackPressed()
                            }
                        })
                else -> {
                    errorToast?.setText(description)
                    errorToast?.show()
                    onBackPressed()
                }
            }
        }
    }

    override fun updateOptions(
        subtitlesOptions: ArrayList<VideoSettings>?,
        audioOptions: ArrayList<VideoSettings>?,
        videoOptions: ArrayList<VideoSettings>?
    ) {
        subtitleAdapter?.setItems(subtitlesOptions, 1)
        audioAdapter?.setItems(audioOptions, 1)
        videoAdapter?.setItems(videoOptions, 0)
    }

    override fun onClick(format: VideoSettings, optionType: VideoSettingsAdapter.OptionType) {
    }

    override fun displayLoading(isLoading: Boolean) {
        // Hiding is postponed. While the isLoading property is still true, the call is retried
        // every 200 ms, and the view is hidden only when it is false.
        if (!isLoading && this.isLoading) {
            lifecycleScope.launch {
                delay(200L)
                displayLoading(isLoading)
            }
        } else {
            viewComponents?.loadingContainer?.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
        this.isLoading = isLoading
    }

    override fun displayLoadingVideo(playerContent: PlayerContent?) {
        displayLoading(true)
    }

    override fun displayVideoLoaded() {
        displayLoading(false)
    }

    override fun displayEpisodeLoading() {
        displayLoading(true)
    }

    override fun displayEpisodeLoaded() {
        displayLoading(false)
    }

    /**
     * Advances through playVideo(position), which also handles the end of the list.
     */
    private fun nextVideo() {
        playVideo(positionToPlay + 1)
    }

    private fun previousVideo() {
        playVideo(positionToPlay - 1)
    }

    /**
     * Moves to a list position. Negative positions are ignored. The size itself, or anything
     * beyond, means there is nothing more: PLAYER_E shows the replay glyph and other layouts
     * close. In range, PLAYER_E plays only if more than 2 s have passed since the last fixed skip;
     * otherwise it shows replay and clears the skip time.
     */
    private fun playVideo(position: Int) {
        val onNoMoreAvailableVideosToPlay = {
            if (playerType == PlayerType.PLAYER_E) {
                viewComponents?.playPauseButton?.text = getString(R.string.fa_undo)
            } else {
                onBackPressed()
            }
        }
        if (position < 0) return
        if (position == content?.size) {
            onNoMoreAvailableVideosToPlay()
            return
        }
        if (position < (content?.size ?: -1)) {
            if (playerType == PlayerType.PLAYER_E) {
                // With no skip recorded, the -1 fallback makes the difference larger than 2 s, so
                // playback goes ahead.
                val isFixedDuration = System.currentTimeMillis() - (lastFixedSeekClicked ?: -1) > timeToAcceptNewTap
                if (isFixedDuration) {
                    play(position, content?.get(position)?.assetId ?: "")
                    return
                }
                lastFixedSeekClicked = null
                viewComponents?.playPauseButton?.text = getString(R.string.fa_undo)
            } else {
                play(position, content?.get(position)?.assetId ?: "")
            }
        } else {
            onNoMoreAvailableVideosToPlay()
        }
    }

    /**
     * startAt is in seconds. Re-requesting the position already playing or buffering does nothing
     * unless the video has ended.
     */
    private fun playVideo(position: Int, startAt: Long) {
        goFullScreen()

        if (isVideoEnded.not() && position == positionToPlay) {
            if (videoView?.isPlaying == true) {
                return
            }

            if (videoView?.isBuffering == true) {
                return
            }
        }

        // Clears the ended state and the saved resume choice, and sets the position through
        // setPositionToPlay.
        isVideoEnded = false

        setPositionToPlay(position)
        shouldAutoPlayOnResume = null

        val currentPlayingContent = this.currentPlayingContent
        val content = currentPlayingContent?.content

        if (currentPlayingContent != null && content != null) {
            // Nothing plays when the predicate refuses, but the list is still expanded below. Once
            // it passes, the predicate becomes always-true, so later calls skip the check until
            // another path replaces it.
            if (true == isUserAuthorized?.apply(content)) {
                isUserAuthorized = ListUtils.Predicate { true }

                // Parameters are built fresh only when the player has none and the video is known,
                // converting startAt to milliseconds (90 becomes 90000). Otherwise the loaded item
                // is restarted.
                if (videoView?.playVideoParams == null && currentPlayingContent.video != null) {

                    videoView?.pause()
                    videoView?.let {
                        val playVideoParams =
                            currentPlayingContent?.video?.createPlayVideoParams(startAt * 1000, currentPlayingContent?.content)
                        it.playVideo(playVideoParams = playVideoParams)
                    }

                } else {
                    videoView?.apply {
                        pause(false)
                        playVideo()
                        resume()
                    }

                }
            }
        }

        viewComponents?.seekBar?.secondaryProgress = 0

        expand(positionToPlay)
    }

    /**
     * Plays from the bookmark or from the start, and clears waitForPopup so the end of the video
     * can advance again.
     */
    override fun onContinueWatching(continueWatching: Boolean, positionToPlay: Int, bookmark: Long) {
        waitForPopup = false
        playVideo(positionToPlay, if (continueWatching) bookmark else 0)
    }

    override fun onContinueWatchingDismissed(positionToPlay: Int, bookmark: Long) {
        finish()
    }

    /**
     * Only PLAYER_E shows the title and metadata of a trailer's asset.
     */
    override fun onAssetDetailsForTrailer(assetResponse: AssetResponse?) {
        if (playerType == PlayerType.PLAYER_E) {
            val contents = assetResponse?.dataAsset
            setTitle(contents)
            setMetadata(contents)
        }
    }

    /**
     * Trailers always start at zero. If the reply matches the current item, its video is stored;
     * when the player has nothing loaded, playback starts there through onContinueWatching, and
     * the method returns either way. Otherwise the list is searched: a match without a video shows
     * an error, and no match shows one too.
     */
    override fun onVideo(videoInfo: VideoInfo?, assetId: String?, mStartAt: Long) {
        val startAt = if (trailerMode) 0L else mStartAt
        currentlyPlayingVideoInfo = videoInfo
        currentPlayingContent?.let {
            if (assetId == it.assetId) {
                it.video = videoInfo

                if (currentPlayingContent?.hasVideo() == true) {
                    if (popupWindow?.isShowing == true) popupWindow?.dismiss()

                    if (videoView?.playVideoParams == null) {
                        waitForPopup = true
                        onContinueWatching(true, positionToPlay, startAt)
                    }
                }
                return
            }
        }

        content?.forEachIndexed { index, playerContent ->
            if (assetId == playerContent.assetId) {
                playerContent.video = videoInfo

                if (playerContent.hasVideo()) {
                    // For a list item with a saved position outside live mode, only the popup is
                    // dismissed; playVideo runs only for a zero start or in live mode.
                    if (startAt > 0 && !liveMode) {
                        if (popupWindow?.isShowing == true) popupWindow?.dismiss()
                    } else {
                        playVideo(index, startAt)
                    }
                } else {
                    displayVideoError(Error(presenter.loadString(getString(R.string.error_occurred_key))))
                }

                return
            }
        }

        displayVideoError(Error(presenter.loadString(getString(R.string.error_occurred_key))))
    }

    /**
     * Loads related content only for the first related URL; later pages come from nextPageUrl.
     */
    override fun onRelatedUrl(relatedUrl: String?) {
        if (needsRelated) {
            needsRelated = false
            presenter.loadContentRelated(relatedUrl)
        }
    }

    /**
     * An empty description shows the no-video or no-trailer message. A description with internet
     * shows it in a popup. Without internet, the no-internet error shows in online mode; in
     * offline mode only the spinner is hidden.
     */
    override fun displayVideoError(error: Error?) {
        displayLoading(false)

        if (error.getDescriptionOrDefault().isNullOrEmpty()) {
            handlePlayerError(description = loadStringOrEmpty(if (trailerMode) R.string.player_no_trailer_key else R.string.player_no_video_key), useActionOnDismiss = true) {
                if (playerType == PlayerType.PLAYER_E) {
                    onBackPressed()
                }
            }
        } else if (AppUtils.hasInternet()) {
            showErrorPopup(error)
        } else if (isOfflineMode.not()) {
            val descriptionOrDefault = presenter.loadString(getString(R.string.no_internet))
            handlePlayerError(description = descriptionOrDefault, useActionOnDismiss = true) {
                if (playerType == PlayerType.PLAYER_E) {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Does nothing while a popup is showing or when there is no description; closing the popup
     * leaves the screen.
     */
    private fun showErrorPopup(error: Error?) {
        val s1 = error?.description ?: ""

        if (popupWindow?.isShowing == true) return
        if (s1.isNotEmpty()) {
            popupWindow = if (playerType == PlayerType.PLAYER_E) {
                PopupUtils.displayPlayerEGenericErrorPopup(this, loadStringOrEmpty(R.string.error_occurred_key), s1, loadStringOrEmpty(R.string.btn_close), null) {
                    onBackPressed()
                }
            } else {
                PopupUtils.displayGenericErrorPopup(
                    this,
                    loadStringOrEmpty(R.string.error_occurred_key),
                    s1, loadStringOrEmpty(R.string.btn_dismiss)
                ) {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Copies each schedule entry onto the list item with the same id string; a null schedule
     * becomes an empty list. Then it requests the full video, or stops if nothing is playing.
     */
    override fun onSchedule(epgResponse: List<Contents>?) {

        for (contents in epgResponse.orEmpty()) {

            content?.forEach { content ->
                if (contents?.id.toString() == content.assetId) {
                    content.scheduling = contents?.scheduling ?: ArrayList()
                }
            }
        }

        viewComponents?.relatedVideos?.adapter?.notifyDataSetChanged()

        presenter.getVideo(currentPlayingContent ?: return, PlayerPresenter.VideoType.FULL)
    }

    override fun onScheduleError() {
        currentPlayingContent?.let { presenter.getVideo(it, PlayerPresenter.VideoType.FULL) }
    }

    override fun onPinCheck(
        successful: Boolean,
        message: String?,
        assetResponse: AssetResponse?,
        playerContent: PlayerContent?
    ) {
        // On success, the PIN is marked as entered and the stream of type "stream" is requested.
        // The activity then becomes the player view's touch listener for every layout.
        if (successful && playerContent != null) {
            isPinEnteredAlready = true
            goFullScreen()
            presenter.getVideoInfo(
                playerContent,
                assetResponse?.data?.asset?.getStreamFromType("stream")?.id
            )
            viewComponents?.playerLayoutComponents?.playerView?.setOnTouchListener(this@PlayerActivity)
        } else {
            // On failure, the error is shown. Its action closes PLAYER_E, and for other layouts it
            // reopens the PIN popup and clears the loading state.
            handlePlayerError(description = message) {
                if (playerType === PlayerType.PLAYER_E) {
                    onBackPressed()
                } else {
                    displayPinPopup(assetResponse, playerContent)
                    displayLoading(false)
                    displayVideoLoaded()
                }
            }
        }
    }

    /**
     * Returns true only when the PIN popup was shown. On no entitlement, it records the pre-login
     * state and shows a subscribe or sign-in prompt. On entitlement, it updates the current
     * content, its selection and bookmark, then applies parental controls before loading the
     * stream.
     */
    override fun onCheckEntitlements(
        assetEntitlementResponse: AssetEntitlementResponse?,
        assetResponse: AssetResponse?,
        playerContent: PlayerContent?
    ): Boolean {
        // Finds the current item in the list (-1 if missing), refreshes the episode id when in
        // range, and redraws the old and new rows.
        fun updateSelectedItem() {
            var expandAlso = false
            if (!content.isNullOrEmpty()) {
                setPositionToPlay(content?.indexOf(currentPlayingContent) ?: -1)

                expandAlso = positionToPlay >= 0 && positionToPlay < (content?.size ?: -1)
                if (expandAlso) currentEpisodeId = content?.get(positionToPlay)?.assetId?.toInt() ?: -1
            }

            playerAdapter?.notifyItemChanged(previousPositionToPlay)
            if (expandAlso) playerAdapter?.notifyItemChanged(positionToPlay)
            expand(positionToPlay)
        }

        if (assetEntitlementResponse?.isEntitled != true) {
            positionBeforeLogin = positionToPlay
            userInfoBeforeLogin = presenter.userInfo

            updateSelectedItem()
            displayLoading(false)
            displayVideoLoaded()

            val title: String
            val message: String
            var actionName: String
            var intent: Intent

            // A real logged-in user is offered subscription plans; others are offered sign-in, or
            // the OAuth screen when that flow is used.
            if (presenter.isUserLoggedIn() && !presenter.isAnonymousUser()) {
                // The custom title is used only when the loaded text is non-empty and differs from
                // the app's own resource text; otherwise the generic error title is used.
                title = loadStringOrEmpty(this, R.string.not_entitled_title)
                    .takeIf { it.isNotEmpty() && it != getString(R.string.not_entitled_title) }
                    ?: loadStringOrEmpty(this, R.string.error_occurred_key)

                message = loadStringOrEmpty(this, R.string.not_entitled)
                actionName = loadStringOrEmpty(this, R.string.btn_subscribe)
                intent = Intent(this, SubscriptionPlansActivity::class.java)
            } else {
                title = loadStringOrEmpty(this, R.string.error_occurred_key)
                message = loadStringOrEmpty(this, R.string.details_playback_unavailable_login_description)
                actionName = loadStringOrEmpty(this, R.string.sign_in_key)
                intent = Intent(this, LoginActivity::class.java)
                if (OAuthEmptyActivity.presentOAuth()) intent = Intent(this, OAuthEmptyActivity::class.java)
            }

            // PLAYER_E sends the user to the details screen for the chosen item instead, with a
            // "get access" button.
            if (playerType === PlayerType.PLAYER_E) {
                // Prefers the item last chosen through play(), falling back to the item this check
                // was for.
                val relatedContent = content?.getOrNull(relatedAssetPosition) ?: playerContent
                intent = Intent(this, DetailsActivity::class.java).apply {
                    // The action name is lowercased and its spaces removed; for example, "Sign In"
                    // becomes "signin".
                    putExtra("player_mode", actionName.lowercase().replace(" ", ""))
                    // Casting to Serializable? selects the putExtra overload that accepts a
                    // nullable boxed id; toInt expects numeric ids.
                    putExtra("ARG_ASSET_ID", relatedContent?.assetId?.toInt() as Serializable?)
                    putExtra("ARG_ASSET_NAME", relatedContent?.title)
                    putExtra("ARG_ASSET_TYPE", assetType)
                    putExtra("ARG_PLAYLIST_ID", relatedContent?.playlistId?.toInt() as Serializable?)
                }
                actionName = loadStringOrEmpty(this, R.string.get_access)
            }

            handlePlayerError(title, message, actionName) { startActivity(intent) }
        } else {
            setTitle(assetResponse?.dataAsset)
            setMetadata(assetResponse?.dataAsset)

            (assetResponse?.data?.asset)?.let {
                // The full asset replaces the list item's content only when its id matches the
                // current item.
                if (it.id.toString() == (currentPlayingContent?.assetId ?: "")) {
                    currentPlayingContent?.content = it
                }
            }

            currentContent = assetResponse?.data?.asset
            if (currentContent != null) {
                observer?.changeAssetId(currentContent?.id?.toLong() ?: -1L, videoView)
            }
            // Makes onPlayerReady update the bookmark once the stream is ready.
            if (currentContent != null) onEntitlementCheck = true

            if (currentPlayingContent != null) {
                // The old item is unselected and its index remembered before currentPlayingContent
                // switches to the checked item.
                currentPlayingContent?.isSelected = false
                previousPositionToPlay = content?.indexOf(currentPlayingContent) ?: -1
                currentPlayingContent = playerContent
                playerContent?.isSelected = true
                if (assetResponse?.data?.asset != null) {
                    currentPlayingContent?.description = assetResponse.data?.asset?.playerDescription
                }
                updateSelectedItem()
            }

            // Parental controls
            if (!isPinEnteredAlready && presenter.hasParentalControlsActive() && presenter.userInfo.parentalControls.setting.id != 0) {
                // Reached only when no PIN has been entered yet, parental controls are active and
                // the setting id is non-zero; the allowed country and level come from that
                // setting.
                val setting = presenter.userInfo.parentalControls.setting

                // Blocked when no age rating of the user's country is within the allowed level
                val isBlocked = (assetResponse?.data?.asset?.ageRating ?: emptyList()).none {
                    // Example: with a setting for GB at level 12, the ratings GB 15 and US 12
                    // block the asset, because none matches GB at 12 or lower. An asset with no
                    // ratings is always blocked.
                    it.countryCode == setting.countryCode && it.level <= setting.level
                }

                // The popup is allowed here, so nothing may play until a PIN is entered.
                if (isBlocked && canShowPopup) {
                    isUserAuthorized = ListUtils.Predicate { false }

                    displayPinPopup(assetResponse, playerContent)
                    return true
                } else if (isBlocked) {
                    // The popup is not allowed yet, so the check is deferred to when playVideo
                    // evaluates this predicate. Free-to-play content reruns this method with
                    // popups allowed, which asks for the PIN. Other content asks the presenter to
                    // check entitlements again. Either way the predicate refuses playback.
                    isUserAuthorized = ListUtils.Predicate {
                        if (it.isFreeToPlay) {
                            canShowPopup = true
                            // Loading the stream below marked the PIN as entered; now it is asked.
                            isPinEnteredAlready = false
                            onCheckEntitlements(assetEntitlementResponse, assetResponse, playerContent)
                        } else {
                            presenter.checkEntitlements(
                                assetResponse?.data?.asset?.id.toString() + "",
                                assetResponse,
                                playerContent
                            )
                        }
                        false
                    }
                }
                // The stream is loaded in both cases; in the blocked case, the predicate above
                // decides later whether it plays.
                onPinCheck(true, null, assetResponse, playerContent)
            } else {
                onPinCheck(true, null, assetResponse, playerContent)
            }
        }
        return false
    }

    /**
     * The action closes the screen only for PLAYER_E.
     */
    override fun onError(message: String?) {
        handlePlayerError(description = message) {
            if (playerType === PlayerType.PLAYER_E) {
                onBackPressed()
            }
        }
    }

    /**
     * PLAYER_B and PLAYER_D show the asset name. PLAYER_E shows the movie name or the series name.
     * Other layouts keep their text. The view is hidden whenever the text is empty.
     */
    override fun setTitle(content: Contents?) {
        if (content != null) {
            viewComponents?.title?.apply {
                text = when (playerType) {
                    PlayerType.PLAYER_B, PlayerType.PLAYER_D -> content.name
                    PlayerType.PLAYER_E ->
                        if (content.isMovie) content.name else content.seriesOriginalName

                    else -> text
                }
                visibility = if (!text.isNullOrEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * waitForPopup is cleared so the end of the video can advance again.
     */
    override fun onPinInserted(pin: String, assetResponse: AssetResponse?, playerContent: PlayerContent?) {
        waitForPopup = false
        // The asset plays once the PIN has been found right.
        isUserAuthorized = ListUtils.Predicate { isPinEnteredAlready }
        presenter.checkParentalPin(pin, assetResponse, playerContent)
    }

    override fun onPopupDismiss() {
        onBackPressed()
    }

    // MARK: Player View

    override fun setMetadata(content: Contents?) {
        if (content != null) {
            viewComponents?.metadata?.let {
                var genre: CharSequence? = null
                if(playerType == PlayerType.PLAYER_E) {
                    if (trailerMode) {
                        genre = if (content.isEpisode()) {
                            content.getSeasonOriginalName()
                        } else {
                            it.text
                        }
                    } else {
                        genre = if (content.isMovie()) {
                            content.getGenrelessMultipleInfo(true, true, false, true)
                        } else if (content.isEpisode()) {
                            content.getEpisodeTitleFormatted()
                        } else {
                            it.text
                        }
                    }
                } else {
                    genre = it.text
                }
                it.text = genre
            }

            viewComponents?.metadata?.let {
                it.visibility = if (TextUtils.isEmpty(it.text)) View.GONE else View.VISIBLE
            }
        }
    }

    override fun displayRelated(assetsResponse: PlaylistAssetsResponse?, nextPageUrl: String?) {
        // A null URL, or the same URL as before (ignoring case), stops paging, so repeating the
        // last page cannot loop.
        if (nextPageUrl == null || nextPageUrl.equals(this.nextPageUrl, true)) {
            this.nextPageUrl = null
        } else {
            this.nextPageUrl = nextPageUrl
        }

        // Paging state is updated first, but trailers list no related videos.
        if (trailerMode) return // related videos are not listed in trailer mode

        val relatedVideos: MutableList<PlayerContent> = ArrayList()

        for (item in assetsResponse?.getContents() ?: emptyList()) {
            item.productionYear = 0
            // The item of the current asset reuses the currentPlayingContent object, so selection
            // and video state stay shared between the list and playback. Every other item gets a
            // new PlayerContent.
            var content = if (currentContent?.id == item.id) currentPlayingContent else
                PlayerContent(
                    "${item.id}",
                    if (item.image != null) item.image.imageUrl else "no image",
                    item.name,
                    item.getFormattedMultipleInfoFields(false ),
                    item.playlistId,
                    "",
                    false,
                    false,
                    isOfflineMode,
                    item
                )
            content?.description = item.playerDescription
            content?.thumbnail = if (item.image != null) item.image.imageUrl else "no image"
            content?.isSelected = currentContent?.id == item.id
            content?.let { relatedVideos.add(it) }
        }

        // New items are appended, and only the inserted range is announced. For example, 5
        // existing and 10 new items notify positions 5 to 14.
        val prevSize = content?.size ?: -1
        content?.addAll(relatedVideos)
        playerAdapter?.let {
            if (relatedVideos.isNotEmpty()) it.notifyItemRangeInserted(prevSize, relatedVideos.size)
            else it.notifyDataSetChanged()
            restartControlsTimer()

        }
        // Highlights the playing item, or pages on if it is not listed yet. PLAYER_E then updates
        // its buttons and PLAYER_C refreshes favourites.
        selectCurrentlyPlayingContent()
        when (playerType) {
            PlayerType.PLAYER_E -> updateRelatedVideosVisibility()
            PlayerType.PLAYER_C -> getFavourites()

            else -> {}
        }

    }

    /**
     * PLAYER_E shows next and related only when the list has more than one item.
     */
    private fun updateRelatedVideosVisibility() {
        if (playerType == PlayerType.PLAYER_E) {
            val displayControls: Boolean = (content?.size ?: -1) > 1

            viewComponents?.nextVideo?.visibility = if (displayControls) View.VISIBLE else View.GONE
            viewComponents?.relatedVideosButton?.visibility = if (displayControls) View.VISIBLE else View.GONE
        }
    }

    override fun displayNoMoreRelated() {
        nextPageUrl = null
    }

    override fun updateFavourites(favouritesList: List<AccountInfoResponse.Favourites?>?) {
        if (favouritesList.isNullOrEmpty()) return

        val assetIds = ArrayList(favouritesList.map { "${it?.assetId}" })

    }

    override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
    }

    /**
     * Does nothing once paging has stopped.
     */
    override fun loadMore() {
        nextPageUrl?.let { presenter.loadContentRelated(it) }
    }

    // MARK: Player Items Click Listener (Related Videos)

    override fun play(playerContentPosition: Int, assetId: String) {
        restartControlsTimer()
        relatedAssetPosition = playerContentPosition
        if ((playerContentPosition != positionToPlay || onLoginSuccess)) {
            onLoginSuccess = false

            videoView?.pause()
            displayLoading(true)

            canShowPopup = true
            videoPosRestoreHolderMap[KEY_LAST_PLAYED_POS] = positionToPlay
            previousPositionToPlay = positionToPlay
            setPositionToPlay(playerContentPosition)

            videoView?.setPlayVideoParams(null)
            // Kids content, an allowed minimum age, or parental protection turned off is enough to
            // play.
            isUserAuthorized = ListUtils.Predicate {
                it.isKids() || presenter.isUserAuthorized(it.minimumAge) || presenter.isParentalProtectionOff()
            }

            content?.get(playerContentPosition)?.let {
                presenter.getVideo(it,if (trailerMode) PlayerPresenter.VideoType.TRAILER else PlayerPresenter.VideoType.FULL)
            }
            clearPreviousSelection()
            expand(positionToPlay)
            currentEpisodeId = content?.get(positionToPlay)?.assetId?.toInt() ?: -1
        }
    }

    /**
     * Replaces any popup with the PIN entry. It pauses playback and sets waitForPopup, so the end
     * of the video does not skip past the prompt.
     */
    private fun displayPinPopup(assetResponse: AssetResponse?, playerContent: PlayerContent?) {
        if (popupWindow?.isShowing == true) popupWindow?.dismiss()

        videoView?.pause()

        popupWindow = PopupUtils.displayInsertPinPopupFromPlayer(
            this,
            presenter.loadString(getString(R.string.insert_pin_key)),
            presenter.loadString(getString(R.string.pin_key)),
            presenter.loadString(getString(R.string.confirm)),
            presenter.loadString(getString(R.string.cancel)),
            presenter.loadString(getString(R.string.pin_length_wrong_key)),
            this,
            assetResponse,
            playerContent
        )

        waitForPopup = true
    }

    /**
     * Restarts the hide timer even for -1. When the screen has no related list and a popup is
     * showing, the popup's list is used. The A adapter marks the playing position and expands the
     * item. The B, C and E adapters select it, jump to the current item, then smooth-scroll to the
     * target on the next frame.
     */
    override fun expand(playerContentPosition: Int) {
        restartControlsTimer()
        if (playerContentPosition == -1) return
        var related: RecyclerView? = viewComponents?.relatedVideos
        var adapter = related?.adapter
        if (popupWindow != null && popupWindow?.isShowing == true && related == null) {
            related = popupWindow?.contentView?.findViewById(R.id.related_videos_rv)
            adapter = related?.adapter
        }

        if (adapter == null || adapter is PlayerAAdapter) {
            (related?.adapter as? PlayerAAdapter)?.setPlayingPosition(positionToPlay)
            (adapter as? PlayerAAdapter)?.expand(playerContentPosition)
        } else if (adapter is PlayerBAdapter) {
            (adapter as? PlayerBAdapter)?.select(playerContentPosition)
            (adapter as? PlayerBAdapter)?.setScrollPosition(playerContentPosition)

            // The instant jump places the list near the item first, so the smooth scroll posted
            // after it covers a short distance.
            related?.scrollToPosition(positionToPlay)
            related?.post(kotlinx.coroutines.Runnable { related.smoothScrollToPosition(playerContentPosition) })
        } else if (adapter is PlayerCAdapter) {
            (adapter as? PlayerCAdapter)?.select(playerContentPosition)

            related?.scrollToPosition(positionToPlay)
            related?.post(kotlinx.coroutines.Runnable { related.smoothScrollToPosition(playerContentPosition) })
        } else if (adapter is PlayerEAdapter) {
            (adapter as? PlayerEAdapter)?.select(playerContentPosition)

            related?.scrollToPosition(positionToPlay)
            related?.post(kotlinx.coroutines.Runnable { related.smoothScrollToPosition(playerContentPosition) })
        }
    }


    override fun subTitleOptionsSelected() {
        moveCCToVisibleArea()
    }

    // MARK: Related

    private fun selectCurrentlyPlayingContent() {
        if (!isContentHighlighted) {
            val related: RecyclerView? = viewComponents?.relatedVideos
            setPositionToPlay(
                ListUtils.indexOf(content) {
                    it?.assetId.equals(currentPlayingContent?.assetId, true)
                }
            )
            if (positionToPlay >= 0) {
                related?.scrollToPosition(positionToPlay)
                expand(positionToPlay)
                isContentHighlighted = true
            } else loadMore()
        }
    }

    /**
     * Runs each time the controls appear, and re-highlights the playing item only if it is not
     * marked selected.
     */
    private fun scrollContentToSelection() {
        val related: RecyclerView? = viewComponents?.relatedVideos
        setPositionToPlay(
            ListUtils.indexOf(content) {
                it?.assetId.equals(currentPlayingContent?.assetId, true)
            }
        )
        if (positionToPlay >= 0 && currentPlayingContent?.isSelected == false) {
            related?.scrollToPosition(positionToPlay)
            expand(positionToPlay)
        }
    }

    /**
     * PLAYER_B only. The captions are raised above the bottom controls by the container's bottom
     * margin plus the buttons' padding and height; for example, 16 + 8 + 120 = 144 px. A missing
     * part counts as -1.
     */
    private fun moveCCToVisibleArea() {
        if (playerType == PlayerType.PLAYER_B) {
            val lp: ConstraintLayout.LayoutParams? = viewComponents?.bottomContainer?.layoutParams as? ConstraintLayout.LayoutParams
            val height = lp?.let {
                it.bottomMargin + (viewComponents?.buttonsContainer?.paddingBottom ?: -1) + (viewComponents?.buttonsContainer?.height
                    ?: -1)
            } ?: -1

            videoView?.moveClosedCaptionToVisibleSpace(height)
        }
    }

    /**
     * For PLAYER_B with subtitles off, nothing is moved back.
     */
    private fun restoreCCPosition() {
        if (videoView?.isSubtitlesEnabled == false && playerType == PlayerType.PLAYER_B) return

        videoView?.restoreClosedCaptionPosition()
    }

    /**
     * Shows or hides the controls. PLAYER_E keeps them visible after the video ends. The title and
     * metadata are refreshed from currentContent, and the skip buttons are left alone once ended.
     */
    private fun showHideControllers(mHide: Boolean) {
        var hide = mHide

        if (playerType == PlayerType.PLAYER_E) {
            hide = hide && !isVideoEnded
        }

        currentContent?.let {
            setTitle(it)
            setMetadata(it)
        }

        if (!isVideoEnded) {
            viewComponents?.backwardVideo?.visibility = if (hide) GONE else VISIBLE
            viewComponents?.forwardVideo?.visibility = if (hide) GONE else VISIBLE
        }

        viewComponents?.topBar?.visibility = if (hide) GONE else VISIBLE
        viewComponents?.bottomContainer?.visibility = if (hide) GONE else VISIBLE

        // The related list appears only with a player layout, controls shown and the playing item
        // highlighted.
        if (playerLayout != null) {
            viewComponents?.relatedVideos?.visibility = if (!hide && isContentHighlighted) VISIBLE else GONE
        }

        // Showing the controls re-selects the playing item and raises the captions above them;
        // hiding puts the captions back.
        if (!hide) {
            scrollContentToSelection()
            moveCCToVisibleArea()
        } else {
            restoreCCPosition()
        }

        // Settings show only when the player allows a popup and this is not a trailer, except on
        // PLAYER_E, which allows settings in trailers.
        val settingsShown = videoView?.canShowPopup() == true && (!trailerMode || playerType == PlayerType.PLAYER_E)

        viewComponents?.settingsButton?.visibility = if (settingsShown) VISIBLE else GONE

        // On other layouts, play/pause stays visible while an ad runs, even when the rest is
        // hidden.
        if (playerType == PlayerType.PLAYER_E) {
            viewComponents?.playPauseButton?.visibility = if (hide) GONE else VISIBLE
        } else {
            val hidePlayPause = videoView?.isAdRunning == false && hide
            viewComponents?.playPauseButton?.visibility = if (hidePlayPause) GONE else VISIBLE
        }
    }

    /**
     * Every click restarts the hide timer first; the play/pause branch then shortens it.
     */
    override fun onClick(view: View) { //Restart the controls display timer
        restartControlsTimer()
        if (view == viewComponents?.streamPlayPauseButton || view == viewComponents?.adLayoutComponents?.playPauseButton) { //Cancel controls timeout & removal
            // Tapping play/pause clears the saved resume choice, so connectivity changes are
            // handled again, and resuming clears the ended state.
            shouldAutoPlayOnResume = null
            restartControlsTimer(onPlayControlsTimeout) //Pause or play media depends on state
            if (videoView?.isPlaying == true) videoView?.pause()
            else { //Set videoEnded to false
                isVideoEnded = false
                videoView?.resume()
            }
        } else if (view == viewComponents?.previousVideo) previousVideo()
        else if (view == viewComponents?.nextVideo) nextVideo()
        else if (view == viewComponents?.forwardVideo) {
            if (videoView == null) return
            playerFixedSeek(false)
        } else if (view == viewComponents?.backwardVideo) {
            if (videoView == null) return
            playerFixedSeek(true)
        } else if (view == viewComponents?.backButton || view == viewComponents?.adLayoutComponents?.backButton) {
            // The back button returns ARG_POSITION_TO_PLAY, while system back returns
            // ARG_REQUEST_DATA.
            saveCurrentEpisodeId()
            val returnIntent = Intent()
            returnIntent.putExtra(ARG_POSITION_TO_PLAY, positionToPlay)
            setResult(Activity.RESULT_OK, returnIntent)
            navigateToPreviousScreen(applicationContext)
        } else if (view == viewComponents?.adLayoutComponents?.learnMoreButton) {
            // If no app can open the ad URL, the error is only logged.
            if (videoView?.getAdExternalUrl() != null) {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, videoView?.getAdExternalUrl()
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        } else if (view == viewComponents?.settingsButton) toggleSettings()
        else if (view == viewComponents?.relatedVideosButton) { //First check that there isn't already a popup displaying
            // Only one popup at a time: a showing popup blocks the related list.
            popupWindow?.let {
                if (it.isShowing) return
            }

            val wasPlaying = videoView?.isPlaying ?: false

            // Saves relatedAssetPosition, which play() changes for picks in the popup; dismissing
            // the popup restores the saved value.
            val relatedVideos = relatedAssetPosition

            //Pause player while the popup is showing
            if (wasPlaying) {
                wasPlayingBeforeShowingLastNoneErrorPopup = true
                videoView?.pause()
            }
            // The title is the season name for episodes and the generic related title otherwise.
            popupWindow = PopupUtils.displayPlayerERelatedVideosPopup(
                this,
                accessibilityIDs,
                playerLayout,
                content,
                when (val contentData = currentPlayingContent?.content) {
                    null -> loadStringOrEmpty(R.string.related_key)
                    else -> {
                        if (contentData.isEpisode) contentData.seasonOriginalName
                        else loadStringOrEmpty(R.string.related_key)
                    }
                },
                this,
                this,
                {
                    //Resume playback if it was playing before the popup was shown
                    if (wasPlaying) {
                        wasPlayingBeforeShowingLastNoneErrorPopup = false
                        videoView?.resume()
                    }
                    relatedAssetPosition = relatedVideos
                }
            )

        }
    }

    private fun saveCurrentEpisodeId() {
        // The episode id is saved only past one second of playback. For example, 900 ms rounds
        // down to 0 s and saves -1, while 1500 ms saves the id.
        SharedPreferencesUtils.setPlayerEpisodeSelectedId(
            if (TimeUnit.MILLISECONDS.toSeconds(
                    videoView?.playbackPosition ?: -1
                ) > 0
            ) currentEpisodeId else -1
        )
    }

    /**
     * Receives touches no child view consumed. On release, PLAYER_E during an ad toggles the ad
     * controls using the back button's visibility. Otherwise it clicks the player view, restarts
     * the timer and toggles the controls, hiding them if the top bar is visible.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            if (playerType == PlayerType.PLAYER_E) if (videoView?.isAdRunning == true) {
                val hideAddControllers = viewComponents?.backButton?.visibility == View.VISIBLE
                showAdHideControllersPlayerE(hideAddControllers)
                return super.onTouchEvent(event)
            }
            viewComponents?.playerLayoutComponents?.playerView?.performClick()
            restartControlsTimer()
            showHideControllers(viewComponents?.topBar?.isVisible == true)
        }
        return super.onTouchEvent(event)
    }

    /**
     * A finger down cancels the hide timer so the controls stay up during the touch. Release does
     * the same as onTouchEvent. Every event is consumed.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> cancelControlsTimer()
            MotionEvent.ACTION_UP -> {
                if (playerType == PlayerType.PLAYER_E) if (videoView?.isAdRunning == true) {
                    val hideAddControllers = viewComponents?.backButton?.visibility == View.VISIBLE
                    showAdHideControllersPlayerE(hideAddControllers)
                    return true
                }
                // findViewById also checks the view itself, so this works when the touched view is
                // the player view.
                view.findViewById<View>(R.id.player_view).performClick()
                restartControlsTimer()
                showHideControllers(viewComponents?.topBar?.isVisible == true)
            }
        }
        return true
    }

    /**
     * Sets the back, learn-more, seek bar, play/pause and time views of the ad overlay together,
     * all hidden or all shown.
     */
    internal fun showAdHideControllersPlayerE(hideAddControllers: Boolean) {
        viewComponents?.adLayoutComponents?.backButton?.visibility =
            if (hideAddControllers) View.GONE else View.VISIBLE
        viewComponents?.adLayoutComponents?.learnMoreButton?.visibility =
            if (hideAddControllers) View.GONE else View.VISIBLE
        viewComponents?.adLayoutComponents?.seekBar?.visibility =
            if (hideAddControllers) View.GONE else View.VISIBLE
        viewComponents?.adLayoutComponents?.playPauseButton?.visibility =
            if (hideAddControllers) View.GONE else View.VISIBLE
        viewComponents?.adLayoutComponents?.durationLabel?.visibility =
            if (hideAddControllers) View.GONE else View.VISIBLE
        viewComponents?.adLayoutComponents?.progressLabel?.visibility =
            if (hideAddControllers) View.GONE else View.VISIBLE
    }

    /**
     * Only one hide task is pending at a time. The default is the current controlsTimeout, read
     * when this is called.
     */
    private fun restartControlsTimer(controlsTimeout: Long = this.controlsTimeout) {
        cancelControlsTimer()
        controlsJob = lifecycleScope.launch {
            delay(controlsTimeout)
            //Hide the controls once the timeout has passed
            showHideControllers(true)
        }
    }

    private fun cancelControlsTimer() {
        controlsJob?.cancel()
    }

    /**
     * Shows the PLAYER_E ad controls when an ad break starts and hides them once the controls
     * timeout has passed.
     */
    private suspend fun adBreakControls() {
        showAdHideControllersPlayerE(false)
        delay(controlsTimeout)
        showAdHideControllersPlayerE(true)
    }

    /**
     * PLAYER_E opens a group list popup whose entries open an option popup. The option popup's
     * back returns to the group list, and playback resumes only if it was playing when settings
     * opened. Other layouts open the settings dialog without pausing and keep it for caption
     * handling.
     */
    private fun toggleSettings() {

        if (playerType == PlayerType.PLAYER_E) {

            if (popupWindow?.isShowing == true) {
                return
            }

            // when the settings are called the player will stop.
            val wasPlaying = videoView?.isPlaying == true
            if (wasPlaying) {
                wasPlayingBeforeShowingLastNoneErrorPopup = true
                videoView?.pause()
            }

            popupWindow = PopupUtils.displayPlayerOptionsGroupCollectionPlayerEPopup(
                    context = this,
                    playerGroupCollectionSettings = videoView?.playerGroupCollectionSettings,
                    onDismiss = {
                        if (wasPlaying) {
                            videoView?.play()
                        }
                    },
                    onPlayerOptionsGroupClickedListener = {
                        popupWindow?.dismiss()
                        if (wasPlaying) {
                            // Pauses again after closing the group list, so playback stays stopped
                            // while the option list shows.
                            videoView?.pause()
                        }
                        popupWindow = PopupUtils.displayPlayerOptionsGroupPlayerEPopup(
                                context = this,
                                playerGroupSettings = it,
                                onBackAction = {
                                    popupWindow?.dismiss()
                                    toggleSettings()
                                },
                                onDismiss = {
                                    popupWindow?.dismiss()
                                    if (wasPlaying) {
                                        videoView?.play()
                                    }
                                },
                                onPlayerOptionsEntryClickedListener = {
                                    popupWindow?.dismiss()
                                }
                        )
                    }
            )
        } else {
            // NOTE there is no pause at the moment
            restartControlsTimer()
            playerSettingsDialogFragment = videoView?.let { PlayerSettingsDialogFragment.newInstance(it) }
            playerSettingsDialogFragment?.show(supportFragmentManager, "player_settings_dialog")
        }
    }

    /**
     * Region : Player Seek------------------------------------------------------------------------
     */

    private fun playerFixedSeek(isBackwardSeek: Boolean) {
        accumulativeFixedSeekDuration =
            if (didCalledFixedSeekQuickly) {
                if (isBackwardSeek) accumulativeFixedSeekDuration - fixedSeekDuration else accumulativeFixedSeekDuration + fixedSeekDuration
            } else {
                fixedSeekDuration
            }
        lastFixedSeekClicked = System.currentTimeMillis()
        // The direction comes from isBackwardSeek; abs removes the accumulated sign. Backward
        // targets stop at 0 and forward targets at the duration.
        val fixedSeekPosition: Long =
            if (isBackwardSeek) {
                (videoView?.playbackPosition?.minus(
                    abs(
                        accumulativeFixedSeekDuration
                    )
                ))?.coerceAtLeast(0) ?: 0
            } else {
                (videoView?.videoDuration?.coerceAtMost(
                    videoView?.playbackPosition?.plus(
                        abs(
                            accumulativeFixedSeekDuration
                        )
                    ) ?: -1L
                ) ?: -1L)
            }

        lifecycleScope.launch {

            delay(fixedSeekDelay)

            if (!didCalledFixedSeekQuickly) {
                videoView?.seekTo(fixedSeekPosition)
            }
        }
        // The seek bar shows the target at once; updateUI skips refreshes for 500 ms so it is not
        // overwritten.
        updatePlayerProgress(fixedSeekPosition)

        // A non-null value here also makes handleConnectivityChange ignore network changes until
        // playback is restarted.
        if (fixedSeekPosition != 1000L) shouldAutoPlayOnResume = fixedSeekPosition != videoView?.videoDuration
    }

    /**
     * A given position gives a percentage of the duration; for example, 30000 of 120000 rounds to
     * 25. Otherwise, being within 1 s of the end counts as 100 and anything else uses the player's
     * percentage. PLAYER_E labels show remaining time; other layouts show elapsed time.
     */
    private fun updatePlayerProgress(customPlaybackPosition: Long? = null) {
        val playbackPosition = customPlaybackPosition ?: videoView?.playbackPosition ?: -1L

        val playingPercentage =
                if (customPlaybackPosition != null) {
                    val position = customPlaybackPosition.toFloat()
                    val duration = videoView?.videoDuration ?: -1
                    ((position / duration) * 100).roundToInt()
                } else {
                    if ((videoView?.videoDuration ?: -1) - playbackPosition <= 1000L) {
                        100
                    } else {
                        videoView?.playingPercentage?.toInt()
                    }
                }

        viewComponents?.seekBar?.progress = getPlayingPercentageToDisplay(playingPercentage)
        viewComponents?.seekBar?.secondaryProgress =
                getPlayingPercentageToDisplay(videoView?.bufferedPercentage)

        viewComponents?.circularSeekBar?.progress = getPlayingPercentageToDisplay(playingPercentage).toFloat()

        if (playerType == PlayerType.PLAYER_E) {
            updateCurrentTime(
                    TimeUtils.convertMillisecondsToProgressFormatWith3PlayerE(
                            getPlaybackPositionToDisplay(playbackPosition),
                            videoView?.isAdRunning == false
                    )
            )
            viewComponents?.totalTimeTextView?.text =
                    TimeUtils.convertMillisecondsToProgressFormatWith3PlayerE(
                            videoView?.videoDuration,
                            videoView?.isAdRunning == false
                    )
        } else {
            updateCurrentTime(
                    TimeUtils.convertMillisecondsToProgressFormatWith3(
                            getPlaybackPositionToDisplay(playbackPosition),
                            videoView?.isAdRunning == false
                    )
            )
            viewComponents?.totalTimeTextView?.text =
                    TimeUtils.convertMillisecondsToProgressFormatWith3(
                            videoView?.videoDuration,
                            videoView?.isAdRunning == false
                    )
        }
    }

    private fun getPlayingPercentageToDisplay(playingPercentage: Int?): Int =
            if (playerType == PlayerType.PLAYER_E && isVideoEnded) {
                100
            } else {
                playingPercentage ?: -1
            }

    private fun getPlaybackPositionToDisplay(playbackPosition: Long?): Long =
            if (playerType == PlayerType.PLAYER_E) {
                if (isVideoEnded) {
                    0L
                } else {
                    videoView?.videoDuration?.minus(
                            playbackPosition ?: 0
                    )
                }
            } else {
                playbackPosition
            } ?: -1

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // A drag only previews the time label; the actual seek happens in
        // stopTrackingTouchCallback. Dragging after the end clears the ended state and shows the
        // controls. Example: progress 25 of duration 120000 gives 30000, shown on PLAYER_E as
        // 90000 remaining.
        if (fromUser) {
            if (isVideoEnded) {
                isVideoEnded = false
                updatePlayPauseButtonState(false)
                showHideControllers(false)
            }
            if (playerType == PlayerType.PLAYER_E) {
                val progressToPlay = (seekBar.progress / 100.toFloat()) * (videoView?.videoDuration ?: -1L)
                val currentTime = getPlaybackPositionToDisplay(progressToPlay.toLong())
                updateCurrentTime(TimeUtils.convertMillisecondsToProgressFormatWith3PlayerE(currentTime, videoView?.isAdRunning == false))
            } else {
                val progressToPlay = (seekBar.progress / 100.toFloat()) * (videoView?.videoDuration ?: -1L)
                val currentTime = getPlaybackPositionToDisplay(progressToPlay.toLong())
                updateCurrentTime(TimeUtils.convertMillisecondsToProgressFormatWith3(currentTime, videoView?.isAdRunning == false))
            }
        } else {
            // Progress set by code is mirrored into PLAYER_C's circular bar.
            if (playerType == PlayerType.PLAYER_C) viewComponents?.circularSeekBar?.progress = getPlayingPercentageToDisplay(progress).toFloat()
        }
    }

    private fun updateCurrentTime(defaultProgressText: String?) {
        // During ads, the counter template's placeholders are replaced with the current ad index
        // and ad total, and the text is placed before the time.
        if (videoView?.isAdRunning == true) {
            viewComponents?.progressLabel?.let {
                it.text = "${
                    presenter.loadString(
                        getString(
                            R.string.player_ads_counter_information
                        )
                    ).replace("{{AD_COUNTER}}", videoView?.currentAdIndex.toString()).replace("{{AD_TOTAL}}", videoView?.numberOfAds.toString())
                } $defaultProgressText"
            }
        } else {
            viewComponents?.progressLabel?.text = defaultProgressText
        }
    }


    override fun onStartTrackingTouch(seekBar: SeekBar) {
        startTrackingTouch()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val newProgress = seekBar.progress.toFloat()
        stopTrackingTouchCallback(newProgress)
    }

    override fun onProgressChanged(circularSeekBar: CircularSeekBar, progress: Float, fromUser: Boolean) {
        if (fromUser) {
            if (playerType == PlayerType.PLAYER_E) {
                val progressToPlay = (circularSeekBar.progress / 100.toFloat()) * (videoView?.videoDuration ?: -1)
                updateCurrentTime(TimeUtils.convertMillisecondsToProgressFormatWith3PlayerE(progressToPlay.toLong(), videoView?.isAdRunning == false))
            } else {
                val progressToPlay = (circularSeekBar.progress / 100.toFloat()) * (videoView?.videoDuration ?: -1)
                updateCurrentTime(TimeUtils.convertMillisecondsToProgressFormatWith3(progressToPlay.toLong(), videoView?.isAdRunning == false))
            }
        }
    }

    override fun onStopTrackingTouch(seekBar: CircularSeekBar) {
        stopTrackingTouchCallback(seekBar.progress.toFloat())
    }

    override fun onStartTrackingTouch(seekBar: CircularSeekBar) {
        startTrackingTouch()
    }

    /**
     * Stopping the loop keeps its one-second progress update from moving the thumb under the
     * finger; cancelling the timer keeps the controls up while dragging.
     */
    private fun startTrackingTouch() {
        //Stop the current updateUILoop coroutine to avoid glitch with progressBAR
        uiJob?.cancel()
        cancelControlsTimer()
    }

    private fun stopTrackingTouchCallback(progress: Float) { //Seek player to desired player during user drag
        // The percentage becomes a position: 25.0 × 0.01 × 120000 = 30000 ms. A paused video
        // resumes only when strictly between the start and the end. The UI loop and the hide timer
        // then start again.
        videoView?.seekTo(
            progress.times(0.01)
                .times((videoView?.videoDuration ?: -1))
                .roundToLong()
        ) //If player is paused and isn't at the end, resume
        if (videoView?.isPlaying == false && (videoView?.playbackPosition
                ?: 0) > 0 && (videoView?.playbackPosition
                ?: 0) < (videoView?.videoDuration ?: 0)
        ) videoView?.resume() //And run update UI loop again
        uiJob = lifecycleScope.launch { updateUILoop() }

        //Start timer to hide controls after time of existence
        restartControlsTimer()
    }
}
