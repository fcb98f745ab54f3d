/*
 * Shared interface of a tabbed pager block: exposes its current page and load-more parameters, and
 * resizes itself for the current page. Resizing does nothing unless an implementer overrides it.
 */
package uk.brinerix.template.widgets.widgets.views.blocks

import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener

interface TabWidget {

    val currentPage: Int
    val loadMoreParams: OnLoadMoreListener.LoadMoreParams?

    fun updatePagerHeightForChild() {
        updatePagerHeightForChild(currentPage)
    }

    fun updatePagerHeightForChild(fragmentPosition: Int) {}
}
