/*
 * Sets up the related-videos list once its size is known: a vertical layout manager scrolled to
 * the selected item, spacing between rows, and a PlayerEAdapter built from the player layout's
 * settings and the given items.
 */
package uk.brinerix.template.utils

import android.content.Context
import android.util.Size
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.PlayerEAdapter
import uk.brinerix.template.listeners.OnLoadMoreListener
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerRelatedAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.widgets.widgets.decorators.VerticalListItemDecorator

@Suppress("PropertyName")
internal class RelatedVideosDimensions(
    private val recycler: RecyclerView,
    private val appContext: Context,
    private val playerLayout: Layout?,
    private val items: List<PlayerContent>?,
    private val clickListener: PlayerAAdapter.PlayerItemsClickListener?,
    private val loadMoreListener: OnLoadMoreListener?,
    private val accessibilityIDs: PlayerVodAccessibilityIDs?
) : (Size) -> Unit {
    /**
     * The adapter shows descriptions only when showAssetDescription is 1, and it gets -1.0 as the
     * description size when none is set.
     */
    override fun invoke(size: Size) {
        recycler.layoutManager = LinearLayoutManager(appContext, RecyclerView.VERTICAL, false).apply {
            // Center the selected item vertically in the list
            items?.find { it.isSelected }?.let {
                // The offset from the top is half the list height minus half an item height: a
                // list 1080 tall with 200-px items gives 540 - 100 = 440. Without a layout the
                // item height is -1, whose integer half is 0, giving 540.
                scrollToPositionWithOffset(
                    items.indexOf(it),
                    ((size.height.toFloat() / 2) - ((playerLayout?.getItemDimensionsForLists(size)?.height
                        ?: -1) / 2)).roundToInt()
                )
            }
        }

        // Row spacing comes from the layout, or -1 without one; the other four decorator arguments
        // are 0.
        recycler.addItemDecoration(VerticalListItemDecorator(playerLayout?.verticalSpacingInPx
            ?: -1, 0, 0, 0, 0))

        // accessibilityIDs must be a PlayerRelatedAccessibilityIDs or none. Any other subtype makes
        // this cast throw a ClassCastException.
        recycler.adapter = PlayerEAdapter(items?.toMutableList(),
            size,
            clickListener,
            BasePresenter.getInstance(),
            playerLayout,
            loadMoreListener,
            playerLayout?.showAssetDescription == 1,
            playerLayout?.assetDescriptionSize?.toDouble()
                ?: -1f.toDouble(),
            accessibilityIDs as PlayerRelatedAccessibilityIDs?)
    }
}
