/*
 * Lists the account's profiles and switches the app to one of them. loadProfiles reads the
 * profiles with the master account token and shows them. updateSelectedProfile reads the chosen
 * profile's account, and only when that read succeeds does it store the profile and its account
 * data. Each request runs on the io scheduler and answers on the main thread, with its
 * subscription handed to addDisposable. detach clears the view, so answers that arrive later reach
 * no screen.
 */
package uk.brinerix.template.mvp.profiles.selectprofile

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository

/**
 * The account's profiles, and the choice of the one in use: choosing one reads its account
 * (language, parental controls, subscriptions) and keeps it.
 */
class SelectProfilePresenter(private var view: SelectProfileView?, private val repository: CrmRepository) : BasePresenter(true) {

    /**
     * How many profiles the account can hold, as the app's settings give it; -1 without settings.
     */
    val maxProfiles: Int
        get() = userConfigurationsProfileFeatures?.maxProfiles ?: -1

    fun loadProfiles() {
        view?.displayLoading(true)
        // With no master account token an empty string is sent, so the request is still made.
        repository.getProfiles(authToken, appLanguage, getMasterAccountToken() ?: "", "android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<ProfilesResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: ProfilesResponse) {
                    view?.displayLoading(false)
                    // A null list becomes an empty one and null entries are dropped, so the view
                    // always gets a list of real profiles.
                    view?.displayProfiles(response.profiles?.filterNotNull() ?: emptyList())
                }

                override fun onError(e: Throwable) {
                    // For an expired session the handler returns at once and leaves the loading
                    // indicator as it is.
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    fun updateSelectedProfile(profile: ProfilesResponse.Profile) {
        // Read before anything is stored, so the success handler can compare it with appLanguage
        // after the new profile and account data are in place.
        val previousLanguage = appLanguage
        view?.displayLoadingAccountInfo(true)
        val request = repository.getAccountInfo(authToken, profile.token, "android")
        // getAccountInfo can give no request at all; the view then gets the error straight away
        // and nothing is sent.
        if (request == null) {
            view?.displayLoadingAccountInfo(false)
            view?.onAccountInfoError()
            return
        }
        request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<AccountInfoResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: AccountInfoResponse) {
                    // The profile is kept only here, so a failed read leaves the earlier selection
                    // in use.
                    setSelectedProfile(profile)
                    response.data?.let { userRepository.userInfo = it }
                    view?.displayLoadingAccountInfo(false)
                    // True when appLanguage after the switch is not the one read before it, e.g.
                    // one language before and another after; the same language gives false.
                    view?.onAccountInfoSuccessful(appLanguage != previousLanguage)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoadingAccountInfo(false)
                    view?.onAccountInfoError()
                }
            })
    }

    fun logout() {
        // The Runnable handed to the base logout calls onLogout on the view, if one is still
        // attached when it runs.
        logout(null, Runnable { view?.onLogout() })
    }

    override fun detach() {
        super.detach()
        view = null
    }
}
