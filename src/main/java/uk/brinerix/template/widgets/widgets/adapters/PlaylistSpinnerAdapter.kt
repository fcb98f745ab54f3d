/*
 * Feeds a list of Widgets to a spinner, showing each entry's title and accessibility description
 * in the given colours. The closed spinner uses the platform simple_spinner_item layout and the
 * open drop-down uses list_item_dropdown. Both take their text from the private getTitle
 * extension. The items list is held by reference and changed in place by updateSelectedPlaylist.
 */
package uk.brinerix.template.widgets.widgets.adapters

import android.content.Context
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SpinnerAdapter
import android.widget.TextView
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Widgets
import uk.brinerix.template.widgets.utils.ObjectUtils
import uk.brinerix.template.widgets.widgets.widgetObserver.WidgetObserverAdapter

class PlaylistSpinnerAdapter(
    private val context: Context,
    private val items: ArrayList<Widgets>,
    private val textColor: Int,
    private val itemBackgroundColor: Int
) : SpinnerAdapter, WidgetObserverAdapter {
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var listItem = convertView
        // A recycled row is reused as it is. Only a null convertView inflates a new row, which
        // gets parent's layout params but is not added to it.
        if (listItem == null)
            listItem = LayoutInflater.from(context).inflate(R.layout.list_item_dropdown, parent, false)

        // Colours and text are set on every call, so a reused row never keeps the previous
        // position's title.
        listItem?.findViewById<TextView>(R.id.text)?.run {
            setTextColor(textColor)
            setBackgroundColor(itemBackgroundColor)
            text = items[position].getTitle()
            contentDescription = items[position].accessibilityIDs.playlistTitle
        }

        return listItem!!
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {}
    override fun unregisterDataSetObserver(observer: DataSetObserver) {}
    override fun getCount(): Int = items.size
    override fun getItem(position: Int) = items[position]
    /**
     * The id is whatever ObjectUtils.getLong returns for this widget and the key "id".
     */
    override fun getItemId(position: Int): Long = ObjectUtils.getLong(items[position], "id")
    override fun hasStableIds(): Boolean = true
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var listItem = convertView
        if (listItem == null)
            // Unlike the drop-down rows, the closed view gets only the text colour and no item
            // background.
            listItem = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false)

        listItem?.findViewById<TextView>(android.R.id.text1)?.run {
            setTextColor(textColor)
            text = items[position].getTitle()
            contentDescription = items[position].accessibilityIDs.playlistTitle
        }

        return listItem!!
    }

    /**
     * With a single view type, any recycled view can be rebound to any position.
     */
    override fun getItemViewType(position: Int): Int = 0
    override fun getViewTypeCount(): Int = 1
    override fun isEmpty(): Boolean = false
    override fun updateSelectedPlaylist(objects: List<Contents>) {
        // Every widget whose "selected" value reads true gets objects as its "content". If several
        // are selected they all share the same list, and if none is, nothing changes.
        items.forEach { widget ->
            if (ObjectUtils.getBoolean(widget, "selected")) {
                ObjectUtils.setArrayList(widget, "content", objects)
            }
        }
    }

    /**
     * With usePlaylistNameAsTitle the playlist name is used. Otherwise a non-empty "title" wins
     * and an empty one falls back to the playlist name. A null playlist gives "", so an empty
     * title with no playlist gives "".
     */
    private fun Widgets.getTitle(): String {
        return if (this.usePlaylistNameAsTitle()) {
            playlist?.name ?: ""
        } else {
            if (ObjectUtils.getString(this, "title").isNotEmpty()) ObjectUtils.getString(this, "title")
            else {
                playlist?.name ?: ""
            }
        }
    }
}
