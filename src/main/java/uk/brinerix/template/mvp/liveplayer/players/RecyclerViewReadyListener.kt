/*
 * Reveals a group of recycler views together, once each of them has finished a layout pass.
 */
package uk.brinerix.template.mvp.liveplayer.players

import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.utils.ListUtils

internal class RecyclerViewReadyListener(private val item: RecyclerView?, private val recyclerViewList: List<RecyclerView>)
    : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        item?.setTag(R.id.recycler_view_ready, true)

        // Views show only when no entry lacks a true tag: with two of three ready, all stay
        // hidden.
        val hasHiddenOne =
            ListUtils.hasElement(recyclerViewList) { recyclerView ->
                recyclerView?.getTag(R.id.recycler_view_ready) != true
            }

        if (!hasHiddenOne)
            ListUtils.forEach(recyclerViewList) { recyclerView ->
                recyclerView.visibility = View.VISIBLE
            }

        // Removed after the first pass, so each view marks itself once.
        item?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
    }

}
