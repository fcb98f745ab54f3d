/*
 * Returns true only when the channel-favorites setting and the profile's favorites feature are
 * both explicitly true; a null anywhere gives false.
 */
package uk.brinerix.template

import uk.brinerix.template.mvp.base.BasePresenter

object EpgFavoritesEnabled: () -> Boolean {
    override fun invoke(): Boolean {
        val instance = BasePresenter.getInstance()
        return instance.appSettings?.enabledFavorites?.isChannelFavoritesActive == true
                && instance.userConfigurationsProfileFeatures?.isFavoritesActive == true
    }
}
