/*
 * Covers the search screen and its results. The search helper opens the main screen through the
 * splash with ARG_IGNORE_LOGIN, taps the toolbar search icon and follows to the screen it opens.
 * The query helper submits text through the SearchView, waits a fixed second and returns the
 * visible texts of search_layout without the first one, so tests compare ordered lists of what the
 * results area shows. One test stores the NORMAL search type before opening SearchActivity, and
 * for the same kind of query the screen then shows counted type headings instead of the "Show
 * results" filter button.
 */
package uk.brinerix.template.mvp.search

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.SearchSettings
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity
import uk.brinerix.template.repositories.local.SettingsRepositoryImpl

/** Search from the main screen's search icon, against the server stand-in's catalogue. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SearchTest {

    /** The search screen, opened from the main screen's toolbar. */
    private fun AppHost.search(): Activity {
        val main = start(Intent(app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        main.findViewById<View>(R.id.search).performClick()
        return follow()
    }

    /** Submits [query] and returns what the results area shows. */
    private fun AppHost.query(screen: Activity, query: String): List<String> {
        // Passing true submits the query, as the keyboard's search key would.
        screen.findViewById<SearchView>(R.id.search_view).setQuery(query, true)
        settle(1000)
        // The first text under search_layout is dropped, which is why every expected list begins
        // with "Show results".
        return AppHost.texts(screen.findViewById(R.id.search_layout)).drop(1)
    }

    @Test
    fun aQueryListsTheMatchingTitlesByType() = AppHost().use { host ->
        val screen = host.search()
        assertEquals(SearchActivity::class.java, screen.javaClass)
        // Both titles hold the word; the channel's name starts with it.
        val results = host.query(screen, "harbour")
        // The comparison is of an ordered list, so both which texts appear and their order in the
        // results area are checked.
        assertEquals(listOf("Show results", "Channels", "Movies", "Channels", "Harbour News"), results)
    }

    @Test
    fun filtersNarrowTheResultsToTheTypesAndFieldsPicked() = AppHost().use { host ->
        val screen = host.search() as FragmentActivity
        // Clicking "Show results" before any query opens the filter dialog, which is then found by
        // its tag "filter_fragment".
        AppHost.click(screen.findViewById(R.id.search_layout), "Show results")
        host.settle(300)
        val filters = screen.supportFragmentManager.findFragmentByTag("filter_fragment") as DialogFragment
        assertTrue(AppHost.texts(filters.requireView()).containsAll(listOf("Title", "Description", "Actor", "Director", "Movies", "Series", "Episodes")))
        // Movies and Title are picked in the dialog, and the dialog's own "Show results" applies
        // them.
        AppHost.click(filters.requireView(), "Movies")
        AppHost.click(filters.requireView(), "Title")
        AppHost.click(filters.requireView(), "Show results")
        host.settle(300)

        // With only the Movies type and the Title field picked, the channel drops out and the
        // movie row shows its title with a year and genre line.
        assertEquals(listOf("Show results", "Movies", "The Long Harbour", "2021 | Drama"), host.query(screen, "harbour"))
    }

    @Test
    fun aQueryWithoutMatchesShowsTheEmptyState() = AppHost().use { host ->
        val screen = host.search()
        // An unmatched query leaves only the filter button and the empty-state label.
        assertEquals(listOf("Show results", "No results for"), host.query(screen, "zzzz"))
    }

    @Test
    fun aQueryShorterThanTheMinimumIsNotSent() = AppHost().use { host ->
        val screen = host.search()
        // "ab" is two characters, below the minimum, so the screen shows a toast and no results
        // appear beyond the filter button.
        assertEquals(listOf("Show results"), host.query(screen, "ab"))
        assertEquals("Minimum characters", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thePlainSearchCountsTheResultsOfEachType() = AppHost().use { host ->
        host.start(Intent(host.app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        // The app settings held by BasePresenter are changed in place and saved before
        // SearchActivity starts, so the screen reads the NORMAL type when it opens. The !! fails
        // if the splash has not loaded the settings yet.
        SettingsRepositoryImpl().setSettings(BasePresenter.getInstance().appSettings!!.apply { search.searchType = SearchSettings.SearchType.NORMAL })
        val screen = host.start(Intent(host.app, SearchActivity::class.java))
        val results = host.query(screen, "stories")
        // The results list is the failure message, so a failing check prints everything that was
        // shown. The numbers in brackets are counts for each type.
        assertTrue(results.toString(), results.containsAll(listOf("Series (1)", "Episodes (5)", "Coastal Stories")))
        assertFalse(results.contains("Show results"))
    }
}
