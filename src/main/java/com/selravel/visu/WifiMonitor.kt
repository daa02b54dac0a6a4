/*
 * Watches Wi-Fi connectivity from a composable and reports to a callback whether the active
 * network is Wi-Fi with an SSID from a comma-separated list. WifiMonitor asks once for location
 * permission and registers a Wi-Fi network callback that lives as long as the composition and its
 * target string. The permission result, every network event and the first registration all lead to
 * checkNetwork. checkNetwork reads the active network again on each call and reports either
 * (match, ssid) or (false, null).
 */
package com.selravel.visu

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext

@SuppressLint("MissingPermission")
@Composable
fun WifiMonitor(targetSsids: String, onConnectionChange: (Boolean, String?) -> Unit) {
    val context = LocalContext.current
    // The long-lived network callback reads this state, so it always invokes the newest lambda
    // without registering again.
    val currentOnChange by androidx.compose.runtime.rememberUpdatedState(onConnectionChange)
    // For example, "Home, Office" gives ["Home", "Office"]; empty entries from ",," stay in this
    // list, and checkNetwork drops them.
    val targetList = targetSsids.split(",").map { it.trim() }

    // Permission Launcher
    val permissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val coarseLocationGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Either grant is enough, and a check runs at once, because an earlier check may have seen
        // an unknown SSID while permission was missing.
        if (fineLocationGranted || coarseLocationGranted) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            checkNetwork(context, cm, targetList, currentOnChange)
        }
    }

    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Only fine location is checked, so a user who granted coarse location alone is asked
        // again.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    // Keyed on the targets too, so a changed SSID setting registers callbacks that check the new list.
    DisposableEffect(context, targetSsids) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // All three events check the active network instead of their network argument, so the
        // report follows what the system currently treats as active.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                checkNetwork(context, cm, targetList, currentOnChange)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                checkNetwork(context, cm, targetList, currentOnChange)
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                android.util.Log.d("WifiMonitor", "Connection lost -> switching to cloud mode")
                // The active network is checked again, so a late loss of the old Wi-Fi does not
                // override a match for the new one.
                checkNetwork(context, cm, targetList, currentOnChange)
            }
        }

        // Only Wi-Fi networks raise these callbacks, so mobile-only changes do not trigger a
        // check.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        cm.registerNetworkCallback(request, callback)
        
        // Initial check
        checkNetwork(context, cm, targetList, currentOnChange)

        onDispose {
            // Disposal also happens when targetSsids changes, so the old callback stops reporting
            // against the stale list.
            cm.unregisterNetworkCallback(callback)
        }
    }
}

fun checkNetwork(context: Context, cm: ConnectivityManager, targetSsids: List<String>, callback: (Boolean, String?) -> Unit) {
    val network = cm.activeNetwork
    // caps is null when no network is active, and the safe call then makes isWifi false.
    val caps = cm.getNetworkCapabilities(network)
    
    // 1. Check Transport Type
    val isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    // 2. Check SSID (only if WiFi)
    if (isWifi) {
        val targets = targetSsids.map { it.trim() }.filter { it.isNotEmpty() }
        if (targets.isEmpty()) {
            android.util.Log.w("WifiMonitor", "No target SSIDs specified")
            callback(false, null)
            return
        }

        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A null connectionInfo gives an empty SSID, which matches no non-empty target and is
        // reported as (false, "").
        val rawSsid = wifiManager.connectionInfo?.ssid ?: ""
        // Removes the quotes around the SSID: "\"Home\"" becomes "Home".
        val currentSsid = rawSsid.trim('"')

        android.util.Log.d("WifiMonitor", "Current SSID: $currentSsid")

        // Without location access the SSID reads as this placeholder, so the code reports no match
        // with a null SSID instead of passing the placeholder on.
        if (currentSsid == "<unknown ssid>") {
            android.util.Log.w("WifiMonitor", "SSID unknown - is location permission missing?")
            callback(false, null)
            return
        }

        // The comparison is exact and case-sensitive: "home" does not match "Home".
        val isMatch = targets.any { ssid -> ssid == currentSsid }
        android.util.Log.d("WifiMonitor", "SSID matched: $isMatch (targets=${targets.joinToString(",")})")
        callback(isMatch, currentSsid)
        return
    }
    
    // No WiFi
    callback(false, null)
}
