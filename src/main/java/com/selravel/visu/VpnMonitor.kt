/*
 * Reports to a Compose caller whether any VPN network is up. While the composable stays in the
 * composition, it registers a VPN-only network callback and reports a starting state. Each VPN
 * gain or loss triggers a rescan of all networks, so the value reflects every network, not just
 * the one that changed.
 */
package com.selravel.visu

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Networks whose capabilities come back null count as non-VPN, and an empty network list gives
 * false.
 */
fun isVpnActive(cm: ConnectivityManager): Boolean {
    // Wir prüfen ALLE Netzwerke auf den VPN-Transport
    return cm.allNetworks.any { network ->
        cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }
}

@Composable
fun VpnMonitor(onVpnChanged: (Boolean) -> Unit) {
    val context = LocalContext.current
    // WICHTIG: rememberUpdatedState stellt sicher, dass der Network-Callback
    // immer den aktuellen onVpnChanged-Callback aufruft.
    val currentOnVpnChanged = rememberUpdatedState(onVpnChanged)

    // Keyed on context, so a new context removes the old callback and registers a fresh one.
    DisposableEffect(context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                super.onAvailable(network)
                // Wenn ein neues VPN-Netz verfügbar wird
                val vpnStatus = isVpnActive(cm)
                Log.d("VpnMonitor", "VPN network available, VPN active: $vpnStatus")
                currentOnVpnChanged.value(vpnStatus)
            }

            // Rescanning rather than reporting false keeps a second VPN visible: with two VPNs up,
            // losing one still reports true.
            override fun onLost(network: android.net.Network) {
                super.onLost(network)
                // Wir prüfen nach, ob noch ein anderes VPN aktiv ist
                val vpnStatus = isVpnActive(cm)
                Log.d("VpnMonitor", "VPN network lost, still active: $vpnStatus")
                currentOnVpnChanged.value(vpnStatus)
            }
        }

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build()

        cm.registerNetworkCallback(request, callback)

        // Initialer Check beim Start
        val initial = isVpnActive(cm)
        Log.d("VpnMonitor", "Initial VPN state: $initial")
        // Reported once after registering, so the caller gets a value even if no VPN event ever
        // arrives.
        currentOnVpnChanged.value(initial)

        onDispose { cm.unregisterNetworkCallback(callback) }
    }
}
