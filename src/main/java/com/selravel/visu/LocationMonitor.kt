/*
 * Turns platform Location fixes into LocationData records and delivers them in two ways: a
 * one-time read of the newest cached fix, and a composable that subscribes to live updates while
 * it stays in composition. Both check hasLocationPermission first, and without it they return null
 * or register nothing. The composable registers one shared listener on each enabled provider and
 * removes it on dispose. rememberUpdatedState lets the newest callback be used without registering
 * again.
 */
package com.selravel.visu

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * One position fix as it is reported under coords; the optional fields are null when the fix
 * lacks them.
 */
data class LocationData(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val accuracy: Float?,
    val altitudeAccuracy: Float?,
    val heading: Float?,
    val speed: Float?,
    val timestamp: Long,
    val mocked: Boolean,
)

/**
 * Each optional field is copied only when the fix says it has it, so a missing altitude becomes
 * null rather than 0.0; the mock flag uses isMock from API level S and the deprecated
 * isFromMockProvider below that.
 */
fun Location.toLocationData() = LocationData(
    latitude,
    longitude,
    if (hasAltitude()) altitude else null,
    if (hasAccuracy()) accuracy else null,
    if (hasVerticalAccuracy()) verticalAccuracyMeters else null,
    if (hasBearing()) bearing else null,
    if (hasSpeed()) speed else null,
    time,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else @Suppress("DEPRECATION") isFromMockProvider,
)

/**
 * Either grant is enough, so coarse-only permission still counts as permitted.
 */
fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** The newest last-known fix of the enabled providers (LocationManager); null without permission or fix. */
@SuppressLint("MissingPermission")
fun getLastLocation(context: Context): LocationData? {
    if (!hasLocationPermission(context)) return null
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only enabled providers are asked, providers with no cached fix drop out, and the largest
    // time wins: gps at time 1000 and network at 1500 give the network fix. An empty list gives
    // null.
    return lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }?.toLocationData()
}

/** Reports new fixes of the enabled providers while composed, at most every DATA_SYNC_INTERVAL_MS and MIN_RADIUS metres. */
@SuppressLint("MissingPermission")
@Composable
fun LocationMonitor(onLocationChanged: (LocationData) -> Unit) {
    val context = LocalContext.current
    // The listener reads this holder, so passing a new lambda does not restart the effect or
    // register the listener again.
    val currentOnLocationChanged by rememberUpdatedState(onLocationChanged)

    // Keyed on context, so updates are registered again only when the context changes, and the old
    // listener is removed first.
    DisposableEffect(context) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { location -> currentOnLocationChanged(location.toLocationData()) }
        // Permission is checked only when the effect starts, so a grant made later registers
        // nothing until the effect runs again.
        if (hasLocationPermission(context)) {
            // All providers share one listener and the main looper, so with gps and network both
            // enabled the callback gets fixes from both on the main thread; providers enabled
            // later are not added.
            lm.getProviders(true).forEach { provider ->
                lm.requestLocationUpdates(provider, Constants.DATA_SYNC_INTERVAL_MS, Constants.MIN_RADIUS.toFloat(), listener, Looper.getMainLooper())
            }
        }
        // One removeUpdates with the shared listener drops its registrations on every provider
        // together.
        onDispose { lm.removeUpdates(listener) }
    }
}
