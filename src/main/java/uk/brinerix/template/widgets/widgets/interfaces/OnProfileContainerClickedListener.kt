package uk.brinerix.template.widgets.widgets.interfaces

/**
 * Told when the profile area at the top of the side menu is clicked.
 */
fun interface OnProfileContainerClickedListener {
    fun onProfileContainerClicked()
}
