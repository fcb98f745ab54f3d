/*
 * Drives the register screen end to end. Each test starts an AppHost, opens the splash screen with
 * ARG_IGNORE_LOGIN and then opens RegisterActivity on top of it. The fill helper sets the three
 * fields and ticks the agreement box. Each test then reads the outcome from the screen that
 * follow() returns, from a toast, from the inline error views or from the BasePresenter session.
 * Waiting goes through host.settle, either for a fixed number of milliseconds or until a condition
 * holds, because the sign-up and settings calls finish asynchronously.
 */
package uk.brinerix.template.mvp.register

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.profiles.selectprofile.SelectProfileActivity
import uk.brinerix.template.mvp.settings.staticpages.StaticActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity

/** Sign-up from the register screen, once the app has loaded its settings from the server stand-in. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RegisterActivityTest {

    private fun AppHost.registerScreen(): Activity {
        // The splash screen runs first so that the settings it loads are in place before the
        // register screen opens. The activity it returns is not used.
        start(Intent(app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        return start(Intent(app, RegisterActivity::class.java))
    }

    private fun Activity.fill(name: String, email: String, password: String) {
        findViewById<EditText>(R.id.name_tiet).setText(name)
        findViewById<EditText>(R.id.username_tiet).setText(email)
        findViewById<EditText>(R.id.password_tiet).setText(password)
        // The box is ticked on every fill, so each form starts with the agreement accepted.
        findViewById<CheckBox>(R.id.terms_conditions_privacy_policy_checkbox).isChecked = true
    }

    @Test
    fun aNewAccountIsCreatedAndSignedIn() = AppHost().use { host ->
        val register = host.registerScreen()
        register.fill("New Viewer", "new.viewer@example.com", "New-Pass1")
        register.findViewById<View>(R.id.register_bt).performClick()
        // The screen reached after the successful sign-up is taken first, so the session check
        // below runs after the sign-in has finished.
        val next = host.follow()
        assertTrue(BasePresenter.getInstance().isUserLoggedIn())
        // The new account's one profile, named after it, to choose.
        assertEquals(SelectProfileActivity::class.java, next.javaClass)
        assertTrue(AppHost.texts(next.window.decorView).contains("New Viewer"))
    }

    @Test
    fun aTakenEmailShowsTheServersError() = AppHost().use { host ->
        val register = host.registerScreen()
        register.fill("Viewer", "viewer@example.com", "Other-Pass1")
        register.findViewById<View>(R.id.register_bt).performClick()
        // The refusal arrives asynchronously, so the wait ends once any toast exists instead of
        // after a fixed time.
        host.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("An account with this email already exists", ShadowToast.getTextOfLatestToast())
        assertFalse(register.isFinishing)
        assertFalse(BasePresenter.getInstance().isUserLoggedIn())
    }

    @Test
    fun theFormRefusesAnEmptyNameAnInvalidEmailAndAShortPassword() = AppHost().use { host ->
        val register = host.registerScreen()
        register.fill("V", "viewer@", "short")
        // The name is cleared after fill, so the name is empty while the email and the password
        // are invalid, and all three errors can show at once.
        register.findViewById<EditText>(R.id.name_tiet).setText("")
        host.settle(500)
        val button = register.findViewById<View>(R.id.register_bt)
        // Gives the error's text only while its view is VISIBLE, and null otherwise, so a hidden
        // view that still holds old text does not count as an error.
        fun error(id: Int) = register.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        assertEquals("Invalid name", error(R.id.user_name_error))
        assertEquals("Invalid email", error(R.id.user_email_error))
        // A password too short shows its error while it is typed.
        assertEquals("Invalid password", error(R.id.password_error))
        assertFalse(button.isEnabled)

        // A valid name and email with the same five-character password turn the button on. So the
        // click gets through, and the password is refused only at submit, with no sign-in.
        register.fill("Viewer", "viewer.two@example.com", "short")
        assertTrue(button.isEnabled)
        button.performClick()
        assertEquals("Invalid password", error(R.id.password_error))
        host.settle(500)
        assertFalse(BasePresenter.getInstance().isUserLoggedIn())
    }

    @Test
    fun theAgreementsTermsLinkOpensTheTermsPage() = AppHost().use { host ->
        val agreement = host.registerScreen().findViewById<TextView>(R.id.terms_conditions_privacy_policy_text)
        // The agreement's links are attached asynchronously, and until then the text may not be
        // Spanned. In that case orEmpty gives an empty array, so settle waits until both
        // StaticPageSpan links exist.
        fun links() = (agreement.text as? Spanned)?.getSpans(0, agreement.length(), StaticPageSpan::class.java).orEmpty()
        host.settle { links().size == 2 }
        val text = agreement.text as Spanned
        // single() fails unless exactly one of the two links is a TermsConditionsSpan, and the
        // substring check ties that span to its visible words.
        val terms = links().filterIsInstance<TermsConditionsSpan>().single()
        assertEquals("Terms and conditions", text.substring(text.getSpanStart(terms), text.getSpanEnd(terms)))
        // Calling onClick on the span directly does what a tap on that range would do.
        terms.onClick(agreement)
        val page = host.follow()
        assertEquals(StaticActivity::class.java, page.javaClass)
        // The page receives its SettingsItem wrapped with Parceler under ARG_STATIC, and
        // friendlyUrl "terms" marks it as the terms item.
        val item = Parcels.unwrap<SettingsItem>(page.intent.getParcelableExtra(StaticActivity.ARG_STATIC))
        assertEquals("terms", item.friendlyUrl)
    }
}
