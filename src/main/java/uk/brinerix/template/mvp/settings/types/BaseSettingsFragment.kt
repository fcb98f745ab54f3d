/*
 * Hosts the shared behaviour of settings screens. It reads the menu option id and the
 * accessibility ids from the fragment arguments, forwards presenter events to the host activity,
 * and opens the activity named by a tapped settings item. Subclasses must assign presenter,
 * activityCallbacks and binding, which all start null. Every call on them goes through a safe
 * call, so unset ones are silently skipped. Each resume reruns loadSettings, and destroy detaches
 * the presenter.
 */
package uk.brinerix.template.mvp.settings.types

import android.content.Intent
import androidx.databinding.ViewDataBinding
import org.parceler.Parcels
import uk.brinerix.template.MainActivity
import uk.brinerix.template.adapters.SettingsAdapter
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.models.appiumAccessibilityIDs.SettingsAccessibilityIDs
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.mvp.base.BaseOptionsFragment
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.settings.SettingsPresenter
import uk.brinerix.template.mvp.settings.SettingsView
import uk.brinerix.template.mvp.settings.language.LanguageListActivity
import uk.brinerix.template.mvp.settings.staticpages.StaticActivity

/**
 * T is the subclass's generated binding type; this class only stores the binding and never
 * inflates it.
 */
abstract class BaseSettingsFragment<T : ViewDataBinding> :
    BaseOptionsFragment(), SettingsView, SettingsAdapter.OnSettingsItemClickListener {

    protected var presenter: SettingsPresenter? = null
    protected var activityCallbacks: ActivityCallbacks? = null
    protected var binding: T? = null

    /**
     * Taken from the shared BasePresenter instance when the fragment is constructed, then
     * overwritten from the presenter on every pause.
     */
    private var accountToken = BasePresenter.getInstance().accountToken
    protected var accessibilityIDs = SettingsAccessibilityIDs()

    override fun onStart() {
        super.onStart()
        // Re-resolves the option on each start. If the presenter is still null here, menuOptions
        // becomes null.
        if (arguments != null && arguments!!.containsKey(ARG_MENU_OPTION)) {
            menuOptions = presenter?.getOption(arguments!!.getInt(ARG_MENU_OPTION))
        }
        if (arguments != null && arguments!!.containsKey(ARG_ACCESSIBILITY_IDS)) {
            this.accessibilityIDs = Parcels.unwrap(arguments!!.getParcelable(ARG_ACCESSIBILITY_IDS))
        }
    }

    override fun onResume() {
        super.onResume()
        loadSettings()
    }

    override fun onPause() {
        super.onPause()
        accountToken = presenter?.accountToken
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
    }

    override fun onLogout() {
        activityCallbacks?.handleLogout()
    }

    override fun displayNoSettings() {
    }

    abstract override fun displaySettings(settings: List<SettingsItem>?)

    override fun displayTermsAndCondition(termsAndConditions: SettingsItem?) {
    }

    override fun onError(error: Error?) {
    }

    override fun displayLoading(isLoading: Boolean) {
        activityCallbacks?.setIsLoading(isLoading)
    }

    /**
     * Items without an activity class do nothing when tapped.
     */
    override fun onSettingsItemClicked(settingsItem: SettingsItem) {
        if (settingsItem.activity != null) {
            val intent = Intent(activity, settingsItem.activity)
            // Only StaticActivity receives the tapped item, wrapped with Parceler under the
            // "ARG_STATIC" key.
            if (settingsItem.activity == StaticActivity::class.java) {
                intent.putExtra(
                    "ARG_STATIC",
                    Parcels.wrap(settingsItem)
                )
            }
            // The language list is started through its own helper, so the intent built above is
            // not used on this path.
            if (settingsItem.activity == LanguageListActivity::class.java) {
                LanguageListActivity.startActivity(activity, MainActivity::class.java)
            } else {
                startActivity(intent)
            }
        }
    }

    fun loadSettings() {
        // With no menu option, -1 is passed as the selected menu id.
        activityCallbacks?.selectMenu(menuOptions?.id ?: -1)

        // The title is shown only when the option's screen layout has showScreenTitle equal to 1;
        // a missing screen or layout hides it.
        val showTitle = (menuOptions?.screen != null && menuOptions?.screen!!.layout?.showScreenTitle == 1)

        activityCallbacks?.setToolbarTitle( menuOptions?.name, presenter?.appSettings?.logoImage?.url, presenter?.showLogoNavigation() ?: false, showTitle, accessibilityIDs.pageTitle )

        presenter?.fetchTermsAndConditionsData(accessibilityIDs)
    }

    companion object {
        const val ARG_MENU_OPTION = "ARG_MENU_OPTION"
        const val ARG_ACCESSIBILITY_IDS = "ARG_ACCESSIBILITY_IDS"
    }
}
