/*
 * Tests for the main screen, started as a guest through the splash screen with its login skipped.
 * Each test clicks menu entries by their visible text and gives the app time to settle. It then
 * checks either the class of the fragment in the main container or the activity that Robolectric
 * recorded as started. The bottom-menu tests must first start the splash, so the presenter holds
 * its settings, then change and save those settings before starting MainActivity again. The
 * navigation tests start NavigationActivity with an option id and read its fragment or its message
 * text.
 */
package uk.brinerix.template.mvp.main

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.epg.EpgFragment
import uk.brinerix.template.mvp.externalWebPage.ExternalWebPageActivity
import uk.brinerix.template.mvp.listing.ListingFragment
import uk.brinerix.template.mvp.livetv.LiveTvFullScreenActivity
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.autoPlay.subtypes.ListingAutoPlayFragment
import uk.brinerix.template.mvp.navigation.NavigationActivity
import uk.brinerix.template.mvp.search.AdvancedSearchFragment
import uk.brinerix.template.mvp.settings.SettingsFragment
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity
import uk.brinerix.template.repositories.local.SettingsRepositoryImpl

/** The main screen's menus, from the app's start as a guest, against the server stand-in. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NavigationTest {

    /**
     * The result of start is cast to MainActivity, so the test fails with a cast error if the
     * splash ends on any other screen.
     */
    private fun AppHost.main() =
        start(Intent(app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true)) as MainActivity

    /**
     * Yields the class, not the instance, of the fragment now in R.id.container, or null when that
     * container is empty, so tests can compare it directly with an expected fragment class.
     */
    private fun MainActivity.page() = supportFragmentManager.findFragmentById(R.id.container)?.javaClass

    @Test
    fun eachSideMenuOptionOpensItsPageAndIsMarked() = AppHost().use { host ->
        val main = host.main()
        val menu = main.findViewById<View>(R.id.side_menu_options_rv)
        // Each pair is a menu label and the fragment its click must put in the container. "Movies"
        // and "Home" both expect ListingFragment, so only the selection check tells them apart.
        // "Home" comes last, so the loop returns to it from another page.
        val pages = listOf("Movies" to ListingFragment::class.java, "TV guide" to EpgFragment::class.java,
            "Search" to AdvancedSearchFragment::class.java, "Settings" to SettingsFragment::class.java,
            "Spotlight" to ListingAutoPlayFragment::class.java, "Home" to ListingFragment::class.java)
        for ((name, page) in pages) {
            AppHost.click(menu, name)
            // Settling after each click lets the page change and the menu's marking land before
            // either is read.
            host.settle(500)
            assertEquals(name, page, main.page())
            // Collects every menu label whose view is selected. The list must be exactly the
            // clicked name, so a previous option still marked, or two marked options, fails.
            assertEquals(name, listOf(name), AppHost.texts(menu).filter { AppHost.find(menu, it)!!.isSelected })
        }
        // The options that open screens of their own.
        val screens = listOf("Live TV" to LiveTvFullScreenActivity::class.java, "Sign in" to LoginActivity::class.java,
            "Help centre" to ExternalWebPageActivity::class.java)
        // These options start activities instead of swapping the container. nextStartedActivity
        // takes each recorded intent off Robolectric's queue, so every loop pass reads the one its
        // own click started.
        for ((name, screen) in screens) {
            AppHost.click(menu, name)
            host.settle(300)
            assertEquals(name, screen.name, shadowOf(host.app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun bottomMenuOpensAnOptionPickedUnderMore() = AppHost().use { host ->
        host.start(Intent(host.app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        // The splash must run first, or appSettings is null and the !! fails. The orientation is
        // saved before MainActivity starts, so that screen reads "bottom".
        SettingsRepositoryImpl().setSettings(BasePresenter.getInstance().appSettings!!.apply { menuOrientation = "bottom" })
        val main = host.start(Intent(host.app, MainActivity::class.java)) as MainActivity
        val bar = main.findViewById<View>(R.id.bottom_menu_recycler_view)
        // Only four options plus "More" fit in the bar, so Settings is reachable only through
        // More's dialog.
        assertEquals(listOf("Home", "Movies", "Series", "TV guide", "More"), AppHost.texts(bar))

        AppHost.click(bar, "More")
        val more = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's labels are read from its adapter, so Settings is clicked by name and not at
        // a fixed position.
        val names = (0 until more.listView.adapter.count).map { more.listView.adapter.getItem(it).toString() }
        more.listView.performItemClick(null, names.indexOf("Settings"), 0)
        host.settle(500)
        assertEquals(SettingsFragment::class.java, main.page())
    }

    @Test
    fun aBottomMenuWithoutOptionsStillOpens() = AppHost().use { host ->
        host.start(Intent(host.app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        SettingsRepositoryImpl().setSettings(BasePresenter.getInstance().appSettings!!.apply { menuOrientation = "bottom" })
        // The options are emptied after the settings are saved and before MainActivity starts. The
        // check is that the bar is still built, just with no entries.
        BasePresenter.getInstance().replaceLocalOptions(emptyList())
        val main = host.start(Intent(host.app, MainActivity::class.java)) as MainActivity
        assertEquals(emptyList<String>(), AppHost.texts(main.findViewById(R.id.bottom_menu_recycler_view)))
    }

    @Test
    fun aNavigationTileOpensItsMenuPage() = AppHost().use { host ->
        val list = host.main().findViewById<RecyclerView>(R.id.playlists_rv)
        // The "All series" tile sits near the end of the list, and a RecyclerView only lays out
        // rows near its scroll position, so the list is scrolled there before the click looks for
        // the text.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        host.settle(500)
        AppHost.click(list, "All series")
        val page = host.follow()

        assertEquals(NavigationActivity::class.java, page.javaClass)
        host.settle(500)
        val texts = AppHost.texts(page.findViewById(R.id.fragment_container))
        assertTrue(texts.toString(), texts.containsAll(listOf("Coastal Stories", "Little Inventors")))
    }

    @Test
    fun aNewNavigationToTheOpenScreenShowsItsPage() = AppHost().use { host ->
        host.main()
        // The menu's option 12 is the series page, 17 the settings.
        val page = host.start(Intent(host.app, NavigationActivity::class.java).putExtra(NavigationActivity.ASSET_ID_ARG, "12")) as NavigationActivity
        host.deliver(Intent(host.app, NavigationActivity::class.java).putExtra(NavigationActivity.ASSET_ID_ARG, "17"))
        host.settle(500)
        assertEquals(SettingsFragment::class.java, page.supportFragmentManager.findFragmentById(R.id.fragment_container)?.javaClass)
    }

    @Test
    fun aNavigationToAPageThatNoScreenHostsSaysSo() = AppHost().use { host ->
        host.main()
        // The live TV player's option opens a player, not a page.
        val page = host.start(Intent(host.app, NavigationActivity::class.java).putExtra(NavigationActivity.ASSET_ID_ARG, "14"))
        // The whole window's texts are searched, so the title and the message are each found
        // wherever the screen puts them.
        assertTrue(AppHost.texts(page.window.decorView).containsAll(listOf("Page not supported", "This page is not supported")))
    }
}
