/*
 * Wraps a menu selection as a no-argument callback; invoking it forwards the stored values to
 * menuListener on MainActivity, always passing false last.
 */
package uk.brinerix.template

class MenuListenerAction(
    private val activity: MainActivity,
    private val menuOption: Any,
    private val position: Int,
    private val shouldUpdateSideMenuFocus: (Boolean) -> Unit,
    private val isFromOrientationChange: Boolean,
): () -> Unit {
    override fun invoke() {
        activity.menuListener(menuOption, position, shouldUpdateSideMenuFocus, isFromOrientationChange, false)
    }
}
