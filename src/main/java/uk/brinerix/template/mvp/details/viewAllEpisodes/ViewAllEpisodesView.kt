/*
 * Contract for the episodes screen, adding delivery of a fetched page to BaseView.
 */
package uk.brinerix.template.mvp.details.viewAllEpisodes

import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.mvp.base.BaseView

interface ViewAllEpisodesView : BaseView {

    fun onLoadMore(episodesResponse: EpisodesResponse?)

}
