package uk.brinerix.template.widgets.widgets.interfaces

/**
 * Told when the option text next to a widget's title is clicked, with the widget's playlist id.
 */
fun interface OnOptionClickedListener {
    fun onOptionClicked(playlistId: String?)
}
