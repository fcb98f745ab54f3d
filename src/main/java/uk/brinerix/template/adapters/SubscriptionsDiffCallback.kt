package uk.brinerix.template.adapters

import androidx.recyclerview.widget.DiffUtil
import uk.brinerix.template.models.dto.GenericSubscription

/**
 * The changes between two lists of subscription plans: a plan is the same item when its plan id
 * is, and shows the same when what its row binds (headline, name, interval, price) is equal too.
 */
class SubscriptionsDiffCallback(
    private val oldItems: List<GenericSubscription>,
    private val newItems: List<GenericSubscription>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition].planId == newItems[newItemPosition].planId

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]
        return oldItem.id == newItem.id &&
                oldItem.headline == newItem.headline &&
                oldItem.planName == newItem.planName &&
                oldItem.planInterval == newItem.planInterval &&
                oldItem.formattedPrice == newItem.formattedPrice &&
                oldItem.currency == newItem.currency &&
                oldItem.price == newItem.price
    }
}
