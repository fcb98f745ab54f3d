/*
 * Reads and replaces the stored cache keys through the database's cache keys DAO.
 */
package uk.brinerix.template.repositories.local

import uk.brinerix.template.models.dto.CacheKeys
import uk.brinerix.template.repositories.local.db.AppDatabase

class CacheKeysRepositoryImpl(database: AppDatabase = localDatabase()) : CacheKeysRepository {

    private val dao = database.cacheKeysDao()

    override val cacheKeys: List<CacheKeys>?
        get() = dao.getAll()

    override fun saveCacheKeys(cacheKeys: List<CacheKeys>?) {
        // Null leaves the stored keys as they are, while an empty list clears them, since
        // replaceAll deletes before it inserts.
        cacheKeys?.let { dao.replaceAll(it) }
    }
}
