/*
 * Room DAO for the bookmarks table: saving, deleting and listing bookmarks, and reading the stored
 * position of an asset for one profile and offline flag. The position query comes in a blocking
 * form and a suspending form.
 */
package uk.brinerix.template.repositories.local.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import uk.brinerix.template.models.dto.Bookmark

@Dao
interface BookmarkDao {

    /**
     * A bookmark that clashes on the table's key replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(bookmark: Bookmark)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(bookmarks: List<Bookmark>)

    /**
     * Matches by primary key and returns the number of rows deleted, 0 when none matched.
     */
    @Delete
    fun delete(bookmark: Bookmark): Int

    @Query("SELECT * FROM bookmarks")
    fun getAll(): List<Bookmark>

    /**
     * Null when no row matches; if several match, Room returns the value from the first row.
     */
    @Query("SELECT bookmark FROM bookmarks WHERE asset_id = :assetId AND profile_id = :profileId AND offline = :offline")
    fun getBookmark(assetId: Int, profileId: Int, offline: Boolean): Long?

    @Query("SELECT bookmark FROM bookmarks WHERE asset_id = :assetId AND profile_id = :profileId AND offline = :offline")
    suspend fun getBookmarkAsync(assetId: Int, profileId: Int, offline: Boolean): Long?

    @Query("DELETE FROM bookmarks")
    fun deleteAll()
}
