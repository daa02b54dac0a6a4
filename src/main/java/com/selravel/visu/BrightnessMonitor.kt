/*
 * Reads the system screen brightness as a fraction and reports it from a composable.
 * getSystemBrightness divides the raw setting by 255 and returns -1f when the setting cannot be
 * read. BrightnessMonitor sends the current value once, then watches the brightness setting URI
 * and forwards each readable change to the latest callback. It stops watching when disposed.
 */
package com.selravel.visu

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** Normalizes the current system brightness to 0f..1f, or -1f if it cannot be read. */
fun getSystemBrightness(context: Context): Float {
    return try {
        val raw = Settings.System.getInt(
            context.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS,
        )
        // The raw value is divided by 255, e.g. 128 gives about 0.502.
        raw / 255f
    } catch (e: Exception) {
        Log.w("BrightnessMonitor", "Cannot read brightness: ${e.message}")
        -1f
    }
}

@Composable
fun BrightnessMonitor(
    onBrightnessChanged: (Float) -> Unit,
) {
    val context = LocalContext.current
    val currentOnBrightnessChanged by rememberUpdatedState(onBrightnessChanged)

    DisposableEffect(context) {
        // A main-looper handler makes onChange run on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS)
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                val normalized = getSystemBrightness(context)
                // The -1f read failure is filtered out, so the callback only receives values of
                // zero or more.
                if (normalized >= 0) currentOnBrightnessChanged(normalized)
            }
        }

        // Send initial value
        val initial = getSystemBrightness(context)
        // The initial value is sent synchronously, before the observer is registered.
        if (initial >= 0) currentOnBrightnessChanged(initial)

        // Passing false watches only this exact URI and ignores descendant URIs.
        context.contentResolver.registerContentObserver(uri, false, observer)

        onDispose {
            try {
                context.contentResolver.unregisterContentObserver(observer)
            } catch (_: Exception) {
                // Failures on unregister are ignored
            }
        }
    }
}
