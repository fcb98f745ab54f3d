/*
 * Queues analytics events in the database until they are sent, then removes each one by the id it
 * was stored under.
 */
package uk.brinerix.template.repositories.local

import uk.brinerix.template.models.dto.OfflineFirebaseAnalyticsEvent
import uk.brinerix.template.repositories.local.db.AppDatabase

class OfflineFirebaseAnalyticsEventRepositoryImpl(database: AppDatabase = localDatabase()) : OfflineFirebaseAnalyticsEventRepository {

    private val dao = database.offlineFirebaseAnalyticsEventDao()

    override val allEvents: List<OfflineFirebaseAnalyticsEvent?>?
        get() = dao.getAll()

    /**
     * Stores the event under a new id, which it takes.
     */
    override fun addEvent(event: OfflineFirebaseAnalyticsEvent?) {
        // The copy with id 0 is inserted, and the returned row id is written onto the caller's own
        // event object, which is the id removeRemove later takes.
        event?.let { it.id = dao.insert(it.copy(id = 0L)) }
    }

    override fun removeRemove(id: Long) {
        dao.delete(id)
    }
}
