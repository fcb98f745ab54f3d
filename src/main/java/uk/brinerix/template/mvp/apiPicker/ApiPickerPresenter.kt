/*
 * Loads the available APIs from a CmsRepository and reports the outcome to an ApiPickerView.
 * getApisData shows loading, fetches on the io scheduler, delivers on the main thread and
 * registers the subscription through addDisposable. On success it hides loading, then calls
 * displayNoApis or displayApisResults. Errors pass through ApiUtils before reaching the view.
 */
package uk.brinerix.template.mvp.apiPicker

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.ApisResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository

class ApiPickerPresenter(private var view: ApiPickerView?, private val repository: CmsRepository) : BasePresenter(true) {

    override fun detach() {
        super.detach()
        view?.displayLoading(false)
        // Once the view is null, any later callbacks reach nothing.
        view = null
    }

    /**
     * Fetch the list of available APIs from the CMS
     */
    fun getApisData() {
        view?.displayLoading(true)

        repository.fetchApis()?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : SingleObserver<ApisResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(apisResponse: ApisResponse) {
                    view?.displayLoading(false)
                    // For example, data that is null or an empty list goes to displayNoApis.
                    if (apisResponse.data.isNullOrEmpty()) {
                        // No data available
                        view?.displayNoApis()
                    } else {
                        view?.displayApisResults(apisResponse)
                    }
                }

                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }
}
