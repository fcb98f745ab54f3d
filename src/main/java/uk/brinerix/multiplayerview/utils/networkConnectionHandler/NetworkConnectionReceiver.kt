/*
 * Subscribes to the system's connectivity broadcast through the handler's context; each broadcast
 * makes the handler re-read its own connection and report it to itself.
 */
package uk.brinerix.multiplayerview.utils.networkConnectionHandler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

/**
 * Detects network connectivity changes before Android 7.0, from the connectivity broadcasts.
 */
class NetworkConnectionReceiver(
    override val networkConnectionHandler: NetworkConnectionHandler
) : BroadcastReceiver(), NetworkConnectionObserver {

    override fun onReceive(context: Context?, intent: Intent?) {
        // The intent's contents are ignored; the state comes from the handler's networkConnection.
        networkConnectionHandler.onNetworkConnectionChange(networkConnectionHandler.networkConnection)
    }

    @Suppress("DEPRECATION")
    override fun registerObserver() {
        networkConnectionHandler.context?.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun unregisterObserver() {
        // Call only after registerObserver on the same context, since Android throws
        // IllegalArgumentException for an unregistered receiver.
        networkConnectionHandler.context?.unregisterReceiver(this)
    }
}
