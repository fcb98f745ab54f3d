/*
 * Keeps one shared current menu, either a side drawer menu or a bottom menu, and forwards
 * configuration calls to it. setSideMenu or setBottomMenu must run first: each inflates a layout
 * into the given parent, finds the fragment with id R.id.fragment, and stores it as the current
 * menu. Later calls replace it, so every other method acts on whichever menu was set last and
 * returns or does nothing while none is set. For the side menu it also links an
 * ActionBarDrawerToggle to the DrawerLayout and can slide the content along with the drawer.
 */
package uk.brinerix.template.widgets.utils

import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import kotlin.jvm.JvmStatic
import uk.brinerix.template.R
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.databinding.BottomMenuFragmentBinding
import uk.brinerix.template.databinding.SideMenuFragmentBinding
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.widgets.Globals
import uk.brinerix.template.widgets.widgets.interfaces.OnMenuOptionClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnProfileContainerClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnSocialClickListener
import uk.brinerix.template.widgets.widgets.views.menus.BottomMenu
import uk.brinerix.template.widgets.widgets.views.menus.Menu
import uk.brinerix.template.widgets.widgets.views.menus.SideMenu

object MenuUtils {

    val TAG = MenuUtils::class.java.simpleName
    /**
     * Shared by every method below; it stays null until a set call finds a fragment of the
     * expected type.
     */
    private var menu : Menu? = null
    private var instance: MenuUtils? = null

    fun getMenu() = menu

    @JvmStatic
    fun getInstance() : MenuUtils{
        if (instance == null) {
            instance = this
        }
        return instance!!
    }

    fun setSideMenu(
        activity: FragmentActivity?,
        drawerLayout : DrawerLayout?,
        toolbar: Toolbar?,
        container: ViewGroup?,
        menuOptionsArray : List<Any>?,
        contentIsPushed : Boolean,
        isRTL : Boolean,
        dimColor : Int,
        selectionMode: SideMenu.SelectionMode?,
        menuWidth : Int,
        menuItemSelectedTextColor : Int,
        menuItemNotSelectedTextColor : Int,
        menuBackgroundColor : Int
    ){
        // The toolbar may be null, but the activity, drawer and content container are required.
        if(activity == null || drawerLayout == null || container == null) return

        activity?.let {
            // Attaching to drawerLayout adds the fragment, which is then looked up by
            // R.id.fragment; if that fragment is not a SideMenu, the early return leaves any
            // earlier menu in place.
            SideMenuFragmentBinding.inflate(it.layoutInflater, drawerLayout, true)

            var sideMenu = it.supportFragmentManager.findFragmentById(R.id.fragment) as? SideMenu
            if(sideMenu == null)
                return

            // Colours and width go to the new menu before its options are set.
            this.menu = sideMenu
            this.menu?.setSelectedColor(menuItemSelectedTextColor)
            this.menu?.setNotSelectedColor(menuItemNotSelectedTextColor)
            this.menu?.setBackgroundColor(menuBackgroundColor)
            this.menu?.setWidth(menuWidth)

            (this.menu as? SideMenu)?.setSelectionMode(selectionMode)

            //Set menu options
            setMenuOptions(menuOptionsArray)

            //Set sync with the menu
            val toggle = object : ActionBarDrawerToggle(
                it,
                drawerLayout,
                toolbar,
                R.string.empty,
                R.string.empty
            ){
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    super.onDrawerSlide(drawerView, slideOffset)
                    // When contentIsPushed is false, the container keeps its position and only the
                    // drawer moves.
                    if(!contentIsPushed || container == null) return
                    // The container moves by the visible part of the drawer, for example a 300 px
                    // drawer at slideOffset 0.5 gives 150, or -150 when isRTL is true.
                    val offset = drawerView.width * slideOffset * if(isRTL) -1 else 1
                    container?.translationX = offset
                }
            }
            //Overridde navigation-icon click action
            toggle.toolbarNavigationClickListener = View.OnClickListener {
                // The navigation icon opens or closes the START drawer through closeOrOpenDrawer.
                closeOrOpenDrawer(drawerLayout, it)
            }
            drawerLayout?.addDrawerListener(toggle)
            // syncState runs after the listener is added so the toolbar icon matches the drawer's
            // current open or closed state.
            toggle.syncState()

            //Set the scrim color
            drawerLayout?.setScrimColor(dimColor)
        }
    }

    /**
     * Only the START drawer is handled; with a null drawerLayout both branches do nothing.
     */
    private fun closeOrOpenDrawer(drawerLayout: DrawerLayout?, view: View) {
        if(drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawer(GravityCompat.START)
        }else{
            drawerLayout?.openDrawer(GravityCompat.START)
        }
    }

    fun setBottomMenu(activity: FragmentActivity?,
                      menuContainer : ViewGroup?,
                      bottomOptions : List<Any>?,
                      menuItemSelectedTextColor : Int,
                      menuItemNotSelectedTextColor : Int,
                      menuBackgroundColor : Int,
                      navigationMode : BottomMenu.NavigationMode?
    ){

        activity?.let{
            BottomMenuFragmentBinding.inflate(it.layoutInflater, menuContainer, true)

            // Same fragment lookup as the side menu; if the fragment is not a BottomMenu the
            // method returns and the earlier menu stays current. No width is set here.
            val bottomMenu = activity?.supportFragmentManager?.findFragmentById(R.id.fragment) as? BottomMenu
                ?: return

            this.menu = bottomMenu
            this.menu?.setSelectedColor(menuItemSelectedTextColor)
            this.menu?.setNotSelectedColor(menuItemNotSelectedTextColor)
            this.menu?.setBackgroundColor(menuBackgroundColor)

            (this.menu as? BottomMenu)?.setNavigationMode(navigationMode)

            //Set the menu options
            setMenuOptions(bottomOptions)
        }
    }

    /**
     * Like the setters below, this returns silently while no menu has been set.
     */
    fun setMenuOptions(menuOptions : List<Any>?){
        menu ?: return

        menu?.setMenuOptions(menuOptions)
    }

    fun setSelectedMenuOption(option: Any?){
        menu ?: return

        menu?.setItemSelected(option)
    }

    fun setOnProfileContainerListener(onProfileContainerListener : OnProfileContainerClickedListener?){
        menu ?: return

        // A bottom menu gets no listener, only a logged warning.
        if(menu is SideMenu)
            (menu as? SideMenu)?.setProfileClickedListener(onProfileContainerListener)
        else
            Log.w(
                TAG,
                "Trying to set a profile click listener on a bottom menu??? Are you stupid?"
            )
    }

    /**
     * Same rule as the profile listener: only a SideMenu receives it.
     */
    fun setOnSocialClickListener(socialClickListener: OnSocialClickListener?){
        menu ?: return

        if(menu is SideMenu)
            (menu as? SideMenu)?.setSocialClickListener(socialClickListener)
        else
            Log.w(
                TAG,
                "Trying to set a social click listener on a bottom menu??? Are you stupid?"
            )
    }

    /**
     * profile.image.imageUrl is used first when it is non-empty. A relative value such as
     * img/a.png becomes the base URL followed by ../img/a.png, while an absolute URI is passed
     * through unchanged.
     */
    fun setMenuProfile(profile : ProfilesResponse.Profile?, email : String?, name : String?){
        val imageUrl = profile?.image?.imageUrl
        if(imageUrl != null && imageUrl.isNotEmpty()){
            val uri = Uri.parse(imageUrl)
            if(uri.isRelative)
                setMenuProfile(null, null,
                    null, "${ApiUtils.getBaseUrl()}../$imageUrl", email, name)
            else
                setMenuProfile(null,
                    null,
                    null,
                    imageUrl,
                    email,
                    name
                )
            return
        }
        // The avatar URL is the fallback, and a relative value is prefixed with the base URL and
        // ../avatars/. When both values are null or empty, an empty string is sent as the image
        // URL.
        val imageUrl2 = profile?.avatar?.url

        val emptyImageUrl = if(imageUrl2 != null && imageUrl2.isNotEmpty()){
            val uri = Uri.parse(imageUrl2)
            if(uri.isRelative)
                "${ApiUtils.getBaseUrl()}../avatars/$imageUrl2"
            else
                imageUrl2
        }else ""

        // Every call from this overload passes null for userType, logoUrl and greetingText, so the
        // greeting and logo are skipped and the user type is set to null.
        setMenuProfile(null, null, null, emptyImageUrl, email, name)
    }

    private fun setMenuProfile(
        userType: String?,
        logoUrl: String?,
        greetingText: String?,
        imageUrl: String?,
        email: String?,
        displayName: String?
    ){
        // Besides the bottom-menu return, a null menu also makes every SideMenu cast below fail,
        // so nothing is set.
        if(isBottomMenu()) return //bottom menu does not need this setters

        if(greetingText != null)
            (menu as? SideMenu)?.setGreetingText()
        if(logoUrl != null)
            (menu as? SideMenu)?.setLogoImageUrl(logoUrl)
        (menu as? SideMenu)?.setUserType(userType)
        (menu as? SideMenu)?.setProfileImageUrl(imageUrl)
        (menu as? SideMenu)?.setEmail(email)
        (menu as? SideMenu)?.setProfileName(displayName)
    }

    /**
     * When Globals.showSocialIconsOnSideMenu is false, an empty list is sent so the menu shows no
     * social icons.
     */
    fun setMenuSocialNetworks(socialMedias: List<Any>?){
        (menu as? SideMenu)?.setSocialMedias(
            if (Globals.showSocialIconsOnSideMenu) socialMedias else mutableListOf()
        )
    }

    /**
     * Only a SideMenu has profile data to clear.
     */
    fun clearProfile(){
        if(menu == null) return

        (menu as? SideMenu)?.clearProfile()
    }

    fun isSideMenu() = menu is SideMenu

    fun isBottomMenu() = menu is BottomMenu

    /**
     * Returns 0 when no menu is set, which looks the same as the first position being selected.
     */
    fun getSelectedPosition() = menu?.selectedPosition ?: 0

    fun getOnMenuOptionClickedListener() : OnMenuOptionClickedListener? = menu?.getOnMenuOptionClickedListener()

    /**
     * Calls made before a menu exists are dropped rather than stored for later.
     */
    fun setOnMenuOptionClickedListener(listener : OnMenuOptionClickedListener?){
        menu ?: return
        menu?.setMenuOptionClickedListener(listener)
    }
}
