/*
 * Does for ActivityPlayerBBinding what PlayerAViewComponents does for ActivityPlayerBinding,
 * exposing the same member names with the same split between lazy, pass-through and null-returning
 * accessors. Callers reach views only through the shared contract, so the two mappings have to
 * stay in step.
 */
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
import uk.brinerix.template.databinding.ActivityPlayerBBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.mvp.player.MarkedSeekBar

/**
 * Every generated field read here must exist on ActivityPlayerBBinding under the same name as in
 * the other player layout, or this class will not compile.
 */
class PlayerBViewComponents(binding: ActivityPlayerBBinding) : BasePlayerViewComponents<ActivityPlayerBBinding>(binding) {
    /**
     * Each lazy delegate creates its wrapper once, on first read, from the binding given at
     * construction. Later reads reuse that same instance.
     */
    override val adLayoutComponents: AdLayoutComponents by lazy { AdLayoutComponents(binding.adPlayerLayout) }
    override val playerLayoutComponents: PlayerLayoutComponents by lazy { PlayerLayoutComponents(binding.root) }
    /**
     * These plain getters cache nothing, so each access fetches the view from the binding again.
     * playerSnippet is a nested binding that holds the background image and the player view.
     */
    override val backgroundImage: ImageView get() = binding.playerSnippet.backgroundImage
    override val title: TextView get() = binding.title
    override val relatedVideos: RecyclerView get() = binding.relatedVideosRv
    override val videoRv: RecyclerView get() = binding.videoRv
    override val audioRv: RecyclerView get() = binding.audioRv
    override val subtitlesRv: RecyclerView get() = binding.subtitlesRv
    override val videoView: MultiPlayerView get() = binding.playerSnippet.playerView
    override val streamSeekBar: MarkedSeekBar get() = binding.seekBar
    override val streamPlayPauseButton: TextView get() = binding.playPauseBt
    override val streamBackButton: ImageView get() = binding.backBt
    override val streamProgressLabel: TextView get() = binding.currentTimeTv
    /**
     * This is non-null here even though the base declares it nullable, which Kotlin allows when
     * overriding a val.
     */
    override val streamDurationLabel: TextView get() = binding.totalTimeTv
    override val settingsButton: TextView get() = binding.settingsBt
    override val loadingContainer: RelativeLayout get() = binding.loadingContainer
    override val streamPlayerLayout: ViewGroup get() = binding.vodPlayerLayout
    override val bottomContainer: ViewGroup get() = binding.bottomContainer
    override val buttonsContainer: ViewGroup get() = binding.buttonsContainer
    override val topBar: ConstraintLayout get() = binding.topBar

    /**
     * Assigning a binding variable does not write to the view at once. The view update waits until
     * the binding next executes.
     */
    override fun setAudioText(audioText: String?) {
        binding.audioText = audioText
    }

    override fun setSubtitlesText(subtitlesText: String?) {
        binding.subtitlesText = subtitlesText
    }

    override fun setVideoText(videoText: String?) {
        binding.videoText = videoText
    }

    override fun setBack(backText: String?) {
        binding.back = backText
    }

    override fun setSettings(settingsText: String?) {
        binding.settings = settingsText
    }

    override fun setAccessibilityIDs(accessibilityIDs: PlayerVodAccessibilityIDs?) {
        binding.accessibilityIDs = accessibilityIDs
    }

    /**
     * These are always null in this class. The related-videos list is provided, but
     * relatedVideosButton, metadata and the skip and seek controls listed here are not.
     */
    override val nextVideo: TextView? get() = null
    override val previousVideo: TextView? get() = null
    override val forwardVideo: TextView? get() = null
    override val backwardVideo: TextView? get() = null
    override val circularSeekBar: CircularSeekBar? get() = null
    override val fastForward: LinearLayout? get() = null
    override val fastBackward: LinearLayout? get() = null
    override val relatedVideosButton: TextView? get() = null
    override val metadata: TextView? get() = null
}
