/*
 * Shows a list of account sessions in a RecyclerView, one row per session, and reports taps on a
 * row's delete icon to the OnDeviceRemovedClickListener. Each row compares the presenter's
 * authToken with the session's token to mark the current device as active. The adapter owns its
 * list. setItems diffs the new list against the old one by id before replacing it. removeItem
 * builds a copy without the matching id and sends it through setItems, so a removal is animated
 * the same way as any other update.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemDeviceBinding
import uk.brinerix.template.models.dto.AccountSessionsResponse
import uk.brinerix.template.mvp.base.BasePresenter

class DeviceAdapter(private val presenter: BasePresenter?, private val listener: OnDeviceRemovedClickListener) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    private val items = mutableListOf<AccountSessionsResponse.Data>()

    interface OnDeviceRemovedClickListener {
        fun onDeviceRemoved(device: AccountSessionsResponse.Data)
    }

    inner class ViewHolder(private val binding: ListItemDeviceBinding) : RecyclerView.ViewHolder(binding.root) {

        init {
            // The position is read when the icon is tapped, not when the row is bound, because
            // rows move after diffs. A holder that is being removed reports -1, and the guard
            // skips it.
            binding.deleteImageView.setOnClickListener { v: View? ->
                if (bindingAdapterPosition >= 0) listener.onDeviceRemoved(items[bindingAdapterPosition])
            }
        }

        fun bind(item: AccountSessionsResponse.Data?) {
            binding.device = (item)
            // With a null presenter the labels and icon are left unset. A row is active only when
            // both tokens are non-null and equal ignoring case, so "ABC" and "abc" match. The same
            // test picks the active-now string over the last-time-used string.
            presenter?.let {
                binding.showActiveLabel = it.authToken != null
                        && item != null
                        && item.authToken != null
                        && it.authToken.equals(item.authToken, ignoreCase = true)
                binding.lastTimeUsed = (if(it.authToken != null
                    && item != null
                    && item.authToken != null
                    && it.authToken.equals(item.authToken, ignoreCase = true)) it.loadString(binding.root.context.getString(R.string.device_active_now)) else it.loadString(binding.root.context.getString(R.string.devices_last_time_used)))

                binding.closeIcon = (it.loadString(binding.root.context.getString(R.string.fa_times)))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding: ListItemDeviceBinding = ListItemDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    fun setItems(items: List<AccountSessionsResponse.Data>) {
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = this@DeviceAdapter.items.size

            override fun getNewListSize() = items.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                this@DeviceAdapter.items[oldItemPosition].id == items[newItemPosition].id

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                this@DeviceAdapter.items[oldItemPosition] == items[newItemPosition]
        })
        this.items.clear()
        this.items.addAll(items)
        result.dispatchUpdatesTo(this)
    }

    /**
     * Every entry whose id matches is dropped, so duplicates by id all go. An id that is not
     * present leaves the contents unchanged, and the diff then dispatches no updates.
     */
    fun removeItem(device: AccountSessionsResponse.Data) {
        val updatedList: MutableList<AccountSessionsResponse.Data> = mutableListOf()
        items.forEach {
            if (it.id != device.id) updatedList.add(it)
        }
        setItems(updatedList)
    }
}
