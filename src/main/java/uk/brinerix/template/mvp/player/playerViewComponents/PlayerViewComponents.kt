/*
 * Gives the player screen one typed set of view references, whatever layout is in use. The
 * companion factory inflates one of five layouts into the activity through data binding and wraps
 * the binding in a matching components class. With no activity, it returns a shared object whose
 * views are all null and whose setters do nothing. Several derived getters choose between the ad
 * overlay and the stream controls by asking the video view whether an ad is running, so their
 * answers change as ads start and stop.
 */
package uk.brinerix.template.mvp.player.playerViewComponents

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

import me.tankery.lib.circularseekbar.CircularSeekBar

import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.R
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.mvp.player.MarkedSeekBar
import uk.brinerix.template.mvp.player.PlayerActivity.PlayerType

// A factory and delegator class, to get the adequate binding class according to the Player version
interface PlayerViewComponents {

	/**
	 * Takes the accessibility IDs for the player controls and accepts null; the default
	 * implementation ignores every argument.
	 */
	fun setAccessibilityIDs(accessibilityIDs: PlayerVodAccessibilityIDs?)

	/**
	 * Setters for the back and settings labels; the signatures allow null text.
	 */
	fun setBack(backText: String?)
	fun setSettings(settingsText: String?)

	// Usefull components
	val videoView: MultiPlayerView?
	val binding: ViewDataBinding?
	val playerLayoutComponents: PlayerLayoutComponents?

	fun setVideoText(videoText: String?)
	fun setAudioText(audioText: String?)
	fun setSubtitlesText(subtitlesText: String?)

	// Generic components
	val title: TextView?
	val metadata: TextView?
	val settingsButton: TextView?
	val backgroundImage: ImageView?
	val loadingContainer: RelativeLayout?
	val adLayoutComponents: AdLayoutComponents?

	// Related programs
	val relatedVideosButton: TextView?
	val relatedVideos: RecyclerView?

	// Custom audio/subtitles containers
	val videoRv: RecyclerView?
	val audioRv: RecyclerView?
	val subtitlesRv: RecyclerView?

	// Stream components
	val streamPlayerLayout: ViewGroup?
	val streamDurationLabel: TextView?
	val streamProgressLabel: TextView?
	val streamPlayPauseButton: TextView?
	val streamSeekBar: MarkedSeekBar?
	val streamBackButton: ImageView?

	// Player overlay and interactable components
	val topBar: ConstraintLayout?
	val bottomContainer: ViewGroup?
	val buttonsContainer: ViewGroup?

	val backButton: View?
		get() {
			// The check compares with true, so a null video view counts as no ad and the stream
			// control is returned; every getter below follows the same rule.
			return if (videoView?.isAdRunning == true){
				// While an ad runs, the control comes from the ad overlay, and a null overlay
				// gives null here even though an ad is running.
				adLayoutComponents?.backButton
			}
			else {
				streamBackButton
			}
		}
	val playPauseButton: TextView?
		get() {
			return if (videoView?.isAdRunning == true){
				adLayoutComponents?.playPauseButton
			}
			else {
				streamPlayPauseButton
			}
		}
	val progressLabel: TextView?
		get() {
			return if (videoView?.isAdRunning == true){
				adLayoutComponents?.progressLabel
			}
			else {
				streamProgressLabel
			}
		}

	/**
	 * Example: during an ad this yields the ad duration label, and after the ad ends the same call
	 * yields streamDurationLabel, so callers should read it again rather than keep the first
	 * result.
	 */
	val totalTimeTextView: TextView?
		get() {
			return if (videoView?.isAdRunning == true){
				adLayoutComponents?.durationLabel
			}
			else {
				streamDurationLabel
			}
		}

	/**
	 * The ad branch and the stream branch must both be SeekBar types for this getter to compile,
	 * so streamSeekBar is a MarkedSeekBar returned as SeekBar. Callers lose any members specific
	 * to MarkedSeekBar unless they read streamSeekBar directly.
	 */
	val seekBar: SeekBar?
		get() {
			return if (videoView?.isAdRunning == true){
				adLayoutComponents?.seekBar
			}
			else {
				streamSeekBar
			}
		}
	/**
	 * The circular seek bar and the navigation controls below have no ad counterpart and are read
	 * straight from the implementation.
	 */
	val circularSeekBar: CircularSeekBar?
	val previousVideo: TextView?
	val nextVideo: TextView?
	val backwardVideo: TextView?
	val forwardVideo: TextView?
	val fastBackward: LinearLayout?
	val fastForward: LinearLayout?

	// Default interface implementation
	companion object {
		// Default
		val defaultPlayerViewComponents: PlayerViewComponents by lazy {
			// This object is built once on first access and then shared by every caller, so it
			// holds no state. Each of its views is null, so callers must handle null for every
			// member.
			object : PlayerViewComponents {

				override fun setAccessibilityIDs(accessibilityIDs: PlayerVodAccessibilityIDs?) {}

				override fun setBack(backText: String?) {}
				override fun setSettings(settingsText: String?) {}

				// Usefull components
				override val videoView: MultiPlayerView? = null
				override val binding: ViewDataBinding? = null
				override val playerLayoutComponents: PlayerLayoutComponents? = null

				override fun setVideoText(videoText: String?) {}
				override fun setAudioText(audioText: String?) {}
				override fun setSubtitlesText(subtitlesText: String?) {}

				// Generic components
				override val title: TextView? = null
				override val metadata: TextView? = null
				override val settingsButton: TextView? = null
				override val backgroundImage: ImageView? = null
				override val loadingContainer: RelativeLayout? = null
				override val adLayoutComponents: AdLayoutComponents? = null

				// Related programs
				override val relatedVideosButton: TextView? = null
				override val relatedVideos: RecyclerView? = null

				// Custom audio/subtitles containers
				override val videoRv: RecyclerView? = null
				override val audioRv: RecyclerView? = null
				override val subtitlesRv: RecyclerView? = null

				// Stream components
				override val streamPlayerLayout: ViewGroup? = null
				override val streamDurationLabel: TextView? = null
				override val streamProgressLabel: TextView? = null
				override val streamPlayPauseButton: TextView? = null
				override val streamSeekBar: MarkedSeekBar? = null
				override val streamBackButton: ImageView? = null

				// Player overlay and interactable components
				override val topBar: ConstraintLayout? = null
				override val circularSeekBar: CircularSeekBar? = null
				override val bottomContainer: ViewGroup? = null
				override val buttonsContainer: ViewGroup? = null
				override val previousVideo: TextView? = null
				override val nextVideo: TextView? = null
				override val backwardVideo: TextView? = null
				override val forwardVideo: TextView? = null
				override val fastBackward: LinearLayout? = null
				override val fastForward: LinearLayout? = null
			}
		}

		// Create a PlayerViewComponents accroding to the current Player type
		fun createPlayerViewComponents(activity: Activity?, playerType: PlayerType?): PlayerViewComponents {
			// With a null activity, run is skipped and the elvis returns the shared no-op object,
			// so no layout is set.
			return activity?.run {
				when (playerType) {
					PlayerType.PLAYER_B -> {
						// setContentView replaces the activity's whole content view with the
						// inflated layout, so calling this factory twice on one activity discards
						// the first binding's views.
						PlayerBViewComponents(DataBindingUtil.setContentView(this, R.layout.activity_player_b))
					}
					PlayerType.PLAYER_C -> {
						PlayerCViewComponents(DataBindingUtil.setContentView(this, R.layout.activity_player_c))
					}
					PlayerType.PLAYER_D -> {
						PlayerDViewComponents(DataBindingUtil.setContentView(this, R.layout.activity_player_d))
					}
					PlayerType.PLAYER_E -> {
						PlayerEViewComponents(DataBindingUtil.setContentView(this, R.layout.activity_player_e))
					}
					else -> {
						// A null player type and any unlisted type also land here and get the base
						// activity_player layout.
						PlayerAViewComponents(DataBindingUtil.setContentView(this, R.layout.activity_player))
					}
				}
			} ?: defaultPlayerViewComponents
		}
	}
}
