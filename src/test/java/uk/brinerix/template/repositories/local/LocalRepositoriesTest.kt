package uk.brinerix.template.repositories.local

import android.app.Application
import androidx.room.EmptyResultSetException
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.brinerix.template.models.custom.LiveEventReminder
import uk.brinerix.template.models.dto.CacheKeys
import uk.brinerix.template.models.dto.OfflineFirebaseAnalyticsEvent
import uk.brinerix.template.repositories.local.db.AppDatabase

// The app class is not built yet (it waits for other parts), so the plain Application hosts the test.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalRepositoriesTest {

    private val database = Room.inMemoryDatabaseBuilder(
        RuntimeEnvironment.getApplication(), AppDatabase::class.java
    ).allowMainThreadQueries().build()

    @After
    fun close() = database.close()

    @Test
    fun cacheKeysAreReplacedBySavedOnesAndKeptOnNull() {
        val repository = CacheKeysRepositoryImpl(database)
        repository.saveCacheKeys(listOf(CacheKeys("a", "1"), CacheKeys("b", "2")))
        repository.saveCacheKeys(listOf(CacheKeys("c", "3")))
        repository.saveCacheKeys(null)
        assertEquals(listOf("c" to "3"), repository.cacheKeys!!.map { it.name to it.value })
    }

    @Test
    fun offlineEventsAreStoredAndRemovedById() {
        val repository = OfflineFirebaseAnalyticsEventRepositoryImpl(database)
        val first = OfflineFirebaseAnalyticsEvent(name = "first", params = "{\"k\":\"v\"}")
        repository.addEvent(first)
        repository.addEvent(OfflineFirebaseAnalyticsEvent(name = "second"))
        repository.removeRemove(first.id)
        assertEquals(listOf("second"), repository.allEvents!!.map { it!!.name })
    }

    @Test
    fun liveRemindersAreFoundUpdatedAndDroppedOncePast() {
        val repository = LiveEventNotificationRepositoryImpl(database)
        repository.addReminder(LiveEventReminder(7, "event", "description", 1_000L))
        repository.addReminder(LiveEventReminder(8, "later", null, 5_000L))
        repository.updateLiveReminder(7, 2_000L)
        assertEquals(2_000L, repository.searchReminder(7)!!.blockingGet().startTimeInMills)

        repository.removePastReminders(3_000L)
        assertEquals(listOf(8), repository.allReminder!!.blockingGet().map { it!!.id })
        val missing = repository.searchReminder(7)!!.test()
        missing.assertError { it is EmptyResultSetException }
    }
}
