/*
 * Covers the pages reached from the settings list and the side menu, and how two bad pages fail.
 * The settingsItem helper opens the main screen through the splash, opens Settings, waits until
 * the wanted title is listed, taps it and follows to its activity. The failure tests start
 * StaticActivity or ExternalWebPageActivity directly with an item or an address that cannot be
 * shown, and expect the screen to finish with a toast.
 */
package uk.brinerix.template.mvp.settings.staticpages

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.mvp.details.texts
import uk.brinerix.template.mvp.externalWebPage.ExternalWebPageActivity
import uk.brinerix.template.mvp.settings.about.AboutActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity

/** The static pages of the settings, the about page and a menu's web page. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StaticPagesTest {

    private fun AppHost.main() = start(Intent(app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))

    /** Taps the settings' item of [title] and follows it to its page. */
    private fun AppHost.settingsItem(title: String): Activity {
        val main = main()
        AppHost.click(main.findViewById(R.id.side_menu_options_rv), "Settings")
        // Rows appear only after the settings load, so the wait is for the wanted title itself.
        settle { AppHost.texts(main.findViewById(R.id.container)).contains(title) }
        AppHost.click(main.findViewById(R.id.container), title)
        return follow()
    }

    @Test
    fun termsFromTheSettingsShowTheirPage() = AppHost().use { host ->
        val page = host.settingsItem("Terms and conditions")
        // The page's body loads after the screen opens, so the wait is for a known line of its
        // text.
        host.settle { page.texts().any { it.contains("personal, non-commercial") } }

        assertEquals(StaticActivity::class.java, page.javaClass)
        assertEquals("Terms and conditions", page.title)
        assertTrue(page.texts().toString(), page.texts().any { it.contains("Use of this service is for personal, non-commercial viewing.") })
    }

    @Test
    fun aPageOnAPhoneShowsTheVerticalBackground() = AppHost().use { host ->
        host.server.setBackgroundImages("${host.server.apiBaseUrl}portrait.png", "${host.server.apiBaseUrl}landscape.png")
        val page = host.settingsItem("Terms and conditions")

        assertEquals(StaticActivity::class.java, page.javaClass)
        // On this portrait phone size only the portrait image is requested, and the request log is
        // printed if the check fails.
        assertTrue(host.server.requests.toString(), host.server.requests.any { "/portrait.png" in it })
        assertFalse(host.server.requests.toString(), host.server.requests.any { "/landscape.png" in it })
    }

    @Test
    fun aboutFromTheSettingsShowsTheAppAndTheDevice() = AppHost().use { host ->
        val about = host.settingsItem("About")

        assertEquals(AboutActivity::class.java, about.javaClass)
        // The version line is compared as exact text together with the device labels.
        assertTrue(about.texts().toString(), about.texts().containsAll(listOf("Version", "3.0.60 - P.728c6cca0", "Device", "Model", "Device ID")))
    }

    @Test
    fun helpCentreFromTheMenuLoadsItsWebPage() = AppHost().use { host ->
        val main = host.main()
        AppHost.click(main.findViewById(R.id.side_menu_options_rv), "Help centre")
        val page = host.follow()

        assertEquals(ExternalWebPageActivity::class.java, page.javaClass)
        assertEquals("Help centre", page.title)
        // Robolectric's WebView shadow records the last URL loaded, which must be the server's
        // static/help address.
        assertEquals(host.server.apiBaseUrl + "static/help", shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun aPageTheServerDoesNotHaveClosesWithTheServersError() = AppHost().use { host ->
        host.main()
        // The settings' intent for an informative item whose page the server doesn't hold.
        val item = SettingsItem("withdrawn", "Withdrawn", SettingsItem.STATIC_TYPE_INFORMATIVE, "Read", "Withdrawn", "")
        val page = host.start(Intent(host.app, StaticActivity::class.java).putExtra(StaticActivity.ARG_STATIC, Parcels.wrap(item)))
        host.settle { page.isFinishing }

        assertTrue(page.isFinishing)
        // The toast carries the server's own error text for the missing page.
        assertEquals("No page withdrawn", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aWebPageWithoutAValidAddressClosesWithAnError() = AppHost().use { host ->
        ExternalWebPageActivity.startActivity(host.main(), "Broken link", "not a web address")
        val page = host.follow()

        assertTrue(page.isFinishing)
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast())
    }
}
