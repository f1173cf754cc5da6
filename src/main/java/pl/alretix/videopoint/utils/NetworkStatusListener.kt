/*
 * Turns the connectivity manager's default-network callbacks into LiveData values: the callback is
 * registered when the first observer becomes active and unregistered when none is left. Callbacks
 * come on a connectivity thread, so postValue hands each value to the main thread.
 */
package pl.alretix.videopoint.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.LiveData

/**
 * Reports the default network coming and going while observed.
 */
class NetworkStatusListener(context: Context) : LiveData<NetworkStatusListener.NetworkStatus>() {
    private val connectivityManager = context.getSystemServiceCompat(ConnectivityManager::class)

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            postValue(NetworkStatus.Available)
        }

        override fun onLost(network: Network) {
            postValue(NetworkStatus.Unavailable)
        }
    }

    override fun onActive() {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    override fun onInactive() {
        connectivityManager.unregisterNetworkCallback(callback)
    }

    enum class NetworkStatus { Available, Unavailable }
}
