/*
 * Abstract fragment base for menus. Subclasses fill rootView, optionsRV and layoutManager in
 * onCreateView and fill items with the options. The styling helpers act on rootView, so they do
 * nothing before the view exists. Selecting by object maps the object to an index by its id and
 * hands off to the abstract positional overload.
 */
package uk.brinerix.template.widgets.widgets.views.menus

import android.graphics.Color
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.brinerix.template.widgets.utils.ObjectUtils
import uk.brinerix.template.widgets.widgets.interfaces.OnMenuOptionClickedListener

abstract class Menu : Fragment() {
    protected var rootView: View? = null

    protected var optionsRV: RecyclerView? = null
    protected var layoutManager: LinearLayoutManager? = null

    /**
     * Full list of options. Anyone can read it, but only subclasses can replace it.
     */
    var items: ArrayList<Any> = ArrayList()
        protected set

    fun setItemSelected(menuOption: Any?) {
        // The first item whose id matches is selected. A null option or no match leaves the
        // selection unchanged.
        for (i in items.indices) {
            if (menuOption != null && ObjectUtils.getInt(items[i], "id") == ObjectUtils.getInt(menuOption, "id")) {
                setItemSelected(i)
                return
            }
        }
    }

    abstract val selectedPosition: Int

    abstract fun setMenuOptions(menuOptions: List<*>?)

    abstract fun setItemSelected(menuOptionPosition: Int)

    abstract fun setMenuOptionClickedListener(listener: OnMenuOptionClickedListener?)
    abstract fun getOnMenuOptionClickedListener(): OnMenuOptionClickedListener?

    abstract fun setSelectedColor(selectedColor: Int)
    abstract fun setNotSelectedColor(notSelectedColor: Int)

    fun setBackgroundColor(backgroundColor: Int) {
        rootView?.setBackgroundColor(backgroundColor)
    }

    fun setBackground(background: Int) {
        rootView?.setBackgroundResource(background)
    }

    fun setWidth(widthInPixels: Int) {
        // Changing layoutParams in place does not trigger a new layout, hence requestLayout.
        // Nothing happens when the view or its layout params are absent.
        rootView?.layoutParams?.width = widthInPixels
        rootView?.requestLayout()
    }

    fun setHeight(height: Int) {
        rootView?.layoutParams?.height = height
        rootView?.requestLayout()
    }

    companion object {
        @JvmField
        val TAG = Menu::class.java.simpleName

        /**
         * Bundle key under which subclasses save and restore the selected position.
         */
        const val LAST_SELECTED_POSITION = "LAST_SELECTED_POSITION"

        const val DEFAULT_SELECTED_COLOR = Color.BLACK
        const val DEFAULT_NOT_SELECTED_COLOR = Color.WHITE
    }
}
