/*
 * Watches a RecyclerView's scrolling and asks for the next page shortly before the end of the list
 * is reached. It can also hide the soft keyboard on every scroll state change. onScrolled compares
 * the last visible position with a threshold built from the item count and the grid span count,
 * then calls the listener. isLoadingMore and canLoadMore gate each request: after the listener
 * runs once, it runs again only when the caller clears isLoadingMore.
 */
package uk.brinerix.template.widgets.widgets.listeners

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.widgets.Globals
import uk.brinerix.template.widgets.widgets.adapters.MultiItemAdapter

class CustomScrollListener(private val onLoadMoreListener: OnLoadMoreListener) :
    RecyclerView.OnScrollListener() {
    private var loadMoreAnticipationSpan = DEFAULT_ANTICIPATION_SPAN
    var isLoadingMore = false
    var canLoadMore = true

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        if (Globals.hideKeyboardOnScroll) {
            (recyclerView.rootView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(recyclerView.rootView.windowToken, 0)
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager
        val lastVisibleItemPosition = layoutManager?.findLastVisibleItemPosition()
        // Needs a GridLayoutManager; with any other layout manager, or when the last visible
        // position is 0 or missing, nothing happens.
        val visible = (lastVisibleItemPosition ?: 0) > 0
        if (visible) {
            val position = lastVisibleItemPosition ?: 0
            val itemCount = recyclerView.adapter?.itemCount?.minus(1) ?: -1
            val spanCount = (recyclerView.layoutManager as? GridLayoutManager)?.spanCount ?: 0
            val loadMoreSpan = loadMoreAnticipationSpan * spanCount

            var missRows = 0
            if (recyclerView.adapter is MultiItemAdapter) {
                missRows =
                    ((recyclerView.adapter as? MultiItemAdapter)?.itemCount ?: 0).div(5).times(2)
            }
            // Example: 23 items in a MultiItemAdapter with 2 spans give itemCount 22, loadMoreSpan
            // 2 and missRows 23/5*2 = 8, so a load starts once position 12 is visible.
            if (position >= itemCount - loadMoreSpan - missRows) {
                if (!isLoadingMore && canLoadMore) {
                    isLoadingMore = true
                    onLoadMoreListener.loadMore()
                }
            }
        }
    }

    interface OnLoadMoreListener {
        fun loadMore()
    }

    companion object {
        private const val DEFAULT_ANTICIPATION_SPAN = 1
    }
}
