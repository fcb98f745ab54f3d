package uk.brinerix.template.widgets.widgets.interfaces

/**
 * Told when a menu option is chosen. The menu hands its own callback with the option: the host
 * calls it with true when the menu may move its selection to the option (false keeps the old one).
 */
fun interface OnMenuOptionClickedListener {
    fun onMenuOptionClicked(
        option: Any?,
        position: Int,
        shouldUpdateSideMenuFocus: (changeFocus: Boolean) -> Unit,
        isFromOrientationChange: Boolean,
        isForceReload: Boolean
    )
}
