package uk.brinerix.template.mvp.mystuff

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import uk.brinerix.template.R
import uk.brinerix.template.databinding.FragmentMyStuffCategoryABinding
import uk.brinerix.template.managers.ColorManager
import uk.brinerix.template.widgets.widgets.views.blockcontainers.BlockList

/**
 * Category A differs from B only in its layout and in using the subcategory tab backgrounds.
 */
class MyStuffCategoryAFragment : MyStuffCategoryFragment<FragmentMyStuffCategoryABinding>() {
    override fun getNoContentTv(): TextView? {
        // Each view getter returns null while there is no binding.
        return getBinding()?.noContentTv
    }

    override fun getLoginBt(): Button? {
        return getBinding()?.loginBt
    }

    override fun getBlockList(): BlockList? {
        return getBinding()?.blockList
    }

    override fun getLoadingPb(): ProgressBar? {
        return getBinding()?.loadingPb
    }

    override fun setNoContentText(text: String?) {
        getBinding()?.setNoContentText(text)
    }

    /**
     * The result count and indicator are hidden, so only colours and backgrounds mark the selected
     * tab.
     */
    override fun setBlockListStyle() {
        getBlockList()?.setShowTotalResultsNumber(false)
        getBlockList()?.setTabSelectedTextColor(ColorManager.getColor(R.color.color_no_38))
        getBlockList()?.setTabNotSelectedTextColor(ColorManager.getColor(R.color.color_no_31))
        // The drawables need a Context, so the backgrounds are skipped while the fragment is
        // detached.
        context?.let {
            getBlockList()?.setTabSelectedBackground(ContextCompat.getDrawable(it, R.drawable.my_stuff_subcategory_selected_background))
            getBlockList()?.setTabNotSelectedBackground(ContextCompat.getDrawable(it, R.drawable.my_stuff_subcategory_unselected_background))
        }
        getBlockList()?.setShowIndicator(false)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_stuff_category_a
    }
}
