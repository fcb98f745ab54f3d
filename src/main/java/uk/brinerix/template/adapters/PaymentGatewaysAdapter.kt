/*
 * Lists the gateways in items, each a TextView coloured by whether its position equals
 * selectedPosition. A click does not move the highlight. It only reports the position, and the
 * highlight changes when selectPaymentGateway is called. Assigning items redraws every row but
 * keeps selectedPosition.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse

/**
 * The payment gateways of a subscription plan, one button each; the selected one is highlighted
 * and a click tells the listener its position.
 */
class PaymentGatewaysAdapter(
    private val listener: OnPaymentMethodClickedListener?
) : RecyclerView.Adapter<PaymentGatewaysAdapter.ViewHolder>() {

    interface OnPaymentMethodClickedListener {
        fun onPaymentMethodSelected(position: Int)
    }

    /**
     * The setter calls notifyDataSetChanged, so a replacement list must be assigned here to show.
     */
    var items: List<AvailableSubscriptionsResponse.PaymentGateways> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Starts at 0, so the first gateway is highlighted before any choice. It is not reset when
     * items change.
     */
    private var selectedPosition = 0

    fun selectPaymentGateway(position: Int) {
        val previous = selectedPosition
        selectedPosition = position
        // Both the old and the new row redraw, even when they are the same row. Neither position
        // is checked against items.
        notifyItemChanged(previous)
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_payment_gateway, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], position == selectedPosition)
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(private val gatewayTextView: TextView) : RecyclerView.ViewHolder(gatewayTextView) {
        fun bind(gateway: AvailableSubscriptionsResponse.PaymentGateways, selected: Boolean) {
            gatewayTextView.text = gateway.gateway
            gatewayTextView.isSelected = selected
            gatewayTextView.setBackgroundColor(
                ContextCompat.getColor(gatewayTextView.context, if (selected) R.color.colorAccent else R.color.color_no_9)
            )
            gatewayTextView.setOnClickListener {
                val position = bindingAdapterPosition
                // Only the position is reported. Whether the highlight moves is left to the
                // listener.
                if (position != RecyclerView.NO_POSITION) listener?.onPaymentMethodSelected(position)
            }
        }
    }
}
