package uk.brinerix.template.listeners

import uk.brinerix.template.models.dto.Contents

/**
 * Told when the favourite mark of a content is clicked.
 */
interface ContentsFavouritesClickListener {
    fun onContentsFavouritesClick(contents: Contents)
}
