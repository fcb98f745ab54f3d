package uk.brinerix.template

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.brinerix.template.mvp.landingscreen.layouts.DynamicLandingScreenActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity
import uk.brinerix.template.mvp.update.UpdateActivity

/** The app's start, from the launcher, against the server stand-in. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {

    private fun AppHost.screenTypes() = screens.map { it.javaClass }

    @Test
    fun launcherLeadsToTheLandingWhoseBrowseOpensTheFirstMenuPage() = AppHost().use { host ->
        val landing = host.start()
        assertEquals(listOf(LaunchScreenActivity::class.java, SplashScreenActivity::class.java,
            DynamicLandingScreenActivity::class.java), host.screenTypes())

        val buttons = landing.findViewById<RecyclerView>(R.id.landing_buttons_recycler)
        // The list binds only rows near the visible ones, so it is scrolled to its last row and
        // given 500 ms to lay out before find walks the views for Browse.
        buttons.scrollToPosition(buttons.adapter!!.itemCount - 1)
        host.settle(500)
        AppHost.find(buttons, "Browse")!!.performClick()
        val main = host.follow()

        assertEquals(MainActivity::class.java, main.javaClass)
        // The stand-in's main menu, and its home screen's first playlists with their titles.
        val menu = AppHost.texts(main.findViewById(R.id.side_menu_options_rv))
        // Each list is passed as the message, so a failure shows the texts that were found.
        assertTrue(menu.toString(), menu.containsAll(listOf("Home", "Movies", "Series", "TV guide", "Live TV")))
        val page = AppHost.texts(main.findViewById(R.id.container))
        assertTrue(page.toString(), page.containsAll(listOf("The Long Harbour", "Coastal Stories", "Movies", "Paper Lanterns")))
    }

    @Test
    fun forcedUpdateStopsAtTheStoreDialog() = AppHost().use { host ->
        host.server.setBuildNumbers(2, 2)
        host.start()
        assertEquals(SplashScreenActivity::class.java, host.screens.last().javaClass)
        // The store dialog is a popup window over the splash screen, which start never leaves.
        val dialog = shadowOf(host.app).latestPopupWindow
        assertTrue(dialog.isShowing)
        assertTrue(AppHost.texts(dialog.contentView).toString(), AppHost.find(dialog.contentView, "Go to store") != null)
    }

    @Test
    fun updateNeededOpensTheUpdateScreen() = AppHost().use { host ->
        host.server.setBuildNumbers(1, 2)
        assertEquals(UpdateActivity::class.java, host.start().javaClass)
    }
}
