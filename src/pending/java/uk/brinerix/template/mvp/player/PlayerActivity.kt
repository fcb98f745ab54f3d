package uk.brinerix.template.mvp.player

import android.content.BroadcastReceiver
import android.view.View
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import me.tankery.lib.circularseekbar.CircularSeekBar
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.VideoSettingsAdapter
import uk.brinerix.template.analytics.FirebaseAnalyticsDataFactory
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.analytics.player.PlayerFirebaseAnalyticsData
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.managers.BookmarksObserver
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.models.dto.VideoInfo
import uk.brinerix.template.mvp.player.playerViewComponents.PlayerViewComponents
import uk.brinerix.template.receivers.ConnectivityWatcher
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.UserInfoUtils

@AndroidEntryPoint
class PlayerActivity : Hilt_PlayerActivity(), PlayerFirebaseAnalyticsDataView, Bookmarkable,
    SeekBar.OnSeekBarChangeListener, View.OnClickListener, CircularSeekBar.OnCircularSeekBarChangeListener,
    PlayerView, PlayerAAdapter.PlayerItemsClickListener, View.OnTouchListener,
    VideoSettingsAdapter.OnVideoOptionClickedListener, PopupUtils.ParentalPinPopupFromPlayerCallbacks,
    PopupUtils.ContinueWatchingPopupCallback, OnLoadMoreListener, PlayerSettingsDialogFragment.SubTitleListener {

    companion object {
        var TAG = PlayerActivity::class.java.name

        private const val PiP_PLAY_PAUSE_REQUEST_CODE = 9102
        private const val PiP_ACTION_MEDIA_CONTROL = "media_control"
        private const val PiP_EXTRA_CONTROL_TYPE = "control_type"

        @JvmField
        val ACTION_PLAYER_FINISH = "PLAYER_FINISH"

        /**
         * This is a mutable static, shared by every instance of the activity.
         */
        @JvmField
        var isPlayerScreenActive = false

        const val ARG_VIDEOS = "ARG_VIDEOS"
        const val ARG_POSITION_TO_PLAY = "ARG_POSITION_TO_PLAY"
        const val ARG_EPISODE_ID = "ARG_EPISODE_ID"
        const val ARG_IS_PIN_SUCCESSFUL = "ARG_IS_PIN_SUCCESSFUL"
        const val ARG_PLAYER_TYPE = "ARG_PLAYER_TYPE"
        const val ARG_ASSET_TYPE = "ARG_ASSET_TYPE"

        const val ARG_LIVE_MODE = "ARG_LIVE_MODE"
        const val ARG_TRAILER_MODE = "ARG_TRAILER_MODE"
        const val ARG_OFFLINE_MODE = "ARG_OFFLINE_MODE"

        const val ARG_PLAYER_LAYOUT = "ARG_PLAYER_LAYOUT"
        const val PLAYER_LAYOUT_A = "player_layout_a"
        const val PLAYER_LAYOUT_B = "player_layout_b"
        const val PLAYER_LAYOUT_C = "player_layout_c"
        const val PLAYER_LAYOUT_D = "player_layout_d"
        const val PLAYER_LAYOUT_E = "player_layout_e"

        const val ACTION_ON_ASSET = "player_mode"

        /**
         * This is in milliseconds and sets the period of the UI update loop.
         */
        private const val ONE_SECOND: Long = 1000
    }

    @Inject
    lateinit var watcher: ConnectivityWatcher

    private var playerSettingsDialogFragment: PlayerSettingsDialogFragment? = null

    private var shouldAutoPlayOnResume: Boolean? = null
    private var onLoginSuccess = false
    private var trailerMode: Boolean = false
    private var liveMode: Boolean = false
    private var isOfflineMode: Boolean = false
    private var assetType: String? = null
    private var playerType: PlayerType? = null
        private set

    private var positionBeforeLogin: Int = 0
    private var userInfoBeforeLogin: AccountInfoResponse.AccountData? = null

    /**
     * This is created on first use with this activity as its view.
     */
    private val presenter: PlayerPresenter by lazy {
        PlayerPresenter(this, CmsRepositoryImpl(), CrmRepositoryImpl(), AssetEntitlementResponse.Data())
    }

    private var content: List<PlayerContent> = ArrayList()

    private var currentlyPlayingVideoInfo: VideoInfo? = null

    private var playerLayout: Layout? = null

    private var canShowPopup = false

    private val KEY_LAST_PLAYED_POS = "last_played_pos"

    /**
     * Holds the last played position to restore the video
     */
    private val videoPosRestoreHolderMap: MutableMap<String, Int> = LinkedHashMap<String, Int>().apply {
        put(KEY_LAST_PLAYED_POS, 0)
    }

    private var onEntitlementCheck: Boolean = false

    private var accumulativeFixedSeekDuration = 0L

    val videoView: MultiPlayerView?
        get() = viewComponents?.videoView

    private var isPinEnteredAlready: Boolean = false

    private var observer: BookmarksObserver? = null

    override val playerFirebaseAnalyticsData: PlayerFirebaseAnalyticsData by lazy {
        // This is lazy, so liveMode is read only on first access. The LIVE or VOD type stays fixed
        // after that, even if liveMode changes.
        FirebaseAnalyticsDataFactory.createPlayerFirebaseAnalyticsData(
            if (liveMode) FirebaseAnalyticsDataFactory.PlayerType.LIVE else FirebaseAnalyticsDataFactory.PlayerType.VOD,
            { currentPlayingContent }, videoView
        )
    }

    private val updateBookmark: () -> Unit = {
        if (currentPlayingContent != null) {
            val assetId = currentPlayingContent?.assetId?.toInt()
            // A null assetId is passed on as -1L.
            getObserver()?.changeAssetId(assetId?.toLong() ?: -1L, videoView)
        }
    }

    private var positionToPlay: Int = 0
    private var previousPositionToPlay: Int = 0

    /**
     * Use this instead of assigning the field directly, so the related videos visibility stays in
     * step with the position.
     */
    private fun setPositionToPlay(positionToPlay: Int) {
        this.positionToPlay = positionToPlay
        updateRelatedVideosVisibility()
    }

    private var lastFixedSeekClicked: Long? = null

    private val didCalledFixedSeekQuickly: Boolean
        get() {
            // if in the past we haven't pressed at all then we can allow it if not then check for time difference
            val currentTimeStamp = System.currentTimeMillis()
            // True only while the previous fixed-seek press is under fixedSeekDelay old, and a
            // null or zero timestamp counts as never pressed. For example, a press at 10_000 ms
            // checked at 10_300 ms gives 300 < 500, so the result is true.
            return lastFixedSeekClicked != null && lastFixedSeekClicked!! > 0 && currentTimeStamp - lastFixedSeekClicked!! < fixedSeekDelay
        }

    override fun onReleaseStreamSession() {
        super.onReleaseStreamSession()
    }

    val onPlayControlsTimeout = 2000L

    var currentContent: Contents? = null

    /**
     * Hides the player controls when they are visible
     */
    private val hideControls: () -> Unit = {
        if (viewComponents?.topBar?.visibility == View.VISIBLE) {
            showHideControllers(true)
        }
    }

    private var adStatusChanged = false

    private val updateUI: () -> Unit = {
        if (popupWindow != null && popupWindow!!.isShowing) {
            videoView?.pause()
        }

        if (adStatusChanged) {
            // The flag is cleared before the event fires, so each status change fires the start or
            // end event only once.
            adStatusChanged = false

            // caution: we need to do this only when the status has changed meaning in case of start no need to fire
            // the same event if its already start
            if (videoView != null && videoView!!.isAdRunning()) {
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
     * This loop only stops when its coroutine is cancelled, and delay is the point where that
     * cancellation takes effect. It runs updateUI once per ONE_SECOND.
     */
    private val updateUILoop: suspend () -> Unit = {
        while (true) {
            updateUI()
            delay(ONE_SECOND)
        }
    }


    private var controlsTimeout: Long = 4000
    private var controlsJob: Job? = null

    /**
     * This is in milliseconds, so 10000 is 10 seconds per fixed seek.
     */
    private val fixedSeekDuration: Long = 10000
    private var bookmarkJob: Job? = null

    private var uiJob: Job? = null

    var relatedAssetPosition: Int = -1
        internal set

    private var isDoubleTappedForward = false
    private var isDoubleTappedBackward = false
    private var backwardClickedTime: Long = 0
    private var forwardClickedTime: Long = 0

    /**
     * Every layout check force-unwraps playerLayout and its type, so reading this before the
     * layout is set throws. An index past the end of content also throws.
     */
    private var currentPlayingContent: PlayerContent? = null
        get() {
            if (playerLayout!!.type!!.equals(PLAYER_LAYOUT_A, ignoreCase = true)
                    || playerLayout!!.type!!.equals(PLAYER_LAYOUT_E, ignoreCase = true)
            ) {
                return content!![positionToPlay]
            } else if (playerLayout!!.type!!.equals(PLAYER_LAYOUT_B, ignoreCase = true)) {
                // In layout B, a currentEpisodeId of -1 means no episode is selected, so the item
                // at positionToPlay is used instead.
                return if (currentEpisodeId == -1) content!![positionToPlay] else content!![currentEpisodeId]
            } else if (playerLayout!!.type!!.equals(PLAYER_LAYOUT_C, ignoreCase = true)
                    || playerLayout!!.type!!.equals(PLAYER_LAYOUT_D, ignoreCase = true)
            ) {
                return presenter!!.contentForIndexes(currentEpisodeId, positionToPlay)
            }// it's not needed for live nor trailer
            // Layouts other than A to E resolve to no content here.
            return null
        }

    /**
     * Content whose accessScope is null or anything other than "registered" is always allowed.
     * Registered content needs a logged-in user plus a matching entitlement for the user's
     * country.
     */
    private var isUserAuthorized = ListUtils.Predicate<Contents> { content ->
        if (content.accessScope != null && content.accessScope == "registered") {
            val loggedIn = UserInfoUtils.isUserLoggedIn(getApplicationContext())
            if (loggedIn) {
                // The user is logged in at this point, and account info must also exist or the
                // force-unwrap below throws.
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

    var viewComponents: PlayerViewComponents? = null

    var popupWindow: PopupWindow? = PopupWindow()

    private var accessibilityIDs: PlayerVodAccessibilityIDs? = null

    private var needsRelated = true

    private val myScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // restart controls timer whenever user scrolls
            restartControlsTimer()
        }
    }
    private var errorToast: Toast? = null

    private var audioAdapter: VideoSettingsAdapter? = null
    private var videoAdapter: VideoSettingsAdapter? = null
    private var playerAdapter: RecyclerView.Adapter<*>? = null
    private var subtitleAdapter: VideoSettingsAdapter? = null
    private var isClosedCaptionEnabled: Boolean? = false


    private val timeToAcceptNewTap = 2000L
    private val fixedSeekDelay = 500L


    private var currentEpisodeId: Int = 0
    private var nextPageUrl: String? = null

    private var cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel? = null

    private var finishReceiver: BroadcastReceiver? = null
    private var pipControlsReceiver: BroadcastReceiver? = null

    private var isContentHighlighted = false
    private var isVideoEnded = false
    private var showLearnMore = false
    private var waitForPopup = false
    private var wasOnBackPressedCalled = false
    private var wasPlayingBeforeShowingLastNoneErrorPopup = false
}
