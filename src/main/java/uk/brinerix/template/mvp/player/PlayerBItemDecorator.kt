package uk.brinerix.template.mvp.player

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R

/**
 * Keeps the first related video of players B and D clear of the top bar, which lies over the
 * list: the first item is moved down by the bar's height. It is added once the bar has been laid
 * out.
 */
class PlayerBItemDecorator : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = parent.rootView.findViewById<View>(R.id.top_bar)?.height ?: 0
        }
    }
}
