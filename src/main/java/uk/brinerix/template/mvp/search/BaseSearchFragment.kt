/*
 * Runs a search screen: subclasses supply the data binding, the SearchView widget and the result,
 * error and analytics handling, while this class wires arguments, toolbar, keyboard, paging and
 * clicks to a SearchPresenter. The presenter is created lazily with this fragment as its view and
 * is detached in onDestroy. Data flows out through presenter calls such as loadMoreForPlaylist,
 * checkParentalPin and checkEntitlements, and comes back through the SearchView callbacks
 * overridden here. Channel clicks go through a login check, then an entitlement check. A parental
 * PIN popup is kept in popupWindow so that onPinCheck can close it when the PIN is accepted.
 */
package uk.brinerix.template.mvp.search

import android.content.Context.INPUT_METHOD_SERVICE
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.PopupWindow
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.TextUtilsCompat
import androidx.databinding.ViewDataBinding

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import uk.brinerix.template.R
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.extensions.loadString
import uk.brinerix.template.extensions.unparcel
import uk.brinerix.template.models.appiumAccessibilityIDs.SearchAccessibilityIDs
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.SearchResponse
import uk.brinerix.template.mvp.base.BaseOptionsFragment
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.utils.AppUtils
import uk.brinerix.template.utils.LocalConfigUtils
import uk.brinerix.template.utils.PopupUtils
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel
import uk.brinerix.template.widgets.widgets.views.blocks.TabWidget

abstract class BaseSearchFragment<T : ViewDataBinding> : BaseOptionsFragment(), SearchView  {

    /**
     * Bundle keys whose values onCreateView reads back with unparcel.
     */
    companion object {
        const val ARG_ACCESSIBILITY_IDS = "ARG_ACCESSIBILITY_IDS"
        const val ARG_SEARCH_MENU_OPTION = "ARG_SEARCH_MENU_OPTION"
    }

    /**
     * Assigned at the start of onCreateView, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var binding: T
    protected abstract fun getBindingFromLayout(inflater: LayoutInflater, container: ViewGroup?) : T

    protected var searchAccessibilityIDs: SearchAccessibilityIDs? = null
    protected val presenter by lazy { SearchPresenter(this, CmsRepositoryImpl()) }
    protected abstract val searchView: androidx.appcompat.widget.SearchView?
    protected abstract fun onLaunchKeyboard()

    /**
     * Null when the host activity does not implement ActivityCallbacks, which turns every toolbar,
     * menu, loading and keyboard call below into a no-op.
     */
    protected val activityCallbacks: ActivityCallbacks? by lazy {
        activity as? ActivityCallbacks
    }

    /**
     * Null if there is no context at first access, and lazy keeps that first result.
     */
    protected val firebaseAnalytics: FirebaseAnalytics? by lazy {
        return@lazy context?.let { FirebaseAnalytics.getInstance(it) }
    }

    protected abstract val onQueryTextListener: OnSearchTextViewListener

    /**
     * Adapts two lambdas to the AppCompat listener, turning a null query into an empty string so
     * the lambdas never receive null.
     */
    class OnSearchTextViewListener(
        val onQueryTextSubmitFun: (String) -> Boolean,
        val onQueryTextChangeFun: (String) -> Boolean
    ) : androidx.appcompat.widget.SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            return onQueryTextSubmitFun(query ?: "")
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            return onQueryTextChangeFun(newText ?: "")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = getBindingFromLayout(inflater, container)

        menuOptions = arguments?.unparcel(ARG_SEARCH_MENU_OPTION)
        searchAccessibilityIDs = arguments?.unparcel(ARG_ACCESSIBILITY_IDS)
        searchView?.apply {
            // Direction follows presenter.appLanguage, not the device locale: a language such as
            // "ar" gives RTL text, while "en" gives LTR.
            textDirection = if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale(presenter.appLanguage)) == View.LAYOUT_DIRECTION_RTL) {
                View.TEXT_DIRECTION_RTL
            } else {
                View.TEXT_DIRECTION_LTR
            }

            // Replacing the close button's listener with an empty one means tapping it runs no
            // action.
            findViewById<AppCompatImageView>(R.id.search_close_btn)
                .setOnClickListener { }
        }

        // Sets an initial title; onResume sets it again and may replace it with the menu option's
        // name.
        activityCallbacks?.setToolbarTitle(
            loadString(presenter, R.string.search_key_title),
            presenter.appSettings?.logoImage?.url ?: "",
            presenter.showLogoNavigation(),
            presenter.showLogoNavigation(),
            searchAccessibilityIDs?.pageTitle
        )

        return binding.root
    }

    override fun onResume() {
        super.onResume()

        // Starts from the search title; a menu option with a non-zero id selects that menu entry
        // and supplies its name, e.g. id 5 named "Find" gives the title "Find", while id 0 keeps
        // the search title.
        var pageTitle = loadString(presenter, R.string.search_key_title)
        menuOptions?.let {
            if(it.id != 0) {
                activityCallbacks?.selectMenu(it.id)
                pageTitle = it.name
            }
        }
        activityCallbacks?.setToolbarTitle(
            pageTitle,
            presenter.appSettings?.logoImage?.url ?: "",
            presenter.showLogoNavigation(),
            presenter.showLogoNavigation(),
            searchAccessibilityIDs?.pageTitle
        )

    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard so it does not stay open over the next screen.
        activityCallbacks?.hideKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    /**
     * On the main thread, waits delay milliseconds (300 by default), clears the current focus,
     * lets the subclass focus its field, then forces the soft keyboard only when the input method
     * is not already accepting text, because toggleSoftInput would otherwise hide an open
     * keyboard.
     */
    protected fun launchKeyboardWithDelay(delay: Long = 300) {
        GlobalScope.launch(Dispatchers.Main) {
            delay(delay)
            activity?.currentFocus?.clearFocus()
            onLaunchKeyboard()
            val imm = activity?.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
            if (imm != null && !imm.isAcceptingText) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
    }

    /**
     * Loading is cleared one second after the click is handed to AppUtils.dealWithItemClick.
     */
    override fun goToDealWithClick(clickedObject: Contents?, listItems: List<Contents>) {
        Handler().postDelayed({ displayLoading(false) }, 1000)
        AppUtils.dealWithItemClick(this, null, clickedObject)
    }

    override fun displayLoading(isLoading: Boolean) {
        activityCallbacks?.setIsLoading(isLoading)
    }

    override fun onTabClicked(tabIndex: Int, content: List<Contents>, tabWidget: TabWidget) {}
    abstract override fun displayNoMoreAssetsForPlaylist(widget: BasicWidget?)

    /**
     * A GridCarousel receives the page and keeps nextPageUrl for further paging; other widgets
     * append and rebuild, and a null widget is ignored.
     */
    override fun displayPlaylistPage(widget: BasicWidget?, contents: List<Contents>, nextPageUrl: String?) {
        if(widget is GridCarousel) {
            widget.addItems(contents)
            widget.setNextPageUrl(nextPageUrl)
        } else {
            widget?.addItems(contents)
            widget?.build()
        }
    }

    //Parental Control Pin
    protected var popupWindow: PopupWindow = PopupWindow()
    /**
     * The returned popup is stored so that onPinCheck can dismiss it after a successful check.
     */
    override fun displayPinPopup(clickedObject: Contents?, listItems: List<Contents>) {
        val callbacks = ParentalPinPopupCallback()
        this.popupWindow = PopupUtils.displayInsertPinPopupFromWidgetsItem(
            activity,
            loadString(presenter, R.string.insert_pin_key),
            loadString(presenter, R.string.pin_key),
            loadString(presenter, R.string.confirm),
            loadString(presenter, R.string.cancel),
            loadString(presenter, R.string.pin_length_wrong_key),
            callbacks,
            clickedObject,
            listItems
        )
    }

    /**
     * Declared inner so it can reach the presenter and displayLoading of the enclosing fragment.
     */
    inner class ParentalPinPopupCallback :
        PopupUtils.ParentalPinPopupFromWidgetsItemClickCallbacks {

        override fun onPopupDismiss() {
            displayLoading(false)
        }

        /**
         * A null list becomes empty before the check; the presenter reports the outcome through
         * onPinCheck.
         */
        override fun onPinInserted(pin: String?, clickedObject: Contents?, listItems: List<Contents>?) {
            presenter.checkParentalPin(pin, clickedObject, listItems ?: emptyList())
        }
    }

    /**
     * On success, the popup closes and the click proceeds as usual; on failure, only a toast with
     * the message is shown and the popup stays open for another try.
     */
    override fun onPinCheck(successful: Boolean, message: String?, clickedObject: Contents?, listItems: List<Contents>) {
        if(successful) {
            if (popupWindow.isShowing) {
                popupWindow.dismiss()
            }
            goToDealWithClick(clickedObject, listItems)
        } else {
            Toast.makeText(this@BaseSearchFragment.activity!!, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A SearchActivity host shows its own loading container; any other host uses the shared
     * loading flag.
     */
    override fun loadMore(widget: BasicWidget?, playlistId: String?, nextPageUrl: String?) {
        val activity = activity as? SearchActivity
        if (activity != null) {
            activity.changeLoadingContainerVisibility(true)
        } else {

            this.displayLoading(true)
        }
        presenter.loadMoreForPlaylist(widget, nextPageUrl)
    }

    /**
     * Uses the SearchView interface's implementation of this overload explicitly.
     */
    override fun loadMore(params: OnLoadMoreListener.LoadMoreParams?) {
        super<SearchView>.loadMore(params)
    }

    /**
     * The type check ignores case, so "Channels" matches; a null clickedObject or type fails the
     * check and goes to AppUtils.dealWithItemClick.
     */
    override fun onItemClicked(widget: BasicWidget, playListId: String, position: Int, clickedObject: Contents?) {
        if(clickedObject?.type.equals("channels", true)) {
            // When playback needs authentication and the user is logged out, a toast is shown and
            // the login screen opens instead of checking entitlements.
            if(LocalConfigUtils.requiresAuthToPlayFullVideo() && !presenter.isUserLoggedIn()) {
                Toast.makeText(activity!!, loadString(presenter, R.string.login_required_playback_key), Toast.LENGTH_SHORT).show()
                startActivity(Intent(activity!!, LoginActivity::class.java))
            } else {
                presenter.checkEntitlements(clickedObject?.id.toString(), clickedObject, arrayListOf())
            }
        } else {
            AppUtils.dealWithItemClick(this, null, clickedObject)
        }
    }

    /**
     * Subclasses decide how a submitted query is reported to analytics.
     */
    protected abstract fun sendAnalyticsSearch(query: String)
    abstract override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    abstract override fun onError(error: uk.brinerix.template.models.dto.Error?)
    abstract override fun displayNoResults()
    abstract override fun displaySearchResults(searchResponse: SearchResponse?)
}
