/*
 * Holds a mutable Chromecast menu flag: off by constructor default, on from the factory.
 */
package uk.brinerix.template.models.custom

class ActionBarMenuOptions(
    var showChromecast: Boolean = false
) {

    /**
     * Overwrites this instance's flag in place; returns nothing.
     */
    fun copy(actionBarMenuOptions: ActionBarMenuOptions) {
        showChromecast = actionBarMenuOptions.showChromecast
    }

    companion object {
        fun getDefaultActionBarMenuOptions(): ActionBarMenuOptions {
            return ActionBarMenuOptions().apply {
                showChromecast = true
            }
        }
    }
}
