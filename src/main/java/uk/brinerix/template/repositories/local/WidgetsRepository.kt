package uk.brinerix.template.repositories.local

import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.repositories.repositoryResponses.WidgetsRepositoryResponse

/**
 * Widgets handed from one screen to another by their id.
 */
interface WidgetsRepository {
    /**
     * Stores the widget in place of one of the same id; the response gets its id.
     */
    fun addWidget(widget: Widgets, response: WidgetsRepositoryResponse?)

    /**
     * Reads and removes the widget of the id; the response gets it (null when there is none) and
     * the number of removed widgets.
     */
    fun getAndRemove(widgetId: Long, response: WidgetsRepositoryResponse?)
}
