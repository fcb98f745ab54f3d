/*
 * Category B variant of the My Stuff category fragment. It maps the base fragment's view accessors
 * to its binding's views, each null while no binding exists, and supplies its layout id. Its block
 * list style hides the results count and the indicator and sets the selected and unselected tab
 * text colours.
 */
package uk.brinerix.template.mvp.mystuff

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import uk.brinerix.template.R
import uk.brinerix.template.databinding.FragmentMyStuffCategoryBBinding
import uk.brinerix.template.managers.ColorManager
import uk.brinerix.template.widgets.widgets.views.blockcontainers.BlockList

class MyStuffCategoryBFragment : MyStuffCategoryFragment<FragmentMyStuffCategoryBBinding>() {
    override val noContentTv: TextView?
        get() = binding?.noContentTv

    override val loginBt: Button?
        get() = binding?.loginBt

    override val blockList: BlockList?
        get() = binding?.blockList

    override val loadingPb: ProgressBar?
        get() = binding?.loadingPb

    override fun setNoContentText(text: String?) {
        binding?.setNoContentText(text)
    }

    override fun setBlockListStyle() {
        blockList?.isShowTotalResultsNumber = false
        blockList?.tabSelectedTextColor = ColorManager.getColor(R.color.color_no_38)
        blockList?.tabNotSelectedTextColor = ColorManager.getColor(R.color.color_no_31)
        // The colours match the A variant; only these category tab backgrounds differ, and they
        // are skipped when the fragment has no context.
        context?.let {
            blockList?.tabSelectedBackground = ContextCompat.getDrawable(it, R.drawable.my_stuff_category_selected_background)
            blockList?.tabNotSelectedBackground = ContextCompat.getDrawable(it, R.drawable.my_stuff_category_unselected_background)
        }
        blockList?.isShowIndicator = false
    }

    override val layoutId: Int
        get() = R.layout.fragment_my_stuff_category_b
}
