/*
 * Builds the edit-profile settings list from the account's user configuration and the currently
 * selected profile, and runs the delete-profile and account-info requests for the activity. Both
 * requests subscribe on the IO scheduler and deliver on the main thread, and each subscription is
 * registered with addDisposable. Results reach the view as a displayLoading call followed by a
 * success callback or onError. Session-expiry errors return before the view is touched. detach
 * nulls the view so later callbacks do nothing.
 */
package uk.brinerix.template.mvp.profiles.editprofile

import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.ProfilesResponse.Profile
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository

class EditProfilePresenter(private var view: EditProfileView?, private val repository: CrmRepository) : BasePresenter(true) {


    fun loadProfileItems(profileToEditId: Int?) {
        val itemList = ArrayList<SettingsItem>()
        val context = App.getInstance().applicationContext
        val settings = settingsRepository.settings
        // Each flag is false when the settings or the user configuration is missing.
        val supportsParentalControl = settings?.userConfigurations?.supportsParentalControl() ?: false
        val supportsProfilesWithLogin = settings?.userConfigurations?.supportsProfilesWithLogin() ?: false
        val supportsMultipleProfiles = settings?.userConfigurations?.supportsMultipleProfiles() ?: false
        // True only when multiple profiles are supported without login. For example, multiple =
        // true and withLogin = false gives true, which removes the parental-control item.
        val noLoginProfiles = (supportsMultipleProfiles && !supportsProfilesWithLogin)

        // Change info is always the first item.
        itemList.add(SettingsItem(loadString(context.getString(R.string.my_account_change_info)), "STATIC_TYPE_CHANGE_INFO",
                                  context.getString(R.string.appium_edit_profile_primary_change_info)))

        // Change password needs login-based profiles plus a selected profile that is either the
        // master or the one being edited.
        if(supportsProfilesWithLogin && selectedProfile != null && (selectedProfile?.isMaster == true || selectedProfile?.id == profileToEditId)) {
            if(!noLoginProfiles) {
                itemList.add(SettingsItem(loadString(context.getString(R.string.change_password_key)), "STATIC_TYPE_CHANGE_PASSWORD",
                                          context.getString(R.string.appium_edit_profile_primary_change_password)))
            }
        }


        // Parental controls needs support for it and no login-free profiles.
        if(supportsParentalControl && !noLoginProfiles) {
            itemList.add(SettingsItem(loadString(App.getInstance().applicationContext.getString(R.string.my_account_parental_controls)), "STATIC_TYPE_PARENTAL_CONTROL",
                                      context.getString(R.string.appium_edit_profile_primary_parental_controls)))
        }


        // Delete appears only when the master profile edits another profile. For example, a
        // selected master with id 1 editing id 3 gets delete; editing id 1 does not.
        if(selectedProfile != null && selectedProfile?.isMaster == true && selectedProfile?.id != profileToEditId) {
            itemList.add(SettingsItem(loadString(context.getString(R.string.delete_profile_key)), "STATIC_TYPE_DELETE_PROFILE",
                                      context.getString(R.string.appium_edit_profile_primary_delete_profile)))
        }

        // Items appear in this order: change info, change password, parental controls, delete.
        view?.displayProfileSettings(itemList)
    }

    /**
     * Delete profile api request
     */
    fun deleteProfile(profile: Profile?) {
        view?.displayLoading(true)
        // A missing profile id is sent as -1 and a null account token as an empty string.
        repository.deleteProfile(authToken, appLanguage, accountToken.orEmpty(), "android", profile?.id ?: -1)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onComplete() {
                    view?.displayLoading(false)
                    view?.onProfileDeleted()
                }

                override fun onError(e: Throwable) {
                    // On session expiry this returns before the loading indicator is hidden or an
                    // error is reported.
                    if (isSessionExpired(e)) {
                        return
                    }
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })

    }

    /**
     * Account info api request
     */
    fun updateAccountInfo(profile: Profile?) {
        view?.displayLoading(true)
        // The response body is not used; success only passes the given profile back to the view.
        repository.getAccountInfo(authToken, accountToken, "android")
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : SingleObserver<AccountInfoResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(accountInfoResponse: AccountInfoResponse) {
                    view?.displayLoading(false)
                    view?.onAccountInfoSuccessful(profile)
                }

                override fun onError(e: Throwable) {
                    if (isSessionExpired(e)) {
                        return
                    }
                    view?.displayLoading(false)
                    view?.onError(ApiUtils.getErrorFromThrowable(e))
                }
            })
    }


    override fun detach() {
        super.detach()
        // Cleared after the base detach, so the view's null-safe calls in pending observers become
        // no-ops.
        view = null
    }


}
