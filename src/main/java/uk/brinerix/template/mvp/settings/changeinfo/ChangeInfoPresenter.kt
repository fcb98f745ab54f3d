package uk.brinerix.template.mvp.settings.changeinfo

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MultipartBody
import okhttp3.RequestBody
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository

/**
 * Saves the details of a profile: the master profile's account details, or another profile's
 * name, email and picture. The view gets the profile as saved, read back from the account's
 * profiles.
 */
class ChangeInfoPresenter(private var view: ChangeInfoView?, private val repository: CrmRepository) : BasePresenter(true) {

    /**
     * The account's name and email (first and last name and mobile number stay as they are) go
     * to the account; the country is kept for the user. Address, gender and birth date are not
     * among the fields the account takes.
     */
    fun updateProfileMaster(email: String, name: String, address: String?, country: String?, gender: String?, birthDate: String?) {
        view?.displayLoading(true)
        val account = userInfo
        repository.setAccountInfo(
            getMasterAccountToken() ?: "", authToken, "android", appLanguage, null,
            name, email, account.firstName ?: "", account.lastName ?: "", account.mobileNumber ?: ""
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<AccountInfoResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: AccountInfoResponse) {
                    response.data?.let { userRepository.userInfo = it }
                    if (!country.isNullOrEmpty()) setUserCountry(country)
                    loadSavedProfile { it.isMaster }
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    /**
     * A profile's name and email, and its picture when one is given.
     */
    fun updateProfile(profileId: Int?, name: RequestBody, email: RequestBody, image: MultipartBody.Part?) {
        val id = profileId ?: -1
        view?.displayLoading(true)
        val request = if (image == null) {
            repository.renameProfile(authToken, appLanguage, accountToken ?: "", "android", id, name, email)
        } else {
            repository.updateProfileImage(authToken, appLanguage, accountToken ?: "", "android", id, name, email, image)
        }
        request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    loadSavedProfile { it.id == id }
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    /**
     * Reads the account's profiles back and hands the saved one to the view; the selected
     * profile is kept up to date.
     */
    private fun loadSavedProfile(isSaved: (ProfilesResponse.Profile) -> Boolean) {
        repository.getProfiles(authToken, appLanguage, getMasterAccountToken() ?: "", "android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<ProfilesResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: ProfilesResponse) {
                    val profile = response.profiles?.firstOrNull { it != null && isSaved(it) }
                    if (profile != null && getSelectedProfile()?.id == profile.id) setSelectedProfile(profile)
                    view?.displayLoading(false)
                    view?.displayProfileUpdated(profile)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.displayProfileUpdated(null)
                }
            })
    }

    override fun detach() {
        super.detach()
        view = null
    }
}
