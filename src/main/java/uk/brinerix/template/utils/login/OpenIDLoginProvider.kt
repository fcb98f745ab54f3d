/*
 * Logs in with an OpenID Connect token through the repository's social login. On refresh it
 * obtains a new token from OAuthEmptyActivity and logs in again with it. token is mutable, so a
 * refresh replaces it in this object, and any later login or parcelling uses the new value.
 * Parcelling writes token, provider and language in that order and reads them back the same way,
 * turning nulls into empty strings.
 */
package uk.brinerix.template.utils.login

import android.os.Parcel
import android.os.Parcelable

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.models.dto.RefreshTokenResponse
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.repositories.CrmRepository

class OpenIDLoginProvider(var token: String,
                          var provider: String,
                          var language: String) : LoginProvider() {

    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override val providerType: ProviderType
        get() = ProviderType.OAUTH

    override fun performLogin(repository: CrmRepository, observer: SingleObserver<LoginSuccessResponse>) {
        val singleObservable = repository.socialLogin(language, token, provider)
        // The work runs on the io scheduler and results reach the observer on the main thread. If
        // the repository returns null, the observer is never called.
        singleObservable?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    override fun refreshToken(repository: CrmRepository, observer: SingleObserver<RefreshTokenResponse>) {
        // Passes two callbacks: the first receives the new token, with null becoming an empty
        // string, and runs the social login again. The second reports a failed refresh as an error
        // on the observer.
        OAuthEmptyActivity.refreshAuthToken(
                { newToken ->
                    // Log in again with the refreshed token and report the new session as the refresh result
                    token = newToken ?: ""
                    val onLoginSuccess = OpenIDLoginProviderRefreshTokenSuccessHandler(observer)
                    // Login errors go straight to the observer. A success goes through the
                    // handler, which turns it into a RefreshTokenResponse or an error.
                    repository.socialLogin(language, token, provider)
                            ?.subscribeOn(Schedulers.io())
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribe({ response -> onLoginSuccess(response) }, { error -> observer.onError(error) })
                },
                { observer.onError(Throwable("Error while refreshing token")) })
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * When dest is null, nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(token)
        dest?.writeString(provider)
        dest?.writeString(language)
    }

    companion object CREATOR : Parcelable.Creator<OpenIDLoginProvider> {
        override fun createFromParcel(parcel: Parcel): OpenIDLoginProvider {
            return OpenIDLoginProvider(parcel)
        }

        override fun newArray(size: Int): Array<OpenIDLoginProvider?> {
            return arrayOfNulls(size)
        }
    }
}
