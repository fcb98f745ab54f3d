/*
 * Registers with the connectivity service for networks using wifi, cellular or ethernet. On each
 * gain or loss of such a network, it asks the handler for the current connection type and passes
 * it to the handler's onNetworkConnectionChange on the main thread. Gains are reported after a
 * one-second pause, losses at once.
 */
package uk.brinerix.multiplayerview.utils.networkConnectionHandler

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A class for detecting network connectivity changes for Android 7.0 and above.
 */
class NetworkConnectionCallback(
    override val networkConnectionHandler: NetworkConnectionHandler
) : ConnectivityManager.NetworkCallback(), NetworkConnectionObserver {

    /**
     * The parameters for a request to monitor network connectivity asynchronously.
     */
    val networkRequest: NetworkRequest by lazy {
        val transportTypes = listOf(
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_ETHERNET
        )

        val builder = NetworkRequest.Builder()
        // A network matches the request if it has any one of these transports.
        transportTypes.forEach { transportType ->
            builder.addTransportType(transportType)
        }

        return@lazy builder.build()
    }

    override fun onAvailable(network: Network) {
        GlobalScope.launch(Dispatchers.Main) {
            delay(1000)
            // The network argument is ignored; the handler re-queries the active network, so the
            // reported type may belong to another network.
            networkConnectionHandler.onNetworkConnectionChange(networkConnectionHandler.networkConnection)
        }
    }

    override fun onLost(network: Network) {
        GlobalScope.launch(Dispatchers.Main) {
            // If another network is still active, this reports its type rather than DISABLED.
            networkConnectionHandler.onNetworkConnectionChange(networkConnectionHandler.networkConnection)
        }
    }

    override fun registerObserver() {
        // Does nothing when the handler has no context or connectivity service.
        networkConnectionHandler.connectivityManager?.registerNetworkCallback(networkRequest, this)
    }

    override fun unregisterObserver() {
        networkConnectionHandler.connectivityManager?.unregisterNetworkCallback(this)
    }

}
