/*
 * Shows the settings list screen. newInstance stores a menu option id and accessibility IDs in the
 * arguments. onCreateView inflates the binding and turns those arguments back into values, using
 * the presenter for the option. onResume sends toolbar state to the host activity and asks the
 * presenter for terms data. The presenter, which is given this fragment as its view, replies
 * through the SettingsView methods. Item taps start the activity class each item carries.
 */
package uk.brinerix.template.mvp.settings

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import org.parceler.Parcels
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.adapters.SettingsAdapter
import uk.brinerix.template.adapters.SettingsAdapter.OnSettingsItemClickListener
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.FragmentSettingsBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.SettingsAccessibilityIDs
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BaseOptionsFragment
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.settings.language.LanguageListActivity
import uk.brinerix.template.mvp.settings.staticpages.StaticActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils

class SettingsFragment : BaseOptionsFragment(), SettingsView, OnSettingsItemClickListener {

    companion object {
        const val ARG_ACCESSIBILITY_IDS = "ARG_ACCESSIBILITY_IDS"
        const val ARG_MENU_OPTION = "ARG_MENU_OPTION"

        /**
         * Only the option's id goes into the arguments. onCreateView rebuilds the full Options
         * through presenter.getOption.
         */
        fun newInstance(menuOption: Options, accessibilityIDs: SettingsAccessibilityIDs): SettingsFragment {
            val fragment = SettingsFragment()
            val arguments = Bundle()
            arguments.putParcelable(ARG_ACCESSIBILITY_IDS, Parcels.wrap(accessibilityIDs))
            arguments.putInt(ARG_MENU_OPTION, menuOption.id)

            fragment.arguments = arguments
            return fragment
        }
    }

    private var binding: FragmentSettingsBinding? = null
    /**
     * Read once from the shared BasePresenter when the fragment is built, then refreshed from the
     * presenter in onPause.
     */
    private var accountToken: String? = BasePresenter.getInstance().accountToken
    /**
     * Created lazily, on first use. That happens in loadViewStyles during onCreateView.
     */
    private val presenter: SettingsPresenter by lazy { SettingsPresenter(this, CrmRepositoryImpl()) }
    private var accessibilityIDs = SettingsAccessibilityIDs()

    /**
     * This is null when the host activity does not implement ActivityCallbacks, so every call made
     * through it is then skipped without effect.
     */
    private val activityCallbacks: ActivityCallbacks?
        get() {
            return (activity as? ActivityCallbacks)
        }

    /**
     * Items with a null activity do nothing. StaticActivity receives the whole item under
     * ARG_STATIC. LanguageListActivity is started through its own helper, with MainActivity passed
     * to it. Any other class is started with no extras.
     */
    override fun onSettingsItemClicked(settingsItem: SettingsItem) {
        settingsItem.activity?.let {
            if (it == StaticActivity::class.java) {
                //Open Static Activity, pass the settings item to load the HTML
                val intent = Intent(activity, StaticActivity::class.java)
                intent.putExtra("ARG_STATIC", Parcels.wrap(settingsItem))
                // With SINGLE_TOP, the system reuses the target instead of stacking a copy when it
                // is already on top.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            } else {
                //Open the specified activity without passing anything to it
                val intent = Intent(activity, it)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                if (it == LanguageListActivity::class.java) {
                    LanguageListActivity.startActivity(activity, MainActivity::class.java)
                } else {
                    startActivity(intent)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings, container, false)

        // This must run after inflation, because it writes into binding, which is null until then.
        loadViewStyles()

        //Read Menu option from arguments
        arguments?.let {
            // Each key is optional. A missing key leaves menuOptions as it was and
            // accessibilityIDs at its default.
            if (it.containsKey(ARG_MENU_OPTION)) {
                menuOptions = presenter.getOption(it.getInt(ARG_MENU_OPTION))
            }
            if (it.containsKey(ARG_ACCESSIBILITY_IDS)) {
                accessibilityIDs = Parcels.unwrap<SettingsAccessibilityIDs>(it.getParcelable<Parcelable>(ARG_ACCESSIBILITY_IDS))
            }
        }

        //Hide app version number
        binding?.versionNumberTv?.visibility = View.GONE

        //Append the accessibilityIDs to the view
        binding?.accessibilityIDs = accessibilityIDs

        return binding?.root
    }

    private fun loadViewStyles() {

        //Load app version text
        binding?.versionText = presenter.loadString(getString(R.string.version_key))

        //Load app versionnumber
        binding?.versionNumber = AppUtils.getAppVersionName()
    }

    override fun onResume() {
        super.onResume()

        // With no resolved menu option, both the toolbar update and the terms fetch are skipped.
        menuOptions?.let { options ->
            //Change toolbar state
            activityCallbacks?.selectMenu(options.id)

            // Only showScreenTitle == 1 shows the title. Any other value, or a missing screen or
            // layout, leaves it false.
            var showToolbarTitle = false
            options.screen?.layout?.showScreenTitle?.let {
                if (it == 1) {
                    showToolbarTitle = true
                }
            }
            activityCallbacks?.setToolbarTitle(options.name, presenter.appSettings?.logoImage?.url, presenter.showLogoNavigation(), showToolbarTitle, accessibilityIDs.pageTitle)

            //Load terms and conditions
            presenter.fetchTermsAndConditionsData(accessibilityIDs)
        }
    }

    override fun onPause() {
        super.onPause()
        // Keeps the field in step with the presenter's current token.
        accountToken = presenter.accountToken
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    override fun displayTermsAndCondition(termsAndConditions: SettingsItem?) {
    }

    override fun displaySettings(settings: List<SettingsItem>?) {
        // A new adapter is built when there is none, or when the RecyclerView has none. That
        // second case covers a fresh binding from a recreated view while the adapter field
        // survives. Otherwise only the items are swapped.
        if (adapter == null || binding?.settingsRv?.adapter == null) {
            //Init adapter of the Settings List
            binding?.settingsRv?.setPadding(0, 0, 0, maxOf(activity?.findViewById<View>(R.id.bottom_container)?.measuredHeight ?: 0, 0))
            adapter = SettingsAdapter(settings, this, false)
            binding?.settingsRv?.adapter = adapter
        } else {
            adapter?.setItems(settings)
        }

        // The layout manager is replaced on every call, including refreshes.
        binding?.settingsRv?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    }

    override fun displayNoSettings() {}

    override fun onError(error: Error?) {}

    override fun onLogout() {
        activityCallbacks?.handleLogout()
    }

    override fun displayLoading(isLoading: Boolean) {
        activityCallbacks?.setIsLoading(isLoading)
    }

    /**
     * This lives on the fragment, not the binding, so it can outlast the view.
     */
    private var adapter: SettingsAdapter? = null
}
