/*
 * Binds guide A's phone layout. Its views go to the base class, and the layout's data binding gets
 * the base's epgViewModel through setEpgViewModel.
 */
package se.melravel.tvepg.viewComponents

import se.melravel.tvepg.databinding.ActivityEpgBinding

/**
 * Guide A on a phone (activity_epg).
 */
class EpgAMobileViewComponents(binding: ActivityEpgBinding) : BaseEpgViewComponents(
    binding, binding.playerView, binding.playerLoadingPb, binding.imageSpaceReserver, binding.settingsBt,
    binding.expandPlayerTv, binding.castRootLayout, binding.castLayout.castState, binding.castLayout.castImage,
    binding.genres, binding.btnFavoriteIcon, binding.daysTabs, binding.epgEmpty, binding.epgMobileViews
) {
    init {
        binding.setEpgViewModel(epgViewModel)
    }
}
