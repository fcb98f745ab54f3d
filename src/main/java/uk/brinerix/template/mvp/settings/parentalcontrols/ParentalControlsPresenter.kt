/*
 * Shows and changes a profile's parental controls. loadParentalControls reads the profile's
 * account together with the age ratings for the user's country, and stores the account when it is
 * the account token's own. changeParentalControl sends the chosen rating, or 0 when the screen's
 * switch is off, together with the PIN. checkParentalPin only checks the PIN, and resetPin asks
 * for the PIN to be recovered. Each request without a profile token uses accountToken, then an
 * empty string.
 */
package uk.brinerix.template.mvp.settings.parentalcontrols

import io.reactivex.CompletableObserver
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AgeRatingsResponse
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.models.dto.SuccessResponseWithData
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CmsRepository

/**
 * A profile's parental controls: the age rating it allows (or none), behind the parental PIN.
 * Each change needs the PIN; a forgotten PIN is sent to the profile's email.
 */
class ParentalControlsPresenter(private var view: ParentalControlsView?, private val cmsRepository: CmsRepository) : BasePresenter(true) {

    /**
     * Whether the screen has parental control switched on: off, a change turns it off (rating 0).
     */
    private var parentalControlsActive = false

    /**
     * This flag is read only by changeParentalControl. While it is false, that call always sends
     * rating 0, whatever id it is given.
     */
    fun setParentalControlsActive(active: Boolean) {
        parentalControlsActive = active
    }

    /**
     * The profile's account and the age ratings of the user's country. The account of the
     * profile in use is kept, so playback follows the new controls.
     */
    fun loadParentalControls(profile: ProfilesResponse.Profile?) {
        // With no profile, the account token is used, so the read then covers the account in use.
        val profileToken = profile?.token ?: accountToken
        // If getAccountInfo gives no request, the method returns silently: no loading indicator,
        // no request and no callback.
        val account = crmRepository.getAccountInfo(authToken, profileToken, "android") ?: return
        view?.displayLoading(true)
        // zip fails as a whole if either request fails, so the view gets ratings only together
        // with the account.
        Single.zip(account, cmsRepository.fetchAgeRatings(appLanguage, "android", getUserCountry()),
            BiFunction<AccountInfoResponse, AgeRatingsResponse, Pair<AccountInfoResponse, AgeRatingsResponse>> { a, r -> a to r })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<Pair<AccountInfoResponse, AgeRatingsResponse>> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(result: Pair<AccountInfoResponse, AgeRatingsResponse>) {
                    val accountData = result.first.data
                    // Account data is stored only when the token used equals accountToken. Another
                    // profile's account goes to the view alone.
                    if (profileToken == accountToken && accountData != null) userRepository.userInfo = accountData
                    view?.displayLoading(false)
                    // The account data can be null here; the view gets it as is, with the profile
                    // passed in.
                    view?.displayGotAgeRatings(accountData, result.second, profile)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    /**
     * Sets the profile's allowed age rating (0 for none) with the PIN; onChanged runs after the
     * view has heard of the change.
     */
    fun changeParentalControl(parentalControlId: Int, pin: String?, profile: ProfilesResponse.Profile?, onChanged: Runnable?) {
        view?.displayLoading(true)
        // For example, with the switch off and id 3, the request carries 0; with it on, it carries
        // 3. A null PIN is sent as "".
        crmRepository.changeParentalControl(authToken, appLanguage, profile?.token ?: accountToken ?: "", "android",
            if (parentalControlsActive) parentalControlId else 0, pin ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<SuccessResponseWithData> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: SuccessResponseWithData) {
                    view?.displayLoading(false)
                    view?.onPinSetSuccessfully()
                    // onChanged runs after the view has heard of the success, and never on
                    // failure.
                    onChanged?.run()
                }

                override fun onError(e: Throwable) {
                    // For an expired session the handler returns and leaves the loading indicator
                    // as it is.
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    // The failure text is the error's description, or its default wording.
                    view?.onPinSetError(ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault())
                }
            })
    }

    /**
     * Checks the PIN with nothing changed.
     */
    fun checkParentalPin(pin: String?, profileToken: String?) {
        view?.displayLoading(true)
        // The token falls back from profileToken to accountToken, then to an empty string.
        crmRepository.checkParentalPin(authToken, appLanguage, profileToken ?: accountToken ?: "", "android", pin ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    view?.displayLoading(false)
                    // A correct PIN is reported through the same callback as a saved change, so
                    // that callback alone cannot tell the two apart.
                    view?.onPinSetSuccessfully()
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    view?.onPinSetError(ApiUtils.getErrorFromThrowable(e).getDescriptionOrDefault())
                }
            })
    }

    /**
     * Sends the profile's PIN to its email.
     */
    fun resetPin(profileToken: String?) {
        view?.displayLoading(true)
        // Only the token is sent; no PIN is needed to ask for recovery.
        crmRepository.recoverParentalPin(authToken, appLanguage, profileToken ?: accountToken ?: "", "android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    view?.displayLoading(false)
                    view?.onPinReset()
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) return
                    view?.displayLoading(false)
                    // Unlike the PIN calls, a failed recovery reaches the view as a full error
                    // rather than as PIN error text.
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }

    /**
     * The view is cleared after the base detach, so later answers reach nothing.
     */
    override fun detach() {
        super.detach()
        view = null
    }
}
