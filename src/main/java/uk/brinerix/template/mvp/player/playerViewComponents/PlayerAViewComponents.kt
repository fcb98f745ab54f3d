/*
 * Maps the views of an ActivityPlayerBinding onto the player component accessors, so callers use
 * named views and text setters instead of the generated binding. Most accessors are plain getters
 * that read the binding on every call. Two helper groups are created lazily on first use, and the
 * remaining optional controls always return null.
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
import uk.brinerix.template.databinding.ActivityPlayerBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.mvp.player.MarkedSeekBar

class PlayerAViewComponents(binding: ActivityPlayerBinding) : BasePlayerViewComponents<ActivityPlayerBinding>(binding) {
    /**
     * This is built on first access and then reused, so every read returns the same
     * AdLayoutComponents wrapping adPlayerLayout. PlayerLayoutComponents below works the same way
     * over the root view.
     */
    override val adLayoutComponents: AdLayoutComponents by lazy { AdLayoutComponents(binding.adPlayerLayout) }
    override val playerLayoutComponents: PlayerLayoutComponents by lazy { PlayerLayoutComponents(binding.root) }
    /**
     * These getters hold no state of their own, and each call goes back to the binding. This view
     * and videoView come from the nested playerSnippet binding.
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
     * Declared non-null, which narrows the nullable base type, so code that holds this class
     * directly needs no null check.
     */
    override val streamDurationLabel: TextView get() = binding.totalTimeTv
    override val settingsButton: TextView get() = binding.settingsBt
    override val loadingContainer: RelativeLayout get() = binding.loadingContainer
    override val streamPlayerLayout: ViewGroup get() = binding.vodPlayerLayout
    override val bottomContainer: ViewGroup get() = binding.bottomContainer
    override val buttonsContainer: ViewGroup get() = binding.buttonsContainer
    override val topBar: ConstraintLayout get() = binding.topBar

    /**
     * Each setter only assigns a binding variable, and null is passed through unchanged. The
     * layout's bound expressions see the new value when the binding next executes.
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
     * These accessors always return null here. Any caller reaching them through the shared
     * interface must handle the missing view.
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
