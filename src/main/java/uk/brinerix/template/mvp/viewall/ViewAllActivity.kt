/*
 * Hosts one content fragment chosen from the launch extras. The extras decide between a configured
 * option's own fragment and a ViewAllFragment for a playlist, personal-stuff or search call. Both
 * onCreate and onNewIntent go through initView, which replaces whatever fragment is in the
 * container. The loading flag set through setIsLoading gates initView, so an intent that arrives
 * while loading is ignored. Errors show as toasts, and a no-internet message takes over when there
 * is no connection; many ActivityCallbacks members are empty here.
 */
package uk.brinerix.template.mvp.viewall

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.ActivityViewAllBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.models.custom.ActionBarMenuOptions
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.LocalConfigUtils

class ViewAllActivity : BaseActivity(), ActivityCallbacks {

    /**
     * Call types travel in intents as their Int value, and fromValue maps them back. Any unknown
     * int falls back to PLAYLIST, for example 7 -> PLAYLIST.
     */
    enum class CallType(val value: Int) {
        PLAYLIST(0),
        SEARCH(1),
        MY_STUFF(2);

        companion object {
            fun fromValue(value: Int): CallType {
                return when (value) {
                    0 -> PLAYLIST
                    1 -> SEARCH
                    2 -> MY_STUFF
                    else -> PLAYLIST
                }
            }
        }
    }

    /**
     * This flag is written only by setIsLoading and read only by initView. While it is true, a new
     * intent is dropped, not queued.
     */
    private var _isLoading = false
    private val presenter: BasePresenter = BasePresenter.getInstance()

    /**
     * The binding is null until setContentView runs in onCreate, so every use goes through safe
     * calls.
     */
    var binding: ActivityViewAllBinding? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets are locked to landscape and phones to portrait. The sensor variants still allow
        // both directions within that orientation.
        requestedOrientation = if (App.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        // Close icon as back navigation
        if (LocalConfigUtils.useXAsBack()) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        }
        // Binding
        binding = DataBindingUtil.setContentView(this, R.layout.activity_view_all)
        // The toolbar is looked up from the inflated root, so this call must follow
        // setContentView.
        setupActionBar(binding?.root?.findViewById<Toolbar>(R.id.toolbar))
        initView(intent)
    }

    /**
     * A reused instance rebuilds its content from the new intent, which swaps the shown fragment.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        initView(intent)
    }

    // Toolbar

    override fun onSearchClicked() {}

    /**
     * Only the title and content description are applied. The image URL and both display flags are
     * ignored on this screen.
     */
    override fun setToolbarTitle(title: String?, imageUrl: String?, showLogoNavigation: Boolean, showTitleOnScreen: Boolean, contentDescription: String?) {
        setTitle(title)
        setToolbarContentDescription(binding?.toolbar, contentDescription, false)
    }

    override fun clickOnMenu(menuId: Int) {}

    override fun selectMenu(menuId: Int) {}

    // Events

    override fun onLoadingError(error: Error?) {
        setIsLoading(false)
        var errorMessage = error.getDescriptionOrDefault()
        if (!AppUtils.hasInternet()) {
            errorMessage = presenter.loadString(getString(R.string.no_internet))
        }
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onContentReady() {}

    override fun setIsLoading(isLoading: Boolean) {
        _isLoading = isLoading
        // GONE rather than INVISIBLE, so the container takes no space when hidden.
        binding?.loadingContainer?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun backToHome() {}

    override fun clearBackStack() {}

    override fun hideKeyboard() {}

    override fun hideScreenTitle(hide: Boolean) {}

    override fun handleLogout() {}

    // Init

    private fun initView(intent: Intent) {
        // While a load is in progress the whole call is skipped, including the missing-extras
        // finish path.
        if (!_isLoading) {
            val extras = intent.extras
            if (extras != null) {
                // This holds the call type value, not an orientation. A missing key defaults to
                // PLAYLIST's 0.
                val orientation =
                    extras.getInt(ARG_VIEW_ALL_CALL_TYPE, CallType.PLAYLIST.value)
                val currentCallType = CallType.fromValue(orientation)
                var customTitle: String? = null
                var sectionId: String? = null
                var query: String? = null
                var filters: List<String>? = null
                var assetLCSs: List<String>? = null
                var option: Options? = null
                // An option is looked up only when its key is present, so an absent key never
                // reads getInt's default 0.
                if (extras.containsKey(ARG_OPTION)) {
                    option = presenter.getOption(extras.getInt(ARG_OPTION))
                }
                // Populate data
                when (currentCallType) {
                    // Playlist and personal-stuff calls share the same extras. Their title is also
                    // applied as the activity title, which the search branch does not do.
                    CallType.PLAYLIST, CallType.MY_STUFF -> {
                        customTitle = extras.getString(ARG_PLAYLIST_TITLE)
                        title = customTitle
                        sectionId = extras.getString(ARG_PLAYLIST_ID)
                    }

                    CallType.SEARCH -> {
                        query = extras.getString(ARG_SEARCH_QUERY)
                        filters = extras.getStringArrayList(ARG_SEARCH_FILTERS)
                        assetLCSs = extras.getStringArrayList(ARG_SEARCH_ASSETS)
                        // The query is used as the fallback title when the title key is missing or
                        // holds null, as getSearchIntent can store. For example, a null title with
                        // query "cats" gives customTitle "cats".
                        customTitle = extras.getString(ARG_PLAYLIST_TITLE, query)
                    }
                }
                // Init fragment
                val fragmentToLoad: Fragment = if (option != null) {
                    option.getFragmentToLoad(
                        this,
                        ActionBarMenuOptions.getDefaultActionBarMenuOptions(),
                        presenter.appSettings,
                        false,
                        false
                    )
                } else {
                    ViewAllFragment.newInstance(
                        currentCallType,
                        customTitle,
                        sectionId,
                        query,
                        filters,
                        assetLCSs
                    )
                }
                // Replace fragment
                supportFragmentManager
                    .beginTransaction()
                    .replace(binding?.fragmentContainer?.id ?: -1, fragmentToLoad)
                    .commit()
            } else {
                // Without extras nothing can be shown, so the user gets a generic error toast and
                // the activity closes.
                Toast.makeText(this, presenter.loadString(getString(R.string.error_occurred_key)), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * These keys are shared between the intent builders and initView; renaming one breaks the
     * other side.
     */
    companion object {
        const val ARG_VIEW_ALL_CALL_TYPE = "ARG_VIEW_ALL_CALL_TYPE"
        const val ARG_PLAYLIST_TITLE = "ARG_PLAYLIST_TITLE"
        const val ARG_PLAYLIST_ID = "ARG_PLAYLIST_ID"
        const val ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY"
        const val ARG_SEARCH_FILTERS = "ARG_SEARCH_FILTERS"
        const val ARG_SEARCH_ASSETS = "ARG_SEARCH_ASSETS"
        const val ARG_OPTION = "ARG_OPTION"

        /**
         * The title and query are always put, even when null. Lists are copied into ArrayList
         * because the extras API needs that type, and a null list is simply left out, so initView
         * later reads null. The call type is always SEARCH.
         */
        fun getSearchIntent(context: Context?, playlistTitle: String?, query: String?, searchFilters: List<String>?, assetTypes: List<String>?): Intent {
            val intent = Intent(context, ViewAllActivity::class.java)
            intent.putExtra(ARG_SEARCH_QUERY, query)
            intent.putExtra(ARG_PLAYLIST_TITLE, playlistTitle)
            searchFilters?.let {
                intent.putStringArrayListExtra(ARG_SEARCH_FILTERS, ArrayList(it))
            }
            assetTypes?.let {
                intent.putStringArrayListExtra(ARG_SEARCH_ASSETS, ArrayList(it))
            }
            intent.putExtra(ARG_VIEW_ALL_CALL_TYPE, CallType.SEARCH.value)
            return intent
        }
    }
}
