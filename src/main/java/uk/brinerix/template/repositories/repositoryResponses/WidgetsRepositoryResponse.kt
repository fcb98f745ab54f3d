package uk.brinerix.template.repositories.repositoryResponses

import uk.brinerix.template.models.dto.Widgets

/**
 * The answers of the widgets repository: the ids of the stored widgets, the widgets read and the
 * number of removed ones.
 */
interface WidgetsRepositoryResponse {
    fun onAddWidget(res: Long)

    fun onAddAllWidgets(res: MutableList<Long>)

    fun onGetAllWidgets(widgets: ArrayList<Widgets>)

    fun onGetWidget(res: Widgets?)

    fun onDeleteAllWidgets(res: Int)

    fun onRemoveWidget(res: Int)

    fun onGetAndRemove(widgets: Widgets?, removeResponse: Int)

    fun onError(e: Throwable)
}
