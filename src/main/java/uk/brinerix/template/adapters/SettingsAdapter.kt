/*
 * Shows a list of settings entries in a RecyclerView and sends a tap on any row to one click
 * listener. The row layout is picked in two steps. First the hosting context: rows inside
 * MyAccountActivity or EditProfileActivity, or with no context, use the account layout. Otherwise
 * getItemViewType picks the cancel-subscription or the plain settings layout from the item's type.
 * setItems replaces the backing list in place and lets DiffUtil report the changes, which keeps
 * the shown rows and the click positions in step.
 */
package uk.brinerix.template.adapters

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.databinding.ListItemCancelSubscriptionBinding
import uk.brinerix.template.databinding.ListItemMyAccountBinding
import uk.brinerix.template.databinding.ListItemSettingsBinding
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.mvp.profiles.editprofile.EditProfileActivity
import uk.brinerix.template.mvp.settings.myaccount.MyAccountActivity

class SettingsAdapter(
    items: List<SettingsItem>?,
    listener: OnSettingsItemClickListener?,
    isMyAccount: Boolean?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * JvmName renames the generated getter to itemsList so it does not clash on the JVM with the
     * explicit getItems() below. A null constructor list becomes an empty mutable list, so the
     * adapter always has a list it can change.
     */
    @get:JvmName("itemsList")
    val items: MutableList<SettingsItem> = items?.toMutableList() ?: mutableListOf()

    /**
     * A null listener is replaced by a no-op, so the view holders can call it without null checks.
     */
    private val listener: OnSettingsItemClickListener = listener ?: object : OnSettingsItemClickListener {
        override fun onSettingsItemClicked(settingsItem: SettingsItem) {
            // Do nothing.
        }
    }

    /**
     * Both null and false count as false.
     */
    private val isMyAccount: Boolean = isMyAccount == true

    /**
     * Returns the backing list itself, typed as read-only, so callers see later setItems changes.
     */
    fun getItems(): List<SettingsItem> {
        return items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        // The context check comes before viewType: in these activities, or with a null context,
        // every row gets the account layout, even an item of the cancel-subscription type.
        return if (context == null || context is MyAccountActivity || context is EditProfileActivity) {
            val binding = ListItemMyAccountBinding.inflate(LayoutInflater.from(context), parent, false)
            MyAccountViewHolder(binding)
        } else if (viewType == ViewType.BOTTOM.value) {
            val binding = ListItemCancelSubscriptionBinding.inflate(LayoutInflater.from(context), parent, false)
            BottomViewHolder(binding)
        } else {
            val binding = ListItemSettingsBinding.inflate(LayoutInflater.from(context), parent, false)
            BodyViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val settingsItem = items[position]
        // Dispatches on the holder's class rather than on the view type, so binding matches
        // whichever layout onCreateViewHolder chose; the bottom holder takes no item.
        when (holder) {
            is MyAccountViewHolder -> {
                holder.bind(settingsItem)
            }
            is BottomViewHolder -> {
                holder.bind()
            }
            is BodyViewHolder -> {
                holder.bind(settingsItem)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setItems(newItems: List<SettingsItem>?) {
        val mItems: List<SettingsItem> = newItems ?: emptyList()
        // The diff is computed before items is replaced, because the callbacks read both lists.
        // Rows match when title and type are equal, and are unchanged when the whole items are
        // equal. For example, old [A, B] and new [A, C, B] give one insertion at position 1.
        val result: DiffUtil.DiffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return items.size
            }

            override fun getNewListSize(): Int {
                return mItems.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition].title == mItems[newItemPosition].title
                    && items[oldItemPosition].type == mItems[newItemPosition].type
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition] == mItems[newItemPosition]
            }
        })
        // Filling the same list object keeps the reference from getItems valid; dispatching
        // afterwards updates only the rows that changed.
        items.clear()
        items.addAll(mItems)
        result.dispatchUpdatesTo(this)
    }

    override fun getItemViewType(position: Int): Int {
        val settingsItem = items[position]
        // Only this exact, case-sensitive type string gives the bottom layout; every other type
        // gives the body layout.
        return if (settingsItem.type == "STATIC_TYPE_CANCEL_SUBSCRIPTION") {
            ViewType.BOTTOM.value
        } else {
            ViewType.BODY.value
        }
    }

    enum class ViewType(val value: Int) {
        BODY(0), BOTTOM(1);
    }

    interface OnSettingsItemClickListener {
        fun onSettingsItemClicked(settingsItem: SettingsItem)
    }

    inner class BodyViewHolder(private val binding: ListItemSettingsBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // The position is read when the tap happens, so it follows moves made by setItems. A
            // tap is dropped while the row has no adapter position, for example during its
            // removal.
            binding.root.setOnClickListener {
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                listener.onSettingsItemClicked(items[position])
            }
        }

        fun bind(settingsItem: SettingsItem) {
            binding.setItem(settingsItem)
            // isMyAccount is fixed for each adapter, so either every body row of this adapter has
            // a centred title or none does.
            if (isMyAccount) {
                binding.titleLl.setGravity(Gravity.CENTER)
            }
        }
    }

    inner class MyAccountViewHolder(private val binding: ListItemMyAccountBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                listener.onSettingsItemClicked(items[position])
            }
        }

        fun bind(settingsItem: SettingsItem) {
            binding.setItem(settingsItem)
        }
    }

    inner class BottomViewHolder(private val binding: ListItemCancelSubscriptionBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                listener.onSettingsItemClicked(items[position])
            }
        }

        fun bind() {
            // The cancel label is hidden on every bind, but a tap on the row still passes its item
            // to the listener.
            binding.itemCancelSubscriptionTv.setVisibility(View.GONE)
        }
    }
}
