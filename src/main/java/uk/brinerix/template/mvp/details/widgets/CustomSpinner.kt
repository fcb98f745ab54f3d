/*
 * Routes both kinds of pick to one listener. setItemSelectedListener wraps it in the platform
 * listener, which fires when the selection changes, and the two setSelection overrides call it
 * themselves when the position asked for is already the selected one.
 */
package uk.brinerix.template.mvp.details.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner

/**
 * A spinner that reports every pick to its [ItemSelectedListener], a pick of the item already
 * selected included (a plain spinner stays silent then).
 */
class CustomSpinner : AppCompatSpinner {

    interface ItemSelectedListener {
        fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
    }

    private var itemSelectedListener: ItemSelectedListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setItemSelectedListener(listener: ItemSelectedListener?) {
        itemSelectedListener = listener
        // A null listener clears the platform listener too.
        onItemSelectedListener = listener?.let {
            object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    it.onItemSelected(parent, view, position, id)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }

    override fun setSelection(position: Int) {
        // Read before super runs, since super changes selectedItemPosition; with item 2 selected,
        // setSelection(2) counts as a reselection and reports position 2.
        val reselected = position == selectedItemPosition
        super.setSelection(position)
        if (reselected) reportReselection(position)
    }

    override fun setSelection(position: Int, animate: Boolean) {
        val reselected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (reselected) reportReselection(position)
    }

    private fun reportReselection(position: Int) {
        itemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
    }
}
