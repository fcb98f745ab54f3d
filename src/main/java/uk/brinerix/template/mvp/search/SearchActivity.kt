/*
 * Hosts the search screen. onCreate locks the orientation by device type and inflates the layout.
 * It reads an optional search option from the launching intent. It then places either the advanced
 * or the plain search fragment, chosen by the shared presenter's app settings. Afterwards the
 * fragments drive the toolbar, loading overlay, keyboard and title through the callback overrides,
 * which reach views only through the nullable binding and so change nothing while it is unset.
 */
package uk.brinerix.template.mvp.search

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.databinding.DataBindingUtil
import org.parceler.Parcels
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.ActivitySearchBinding
import uk.brinerix.template.databinding.FragmentSearchBinding
import uk.brinerix.template.extensions.setGone
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.appiumAccessibilityIDs.SearchAccessibilityIDs
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.SearchSettings
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils

class SearchActivity : BaseActivity(), ActivityCallbacks {
    private var binding: ActivitySearchBinding? = null
    private var presenter: BasePresenter = BasePresenter.getInstance()

    /**
     * Assigned in onCreate before any fragment is built; holds a default Options() when the intent
     * carries no option.
     */
    private lateinit var searchOption: Options

    // region === LIFECYCLE ===

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tablets get sensor landscape and phones sensor portrait, so each can still turn 180
        // degrees within that orientation.
        requestedOrientation =
            if (App.isTablet) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        binding = DataBindingUtil.setContentView(this, R.layout.activity_search)

        binding?.run {
            setupActionBar(root.findViewById(R.id.toolbar))
            if (LocalConfigUtils.useXAsBack()) {
                supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
            }

            val extras: Bundle? = intent.extras
            searchOption = Options()
            // The key check means Parcels.unwrap runs only when the extra exists; otherwise the
            // default Options stays.
            if (extras != null && extras.containsKey("ARG_SEARCH_MENU_OPTION")) {
                searchOption = Parcels.unwrap(extras.getParcelable("ARG_SEARCH_MENU_OPTION"))
            }

            // Null when appSettings, search or searchType is null, and it is passed to the
            // fragment as null in that case.
            val searchAccessibility =
                presenter.appSettings?.search?.searchType?.let {
                    SearchAccessibilityIDs.createAccessibilityIDs(
                        this@SearchActivity,
                        it
                    )
                }

            // Any search type other than ADVANCED, including a null settings chain, falls back to
            // the plain SearchFragment.
            val fragment: BaseSearchFragment<FragmentSearchBinding> =
                if (presenter.appSettings?.search?.searchType == SearchSettings.SearchType.ADVANCED) {
                    AdvancedSearchFragment.newInstance(searchOption, searchAccessibility)
                } else {
                    SearchFragment.newInstance(searchOption, searchAccessibility)
                }

            // replace swaps out whatever fragment is already in search_layout, so the container
            // holds just this one.
            supportFragmentManager.beginTransaction()
                .replace(R.id.search_layout, fragment).commit()

            AppUtils.setBackground(searchRl, backgroundLayout.backgroundIv, presenter, App.currentMenuOption)
        }
    }

    // endregion

     override fun setToolbarTitle(title: String?, imageUrl: String?, showLogoNavigation: Boolean, showTitleOnScreen: Boolean, contentDescription: String?) {
        // With logo navigation the default title is cleared and the image is loaded. titleTv is
        // only made visible when showTitleOnScreen is true, and otherwise keeps its previous
        // visibility. Without logo navigation both custom views are hidden and the standard action
        // bar title is used instead.
        if (showLogoNavigation) {
            setTitle(null)
            ImageUtils.setImage(binding?.imageToolbar, imageUrl)
            if (showTitleOnScreen) {
                binding?.titleTv?.setVisible(true)
                binding?.titleTv?.text = title
            }
        } else {
            binding?.titleTv?.setGone(true)
            binding?.imageToolbar?.setGone(true)
            setTitle(title)
        }
        setToolbarContentDescription( binding?.toolbar, contentDescription, false)
    }
    
    override fun setIsLoading(isLoading: Boolean) {
        val container = binding?.loadingContainer
        if (isLoading)
            container?.setVisible(true)
        else
            container?.setGone(true)
    }

    /**
     * Same toggle as setIsLoading, but public so it can be called outside the callback interface.
     */
    fun changeLoadingContainerVisibility(makeVisible: Boolean) {
        val container = binding?.loadingContainer
        if (makeVisible)
            container?.setVisible(true)
        else
            container?.setGone(true)
    }

    override fun hideKeyboard() {
        // Hide the keyboard only if a view has focus
        val view = this.currentFocus
        val inputManager = this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The focused view's window token tells the input method which window to close the
        // keyboard for.
        view?.let { inputManager.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    override fun hideScreenTitle(hide: Boolean) {
        binding?.titleTv?.setGone(hide)
    }

    //region === CALLBACKS FROM ACTIVITY ===

    override fun onLoadingError(error: uk.brinerix.template.models.dto.Error) {
    }


    override fun onSearchClicked() {

    }

    override fun backToHome() {
    }

    override fun onContentReady() {
    }

    override fun clearBackStack() {

    }

    override fun clickOnMenu(menuId: Int) {

    }

    override fun selectMenu(menuId: Int) {

    }

    override fun handleLogout() {
    }

    // endregion
}
