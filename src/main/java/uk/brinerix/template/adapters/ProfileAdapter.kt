package uk.brinerix.template.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.utils.ImageUtils

/**
 * The account's profiles in a grid of columnNumber columns. A profile that the server did not
 * give (id 0) is the "add profile" tile. A click selects the profile, or edits it when the list is
 * in edit mode or opened from My account to edit.
 */
class ProfileAdapter(
    private val listener: OnProfileClickedListener?,
    private val columnNumber: Int,
    private val isEditMode: Boolean,
    private val fromMyAccount: Boolean
) : RecyclerView.Adapter<ProfileAdapter.ViewHolder>() {

    interface OnProfileClickedListener {
        fun onProfileSelected(profile: ProfilesResponse.Profile?)
        fun onEditClicked(profile: ProfilesResponse.Profile?)
        fun onAddClicked()
    }

    private val items = mutableListOf<ProfilesResponse.Profile>()

    fun setItems(profiles: List<ProfilesResponse.Profile>) {
        items.clear()
        items.addAll(profiles)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_profile, parent, false)
        // Each tile takes an equal share of the list's width once it has one.
        if (parent.measuredWidth > 0 && columnNumber > 0) {
            view.layoutParams.width = parent.measuredWidth / columnNumber
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView = itemView.requireViewById(R.id.profile_iv)
        private val addTile: TextView = itemView.requireViewById(R.id.add_profile_tv)
        private val editMark: ImageView = itemView.requireViewById(R.id.edit_profile_iv)
        private val name: TextView = itemView.requireViewById(R.id.profile_name_tv)

        fun bind(profile: ProfilesResponse.Profile) {
            val isAddTile = profile.id == 0
            val editing = isEditMode || fromMyAccount
            name.text = profile.name
            addTile.visibility = if (isAddTile) View.VISIBLE else View.GONE
            image.visibility = if (isAddTile) View.INVISIBLE else View.VISIBLE
            editMark.visibility = if (!isAddTile && editing) View.VISIBLE else View.GONE
            if (!isAddTile) ImageUtils.setProfileImage(image, profile)

            itemView.setOnClickListener {
                when {
                    isAddTile -> listener?.onAddClicked()
                    editing -> listener?.onEditClicked(profile)
                    else -> listener?.onProfileSelected(profile)
                }
            }
        }
    }
}
