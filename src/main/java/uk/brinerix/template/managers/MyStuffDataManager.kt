package uk.brinerix.template.managers

/**
 * Holds the last selected tab index of the My Stuff page.
 */

class MyStuffDataManager {
    /**
     * Starts at -1, before any tab index has been stored.
     */
    var lastTabIndex = -1
}
