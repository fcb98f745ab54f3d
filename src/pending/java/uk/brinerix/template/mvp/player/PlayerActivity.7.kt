package uk.brinerix.template.mvp.player

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.PopupWindow
import android.widget.SeekBar
import dagger.hilt.android.AndroidEntryPoint
import me.tankery.lib.circularseekbar.CircularSeekBar
import uk.brinerix.template.R
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.VideoSettingsAdapter
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.models.dto.VideoInfo
import uk.brinerix.template.mvp.player.playerViewComponents.PlayerViewComponents
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.PopupUtils

@AndroidEntryPoint
class PlayerActivity : BaseAppCompatActivity(), PlayerFirebaseAnalyticsDataView, Bookmarkable,
    SeekBar.OnSeekBarChangeListener, View.OnClickListener, PlayerView, PlayerAAdapter.PlayerItemsClickListener,
    View.OnTouchListener, VideoSettingsAdapter.OnVideoOptionClickedListener, PopupUtils.ParentalPinPopupFromPlayerCallbacks,
    PopupUtils.ContinueWatchingPopupCallback, OnLoadMoreListener, CircularSeekBar.OnCircularSeekBarChangeListener,
    PlayerSettingsDialogFragment.SubTitleListener {

    var viewComponents: PlayerViewComponents? = null

    private var playerType: PlayerType? = null
    private var playerLayout: Layout? = null

    private var content: MutableList<PlayerContent>? = null

    private var positionToPlay: Int = 0

    private var currentPlayingContent: PlayerContent? = null

    private var currentContent: Contents? = null

    private var popupWindow: PopupWindow? = null

    private var needsRelated: Boolean = false

    private var liveMode = false

    private var isOfflineMode = false

    private var trailerMode = false

    private var shouldAutoPlayOnResume: Boolean? = null

    private var isUserAuthorized: ListUtils.Predicate<Contents>? = null

    private var isVideoEnded: Boolean = false

    private var currentlyPlayingVideoInfo: VideoInfo? = null

    private var isContentHighlighted = false

    private var waitForPopup = false

    private fun showHideControllers(mHide: Boolean) {
        var hide = mHide

        if (playerType == PlayerType.PLAYER_E) {
            // PLAYER_E keeps its controls visible once the video has ended.
            hide = hide && !isVideoEnded
        }

        currentContent?.let {
            setTitle(it)
            setMetadata(it)
        }

        // After the video has ended, the skip buttons keep whatever visibility they already had.
        if (!isVideoEnded) {
            viewComponents?.backwardVideo?.visibility = if (hide) GONE else VISIBLE
            viewComponents?.forwardVideo?.visibility = if (hide) GONE else VISIBLE
        }

        viewComponents?.topBar?.visibility = if (hide) GONE else VISIBLE
        viewComponents?.bottomContainer?.visibility = if (hide) GONE else VISIBLE

        if (playerLayout != null) {
            viewComponents?.relatedVideos?.visibility = if (!hide && isContentHighlighted) VISIBLE else GONE
        }

        if (!hide) {
            scrollContentToSelection()
            moveCCToVisibleArea()
        } else {
            restoreCCPosition()
        }

        // In trailer mode, only PLAYER_E can show the settings button.
        val settingsShown = getVideoView()?.canShowPopup() == true && (!trailerMode || playerType == PlayerType.PLAYER_E)

        viewComponents?.settingsButton?.visibility = if (settingsShown) VISIBLE else GONE

        if (playerType == PlayerType.PLAYER_E) {
            viewComponents?.playPauseButton?.visibility = if (hide) GONE else VISIBLE
        } else {
            // For other players, play/pause stays visible while an ad runs. It also stays visible
            // when there is no video view, because the check then yields null.
            val hidePlayPause = getVideoView()?.isAdRunning() == false && hide
            viewComponents?.playPauseButton?.visibility = if (hidePlayPause) GONE else VISIBLE
        }
    }

    override fun onAssetDetailsForTrailer(assetResponse: AssetResponse?) {
        if (playerType == PlayerType.PLAYER_E) {
            val contents = assetResponse?.dataAsset
            setTitle(contents)
            setMetadata(contents)
        }
    }

    override fun onVideo(videoInfo: VideoInfo?, assetId: String?, mStartAt: Long) {
        // Trailers always start from the beginning, whatever start position is passed in.
        val startAt = if (trailerMode) 0L else mStartAt
        currentlyPlayingVideoInfo = videoInfo
        currentPlayingContent?.let {
            // A response for the current item is handled here and the method returns, so the
            // content list is never scanned for it.
            if (assetId == it.assetId) {
                it.video = videoInfo

                if (currentPlayingContent?.hasVideo() == true) {
                    if (popupWindow?.isShowing == true) popupWindow?.dismiss()

                    // Only when nothing has been loaded into the view yet does it go through the
                    // continue-watching path. waitForPopup is set first.
                    if (getVideoView()?.getPlayVideoParams() == null) {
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
                    // With a resume position on non-live content, only the popup is dismissed and
                    // playVideo is not called. Otherwise playback starts at startAt.
                    if (startAt > 0 && !liveMode) {
                        if (popupWindow?.isShowing == true) popupWindow?.dismiss()
                    } else {
                        playVideo(index, startAt)
                    }
                } else {
                    displayVideoError(Error(getPresenter().loadString(getString(R.string.error_occurred_key))))
                }

                return
            }
        }

        // No item in the list has this assetId, so show the generic error.
        displayVideoError(Error(getPresenter().loadString(getString(R.string.error_occurred_key))))
    }

    override fun onRelatedUrl(relatedUrl: String?) {
        if (needsRelated) {
            // The flag is cleared before loading, so related content loads once per request.
            needsRelated = false
            getPresenter().loadContentRelated(relatedUrl)
        }
    }

    private fun playVideo(position: Int, startAt: Long) {
        goFullScreen()

        // If the same item is still playing or buffering, return so it is not restarted. Full
        // screen is still applied first.
        if (isVideoEnded.not() && position == positionToPlay) {
            if (getVideoView()?.isPlaying() == true) {
                return
            }

            if (getVideoView()?.isBuffering() == true) {
                return
            }
        }

        isVideoEnded = false

        setPositionToPlay(position)
        shouldAutoPlayOnResume = null

        val currentPlayingContent = getCurrentPlayingContent()
        val content = currentPlayingContent?.content

        if (currentPlayingContent != null && content != null) {
            if (true == isUserAuthorized?.apply(content)) {
                // Once the check passes, the predicate is replaced with one that always accepts,
                // so later items played in this activity skip authorization.
                isUserAuthorized = ListUtils.Predicate { true }

                // Build new play parameters only when the view has none yet. Otherwise the
                // existing session is paused, played and resumed in place.
                if (getVideoView()?.getPlayVideoParams() == null && currentPlayingContent.video != null) {

                    getVideoView()?.pause()
                    getVideoView()?.let {
                        // startAt is in seconds and the player takes milliseconds, so 90 becomes
                        // 90000.
                        val playVideoParams =
                            getCurrentPlayingContent()?.video?.createPlayVideoParams(startAt * 1000, getCurrentPlayingContent()?.content)
                        it.playVideo(playVideoParams)
                    }

                } else {
                    getVideoView()?.apply {
                        pause(false)
                        playVideo()
                        resume()
                    }

                }
            }
        }

        // Clears the buffered progress left from the previous item.
        viewComponents?.seekBar?.secondaryProgress = 0

        expand(positionToPlay)
    }

    override fun displayVideoError(error: Error?) {
        displayLoading(false)

        // An empty description shows the no-video or no-trailer message. With internet, the
        // description goes in a popup. Without internet and outside offline mode, a no-internet
        // message is shown. In offline mode nothing is shown.
        if (error.getDescriptionOrDefault().isEmpty()) {
            handlePlayerError(null, loadStringOrEmpty(if (trailerMode) R.string.player_no_trailer_key else R.string.player_no_video_key), null, true) {
                if (playerType == PlayerType.PLAYER_E) {
                    onBackPressed()
                }
            }
        } else if (AppUtils.hasInternet()) {
            showErrorPopup(error)
        } else if (isOfflineMode.not()) {
            val descriptionOrDefault = getPresenter().loadString(getString(R.string.no_internet))
            handlePlayerError(null, descriptionOrDefault, null, true) {
                if (playerType == PlayerType.PLAYER_E) {
                    onBackPressed()
                }
            }
        }
    }

    private fun showErrorPopup(error: Error?) {
        val s1 = error?.description ?: ""

        // An open popup is kept, and no second one is stacked on top of it.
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

    override fun displayLoadingVideo(playerContent: PlayerContent?) {
        displayLoading(true)
    }

    override fun displayVideoLoaded() {
        displayLoading(false)
    }

    override fun onSchedule(epgResponse: MutableList<out Contents>?) {

        for (contents in epgResponse.orEmpty()) {

            content?.forEach { content ->
                if (contents?.id.toString() == content.assetId) {
                    content.scheduling = contents?.scheduling ?: ArrayList()
                }
            }
        }

        viewComponents?.relatedVideos?.adapter?.notifyDataSetChanged()

        // The adapter is refreshed even when nothing is playing. Only the video fetch is skipped.
        getPresenter().getVideo(getCurrentPlayingContent() ?: return, PlayerPresenter.VideoType.FULL)
    }

    override fun onScheduleError() {
        // A schedule failure still goes on to fetch the full video.
        getCurrentPlayingContent()?.let { getPresenter().getVideo(it, PlayerPresenter.VideoType.FULL) }
    }
}
