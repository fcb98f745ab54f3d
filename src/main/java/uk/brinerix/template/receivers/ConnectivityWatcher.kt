package uk.brinerix.template.receivers

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import javax.inject.Inject
import uk.brinerix.template.extensions.getAttachedActivityLifecycle

class ConnectivityWatcher @Inject constructor(context: Context) : ConnectivityManager.NetworkCallback(),
    DefaultLifecycleObserver {

    /**
     * The cast is `as?`, so this is null if the service is missing. Every use goes through `?.`,
     * so no callback is registered and isConnectionAvailable() returns false.
     */
    private val manager by lazy { context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager }

    /**
     * Observe this variable to know when there is a change on the network
     * -connectivityLiveData.value==true when internet is connected, otherwise connectivityLiveData.value==false
     */
    private val _connectivityLiveData by lazy {
        MutableLiveData<Boolean>()
    }
    val connectivityLiveData: LiveData<Boolean> get() = _connectivityLiveData

    /**
     * Networks matching the request that are currently available.
     */
    private val availableNetworks = mutableSetOf<Network>()

    /**
     * Nothing is observed when no activity lifecycle is found. onResume then never runs and
     * connectivityLiveData never gets a value.
     */
    init {
        //Add observer to start observing connection changes on Resume
        context.getAttachedActivityLifecycle()?.addObserver(this)
    }


    /**
     * Called if activity is on resume state
     * - Start observing connection changes
     */
    override fun onResume(owner: LifecycleOwner) {
        // Registration here is paired with the unregister in onPause. Each resume therefore adds
        // the callback once, and the same callback is not registered twice.
        super.onResume(owner)

        synchronized(availableNetworks) { availableNetworks.clear() }

        //Register network callback to start receiving events
        manager?.registerNetworkCallback(buildNetworkRequest(), this)

        //In case there is no network connectivity, checking here to avoid delays from connectivity callback
        if (isConnectionAvailable()) {
            // postValue is used because network callbacks can arrive off the main thread. If
            // several posts land before the main thread runs, only the last one is delivered.
            _connectivityLiveData.postValue(true)
        } else {
            _connectivityLiveData.postValue(false)
        }
    }

    /**
     * Called if activity is on pause state
     * - Stop observing to avoid wasting phone resources.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        unregisterNetworkCallBacks()
    }

    /**
     * Called if network is available
     */
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        synchronized(availableNetworks) {
            availableNetworks.add(network)
            _connectivityLiveData.postValue(true)
        }
    }

    /**
     * Called in case network is lost
     */
    override fun onLost(network: Network) {
        super.onLost(network)
        synchronized(availableNetworks) {
            availableNetworks.remove(network)
            _connectivityLiveData.postValue(availableNetworks.isNotEmpty())
        }
    }

    /**
     * Start building network request
     * - Filter to listen to wifi, mobile data and ethernet transports.
     * - Make sure the network has internet capability.
     */
    private fun buildNetworkRequest(): NetworkRequest {
        val builder = NetworkRequest.Builder()

        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        // The transport types are alternatives: any one of them matches. The internet capability
        // is required on top of them.
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        return builder.build()
    }

    /**
     * Verify whether the device is connected to the internet or not one time
     * - Make sure wifi, ethernet, or mobile data transport type is connected
     */
    private fun isConnectionAvailable(): Boolean {
        // activeNetwork is null when nothing is connected. getNetworkCapabilities then gives null,
        // which maps to false.
        val nc = manager?.getNetworkCapabilities(manager?.activeNetwork)

        return when {
            nc == null -> false
            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            else -> false
        }
    }

    /**
     * Stop observing
     */
    private fun unregisterNetworkCallBacks() {
        manager?.unregisterNetworkCallback(this)
    }
}
