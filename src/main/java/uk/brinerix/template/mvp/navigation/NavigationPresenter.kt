/*
 * Fetches a single menu option for NavigationView from CmsRepository. The request runs on the io
 * scheduler and delivers its result on the Android main thread. Loading is switched on before the
 * request and off on success or on an error that is not a session expiry. The fetched option goes
 * through insertLocalOptions and then to displayOption.
 */
package uk.brinerix.template.mvp.navigation

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.MenuOptionResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository
import uk.brinerix.template.repositories.CrmRepository

class NavigationPresenter(var view: NavigationView?, private val repository: CmsRepository, crmRepository: CrmRepository) :
        BasePresenter(true) {

    /**
     * Fetch menu option
     *
     * @param menuId id of the menu item
     * @param optionId id of the option
     *
     */
    fun loadMenuOption(menuId: Int = 0, optionId: Int) {
        view?.displayLoading(true)
        // Sends the app language, the fixed "android" platform, the device layout and both ids.
        // menuId defaults to 0.
        repository.fetchMenuOption(appLanguage, "android", ApiUtils.getDeviceLayout(), menuId, optionId)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : SingleObserver<MenuOptionResponse> {
                    // The subscription is registered through addDisposable as soon as it starts.
                    override fun onSubscribe(d: Disposable) { addDisposable(d) }

                    override fun onSuccess(result: MenuOptionResponse) {
                        view?.displayLoading(false)

                        view?.apply {
                            val option = result.data?.menuOption
                            // Runs before displayOption and receives the option even when the
                            // response carries none.
                            insertLocalOptions(option)
                            displayOption(option)
                        }
                    }

                    /**
                     * Error response
                     */
                    override fun onError(e: Throwable) {
                        // When the error counts as a session expiry, the method returns here, so
                        // the loading indicator stays on and no error reaches the view.
                        if (isSessionExpired(e)) return

                        view?.displayLoading(false)
                        // Wraps the throwable's localized message, which may be null.
                        view?.onError(Error(e.localizedMessage))
                    }
                })
    }
}
