package uk.brinerix.template.listeners

/**
 * Told when a list has shown its last item, so that the next page can be asked for.
 */
interface OnLoadMoreListener {
    fun loadMore()
}
