package uk.brinerix.template.mvp.viewall

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.FragmentViewAllBinding
import uk.brinerix.template.models.appiumAccessibilityIDs.ViewAllAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.WidgetAccessibilityIDs
import uk.brinerix.template.models.dto.Blocks
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.PlaylistResponse
import uk.brinerix.template.models.dto.Screen
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.viewall.ViewAllActivity.CallType
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.ImageUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.videoFeatures.AppVideoFeaturesFragment
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTitleClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel

/**
 * Fragment for the ViewAll.
 */
class ViewAllFragment : AppVideoFeaturesFragment(), ViewAllView, OnItemClickedListener, OnLoadMoreListener, PopupUtils.ParentalPinPopupFromWidgetsItemClickCallbacks, MenuItem.OnMenuItemClickListener {

    private var screenTitle: String? = null
    private var accessibilityIDs: ViewAllAccessibilityIDs? = null
    private var viewAllCallType: ViewAllActivity.CallType? = null

    private lateinit var binding: FragmentViewAllBinding
    private val presenter by lazy { ViewAllPresenter(this, CmsRepositoryImpl()) }

    /** The parental pin popup, dismissed once the pin has been confirmed. */
    private var popupWindow: PopupWindow? = null

    // The callbacks to the activity.
    private val activityCallbacks: ActivityCallbacks? by lazy { activity as ActivityCallbacks? }

    init {
        // popupWindow is never null before the first pin popup, so onPinCheck can safely query
        // isShowing.
        popupWindow = PopupWindow()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Get views:
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_view_all, container, false)

        val arguments = arguments
        val context: Context? = context

        // SET UP VIEWS:
        if (arguments != null && context != null) {
            // get the call type (what list to show)
            val callTypeValue = requireArguments().getInt("ARG_VIEW_ALL_CALL_TYPE", ViewAllActivity.CallType.PLAYLIST.value)
            // A missing call type falls back to PLAYLIST. newInstance only stores the call type
            // when it is non-null, so this default covers that case.
            viewAllCallType = CallType.fromValue(callTypeValue)

            // Set accessibilityIDs.
            updateAccessibilityIDs(null)

            // Try to get view all items
            when(viewAllCallType) {
                // MY_STUFF loads exactly like a playlist, keyed by ARG_PLAYLIST_ID.
                CallType.PLAYLIST,
                CallType.MY_STUFF -> {
                    // The title for the screen
                    screenTitle = requireArguments().getString("ARG_PLAYLIST_TITLE")
                    activity?.title = screenTitle

                    // fetch the items
                    val id = requireArguments().getString("ARG_PLAYLIST_ID")
                    // The id may be null when newInstance was given no playlistID.
                    presenter.getPlaylist(id)
                }

                CallType.SEARCH -> {
                    // search call
                    val query = requireArguments().getString("ARG_SEARCH_QUERY")
                    val searchFilters = requireArguments().getStringArrayList("ARG_SEARCH_FILTERS")
                    val searchAssets = requireArguments().getStringArrayList("ARG_SEARCH_ASSETS")
                    // The title for the screen
                    screenTitle = requireArguments().getString("ARG_PLAYLIST_TITLE", query)
                    activity?.title = screenTitle

                    // Filters and asset types may be null when newInstance was given none.
                    presenter.getSearchListAll(query, searchFilters, searchAssets)
                }

                else -> {}
            }

            // This sets the title again for every call type. For an unmatched type, screenTitle is
            // still unset here.
            activity?.title = screenTitle

            // Set up the block list widget
            with(binding.blockListWidget) {
                this@with.setFragment(this@ViewAllFragment)

                // callbacks
                this@with.setOnItemClickListener(this@ViewAllFragment)
                this@with.onLoadMoreListener = this@ViewAllFragment

                this@with.isShowIndicator = false

                // This uses the non-null local context checked above, not the fragment property.
                val tabSelectedBackground = ContextCompat.getDrawable(context, R.drawable.search_selected_tab_background)
                this.tabSelectedBackground = tabSelectedBackground

                val tabNotSelectedDrawable = ContextCompat.getDrawable(context, R.drawable.search_not_selected_tab_background)
                this.tabNotSelectedBackground = tabNotSelectedDrawable

                setOnTabClickListener(object : OnTabClickListener {})
                setOnViewAllClickListener(object : OnViewAllClickedListener {})
                setOnTitleClickedListener(object : OnTitleClickedListener {})
            }
        } else {
            // Without arguments or a context, the user is told and the activity is finished. The
            // view is still built and returned, because binding was inflated above.
            Toast.makeText(context, presenter.loadString(getString(R.string.error_occurred_key)), Toast.LENGTH_SHORT).show()
            activity?.finish()
        }

        // BACKGROUND
        if (presenter.isBackgroundImage) {
            // set the background image
            if (App.isTablet) {
                // Tablets use the horizontal image and phones the vertical one. A missing
                // background passes a null url.
                ImageUtils.setImage(
                    binding.backgroundLayout.backgroundIv,
                    presenter.getBackground()?.horizontalImage?.urlHorizontal,
                    false
                )
            } else {
                ImageUtils.setImage(
                    binding.backgroundLayout.backgroundIv,
                    presenter.getBackground()?.verticalImage?.urlVertical,
                    false
                )
            }
        } else {
            // set the background color
            binding.backgroundLayout.backgroundIv.setBackgroundColor(presenter.backgroundColor)
        }

        return binding.root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // A search screen gets no search icon, so search cannot be opened again from inside
        // itself.
        if (viewAllCallType != CallType.SEARCH) {
            inflater.inflate(R.menu.activity_view_all_top_menu, menu)
            val searchIcon = menu.findItem(R.id.search)

            // MenuItem.contentDescription only exists from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                searchIcon.contentDescription = getString(R.string.appium_all_views_search_icon)
            }

            searchIcon.title = BasePresenter.getInstance().loadString(getString(R.string.search_key_title))

            // Set the listener
            searchIcon.setOnMenuItemClickListener(this)
        }
    }

    /**
     * Returning false leaves the click unconsumed, so normal menu handling still runs after the
     * search view is shown.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.search -> {
                AppUtils.showSearchView(context)
                false
            }
            else -> false
        }
    }

    /**
     * Helper method to set a proper screen title if needed.
     */
    private fun setToolbar(screen: Screen?) {
        // This is null when the host activity has no image_toolbar view.
        val toolbarImage: ImageView? = activity?.findViewById(R.id.image_toolbar)
        when {
            // If should show navigation logo.
            presenter.showLogoNavigation() -> {
                // Hide action bar title.
                activity?.title = null
                // Set toolbarImage navigation logo.
                ImageUtils.setImage(toolbarImage, presenter.appSettings?.logoImage?.url ?: "")
                // Display screen title if wanted
                screen?.let {
                    // Only a value of exactly 1 shows the title. Otherwise titleTv keeps its
                    // current visibility.
                    if (it.layout.showScreenTitle == 1) {
                        binding.titleTv.visibility = View.VISIBLE
                        binding.titleTv.text = screenTitle
                    }
                }
            }
            else -> {
                // Hide toolbarImage and show action bar title.
                toolbarImage?.visibility = View.GONE
                binding.titleTv.visibility = View.GONE
                activity?.title = screenTitle
            }
        }
    }

    /**
     * A helper method for updating the accessibility IDs of this screen.
     * NOTE: This can be called with or without a list of [Blocks].
     */
    private fun updateAccessibilityIDs(blocks: List<Blocks>?) {
        // Create the accessibility IDs.
        accessibilityIDs = viewAllCallType?.let { ViewAllAccessibilityIDs.createAccessibilityIDs(context, it, blocks) }

        // Set the accessibility IDs to the block list widget.
        if (blocks != null) {
            // Widget IDs need the block list, so they are only set once blocks have arrived.
            WidgetAccessibilityIDs.setAccessibilityIDs(accessibilityIDs, blocks)
        }

        // Set the content description of the Toolbar, if needed.
        accessibilityIDs?.let {
            // The cast only runs for a BaseActivity. A null activity casts to null and the call is
            // skipped.
            if (activity == null || activity is BaseActivity) {
                (activity as BaseActivity?)?.setToolbarContentDescription(
                    (activity as BaseActivity?)?.findViewById<Toolbar>(R.id.toolbar),
                    it.titlePage,
                    false
                )
            }
        }
    }

    /**
     * activityCallbacks is resolved once, on first use. If that first read happens while detached,
     * it stays null for the fragment's life.
     */
    override fun displayLoading(isLoading: Boolean) {
        activityCallbacks?.setIsLoading(isLoading)
    }

    override fun onError(error: Error?) {
        activityCallbacks?.onLoadingError(error)
    }

    /**
     * Used to display a ViewAll Screen based on a call type.
     */
    override fun displayPlaylist(playlistResponse: PlaylistResponse?) {

        // The server's screen title replaces the one taken from the arguments, unless it is
        // null.
        screenTitle = playlistResponse?.screen?.title ?: screenTitle
        activity?.title = screenTitle

        setToolbar(playlistResponse?.screen)

        val blocks = playlistResponse?.screen?.blocks
        updateAccessibilityIDs(blocks)
        binding.blockListWidget
            .setVideoFeaturesView(this)
            .setItems(blocks)
    }

    override fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?) {
        binding.blockListWidget.apply {
            // An empty page is still passed to the widget so it can finish that load.
            addItems(widget, emptyList())
            // If the widget is a grid carousel, set the next page url to null
            if (widget is GridCarousel) {
                // Clearing the url leaves the grid carousel with no further page to request.
                widget.nextPageUrl = null
            }
        }
    }

    override fun displayPlaylistPage(widget: BasicWidget?, contents: List<Contents>?, nextPageUrl: String?) {
        binding.blockListWidget.apply {
            addItems(widget, contents)
            // If the widget is a grid carousel, set next page url
            if (widget is GridCarousel) {
                // This stores the url for the next loadMore call. A null value means no more
                // pages.
                widget.nextPageUrl = nextPageUrl
            }
        }
    }

    /**
     * Deals with the onItemClick, after the click was allowed.
     *
     * @param clickedObject [Contents] Clicked item.
     * @param listItems     [Contents] [List] Content List to be used in case of a popup
     */
    override fun goToDealWithClick(clickedObject: Contents?, listItems: List<Contents>?) {
        // The loading indicator shown during the entitlement or pin check is hidden before
        // handling the click.
        displayLoading(false)
        AppUtils.dealWithItemClick(this, contents = clickedObject)
    }

    /**
     * Displays the parental pin popup for the clicked item.
     *
     * @param clickedObject [Contents] Clicked item.
     * @param listItems     [Contents] [List] Content List to be used in case of a popup
     */
    override fun displayPinPopup(clickedObject: Contents?, listItems: List<Contents>?) {
        popupWindow = PopupUtils.displayInsertPinPopupFromWidgetsItem(
            context,
            presenter.loadString(getString(R.string.insert_pin_key)),
            presenter.loadString(getString(R.string.pin_key)),
            presenter.loadString(getString(R.string.confirm)),
            presenter.loadString(getString(R.string.cancel)),
            presenter.loadString(getString(R.string.pin_length_wrong_key)),
            this,
            clickedObject,
            listItems
        )
    }

    /**
     * A method for returning to the [PopupUtils] after a pin check.
     *
     * @param successful [Boolean] If the last entered pin was right.
     */
    override fun onPinCheck(successful: Boolean, message: String?, clickedObject: Contents?, listItems: List<Contents>?) {
        if (successful) {
            // If the pop-up is still opened, dismiss it
            if (popupWindow?.isShowing == true) {
                popupWindow?.dismiss()
            }

            goToDealWithClick(clickedObject, listItems)
        } else {
            // A wrong pin is reported through the normal error path, carrying the popup's message.
            onError(Error(message))
        }
    }

    // Listener Methods:
    override fun onItemClicked(
        widget: BasicWidget?,
        playListId: String?,
        position: Int,
        clickedObject: Contents?
    ) {
        // check if it's a channel
        if (clickedObject?.type.equals("channels", true)) {
            // check if authentication is required
            if (LocalConfigUtils.requiresAuthToPlayFullVideo() && !presenter.isUserLoggedIn()) {
                // Channels need a logged-in user when the local config requires authentication to
                // play. Otherwise the user is sent to login.
                Toast.makeText(
                    context,
                    presenter.loadString(getString(R.string.login_required_playback_key)),
                    Toast.LENGTH_SHORT
                ).show()
                val loginIntent = Intent(context, LoginActivity::class.java)
                startActivity(loginIntent)
            } else {
                // A null id is interpolated as the text "null". No list items are passed for
                // channels.
                presenter.checkEntitlements(
                    "${clickedObject?.id}",
                    clickedObject,
                    emptyList()
                )
            }
        } else {
            // Items that are not channels skip the entitlement check. A null type compares unequal
            // to "channels" and also ends up here.
            AppUtils.dealWithItemClick(this, contents = clickedObject)
        }
    }

    override fun loadMore(widget: BasicWidget?, playlistId: String?, nextPageUrl: String?) {
        // Paging uses only nextPageUrl. The playlistId is not passed on.
        presenter.loadMoreForPlaylist(widget, nextPageUrl)
    }

    // inherited Interface callbacks

    override fun onPinInserted(pin: String?, clickedObject: Contents?, listItems: List<Contents>?) {
        presenter.checkParentalPin(pin, clickedObject, listItems)
    }

    /**
     * Called when the [PopupUtils] parental pin popup is dismissed.
     */
    override fun onPopupDismiss() {
        // Closing the pin popup without confirming must still hide the loading indicator.
        displayLoading(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This detaches the presenter so later responses do not reach a destroyed view.
        presenter.detach()
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param callType the desired call type. The default is [CallType.PLAYLIST]
         * @param playlistTitle A playlist title, used as the screen title.
         * @param playlistID A playlist ID. Used when [CallType] is [CallType.PLAYLIST]
         * @param query A search query. Used when [CallType] is [CallType.SEARCH]
         * @param searchFilters Search filters. Used when [CallType] is [CallType.SEARCH]
         * @param assetTypes Search asset types. Used when [CallType] is [CallType.SEARCH]
         * @return A new instance of fragment
         */
        fun newInstance(
            callType: CallType? = null,
            playlistTitle: String? = null,
            playlistID: String? = null,
            query: String? = null,
            searchFilters: List<String>? = null,
            assetTypes: List<String>? = null
        ): ViewAllFragment {
            // Only non-null parameters are written to the bundle. Absent keys fall back to the
            // defaults read in onCreateView.
            val fragment = ViewAllFragment()
            val args = Bundle()

            // callType === SEARCH
            query?.let { args.putString("ARG_SEARCH_QUERY", it) }

            // callType === PLAYLIST
            playlistTitle?.let { args.putString("ARG_PLAYLIST_TITLE", it) }

            // filters for search call type
            searchFilters?.let {
                // Bundle stores string lists only as ArrayList, so the list is copied into one.
                args.putStringArrayList("ARG_SEARCH_FILTERS", ArrayList(it))
            }

            // asset types for search call type
            assetTypes?.let {
                args.putStringArrayList("ARG_SEARCH_ASSETS", ArrayList(it))
            }

            // Call type
            callType?.let { args.putInt("ARG_VIEW_ALL_CALL_TYPE", it.value) }

            playlistID?.let { args.putString("ARG_PLAYLIST_ID", it) }
            fragment.arguments = args
            return fragment
        }
    }
}
