/*
 * Wraps a DeviceOrientationListener so callers hear only actual orientation changes, and only on
 * phones. Each added listener is wrapped in a filter that drops a report equal to the last
 * forwarded orientation. enable and disable do nothing when App.isPhone is false.
 */
package uk.brinerix.template.managers

import android.content.Context
import uk.brinerix.template.App
import uk.brinerix.template.listeners.DeviceOrientationListener

class DeviceOrientationManager(context: Context?) {
    private val deviceOrientationListener = DeviceOrientationListener(context)
    /**
     * Starts at -1, so any first reported orientation other than -1 is forwarded.
     */
    private var currentOrientation = -1

    fun addOrientationListener(orientationListener: OrientationListener) {
        deviceOrientationListener.addOrientationListener(object : DeviceOrientationListener.SimpleOrientationListener() {
            override fun onOrientationChanged(orientation: Int) {
                if (currentOrientation != orientation) {
                    orientationListener.onOrientationChanged(orientation)
                    currentOrientation = orientation
                }
            }
        })
    }

    fun enable() {
        if (App.isPhone) deviceOrientationListener.enable()
    }

    fun disable() {
        if (App.isPhone) deviceOrientationListener.disable()
    }

    interface OrientationListener {
        fun onOrientationChanged(orientation: Int)
    }
}
