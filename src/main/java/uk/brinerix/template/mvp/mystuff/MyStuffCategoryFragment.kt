/*
 * Shows one category of the user's saved items as a block list of widgets, with the screen's look
 * and views supplied by a subclass per style. The companion factories pack the menu option,
 * category and title into arguments, and onCreateView reads them back, wires the block list to
 * this fragment and asks the presenter for the layout. The presenter answers through the view
 * callbacks (onLayout, onError, displayNoAssets, onLoginRequired and others), which switch between
 * the list, the spinner, the no-content text and the login button. Clicks on items go through
 * login, entitlement or parental pin checks before AppUtils handles them.
 */
package uk.brinerix.template.mvp.mystuff

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Lifecycle
import org.parceler.Parcels
import uk.brinerix.template.App
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.managers.MyStuffDataManager
import uk.brinerix.template.models.appiumAccessibilityIDs.MyStuffAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.WidgetAccessibilityIDs
import uk.brinerix.template.models.dto.Blocks
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.models.dto.MenuOptionResponse
import uk.brinerix.template.models.dto.MyStuffLayoutResponse
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.models.dto.PlaylistAssetsResponse
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.mvp.base.BaseOptionsFragment
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.viewall.ViewAllActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.CrmRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.utils.SharedPreferencesUtils
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel
import uk.brinerix.template.widgets.widgets.views.blockcontainers.BlockList
import uk.brinerix.template.widgets.widgets.views.blocks.TabWidget

/**
 * Generic in the data binding type so each style subclass can reach its own inflated views through
 * binding while sharing all loading and click handling.
 */
abstract class MyStuffCategoryFragment<T : ViewDataBinding> : BaseOptionsFragment(),
    MyStuffView,
    OnLoadMoreListener,
    OnTabClickListener,
    OnItemClickedListener,
    PopupUtils.ParentalPinPopupFromWidgetsItemClickCallbacks {

    /**
     * Set in onCreateView from layoutId; subclasses read their views from it, so it is null before
     * that call.
     */
    protected var binding: T? = null

    /**
     * Category key sent to the presenter by loadContents; while it is null no layout is ever
     * requested.
     */
    private var categoryType: String? = null
    private var categoryTitle: String? = null
    private var accessibilityIDs: MyStuffAccessibilityIDs? = null
    private var dataManager: MyStuffDataManager? = null

    private var presenter: MyStuffCategoryPresenter? = null
    private var widgetOnLayoutIndex = 0
    private var activityCallbacks: ActivityCallbacks? = null
    /**
     * Set once the login screen has been opened for a login-required answer and never cleared, so
     * later answers show a message instead of reopening login.
     */
    private var hasRequestedLogin = false

    /**
     * For displaying adult content
     */
    private var popupWindow: PopupWindow? = PopupWindow()
    private var selectedAssetType = 0

    /**
     * Layout resource inflated into binding; the abstract views below are expected to come from
     * that binding.
     */
    abstract val layoutId: Int
    abstract val loadingPb: ProgressBar?
    abstract val loginBt: Button?
    abstract val noContentTv: TextView?
    abstract val blockList: BlockList?
    abstract fun setBlockListStyle()
    /**
     * Lets each style place the message shown for errors, empty results and login-required
     * answers.
     */
    abstract fun setNoContentText(noContentText: String?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, layoutId, container, false)

        // Saved state wins over the arguments, so the category survives recreation even if
        // arguments change.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_CATEGORY_TO_LOAD)) {
            categoryType = savedInstanceState.getString(ARG_CATEGORY_TO_LOAD)
        } else {
            categoryType = arguments?.getString(ARG_CATEGORY_TO_LOAD)
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_CATEGORY_TITLE)) {
            categoryTitle = savedInstanceState.getString(ARG_CATEGORY_TITLE)
        } else {
            categoryTitle = arguments?.getString(ARG_CATEGORY_TITLE)
        }

        // When saved state lacks the key, the menu option is unwrapped from the arguments into
        // menuOptions, which the accessibility IDs and menu selection below depend on.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_MENU_OPTION)) {
            categoryTitle = savedInstanceState.getString(ARG_MENU_OPTION)
        } else if (arguments != null) {
            if (arguments?.containsKey(ARG_MENU_OPTION)==true) {
                menuOptions = Parcels.unwrap(arguments?.getParcelable(ARG_MENU_OPTION))
            }
        }

        // IDs derived from the menu option are the default; an explicit ARG_ACCESSIBILITY_IDS
        // parcel in the arguments replaces them.
        accessibilityIDs = MyStuffAccessibilityIDs.createAccessibilityIDs(context, menuOptions)
        if (arguments != null) {
            if (arguments?.containsKey(ARG_ACCESSIBILITY_IDS)==true) {
                accessibilityIDs = Parcels.unwrap(arguments?.getParcelable(ARG_ACCESSIBILITY_IDS))
            }
        }

        presenter = MyStuffCategoryPresenter(CmsRepositoryImpl(), CrmRepositoryImpl(), this)
        dataManager = MyStuffDataManager()
        // The cast runs only for a MainActivity or a null activity (giving null), so under any
        // other host activityCallbacks stays null and the menu and toolbar updates in loadMyStuff
        // are skipped.
        if (activity == null || activity is MainActivity) {
            activityCallbacks = activity as ActivityCallbacks?
        }
        // Clears the back-from-live-player flag at creation, so onLayout restores the saved
        // favourite tab only when the flag is set again after this point.
        SharedPreferencesUtils.setOnLivePlayerActivityBackPress(false)

        // Listeners and style are attached before the first layout request, so the block list can
        // report clicks as soon as items arrive.
        loadViewStyles()
        loadMyStuff()

        loginBt?.setOnClickListener { startActivity(Intent(activity, LoginActivity::class.java)) }
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        // Requests the layout again on every resume, so the list reflects items added or removed
        // on other screens; onPause cancels any request still pending.
        loadContents()
    }

    override fun onPause() {
        super.onPause()
        presenter?.cancelRequest()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The menu option is not saved here; after recreation it is read from the arguments again.
        outState.putString(ARG_CATEGORY_TO_LOAD, categoryType)
        outState.putString(ARG_CATEGORY_TITLE, categoryTitle)
    }


    @Suppress("DEPRECATION")
    override fun displayLoading(isLoading: Boolean, showBackground: Boolean) {
        if (activity == null) {
            return
        }

        loadingPb?.visibility = if (isLoading) View.VISIBLE else View.GONE
        noContentTv?.visibility = View.GONE
        blockList?.visibility = if (!showBackground) View.GONE else View.VISIBLE
        loginBt?.visibility = View.GONE

    }

    override fun displayLoading(isLoading: Boolean) {
        displayLoading(isLoading, false)
    }

    /**
     * Does nothing once detached; otherwise shows a no-internet or generic error text, chosen by
     * the current connectivity, in place of the list.
     */
    override fun onError(error: Error?) {
        if (activity == null) {
            return
        }

        // TODO: you might wanna check the type of error and display a more specific message
        val noContentText = if (!AppUtils.hasInternet()) {
            presenter?.loadString(getString(R.string.no_internet))
        } else {
            presenter?.loadString(getString(R.string.error_occurred_key))
        }
        setNoContentText(noContentText)
        noContentTv?.visibility = View.VISIBLE
        blockList?.visibility = View.GONE
        loginBt?.visibility = View.GONE
    }

    override fun displayNoAssets() {
        if (activity == null) {
            return
        }

        // setting corresponding display no content key
        setNoContentText(presenter?.loadString(getString(R.string.no_content_key)))
        noContentTv?.visibility = View.VISIBLE
        blockList?.visibility = View.GONE
        loginBt?.visibility = View.GONE
    }

    override fun displayNoContent() {
        // not used
    }

    /**
     * Picks the tab to reopen: after a return from the live player it uses the persisted favourite
     * tab and clears the flag, otherwise the last tab clicked here. For example, clicking tab 2
     * stores 2 in both places, and the next layout reopens tab 2.
     */
    override fun onLayout(layout: MyStuffLayoutResponse) {
        if (SharedPreferencesUtils.isLivePlayerActivityBackKeyPressed()) {
            blockList?.tabSelectedPosition = SharedPreferencesUtils.getFavouriteTabPosition()
            SharedPreferencesUtils.setOnLivePlayerActivityBackPress(false)
        } else {
            // -1 means no tab has been clicked in this fragment instance, and the block list keeps
            // its own selection.
            val lastTabIndex = dataManager?.lastTabIndex?: -1
            if (lastTabIndex != -1) {
                blockList?.tabSelectedPosition = lastTabIndex
            }
        }

        noContentTv?.visibility = View.GONE
        blockList?.visibility = View.VISIBLE
        loginBt?.visibility = View.GONE

        val blocks = layout.screen.blocks

        // fill accessibilityIDs on widgets
        WidgetAccessibilityIDs.setAccessibilityIDs(accessibilityIDs, blocks)

        // Tab blocks have their playlist titles turned off before display; see clearPlayListTitle.
        blockList?.setVideoFeaturesView(this)?.setItems(clearPlayListTitle(blocks))
    }

    override fun displayPlaylistPage(widget: BasicWidget?, contents: List<Contents?>?,
                                     nextPageUrl: String?) {
    }

    override fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?) {
    }

    /**
     * Ignored unless resumed, so a late answer for a backgrounded screen neither launches login
     * nor changes the views.
     */
    override fun onLoginRequired() {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }

        // Second and later answers, such as after coming back from login without signing in, show
        // the message in place and do not open the login screen again.
        if (hasRequestedLogin) {
            // login was already requested; display the login required message
            setNoContentText(presenter?.loadString(getString(R.string.login_required_key)))
            noContentTv?.visibility = View.VISIBLE
            blockList?.visibility = View.GONE
            loginBt?.visibility = View.GONE
            return
        }

        Toast.makeText(activity, presenter?.loadString(getString(R.string.login_required_key)),
            Toast.LENGTH_SHORT).show()
        hasRequestedLogin = true
        startActivity(Intent(activity, LoginActivity::class.java))
    }

    /**
     * On a valid pin the popup is closed and the item is opened without another parental check; an
     * invalid pin leaves the popup open and shows the message.
     */
    override fun onPinCheck(isValid: Boolean, message: String?, itemContent: Contents?,
                            listItems: List<Contents>?) {
        if (isValid) {
            if (popupWindow != null && popupWindow?.isShowing == true) {
                popupWindow?.dismiss()
            }
            goToDealWithClick(itemContent, listItems, false)
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Skipped when the activity is gone or finishing, since a popup window needs a live window to
     * attach to.
     */
    override fun displayPinPopup(clickedObject: Contents?, listItems: List<Contents>?) {
        if (!isActivityAvailable()) {
            return
        }

        val insertPinLabel = presenter?.loadString(getString(R.string.insert_pin_key))
        val hintLabel =  presenter?.loadString(getString(R.string.pin_key))
        val confirmLabel =  presenter?.loadString(getString(R.string.confirm))
        val cancelLabel =  presenter?.loadString(getString(R.string.cancel))
        val pinLengthWrongLabel =  presenter?.loadString(getString(R.string.pin_length_wrong_key))

        // The popup is kept so onPinCheck can close it on success and onDestroy can close it with
        // the fragment.
        popupWindow = PopupUtils.displayInsertPinPopupFromWidgetsItem(
            activity, insertPinLabel, hintLabel, confirmLabel, cancelLabel, pinLengthWrongLabel,
                this, clickedObject, listItems
        )
    }

    private fun isActivityAvailable(): Boolean {
        val activity = activity
        if (activity == null) {
            return false
        }

        // Both checks are needed: an activity can still be attached while finishing or after being
        // destroyed.
        return !activity.isFinishing && !activity.isDestroyed
    }

    override fun onPinInserted(enteredPin: String?, adultContent: Contents?, listItems: List<Contents>?) {
        // Passes the entered pin, the adult item and its sibling items to the presenter for
        // checking.
        presenter?.checkParentalPin(enteredPin, adultContent, listItems)
    }

    override fun onVideoInfo(videoInfoResponse: VideoInfoResponse?, itemContent: Contents?) {
        // do nothing
    }

    override fun showToastMessage(messageToShow: String?) {
        Toast.makeText(activity, messageToShow, Toast.LENGTH_SHORT).show()
    }

    override fun onPopupDismiss() {
        // Hides the spinner but keeps the list visible behind it.
        displayLoading(false, true)
    }

    override fun updateFavourite(assetId: Int, isFavourite: Boolean) {
        // not used
    }

    /**
     * Load the layout of the current category.
     */
    private fun loadContents() {
        if (categoryType != null) {
            categoryType?.let { presenter?.loadLayout(it) }
        }
    }

    /**
     * Selects this screen's menu entry (-1 when the option has no id) and sets the toolbar title
     * only when a host callback exists, then requests the layout.
     */
    private fun loadMyStuff() {
        if (activityCallbacks != null && menuOptions!=null) {
            activityCallbacks?.selectMenu(menuOptions?.id ?: -1)
        }
        if (activityCallbacks != null && categoryTitle != null) {
            activityCallbacks?.setToolbarTitle(
                categoryTitle, presenter?.appSettings?.logoImage?.url,
                    presenter?.showLogoNavigation() ?: false, App.showTitleOnScreen,accessibilityIDs?.titlePage
            )
        }
        loadContents()
    }

    /**
     * The index is kept in memory for the next normal reload and in preferences for the return
     * from the live player.
     */
    override fun onTabClicked(index: Int, contents: List<Contents>?, tabWidget: TabWidget) {
        dataManager?.lastTabIndex = index
        SharedPreferencesUtils.setFavouriteTabPosition(index)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a showing pin popup so it does not outlive its window; the request is cancelled
        // before the presenter is detached.
        if (popupWindow?.isShowing == true) {
            popupWindow?.dismiss()
        }
        presenter?.cancelRequest()
        presenter?.detach()
    }

    private fun loadViewStyles() {
        blockList?.setFragment(this)
        blockList?.setOnItemClickListener(this)
        blockList?.onLoadMoreListener = this
        blockList?.setOnTabClickListener(this)
        // Forwards view-all clicks to the private handler, which only opens the full list for
        // widgets with no playlist ref.
        blockList?.setOnViewAllClickListener(object : OnViewAllClickedListener {
            override fun onViewAllClickedClicked(
                playListId: String?,
                playlistName: String?,
                widget: Widgets?,
            ) {
                this@MyStuffCategoryFragment.onViewAllClicked(playListId, playlistName, widget)
            }
        })
        // Runs last so a style can override anything set above.
        setBlockListStyle()
    }

    private fun onViewAllClicked(playlistId: String?, playlistTitle: String?, widget: Widgets?) {
        val playListRef = widget?.playlist?.playlistRef
        // A widget with a playlist ref is not opened here; only playlists without one go to
        // ViewAllActivity, identified by id and title.
        if (playListRef.isNullOrEmpty()) {
            val intent = Intent(activity, ViewAllActivity::class.java).apply {
                putExtra("ARG_PLAYLIST_ID", playlistId)
                putExtra("ARG_PLAYLIST_TITLE", playlistTitle)
            }
            startActivity(intent)
        }
    }

    /**
     * Changes the given blocks in place and returns the same list: each widget inside a block
     * whose type is "tab" (any case) gets showPlaylistTitle set to 0, while other blocks are
     * untouched.
     */
    private fun clearPlayListTitle(blocksList: List<Blocks>): List<Blocks> {
        for (blocks in blocksList) {
            if ("tab".equals(blocks.blockType, ignoreCase = true)) {
                for (widgets in blocks.content) {
                    widgets.layout.showPlaylistTitle = 0
                }
            }
        }
        return blocksList
    }

    override fun goToDealWithClick(
        clickedObject: Contents?,
        listItems: List<Contents>?,
        displayParental: Boolean,
    ) {
        // Only the clicked item reaches AppUtils; listItems and displayParental are not passed on.
        AppUtils.dealWithItemClick(this, contents = clickedObject)
    }

    /**
     * Channels that are not free need a signed-in user and an entitlement check, free channels
     * open at once, menu items switch menus through the host, and any other type opens directly
     * when a widget is given.
     */
    override fun onItemClicked(widget: BasicWidget?, playListId: String?, position: Int,
                               clickedObject: Contents?) {
        val contentType = clickedObject?.type
        if ("channels".equals(contentType, ignoreCase = true)) {
            if (clickedObject != null && !clickedObject.isFreeToPlay()) {
                // A signed-out user is sent to login and the click ends there; no entitlement
                // check is made.
                if (presenter != null && !presenter!!.isUserLoggedIn()) {
                    Toast.makeText(activity, presenter?.loadString(
                            getString(R.string.login_required_playback_key)),
                        Toast.LENGTH_SHORT).show()
                    startActivity(Intent(activity, LoginActivity::class.java))
                    return
                }

                presenter?.let {
                    // The id becomes a string by appending an empty string; the presenter gets the
                    // item and the widget's items with it.
                    presenter?.checkEntitlements(clickedObject.id.toString() + "",
                        clickedObject, widget?.items)
                }
            } else {
                if (widget != null && clickedObject != null) {
                    goToDealWithClick(clickedObject, widget.items, false)
                }
            }
        } else if ("menu".equals(contentType, true)) {
            clickedObject?.let {
                activityCallbacks?.clickOnMenu(it.id)
            }
        } else {
            if (widget != null) {
                goToDealWithClick(clickedObject, widget.items, false)
            }
        }
    }

    /**
     * Hides the spinner, keeps the list visible and tells the user the item is not available to
     * them.
     */
    override fun onNotEntitled() {
        displayLoading(false, true)
        showToastMessage(presenter?.loadString(App.getInstance().getResources()
            .getString(R.string.not_entitled)))
    }

    override fun loadMore(widget: BasicWidget?, playListId: String?, nextPageUrl: String?) {
        // A missing next page address is sent as an empty string, so the presenter always receives
        // a non-null value.
        var nextPageUrl = nextPageUrl
        if (nextPageUrl == null) {
            nextPageUrl = ""
        }
        presenter?.loadAssetTypeContent(nextPageUrl, true
        ) { playlistAssetsResponses: List<PlaylistAssetsResponse> ->
            if (widget == null || widget is GridCarousel) {
                try {
                    // Only the first response is used; an empty list or a missing field is caught
                    // below, leaving the grid as it was.
                    val response = playlistAssetsResponses[0]
                    (widget as GridCarousel?)?.addItems(response.contents)
                    (widget as GridCarousel?)?.setNextPageUrl(response.pagination.url?.next)
                } catch (ignored: NullPointerException) {
                } catch (ignored: IndexOutOfBoundsException) {
                }
            }
        }
    }

    override fun setCanUpdateFavourite(canUpdateFavourite: Boolean) {
        // not used
    }

    override fun displayContent(menuOptionResponseData: MenuOptionResponse.Data?) {
        // not used
    }

    override fun displayPlaylistRefContent(filterOption: Options?) {
        // not used
    }

    /**
     * Reads the enabled favourite asset types from the shared presenter's app settings, returning
     * an empty list when the settings or that field are null.
     */
    override fun getMyStuffAssetTypes(): List<String?> {
        val appSettings = BasePresenter.getInstance().appSettings
        return appSettings?.enabledFavouritesAssetTypes ?: emptyList()
    }

    /**
     * Chooses the concrete subclass made by newInstance; a null style falls back to STYLE_A.
     */
    enum class MyStuffCategoryStyle {
        STYLE_A,
        STYLE_B
    }

    companion object {
        private const val ARG_CATEGORY_TO_LOAD = "ARG_CATEGORY_TO_LOAD"
        private const val ARG_CATEGORY_TITLE = "ARG_CATEGORY_TITLE"
        private const val ARG_MENU_OPTION = "ARG_MENU_OPTION"
        /**
         * Public so callers can add their own accessibility IDs to the arguments, which
         * onCreateView prefers over derived ones.
         */
        const val ARG_ACCESSIBILITY_IDS = "ARG_ACCESSIBILITY_IDS"

        @JvmStatic
        fun newInstance(option: Options?, categoryToLoad: String?,
                        accessibilityIDs: MyStuffAccessibilityIDs?): MyStuffCategoryFragment<*> {
            // Always builds the STYLE_A screen, then adds the category to the bundle the base
            // factory created.
            val fragment = newInstance(option, MyStuffCategoryStyle.STYLE_A)
            val args = fragment.arguments ?: Bundle()
            args.putString(ARG_CATEGORY_TO_LOAD, categoryToLoad)
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(option: Options?, categoryToLoad: String?, title: String?,
                        myStuffCategoryStyle: MyStuffCategoryStyle?): MyStuffCategoryFragment<*> {
            // Reuses the base factory's bundle so the wrapped menu option stays next to the
            // category and title.
            val fragment = newInstance(option, myStuffCategoryStyle)
            val args = fragment.arguments ?: Bundle()
            args.putString(ARG_CATEGORY_TO_LOAD, categoryToLoad)
            args.putString(ARG_CATEGORY_TITLE, title)
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(option: Options?,
                        myStuffCategoryStyle: MyStuffCategoryStyle?): MyStuffCategoryFragment<*> {
            val myStuffCategoryFragment: MyStuffCategoryFragment<*> = when (myStuffCategoryStyle) {
                MyStuffCategoryStyle.STYLE_B -> MyStuffCategoryBFragment()
                MyStuffCategoryStyle.STYLE_A -> MyStuffCategoryAFragment()
                else -> {
                    MyStuffCategoryAFragment()
                }
            }

            val bundle = Bundle()
            // The option is wrapped with Parceler, and onCreateView unwraps it with
            // Parcels.unwrap.
            bundle.putParcelable(ARG_MENU_OPTION, Parcels.wrap(option))
            myStuffCategoryFragment.arguments = bundle
            return myStuffCategoryFragment
        }
    }
}
