/*
 * Holds username and password credentials, plus a target url and grant type, for a CrmRepository
 * login. The request runs on the IO scheduler and its result is delivered to the observer on the
 * main thread. Refresh does not use the stored fields: it uses the auth and account tokens held by
 * the BasePresenter singleton. Parcelling carries five fields, and device type and id are set
 * again on the receiving side.
 */
package uk.brinerix.template.utils.login

import android.os.Parcel
import android.os.Parcelable
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.models.dto.RefreshTokenResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.utils.AppUtils

class UsernamePasswordLoginProviderImpl : LoginProvider {

    private var url: String? = null
    private var grantType: String? = null
    private var username: String? = null
    private var password: String? = null
    private var appLanguage: String? = null
    private var deviceType: String? = null
    private var deviceId: String? = null

    override val providerType: ProviderType get() = ProviderType.USER_PASSWORD

    /**
     * Private so that instances come from getInstance or CREATOR. The device id is taken from
     * AppUtils when the object is built.
     */
    private constructor(url: String?,
                        grantType: String?,
                        username: String?,
                        password: String?,
                        appLanguage: String?) {
        this.url = url
        this.appLanguage = appLanguage
        this.deviceType = "android"
        this.deviceId = AppUtils.getDeviceId()
        this.grantType = grantType
        this.username = username
        this.password = password
    }

    override fun performLogin(repository: CrmRepository, observer: SingleObserver<LoginSuccessResponse>) {
        // Each null field becomes an empty string. If the repository returns null, the safe calls
        // skip subscription and the observer never hears back.
        repository.login(url.orEmpty(), appLanguage.orEmpty(), deviceType.orEmpty(), deviceId.orEmpty(), grantType.orEmpty(), username.orEmpty(), password.orEmpty())
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(observer)
    }

    override fun refreshToken(repository: CrmRepository, observer: SingleObserver<RefreshTokenResponse>) {
        // The tokens are read from BasePresenter when refresh is called, so they reflect whatever
        // that singleton holds at that moment. The device type is passed as the literal "android"
        // rather than the stored field.
        repository.refreshToken(BasePresenter.getInstance().authToken,
                BasePresenter.getInstance().accountToken,
                "android")
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(observer)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Order is url, grantType, username, password, appLanguage. The Parcel constructor must read
     * in exactly this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(grantType)
        dest.writeString(username)
        dest.writeString(password)
        dest.writeString(appLanguage)
    }

    /**
     * Mirrors writeToParcel's order. The device fields are not in the parcel, so deviceId comes
     * from the device that unparcels the object.
     */
    private constructor(`in`: Parcel) {
        url = `in`.readString()
        grantType = `in`.readString()
        username = `in`.readString()
        password = `in`.readString()
        appLanguage = `in`.readString()
        deviceType = "android"
        deviceId = AppUtils.getDeviceId()
    }

    companion object {

        @JvmStatic
        fun getInstance(url: String?,
                        grantType: String?,
                        username: String?,
                        password: String?,
                        appLanguage: String?): UsernamePasswordLoginProviderImpl {
            return UsernamePasswordLoginProviderImpl(url, grantType, username, password, appLanguage)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<UsernamePasswordLoginProviderImpl> = object : Parcelable.Creator<UsernamePasswordLoginProviderImpl> {

            override fun createFromParcel(`in`: Parcel): UsernamePasswordLoginProviderImpl {
                return UsernamePasswordLoginProviderImpl(`in`)
            }

            override fun newArray(size: Int): Array<UsernamePasswordLoginProviderImpl?> {
                return arrayOfNulls(size)
            }
        }
    }
}
