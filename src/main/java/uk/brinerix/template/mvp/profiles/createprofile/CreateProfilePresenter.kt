package uk.brinerix.template.mvp.profiles.createprofile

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
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository

/**
 * Creates a profile of the account (with an avatar or a picture of the user's own, and, where
 * profiles sign in, an email and password), or changes a profile's picture.
 */
class CreateProfilePresenter(private var view: CreateProfileView?, private val repository: CrmRepository) : BasePresenter(true) {

    fun loadAvatars() {
        view?.displayAvatarLoading(true)
        repository.getAvatars("android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<AvatarsResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: AvatarsResponse) {
                    view?.displayAvatarLoading(false)
                    val avatars = response.data?.filterNotNull()
                    if (avatars.isNullOrEmpty()) view?.onErrorLoadingAvatars() else view?.onAvatars(avatars)
                }

                override fun onError(e: Throwable) {
                    view?.displayAvatarLoading(false)
                    view?.onErrorLoadingAvatars()
                }
            })
    }

    /**
     * A profile with a picture, or with the avatar given as the form's "avatar" field; with
     * neither, the server's default avatar. Email and password go where profiles sign in.
     */
    fun createProfile(name: RequestBody, email: RequestBody?, password: RequestBody?, image: MultipartBody.Part?) {
        val request = repository.createProfileWithUploadedImage(authToken, appLanguage, accountToken ?: "", "android", name,
            email, password, image ?: MultipartBody.Part.createFormData("avatar", ""))
        save(request)
    }

    /**
     * A profile with the avatar of that name.
     */
    fun createProfile(name: RequestBody, email: RequestBody?, avatarName: RequestBody?) {
        save(repository.createProfileWithAvatar(authToken, appLanguage, accountToken ?: "", "android",
            name, email ?: emptyText(), avatarName ?: emptyText()))
    }

    /**
     * The profile's picture becomes the image sent.
     */
    fun updateProfile(profileId: Int, name: RequestBody?, email: RequestBody?, image: MultipartBody.Part) {
        save(repository.updateProfileImage(authToken, appLanguage, accountToken ?: "", "android", profileId,
            name ?: emptyText(), email ?: emptyText(), image))
    }

    /**
     * The profile's picture becomes the avatar of that name.
     */
    fun updateProfile(profileId: Int, name: RequestBody?, email: RequestBody?, avatarName: RequestBody?) {
        save(repository.updateProfileImage(authToken, appLanguage, accountToken ?: "", "android", profileId,
            name ?: emptyText(), email ?: emptyText(), avatarName ?: emptyText()))
    }

    private fun emptyText(): RequestBody = "".toRequestBody("text/plain".toMediaType())

    private fun save(request: Completable) {
        view?.displayLoading(true)
        request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    view?.displayLoading(false)
                    view?.onProfileCreated()
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    override fun detach() {
        super.detach()
        view = null
    }
}
