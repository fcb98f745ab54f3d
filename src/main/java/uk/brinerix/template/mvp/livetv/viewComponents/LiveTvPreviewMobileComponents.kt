/*
 * Does for the mobile preview layout what the horizontal components do for theirs. View properties
 * forward to this layout's generated binding fields, and setters push presenter, fullscreen, now
 * and next schedule, time text and progress into its layout variables. Code typed against the
 * interface therefore behaves the same with either layout.
 */
package uk.brinerix.template.mvp.livetv.viewComponents

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.santalu.aspectratioimageview.AspectRatioImageView

import uk.brinerix.multiplayerview.MultiPlayerView
import uk.brinerix.template.databinding.FragmentLiveTvPreviewMobileBinding
import uk.brinerix.template.models.dto.Scheduling
import uk.brinerix.template.mvp.livetv.LiveTvPresenter
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel

class LiveTvPreviewMobileComponents(binding:
                                      FragmentLiveTvPreviewMobileBinding) :
    BaseLiveTvViewComponents<FragmentLiveTvPreviewMobileBinding>(binding) {

    override val expandPlayerTv: TextView
        get() = binding.expandPlayerTv
    override val settingsBt: TextView
        get() = binding.settingsBt
    override val playerView: MultiPlayerView
        get() = binding.playerView
    /**
     * In this layout, the carousel's generated field is named channelsGridCarouselWidget.
     */
    override val channelsGridCarousel: GridCarousel
        get() = binding.channelsGridCarouselWidget
    override val playerLoadingPb: ProgressBar
        get() = binding.playerLoadingPb
    override val castRootLayout: FrameLayout
        get() = binding.castRootLayout
    /**
     * castState and castImage come from the nested binding of the included castLayout.
     */
    override val castState: TextView
        get() = binding.castLayout.castState
    override val castImage: ImageView
        get() = binding.castLayout.castImage
    override val imageSpaceReserverIv: AspectRatioImageView
        get() = binding.imageSpaceReserverIv



    /**
     * Each setter only assigns a binding variable, and the views update when the binding next runs
     * its pending bindings.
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
        // A null progress becomes -1 before it reaches the layout.
        binding.progress = progress ?: -1
    }

    override fun setScheduleNext(nextSchedule: Scheduling?) {
        binding.scheduleNext = nextSchedule
    }

    override fun setTimeInfoNext(timeInfo: String?) {
        binding.timeInfoNext = timeInfo
    }

}
