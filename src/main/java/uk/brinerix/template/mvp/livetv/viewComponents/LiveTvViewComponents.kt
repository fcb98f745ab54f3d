package uk.brinerix.template.mvp.livetv.viewComponents

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.santalu.aspectratioimageview.AspectRatioImageView
import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.models.dto.Scheduling
import uk.brinerix.template.mvp.livetv.LiveTvPresenter
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel

/**
 * The views of a live TV preview, whatever its layout: the player with its cast state, the
 * channels, and the programme on now and next.
 */
interface LiveTvViewComponents {
    val binding: ViewDataBinding
    val expandPlayerTv: TextView
    val settingsBt: TextView
    val playerView: MultiPlayerView
    val channelsGridCarousel: GridCarousel
    val playerLoadingPb: ProgressBar
    val castRootLayout: FrameLayout
    val castState: TextView
    val castImage: ImageView
    val imageSpaceReserverIv: AspectRatioImageView

    fun setPresenter(presenter: LiveTvPresenter?)
    fun setFullscreen(fullscreen: String?)
    fun setScheduleNow(currentSchedule: Scheduling?)
    fun setTimeInfoNow(timeInfo: String?)

    /**
     * How far the programme on now has got, in percent.
     */
    fun setProgress(progress: Int?)
    fun setScheduleNext(nextSchedule: Scheduling?)
    fun setTimeInfoNext(timeInfo: String?)
}
