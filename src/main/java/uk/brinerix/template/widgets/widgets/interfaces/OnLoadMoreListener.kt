package uk.brinerix.template.widgets.widgets.interfaces

import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

interface OnLoadMoreListener {
     /**
      * Unpacks the params into the three-argument overload. Null params become a call with all
      * three arguments null.
      */
     fun loadMore(loadMoreParams: LoadMoreParams?) {
        loadMore(loadMoreParams?.widget, loadMoreParams?.playlistId, loadMoreParams?.nextPageUrl)
     }

    class LoadMoreParams(
        val widget: BasicWidget?,
        val playlistId: String?,
        val nextPageUrl: String?
    )

    /**
     * Loads the next page of a list
     *
     * @param widget widget to load more data for
     * @param playlistId id of the playlist to load
     * @param nextPageUrl url to load next page of the list
     */
    fun loadMore(widget: BasicWidget?, playlistId: String?, nextPageUrl: String?)
}
