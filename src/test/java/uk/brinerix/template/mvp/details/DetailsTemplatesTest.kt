/*
 * Opens the details screen for a series and for a movie while the test server names template F, G
 * or H, and checks the texts shown and the season switch. details sets the template, signs in,
 * starts the screen with the asset's extras and waits for "Favourite". seriesSwitchesSeason holds
 * the series checks shared by all three templates and takes the season pick as a lambda: F and H
 * pick from a seasons list, G from a spinner. The last test follows "Show all episodes" to its own
 * screen and checks that picking an episode finishes it.
 */
package uk.brinerix.template.mvp.details

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.mvp.details.viewAllEpisodes.ViewAllEpisodesActivity
import uk.brinerix.template.mvp.details.widgets.CustomSpinner

/** The details templates F, G and H that the server's details screens can name, for the signed-in viewer. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DetailsTemplatesTest {

    /** The details of the asset as a listing item opens them, the server naming [template]. */
    private fun AppHost.details(template: String, id: Int, name: String, type: String): Activity {
        // Set before sign-in and start, so the template is in place when the details load.
        server.setDetailsScreenType(template)
        signIn()
        val intent = Intent(app, DetailsActivity::class.java).putExtra("ARG_ASSET_ID", id)
            .putExtra("ARG_ASSET_NAME", name).putExtra("ARG_ASSET_TYPE", type)
        // The appearance of "Favourite" is taken as the sign that the details have loaded.
        return start(intent).also { settle { it.texts().contains("Favourite") } }
    }

    /**
     * Reads only the episodes list, so the page's other texts cannot match an episode title.
     */
    private fun Activity.episodes() = AppHost.texts(findViewById(R.id.episodes_rv))

    /** Series: its data, then a pick of season 2 that lists that season's episodes alone. */
    private fun AppHost.seriesSwitchesSeason(template: String, pickSeason2: (Activity) -> Unit) {
        val details = details(template, 2001, "Coastal Stories", "series")
        assertTrue(details.texts().toString(), details.texts().containsAll(listOf("Coastal Stories",
            "An anthology of lives along a stretch of stormy coast.", "Favourite", "Rate")))
        // Before any pick, season 1's episodes are listed.
        assertTrue(details.episodes().toString(), details.episodes().contains("Coastal Stories S1 E2"))

        pickSeason2(details)
        // The list reloads after the pick, so the test waits for a season 2 episode before
        // asserting.
        settle { details.episodes().contains("Coastal Stories S2 E2") }
        assertTrue(details.episodes().toString(), details.episodes().contains("Coastal Stories S2 E2"))
        // The old season's episode must be gone, not just joined by the new ones.
        assertFalse(details.episodes().contains("Coastal Stories S1 E2"))
    }

    @Test
    fun templateFShowsTheSeriesAndSwitchesItsSeason() = AppHost().use { host ->
        host.seriesSwitchesSeason("details_page_F") { AppHost.click(it.findViewById(R.id.seasons_rv), "Season 2") }
    }

    @Test
    fun templateGShowsTheSeriesAndSwitchesItsSeasonFromTheSpinner() = AppHost().use { host ->
        host.seriesSwitchesSeason("details_page_G") { details ->
            val spinner = details.findViewById<CustomSpinner>(R.id.season_spinner)
            // A spinner shows only its selected item, so its texts hold just "Season 1";
            // setSelection(1) then picks the second entry by index.
            assertEquals(listOf("Season 1"), AppHost.texts(spinner))
            spinner.setSelection(1)
        }
    }

    @Test
    fun templateHShowsTheSeriesAndSwitchesItsSeason() = AppHost().use { host ->
        host.seriesSwitchesSeason("details_page_H") { AppHost.click(it.findViewById(R.id.seasons_rv), "Season 2") }
    }

    @Test
    fun templateFShowsTheMovieWithItsButtons() = AppHost().use { host ->
        val details = host.details("details_page_F", 1001, "The Long Harbour", "movies")
        assertTrue(details.texts().toString(), details.texts().containsAll(listOf("The Long Harbour", "Play", "Favourite",
            "A ferry captain returns to the island she left twenty years ago, the winter the harbour freezes.")))
        // A movie has no seasons or episodes, so both lists are hidden.
        assertEquals(View.GONE, details.findViewById<View>(R.id.seasons_rv).visibility)
        assertEquals(View.GONE, details.findViewById<View>(R.id.episodes_rv).visibility)
    }

    @Test
    fun showAllEpisodesListsTheSeasonsEpisodesAndHandsThePickBack() = AppHost().use { host ->
        val details = host.details("details_page_F", 2001, "Coastal Stories", "series")
        AppHost.click(details.window.decorView, "Show all episodes")
        // follow returns the screen opened by the link.
        val all = host.follow()
        assertEquals(ViewAllEpisodesActivity::class.java, all.javaClass)
        val episodes = AppHost.texts(all.findViewById<RecyclerView>(R.id.episodes_rv))
        assertTrue(episodes.toString(), episodes.containsAll(listOf("Coastal Stories S1 E1", "Coastal Stories S1 E2", "Coastal Stories S1 E3")))

        AppHost.click(all.findViewById(R.id.episodes_rv), "Coastal Stories S1 E3")
        // The all-episodes screen finishes once an episode is picked; the test waits for that
        // before asserting.
        host.settle { all.isFinishing }
        assertTrue(all.isFinishing)
    }
}
