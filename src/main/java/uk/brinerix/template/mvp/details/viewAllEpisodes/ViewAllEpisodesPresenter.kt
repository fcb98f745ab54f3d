/*
 * Loads the next page of episodes for the view. The loader is shown, and the repository request
 * runs on the io scheduler with results delivered on the main thread. A success is passed to
 * onLoadMore. Each subscription is registered through addDisposable, and detach clears the view so
 * later results are dropped.
 */
package uk.brinerix.template.mvp.details.viewAllEpisodes

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.models.dto.EpisodesResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository

class ViewAllEpisodesPresenter(private var view: ViewAllEpisodesView?,
                               private val repository: CmsRepository) : BasePresenter(true) {

    fun loadMoreEpisodes(url: String) {
        view?.displayLoading(true)
        repository.fetchNextEpisodes(language = appLanguage, url = url)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<EpisodesResponse> {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onError(e: Throwable) {
                        // Expired sessions return before touching the loader; other errors only
                        // hide it and nothing is passed to the view.
                        if (isSessionExpired(e)) return
                        view?.displayLoading(false)
                    }

                    override fun onSuccess(episodesResponse: EpisodesResponse) {
                        view?.displayLoading(false)
                        view?.onLoadMore(episodesResponse)
                    }
                })
    }

    /**
     * Clearing the view after the base detach turns every later view call into a no-op.
     */
    override fun detach() {
        super.detach()
        view = null
    }

}
