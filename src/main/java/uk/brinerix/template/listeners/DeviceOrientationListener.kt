package uk.brinerix.template.listeners

import android.content.Context
import android.content.res.Configuration
import android.view.OrientationEventListener

/**
 * Turns the device sensor's rotation into Configuration.ORIENTATION_PORTRAIT or
 * ORIENTATION_LANDSCAPE and hands each reading to the listeners added. Without a context, or on a
 * device without a sensor, nothing is reported.
 */
class DeviceOrientationListener(context: Context?) {
    private val listeners = mutableListOf<SimpleOrientationListener>()

    private val orientationEventListener: OrientationEventListener? = context?.let {
        object : OrientationEventListener(it) {
            override fun onOrientationChanged(degrees: Int) {
                // The device lying flat gives no rotation.
                if (degrees == ORIENTATION_UNKNOWN) return
                val orientation = toOrientation(degrees)
                listeners.forEach { listener -> listener.onOrientationChanged(orientation) }
            }
        }
    }

    fun addOrientationListener(listener: SimpleOrientationListener) {
        listeners.add(listener)
    }

    fun enable() {
        if (orientationEventListener?.canDetectOrientation() == true) orientationEventListener.enable()
    }

    fun disable() {
        orientationEventListener?.disable()
    }

    /**
     * Receives the orientation of each sensor reading; does nothing unless overridden.
     */
    abstract class SimpleOrientationListener {
        open fun onOrientationChanged(orientation: Int) {}
    }

    companion object {
        /**
         * Within 45 degrees of upright or upside down is portrait, the rest landscape: 30 and 200
         * give portrait, 90 and 250 landscape.
         */
        @JvmStatic
        fun toOrientation(degrees: Int): Int {
            val normalized = ((degrees % 360) + 360) % 360
            return if (normalized <= 45 || normalized >= 315 || normalized in 135..225)
                Configuration.ORIENTATION_PORTRAIT
            else
                Configuration.ORIENTATION_LANDSCAPE
        }
    }
}
