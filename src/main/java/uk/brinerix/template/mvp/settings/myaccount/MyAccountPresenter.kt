/*
 * Builds the My Account settings menu and checks whether any subscriptions can be bought, and
 * reports the results to a MyAccountView. loadMyAccountSettings first fetches the user's profiles
 * on an I/O thread. Then, on the main thread, it runs a local builder that chooses menu items from
 * the app settings, the session provider type and master-profile status. Items are added in a
 * fixed order that always ends with sign-out. Each Rx subscription is passed to addDisposable, and
 * detach clears the view so that later callbacks do nothing.
 */
package uk.brinerix.template.mvp.settings.myaccount

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.AppSettingsResponse
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.repositories.CrmRepository
import uk.brinerix.template.utils.login.LoginProvider
import uk.brinerix.template.videoFeatures.AppVideoFeaturesView

/**
 * The view is nullable and mutable so that detach can drop it; every callback reaches it through a
 * safe call.
 */
class MyAccountPresenter(private var view: MyAccountView?, private val repository: CrmRepository) :
    BasePresenter(true) {

    /**
     * Shows loading, then requests the profiles and builds the menu once that request succeeds or
     * fails, so a failed request still shows a menu.
     */
    fun loadMyAccountSettings() {
        view?.displayLoading(true)
        // Filled only in onSuccess; it stays empty on error, which hides the switch-profile item.
        val profileList = ArrayList<ProfilesResponse.Profile>()

        // A local function that captures profileList, so it sees the loaded profiles only when a
        // callback calls it after the request completes.
        val displaySettings = fun() {
            val menuSettings = ArrayList<SettingsItem>()
            val app = App.instance.applicationContext

            val appSettings: AppSettingsResponse.Data? = settingsRepository.getSettings()
            val providerType = getUserSessionProviderType()

            val supportParentalControl = appSettings?.userConfigurations?.supportsParentalControl()
            val supportSubscriptions = supportsSubscriptions()
            val supportMultipleProfiles =
                appSettings?.userConfigurations?.supportsMultipleProfiles()
            // With multiple profiles, the selected profile decides master status; otherwise the
            // account decides it. A missing profile or account counts as non-master.
            val isMasterProfile = if (supportMultipleProfiles == true) {
                selectedProfile?.isMaster ?: false
            } else {
                account?.isMaster ?: false
            }

            val isDeviceManagementActive =
                appSettings?.userConfigurations?.profileFeatures?.isDeviceManagementActive
            val isManageAccountActive =
                appSettings?.userConfigurations?.profileFeatures?.isManageAccountActive
            val supportsProfileWithLogin =
                appSettings?.userConfigurations?.supportsProfilesWithLogin()
            val isChangePasswordActive =
                appSettings?.userConfigurations?.profileFeatures?.isChangePasswordActive
            val supportsTransactionHistory =
                appSettings?.featureFlags?.supportsTransactionHistory
            // switch profile
            if (supportMultipleProfiles == true && canSwitchProfiles() && profileList.isNotEmpty() && profileList.size > 1) {
                // Switching profiles needs more than one profile loaded plus Beacon or OpenID
                // Connect auth; a single profile never shows this item.
                if (LoginProvider.ProviderType.isBeaconOrOpenIDConnectAuth(providerType)) {
                    menuSettings.add(
                        SettingsItem(
                            loadString(app.getString(R.string.switch_profile_key)),
                            "STATIC_TYPE_SWITCH_PROFILE",
                            app.getString(R.string.appium_my_account_primary_switch_profile)
                        )
                    )
                }
            }
            // profile
            if (supportMultipleProfiles == true && isMasterProfile) {
                if (LoginProvider.ProviderType.isBeaconOrOpenIDConnectAuth(providerType)) {
                    menuSettings.add(
                        SettingsItem(
                            loadString(
                                App.instance
                                    .applicationContext.getString(R.string.my_account_manager_profiles_key)
                            ),
                            "STATIC_TYPE_MY_PROFILE",
                            app.getString(R.string.appium_my_account_primary_manage_profiles)
                        )
                    )
                }
            }

            // change info
            val showChangeInfoForAnonymous =
                (isManageAccountActive == true && LoginProvider.ProviderType.isBeaconAuth(providerType))
            // Example: manage-account is off but multiple profiles are on, under OpenID Connect,
            // so this flag is true and change-info is shown even though the Beacon-only flag is
            // false.
            val showChangeInfoForNonAnonymous =
                ((isManageAccountActive == true) || (supportMultipleProfiles == true))
                        && LoginProvider.ProviderType.isBeaconOrOpenIDConnectAuth(providerType)

            if (showChangeInfoForAnonymous || showChangeInfoForNonAnonymous) {
                menuSettings.add(
                    SettingsItem(
                        loadString(app.getString(R.string.my_account_change_info)),
                        "STATIC_TYPE_CHANGE_INFO",
                        app.getString(R.string.appium_my_account_primary_change_info)
                    )
                )
            }

            // change password
            if (isMasterProfile && isManageAccountActive == true) {
                // Beyond being master, password change needs a selected profile that is itself
                // master or allows login. It also needs Beacon auth with change-password enabled.
                if (selectedProfile != null &&
                    (selectedProfile?.isMaster == true || supportsProfileWithLogin == true)
                ) {
                    if (LoginProvider.ProviderType.isBeaconAuth(providerType) && isChangePasswordActive == true) {
                        menuSettings.add(
                            SettingsItem(
                                loadString(app.getString(R.string.change_password_key)),
                                "STATIC_TYPE_CHANGE_PASSWORD",
                                app.getString(R.string.appium_my_account_primary_change_password)
                            )
                        )
                    }
                }
            }

            // parental control
            if (isMasterProfile && supportParentalControl == true) {
                // Unlike devices or change-password, parental control has no provider-type check,
                // only master status and the settings flag.
                menuSettings.add(
                    SettingsItem(
                        loadString(
                            App.instance
                                .applicationContext.getString(R.string.my_account_parental_controls)
                        ),
                        "STATIC_TYPE_PARENTAL_CONTROL",
                        app.getString(R.string.appium_my_account_primary_parental_controls)
                    )
                )
            }
            // devices
            if (isMasterProfile && (isDeviceManagementActive == true)) {
                // Device management is offered only to Beacon sessions, not to OpenID Connect
                // sessions.
                if (LoginProvider.ProviderType.isBeaconAuth(providerType)) {
                    menuSettings.add(
                        SettingsItem(
                            loadString(
                                App.instance
                                    .applicationContext.getString(R.string.devices_key)
                            ),
                            "STATIC_TYPE_DEVICES_LIST",
                            app.getString(R.string.appium_my_account_primary_devices)
                        )
                    )
                }
            }
            // subscriptions
            if (isMasterProfile && supportSubscriptions) {
                // supportsSubscriptions() returns a plain Boolean, so it needs no null comparison,
                // unlike the settings flags.
                menuSettings.add(
                    SettingsItem(
                        loadString(
                            App.instance
                                .applicationContext.getString(R.string.manage_subscription_key)
                        ),
                        "STATIC_TYPE_MANAGE_SUBSCRIPTIONS",
                        app.getString(R.string.appium_my_account_primary_manage_subscriptions)
                    )
                )
            }
            // transactions history
            if (isMasterProfile && supportsTransactionHistory == true) {
                menuSettings.add(
                    SettingsItem(
                        loadString(
                            App.instance
                                .applicationContext.getString(R.string.transaction_item_title_key)
                        ),
                        "STATIC_TYPE_TRANSACTIONS",
                        app.getString(R.string.appium_my_account_primary_transactions_history)
                    )
                )
            }

            // logout
            menuSettings.add(
                SettingsItem(
                    loadString(App.instance.applicationContext.getString(R.string.sign_out_key)),
                    "STATIC_TYPE_LOGIN_LOGOUT",
                    app.getString(R.string.appium_my_account_primary_sign_out)
                )
            )
            if (menuSettings.isEmpty()) {
                view?.displayNoSettings()
            } else {
                view?.displayMyAccountSettings(menuSettings)
            }
        }

        // A null master-account token is sent as an empty string, and the platform argument is
        // fixed to "android".
        repository.getProfiles(
            authToken,
            appLanguage,
            getMasterAccountToken() ?: "",
            "android"
        )
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : SingleObserver<ProfilesResponse> {
                // Registering the disposable lets the base presenter cancel the request when the
                // presenter is torn down.
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                // Loading is hidden before the menu is built, and the profiles are added before
                // displaySettings reads them.
                override fun onSuccess(profilesResponse: ProfilesResponse) {
                    view?.displayLoading(false)
                    profileList.addAll(profilesResponse.profiles)
                    displaySettings()
                }

                // The error is swallowed here. The menu is still built, just without the profile
                // list.
                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    displaySettings()
                }
            })
    }

    /**
     * Asks the view to show loading and reports, on the main thread, whether at least one
     * subscription is available.
     */
    fun getAvailableSubscriptions() {
        view?.displayLoading(true)
        repository.getAvailableSubscriptions(
            authToken, appLanguage, "android"
        )?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleObserver<AvailableSubscriptionsResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(response: AvailableSubscriptionsResponse) {
                    view?.displayLoading(false)
                    // True only for a non-null, non-empty list. For example, an empty data list
                    // gives false, and a null data list also gives false.
                    view?.hasSubscriptionAvailable(
                        response.data != null && response.data!!.size > 0
                    )
                }

                override fun onError(e: Throwable) {
                    view?.displayLoading(false)
                    // On an expired session the method returns early and never reports false,
                    // leaving handling to isSessionExpired.
                    if (isSessionExpired(e)) return
                    view?.hasSubscriptionAvailable(false)
                }
            })
    }

    /**
     * The block passed to the base logout calls view.onLogout when the base logout finishes.
     */
    override fun logout(videoFeaturesView: AppVideoFeaturesView?, onFinish: Runnable?) {
        view?.displayLoading(true)
        super.logout(videoFeaturesView) {
            view?.onLogout()
        }
    }

    /**
     * The base detach runs first, then loading is hidden while the view is still attached. Nulling
     * the view afterwards turns any later callback into a no-op.
     */
    override fun detach() {
        super.detach()
        view?.displayLoading(false)
        view = null
    }
}
