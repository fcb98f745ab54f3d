/*
 * Runs after episodes are stored on the presenter. Signed-out users, or an empty result, see the
 * episodes at once as not entitled. Everyone else goes on to an entitlement check for the current
 * episode.
 */
package uk.brinerix.template.mvp.details

import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpisodesResponse

internal class EpisodesLoadedAction(private val presenter: DetailsPresenter, private val episodesResponse: EpisodesResponse, private val currentEpisode: Contents?, private val loadLimitedEpisodes: Boolean) : Function0<Unit> {
    override fun invoke() {
        // isNullOrEmpty treats a missing data list and zero episodes alike.
        if (!presenter.isUserLoggedIn() || episodesResponse.data.isNullOrEmpty()) {
            presenter.view?.apply {
                displayLoading(false)
                displayEpisodes(episodesResponse, false, loadLimitedEpisodes)
            }
        } else {
            presenter.checkEpisodeEntitlements(currentEpisode, episodesResponse, loadLimitedEpisodes)
        }
    }
}
