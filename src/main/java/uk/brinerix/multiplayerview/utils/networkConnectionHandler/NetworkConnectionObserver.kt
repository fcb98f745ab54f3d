package uk.brinerix.multiplayerview.utils.networkConnectionHandler

import android.os.Build

/**
 * An interface for detecting network connectivity changes.
 */
interface NetworkConnectionObserver {

    /** A class that receives updates on network connectivity loss/gain events. */
    val networkConnectionHandler: NetworkConnectionListener

    /**
     * Represents the mode of the user's network connectivity, or whether network connectivity is available at all.
     */
    enum class NetworkConnection {
        /** The user's network connectivity is provided through wifi. */
        WIFI,
        /** The user's network connectivity is provided through mobile data. */
        MOBILE,
        /** The user's network connectivity is provided through ethernet. */
        ETHERNET,
        /** Network connectivity is currently unavailable. */
        DISABLED
    }

    /**
     * Registers this [NetworkConnectionObserver] to monitor network connectivity changes.
     */
    fun registerObserver()

    /**
     * Unregisters this [NetworkConnectionObserver] from monitoring network connectivity changes.
     */
    fun unregisterObserver()

    companion object {
        /**
         * Creates an instance of [NetworkConnectionObserver] to monitor for network connectivity changes.
         */
        fun createNetworkConnectionObserver(networkConnectionHandler: NetworkConnectionHandler): NetworkConnectionObserver {
            // API 24 and above use NetworkConnectionCallback. Older versions get
            // NetworkConnectionReceiver instead. The same handler is passed either way, so
            // listeners see identical NetworkConnection values.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NetworkConnectionCallback(networkConnectionHandler)
            } else {
                NetworkConnectionReceiver(networkConnectionHandler)
            }
        }

    }

}
