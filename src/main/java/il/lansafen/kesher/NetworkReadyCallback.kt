/*
 * Resets the shared API rotor whenever any network becomes available.
 */
package il.lansafen.kesher

import android.net.ConnectivityManager
import android.net.Network

class NetworkReadyCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { Api.rotor.reset() }
}
