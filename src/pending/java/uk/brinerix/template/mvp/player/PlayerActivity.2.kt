package uk.brinerix.template.mvp.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.widget.SeekBar
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dagger.hilt.android.AndroidEntryPoint

import me.tankery.lib.circularseekbar.CircularSeekBar

import org.parceler.Parcels
import uk.brinerix.multiplayerview.CrossDeviceResumeAnalyticsViewModel
import uk.brinerix.multiplayerview.settings.BasePlayerSettings
import uk.brinerix.multiplayerview.settings.PlayerSettings
import uk.brinerix.template.R
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.VideoSettingsAdapter
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.managers.BookmarksObserver
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.mvp.player.playerViewComponents.PlayerViewComponents
import uk.brinerix.template.utils.PopupUtils

@AndroidEntryPoint
class PlayerActivity : Hilt_PlayerActivity(), PlayerFirebaseAnalyticsDataView, Bookmarkable,
    SeekBar.OnSeekBarChangeListener,
    View.OnClickListener, PlayerView,
    PlayerAAdapter.PlayerItemsClickListener, View.OnTouchListener,
    VideoSettingsAdapter.OnVideoOptionClickedListener,
    PopupUtils.ParentalPinPopupFromPlayerCallbacks, PopupUtils.ContinueWatchingPopupCallback, OnLoadMoreListener,
    CircularSeekBar.OnCircularSeekBarChangeListener,
    PlayerSettingsDialogFragment.SubTitleListener {

    private var isDoubleTappedBackward = false
    private var isDoubleTappedForward = false
    private var backwardClickedTime: Long = 0
    private var forwardClickedTime: Long = 0
    private val timeToAcceptNewTap: Long = 2000L
    var errorToast: Toast? = null
    internal var viewComponents: PlayerViewComponents? = null
    private var observer: BookmarksObserver? = null

    var liveMode: Boolean = false
    var trailerMode: Boolean = false
    private var controlsTimeout: Long = 0
    private var content: List<PlayerContent>? = null
    private val myScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (recyclerView == viewComponents?.relatedVideos || recyclerView == viewComponents?.audioRv
                || recyclerView == viewComponents?.subtitlesRv || recyclerView == viewComponents?.videoRv
            ) {
                // Cancels the pending auto-hide while a list scrolls, so the controls stay visible
                // until scrolling stops.
                handler?.removeCallbacksAndMessages(null)
                (recyclerView.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
                    if (layoutManager.findLastCompletelyVisibleItemPosition() + 2 == layoutManager.itemCount) {
                        // Only the related-videos list pages in more items. The audio, subtitle
                        // and video lists only keep the controls alive.
                        if (recyclerView == viewComponents?.relatedVideos)
                            onLoadMore()
                    }
                }
                // Re-arms the hide using the same timeout as everywhere else, so each scroll event
                // restarts the countdown.
                handler?.postDelayed({ hideController() }, controlsTimeout)
            }
        }
    }

    private var finishReceiver: BroadcastReceiver? = null

    var playerType: PlayerType? = null
    var currentEpisodeId: Int = 0
    var assetType: String? = null
    var accessibilityIDs: PlayerVodAccessibilityIDs? = null

    var isPinEnteredAlready: Boolean = false//To know if the parental pin has been already entered

    var currentPlayingContent: PlayerContent? = null

    /**
     * Player Layout
     */
    var playerLayout: Layout? = null
    var cdrAnalyticsViewModel: CrossDeviceResumeAnalyticsViewModel? = null
    var isOfflineMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        cdrAnalyticsViewModel =
            ViewModelProvider(this).get(CrossDeviceResumeAnalyticsViewModel::class.java)

        intent.extras?.let {
            // Without a content list there is nothing to play. Returning stops all further setup
            // after leaving.
            if (!it.containsKey("ARG_VIDEOS")) {
                onBackPressed()
                return
            }
            content = Parcels.unwrap<List<PlayerContent>>(it.getParcelable("ARG_VIDEOS"))
            // A present but null or empty list is handled the same as a missing one.
            if (content == null || content?.isEmpty() == true) {
                onBackPressed()
                return
            }
            // isOfflineMode stays false unless the key is explicitly present.
            if (it.containsKey("ARG_OFFLINE_MODE")) {
                isOfflineMode = it.getBoolean("ARG_OFFLINE_MODE")
            }
            positionToPlay = it.getInt("ARG_POSITION_TO_PLAY", 0)
            trailerMode = it.getBoolean("ARG_TRAILER_MODE", false)
            liveMode = it.getBoolean("ARG_LIVE_MODE", false)
            // Live mode always wins over trailer mode.
            if (liveMode) {
                trailerMode = false
            }

            playerType =
                PlayerType.Companion.valueOf(it.getString("ARG_PLAYER_TYPE", null))
            playerLayout =
                Parcels.unwrap(it.getParcelable("ARG_PLAYER_LAYOUT"))
            // positionToPlay must be a valid index into content, or get throws. A null assetId
            // gives -1.
            currentEpisodeId = content?.get(positionToPlay)?.assetId?.toInt() ?: -1
            assetType = it.getString("ARG_ASSET_TYPE", null)
            // Defaults to false when the extra is absent, so the parental pin is asked for again.
            isPinEnteredAlready = it.getBoolean("ARG_IS_PIN_SUCCESSFUL")

            viewComponents = PlayerViewComponents.createPlayerViewComponents(this, playerType)

            if (playerType == PlayerType.PLAYER_B) {
                viewComponents?.topBar?.let { topBar ->
                    topBar.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // Removes itself on the first layout pass so the decoration is added
                            // only once, after topBar has been laid out.
                            viewComponents?.topBar?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                            val rvItemDecor = PlayerBItemDecorator()

                            // Index 0 puts this decoration ahead of any others on the list.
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

                viewComponents?.getBackwardVideo()?.setOnClickListener(this@PlayerActivity)
                viewComponents?.getForwardVideo()?.setOnClickListener(this@PlayerActivity)
                viewComponents?.getPreviousVideo()?.setOnClickListener(this@PlayerActivity)
                viewComponents?.getNextVideo()?.setOnClickListener(this@PlayerActivity)

                // Movies have no previous/next episode, so those buttons are hidden and the seek
                // buttons are widened to a fixed 60 dp.
                if (assetType.equals("movies", true)) {
                    viewComponents?.getPreviousVideo()?.visibility = View.GONE
                    viewComponents?.getNextVideo()?.visibility = View.GONE

                    // Converts 60 dp to pixels, for example 120 px at density 2.0.
                    val widthpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, resources.displayMetrics).toInt()

                    val fastForward = viewComponents?.getFastForward()
                    val fastForwardParams = fastForward?.layoutParams
                    fastForwardParams?.width = widthpx
                    fastForward?.layoutParams = fastForwardParams

                    val fastBackward = viewComponents?.getFastBackward()
                    val fastBackwardParams = fastBackward?.layoutParams
                    fastBackwardParams?.width = widthpx
                    fastBackward?.layoutParams = fastBackwardParams
                }
            } else if (playerType == PlayerType.PLAYER_E) {
                showHideControllers(true)

                viewComponents?.getNextVideo()?.setOnClickListener(this@PlayerActivity)
                viewComponents?.getBackwardVideo()?.setOnClickListener(this@PlayerActivity)
                viewComponents?.getForwardVideo()?.setOnClickListener(this@PlayerActivity)

                observeConnectivityChange()
            } else if (playerType == null) {
                // Defaulting happens after createPlayerViewComponents, so that call still receives
                // null. Later calls such as createAccessibilityIDs and the exo button check see
                // PLAYER_A.
                playerType = PlayerType.PLAYER_A
            }

            // This runs after the index lookup above, since a single item leaves content empty and
            // keeps the item only in currentPlayingContent.
            if (content?.size == 1) {
                currentPlayingContent = content?.get(0)
                content = ArrayList()
            }

            //set controlsTimeout
            val sc = getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
            // Touch exploration gets 60 s instead of 5 s so screen-reader users can reach the
            // controls. After the multiplication this is 60000 or 5000 ms.
            controlsTimeout = if (sc?.isTouchExplorationEnabled == true) {
                60
            } else {
                5
            } * 1000L

            accessibilityIDs = PlayerVodAccessibilityIDs.createAccessibilityIDs(this, playerType)

            loadViewStyles()
            multiPlayerView = videoView
            cdrAnalyticsViewModel?.setForensicWMT(getPresenter().forensicWMT)
            videoView?.createPlayerView(
                this,
                this,
                getPlayerFirebaseAnalyticsData(),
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

            val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                // Returning true claims the gesture; otherwise the detector never sees the later
                // events needed to recognise taps.
                override fun onDown(e: MotionEvent): Boolean {
                    return true
                }

                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    // A tap exactly on the midpoint matches neither side and is ignored. With an
                    // unmeasured width of 0, every tap with positive x counts as the right side.
                    if (e.x < (viewComponents?.playerLayoutComponents?.playerView?.width
                            ?: 0) / 2
                    ) {
                        // A double tap starts a seek chain. Within 2000 ms, a first single tap
                        // seeks again and restarts the window. A second single tap seeks once more
                        // and zeroes the time, ending the chain. Any further single tap does
                        // nothing until the next double tap.
                        if (backwardClickedTime > 0) {
                            if (isDoubleTappedBackward) {
                                if (System.currentTimeMillis() - backwardClickedTime < timeToAcceptNewTap) {
                                    // Backward seeks also need a position above 0. Forward seeks
                                    // below only need the player to be playing.
                                    if (videoView?.isPlaying() == true && (videoView?.getPlaybackPosition()
                                            ?: -1) > 0
                                    ) {
                                        isDoubleTappedBackward = false
                                        backwardClickedTime = System.currentTimeMillis()
                                        playerFixedSeek(true)
                                    }
                                }
                            } else {
                                if (System.currentTimeMillis() - backwardClickedTime < timeToAcceptNewTap) {
                                    if (videoView?.isPlaying() == true && (videoView?.getPlaybackPosition()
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
                                    if (videoView?.isPlaying() == true) {
                                        isDoubleTappedForward = false
                                        forwardClickedTime = System.currentTimeMillis()
                                        playerFixedSeek(false)
                                    }
                                }
                            } else {
                                if (System.currentTimeMillis() - forwardClickedTime < 2000L) {
                                    if (videoView?.isPlaying() == true) {
                                        forwardClickedTime = 0L
                                        playerFixedSeek(false)
                                    }
                                }
                            }
                        }
                    }

                    return super.onSingleTapConfirmed(e)
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    if (e.x < (viewComponents?.playerLayoutComponents?.playerView?.width
                            ?: 0) / 2
                    ) {//if tapped in the left side of the screen
                        isDoubleTappedBackward = true
                        backwardClickedTime = System.currentTimeMillis()
                        if (videoView?.isPlaying() == true && (videoView?.getPlaybackPosition()
                                ?: -1) > 0
                        ) {
                            playerFixedSeek(true)
                        }
                    } else if (e.x > (viewComponents?.playerLayoutComponents?.playerView?.width
                            ?: 0) / 2
                    ) {
                        isDoubleTappedForward = true
                        forwardClickedTime = System.currentTimeMillis()
                        if (videoView?.isPlaying() == true) {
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

            if (playerType == PlayerType.PLAYER_E) {
                viewComponents?.playerLayoutComponents?.playerView?.setOnTouchListener { _, event ->
                    gestureDetector.onTouchEvent(event)
                    // Returns false so the view's own touch handling still runs after the detector
                    // has seen the event.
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

            // Removing first keeps the shared listener from being attached twice to the same list.
            viewComponents?.relatedVideos?.removeOnScrollListener(myScrollListener)
            viewComponents?.relatedVideos?.addOnScrollListener(myScrollListener)

            viewComponents?.audioRv?.removeOnScrollListener(myScrollListener)
            viewComponents?.audioRv?.addOnScrollListener(myScrollListener)

           viewComponents?.subtitlesRv?.removeOnScrollListener(myScrollListener)
            viewComponents?.subtitlesRv?.addOnScrollListener(myScrollListener)

            viewComponents?.videoRv?.removeOnScrollListener(myScrollListener)
            viewComponents?.videoRv?.addOnScrollListener(myScrollListener)

            viewComponents?.setAudioText(getPresenter().loadString(getString(R.string.audio_key)))
            viewComponents?.setSubtitlesText(getPresenter().loadString(getString(R.string.audio_key)))
            viewComponents?.setVideoText(getPresenter().loadString(getString(R.string.video_key)))
            viewComponents?.setBack(getPresenter().loadString(getString(R.string.back)))
            viewComponents?.setSettings(getPresenter().loadString(getString(R.string.settings_key)))
            viewComponents?.setAccessibilityIDs(accessibilityIDs)

            viewComponents?.relatedVideos?.visibility = View.GONE

            //Register Finish Receiver
            initFinishPlayerBroadCast()
            // Listens only on the app-local broadcast channel for ACTION_PLAYER_FINISH.
            finishReceiver?.let { broadcastReceiver ->
                LocalBroadcastManager.getInstance(this)
                    .registerReceiver(broadcastReceiver, IntentFilter(ACTION_PLAYER_FINISH))
            }

            // Tied to the activity lifecycle, so bookmark handling follows the activity's
            // lifecycle events.
            observer = BookmarksObserver(lifecycle, getPresenter(), false, isOfflineMode)
            lifecycle.addObserver(observer!!)

            // Created once with no text so the same toast can be reused for each error.
            errorToast = Toast.makeText(this, null, Toast.LENGTH_LONG)
        } ?: run {
            onBackPressed()
            return
        }
    }

}
