/*
 * Maps the views of the layoutPlayerE include in ActivityPlayerEBinding onto the slots that
 * BasePlayerViewComponents declares, so shared player code can reach them without knowing this
 * layout. Most slots are plain getters that read the binding again on each access. The two
 * component wrappers are lazy, so each is built once on first use and then reused. Slots this
 * layout lacks return null, and the text and accessibility setters do nothing.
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
import uk.brinerix.template.databinding.ActivityPlayerEBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.mvp.player.MarkedSeekBar

class PlayerEViewComponents(
    binding: ActivityPlayerEBinding
) : BasePlayerViewComponents<ActivityPlayerEBinding>(binding) {

    /**
     * Wraps only the ad player layout inside layoutPlayerE, not the whole screen.
     */
    override val adLayoutComponents: AdLayoutComponents by lazy { AdLayoutComponents(binding.layoutPlayerE.adPlayerLayout) }
    /**
     * Unlike the ad wrapper, this gets binding.root, so its player view lookup searches the entire
     * activity view tree.
     */
    override val playerLayoutComponents: PlayerLayoutComponents by lazy { PlayerLayoutComponents(binding.root) }

    override val loadingContainer: RelativeLayout get() = binding.layoutPlayerE.loadingContainer

    override val videoView: MultiPlayerView get() = binding.layoutPlayerE.playerSnippet.playerView

    override val streamPlayerLayout: ViewGroup get() = binding.layoutPlayerE.playerLayout

    override val bottomContainer: ViewGroup get() = binding.layoutPlayerE.bottomContainer

    override val buttonsContainer: ViewGroup get() = binding.layoutPlayerE.buttonsContainer

    override val backgroundImage: ImageView get() = binding.layoutPlayerE.playerSnippet.backgroundImage

    override val topBar: ConstraintLayout get() = binding.layoutPlayerE.topBar

    /**
     * This layout has no fast backward or forward containers; the backwardVideo and forwardVideo
     * TextViews below take that role.
     */
    override val fastBackward: LinearLayout? get() = null

    override val fastForward: LinearLayout? get() = null

    override val title: TextView get() = binding.layoutPlayerE.title

    override val metadata: TextView get() = binding.layoutPlayerE.metadata

    override val streamSeekBar: MarkedSeekBar get() = binding.layoutPlayerE.seekBar

    override val streamPlayPauseButton: TextView get() = binding.layoutPlayerE.playPauseBt

    override val streamBackButton: ImageView get() = binding.layoutPlayerE.backBt

    /**
     * Only the current time label is provided; this layout has no duration label.
     */
    override val streamDurationLabel: TextView? get() = null

    override val streamProgressLabel: TextView get() = binding.layoutPlayerE.currentTimeTv

    override val settingsButton: TextView get() = binding.layoutPlayerE.settingsBt

    override val previousVideo: TextView? get() = null

    override val backwardVideo: TextView get() = binding.layoutPlayerE.backwardVideo

    override val forwardVideo: TextView get() = binding.layoutPlayerE.forwardVideo

    override val nextVideo: TextView get() = binding.layoutPlayerE.nextVideo

    override val relatedVideosButton: TextView get() = binding.layoutPlayerE.relatedVideosBt

    /**
     * No lists for audio, subtitles, video tracks or related videos are exposed;
     * relatedVideosButton is the only related-videos view.
     */
    override val audioRv: RecyclerView? get() = null

    override val subtitlesRv: RecyclerView? get() = null

    override val videoRv: RecyclerView? get() = null

    override val relatedVideos: RecyclerView? get() = null

    // Circular seekBar is not used
    override val circularSeekBar: CircularSeekBar? get() = null

    /**
     * The settings, back, video, audio and subtitle setters ignore their argument, so this class
     * never changes those views' text.
     */
    override fun setSettings(settingsText: String?) {}

    override fun setBack(backText: String?) {}

    override fun setVideoText(videoText: String?) {}

    override fun setAudioText(audioText: String?) {}

    override fun setSubtitlesText(subtitlesText: String?) {}

    /**
     * Accessibility IDs are accepted but applied to no view here.
     */
    override fun setAccessibilityIDs(accessibilityIDs: PlayerVodAccessibilityIDs?) {}
}
