/*
 * Receives one episodes response. If an onResponse callback is given, it forwards the response, or
 * null on error. Otherwise it picks the current episode, stores the result on the presenter with
 * an EpisodesLoadedAction to follow, or reports the error to the view. Each subscription goes to
 * the presenter so it can be disposed along with the others.
 */
package uk.brinerix.template.mvp.details

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.utils.SharedPreferencesUtils

@Suppress("DEPRECATION")
class EpisodesObserver(private val presenter: DetailsPresenter, private val onResponse: ((EpisodesResponse?) -> Void?)?, private val accountAssetInfoResponse: AccountAssetInfoResponse, private val loadLimitedEpisodes: Boolean) : SingleObserver<EpisodesResponse> {

    override fun onSubscribe(d: Disposable) {
        presenter.addDisposable(d)
    }

    override fun onSuccess(episodesResponse: EpisodesResponse) {
        if (onResponse != null) {
            onResponse.invoke(episodesResponse)

        } else {

            // -1 means no cast episode id is saved. Otherwise the account info is updated with
            // that episode before the current episode is chosen below.
            if (SharedPreferencesUtils.getCastEpisodeId() != -1) {
                accountAssetInfoResponse.updateEpisode(episodesResponse.getEpisode(SharedPreferencesUtils.getCastEpisodeId()))
            }

            val currentEpisode = episodesResponse.getEpisodeByIdOrFirst(accountAssetInfoResponse.recentEpisodeEpisodeId)

            presenter.setEpisodesResponse(episodesResponse, currentEpisode, EpisodesLoadedAction(presenter, episodesResponse, currentEpisode, loadLimitedEpisodes))
        }
    }

    override fun onError(e: Throwable) {
        if (onResponse != null) {
            onResponse.invoke(null)
        } else {
            // An error the presenter treats as an expired session returns here without touching
            // the view.
            if (presenter.isSessionExpired(e)) return
            presenter.view?.apply {
                displayLoading(false)
                onError(uk.brinerix.template.models.dto.Error(e.localizedMessage))
            }
        }
    }
}
