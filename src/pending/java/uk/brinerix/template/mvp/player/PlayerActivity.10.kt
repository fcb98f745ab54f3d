package uk.brinerix.template.mvp.player

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.tankery.lib.circularseekbar.CircularSeekBar
import uk.brinerix.template.R
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.PlayerBAdapter
import uk.brinerix.template.adapters.PlayerCAdapter
import uk.brinerix.template.adapters.PlayerEAdapter
import uk.brinerix.template.adapters.VideoSettingsAdapter
import uk.brinerix.template.analytics.PlayerFirebaseAnalyticsDataView
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.managers.Bookmarkable
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerRelatedAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.mvp.player.playerViewComponents.PlayerViewComponents
import uk.brinerix.template.utils.PopupUtils
import android.widget.SeekBar
import kotlin.math.roundToInt

@AndroidEntryPoint
class PlayerActivity :
    BaseDaggerActivity(),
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

    internal var viewComponents: PlayerViewComponents? = null

    /**
     * main value container when playing with the player
     */
    private var content: MutableList<PlayerContent>? = null

    /**
     * variable to control what/how to display on the player screen
     */
    private var playerLayout: Layout? = null

    /**
     * variable to control what/how to display on the player screen
     */
    private var playerType: PlayerType? = null

    /**
     * variable to control if presenter is in live mode or not
     */
    private var liveMode = false

    /**
     * variable to control if presenter is in trailer mode or not
     */
    private var trailerMode = false

    /**
     * adapter for related videos that can be of multiple types
     */
    private var playerAdapter: RecyclerView.Adapter<*>? = null

    /**
     * property position of the content to play in the content list
     */
    private var positionToPlay = 0

    /**
     * adapter for the video settings
     */
    private var videoAdapter: VideoSettingsAdapter? = null

    /**
     * adapter for the subtitle settings
     */
    private var subtitleAdapter: VideoSettingsAdapter? = null

    /**
     * adapter for the audio settings
     */
    private var audioAdapter: VideoSettingsAdapter? = null
    /**
     * This must be set before loadViewStyles runs, or reading it throws.
     */
    private lateinit var accessibilityIDs: PlayerVodAccessibilityIDs

    private var uiJob: Job? = null

    private val updateUILoop: suspend () -> Unit = {
        delay(1000L)
    }

    /**
     * clear the selection in the related videos adapter
     */
    private fun clearPreviousSelection() {
        // A null adapter matches the first branch. The safe cast then yields null, so nothing is
        // cleared.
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
        // The current favourite state decides the call, so a tap toggles the state.
        if (playerContent.isFavourite)
            getPresenter().removeFavourite(Integer.valueOf(playerContent.assetId))
        else
            getPresenter().setFavourite(Integer.valueOf(playerContent.assetId))
    }

    /**
     * load all the favourites
     */
    override fun getFavourites() {
        getPresenter().getFavourites()
    }

    /**
     * set the activity to full immersive sticky mode to hide the whole UI
     * this method will disable all decorations like status and nav bar and will return all screen to the app
     */
    fun goFullScreen() {
        // IMMERSIVE_STICKY lets an edge swipe show the bars briefly before they hide again. The
        // LAYOUT_* flags draw the content behind the bars, so the view does not resize when they
        // appear.
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LOW_PROFILE
    }

    /**
     * depending on the player layout and player type, load the correct adapter and set the rv properties
     */
    private fun loadViewStyles() {

        // The job runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        uiJob = lifecycleScope.launch { updateUILoop() }

        //instantiate the adapter for the related videos
        when {
            // Branch order matters here. B and D share PlayerBAdapter, C gets its own adapter, and
            // every other type with a layout falls through to PlayerAAdapter. Each branch casts
            // accessibilityIDs to PlayerRelatedAccessibilityIDs, so it must already hold that
            // type.
            playerLayout != null && (playerType == PlayerType.PLAYER_B || playerType == PlayerType.PLAYER_D) ->
                playerAdapter = PlayerBAdapter(
                    content,
                    this,
                    getPresenter(),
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
                    getPresenter(),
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
                getPresenter(),
                playerLayout?.showAssetDescription == 1,
                (playerLayout?.assetDescriptionSize ?: -1f).toDouble(),
                accessibilityIDs = accessibilityIDs as PlayerRelatedAccessibilityIDs,
            )
            else -> {
                // With no layout but a known type, the related list is hidden. playerAdapter keeps
                // whatever it held, and that value is still assigned to the list below.
                if (playerType != null)
                    viewComponents?.relatedVideos?.visibility = View.GONE
                else
                    playerAdapter = PlayerAAdapter(
                        content,
                        playerLayout,
                        this,
                        liveMode,
                        this,
                        getPresenter(),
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
        if (playerLayout != null && playerLayout?.orientation != null) {
            // Any orientation other than "horizontal" (in any case) counts as vertical.
            // "HORIZONTAL" gives a horizontal list, while "vertical" or "grid" give a vertical
            // one.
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
        if (playerLayout == null)
            // Without a layout, a vertical list gets 3 columns (3.4 rounds to 3) and a horizontal
            // list gets 1 row.
            finalValue = (if (isVertical) 3.4f else 1.0f).roundToInt()
        else
            finalValue = ((if (isVertical) playerLayout?.columns else playerLayout?.rows) ?: -1.0f).roundToInt()

        // This replaces the linear manager set above and keeps only its orientation. The span is
        // held at 1 or more because GridLayoutManager rejects a span count below 1.
        val gridLayoutManager: GridLayoutManager =
            GridLayoutManager(this, finalValue.coerceAtLeast(1), layoutMgr.orientation, false)
        viewComponents?.relatedVideos?.layoutManager = gridLayoutManager

        // Live mode opens the item being played. It also hides the playback buttons and the seek
        // bar.
        if (liveMode) {
            expand(positionToPlay)
            viewComponents?.buttonsContainer?.visibility = View.GONE
            viewComponents?.seekBar?.visibility = View.GONE
        }

        // INVISIBLE keeps the button's space in the layout while it is hidden. In live and trailer
        // modes it is removed entirely.
        viewComponents?.settingsButton?.visibility =
            if (liveMode || trailerMode)
                View.GONE
            else
                View.INVISIBLE

        updateRelatedVideosVisibility()

        /*
         instantiate the video settings adapters
         */

        val disabledString = getPresenter().loadString(getString(R.string.disabled_key))
        val autoString = getPresenter().loadString(getString(R.string.auto_key))

        //subtitles box
        subtitleAdapter = VideoSettingsAdapter(
            listener = this@PlayerActivity,
            type = VideoSettingsAdapter.OptionType.SUBTITLE,
            modeString = disabledString,
            autoModeString = autoString,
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
}
