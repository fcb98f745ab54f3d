/*
 * Binds guide A's tablet layout. It passes epgTabletViews where the other guides pass
 * epgMobileViews, and it hands the base's epgViewModel to the layout through
 * setEpgTabletViewModel.
 */
package se.melravel.tvepg.viewComponents

import se.melravel.tvepg.databinding.ActivityEpgTabletBinding

/**
 * Guide A on a tablet: the grid with rows that expand (activity_epg_tablet).
 */
class EpgATabletViewComponents(binding: ActivityEpgTabletBinding) : BaseEpgViewComponents(
    binding, binding.playerView, binding.playerLoadingPb, binding.imageSpaceReserver, binding.settingsBt,
    binding.expandPlayerTv, binding.castRootLayout, binding.castLayout.castState, binding.castLayout.castImage,
    binding.genres, binding.btnFavoriteIcon, binding.daysTabs, binding.epgEmpty, binding.epgTabletViews
) {
    init {
        binding.setEpgTabletViewModel(epgViewModel)
    }
}
