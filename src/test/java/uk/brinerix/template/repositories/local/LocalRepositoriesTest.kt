/*
 * The tests build a Room database in memory for each test instance and exercise each DAO directly.
 * allowMainThreadQueries lets the DAOs' calls run synchronously on the test thread, and the @After
 * method closes the database.
 */
package uk.brinerix.template.repositories.local

import android.app.Application
import androidx.room.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import uk.brinerix.template.models.custom.LiveEventReminder
import uk.brinerix.template.models.custom.ReminderNotification
import uk.brinerix.template.models.dto.Bookmark
import uk.brinerix.template.models.dto.CacheKeys
import uk.brinerix.template.models.dto.OfflineFirebaseAnalyticsEvent
import uk.brinerix.template.repositories.local.db.AppDatabase

// The local repositories open the app's database through the app class, which is not built yet
// (it waits for other parts): these tests store and read back through the database's DAOs, which
// the repositories use, with the plain Application as host.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalRepositoriesTest {

    /**
     * Being in memory, the database starts empty in every test and leaves nothing behind.
     */
    private val database = Room.inMemoryDatabaseBuilder(
        RuntimeEnvironment.getApplication(), AppDatabase::class.java
    ).allowMainThreadQueries().build()

    @After
    fun close() = database.close()

    @Test
    fun cacheKeysAreReplacedBySavedOnes() {
        val dao = database.cacheKeysDao()
        dao.replaceAll(listOf(CacheKeys("a", "1"), CacheKeys("b", "2")))
        dao.replaceAll(listOf(CacheKeys("c", "3")))
        // replaceAll drops earlier rows: "a" and "b" are gone after the second call.
        assertEquals(listOf("c" to "3"), dao.getAll().map { it.name to it.value })
    }

    @Test
    fun offlineEventsAreStoredAndRemovedById() {
        val dao = database.offlineFirebaseAnalyticsEventDao()
        // The value that insert returns is what delete takes.
        val first = dao.insert(OfflineFirebaseAnalyticsEvent(name = "first", params = "{\"k\":\"v\"}"))
        dao.insert(OfflineFirebaseAnalyticsEvent(name = "second"))
        dao.delete(first)
        assertEquals(listOf("second"), dao.getAll().map { it.name })
    }

    @Test
    fun liveRemindersAreUpdatedAndDroppedOncePast() {
        val dao = database.liveEventReminderDao()
        dao.insert(LiveEventReminder(7, "event", "description", 1_000L))
        dao.insert(LiveEventReminder(8, "later", "", 5_000L))
        dao.updateStartTime(7, 2_000L)
        assertEquals(2_000L, dao.find(7)!!.startTimeInMills)

        // The cut at 3,000 removes event 7, moved to 2,000 ms, and keeps event 8 at 5,000 ms.
        dao.deleteStartedBefore(3_000L)
        assertEquals(listOf(8), dao.getAll().map { it.id })
        assertNull(dao.find(7))
    }

    @Test
    fun bookmarksAreKeptPerProfileAndModeAndReplacedByAsset() {
        val dao = database.bookmarkDao()
        dao.insert(Bookmark(30, "1", "12", 4, false))
        // A second insert for the same profile, asset and mode replaces the first, so 30 becomes
        // 45.
        dao.insert(Bookmark(45L, "1", "12", 4, false))
        // The other mode flag keeps its own row.
        dao.insert(Bookmark(60, "1", "12", -1, true))
        assertEquals(45L, dao.getBookmark(12, 4, false))
        assertNull(dao.getBookmark(12, 4, true))
        assertEquals(60L, dao.getBookmark(12, -1, true))

        // The delete matches the row by its keys, whatever the bookmark value is. Only the row for
        // the other mode is left.
        dao.delete(Bookmark(0, "1", "12", 4, false))
        assertEquals(listOf(12L), dao.getAll().map { it.uniqueId })
    }

    @Test
    fun reminderNotificationsAreStoredAndRemovedById() {
        val dao = database.reminderNotificationDao()
        dao.insert(ReminderNotification(reminderId = 2L, channelId = 3001, title = "late", startTimeMillis = 9L))
        dao.insert(ReminderNotification(reminderId = 1L, channelId = 3001, title = "soon", startTimeMillis = 3L))
        // getAll returns the rows by start time, so "soon" (3) comes before "late" (9) although it
        // was inserted second.
        assertEquals(listOf("soon", "late"), dao.getAll().map { it.title })
        // delete takes the reminderId.
        dao.delete(1L)
        assertEquals(listOf(2L), dao.getAll().map { it.reminderId })
    }
}
