package uk.brinerix.template.mvp.player.playerViewComponents

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import me.tankery.lib.circularseekbar.CircularSeekBar

import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.databinding.ActivityPlayerEBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.mvp.player.MarkedSeekBar

/**
 * Maps the views of the layoutPlayerE binding onto the base accessors; a null return means this
 * layout has no such control.
 */
class PlayerEViewComponents(
    binding: ActivityPlayerEBinding
) : BasePlayerViewComponents<ActivityPlayerEBinding>(binding) {

    /**
     * Lazy, so the ad wrapper is built once on first request and the same instance is returned
     * afterwards.
     */
    private val adLayoutComponents by lazy { AdLayoutComponents(binding.layoutPlayerE.adPlayerLayout) }
    /**
     * Wraps the whole binding root rather than layoutPlayerE, so id lookups search the entire
     * activity layout.
     */
    private val playerLayoutComponents by lazy { PlayerLayoutComponents(binding.root) }

    override fun getLoadingContainer(): RelativeLayout {
        return binding.layoutPlayerE.loadingContainer
    }

    override fun getVideoView(): MultiPlayerView {
        return binding.layoutPlayerE.playerSnippet.playerView
    }

    override fun getStreamPlayerLayout(): ViewGroup {
        return binding.layoutPlayerE.playerLayout
    }

    override fun getBottomContainer(): ViewGroup {
        return binding.layoutPlayerE.bottomContainer
    }

    override fun getButtonsContainer(): ViewGroup {
        return binding.layoutPlayerE.buttonsContainer
    }

    override fun getBackgroundImage(): ImageView {
        return binding.layoutPlayerE.playerSnippet.backgroundImage
    }

    override fun getTopBar(): ConstraintLayout {
        return binding.layoutPlayerE.topBar
    }

    /**
     * This layout has no fast backward or forward containers.
     */
    override fun getFastBackward(): LinearLayout? = null

    override fun getFastForward(): LinearLayout? = null

    override fun getTitle(): TextView {
        return binding.layoutPlayerE.title
    }

    override fun getMetadata(): TextView {
        return binding.layoutPlayerE.metadata
    }

    override fun getStreamSeekBar(): MarkedSeekBar {
        return binding.layoutPlayerE.seekBar
    }

    override fun getStreamPlayPauseButton(): TextView {
        return binding.layoutPlayerE.playPauseBt
    }

    override fun getStreamBackButton(): ImageView {
        return binding.layoutPlayerE.backBt
    }

    /**
     * Only the current time is shown; there is no duration label.
     */
    override fun getStreamDurationLabel(): TextView? = null

    override fun getStreamProgressLabel(): TextView {
        return binding.layoutPlayerE.currentTimeTv
    }

    override fun getSettingsButton(): TextView {
        return binding.layoutPlayerE.settingsBt
    }

    /**
     * Previous video has no button here, although next video does.
     */
    override fun getPreviousVideo(): TextView? {
        return null
    }

    override fun getBackwardVideo(): TextView {
        return binding.layoutPlayerE.backwardVideo
    }

    override fun getForwardVideo(): TextView {
        return binding.layoutPlayerE.forwardVideo
    }

    override fun getNextVideo(): TextView {
        return binding.layoutPlayerE.nextVideo
    }

    override fun getRelatedVideosButton(): TextView {
        return binding.layoutPlayerE.relatedVideosBt
    }

    override fun getAudioRv(): RecyclerView? = null

    override fun getSubtitlesRv(): RecyclerView? = null

    override fun getVideoRv(): RecyclerView? = null

    override fun getRelatedVideos(): RecyclerView? = null

    // Circular seekBar is not used
    override fun getCircularSeekBar(): CircularSeekBar? = null

    /**
     * These setters are no-ops, so the settings, back, video, audio and subtitle texts are never
     * applied to this layout.
     */
    override fun setSettings(settingsText: String?) {}

    override fun setBack(backText: String?) {}

    override fun setVideoText(videoText: String?) {}

    override fun setAudioText(audioText: String?) {}

    override fun setSubtitlesText(subtitlesText: String?) {}

    /**
     * Accessibility IDs are ignored for this layout.
     */
    override fun setAccessibilityIDs(accessibilityIDs: PlayerVodAccessibilityIDs?) {}

    override fun getAdLayoutComponents(): AdLayoutComponents {
        return adLayoutComponents
    }

    override fun getPlayerLayoutComponents(): PlayerLayoutComponents {
        return playerLayoutComponents
    }
}
