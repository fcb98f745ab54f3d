package kotlinx.android.synthetic.main.epg_tablet.view

import android.view.View
import android.widget.ExpandableListView

import androidx.recyclerview.widget.RecyclerView

import se.melravel.tvepg.R

/*
 * The views of the epg_tablet layout by their ids, looked up in the view they are read on, as
 * Kotlin's retired synthetic view properties found them.
 */

val View.channel_list: ExpandableListView
    get() = findViewById(R.id.channel_list)

val View.time_slot_list: RecyclerView
    get() = findViewById(R.id.time_slot_list)
