/*
 * Drives a search screen: the query from the search field is checked against a minimum length,
 * then sent with the two selected filter lists to the presenter's advancedSearch. The presenter
 * answers through the display and error callbacks, which switch between the result block list and
 * a shared error layout. When settings mark search as advanced, a filter dialog opens with request
 * code 9102, and onActivityResult replaces both filter lists; later searches and the view-all
 * screen read those lists. searchQuery keeps the last accepted query so that view-all can repeat
 * it.
 */
package uk.brinerix.template.mvp.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.google.firebase.analytics.FirebaseAnalytics
import org.parceler.Parcels
import uk.brinerix.template.R
import uk.brinerix.template.databinding.FragmentSearchBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.loadString
import uk.brinerix.template.models.appiumAccessibilityIDs.SearchAccessibilityIDs
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.SearchResponse
import uk.brinerix.template.models.dto.SearchSettings
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.mvp.search.filters.SearchFilterResultsDialogFragment
import uk.brinerix.template.mvp.viewall.ViewAllActivity
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel

class AdvancedSearchFragment : BaseSearchFragment<FragmentSearchBinding>() {
    /**
     * Category filters chosen in the filter dialog; the same list goes to the presenter, back into
     * the dialog, and to the view-all intent.
     */
    private val selectedFiltersCategories = mutableListOf<String>()
    private val selectedAssetsFilters = mutableListOf<String>()
    /**
     * Set only when a query passes the length check, so it stays empty until the first accepted
     * search.
     */
    private var searchQuery: String = ""

    override val searchView: SearchView
        get() = binding.searchView

    /**
     * The getter builds a new listener on each read; it is registered once in onViewCreated.
     */
    override val onQueryTextListener: BaseSearchFragment.OnSearchTextViewListener
        get() =
            BaseSearchFragment.OnSearchTextViewListener(
                { query ->
                    if (query.trim().length >= LocalConfigUtils.getMinNumCharsSearch()) {
                        searchQuery = query
                        presenter.advancedSearch(
                            query, selectedFiltersCategories, selectedAssetsFilters
                        )
                        // Dropping focus after a search moves input away from the search field.
                        binding.searchView.clearFocus()
                        sendAnalyticsSearch(query)
                    } else {
                        Toast.makeText(
                            activity,
                            presenter.loadString(getString(R.string.min_chars_key)), Toast.LENGTH_SHORT
                        ).show()
                    }
                    // The first lambda returns true exactly when the query was too short, which is
                    // the same test as above evaluated again.
                    query.trim().length < LocalConfigUtils.getMinNumCharsSearch()
                }, {
                    // The second lambda hides any error layout and returns false.
                    binding.errorLayoutContainer.root.visibility = View.GONE
                    false
                })

    override fun getBindingFromLayout(inflater: LayoutInflater, container: ViewGroup?): FragmentSearchBinding {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_search, container, false)
    }

    /**
     * The field is focused and then expanded before the touch-mode focus request, so it opens
     * ready for typing.
     */
    override fun onLaunchKeyboard() {
        binding.searchView.requestFocus()
        binding.searchView.isIconified = false
        binding.searchView.requestFocusFromTouch()
    }

    override fun sendAnalyticsSearch(query: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query)
        // When firebaseAnalytics is null, no search event is logged.
        firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SEARCH, bundle)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.accessibilityIDs = searchAccessibilityIDs
        binding.errorLayoutContainer.root.visibility = View.GONE
        binding.errorLayoutContainer.tryAgainText = loadString(presenter, R.string.try_again_key)

        // Setting both flags keeps the search field expanded, both now and after it loses focus.
        binding.searchView.isIconified = false
        binding.searchView.setIconifiedByDefault(false)

        binding.searchBlockList.setFragment(this)
        // Item clicks, paging and tab clicks on the block list are handled by this fragment
        // through the listener interfaces it is cast to.
        binding.searchBlockList.setOnItemClickListener(this as OnItemClickedListener)
        binding.searchBlockList.onLoadMoreListener = this as OnLoadMoreListener
        binding.searchBlockList.setOnTabClickListener(this as OnTabClickListener)
        binding.searchBlockList.setOnViewAllClickListener(object : OnViewAllClickedListener {
            override fun onViewAllClickedClicked(playListId: String?, playlistName: String?, widget: Widgets?) {
                onViewAllClicked(playListId, playlistName, widget)
            }
        })
        // Hides the error layout before the presenter repeats the last search.
        binding.errorLayoutContainer.tryAgainBt.setOnClickListener {
            binding.errorLayoutContainer.root.visibility = View.GONE
            presenter.searchAgain()
        }

        binding.searchView.setOnQueryTextListener(onQueryTextListener)

        // Without a context the tab backgrounds are left unset.
        context?.let {
            binding.searchBlockList.tabSelectedBackground = ContextCompat.getDrawable(
                it, R.drawable.search_selected_tab_background)
            binding.searchBlockList.tabNotSelectedBackground = ContextCompat.getDrawable(
                it, R.drawable.search_not_selected_tab_background)
        }
        binding.searchBlockList.isShowIndicator = false

        binding.errorLayoutContainer.root.visibility = View.GONE
        binding.errorLayoutContainer.tryAgainText = loadString(presenter, R.string.try_again_key)

        // False when settings or search settings are null, so the filter button is then left
        // without a handler.
        binding.isAdvancedSearch = presenter.appSettings?.search?.searchType == SearchSettings.SearchType.ADVANCED
        if (binding.isAdvancedSearch) {
            binding.filterResultsButton.text = loadString(presenter, R.string.advanced_search_filter_results_button)
            binding.filterResultsButton.setOnClickListener {
                // Missing settings give empty lists, so the dialog opens with no fields to choose.
                val filtersFields = presenter.appSettings?.search?.filters ?: emptyList()
                val assetFields = presenter.appSettings?.search?.assets ?: emptyList()
                val dialog = SearchFilterResultsDialogFragment.newInstance(filtersFields, assetFields,
                    selectedFiltersCategories, selectedAssetsFilters)
                // The request code must match the check in onActivityResult, or the chosen filters
                // are never applied.
                dialog.setTargetFragment(this, 9102)
                fragmentManager?.let { dialog.show(it, "filter_fragment") }
            }
        }
    }

    /**
     * Only the first block is filtered. For example, with three widgets where one has empty
     * contents and one a null playlist, one widget is kept; a null screen passes null blocks to
     * setItems.
     */
    override fun displaySearchResults(searchResponse: SearchResponse?) {
        val screen = searchResponse?.screen
        if (screen?.blocks != null && screen.blocks.isNotEmpty()) {
            // Keep only widgets whose playlist has contents
            val widgets = screen.blocks[0].content.filter { it.playlist?.contents?.isNotEmpty() == true }
            screen.blocks[0].content = widgets
        }
        if (binding.searchBlockList.itemClickListener != null) { binding.searchBlockList.rootView }
        binding.searchBlockList.setVideoFeaturesView(this@AdvancedSearchFragment)
        binding.searchBlockList.setItems(screen?.blocks)
    }

    /**
     * The try-again button is hidden here. onError shows it again.
     */
    override fun displayNoResults() {
        // Shares the error layout with onError but uses the no-results text.
        binding.errorLayoutContainer.errorText = loadString(presenter, R.string.no_results_for_key)
        binding.searchBlockList.visibility = View.GONE
        binding.errorLayoutContainer.root.visibility = View.VISIBLE
        binding.errorLayoutContainer.tryAgainBt.visibility = View.GONE
    }

    override fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?) {
        // Adding an empty page and clearing a GridCarousel's next-page URL ends paging for that
        // widget.
        binding.searchBlockList.addItems(widget, ArrayList())
        if (widget is GridCarousel) (widget as GridCarousel).setNextPageUrl(null)
    }

    /**
     * Whatever the value of isLoading, the list is shown and the error layout hidden.
     */
    override fun displayLoading(isLoading: Boolean) {
        activityCallbacks?.setIsLoading(isLoading)
        binding.searchBlockList.visibility = View.VISIBLE
        binding.errorLayoutContainer.root.visibility = View.GONE
    }

    /**
     * With a connection, the error's description or its default is shown; without one, the
     * no-internet text is shown instead.
     */
    override fun onError(error: Error?) {
        val message = if (AppUtils.hasInternet()) error.getDescriptionOrDefault()
            else loadString(presenter, R.string.no_internet)
        binding.errorLayoutContainer.errorText = message
        binding.searchBlockList.visibility = View.GONE
        binding.errorLayoutContainer.root.visibility = View.VISIBLE
        binding.errorLayoutContainer.tryAgainBt.visibility = View.VISIBLE
    }

    /**
     * Only an OK result from the filter dialog that carries extras replaces the lists; a cancel
     * leaves them unchanged. An array missing from the bundle leaves its list empty, because each
     * list is cleared first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9102 && resultCode == Activity.RESULT_OK && data?.extras != null) {
             data.extras?.let { bundle ->
                selectedFiltersCategories.clear()
                bundle.getStringArray("SELECTED_FILTER_FIELDS")?.let {
                    selectedFiltersCategories.addAll(it)
                }
                selectedAssetsFilters.clear()
                 bundle.getStringArray("SELECTED_ASSET_FIELDS")?.let {
                     selectedAssetsFilters.addAll(it)
                 }
            }
        }
    }

    /**
     * The intent carries the stored query, the category filters and the playlist's asset type, but
     * not the asset filters.
     */
    private fun onViewAllClicked(playlistId: String?, playlistTitle : String?, widget : Widgets?) {
        startActivity(ViewAllActivity.getSearchIntent(
            activity, playlistTitle, searchQuery, selectedFiltersCategories, widget?.playlist?.assetType))
    }

    companion object {
        /**
         * The menu option and the nullable accessibility IDs are wrapped with Parceler under fixed
         * argument keys.
         */
        fun newInstance(menuOption: Options, accessibilityIDs: SearchAccessibilityIDs?) : AdvancedSearchFragment {
            val args = Bundle().apply {
                putParcelable("ARG_SEARCH_MENU_OPTION", Parcels.wrap(menuOption))
                putParcelable("ARG_ACCESSIBILITY_IDS", Parcels.wrap(accessibilityIDs))
            }
            return AdvancedSearchFragment().apply { arguments = args }
        }
    }
}
