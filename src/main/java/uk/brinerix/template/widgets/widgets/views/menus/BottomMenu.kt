/*
 * Fragment that shows menu options in a horizontal RecyclerView through BottomMenuAdapter and
 * tracks which option is selected. setMenuOptions keeps every non-null option in items. In MORE
 * mode with too many options, it hands the adapter only the leading ones plus a MoreItem, and
 * onMoreClicked lists the rest in a dialog. The adapter calls back into this class for the More
 * entry and for selection changes, so selectedPosition stays current and is written to the
 * saved-state bundle. The adapter exists only after onCreateView, so calls that go through it do
 * nothing before then.
 */
package uk.brinerix.template.widgets.widgets.views.menus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import kotlin.math.ceil
import uk.brinerix.template.databinding.BottomMenuLayoutBinding
import uk.brinerix.template.widgets.utils.ObjectUtils
import uk.brinerix.template.widgets.widgets.adapters.BottomMenuAdapter
import uk.brinerix.template.widgets.widgets.interfaces.OnMenuOptionClickedListener

/**
 * Passes itself to the adapter as both the More-click listener and the selection-update listener.
 */
class BottomMenu : Menu(), BottomMenuAdapter.OnMoreClickedListener,
    BottomMenuAdapter.OnSelectedUpdatedListener {

    private var onMenuOptionClickedListener: OnMenuOptionClickedListener? = null

    private var adapter: BottomMenuAdapter? = null
    /**
     * Index into items of the selected option. It starts at 0 and is kept in step by
     * onSelectedUpdated and by the More dialog.
     */
    override var selectedPosition: Int = 0

    override fun getOnMenuOptionClickedListener(): OnMenuOptionClickedListener? {
        return onMenuOptionClickedListener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        this.bottomMenuLayoutBinding = BottomMenuLayoutBinding.inflate(inflater, container, false)
        this.rootView = bottomMenuLayoutBinding?.root

        this.optionsRV = bottomMenuLayoutBinding?.bottomMenuRecyclerView
        // Stored in the base class field as well as set on the RecyclerView.
        layoutManager = LinearLayoutManager(this.rootView?.context, LinearLayoutManager.HORIZONTAL, false)
        optionsRV?.layoutManager = layoutManager

        // Restores the selection saved by onSaveInstanceState. Otherwise the selection stays, and
        // a fresh start selects the first option.
        this.selectedPosition =
            if (savedInstanceState != null && savedInstanceState.containsKey(LAST_SELECTED_POSITION)) {
                savedInstanceState.getInt(LAST_SELECTED_POSITION)
            } else {
                this.selectedPosition
            }

        // Null when the root view has no context. The adapter starts with an empty list and
        // receives options only through setMenuOptions.
        this.adapter = this.rootView?.context?.let {
            BottomMenuAdapter(
                ArrayList(),
                it,
                this.selectedPosition,
                DEFAULT_SELECTED_COLOR,
                DEFAULT_NAVIGATION_MODE,
                DEFAULT_VISIBLE_ITEMS,
                this,
                this
            )
        }
        optionsRV?.adapter = adapter

        return this.rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key is read back in onCreateView when the fragment is recreated.
        outState.putInt(LAST_SELECTED_POSITION, selectedPosition)
        super.onSaveInstanceState(outState)
    }

    fun setNavigationMode(navigationMode: NavigationMode?) {
        // Ignored until the adapter exists. setMenuOptions reads the mode when it builds the list,
        // so set the mode before passing options.
        if (navigationMode != null && this.adapter != null) {
            this.adapter!!.navigationMode = navigationMode
        }
    }

    override fun setMenuOptions(menuOptions: List<*>?) {
        val arr = ArrayList<Any>()
        // Outside MORE mode, or before the adapter exists (its mode is then null), every non-null
        // option is passed through unchanged.
        if (this.adapter?.navigationMode == NavigationMode.MORE && menuOptions != null) {
            val test = if (adapter != null) {
                // With the default 4.5 visible items, ceil gives 5. Only six or more options add
                // the More entry, and exactly five are shown as they are.
                menuOptions.size > ceil(adapter!!.visibleItems)
            } else {
                false
            }
            if (test) {
                // Show the first visible items, then a "More" entry for the rest
                var i = 0
                // With 4.5 this loop covers indices 0 to 3 (ceil(3.5) = 4), so seven options
                // become four options plus More. A null option is skipped but still uses up an
                // index.
                while (this.adapter != null && i < ceil(adapter!!.visibleItems.toDouble() - 1)) {
                    menuOptions[i]?.let {
                        arr.add(it)
                    }
                    i++
                }
                val more = MoreItem("More")
                arr.add(more)
            } else {
                arr.addAll(menuOptions.filterNotNull())
            }
        } else {
            menuOptions?.filterNotNull()?.let { arr.addAll(it) }
        }

        // items keeps the full non-null list, which onMoreClicked and the listener index into. arr
        // is only what the adapter displays.
        items.clear()
        menuOptions?.filterNotNull()?.let { items.addAll(it) }

        adapter?.setItems(arr)
    }

    override fun setItemSelected(menuOptionPosition: Int) {
        adapter?.setAdapterSelectedPosition(menuOptionPosition)
    }

    override fun setMenuOptionClickedListener(listener: OnMenuOptionClickedListener?) {
        // Fires the listener at once for the current selection, if items already hold
        // selectedPosition.
        onMenuOptionClickedListener = listener
        adapter?.listener = listener
        // The callback passed here is empty, so whatever the listener reports back is ignored.
        listener?.onMenuOptionClicked(
            items.getOrNull(selectedPosition) ?: return,
            selectedPosition,
            { },
            false,
            false
        )
    }

    override fun setSelectedColor(selectedColor: Int) {
        adapter?.setSelectedColor(selectedColor)
    }

    override fun setNotSelectedColor(notSelectedColor: Int) {
        adapter?.setNotSelectedColor(notSelectedColor)
    }

    override fun onMoreClicked() {
        val arr = adapter?.let {
            // One slot per hidden option. With 4.5 visible items and seven items, 7 - 5 + 1 = 3
            // slots hold items 4, 5 and 6.
            arrayOfNulls<CharSequence>(items.size - ceil(it.visibleItems).toInt() + 1)
        }

        var i = 0
        val visibleItems: Float? = adapter?.visibleItems
        var j: Int? = null
        if (visibleItems != null) {
            j = ceil(visibleItems - 1).toInt()
        }
        if (j != null) {
            // Copies each item's name field, from the first item not shown in the bar to the end
            // of items.
            while (j < items.size) {
                arr?.set(i, ObjectUtils.getString(items[j], "name"))
                i++
                j++
            }
        }

        // requireActivity throws if the fragment is not attached. The dialog's index i counts from
        // the first hidden item, so it is shifted by ceil(visibleItems - 1) to index into items.
        AlertDialog.Builder(requireActivity()).setItems(arr) { _, i ->
            if (adapter?.listener != null) {
                // The listener is asked for the option picked, ceil(visibleItems - 1) + i. The
                // selection moves only when the listener's callback reports a positive answer.
                val picked = ceil(adapter!!.visibleItems - 1).toInt() + i
                adapter?.listener?.onMenuOptionClicked(
                    items[picked],
                    picked,
                    { positiveButton ->
                        if (positiveButton) {
                            // The offset is computed again from visibleItems when the answer
                            // arrives.
                            val visibleItems: Float? = adapter?.visibleItems
                            var j: Int? = null
                            if (visibleItems != null) {
                                j = ceil(visibleItems - 1).toInt()
                            }
                            val selectedPosition = j?.plus(i)
                            if (selectedPosition != null) {
                                adapter?.setAdapterSelectedPosition(selectedPosition)
                                // Stored on the fragment too, so a later onSaveInstanceState
                                // records this pick.
                                this@BottomMenu.selectedPosition = selectedPosition
                            }
                        }
                    },
                    false,
                    false
                )
            }
        }.show()
    }

    override fun onSelectedUpdated(newPosition: Int) {
        // Called by the adapter when its selection changes, so saved state and
        // setMenuOptionClickedListener use the current index.
        this.selectedPosition = newPosition
    }

    /**
     * Entry appended after the visible options, carrying the label "More". The dialog's names come
     * from items, not from this object.
     */
    inner class MoreItem(var name: String)

    enum class NavigationMode {
        SCROll, MORE
    }

    private var bottomMenuLayoutBinding: BottomMenuLayoutBinding? = null

    companion object {
        private val DEFAULT_NAVIGATION_MODE: NavigationMode = NavigationMode.MORE
        /**
         * A fractional count: ceil turns it into the threshold of 5 options, and ceil(4.5 - 1)
         * into the 4 options shown before More.
         */
        private val DEFAULT_VISIBLE_ITEMS = 4.5f
    }
}
