/*
 * Holds a generated data-binding object and redeclares each LiveTvViewComponents view as abstract.
 * Each layout-specific subclass then maps those views to its own binding, while callers work only
 * through the interface. The type parameter lets subclasses reach their layout's generated fields
 * without casting.
 */
package uk.brinerix.template.mvp.livetv.viewComponents

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.databinding.ViewDataBinding

import com.santalu.aspectratioimageview.AspectRatioImageView

import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel

abstract class BaseLiveTvViewComponents<T : ViewDataBinding>(override val binding: T) :
    LiveTvViewComponents {
    abstract override val expandPlayerTv: TextView
    abstract override val settingsBt: TextView
    abstract override val playerView: MultiPlayerView
    abstract override val channelsGridCarousel: GridCarousel
    abstract override val playerLoadingPb: ProgressBar
    abstract override val castRootLayout: FrameLayout
    abstract override val castState: TextView
    abstract override val castImage: ImageView
    abstract override val imageSpaceReserverIv: AspectRatioImageView
}
