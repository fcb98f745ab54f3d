package uk.brinerix.multiplayerview.utils.networkConnectionHandler

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

interface NetworkConnectionHandler : NetworkConnectionListener {

    /** A list containing subscriptions for monitoring network connectivity loss/gain events. */
    val networkConnectionListenerList: MutableList<NetworkConnectionListener>?

    /** The context used to look up the connectivity service. */
    val context: Context?

    /** A monitor to provide changes to network connectivity. */
    val networkConnectionObserver: NetworkConnectionObserver?

    /** The system service used to query the device's network connectivity. */
    val connectivityManager: ConnectivityManager?
        get() {
            // Null whenever context is null, which makes every connectivity query report DISABLED.
            return context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        }

    /**
     * Returns the type of network connection currently available, or
     * [NetworkConnectionObserver.NetworkConnection.DISABLED] if there isn't.
     */
    val networkConnection: NetworkConnectionObserver.NetworkConnection
        get() {
            var networkConnectionMode = NetworkConnectionObserver.NetworkConnection.DISABLED
            // getNetworkCapabilities and activeNetwork need API 23, so older devices fall back to
            // activeNetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A null manager, no active network or no capabilities all yield DISABLED.
                val networkCapabilities = connectivityManager?.getNetworkCapabilities(
                    connectivityManager?.activeNetwork
                ) ?: return NetworkConnectionObserver.NetworkConnection.DISABLED

                // Order matters: a network reporting both wifi and cellular transports counts as
                // WIFI, and cellular wins over ethernet.
                networkConnectionMode = when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                        NetworkConnectionObserver.NetworkConnection.WIFI

                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                        NetworkConnectionObserver.NetworkConnection.MOBILE

                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                        NetworkConnectionObserver.NetworkConnection.ETHERNET

                    else ->
                        NetworkConnectionObserver.NetworkConnection.DISABLED
                }
            } else {
                // A null activeNetworkInfo leaves the mode as DISABLED.
                connectivityManager?.activeNetworkInfo?.also {
                    networkConnectionMode = when (it.type) {
                        ConnectivityManager.TYPE_WIFI ->
                            NetworkConnectionObserver.NetworkConnection.WIFI

                        ConnectivityManager.TYPE_MOBILE ->
                            NetworkConnectionObserver.NetworkConnection.MOBILE

                        ConnectivityManager.TYPE_ETHERNET ->
                            NetworkConnectionObserver.NetworkConnection.ETHERNET

                        else ->
                            NetworkConnectionObserver.NetworkConnection.DISABLED
                    }
                }
            }

            return networkConnectionMode
        }

    /**
     * Returns true if the user device has wifi connected to the internet, or false if the user device is not currently
     * connected to the internet through wifi.
     */
    val isWifiConnected: Boolean
        get() = (networkConnection == NetworkConnectionObserver.NetworkConnection.WIFI)

    /**
     * Returns true if the user device is currently connected to the internet, or false if the user is not currently
     * connected to the internet.
     */
    val isNetworkConnectionAvailable: Boolean
        get() = (networkConnection != NetworkConnectionObserver.NetworkConnection.DISABLED)

    /**
     * Adds a [NetworkConnectionListener] for receiving a notification when network connectivity is gained or lost.
     */
    fun addNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener) {
        // Skips duplicates so each listener is notified once per change. A null list makes this a
        // no-op.
        if (networkConnectionListenerList?.contains(networkConnectionListener) != true) {
            networkConnectionListenerList?.add(networkConnectionListener)
        }
    }

    /**
     * Registers a [NetworkConnectionObserver] for monitoring network connectivity changes.
     */
    fun registerNetworkConnectionObserver() {
        networkConnectionObserver?.registerObserver()
    }

    /**
     * Notifies all [NetworkConnectionListener]'s in the [networkConnectionListenerList] that the device's network
     * connectivity status has changed.
     */
    fun notifyNetworkConnectionListeners(networkConnection: NetworkConnectionObserver.NetworkConnection?) {
        // The list is iterated directly, so listeners should not add or remove listeners from
        // inside onNetworkConnectionChange.
        networkConnectionListenerList?.forEach {
            it.onNetworkConnectionChange(networkConnection)
        }
    }

    /**
     * Removes a [NetworkConnectionListener] for receiving a notification when network connectivity is gained or lost.
     */
    fun removeNetworkConnectionListener(networkConnectionListener: NetworkConnectionListener) {
        if (networkConnectionListenerList?.contains(networkConnectionListener) == true) {
            networkConnectionListenerList?.remove(networkConnectionListener)
        }
    }

    /**
     * Unregisters a [NetworkConnectionObserver] from monitoring network connectivity changes.
     */
    fun unregisterNetworkConnectionObserver() {
        networkConnectionObserver?.unregisterObserver()
    }

}
