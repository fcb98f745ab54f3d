/*
 * A DAO written as an abstract class, so that replaceAll can have a body alongside the generated
 * queries.
 */
package uk.brinerix.template.repositories.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import uk.brinerix.template.models.dto.CacheKeys

@Dao
abstract class CacheKeysDao {

    @Query("SELECT * FROM cache_keys")
    abstract fun getAll(): List<CacheKeys>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(cacheKeys: List<CacheKeys>)

    @Query("DELETE FROM cache_keys")
    abstract fun deleteAll()

    /**
     * The given keys take the place of the stored ones.
     */
    @Transaction
    open fun replaceAll(cacheKeys: List<CacheKeys>) {
        // Run in one transaction, readers never see the empty table between the delete and the
        // insert, and a failed insert rolls back the delete.
        deleteAll()
        insertAll(cacheKeys)
    }
}
