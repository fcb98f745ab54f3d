package uk.brinerix.template.mvp.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.PopupWindow
import android.widget.SeekBar
import androidx.databinding.BindingAdapter
import dagger.hilt.android.AndroidEntryPoint
import kotlin.math.roundToInt
import me.tankery.lib.circularseekbar.CircularSeekBar
import org.parceler.Parcels
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.VideoSettingsAdapter
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.managers.BookmarksObserver
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.mvp.player.playerViewComponents.PlayerViewComponents
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.TimeUtils

@AndroidEntryPoint
class PlayerActivity : AbstractPlayerActivity(),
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
    CircularSeekBar.OnCircularSeekBarChangeListener, PlayerSettingsDialogFragment.SubTitleListener {

    companion object {
        var TAG: String = PlayerActivity::class.java.name
        lateinit var ACTION_PLAYER_FINISH: String
        @JvmField
        var isPlayerScreenActive = false

        @BindingAdapter("setSeekBarPaddingToZeroPlayerD")
        @JvmStatic
        fun setSeekBarPaddingToZeroPlayerD(seekBar: SeekBar?, string: String?) {
        }

        @JvmStatic
        fun createIntent(context: Context?): Intent {
            return Intent(context, PlayerActivity::class.java)
        }

        @JvmStatic
        fun startActivity(context: Context?, assetResponse: AssetResponse?) {
            // Assets started this way never use offline mode.
            startActivity(context, assetResponse?.dataAsset, false)
        }

        @JvmStatic
        fun startActivity(context: Context?, contents: Contents?, isOfflineMode: Boolean) {
            val playerContent = arrayListOf<PlayerContent>()

            // Always a single-item playlist. With no image the URL field holds the text "no
            // image". A null contents gives the id the text "null".
            val videoContent = PlayerContent(
                    videoId = contents?.id.toString(),
                    videoImageUrl = if (contents?.image == null) "no image" else contents.image?.imageUrl,
                    videoTitle = contents?.name,
                    videoDescription = contents?.getFormattedMultipleInfoFields(true),
                    playlistId = contents?.playlistId,
                    offlineFilename = "",
                    isAutoPlay = false,
                    isWatermarkShown = false,
                    isOfflineMode = isOfflineMode,
                    contents = contents
            )
            playerContent.add(videoContent)
            val intent = createIntent(context)
            // Parceler wraps the list so it can travel as a Parcelable extra.
            intent.putExtra("ARG_VIDEOS", Parcels.wrap(playerContent))
            intent.putExtra("ARG_OFFLINE_MODE", isOfflineMode)
            // With a null context nothing is started.
            context?.startActivity(intent)
        }
    }

    private var userInfoBeforeLogin: AccountInfoResponse.AccountData? = null
    private var positionBeforeLogin: Int = 0
    private var waitForPopup: Boolean = false
    private var observer: BookmarksObserver? = null
    private var wasPlayingBeforeShowingLastNoneErrorPopup: Boolean = false
    private var isVideoEnded: Boolean = false

    private var playerType: PlayerType? = PlayerType.PLAYER_A

    enum class PlayerType(val value: String) {
        PLAYER_A("player_layout_a"),
        PLAYER_B("player_layout_b"),
        PLAYER_C("player_layout_c"),
        PLAYER_D("player_layout_d"),
        PLAYER_E("player_layout_e");

        companion object {
            /**
             * Matches the layout name ignoring case. An unknown name gives PLAYER_A rather than an
             * error.
             */
            fun valueOf(value: String): PlayerType {
                return values()
                        .firstOrNull { value.equals(it.value, ignoreCase = true) }
                        ?: PLAYER_A
            }
        }
    }

    private var viewComponents: PlayerViewComponents? = null
    private var popupWindow: PopupWindow? = null
    private var nextPageUrl: String? = null

    private var finishReceiver: BroadcastReceiver? = null
    private var isOfflineMode: Boolean = false

    private fun updatePlayerProgress(customPlaybackPosition: Long? = null) {
        // An explicit position wins over the player's own. If neither exists, -1 stands for an
        // unknown position.
        val playbackPosition = customPlaybackPosition ?: getVideoView()?.playbackPosition ?: -1L

        val playingPercentage =
                if (customPlaybackPosition != null) {
                    // Percentage from the given position, e.g. 30000 of 120000 ms rounds to 25.
                    val position = customPlaybackPosition.toFloat()
                    val duration = getVideoView()?.videoDuration ?: -1
                    ((position / duration) * 100).roundToInt()
                } else {
                    // Within the last 1000 ms the bar is forced to 100 so it ends full instead of
                    // stopping just short. With a duration of 120000 and a position of 119500 it
                    // shows 100.
                    if ((getVideoView()?.videoDuration ?: -1) - playbackPosition <= 1000L) {
                        100
                    } else {
                        getVideoView()?.playingPercentage?.toInt()
                    }
                }

        viewComponents?.seekBar?.progress = getPlayingPercentageToDisplay(playingPercentage)
        // The secondary track shows how much has been buffered, separate from the playback
        // position.
        viewComponents?.seekBar?.secondaryProgress =
                getPlayingPercentageToDisplay(getVideoView()?.bufferedPercentage)

        viewComponents?.circularSeekBar?.progress = getPlayingPercentageToDisplay(playingPercentage).toFloat()

        if (playerType == PlayerType.PLAYER_E) {
            updateCurrentTime(
                    TimeUtils.convertMillisecondsToProgressFormatWith3PlayerE(
                            getPlaybackPositionToDisplay(playbackPosition),
                            getVideoView()?.isAdRunning == false
                    )
            )
            viewComponents?.totalTimeTextView?.text =
                    TimeUtils.convertMillisecondsToProgressFormatWith3PlayerE(
                            getVideoView()?.videoDuration,
                            getVideoView()?.isAdRunning == false
                    )
        } else {
            updateCurrentTime(
                    TimeUtils.convertMillisecondsToProgressFormatWith3(
                            getPlaybackPositionToDisplay(playbackPosition),
                            getVideoView()?.isAdRunning == false
                    )
            )
            viewComponents?.totalTimeTextView?.text =
                    TimeUtils.convertMillisecondsToProgressFormatWith3(
                            getVideoView()?.videoDuration,
                            getVideoView()?.isAdRunning == false
                    )
        }
    }

    /**
     * Once a PLAYER_E video has ended the bar stays full whatever the player reports; a missing
     * percentage becomes -1.
     */
    private fun getPlayingPercentageToDisplay(playingPercentage: Int?): Int =
            if (playerType == PlayerType.PLAYER_E && isVideoEnded) {
                100
            } else {
                playingPercentage ?: -1
            }

    /**
     * PLAYER_E shows remaining time rather than elapsed: 120000 ms duration at 30000 ms shows
     * 90000. An ended video shows 0, and a missing value falls back to -1.
     */
    private fun getPlaybackPositionToDisplay(playbackPosition: Long?): Long =
            if (playerType == PlayerType.PLAYER_E) {
                if (isVideoEnded) {
                    0L
                } else {
                    getVideoView()?.videoDuration?.minus(
                            playbackPosition ?: 0
                    )
                }
            } else {
                playbackPosition
            } ?: -1

    private fun toggleSettings() {

        if (playerType == PlayerType.PLAYER_E) {

            // A second call while a popup is open does nothing, so popups never stack.
            if (popupWindow?.isShowing == true) {
                return
            }

            // when the settings are called the player will stop.
            val wasPlaying = getVideoView()?.isPlaying == true
            // Remember that playback was running so closing the settings can resume it. Paused
            // videos stay paused.
            if (wasPlaying) {
                wasPlayingBeforeShowingLastNoneErrorPopup = true
                getVideoView()?.pause()
            }

            popupWindow = PopupUtils.displayPlayerOptionsGroupCollectionPlayerEPopup(
                    context = this,
                    playerGroupCollectionSettings = getVideoView()?.playerGroupCollectionSettings,
                    toggleSettingsAction = {
                        if (wasPlaying) {
                            getVideoView()?.play()
                        }
                    },
                    controlSettingsAction = {
                        popupWindow?.dismiss()
                        if (wasPlaying) {
                            // Keeps the video paused while the group popup replaces the collection
                            // popup.
                            getVideoView()?.pause()
                        }
                        popupWindow = PopupUtils.displayPlayerOptionsGroupPlayerEPopup(
                                context = this,
                                playerGroupSettings = it,
                                toggleSettingsAction = {
                                    popupWindow?.dismiss()
                                    toggleSettings()
                                },
                                subTolleSettingsAction = {
                                    popupWindow?.dismiss()
                                    if (wasPlaying) {
                                        getVideoView()?.play()
                                    }
                                },
                                audioTrackSettingsAction = {
                                    popupWindow?.dismiss()
                                }
                        )
                    }
            )
        } else {
            // NOTE there is no pause at the moment
            restartControlsTimer()
            // With no video view there is no dialog, and the show call below is skipped.
            playerSettingsDialogFragment = getVideoView()?.let { PlayerSettingsDialogFragment.newInstance(it) }
            playerSettingsDialogFragment?.show(supportFragmentManager, "player_settings_dialog")
        }
    }

    private var playerSettingsDialogFragment: PlayerSettingsDialogFragment? = null

    override fun onPinInserted(pin: String, assetResponse: AssetResponse, playerContent: PlayerContent) {
        waitForPopup = false
        presenter.checkParentalPin(pin, assetResponse, playerContent)
    }

    override fun onPopupDismiss() {
        // Dismissing the PIN prompt acts like back, leaving the locked content unplayed.
        onBackPressed()
    }

    override fun onContinueWatching(continueWatching: Boolean, positionToPlay: Int, bookmark: Long) {
        waitForPopup = false
        // Declining to continue restarts from 0 instead of the bookmark.
        playVideo(positionToPlay, if (continueWatching) bookmark else 0)
    }

    override fun onContinueWatchingDismissed(positionToPlay: Int, bookmark: Long) {
        // Dismissing the continue-watching prompt closes the player rather than playing anything.
        finish()
    }

    override fun loadMore() {
        // Without a next page URL no further related content is requested.
        nextPageUrl?.let { presenter.loadContentRelated(it) }
    }

    override fun onNewIntent(intent: Intent) {
        Log.d(TAG, "on new intent player activity")
        super.onNewIntent(intent)
    }

    private fun initFinishPlayerBroadCast() {

        finishReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // ACTION_PLAYER_FINISH is lateinit and must be set before a broadcast arrives.
                // Reading it earlier throws. The action is compared ignoring case.
                if (intent.action != null && intent.action.equals(ACTION_PLAYER_FINISH, true)) {
                    finish()
                    // Clears the shared flag so other code sees the player screen as gone.
                    isPlayerScreenActive = false
                }
            }
        }
    }

    override fun onAccountChanged(account: AccountInfoResponse.AccountData?) {
        // Replays only when an account was captured before login and the new account differs;
        // playback restarts at the stored position.
        userInfoBeforeLogin?.let {
            if (it != account) {
                playVideo(positionBeforeLogin)
            }
        }
    }

    override fun displayEpisodeLoading() {
        displayLoading(true)
    }

    override fun displayEpisodeLoaded() {
        displayLoading(false)
    }

    override fun onServerStoppedStreamingError(message: String?) {
    }

    override fun onCastError() {
        // Cast failures go through the general player error path with no message.
        onPlayerError(null)
    }

    override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
    }

    override fun getObserver(): BookmarksObserver? {
        return observer
    }

    fun updatePlayPauseButtonState() {
        // The no-argument form always passes false.
        updatePlayPauseButtonState(false)
    }

    override fun onClick(format: VideoSettings?, optionType: VideoSettingsAdapter.OptionType?) {
    }
}
