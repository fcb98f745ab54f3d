/*
 * Logs in through the CRM repository with a Facebook token and the app language, and sends the
 * device id and a fixed device type with them. The object can be written to and restored from an
 * Android Parcel. performLogin builds the repository Single, runs it on the io scheduler and
 * delivers the result to the observer on the main thread. refreshToken reports an error at once
 * instead. Instances come from getInstance or from CREATOR, which reads back the four strings that
 * writeToParcel writes, in the same order.
 */
package uk.brinerix.template.utils.login

import android.os.Parcel
import android.os.Parcelable

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.models.dto.RefreshTokenResponse
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.utils.AppUtils

class FacebookLoginProviderImpl private constructor
(private val token: String?, private val appLanguage: String?) : LoginProvider() {
    // Read from AppUtils each time an object is built, including when one is restored from a
    // parcel, so a restored object never uses the parcelled device id.
    private val deviceId: String? = AppUtils.getDeviceId()
    private val deviceType: String = "android"

    override val providerType: ProviderType
        get() = ProviderType.FACEBOOK

    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    ) {
        // Skip the deviceType and deviceId that writeToParcel writes after them.
        parcel.readString()
        parcel.readString()
    }

    override fun performLogin(repository: CrmRepository, observer: SingleObserver<LoginSuccessResponse>) {
        // A null token, language or device id is sent as an empty string rather than null.
        val singleObservable = repository.loginWithFacebook(appLanguage.orEmpty(), deviceType, deviceId.orEmpty(), token.orEmpty())
        // If the repository returns null, nothing subscribes and this method never calls the
        // observer.
        singleObservable?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(observer)
    }

    override fun refreshToken(repository: CrmRepository, observer: SingleObserver<RefreshTokenResponse>) {
        // Token refresh is not supported for Facebook logins
        observer.onError(Throwable("TODO"))
    }

    override fun describeContents(): Int {
        return 0
    }

    // Writes four strings in the order token, language, device type, device id. The parcel
    // constructor reads them back in that order and keeps only the first two.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(token)
        parcel.writeString(appLanguage)
        parcel.writeString(deviceType)
        parcel.writeString(deviceId)
    }

    fun testReviewChanges() {}

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FacebookLoginProviderImpl> =
                object : Parcelable.Creator<FacebookLoginProviderImpl> {
            override fun createFromParcel(parcel: Parcel): FacebookLoginProviderImpl? {
                return FacebookLoginProviderImpl(parcel)
            }

            override fun newArray(size: Int): Array<FacebookLoginProviderImpl?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun getInstance(socialToken: String, appLanguage: String): FacebookLoginProviderImpl {
            return FacebookLoginProviderImpl(socialToken, appLanguage)
        }
    }
}
