/*
 * Runs once the seasons list is bound. It scrolls the seasons adapter to the chosen season and
 * tells the fragment the adapter is set. When the layout asks for it, it hides the list for a
 * single-season playlist.
 */
package uk.brinerix.template.mvp.details

import android.view.View
import androidx.recyclerview.widget.RecyclerView

import uk.brinerix.template.adapters.SeasonsAdapterA
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.Playlist
import uk.brinerix.template.mvp.details.template.views.DetailsBaseFragment

internal class ApplySeasonsAction(private val recyclerView: RecyclerView, private val finalSelectedSeasonIndex: Int, private val baseFragment: DetailsBaseFragment<*>?, private val finalPlaylist: Playlist, private val assetLayout: AssetLayout?) : Function0<Unit> {
    override fun invoke() {
        // The type check guards the cast, so an adapter of another type is never scrolled. A null
        // adapter passes the check, but the safe call then does nothing.
        if (recyclerView.adapter == null || recyclerView.adapter is SeasonsAdapterA) {
            val adapter = recyclerView.adapter as SeasonsAdapterA?
            adapter?.scrollToPosition(finalSelectedSeasonIndex)
        }

        baseFragment?.onSeasonAdapterSet()

        // Only a non-null contents list of exactly one entry, together with a non-null layout
        // flagged to hide, collapses the list; two seasons stay visible.
        if (finalPlaylist.contents != null && finalPlaylist.contents!!.size == 1 && assetLayout != null && assetLayout.isHideSeasonsIfOne) {
            recyclerView.visibility = View.GONE
        }
    }
}
