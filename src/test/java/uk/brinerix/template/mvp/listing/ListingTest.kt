/*
 * Starts the app at its splash screen with login skipped, then checks the menu pages' listings.
 * The tests cover the first seven rows' titles, a tab block that swaps its playlist when a tab is
 * tapped, and a block that pages in more assets as it scrolls and opens a view-all screen. They
 * also cover a view-all screen filtered by a genre spinner, and a menu option that shows an image
 * above its blocks. The home and row extensions give each test its MainActivity and one row's item
 * view, and each test owns one AppHost, which use closes when the test returns.
 */
package uk.brinerix.template.mvp.listing

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.MainActivity
import uk.brinerix.template.R
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity
import uk.brinerix.template.mvp.viewall.ViewAllActivity

/** The menu pages' listings, their blocks, paging and view all, against the server stand-in. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ListingTest {

    /**
     * The cast throws, and so fails the test, if the activity that start returns is not
     * MainActivity.
     */
    private fun AppHost.home() =
        start(Intent(app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true)) as MainActivity

    /** The home page's row of blocks at [position], scrolled into view. */
    private fun AppHost.row(main: MainActivity, position: Int): View {
        // A view holder exists only for a position the RecyclerView has laid out, hence the scroll
        // and the settle first; the !! fails the test for a row still off screen.
        val list = main.findViewById<RecyclerView>(R.id.playlists_rv)
        list.scrollToPosition(position)
        settle(300)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun homeShowsEachBlockWithItsAssets() = AppHost().use { host ->
        val main = host.home()
        // The first text of each row is taken as its title, so positions 0 to 6 give the seven
        // titles asserted next.
        val rows = (0 until 7).map { AppHost.texts(host.row(main, it)) }
        assertEquals(listOf("The Long Harbour", "Movies", "Series", "Channels", "Live events", "For children", "Top picks"),
            rows.map { it.first() })
        // By that order, row 2 is Series and row 6 is Top picks.
        assertTrue(rows.toString(), rows[2].containsAll(listOf("Coastal Stories", "Little Inventors")))
        assertTrue(rows.toString(), rows[6].containsAll(listOf("All series", "Midnight Courier", "Little Inventors")))
    }

    @Test
    fun aTabBlockShowsThePlaylistOfTheTabPicked() = AppHost().use { host ->
        val main = host.home()
        AppHost.click(main.findViewById(R.id.side_menu_options_rv), "Movies")
        host.settle(500)
        val page = main.findViewById<View>(R.id.container)
        assertTrue(AppHost.texts(page).containsAll(listOf("Drama", "The Long Harbour", "Paper Lanterns", "Midnight Courier")))
        // Coastal Stories is absent before the Drama tap and present after it, which is what shows
        // the tap changed the block's playlist.
        assertFalse(AppHost.texts(page).contains("Coastal Stories"))

        AppHost.click(page, "Drama")
        // Idling the main looper for one second of clock time lets the work posted after the tap
        // run before the texts are read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(AppHost.texts(page).toString(), AppHost.texts(page).contains("Coastal Stories"))
    }

    @Test
    fun aBlockLoadsItsNextPageAndItsViewAllListsTheWholePlaylist() = AppHost().use { host ->
        val row = host.row(host.home(), 6)
        val items = row.findViewById<RecyclerView>(R.id.playlist_rv)
        // The first page: four of its seven assets, and the "view all" cell.
        assertEquals(5, items.adapter!!.itemCount)

        // The long scroll reaches the row's end, where the block loads its next page: 4 assets
        // plus the view-all cell is 5, and the next page's 3 assets bring it to 8.
        items.scrollBy(2000, 0)
        host.settle { items.adapter!!.itemCount == 8 }
        // A second scroll brings the added cells on screen so that their titles can be read.
        items.scrollBy(2000, 0)
        host.settle(300)
        assertTrue(AppHost.texts(row).toString(), AppHost.texts(row).containsAll(listOf("Winter Concert", "Paper Lanterns", "View all")))

        // follow returns the activity the tap started, which must be ViewAllActivity titled with
        // the block's name.
        AppHost.click(row, "View all")
        val all = host.follow()
        assertEquals(ViewAllActivity::class.java, all.javaClass)
        host.settle(500)
        assertEquals("Top picks", all.findViewById<TextView>(R.id.title_tv).text)
        // The list holds all seven assets, the four of the first page and the three of the next.
        val texts = AppHost.texts(all.findViewById(R.id.fragment_container))
        assertTrue(texts.toString(), texts.containsAll(listOf("All series", "Midnight Courier", "Little Inventors",
            "Ice and Silence", "Field Sports", "Winter Concert", "Paper Lanterns")))
    }

    @Test
    fun aViewAllWithAComboBoxFilterListsTheGenrePicked() = AppHost().use { host ->
        // The series playlist asks for its genres in a combo box.
        AppHost.click(host.row(host.home(), 2), "Series")
        val all = host.follow()
        // The spinner appears only once the screen has built its filter, so the wait polls for it
        // rather than waiting a fixed time.
        host.settle { all.findViewById<Spinner>(R.id.spinner) != null }
        val spinner = all.findViewById<Spinner>(R.id.spinner)
        // Each spinner row is built through the adapter's getView, and its first text is taken as
        // the genre name.
        val genres = (0 until spinner.adapter.count).map { AppHost.texts(spinner.adapter.getView(it, null, spinner)).first() }
        // The genres' pages arrive in any order, and the spinner lists them as they came.
        assertEquals("View all", genres.first())
        assertEquals(setOf("Drama", "Kids"), genres.drop(1).toSet())
        val page = all.findViewById<View>(R.id.fragment_container)
        assertTrue(AppHost.texts(page).containsAll(listOf("Coastal Stories", "Little Inventors")))

        // As Android does: the selection is told, with its view, once the spinner is laid out.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        try {
            spinner.setSelection(genres.indexOf("Kids"))
            // The page counts as refreshed once Coastal Stories leaves it.
            host.settle { !AppHost.texts(page).contains("Coastal Stories") }
        } finally {
            // The property is JVM-wide, so finally clears it even when the wait fails, keeping it
            // out of later tests in the same process.
            System.clearProperty("robolectric.useRealSpinnerSelection")
        }
        assertTrue(AppHost.texts(page).contains("Little Inventors"))
        assertFalse(AppHost.texts(page).contains("Coastal Stories"))
    }

    @Test
    fun anAutoPlayImageOptionShowsItsImageAboveItsScreensBlocks() = AppHost().use { host ->
        val main = host.home()
        // The Spotlight option's image must be visible, with its screens' blocks and their items
        // inside auto_play_content.
        AppHost.click(main.findViewById(R.id.side_menu_options_rv), "Spotlight")
        host.settle(800)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.option_image).visibility)
        val texts = AppHost.texts(main.findViewById(R.id.auto_play_content))
        assertTrue(texts.toString(), texts.containsAll(listOf("Movies", "Series", "Top picks", "All series")))
    }
}
