package uk.brinerix.template.repositories.local

import uk.brinerix.template.models.dto.CacheKeys

/**
 * The cache keys of the last session or refresh, which the content requests carry.
 */
interface CacheKeysRepository {
    val cacheKeys: List<CacheKeys>?

    /**
     * The given keys replace the stored ones; null keeps them.
     */
    fun saveCacheKeys(cacheKeys: List<CacheKeys>?)
}
