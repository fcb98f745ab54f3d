package uk.brinerix.template.managers

import uk.brinerix.template.models.dto.Bookmark

/**
 * The bookmarks (last positions reached) of the signed-in profile, as the account info last gave
 * them.
 */
object BookmarksManager {
    var bookmarks: MutableList<Bookmark> = mutableListOf()
}
