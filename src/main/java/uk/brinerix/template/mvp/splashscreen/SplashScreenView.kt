/*
 * Declares the callbacks the splash screen receives as its startup checks resolve: app settings,
 * geo-blocking, forced or optional updates, login state with the menu options that go with it, and
 * the logo address.
 */
package uk.brinerix.template.mvp.splashscreen

import uk.brinerix.template.models.dto.AppSettingsResponse
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BaseView

interface SplashScreenView : BaseView {
    fun displayAppSettings(settings: AppSettingsResponse.Data?): Boolean
    fun onGeoBlocked()
    fun displayForceUpdate()
    fun onNotLoggedIn()
    fun onMissingSelectedProfile(menus: List<Options>?)
    fun onMenus(menus: List<Options>?)
    fun onAnonymousLoginError(menus: List<Options>?)
    fun onAnonymousLogin(menus: List<Options>?)
    fun displayUpdateNeeded()
    fun onAppLogo(logoUrl: String)
}
