/*
 * Holds Twitter login credentials and sends them to CrmRepository. The login request runs on the
 * IO scheduler and delivers its result to the observer on the Android main thread. Token refresh
 * is not supported. The object is Parcelable: token, secret and language travel in the parcel,
 * while device type and device id are set again on the receiving side.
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

class TwitterLoginProviderImpl : LoginProvider {

    private var token: String? = null
    private var tokenSecret: String? = null
    private var appLanguage: String? = null
    private var deviceType: String? = null
    private var deviceId: String? = null

    override val providerType: ProviderType get() = ProviderType.TWITTER

    /**
     * Reached only through getInstance. Device type is fixed and the device id is read from
     * AppUtils at construction.
     */
    private constructor(token: String?, tokenSecret: String?, appLanguage: String?) {
        this.token = token
        this.tokenSecret = tokenSecret
        this.appLanguage = appLanguage
        this.deviceType = "android"
        this.deviceId = AppUtils.getDeviceId()
    }

    override fun performLogin(repository: CrmRepository, observer: SingleObserver<LoginSuccessResponse>) {
        // Null fields are sent as empty strings. If the repository returns null, the safe calls
        // skip subscription and the observer is never notified.
        repository.loginWithTwitter(appLanguage.orEmpty(), deviceType.orEmpty(), deviceId.orEmpty(), token.orEmpty(), tokenSecret.orEmpty())
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(observer)
    }

    override fun refreshToken(repository: CrmRepository, observer: SingleObserver<RefreshTokenResponse>) {
        // Reports an error to the observer at once, on the caller's thread, without using the
        // repository.
        observer.onError(Throwable("TODO"))
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order (token, secret, language) must match the read order in the Parcel
     * constructor, or fields would be swapped.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(token)
        dest.writeString(tokenSecret)
        dest.writeString(appLanguage)
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them and rebuilds the device fields
     * locally.
     */
    private constructor(`in`: Parcel) {
        token = `in`.readString()
        tokenSecret = `in`.readString()
        appLanguage = `in`.readString()
        deviceType = "android"
        deviceId = AppUtils.getDeviceId()
    }

    companion object {

        @JvmStatic
        fun getInstance(token: String?, tokenSecret: String?, appLanguage: String?): TwitterLoginProviderImpl {
            return TwitterLoginProviderImpl(token, tokenSecret, appLanguage)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<TwitterLoginProviderImpl> = object : Parcelable.Creator<TwitterLoginProviderImpl> {
            override fun createFromParcel(`in`: Parcel): TwitterLoginProviderImpl {
                return TwitterLoginProviderImpl(`in`)
            }

            override fun newArray(size: Int): Array<TwitterLoginProviderImpl?> {
                return arrayOfNulls(size)
            }
        }
    }
}
