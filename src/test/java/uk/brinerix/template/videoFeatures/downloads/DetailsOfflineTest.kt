/*
 * Starts the offline details of a finished download from the downloads list, checks the title,
 * deletes it there, and checks the list empties.
 */
package uk.brinerix.template.videoFeatures.downloads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.mvp.details.detailsOffline.DetailsOfflineActivity

/** The offline details of a download, started as its companion's callers start it. */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DetailsOfflineTest {

    @Test
    fun aCompletedDownloadsDetailsShowItAndItsDeleteRemovesIt() = AppHost().use { host ->
        host.download(12)
        val downloads = host.downloads() as DownloadsActivity
        val list = downloads.supportFragmentManager.findFragmentByTag(DownloadsFragment.TAG) as DownloadsFragment
        DetailsOfflineActivity.startActivity(downloads, list.getAllPlaylistItems().single())
        // follow returns the activity that the previous one started.
        val details = host.follow()
        host.settle { details.texts().contains("The Long Harbour") }
        assertTrue(details.texts().toString(), details.texts().contains("The Long Harbour"))

        AppHost.click(details.window.decorView, "Delete")
        assertTrue(details.isFinishing)
        // Back on the downloads, the list loads again, without the download.
        assertEquals(downloads, host.back())
        // The list reloads on return; three seconds let it finish.
        host.passSeconds(3)
        assertEquals(emptyList<Any>(), list.getAllPlaylistItems())
    }
}
