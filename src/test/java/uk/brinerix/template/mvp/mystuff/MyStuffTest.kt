/*
 * Tests for My Stuff, reached from the side menu after signing in on the "Sample Viewer" profile.
 * The myStuff helper keeps a fixed order: sign in, choose the profile, wait for the profile screen
 * to finish, run the caller's saving block with the presenter's tokens, then start the main screen
 * and open My Stuff. Each test waits on settle conditions over the texts under R.id.container
 * before asserting.
 */
package uk.brinerix.template.mvp.mystuff

import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.details.texts
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity
import uk.brinerix.template.repositories.CrmRepositoryImpl

/** My Stuff, from the main menu, for the signed-in viewer on the viewer's own profile. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MyStuffTest {

    /** Signs in on the viewer's own profile, lets [saved] save things, and opens My Stuff. */
    private fun AppHost.myStuff(saved: BasePresenter.() -> Unit): Activity {
        val profiles = signIn()
        AppHost.click(profiles.window.decorView, "Sample Viewer")
        // Waiting for the profile screen to finish makes the chosen profile current before the
        // saving block reads its tokens.
        settle { profiles.isFinishing }
        // The block runs with the presenter as its receiver, so authToken, accountToken and
        // appLanguage inside it belong to the profile just chosen.
        BasePresenter.getInstance().saved()
        val main = start(Intent(app, MainActivity::class.java))
        AppHost.click(main.findViewById(R.id.side_menu_options_rv), "My Stuff")
        // The "Movies" tab label is taken as the sign that My Stuff has loaded.
        settle { main.list().contains("Movies") }
        return main
    }

    private fun Activity.list() = AppHost.texts(findViewById(R.id.container))

    @Test
    fun favouritesShowWhatTheViewerSavedAndARemovalEmptiesThem() = AppHost().use { host ->
        val main = host.myStuff {
            // blockingGet waits for the server to store the favourite before MainActivity starts,
            // so the list's first load already includes it.
            CrmRepositoryImpl().setFavourite(authToken, appLanguage, accountToken, "android", 1001)!!.blockingGet()
        }
        host.settle { main.list().contains("The Long Harbour") }
        assertTrue(main.list().toString(), main.list().containsAll(listOf("Favourites", "The Long Harbour", "2021 | Drama")))

        AppHost.click(main.findViewById(R.id.container), "The Long Harbour")
        val details = host.follow()
        // The test waits for the filled heart, meaning the movie shows as a favourite, so the
        // click that follows removes it. The outline heart confirms the removal.
        host.settle { details.texts().contains(AppHost.icon("{fa-heart}")) }
        AppHost.click(details.window.decorView, "Favourite")
        host.settle { details.texts().contains(AppHost.icon("{fa-heart-o}")) }

        val back = host.back()
        // The screen back under the details reloads its list, and "No content" marks the now empty
        // favourites.
        host.settle { back.list().contains("No content") }
        assertFalse(back.list().toString(), back.list().contains("The Long Harbour"))
    }

    @Test
    fun continueWatchingShowsTheMovieTheViewerStopped() = AppHost().use { host ->
        // As the player's last bookmark of a session: 20 minutes into the movie.
        val main = host.myStuff { sendBookmark(1001L, 1_200_000L, false, 1) }
        // The bookmarked movie is not on the tab that opens first, so it must be absent until the
        // "Bookmarks" tab is clicked.
        assertFalse(main.list().contains("The Long Harbour"))

        AppHost.find(main.findViewById(R.id.container), "Bookmarks")!!.performClick()
        host.settle { main.list().contains("The Long Harbour") }
        assertTrue(main.list().toString(), main.list().contains("The Long Harbour"))
    }

    @Test
    fun tabsThatNameNoNextPageAreStillShown() = AppHost().use { host ->
        host.server.dropMyStuffNextPages()
        val main = host.myStuff {}
        assertTrue(main.list().toString(), main.list().contains("Movies"))
    }

    @Test
    fun aSignedOutUserHasNoMyStuff() = AppHost().use { host ->
        val main = host.start(Intent(host.app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        // A guest's side menu is read: it must be built (Settings is present) and still lack My
        // Stuff.
        val menu = AppHost.texts(main.findViewById<View>(R.id.side_menu_options_rv))
        assertTrue(menu.toString(), menu.contains("Settings"))
        assertFalse(menu.contains("My Stuff"))
    }
}
