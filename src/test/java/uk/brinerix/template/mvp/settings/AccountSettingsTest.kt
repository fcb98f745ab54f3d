/*
 * Holds the signed-in helpers shared by the settings tests, together with tests for My account,
 * change password, a grid settings page and a language change. The helpers build on each other.
 * signInToTheMainScreen picks the account's profile and opens MainActivity, settingsPage opens
 * Settings from its side menu, and myAccount goes one step further into My account. toastAfter and
 * popup wait on Robolectric's toast and popup shadows. call reads or changes the account over HTTP
 * with the app's tokens, so tests can compare what a screen showed with what the server stored.
 */
package uk.brinerix.template.mvp.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.settings.myaccount.MyAccountActivity
import uk.brinerix.template.mvp.settings.types.DynamicSettingsFragment

/**
 * The sign-in body of the account the tests use. call sends it to login to check which password
 * the server accepts.
 */
internal const val CREDENTIALS = """{"username":"viewer@example.com","password":"Viewer-Pass1"}"""

/** Signs in from the login screen (as LoginActivityTest does) with the account's own profile: the main screen. */
internal fun AppHost.signInToTheMainScreen(): Activity {
    // signIn returns the profile screen. Tapping the account's profile closes that screen, and
    // this is waited for before MainActivity is started.
    val profiles = signIn()
    AppHost.click(profiles.window.decorView, "Sample Viewer")
    settle { profiles.isFinishing }
    return start(Intent(app, MainActivity::class.java))
}

/** The main screen's side-menu option Settings: its page, once its rows show. */
internal fun AppHost.settingsPage(main: Activity): View {
    AppHost.click(main.findViewById(R.id.side_menu_options_rv), "Settings")
    val page = main.findViewById<View>(R.id.container)
    // "About" is the row waited on, as the sign that the settings rows are bound.
    settle { AppHost.find(page, "About") != null }
    return page
}

/** The settings page's My account, once its rows show. */
internal fun AppHost.myAccount(): Activity {
    AppHost.click(settingsPage(signInToTheMainScreen()), "My account")
    // The "Sign out" row is waited on as the sign that the account rows have loaded.
    return follow().also { account -> settle { AppHost.find(account.window.decorView, "Sign out") != null } }
}

/** The text of the toast that [action] leads to. */
internal fun AppHost.toastAfter(action: () -> Unit): String? {
    // The count is taken before the action, so the wait ends only on a toast the action shows. For
    // example, with 3 toasts already shown, settle waits for a fourth.
    val shown = ShadowToast.shownToastCount()
    action()
    settle { ShadowToast.shownToastCount() > shown }
    return ShadowToast.getTextOfLatestToast()
}

/** The popup on show, once its texts are bound. */
internal fun AppHost.popup(): View {
    // A popup can show before its texts are bound, so the wait needs it showing and with at least
    // one text.
    settle { shadowOf(app).latestPopupWindow?.let { it.isShowing && AppHost.texts(it.contentView).isNotEmpty() } == true }
    return shadowOf(app).latestPopupWindow.contentView
}

/** The server stand-in's status and body for a call with the app's session, as another client makes it. */
internal fun AppHost.call(method: String, path: String, json: String? = null): Pair<Int, String> {
    val session = BasePresenter.getInstance()
    // "{token}" in the path becomes the session's accountToken, and is simply removed when there
    // is none.
    val connection = URL(server.apiBaseUrl + path.replace("{token}", session.accountToken.orEmpty())).openConnection() as HttpURLConnection
    connection.requestMethod = method
    // The authToken is sent as a bearer header, so the request acts as the signed-in account.
    connection.setRequestProperty("Authorization", "Bearer ${session.authToken}")
    if (json != null) {
        // A body is written only when json is given, and doOutput is set before the output stream
        // is opened.
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
    }
    // HttpURLConnection's inputStream throws for error statuses, so codes of 400 and above read
    // errorStream instead. A null errorStream gives an empty body, so error codes come back as
    // values.
    val body = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
    return connection.responseCode to (body?.bufferedReader()?.readText() ?: "")
}

/** The account's settings pages, signed in, against the server stand-in. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountSettingsTest {

    @Test
    fun myAccountShowsTheServersAccountAndChangeInfoSavesIt() = AppHost().use { host ->
        val account = host.myAccount()
        assertEquals(MyAccountActivity::class.java, account.javaClass)
        val texts = AppHost.texts(account.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Sample Viewer", "Change info", "Change password", "Parental controls", "Devices")))
        AppHost.click(account.window.decorView, "Change info")
        val info = host.follow()
        assertEquals("viewer@example.com", info.findViewById<EditText>(R.id.username_tiet).text.toString())
        // The update details button is pressed before the name is edited, and update_bt then saves
        // the form.
        info.findViewById<View>(R.id.update_details_bt).performClick()
        info.findViewById<EditText>(R.id.name_tiet).setText("Sam Viewer")
        assertEquals("Profile edited", host.toastAfter { info.findViewById<View>(R.id.update_bt).performClick() })
        assertTrue(info.isFinishing)
        // The new name is read back from the account JSON under "username".
        assertTrue(host.call("GET", "accounts/{token}").second.contains("\"username\":\"Sam Viewer\""))
    }

    @Test
    fun aGridSettingsPageShowsItsRowsAsButtons() = AppHost().use { host ->
        host.server.setSettingsPageType("vertical_grid")
        val main = host.signInToTheMainScreen()
        val page = host.settingsPage(main)
        assertTrue((main as MainActivity).supportFragmentManager.findFragmentById(R.id.container) is DynamicSettingsFragment)
        AppHost.click(page, "My account")
        assertEquals(MyAccountActivity::class.java, host.follow().javaClass)
    }

    @Test
    fun changePasswordRefusesAWrongCurrentPasswordAndSavesANewOne() = AppHost().use { host ->
        AppHost.click(host.myAccount().window.decorView, "Change password")
        val screen = host.follow()
        fun change(current: String) = host.toastAfter {
            screen.findViewById<EditText>(R.id.old_password_tiet).setText(current)
            screen.findViewById<EditText>(R.id.new_password_tiet).setText("New-Pass123")
            screen.findViewById<View>(R.id.change_bt).performClick()
        }
        // A wrong current password gives a toast and keeps the screen open, while the right one
        // changes it and closes the screen.
        assertEquals("The current password is wrong", change("Wrong-Pass1"))
        assertFalse(screen.isFinishing)
        assertEquals("Password changed", change("Viewer-Pass1"))
        assertTrue(screen.isFinishing)
        // Another login with the old password now gets 401 and the new one gets 200, so the server
        // holds the change.
        assertEquals(401, host.call("POST", "login?device_id=tv-1", CREDENTIALS).first)
        assertEquals(200, host.call("POST", "login?device_id=tv-1", CREDENTIALS.replace("Viewer-Pass1", "New-Pass123")).first)
    }

    @Test
    fun anotherLanguageReloadsTheAppWithItsStrings() = AppHost().use { host ->
        val page = host.settingsPage(host.signInToTheMainScreen())
        assertNotNull(AppHost.find(page, "Terms and conditions"))
        AppHost.click(page, "Change language")
        // Picking Español leads to a confirmation popup, and its Continue button reloads the app
        // into MainActivity.
        AppHost.click(host.follow().findViewById(R.id.languages_rv), "Español")
        AppHost.click(host.popup(), "Continue")
        val main = host.follow()
        assertEquals(MainActivity::class.java, main.javaClass)
        // The Spanish title of the terms row shows that the reload used the new strings, and the
        // account's language on the server is now "es".
        assertNotNull(AppHost.find(host.settingsPage(main), "Términos y condiciones"))
        assertTrue(host.call("GET", "accounts/{token}").second.contains("\"language\":\"es\""))
    }
}
