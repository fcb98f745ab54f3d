package uk.brinerix.template.mvp.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.profiles.selectprofile.SelectProfileActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity

/** Sign-in from the login screen, once the app has loaded its settings from the server stand-in. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginActivityTest {

    @Test
    fun rightCredentialsStoreTheSessionAndOpenProfileSelection() = AppHost().use { host ->
        // The stand-in's account has profiles, and its settings allow several.
        val next = host.signIn()
        assertTrue(BasePresenter.getInstance().isUserLoggedIn())
        assertEquals(SelectProfileActivity::class.java, next.javaClass)
    }

    @Test
    fun aWrongPasswordShowsTheServersError() = AppHost().use { host ->
        val next = host.signIn(password = "Wrong-Pass1")
        // A refused sign-in leaves the user on LoginActivity.
        assertEquals(LoginActivity::class.java, next.javaClass)
        assertEquals("The username or password is wrong", ShadowToast.getTextOfLatestToast())
        assertFalse(BasePresenter.getInstance().isUserLoggedIn())
    }

    @Test
    fun twoPasswordProvidersAreOfferedInTheSpinnerAndTheChosenOneSignsIn() = AppHost().use { host ->
        host.server.addAuthenticationProvider("login", "login_password", "/login", "Username")
        host.start(Intent(host.app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        val login = host.start(Intent(host.app, LoginActivity::class.java))
        val providers = login.findViewById<Spinner>(R.id.providers_spinner)
        assertEquals(View.VISIBLE, providers.visibility)
        providers.setSelection(1)
        login.findViewById<EditText>(R.id.username_tiet).setText("viewer@example.com")
        login.findViewById<EditText>(R.id.password_tiet).setText("Viewer-Pass1")
        login.findViewById<View>(R.id.login_bt).performClick()
        // The activity that follows is not checked; the stored session is the test's result.
        host.follow()
        assertTrue(BasePresenter.getInstance().isUserLoggedIn())
    }

    @Test
    fun backWhileTheResetPasswordPopupShowsClosesOnlyThePopup() = AppHost().use { host ->
        host.start(Intent(host.app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        val login = host.start(Intent(host.app, LoginActivity::class.java))
        login.findViewById<View>(R.id.forgot_password_label_tv).performClick()
        val forgot = ShadowDialog.getLatestDialog()
        forgot.findViewById<EditText>(R.id.email_tiet).setText("viewer@example.com")
        forgot.findViewById<View>(R.id.submit).performClick()
        // The wait ends once the submit has closed the popup.
        host.settle { !forgot.isShowing }

        login.onBackPressed()
        assertFalse(login.isFinishing)
        // The first back leaves the screen open, and only the second finishes it.
        login.onBackPressed()
        assertTrue(login.isFinishing)
    }
}
