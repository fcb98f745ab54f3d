/*
 * Opens one CMS menu option chosen by the intent extras for title, asset id and slug. The option
 * is shown as a fragment, or it opens another screen and this one closes, or a "page not
 * supported" error appears. onCreate and onNewIntent both call setupViewData(intent), which reads
 * the extras, sets the title and background, and tries a locally held option. If there is no
 * option, NavigationPresenter fetches it by asset id and passes it back through displayOption into
 * setupViewData(options). currentOption is kept between these calls, and the companion
 * startActivity builds the intent that this screen reads.
 */
package uk.brinerix.template.mvp.navigation

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.ActivityNavigationBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.extensions.openBrowserWithUrl
import uk.brinerix.template.models.custom.ActionBarMenuOptions
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.externalWebPage.ExternalWebPageActivity
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.login.OAuthEmptyActivity
import uk.brinerix.template.mvp.register.RegisterActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.LocalConfigUtils

class NavigationActivity : BaseActivity(), NavigationView, ActivityCallbacks {

    /**
     * Built on first use with this activity as its view, so fetched options come back through
     * displayOption.
     */
    private val presenter by lazy { NavigationPresenter(this, CmsRepositoryImpl(), CrmRepositoryImpl()) }
    private val actionBarMenuOptions: ActionBarMenuOptions by lazy { ActionBarMenuOptions() }

    /**
     * These three fields keep their last values, because an extra missing from a later intent
     * falls back to the current value rather than the default.
     */
    private var title: String = DEFAULT_TITLE
    private var assetId: String = DEFAULT_ASSET_ID
    private var slug: String = DEFAULT_SLUG

    // Looks the option up by asset id first, then by the digits contained in the slug
    private val localOption: Options? get() {
        // Evaluated on each access from setupViewData, using the extras read just before.
        // The asset id lookup wins; otherwise the slug's digits are used, e.g. "show-42" gives 42,
        // and a slug without digits gives DEFAULT_ID.
        return presenter.getOption(assetId.toIntOrNull() ?: DEFAULT_ID) ?:
        presenter.getOption(slug.filter { it.isDigit() }.toIntOrNull() ?: DEFAULT_ID)
    }

    /**
     * Keeps the option across calls, because a null argument to setupViewData(options) leaves it
     * unchanged.
     */
    private var currentOption: Options? = null
    private var binding: ActivityNavigationBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tablets are locked to landscape and other devices to portrait, with sensor rotation
        // allowed within each.
        requestedOrientation = if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        if (LocalConfigUtils.useXAsBack()) { supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close) }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_navigation)

        setupActionBar(binding?.toolbar)

        setupViewData(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The page shown for the earlier intent is dropped, so the new one is looked up again.
        currentOption = null
        setupViewData(intent)
    }

    /**
     * Reads the extras, updates the toolbar and background, then passes the local option on. For
     * example, a new intent that carries only asset_id keeps the earlier title and slug.
     */
    private fun setupViewData(intent: Intent?) {
        intent?.apply {
            title = getStringExtra(ASSET_TITLE_ARG) ?: title
            assetId = getStringExtra(ASSET_ID_ARG) ?: assetId
            slug = getStringExtra(SLUG_ARG) ?: slug
        }

        // The override below uses only the title and the content description, which is null here,
        // so the logo URL and flags have no effect on this screen.
        setToolbarTitle(title, presenter.appSettings?.logoImage?.url, presenter.showLogoNavigation(),
            App.showTitleOnScreen, null)

        AppUtils.setBackground(binding?.containerContainerRl, binding?.backgroundLayout?.backgroundIv, presenter, App.currentMenuOption, true)
        setupViewData(localOption)
    }

    /**
     * Decides the outcome for the given option, or for the earlier one when the argument is null.
     */
    private fun setupViewData(options: Options?) {
        options?.let { currentOption = it }

        if (currentOption == null) {
            // Only the asset id is sent, and the slug is not. A blank or non-numeric id becomes
            // DEFAULT_ID, and the result comes back later through displayOption.
            presenter.loadMenuOption(optionId = assetId.toIntOrNull() ?: DEFAULT_ID)
        } else {
            // Options that open another screen hand off to it and then close this activity.
            if (currentOption?.isOpenActivityOption() == true) {
                // A missing redirect URL becomes an empty string.
                val redirectUrl = currentOption?.customData?.redirectUrl ?: ""
                when {
                    currentOption?.isSignInOption() == true -> {
                        val loginIntent = Intent(this, LoginActivity::class.java)
                        startActivity(
                            if (OAuthEmptyActivity.presentOAuth()) Intent(this, OAuthEmptyActivity::class.java)
                            else loginIntent
                        )
                    }
                    currentOption?.isSignUpOption() == true -> {
                        val registerIntent = Intent(this, RegisterActivity::class.java)
                        startActivity(
                            if (OAuthEmptyActivity.presentOAuth()) Intent(this, OAuthEmptyActivity::class.java)
                            else registerIntent
                        )
                    }
                    currentOption?.isRedirectBrowserOption() == true -> openBrowserWithUrl(redirectUrl)
                    currentOption?.isRedirectPopupOption() == true -> ExternalWebPageActivity.startActivity(this, currentOption?.name, redirectUrl)
                }

                // Runs for every open-activity option, even when none of the four branches
                // matched.
                finish()
            } else {
                // A null fragment means this option type has no page here, which leads to the
                // error layout below.
                var fragment: Fragment? = currentOption?.getFragmentToLoad(this, actionBarMenuOptions, presenter.appSettings, false, false)
                if (fragment != null) {
                    if (currentOption?.loadBackgroundOutsideOptionsFragment() == true) {
                        AppUtils.setBackground(binding?.containerContainerRl, binding?.backgroundLayout?.backgroundIv, presenter, currentOption, true)
                    }

                    // Replaces whatever fragment is already in the container, so a new intent
                    // swaps out the previous page. The id falls back to -1 when the binding is
                    // null.
                    supportFragmentManager.beginTransaction().replace(binding?.fragmentContainer?.id ?: -1, fragment).commit()
                } else {
                    binding?.errorTitle?.text = loadStringOrEmpty(R.string.page_not_supported_error_title)
                    binding?.errorDescription?.text = loadStringOrEmpty(R.string.page_not_supported_error_message)

                    binding?.errorLayoutContainer?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Called by the presenter after a fetch, and re-enters the decision step with the fetched
     * option.
     */
    override fun displayOption(option: Options?) { setupViewData(option) }

    /**
     * This and the other empty overrides below only satisfy the interfaces and do nothing on this
     * screen.
     */
    override fun clickOnMenu(menuId: Int) { }

    override fun clearBackStack() { }

    override fun handleLogout() { }

    override fun setToolbarTitle(title: String?, imageUrl: String?, showLogoNavigation: Boolean, showTitleOnScreen: Boolean,
                                 contentDescription: String?) {
        setTitle(title)
        setToolbarContentDescription(binding?.toolbar, contentDescription, false)
    }

    override fun hideKeyboard() { }
    override fun selectMenu(menuId: Int) { }
    override fun hideScreenTitle(hide: Boolean) { }
    override fun backToHome() { }
    override fun onSearchClicked() { }
    /**
     * Shows or hides the loading overlay, and displayLoading forwards here.
     */
    override fun setIsLoading(isLoading: Boolean) { binding?.loadingContainer?.visibility = if (isLoading) View.VISIBLE else View.GONE }
    override fun displayLoading(isLoading: Boolean) { setIsLoading(isLoading) }
    override fun onError(error: Error?) { onLoadingError(error) }
    override fun onLoadingError(error: Error?) {
        setIsLoading(false)

        val errorMessage = error.getDescriptionOrDefault()

        // With no connection, the localized no-internet text is shown in place of the error's
        // description.
        Toast.makeText(this, if (!AppUtils.hasInternet()) presenter.loadString(getString(R.string.no_internet)) else errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onContentReady() { }

    companion object {
        const val ASSET_TITLE_ARG = "title"
        const val ASSET_ID_ARG = "asset_id"
        const val SLUG_ARG = "slug"

        const val DEFAULT_TITLE = ""
        const val DEFAULT_ASSET_ID = ""
        const val DEFAULT_SLUG = ""
        const val DEFAULT_ID = -1

        /**
         * Does nothing when the context is null. An id of zero or less, or a null one, is sent as
         * an empty asset id, so for example id 0 is read back as DEFAULT_ID. A null or empty slug
         * is sent as DEFAULT_SLUG.
         */
        fun startActivity(context: Context?, contents: Contents?) {
            context?.let {
                val callingIntent = Intent(context, NavigationActivity::class.java)
                callingIntent.putExtra(ASSET_TITLE_ARG, contents?.name ?: DEFAULT_TITLE)
                callingIntent.putExtra(ASSET_ID_ARG, if ((contents?.id ?: 0) > 0) contents?.id?.toString() else DEFAULT_ASSET_ID)
                callingIntent.putExtra(SLUG_ARG, if (!contents?.slug.isNullOrEmpty()) contents?.slug else DEFAULT_SLUG)
                context.startActivity(callingIntent)
            }
        }
    }
}
