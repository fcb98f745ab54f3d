package uk.brinerix.template.adapters

import uk.brinerix.template.models.custom.PlayerContent

/**
 * An adapter of the players' related content lists, which takes the next page of contents.
 */
interface BasePlayerAdapter {
    fun addItems(newItems: List<PlayerContent>)
}
