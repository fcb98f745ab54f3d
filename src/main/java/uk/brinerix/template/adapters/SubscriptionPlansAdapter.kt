/*
 * Lists subscription plans for the user to pick and marks each one with the user's own
 * subscription state for that plan. setItems filters the offered plans, merges them with the
 * user's subscriptions through combineWithLegacy, and updates the rows with a DiffUtil result.
 * Both items and userSubscriptions are kept as adapter state. Binding reads userSubscriptions to
 * find each plan's subscription, and click handlers read items by adapter position. Clicks go to
 * OnSubscriptionPlanClickedListener; the B-style row also reports whether the plan was previously
 * bought and through which payment gateway.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemSubscriptionPlansBBinding
import uk.brinerix.template.databinding.ListItemSubscriptionPlansBinding
import uk.brinerix.template.extensions.isPriceAvailable
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.GenericSubscription
import uk.brinerix.template.models.dto.Subscriptions
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.subscriptionPlans.SubscriptionPlansActivity
import uk.brinerix.template.utils.ListUtils

class SubscriptionPlansAdapter(private var subscriptionPlanAction: SubscriptionPlansActivity.SubscriptionPlanAction?, private var listener: OnSubscriptionPlanClickedListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items: MutableList<GenericSubscription> = ArrayList()
    /**
     * Copy of the user's subscriptions from the last setItems call; ViewHolderB looks up each
     * plan's subscription here.
     */
    private val userSubscriptions: MutableList<Subscriptions> = ArrayList()
    private val presenter: BasePresenter = BasePresenter.getInstance()

    fun setItems(subscriptionPlansList: List<AvailableSubscriptionsResponse.SubscriptionData>, userSubscriptions: List<Subscriptions>) {
        var subscriptionPlansList = subscriptionPlansList
        // A plan is kept if any of its payment gateways is "google play" in any case. It is also
        // kept if the user holds a subscription with the same planId, compared ignoring case,
        // whose status is ACTIVE or TRIAL. For example, a plan sold only through another gateway
        // stays listed while the user is on a trial of it, and drops out once that subscription
        // has expired.
        subscriptionPlansList = ListUtils.filter(subscriptionPlansList) { s ->
            val containsGooglePlayGateway = ListUtils.hasElement(s.paymentGateways) { t ->
                t.gateway.equals(
                    "google play",
                    ignoreCase = true
                )
            }

            containsGooglePlayGateway || ListUtils.hasElement(userSubscriptions) { t ->
                var userSubscription = false

                // Null entries in userSubscriptions never count as a match.
                if (t != null) {
                    val subscriptionStatus =
                        Subscriptions.STATUS.getStatus(t.subscriptionStatus)

                    userSubscription = (s.planId.equals(
                        t.planId,
                        ignoreCase = true
                    ) && (subscriptionStatus == Subscriptions.STATUS.ACTIVE || subscriptionStatus == Subscriptions.STATUS.TRIAL))
                }

                userSubscription
            }
        }

        val itemsDummy = subscriptionPlansList.combineWithLegacy(userSubscriptions)

        // The diff must be computed before this.items is cleared, because the callback is given
        // the same list object; clearing first would make it compare the new list with itself.
        val result = DiffUtil.calculateDiff(SubscriptionsDiffCallback(this.items, itemsDummy))

        this.items.clear()
        this.items.addAll(itemsDummy)

        this.userSubscriptions.clear()
        this.userSubscriptions.addAll(userSubscriptions)

        // Dispatched after both lists are replaced, so rows rebound by these updates read the new
        // items and subscriptions.
        result.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder

        if (ViewType.VIEW_1.value == viewType) {
            val binding: ListItemSubscriptionPlansBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.list_item_subscription_plans, parent, false)
            holder = ViewHolderA(binding)
        } else {
            val binding: ListItemSubscriptionPlansBBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.list_item_subscription_plans_b, parent, false)
            holder = ViewHolderB(binding)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolderA) {
            holder.bind(items[position])
        } else if (holder is ViewHolderB) {
            holder.bind(items[position])
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Every position reports VIEW_2, so onCreateViewHolder always builds a ViewHolderB with the
     * list_item_subscription_plans_b layout.
     */
    override fun getItemViewType(position: Int): Int {
        return ViewType.VIEW_2.value
    }

    enum class ViewType(val value: Int) {
        VIEW_1(0), VIEW_2(1);
    }

    /**
     * Base holder that keeps the typed data binding; subclasses bind a plan and handle clicks on
     * their row.
     */
    abstract inner class ViewHolder<T : ViewDataBinding> : RecyclerView.ViewHolder, View.OnClickListener {
        protected var binding: T

        constructor(binding: T) : super(binding.root) {
            this.binding = binding
        }

        abstract fun bind(subscriptionPlan: GenericSubscription?)
    }

    inner class ViewHolderA(binding: ListItemSubscriptionPlansBinding) : ViewHolder<ListItemSubscriptionPlansBinding>(binding) {

        override fun bind(subscriptionPlan: GenericSubscription?) {
            binding.isPriceAvailable = subscriptionPlan.isPriceAvailable(presenter.appLanguage)
            binding.subscriptionPlan = subscriptionPlan
            binding.subscriptionPlanInterval = presenter.loadString(subscriptionPlan?.planInterval)
        }

        init {
            binding.root.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // NO_POSITION means the holder is no longer tied to an item, for example while it is
            // being removed; indexing items then would fail or pick the wrong plan, so the click
            // is ignored.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                return
            }

            listener.onSubscriptionPlanSelected(items[bindingAdapterPosition])
        }
    }

    inner class ViewHolderB(binding: ListItemSubscriptionPlansBBinding) : ViewHolder<ListItemSubscriptionPlansBBinding>(binding) {

        override fun bind(subscriptionPlan: GenericSubscription?) {
            val context = binding.root.context
            // The first user subscription whose planId equals the plan's exactly (case matters
            // here, unlike the filter in setItems); null when none matches.
            var userSubscription = getUserSubscription(subscriptionPlan)

            // True only when a subscription exists but its isActive flag is false; it changes the
            // button label only in the ACTIVE case below.
            val isExpired = userSubscription != null && !userSubscription.isActive

            val subscribeString: String
            var subscriptionStateString: String
            val subscriptionStatus: Subscriptions.STATUS?

            if (userSubscription != null) {
                subscriptionStatus = Subscriptions.STATUS.getStatus(userSubscription.subscriptionStatus)

            } else {
                subscriptionStatus = Subscriptions.STATUS.UNKNOWN
            }

            // Button label: TRIAL shows current, PENDING_CANCELATION shows pending cancelation,
            // and ACTIVE shows unsubscribe unless isExpired, in which case it shows pending
            // cancelation. EXPIRED and any other status show subscribe, and EXPIRED also drops the
            // subscription so the row is bound as if the user had none.
            when (subscriptionStatus) {
                Subscriptions.STATUS.TRIAL -> subscribeString = presenter.loadString(context.getString(R.string.subscription_status_current))
                Subscriptions.STATUS.PENDING_CANCELATION -> subscribeString = presenter.loadString(context.getString(R.string.subscription_status_pending_cancelation))
                Subscriptions.STATUS.ACTIVE -> subscribeString = presenter.loadString(context.getString(if (!isExpired) R.string.subscription_status_unsubscribe else R.string.subscription_status_pending_cancelation))
                Subscriptions.STATUS.EXPIRED -> {
                    subscribeString = presenter.loadString(context.getString(R.string.subscription_status_subscribe))
                    userSubscription = null
                }
                else -> subscribeString = presenter.loadString(context.getString(R.string.subscription_status_subscribe))
            }
            // Status text is chosen separately: TRIAL and ACTIVE read current, PENDING_CANCELATION
            // reads pending cancelation, EXPIRED and CANCELED read cancel, and anything else is
            // empty. An ACTIVE subscription with isActive false therefore gets the
            // pending-cancelation button but still the current status text.
            when (subscriptionStatus) {
                Subscriptions.STATUS.TRIAL, Subscriptions.STATUS.ACTIVE -> subscriptionStateString = presenter.loadString(context.getString(R.string.subscription_status_current))
                Subscriptions.STATUS.PENDING_CANCELATION -> subscriptionStateString = presenter.loadString(context.getString(R.string.subscription_status_pending_cancelation))
                Subscriptions.STATUS.EXPIRED, Subscriptions.STATUS.CANCELED -> subscriptionStateString = presenter.loadString(context.getString(R.string.subscription_status_cancel))
                else -> subscriptionStateString = ""
            }
            // indexOf finds the first equal element, so the last row is marked bottom only if its
            // plan does not also equal an earlier one.
            binding.isBottomElement = subscriptionPlan != null && items.indexOf(subscriptionPlan) == items.size - 1
            binding.currentLabel = presenter.loadString(context.getString(R.string.subscription_status_current))
            binding.subscribeLabel = subscribeString
            binding.unsubscribeLabel = subscribeString
            // Clearing the transformation method stops these text views from altering the loaded
            // label text, for example by forcing capitals.
            binding.subscriptionStatusTv1.transformationMethod = null
            binding.subscriptionStatusTv2.transformationMethod = null
            binding.subscriptionStateLabel = subscriptionStateString
            binding.renewalDateLabel = presenter.loadString(context.getString(R.string.subscription_renewal_date))
            binding.purchaseFromLabel = presenter.loadString(context.getString(R.string.subscription_purchased_from))
            binding.action = subscriptionPlanAction
            binding.userSubscription = userSubscription
            binding.isPriceAvailable = subscriptionPlan.isPriceAvailable(presenter.appLanguage)
            binding.subscriptionPlan = subscriptionPlan
            // Left null when the plan has no interval, instead of loading a string for a null key.
            binding.subscriptionPlanInterval = subscriptionPlan?.planInterval?.let { presenter.loadString(it) }
            // The layout receives this holder as its click handler on each bind.
            binding.setOnClickListener(this)
        }

        private fun getUserSubscription(subscriptionPlan: GenericSubscription?): Subscriptions? {
            for (userSubscription in userSubscriptions) {
                if (userSubscription.planId == subscriptionPlan?.planId) {
                    return userSubscription
                }
            }

            return null
        }

        override fun onClick(v: View) {
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                return
            }

            // Read back from the binding rather than looked up again, so an EXPIRED plan, bound
            // with a null subscription, reports not previously bought and an empty gateway.
            val userSubscription: Subscriptions? = binding.userSubscription

            var wasPreviouslyBought = false
            var paymentGateway = ""

            if (userSubscription != null) {
                val subscriptionStatus = Subscriptions.STATUS.getStatus(userSubscription.subscriptionStatus)

                // TRIAL, ACTIVE and PENDING_CANCELATION count as previously bought; CANCELED and
                // other statuses do not.
                wasPreviouslyBought = subscriptionStatus == Subscriptions.STATUS.TRIAL || subscriptionStatus == Subscriptions.STATUS.ACTIVE || subscriptionStatus == Subscriptions.STATUS.PENDING_CANCELATION
                paymentGateway = userSubscription.paymentGateway!!
            }

            // A position beyond the current list drops the click without calling the listener.
            if (items.size > bindingAdapterPosition) {
                listener.onSubscriptionPlanBSelected(
                    wasPreviouslyBought,
                    items[bindingAdapterPosition],
                    paymentGateway
                )
            }
        }
    }

    interface OnSubscriptionPlanClickedListener {
        fun onSubscriptionPlanSelected(selectedSubscription: GenericSubscription)
        fun onSubscriptionPlanBSelected(wasPreviouslyBought: Boolean, selectedSubscription: GenericSubscription, paymentGateway: String?)
    }
}
