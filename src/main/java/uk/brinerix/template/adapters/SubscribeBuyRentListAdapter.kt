/*
 * Shows one row per product-type group taken from the given contents, and each row holds its own
 * horizontal list driven by SubscribeBuyRentAdapter. Each bind passes the outer adapter's
 * contents, click listener and optional popup-dismiss callback down to a new inner adapter. All
 * inner lists share one recycled-view pool. Inner items are spaced by MarginItemDecoration, which
 * puts a gap after each item except the last.
 */
package uk.brinerix.template.adapters

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import kotlin.math.roundToInt
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemCategorySubscribeBuyRentBinding
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.PopupUtils

class SubscribeBuyRentListAdapter(
    private val contents: Contents?,
    private val listener: SubscribeBuyRentAdapter.OnSubscribeBuyRentItemClickListener?
): RecyclerView.Adapter<SubscribeBuyRentListAdapter.ViewHolder>() {

    /**
     * Given to every row's inner RecyclerView through setRecycledViewPool, so inner item views can
     * be reused across rows and not only within one row.
     */
    private val viewPool = RecyclerView.RecycledViewPool()
    private val presenter: BasePresenter = BasePresenter.getInstance()
    /**
     * Stays null unless the three-argument constructor is used; bind passes it to each inner
     * adapter either way.
     */
    private var popUpListener: PopupUtils.PopUpDismissCallBack? = null

    /**
     * Computed once at construction; assigning a new list later triggers no notify call from this
     * class.
     */
    var items: List<Contents.StoreProductIdsByProductType>? =
        contents?.getStoreProductIdsByProductTypeList(false)

    constructor(
        contents: Contents?,
        listener: SubscribeBuyRentAdapter.OnSubscribeBuyRentItemClickListener?,
        popupDismissListener: PopupUtils.PopUpDismissCallBack
    ) : this(contents, listener) {
        this.popUpListener = popupDismissListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ListItemCategorySubscribeBuyRentBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null items list makes getItemCount return zero, so the RecyclerView does not bind in
        // that case.
        holder.bind(items?.get(position))
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    inner class ViewHolder(private val binding: ListItemCategorySubscribeBuyRentBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(storeProductIdsByProductType: Contents.StoreProductIdsByProductType?) {

            val context = binding.root.context

            // The check ignores case, so "SVOD" and "svod" both set the "subscribe" product type.
            // Any other or null productType clears customProductType on this binding.
            if (storeProductIdsByProductType?.productType?.lowercase(Locale.getDefault()) == "svod") {
                binding.customProductType = "subscribe"
            } else {
                binding.customProductType = null
            }

            // Set "No content available" string in adapter
            binding.noContentAvailable =
                presenter.loadString(context.getString(R.string.no_content_key))

            binding.storeProductIdsByProductType = storeProductIdsByProductType

            // A fresh inner adapter is built on every bind, so a recycled row never shows the
            // previous group's products.
            val subscribeBuyRentAdapter =
                SubscribeBuyRentAdapter(
                    contents,
                    storeProductIdsByProductType,
                    listener,
                    popUpListener
                )

            binding.categoryDownloadRv.setRecycledViewPool(viewPool)
            binding.categoryDownloadRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // Holders are recycled and bound many times; without this check each bind would add
            // another decoration and the gaps would keep growing.
            if (binding.categoryDownloadRv.itemDecorationCount == 0) {
                binding.categoryDownloadRv.addItemDecoration(
                    MarginItemDecoration(
                        context.resources.getDimension(
                            R.dimen.main_margin
                        ).roundToInt()
                    )
                )
            }

            binding.categoryDownloadRv.adapter = subscribeBuyRentAdapter
        }
    }

    /**
     * Adds spaceHeight as a right offset to every inner item except the last. With 4 items,
     * positions 0, 1 and 2 get the gap and position 3 gets none; with no adapter the limit becomes
     * -1, so no item gets a gap.
     */
    inner class MarginItemDecoration(private val spaceHeight: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, recyclerView: RecyclerView,
            state: RecyclerView.State
        ) {
            if (recyclerView.getChildAdapterPosition(view) < (recyclerView.adapter?.itemCount ?: 0) - 1) {
                outRect.right = spaceHeight
            }
        }
    }
}
