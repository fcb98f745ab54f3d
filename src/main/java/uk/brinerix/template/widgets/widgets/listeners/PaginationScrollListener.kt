/*
 * Gives any implementer a default scroll listener that calls loadMore whenever the list is
 * scrolled forward to its end. The listener is created once, stored through the get/set pair, and
 * reused on later attaches.
 */
package uk.brinerix.template.widgets.widgets.listeners

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

interface PaginationScrollListener : CustomScrollListener.OnLoadMoreListener {
    fun getOnScrollListener(): RecyclerView.OnScrollListener?
    fun setOnScrollListener(onScrollListener: RecyclerView.OnScrollListener?)

    fun attachScrollListenerToRecyclerView(recyclerView: RecyclerView?) {

        var onScrollListener = getOnScrollListener()
        if (onScrollListener == null) {
            onScrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                    val visibleItemCount = layoutManager?.childCount ?: -1
                    val totalItemCount = layoutManager?.itemCount ?: -1
                    val firstVisibleItemPosition =
                        layoutManager?.findFirstVisibleItemPosition() ?: -1
                    // Fires when the visible range reaches the last item, for example first
                    // visible 15 plus 5 children >= 20 items; without a LinearLayoutManager the -1
                    // defaults give -2 >= -1, which is false.
                    val ready =
                        visibleItemCount + firstVisibleItemPosition >= totalItemCount
                    val scrolled: Boolean = dx > 0 || dy > 0
                    if (ready && scrolled) {
                        loadMore()
                    }
                }
            }
            setOnScrollListener(onScrollListener)
        }

        // Removing first stops repeated attaches from registering the same listener twice.
        recyclerView?.removeOnScrollListener(onScrollListener)
        recyclerView?.addOnScrollListener(onScrollListener)
    }
}
