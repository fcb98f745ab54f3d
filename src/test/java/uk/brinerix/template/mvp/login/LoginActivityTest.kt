package uk.brinerix.template.mvp.login

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.profiles.selectprofile.SelectProfileActivity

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
        assertEquals(LoginActivity::class.java, next.javaClass)
        assertEquals("The username or password is wrong", ShadowToast.getTextOfLatestToast())
        assertFalse(BasePresenter.getInstance().isUserLoggedIn())
    }
}
