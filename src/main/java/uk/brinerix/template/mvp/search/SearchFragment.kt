/*
 * Runs a search screen: submitted queries whose trimmed length reaches the configured minimum go
 * to the presenter, and results, no-results and error states are shown in one layout by toggling
 * visibility between the block list and the error container. The binding, presenter,
 * searchAccessibilityIDs, activityCallbacks and firebaseAnalytics come from BaseSearchFragment.
 * The binding is inflated by getBindingFromLayout, and onViewCreated then styles the views and
 * wires every listener. Presenter callbacks such as displaySearchResults and onError therefore
 * expect that setup to have run.
 */
package uk.brinerix.template.mvp.search

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import com.google.firebase.analytics.FirebaseAnalytics

import org.parceler.Parcels

import uk.brinerix.template.R
import uk.brinerix.template.databinding.FragmentSearchBinding
import uk.brinerix.template.extensions.getDescriptionOrDefault
import uk.brinerix.template.extensions.setVisible
import uk.brinerix.template.models.appiumAccessibilityIDs.SearchAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.WidgetAccessibilityIDs
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.SearchResponse
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.mvp.viewall.ViewAllActivity
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.AppUtils.hasInternet
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel
import uk.brinerix.template.widgets.widgets.views.blocks.TabWidget

class SearchFragment: BaseSearchFragment<FragmentSearchBinding>(), View.OnClickListener, SearchView.OnQueryTextListener, OnTabClickListener {

    companion object {
        val TAG = SearchFragment::class.java.simpleName

        /**
         * Leaves arguments unset, so no menu option or accessibility IDs are stored.
         */
        fun newInstance(): SearchFragment {
            return SearchFragment()
        }

        @JvmStatic
        fun newInstance(menuOption: Options, accessibilityIDs: SearchAccessibilityIDs?): SearchFragment {

            val fragment = SearchFragment()

            val args = Bundle()
            args.putParcelable("ARG_SEARCH_MENU_OPTION", Parcels.wrap(menuOption))
            args.putParcelable("ARG_ACCESSIBILITY_IDS", Parcels.wrap(accessibilityIDs))
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Starts with the error container hidden and the search field expanded, so the text box shows
     * at once instead of only an icon.
     */
    private fun loadViewStyles() {
        val binding = this.binding as FragmentSearchBinding
        binding.apply {
            errorLayoutContainer.root.setVisible(false)
            errorLayoutContainer.setTryAgainText(presenter.loadString(getString(R.string.try_again_key)))
            searchBlockList.isShowTotalResultsNumber = true
            // should show the query open
            searchView.isIconified = false
            searchView.setIconifiedByDefault(false)
            searchView.inputType = InputType.TYPE_CLASS_TEXT
            // access ID
            val searchButton: View? =
                searchView.findViewById(R.id.search_src_text)
            // findViewById returns null if this SearchView has no child with that id. If
            // searchAccessibilityIDs is null, the description is set to null.
            if(searchButton != null) {
                val ids = searchAccessibilityIDs
                searchButton.contentDescription = ids?.inputBox
            }
        }
    }

    /**
     * Whether isLoading is true or false, the list is shown and the error hidden. The indicator
     * itself belongs to the activity, and nothing happens if activityCallbacks is null.
     */
    override fun displayLoading(isLoading: Boolean) {
        val binding = this.binding as FragmentSearchBinding
        activityCallbacks?.setIsLoading(isLoading)
        binding.apply {
            searchBlockList.setVisible(true)
            errorLayoutContainer.root.setVisible(false)
        }
    }

    /**
     * With no connection the localized no-internet text wins over any server message. Otherwise
     * the error's description, or its default, is shown, and a null error is passed straight to
     * the extension.
     */
    override fun onError(error: Error?) {
        val binding = this.binding as FragmentSearchBinding
        binding.apply {
            if (!hasInternet()) {
                errorLayoutContainer.setErrorText(presenter.loadString(getString(R.string.no_internet)))
            } else {
                errorLayoutContainer.setErrorText(error.getDescriptionOrDefault())
            }
            searchBlockList.setVisible(false)
            errorLayoutContainer.root.setVisible(true)
            errorLayoutContainer.tryAgainBt.setVisible(true)
        }
    }

    /**
     * Reuses the error container for an empty result but hides the retry button, unlike onError.
     */
    override fun displayNoResults() {
        val binding = this.binding as FragmentSearchBinding
        binding.apply {
            errorLayoutContainer.setErrorText(
                presenter.loadString(
                    getString(
                        R.string.no_results_for_key
                    )
                )
            )
            searchBlockList.setVisible(false)
            errorLayoutContainer.root.setVisible(true)
            errorLayoutContainer.tryAgainBt.setVisible(false)
        }
    }

    /**
     * Gives the widget an empty list of items. For a GridCarousel, clearing nextPageUrl leaves it
     * holding no further page link; other widget types only receive the empty list.
     */
    override fun displayNoMoreAssetsForPlaylist(playlistWidget: BasicWidget?) {
        val binding = this.binding as FragmentSearchBinding
        binding.searchBlockList.addItems(playlistWidget, ArrayList())
        if (playlistWidget is GridCarousel) {
            playlistWidget.nextPageUrl = null
        }
    }

    /**
     * IDs are assigned to the blocks before the list gets them. A null response gives the ID
     * helper an empty list, but setItems receives null.
     */
    override fun displaySearchResults(screenResponse: SearchResponse?) {
        WidgetAccessibilityIDs.setAccessibilityIDs(
            searchAccessibilityIDs,
            screenResponse?.screen?.blocks ?: emptyList()
        )

        binding.searchBlockList
            .setVideoFeaturesView(this)
            .setItems(screenResponse?.screen?.blocks)
    }

    /**
     * Only the retry button is handled. The error is hidden before searchAgain so the list area is
     * not covered while the new request runs.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.try_again_bt) {
            binding.errorLayoutContainer.root.setVisible(false)
            presenter.searchAgain()
        }
    }

    /**
     * Moving focus to the root takes it away from the search field.
     */
    fun removeFocusFromSearchView() {
        binding.root.requestFocus()
    }
    ///////////////////////////////////////
    ////       ON SEARCH QUERY        /////
    ///////////////////////////////////////

    override val onQueryTextListener: BaseSearchFragment.OnSearchTextViewListener
        get() = BaseSearchFragment.OnSearchTextViewListener({ text: String ->
            onQueryTextSubmit(
                text
            )
        }, { newText: String -> onQueryTextChange(newText) })

    /**
     * The trim drops leading and trailing characters up to and including space, control characters
     * too. With a minimum of 3, "  ab " trims to "ab" (length 2), so a toast is shown. "abc"
     * searches, clears focus and logs the analytics event.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        if (query.trim { it <= ' ' }.length >=
            LocalConfigUtils.getMinNumCharsSearch()) {
            presenter.search(query)
            binding.searchView.clearFocus()
            sendAnalyticsSearch(query)
        } else {
            Toast.makeText(
                activity, presenter.loadString(
                    getString(
                        R.string.min_chars_key
                    )
                ), Toast.LENGTH_SHORT
            ).show()
        }
        // Returns true only for too-short queries, so SearchView treats them as handled. Valid
        // queries return false and leave SearchView its default submit handling.
        return query.trim { it <= ' ' }.length < LocalConfigUtils.getMinNumCharsSearch()
    }

    /**
     * Any edit hides a visible error or no-results message; false keeps SearchView's default
     * behaviour.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        binding.errorLayoutContainer.root.setVisible(false)
        return false
    }

    ///////////////////////////////////////
    ////       INITIALISATION        //////
    ///////////////////////////////////////
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // have to say that the menu is being used
        setHasOptionsMenu(true)
        // Without setHasOptionsMenu, onPrepareOptionsMenu below would not be called, and the
        // search item would stay visible.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The casts to OnItemClickedListener and OnLoadMoreListener succeed only if BaseSearchFragment
     * implements them, because this class does not declare them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.apply {
            loadViewStyles()
            val block = searchBlockList
            block.setFragment(this@SearchFragment)
            block.setOnItemClickListener(this@SearchFragment as OnItemClickedListener)
            block.onLoadMoreListener = this@SearchFragment as OnLoadMoreListener
            block.setOnTabClickListener(this@SearchFragment as OnTabClickListener)
            // Forwards view-all taps to the private onViewAllClicked, which decides whether to
            // open a screen.
            block.setOnViewAllClickListener(object : OnViewAllClickedListener {
                override fun onViewAllClickedClicked(
                    playListId: String?,
                    playlistName: String?,
                    widget: Widgets?,
                ) {
                    onViewAllClicked(playListId, playlistName, widget)
                }
            })

            // Routes the retry tap to onClick, which matches it by view id.
            errorLayoutContainer.tryAgainBt.setOnClickListener(this@SearchFragment)

            // set listeners
            searchView.setOnQueryTextListener(this@SearchFragment)
            // The font path comes from a string resource. If activity is null, createFromAsset is
            // given null assets.
            val textView =
                searchView.findViewById<View>(R.id.search_src_text) as TextView
            textView.typeface =
                Typeface.createFromAsset(activity?.assets, getString(R.string.font_path_normal))
            // The tab drawables stay null when the fragment has no activity.
            block.tabSelectedBackground =
                activity?.let { ContextCompat.getDrawable(it, R.drawable.search_selected_tab_background) }
            block.tabNotSelectedBackground =
                activity?.let { ContextCompat.getDrawable(it, R.drawable.search_not_selected_tab_background) }

            block.isShowIndicator = false
            binding.accessibilityIDs = searchAccessibilityIDs
        }
    }

    /**
     * attachToParent is false because the fragment's view is attached by the framework, not by
     * inflation.
     */
    override fun getBindingFromLayout(inflater: LayoutInflater, container: ViewGroup?): FragmentSearchBinding {
        return DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_search,
            container,
            false
        )
    }

    /**
     * Focus is requested both before and after expanding, the second time in touch mode, so the
     * field is focused once it is open.
     */
    override fun onLaunchKeyboard() {
        val binding = this.binding as FragmentSearchBinding
        with(binding) {
            searchView.requestFocus()
            searchView.isIconified = false
            searchView.requestFocusFromTouch()
        }
    }

    /**
     * Logs Firebase's standard SEARCH event with the raw query. In this class it is called only
     * after a query passes the length check, and it is skipped if firebaseAnalytics is null.
     */
    override fun sendAnalyticsSearch(query: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SEARCH_TERM, query)
        firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SEARCH, params)
    }

    //VIEW ALL ITEMS
    private fun onViewAllClicked(playlistId: String?, playlistTitle: String?, widget: Widgets?,) {
        // Opens ViewAllActivity only when the widget has no playlistRef, that is when the widget,
        // its playlist or the ref is null, or the ref is empty. A widget whose ref is "x" gets no
        // action here.
        if (widget?.playlist?.playlistRef == null || widget.playlist?.playlistRef?.isEmpty() == true) {
            val viewAllIntent =
                Intent(activity, ViewAllActivity::class.java)
            viewAllIntent.putExtra("ARG_PLAYLIST_ID", playlistId)
            viewAllIntent.putExtra("ARG_PLAYLIST_TITLE", playlistTitle)
            startActivity(viewAllIntent)
        }
    }

    /**
     * Tab clicks have no effect in this fragment.
     */
    override fun onTabClicked(tabIndex: Int, contents: List<Contents>, tabWidget: TabWidget) {
    }

    /**
     * Gives the base class the SearchView from the binding.
     */
    override val searchView: SearchView
        get() = (binding as FragmentSearchBinding).searchView

    /**
     * The activity's search item is hidden on this screen. Its content description is set only on
     * API 26 and later, where menu items support it, and it is set before the item is hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // not show the search
        val menuItem = menu.findItem(R.id.search)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // access ID
            menuItem?.contentDescription = getString(R.string.appium_all_views_search_icon)
        }
        menuItem?.isVisible = false
    }
}
