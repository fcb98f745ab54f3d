package uk.brinerix.template.mvp.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity

/**
 * Sign-in through services that can't be had here: Facebook's and Twitter's SDKs hold no sign-in
 * on the device, and no browser shows the OpenID Connect provider's page; the account API can't
 * check a provider's token.
 */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExternalSignInTest {

    @Test
    fun facebookAndTwitterWithoutASessionLeaveTheLoginScreenAsItWas() = AppHost().use { host ->
        host.start(Intent(host.app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        val login = host.start(Intent(host.app, LoginActivity::class.java))
        for (button in listOf(R.id.login_facebook_bt, R.id.login_twitter_bt)) {
            login.findViewById<View>(button).performClick()
            host.settle(500)
        }
        // The four checks cover each way a tap could have acted: finishing the screen, starting an
        // activity, showing a toast or storing a session.
        assertFalse(login.isFinishing)
        assertNull(shadowOf(host.app).nextStartedActivity)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(BasePresenter.getInstance().isUserLoggedIn())
    }

    @Test
    fun openIdSignInOpensTheProvidersPageAndShowsTheServersRefusalOfItsToken() = AppHost().use { host ->
        host.server.addAuthenticationProvider("openid", "openid_connect", "/oauth/authorize", "OpenID")
        val landing = host.start()
        val buttons = landing.findViewById<RecyclerView>(R.id.landing_buttons_recycler)
        // Scrolling to position 1 lays out the cell holding the provider's Login button.
        buttons.scrollToPosition(1)
        host.settle(500)
        AppHost.find(buttons, "Login")!!.performClick()
        val oauth: Activity = host.follow()
        assertEquals(OAuthEmptyActivity::class.java, oauth.javaClass)
        // The provider page is the single entry in outside. Its URL before the query is apiBaseUrl
        // joined with the path given above without its leading slash, and redirect_uri is the
        // activity's own.
        val page = host.outside.single().data!!
        assertEquals(host.server.apiBaseUrl + "oauth/authorize", page.toString().substringBefore('?'))
        assertEquals(OAuthEmptyActivity.REDIRECT_URI, page.getQueryParameter("redirect_uri"))

        // The provider's page sends the user back with its token, which the account API can't check.
        host.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("${OAuthEmptyActivity.REDIRECT_URI}#access_token=provider-token")))
        // The wait ends once the refusal finishes the OAuth screen.
        host.settle { oauth.isFinishing }
        assertEquals("Social sign-in is not available here", ShadowToast.getTextOfLatestToast())
        // The screen returns RESULT_CANCELED with no session stored.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).resultCode)
        assertFalse(BasePresenter.getInstance().isUserLoggedIn())
    }
}
