/*
 * Lists the store products of one content item in a RecyclerView, with a row layout chosen from
 * each product's type string. Every tap goes to one listener, along with an optional popup-dismiss
 * callback. getItemViewType reads productType, onCreateViewHolder inflates the matching binding,
 * and the shared ViewHolder base sets the click handler once for each holder. The contents and the
 * product grouping are fixed at construction, and nothing here changes them later.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import uk.brinerix.template.databinding.ListItemBuyBinding
import uk.brinerix.template.databinding.ListItemRentBinding
import uk.brinerix.template.databinding.ListItemSubscribeBinding
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.StoreProductIds
import uk.brinerix.template.utils.PopupUtils

class SubscribeBuyRentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Bound into buy and rent rows only; subscribe rows never read it.
     */
    private val contents: Contents?

    private val storeProductIdsByProductType: Contents.StoreProductIdsByProductType?

    private val listener: OnSubscribeBuyRentItemClickListener?

    private var popUpListener: PopupUtils.PopUpDismissCallBack? = null
        get() = field
        private set(value) {
            field = value
        }

    /**
     * Both constructors set the same three fields. This one leaves popUpListener null.
     */
    constructor(contents: Contents?, storeProductIdsByProductType: Contents.StoreProductIdsByProductType?, listener: OnSubscribeBuyRentItemClickListener?) {
        this.contents = contents
        this.storeProductIdsByProductType = storeProductIdsByProductType
        this.listener = listener
    }

    constructor(contents: Contents?, storeProductIdsByProductType: Contents.StoreProductIdsByProductType?, listener: OnSubscribeBuyRentItemClickListener?, popupListener: PopupUtils.PopUpDismissCallBack?) {
        this.contents = contents
        this.storeProductIdsByProductType = storeProductIdsByProductType
        this.listener = listener
        this.popUpListener = popupListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than SUBSCRIBE or BUY falls through to the rent layout. That
        // includes NOT_DEFINED (-1), which is returned for unknown types.
        val viewHolder: RecyclerView.ViewHolder = if (viewType == ViewType.SUBSCRIBE.value) {
            val binding = ListItemSubscribeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            SubscribeViewHolder(binding)
        } else if (viewType == ViewType.BUY.value) {
            val binding = ListItemBuyBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            BuyViewHolder(binding)
        } else {
            val binding = ListItemRentBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            RentViewHolder(binding)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SubscribeViewHolder) {
            // Each holder gets the product at its position, or null when the grouping or its list
            // is null.
            holder.bind(storeProductIdsByProductType?.storeProductIdsList?.get(position))
        } else if (holder is BuyViewHolder) {
            holder.bind(storeProductIdsByProductType?.storeProductIdsList?.get(position))
        } else if (holder is RentViewHolder) {
            holder.bind(storeProductIdsByProductType?.storeProductIdsList?.get(position))
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (storeProductIdsByProductType == null) return ViewType.NOT_DEFINED.value
        val productType: String = storeProductIdsByProductType.storeProductIdsList[position].productType
        // Lowercasing makes the match case-insensitive, so "BUY", "Buy" and "buy" all give BUY.
        val typeLowerCase: String = productType.lowercase(Locale.getDefault())
        when (typeLowerCase) {
            "svod" -> return ViewType.SUBSCRIBE.value
            "rent" -> return ViewType.RENT.value
            "buy" -> return ViewType.BUY.value
        }
        return ViewType.NOT_DEFINED.value
    }

    override fun getItemCount(): Int {
        // Zero when the grouping or its list is null, so no rows are then created or bound.
        return storeProductIdsByProductType?.storeProductIdsList?.size ?: 0
    }

    /**
     * value is the int that RecyclerView passes back to onCreateViewHolder as the view type.
     */
    enum class ViewType(val value: Int) {
        SUBSCRIBE(0), BUY(1), RENT(2), NOT_DEFINED(-1);
    }

    interface OnSubscribeBuyRentItemClickListener {
        fun onSubscribeBuyRentItemClicked(storeProductIds: StoreProductIds?, popUpListener: PopupUtils.PopUpDismissCallBack?)
    }

    /**
     * The binding type parameter lets each subclass call the setters of its own layout. The click
     * handler is set once, in the constructor, rather than on every bind.
     */
    abstract inner class ViewHolder<T : ViewDataBinding> : RecyclerView.ViewHolder {
        protected var binding: T

        constructor(binding: T) : super(binding.root) {
            this.binding = binding
            binding.root.setOnClickListener {
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The product is looked up by position at tap time. Taps on a row without a
                // position are ignored, and a null listener makes taps do nothing.
                listener?.onSubscribeBuyRentItemClicked(storeProductIdsByProductType?.storeProductIdsList?.get(bindingAdapterPosition), popUpListener)
            }
        }

        abstract fun bind(storeProductIds: StoreProductIds?)
    }

    /**
     * Subscribe rows bind only the product.
     */
    inner class SubscribeViewHolder constructor(binding: ListItemSubscribeBinding) : ViewHolder<ListItemSubscribeBinding>(binding) {
        override fun bind(storeProductIds: StoreProductIds?) {
            binding.setStoreProductIds(storeProductIds)
        }
    }

    /**
     * Buy and rent rows bind the shared contents as well as the product.
     */
    inner class BuyViewHolder constructor(binding: ListItemBuyBinding) : ViewHolder<ListItemBuyBinding>(binding) {
        override fun bind(storeProductIds: StoreProductIds?) {
            binding.setContent(contents)
            binding.setStoreProductIds(storeProductIds)
        }
    }

    inner class RentViewHolder constructor(binding: ListItemRentBinding) : ViewHolder<ListItemRentBinding>(binding) {
        override fun bind(storeProductIds: StoreProductIds?) {
            binding.setContent(contents)
            binding.setStoreProductIds(storeProductIds)
        }
    }
}
