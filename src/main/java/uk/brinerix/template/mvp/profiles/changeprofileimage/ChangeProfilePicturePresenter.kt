/*
 * Loads the app's avatars for the view and saves a profile's new picture, given either as an
 * avatar name or as an uploaded image. A save is an update request; when it completes, the
 * account's profiles are read again, and the view receives the one with the edited id. If that
 * profile is the selected one, the stored selection is replaced as well. Every subscription runs
 * on the io scheduler, reports on the main thread and is handed to addDisposable. After detach the
 * view is null, so callbacks that arrive late change nothing.
 */
package uk.brinerix.template.mvp.profiles.changeprofileimage

import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.AvatarsResponse
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository

/**
 * A profile's picture: one of the app's avatars, or a picture of the user's own. The view gets
 * the profile as saved, read back from the account's profiles.
 */
class ChangeProfilePicturePresenter(private var view: ChangeProfilePictureView?, private val repository: CrmRepository) : BasePresenter(true) {

    fun loadAvatars() {
        view?.displayIsLoadingAvatars(true)
        repository.getAvatars("android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<AvatarsResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: AvatarsResponse) {
                    view?.displayIsLoadingAvatars(false)
                    // A null list is reported as empty, and null avatars are removed from the
                    // list.
                    view?.onAvatars(response.data?.filterNotNull() ?: emptyList())
                }

                override fun onError(e: Throwable) {
                    view?.displayIsLoadingAvatars(false)
                    view?.onErrorLoadingAvatars()
                }
            })
    }

    /**
     * The profile's picture becomes the avatar of that name.
     */
    fun updateProfile(profileId: Int, name: RequestBody?, email: RequestBody?, avatarName: RequestBody?) {
        // A null name, email or avatar name is sent as an empty plain-text body, and a null
        // account token is sent as an empty string.
        save(profileId, repository.updateProfileImage(authToken, appLanguage, accountToken ?: "", "android", profileId,
            name ?: emptyText(), email ?: emptyText(), avatarName ?: emptyText()))
    }

    /**
     * The profile's picture becomes the image sent; without an image nothing is sent.
     */
    fun updateProfile(profileId: Int, name: RequestBody?, email: RequestBody?, image: MultipartBody.Part?) {
        // With a null image, `return` leaves the method before save runs, so no loading is shown
        // and the view gets no callback.
        save(profileId, repository.updateProfileImage(authToken, appLanguage, accountToken ?: "", "android", profileId,
            name ?: emptyText(), email ?: emptyText(), image ?: return))
    }

    private fun emptyText(): RequestBody = "".toRequestBody("text/plain".toMediaType())

    private fun save(profileId: Int, request: Completable) {
        // Loading stays on through both the update and the read-back. Only loadSavedProfile's
        // callbacks, or an error here, turn it off.
        view?.displayLoading(true)
        request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    // A successful update is not reported directly; the view hears of it once the
                    // profile has been read back.
                    loadSavedProfile(profileId)
                }

                override fun onError(e: Throwable) {
                    // When the session has expired, loading is left on and the view gets no error.
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    private fun loadSavedProfile(profileId: Int) {
        // The read-back uses the master account token, not the account token that the update used.
        repository.getProfiles(authToken, appLanguage, getMasterAccountToken() ?: "", "android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<ProfilesResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: ProfilesResponse) {
                    // This takes the first profile whose id matches. For a profileId of 7 and
                    // profiles with ids 3 and 7, it is the second one; with no match or no list,
                    // the result is null.
                    val profile = response.profiles?.firstOrNull { it?.id == profileId }
                    // The stored selection changes only when the edited profile is the selected
                    // one. Editing any other profile leaves the selection as it is.
                    if (profile != null && getSelectedProfile()?.id == profileId) setSelectedProfile(profile)
                    view?.displayLoading(false)
                    view?.onProfileEdited(profile)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    // The save has already succeeded, so a failed read-back reports a null profile
                    // rather than an error.
                    view?.onProfileEdited(null)
                }
            })
    }

    override fun detach() {
        super.detach()
        view = null
    }
}
