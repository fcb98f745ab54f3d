/*
 * Category A variant of the My Stuff category fragment. It maps the base fragment's view accessors
 * to its binding's views, each null while no binding exists, and supplies its layout id. Its block
 * list style hides the results count and the indicator, sets the selected and unselected tab text
 * colours, and uses the subcategory tab backgrounds.
 */
package uk.brinerix.template.mvp.mystuff

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import uk.brinerix.template.R
import uk.brinerix.template.databinding.FragmentMyStuffCategoryABinding
import uk.brinerix.template.managers.ColorManager
import uk.brinerix.template.widgets.widgets.views.blockcontainers.BlockList

class MyStuffCategoryAFragment : MyStuffCategoryFragment<FragmentMyStuffCategoryABinding>() {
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
        // The tab backgrounds need a Context, so they are skipped while the fragment is not
        // attached, and the colours set above still apply.
        context?.let {
            blockList?.tabSelectedBackground = ContextCompat.getDrawable(it, R.drawable.my_stuff_subcategory_selected_background)
            blockList?.tabNotSelectedBackground = ContextCompat.getDrawable(it, R.drawable.my_stuff_subcategory_unselected_background)
        }
        blockList?.isShowIndicator = false
    }

    override val layoutId: Int
        get() = R.layout.fragment_my_stuff_category_a
}
