/*
 * Exercises the devices list and the parental controls reached from My account. Each test signs in
 * through the shared myAccount helper and drives the screen. It then checks the account's state
 * through call, which sends requests with the app's own session tokens. The devices helper first
 * logs in a second device, tv-1, so that the list holds two rows. The parental tests start from a
 * stored rating of "15 and over" and the parental PIN 1234.
 */
package uk.brinerix.template.mvp.settings

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter

/** Devices and parental controls from My account, against the server stand-in. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountControlsTest {

    /** The row of [list] that shows [text]. */
    private fun row(list: RecyclerView, text: String): View {
        // find searches every descendant of the list, and a missing text fails with all of the
        // list's texts in the message.
        var view = AppHost.find(list, text) ?: throw AssertionError("No \"$text\" in ${AppHost.texts(list)}")
        // Climbs from the matched text view until its parent is the RecyclerView itself, giving
        // the whole row so that the row's own buttons can be found.
        while (view.parent !== list) view = view.parent as View
        return view
    }

    private fun AppHost.devices(): RecyclerView {
        val account = myAccount()
        // The second device logs in as another client before Devices is opened, so that the list
        // loads with two rows.
        call("POST", "login?device_type=tv&device_id=tv-1", CREDENTIALS)
        AppHost.click(account.window.decorView, "Devices")
        // Waits for exactly two rows, this device's and tv-1's.
        return follow().findViewById<RecyclerView>(R.id.devices_rv).also { list -> settle { list.childCount == 2 } }
    }

    @Test
    fun removingAnotherDeviceEndsItsSession() = AppHost().use { host ->
        val list = host.devices()
        // The other device's row text joins the device_type and device_id sent at its login.
        row(list, "tv tv-1").findViewById<View>(R.id.delete_image_view).performClick()
        host.settle { AppHost.find(list, "tv tv-1") == null }
        assertEquals(1, list.adapter!!.itemCount)
        // The second element of the pair is the response body of the sessions list, which must no
        // longer name tv-1.
        assertFalse(host.call("GET", "accounts/{token}/sessions").second.contains("tv-1"))
    }

    @Test
    fun removingThisDeviceAsksFirstThenSignsOut() = AppHost().use { host ->
        val list = host.devices()
        // This device's row is found by its "Active now" text, and deleting it opens a
        // confirmation popup instead of removing the row at once.
        row(list, "Active now").findViewById<View>(R.id.delete_image_view).performClick()
        val question = host.popup()
        assertTrue(AppHost.texts(question).toString(), AppHost.find(question, "You will be signed out") != null)
        AppHost.click(question, "Yes")
        host.settle { !BasePresenter.getInstance().isUserLoggedIn() }
        assertFalse(BasePresenter.getInstance().isUserLoggedIn())
    }

    @Test
    fun aNewAgeRatingIsSavedOnlyWithTheParentalPin() = AppHost().use { host ->
        AppHost.click(host.myAccount().window.decorView, "Parental controls")
        val screen = host.follow()
        val list = screen.findViewById<RecyclerView>(R.id.parental_controls_rv)
        host.settle { list.childCount > 0 }
        assertTrue(row(list, "15 and over").findViewById<RadioButton>(R.id.age_rating_rb).isChecked)
        AppHost.click(list, "Parental guidance")
        // Save is a menu item, so Robolectric's activity shadow clicks it by its id.
        shadowOf(screen).clickMenuItem(R.id.menu_save)
        // Each call waits for the PIN popup, types the PIN into it and confirms.
        fun enter(pin: String) = host.popup().let { popup ->
            popup.findViewById<EditText>(R.id.pin_tiet).setText(pin)
            popup.findViewById<View>(R.id.popup_confirm).performClick()
        }
        val saved = { host.call("GET", "accounts/{token}").second.contains("\"name\":\"Parental guidance\"") }
        // A wrong PIN gives a toast and saves nothing, and the popup stays showing, so the second
        // enter reuses it.
        assertEquals("The parental PIN is wrong", host.toastAfter { enter("9999") })
        assertFalse(saved())
        assertTrue(shadowOf(host.app).latestPopupWindow.isShowing)
        enter("1234")
        // saved is passed as the done condition, so the wait ends once the server's account JSON
        // holds the new rating.
        host.settle(done = saved)
        assertTrue(saved())
    }

    @Test
    fun changePinRefusesTheOldPinAsTheNewOne() = AppHost().use { host ->
        AppHost.click(host.myAccount().window.decorView, "Parental controls")
        host.follow().findViewById<View>(R.id.change_pin_bt).performClick()
        val screen = host.follow()
        fun change(old: String, new: String) = host.toastAfter {
            screen.findViewById<EditText>(R.id.old_password_tiet).setText(old)
            screen.findViewById<EditText>(R.id.new_password_tiet).setText(new)
            screen.findViewById<View>(R.id.change_bt).performClick()
        }
        // Using the old PIN as the new one is refused with a toast, and then a real change to 4321
        // is accepted.
        assertEquals("The new PIN can't be the old one", change("1234", "1234"))
        assertEquals("PIN changed", change("1234", "4321"))
        // The server's PIN check answers 204 for 4321, so the change reached the account.
        assertEquals(204, host.call("POST", "accounts/{token}/parental_pin/check", """{"parentalpin":"4321"}""").first)
    }
}
