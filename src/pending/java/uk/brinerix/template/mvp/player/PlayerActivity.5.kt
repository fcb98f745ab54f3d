package uk.brinerix.template.mvp.player

import android.view.View
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.Toast
import dagger.hilt.android.AndroidEntryPoint
import me.tankery.lib.circularseekbar.CircularSeekBar
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.template.R
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.VideoSettingsAdapter
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.mvp.player.playerViewComponents.PlayerViewComponents
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.TimeUtils

@AndroidEntryPoint
class PlayerActivity :
    Hilt_PlayerActivity(),
    PlayerFirebaseAnalyticsDataView,
    Bookmarkable,
    SeekBar.OnSeekBarChangeListener,
    View.OnClickListener,
    PlayerView,
    PlayerAAdapter.PlayerItemsClickListener,
    View.OnTouchListener,
    VideoSettingsAdapter.OnVideoOptionClickedListener,
    PopupUtils.ParentalPinPopupFromPlayerCallbacks,
    PopupUtils.ContinueWatchingPopupCallback,
    OnLoadMoreListener,
    CircularSeekBar.OnCircularSeekBarChangeListener,
    PlayerSettingsDialogFragment.SubTitleListener {
    internal var popupWindow: PopupWindow? = null
    internal var viewComponents: PlayerViewComponents? = null

    private var positionToPlay = 0
    private var playerType: PlayerType? = null
    private var isOfflineMode = false
    private var waitForPopup = false
    private var errorToast: Toast? = null
    private var wasPlayingBeforeShowingLastNoneErrorPopup = false
    private var lastFixedSeekClicked: Long? = null
    private var subtitleAdapter: VideoSettingsAdapter? = null
    private var videoAdapter: VideoSettingsAdapter? = null
    private var audioAdapter: VideoSettingsAdapter? = null
    private var content: List<PlayerContent>? = null


    private var isVideoEnded = false
    private val timeToAcceptNewTap: Long


    override fun onCastSessionStarted() {
        viewComponents?.backgroundImage?.visibility = View.VISIBLE
        ImageUtils.setImage(viewComponents?.backgroundImage, getCurrentPlayingContent()?.content?.image?.imageUrl)
    }

    override fun onCastSessionEnded() {
        viewComponents?.backgroundImage?.visibility = View.GONE
    }

    override fun onCastStreamLoading() {
        displayLoading(true)
        ImageUtils.setImage(viewComponents?.backgroundImage, getCurrentPlayingContent()?.content?.image?.imageUrl)
    }

    override fun onCastStreamLoaded() {
        displayLoading(false)
        updatePlayPauseButtonState()
        showExpandedController()
        // Once the stream runs on the cast device, the expanded controller takes over and this
        // screen closes.
        finish()
    }

    override fun showTapToCast() {
        updatePlayPauseButtonState()
    }

    override fun onBuffering() {
        // Loading stays visible without a video view, or while it is paused before the end.
        displayLoading(videoView == null || (videoView?.isPlaying == false && !isVideoEnded))
    }

    override fun onVideoEnded() {
        // While a popup is pending, the end of the video does not advance the playlist.
        if (waitForPopup) {
            return
        }
        displayLoading(false)
        isVideoEnded = true
        // PLAYER_E keeps controllers visible at the end so the undo button can be reached.
        if (playerType == PlayerType.PLAYER_E) {
            showHideControllers(true)
        }
        viewComponents?.backwardVideo?.visibility = View.GONE
        viewComponents?.forwardVideo?.visibility = View.GONE
        nextVideo()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Full screen is reapplied each time window focus changes.
        goFullScreen()
    }

    private fun nextVideo() {
        playVideo(positionToPlay + 1)
    }

    private fun previousVideo() {
        playVideo(positionToPlay - 1)
    }

    private fun playVideo(position: Int) {
        val onNoMoreAvailableVideosToPlay = {
            if (playerType == PlayerType.PLAYER_E) {
                viewComponents?.playPauseButton?.text = getString(R.string.fa_undo)
            } else {
                onBackPressed()
            }
        }
        // Stepping back from the first item does nothing.
        if (position < 0) return
        // With null content this comparison is false, and the next check against -1 also fails, so
        // null content ends up treated as no more videos.
        if (position == content?.size) {
            onNoMoreAvailableVideosToPlay()
            return
        }
        if (position < (content?.size ?: -1)) {
            if (playerType == PlayerType.PLAYER_E) {
                // Plays only when no fixed-seek tap happened within timeToAcceptNewTap; a null
                // lastFixedSeekClicked counts as -1, so the elapsed time is the whole clock value
                // and playback proceeds. A recent tap is consumed instead and the button shows the
                // undo icon.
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

    override fun onPlayerError(errorCode: String?) {
        // Offline playback never reports a missing connection.
        val noInternet = !isOfflineMode && !AppUtils.hasInternet()
        val description = if (noInternet) loadStringOrEmpty(R.string.no_internet) else loadStringOrEmpty(R.string.player_stream_error_key)
        handlePlayerError(
            description = description,
            useActionOnDismiss = true,
            onAction = {
                if (playerType == PlayerType.PLAYER_E) {
                    // PLAYER_E always leaves after an error; other players leave only when the
                    // error was a lost connection.
                    onBackPressed()
                } else {
                    if (noInternet) {
                        onBackPressed()
                    }
                }
            }
        )
    }

    private fun handlePlayerError(
        title: String = loadStringOrEmpty(R.string.error_occurred_key),
        description: String? = null,
        actionText: String = loadStringOrEmpty(R.string.btn_close),
        useActionOnDismiss: Boolean = false,
        onAction: () -> Unit = {}
    ) {
        displayLoading(false)
        if (playerType == PlayerType.PLAYER_E) {
            // Captured before pausing so the popup's dismiss callback can resume playback; it also
            // counts a video paused for an earlier popup.
            val shouldResume = videoView?.isPlaying == true || wasPlayingBeforeShowingLastNoneErrorPopup
            if (shouldResume) videoView?.pause()
            if (popupWindow != null && popupWindow?.isShowing == true) {
                popupWindow?.dismiss()
            }
            // With an empty description no popup appears, playback stays paused and onAction never
            // runs.
            if (!description.isNullOrEmpty()) {
                popupWindow = PopupUtils.displayPlayerEGenericErrorPopup(this@PlayerActivity, title, description, actionText,
                    {
                        if (shouldResume) videoView?.play()
                        if (useActionOnDismiss) onAction()
                    },
                    { v ->
                        popupWindow?.dismiss()
                        // The close button never runs the action, and with useActionOnDismiss the
                        // action belongs to the first callback, so it is not repeated here.
                        if (v.id != R.id.popup_close && !useActionOnDismiss) onAction()
                    })
            }
        } else {
            if (videoView?.isPlaying == true) videoView?.pause()
            if (popupWindow != null && popupWindow?.isShowing == true) {
                popupWindow?.dismiss()
            }
            // Chooses the popup by the localized action label. The default label is btn_close, so
            // a call like onPlayerError always reaches the toast and leaves the screen on non-E
            // players.
            when (actionText) {
                loadStringOrEmpty(R.string.sign_in_key) ->
                    popupWindow = PopupUtils.showPopupPlaybackUnavailable(this@PlayerActivity, PopupUtils.PopupPlaybackType.SIGN_IN,
                        object : PopupUtils.PlaybackUnavailableCallbacks {
                            override fun onActionClicked() {
                                onAction()
                            }

                            override fun onCloseClicked() {
                                onBackPressed()
                            }
                        })
                loadStringOrEmpty(R.string.btn_subscribe) ->
                    popupWindow = PopupUtils.showPopupPlaybackUnavailable(this@PlayerActivity, PopupUtils.PopupPlaybackType.SUBSCRIBE,
                        object : PopupUtils.PlaybackUnavailableCallbacks {
                            override fun onActionClicked() {
                                onAction()
                            }

                            override fun onCloseClicked() {
                                onBackPressed()
                            }
                        })
                else -> {
                    // Nothing is shown while errorToast is null, but the screen is still left.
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

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Scrubbing after the end revives the video, so the ended state, play button and
            // controls are reset first.
            if (isVideoEnded) {
                isVideoEnded = false
                updatePlayPauseButtonState(false)
                showHideControllers(false)
            }
            if (playerType == PlayerType.PLAYER_E) {
                // Seek bar progress is a percentage of the duration, e.g. 25 of a 120000 ms video
                // gives 30000 ms.
                val progressToPlay = (seekBar.progress / 100.toFloat()) * (videoView?.videoDuration ?: -1L)
                val currentTime = getPlaybackPositionToDisplay(progressToPlay.toLong())
                updateCurrentTime(TimeUtils.convertMillisecondsToProgressFormatWith3PlayerE(currentTime, videoView?.isAdRunning == false))
            } else {
                val progressToPlay = (seekBar.progress / 100.toFloat()) * (videoView?.videoDuration ?: -1L)
                val currentTime = getPlaybackPositionToDisplay(progressToPlay.toLong())
                updateCurrentTime(TimeUtils.convertMillisecondsToProgressFormatWith3(currentTime, videoView?.isAdRunning == false))
            }
        } else {
            // Playback-driven changes are mirrored onto the circular bar used by PLAYER_C.
            if (playerType == PlayerType.PLAYER_C) viewComponents?.circularSeekBar?.progress = getPlayingPercentageToDisplay(progress).toFloat()
        }
    }

    private fun updateCurrentTime(defaultProgressText: String) {
        // During ads the label gets the ad counter prefix, with both placeholders filled from the
        // video view.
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
                // Unlike the linear bar, this time is shown without getPlaybackPositionToDisplay.
                updateCurrentTime(TimeUtils.convertMillisecondsToProgressFormatWith3PlayerE(progressToPlay.toLong(), videoView?.isAdRunning == false))
            } else {
                val progressToPlay = (circularSeekBar.progress / 100.toFloat()) * (videoView?.videoDuration ?: -1)
                updateCurrentTime(TimeUtils.convertMillisecondsToProgressFormatWith3(progressToPlay.toLong(), videoView?.isAdRunning == false))
            }
        }
    }
}
