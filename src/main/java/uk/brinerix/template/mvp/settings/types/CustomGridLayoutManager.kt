package uk.brinerix.template.mvp.settings.types

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The vertical grid of the settings buttons, spanCount buttons to a row.
 */
class CustomGridLayoutManager(context: Context?, spanCount: Int) :
    GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, false)
