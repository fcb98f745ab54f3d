/*
 * A TabLayout that styles each tab as it is added. Every tab gets a content description and equal
 * start and end margins of sideMargins dp. Any TextView inside the tab gets the typeface, which is
 * loaded from assets once at construction.
 */
package se.melravel.tvepg.epgUtils.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.tabs.TabLayout

import se.melravel.tvepg.R

class DaysTabLayout @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0) : TabLayout(context, attrs, defStyleAttr) {

    private var mTypeface: Typeface? = null

    private var sideMargins: Float = 5f

    init {
        mTypeface = Typeface.createFromAsset(context.assets, context.getString(R.string.font_path_normal))
    }

    override fun addTab(tab: Tab) {
        // Must run first so the tab's view exists in the strip before it is looked up by position.
        super.addTab(tab)
        tab.contentDescription = context.getString(R.string.appium_epg_day)

        // Relies on TabLayout's first child being the strip that holds the tab views in position
        // order.
        val tabs = getChildAt(0) as ViewGroup
        val tabView = tabs.getChildAt(tab.position) as ViewGroup
        val params = tabView.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = convertDpToPixel(sideMargins, context).toInt()
        params.marginEnd = convertDpToPixel(sideMargins, context).toInt()
        val tabCount = tabView.childCount
        if (tabCount > 0) {
            for (i in 0 until tabCount) {
                val view = tabView.getChildAt(i)
                if (view is TextView) {
                    view.typeface = mTypeface
                }
            }
        }

    }

    fun convertDpToPixel(dp: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // Scales by density relative to 160 dpi; for example, 5 dp at 480 dpi gives 15 px, and the
        // callers' toInt truncates any fraction.
        return dp * (metrics.densityDpi / 160f)
    }
}
