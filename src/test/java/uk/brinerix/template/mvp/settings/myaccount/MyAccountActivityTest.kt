/*
 * Checks sign-out from My account. The test signs in, opens MyAccountActivity directly, waits for
 * its rows and clicks the row holding "Sign out". Afterwards the same BasePresenter session is
 * signed out with no auth token, and the app has started again through LaunchScreenActivity and
 * landed on the dynamic landing screen.
 */
package uk.brinerix.template.mvp.settings.myaccount

import android.content.Intent
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.LaunchScreenActivity
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.landingscreen.layouts.DynamicLandingScreenActivity

/** The account screen of the settings, signed in against the server stand-in. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MyAccountActivityTest {

    @Test
    fun signOutEndsTheSessionAndRestartsTheAppAtTheLanding() = AppHost().use { host ->
        host.signIn()
        // The instance is kept so that the checks after sign-out read the same session.
        val session = BasePresenter.getInstance()
        assertTrue(session.isUserLoggedIn())

        val account = host.start(Intent(host.app, MyAccountActivity::class.java))
        val items = account.findViewById<RecyclerView>(R.id.my_account_rv)
        host.settle { AppHost.find(items, "Sign out") != null }
        // The row itself is clicked, not its text, so the list's children are searched for the one
        // that holds "Sign out".
        items.children.first { AppHost.find(it, "Sign out") != null }.performClick()
        val next = host.follow()

        assertFalse(session.isUserLoggedIn())
        assertNull(session.authToken)
        // The app starts again, signed out, at its landing.
        assertTrue(host.screens.any { it is LaunchScreenActivity })
        assertEquals(DynamicLandingScreenActivity::class.java, next.javaClass)
    }
}
