package uk.brinerix.template.mvp.player.playerViewComponents

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import uk.brinerix.template.databinding.AdPlayerLayoutBinding

/**
 * The controls shown over the player while an ad plays (the included ad_player_layout): back,
 * play/pause, its progress and length, and the ad's "learn more" link.
 */
class AdLayoutComponents(private val binding: AdPlayerLayoutBinding) {
    val adPlayerLayout: View get() = binding.root
    val adFrame: FrameLayout get() = binding.adFrame
    val backButton: ImageView get() = binding.adBackBt
    val learnMoreButton: Button get() = binding.adLearnMoreButton
    val playPauseButton: TextView get() = binding.playPauseAdBt
    val progressLabel: TextView get() = binding.adProgressLabel
    val durationLabel: TextView get() = binding.adDurationLabel
    val seekBar: SeekBar get() = binding.adProgressBar
    val verticalGuideline1: Guideline get() = binding.adPlayerControlsVerticalGuideline1
    val verticalGuideline2: Guideline get() = binding.adPlayerControlsVerticalGuideline2
}
