/*
 * Defines the abstract base that ties a generated data-binding class to the PlayerViewComponents
 * contract. It keeps the binding as a typed property and leaves every view accessor for subclasses
 * to supply.
 */
package uk.brinerix.template.mvp.player.playerViewComponents

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.mvp.player.MarkedSeekBar

/**
 * T is the concrete generated binding, so subclasses can read its view fields directly without a
 * cast. The binding is passed once at construction and is never reassigned.
 */
abstract class BasePlayerViewComponents<T : ViewDataBinding>(override val binding: T) : PlayerViewComponents {
    abstract override val adLayoutComponents: AdLayoutComponents
    abstract override val playerLayoutComponents: PlayerLayoutComponents
    /**
     * A subclass may narrow a nullable accessor like this one to a non-null type, as
     * PlayerAViewComponents does for audioRv. It may also just return null, as both subclasses do
     * for relatedVideosButton and metadata.
     */
    abstract override val audioRv: RecyclerView?
    abstract override val backgroundImage: ImageView
    abstract override val title: TextView
    abstract override val relatedVideos: RecyclerView?
    abstract override val videoRv: RecyclerView?
    abstract override val subtitlesRv: RecyclerView?
    abstract override val videoView: MultiPlayerView
    abstract override val streamSeekBar: MarkedSeekBar
    abstract override val streamPlayPauseButton: TextView
    abstract override val streamBackButton: ImageView
    abstract override val streamProgressLabel: TextView
    abstract override val streamDurationLabel: TextView?
    abstract override val settingsButton: TextView
    abstract override val loadingContainer: RelativeLayout
    abstract override val streamPlayerLayout: ViewGroup
    abstract override val bottomContainer: ViewGroup
    abstract override val buttonsContainer: ViewGroup
    abstract override val topBar: ConstraintLayout
    abstract override val relatedVideosButton: TextView?
    abstract override val metadata: TextView?
}
