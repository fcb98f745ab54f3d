package uk.brinerix.multiplayerview.utils.networkConnectionHandler

/**
 * Told when the device's network connection is gained, lost or changes kind.
 */
interface NetworkConnectionListener {
    fun onNetworkConnectionChange(networkConnection: NetworkConnectionObserver.NetworkConnection?)
}
