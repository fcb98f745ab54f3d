/*
 * Backs a RecyclerView list of VideoSettings choices for one OptionType, showing each row's title
 * and tracking a single selected row. setItems replaces the list through a DiffUtil diff, and it
 * takes the selection from defaultOption only when the list goes from empty to filled. A tap in a
 * ViewHolder moves selectedPos, redraws the old and new rows, and reports the tapped item with
 * this adapter's optionType to the listener. bind marks as selected the row whose position equals
 * selectedPos.
 */
package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import uk.brinerix.multiplayerview.settings.VideoSettings
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ListItemPlayerSettingsBinding

/**
 * VideoSettingsAdapter is the adapter for the settings list recycler view.
 * It provides the bindings for each item for the subtitles, audio and quality lists.
 *
 *
 * Items:
 *  - VideoSettings : the model for every list.
 *
 * [autoString] : Text for "AUTO" item.
 *
 * [disabledString] : Text for "disabled" item.
 *
 * [optionType] : the list type, either SUBTITLE, AUDIO or VIDEO.
 */
class VideoSettingsAdapter(
    private val listener: OnVideoOptionClickedListener,
    private val optionType: OptionType,
    private val disabledString: String,
    private val autoString: String
) :
    RecyclerView.Adapter<VideoSettingsAdapter.ViewHolder>() {

    /**
     * Fixed for each adapter; it decides how bind labels a row and is passed back with every
     * click.
     */
    enum class OptionType {
        SUBTITLE,
        AUDIO,
        VIDEO
    }

    interface OnVideoOptionClickedListener {
        fun onClick(format: VideoSettings, optionType: OptionType)
    }

    /**
     * Backing list read by the diff callback, by bind and by the click handler; only setItems
     * changes it.
     */
    private val items: MutableList<VideoSettings> = ArrayList()

    /**
     * The currently selected position of the list, this is used to retain the selected state as the
     * list is redrawn.
     */
    private var selectedPos = -1


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = DataBindingUtil.inflate<ListItemPlayerSettingsBinding>(
            LayoutInflater.from(parent.context),
            R.layout.list_item_player_settings,
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * On a first fill, such as an empty list followed by three items with defaultOption 1,
     * selectedPos becomes 1; later calls keep the existing index even if the items change order.
     */
    fun setItems(newItems: List<VideoSettings>?, defaultOption: Int) {
        val safeNewItems = newItems ?: listOf()
        if (items.isEmpty() && safeNewItems.isNotEmpty()) {
            selectedPos = defaultOption
        }
        // The diff must be computed before items is cleared, because the callback reads the old
        // entries through items.
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return items.size
            }

            override fun getNewListSize(): Int {
                return newItems?.size ?: 0
            }

            // Rows match by id, so a changed entry with the same id is animated as an update
            // rather than as a removal and an insertion.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition].id == newItems?.get(newItemPosition)?.id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition] == newItems?.get(newItemPosition)
            }
        })
        // items must hold the new list before dispatchUpdatesTo, because the notifications it
        // sends can rebind rows that read items.
        items.clear()
        newItems?.let {
            items.addAll(it)
        }
        result.dispatchUpdatesTo(this)
    }

    inner class ViewHolder(private val binding: ListItemPlayerSettingsBinding) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            // Clearing and redrawing the previous row first leaves only one row drawn as selected;
            // for example, with row 2 selected, tapping row 4 rebinds row 2 as unselected and then
            // row 4 as selected.
            binding.root.setOnClickListener {
                if (selectedPos > -1) {
                    val temporaryPos = selectedPos
                    selectedPos = -1
                    notifyItemChanged(temporaryPos)
                }
                selectedPos = bindingAdapterPosition
                notifyItemChanged(selectedPos)
                this@VideoSettingsAdapter.listener.onClick(items[bindingAdapterPosition], optionType)
            }
        }

        fun bind(format: VideoSettings) {
            // Auto takes priority over disabled, and both skip the language and height labels.
            if (format.isAuto) {
                binding.title.text = autoString
            } else if (format.isDisable)  {
                binding.title.text = disabledString
            } else {

                // A non-empty code such as "fr" gives the language's name in that language through
                // Locale; a null or empty language falls back to the item's id.
                val formatLabel =  format.language?.takeIf {
                    it.isNotEmpty()
                }?.let {
                    val locale = Locale(it)
                    locale.getDisplayLanguage(locale)
                } ?: format.id

                binding.title.text = when (optionType) {
                    OptionType.SUBTITLE, OptionType.AUDIO -> formatLabel
                    // Height plus a suffix, e.g. height 720 gives "720p".
                    OptionType.VIDEO -> {
                        format.height.toString() + "p"
                    }
                }
            }

            // Set on every bind so a recycled view does not keep the selected state of the row it
            // showed before.
            binding.root.isSelected = bindingAdapterPosition == selectedPos
        }
    }
}
