/*
 * Shows subscription plans in a RecyclerView, with planType choosing one of two row layouts for
 * the whole list. Both holders bind the same three things: the plan cast to GenericSubscription,
 * an interval string loaded through the presenter, and a click listener that passes the plan to
 * onPlanClicked. Positions index straight into plans, and getItemCount reports the size of plans.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.databinding.ListItemSubscriptionHorizontalBinding
import uk.brinerix.template.databinding.ViewHolderPlanBinding
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.GenericSubscription
import uk.brinerix.template.mvp.base.BasePresenter

/**
 * @param presenter The presenter, used to access resources.
 * @param plans     The list of subscription plans to display.
 */
class SelectSubscriptionPlansAdapter(
    private val presenter: BasePresenter?,
    private val plans: List<AvailableSubscriptionsResponse.SubscriptionData>,
    private val planType: PlanType,
    private val onPlanClicked: (AvailableSubscriptionsResponse.SubscriptionData) -> Unit
) : RecyclerView.Adapter<SelectSubscriptionPlansAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The viewType argument is ignored; planType alone picks the layout, so every row in one
        // adapter looks the same.
        return when (planType) {
            PlanType.SELECT -> {
                val viewBinding = ViewHolderPlanBinding
                    .inflate(LayoutInflater.from(parent.context), parent, false)
                SelectPlanViewHolder(viewBinding)
            }
            PlanType.POPUP -> {
                val bindings = ListItemSubscriptionHorizontalBinding
                    .inflate(LayoutInflater.from(parent.context), parent, false)
                PopupDetailsViewHolder(bindings)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding runs on every reuse, so a recycled holder gets the new plan and a fresh click
        // listener.
        holder.bind(plans[position], onPlanClicked)
    }

    override fun getItemCount() = plans.size

    /**
     * Each subclass binds one layout but follows the same contract of plan plus click callback.
     */
    abstract class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        abstract fun bind(
            plan: AvailableSubscriptionsResponse.SubscriptionData,
            onPlanClicked: (AvailableSubscriptionsResponse.SubscriptionData) -> Unit)
    }

    inner class SelectPlanViewHolder(val binding: ViewHolderPlanBinding)
        : ViewHolder(binding.root) {
        override fun bind(
            plan: AvailableSubscriptionsResponse.SubscriptionData,
            onPlanClicked: (AvailableSubscriptionsResponse.SubscriptionData) -> Unit
        ) {
            // Each plan must also be a GenericSubscription; any other SubscriptionData makes this
            // cast throw ClassCastException.
            binding.subscriptionPlan = plan as GenericSubscription
            binding.subscriptionPlanInterval =
                presenter?.loadString(plan.planInterval).orEmpty()
            // The listener captures this plan, and the next bind replaces it.
            itemView.setOnClickListener {
                onPlanClicked.invoke(plan)
            }
        }
    }

    inner class PopupDetailsViewHolder(val binding: ListItemSubscriptionHorizontalBinding)
        : ViewHolder(binding.root) {
        override fun bind(
            plan: AvailableSubscriptionsResponse.SubscriptionData,
            onPlanClicked: (AvailableSubscriptionsResponse.SubscriptionData) -> Unit
        ) {
            // Same binding steps as SelectPlanViewHolder, applied to the horizontal popup layout.
            binding.subscriptionPlan = plan as GenericSubscription
            binding.subscriptionPlanInterval =
                presenter?.loadString(plan.planInterval).orEmpty()
            itemView.setOnClickListener {
                onPlanClicked.invoke(plan)
            }
        }
    }

    /**
     * SELECT uses ViewHolderPlanBinding and POPUP uses ListItemSubscriptionHorizontalBinding.
     */
    enum class PlanType {
        SELECT, POPUP
    }
}
