/*
 * Adapts the horizontal live TV preview layout's binding to LiveTvViewComponents. Each view
 * property returns the matching generated field. Each setter writes one layout variable:
 * presenter, fullscreen flag, now and next schedules, their time text, or progress. The layout's
 * binding expressions then display those values.
 */
package uk.brinerix.template.mvp.livetv.viewComponents

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.santalu.aspectratioimageview.AspectRatioImageView

import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.databinding.FragmentLiveTvPreviewHorizontalBinding
import uk.brinerix.template.models.dto.Scheduling
import uk.brinerix.template.mvp.livetv.LiveTvPresenter
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel

class LiveTvPreviewHorizontalComponents(binding:
                                      FragmentLiveTvPreviewHorizontalBinding) :
    BaseLiveTvViewComponents<FragmentLiveTvPreviewHorizontalBinding>(binding) {

    /**
     * The getters read the binding on every access instead of caching the view.
     */
    override val expandPlayerTv: TextView
        get() = binding.expandPlayerTv
    override val settingsBt: TextView
        get() = binding.settingsBt
    override val playerView: MultiPlayerView
        get() = binding.playerView
    override val channelsGridCarousel: GridCarousel
        get() = binding.channelsGridCarouselWidget
    override val playerLoadingPb: ProgressBar
        get() = binding.playerLoadingPb
    override val castRootLayout: FrameLayout
        get() = binding.castRootLayout
    /**
     * The cast views sit in the included castLayout and are reached through its nested binding.
     */
    override val castState: TextView
        get() = binding.castLayout.castState
    override val castImage: ImageView
        get() = binding.castLayout.castImage
    override val imageSpaceReserverIv: AspectRatioImageView
        get() = binding.imageSpaceReserverIv

    /**
     * Assigning a generated binding variable schedules a rebind of the layout expressions that use
     * it.
     */
    override fun setPresenter(presenter: LiveTvPresenter?) {
        binding.presenter = presenter
    }

    override fun setFullscreen(fullscreen: String?) {
        binding.fullscreen = fullscreen
    }

    override fun setScheduleNow(currentSchedule: Scheduling?) {
        binding.scheduleNow = currentSchedule
    }

    override fun setTimeInfoNow(timeInfo: String?) {
        binding.timeInfoNow = timeInfo
    }

    override fun setProgress(progress: Int?) {
        // A null progress is stored as -1.
        binding.progress = progress ?: -1
    }

    override fun setScheduleNext(nextSchedule: Scheduling?) {
        binding.scheduleNext = nextSchedule
    }

    override fun setTimeInfoNext(timeInfo: String?) {
        binding.timeInfoNext = timeInfo
    }

}
