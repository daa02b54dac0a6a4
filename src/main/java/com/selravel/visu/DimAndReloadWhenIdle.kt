package com.selravel.visu

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Coroutine-based idle timer that triggers two actions after user inactivity.
 *
 * 1. **Dim:** When the user has been inactive for [dimTimeout] seconds, the
 *    window brightness is set to [dimBrightnessValue].
 * 2. **Reload:** When the user has been inactive for [reloadTimeout] seconds,
 *    the WebView navigates back to the start URL.
 *
 * Checks elapsed idle time every 2 seconds.
 */
suspend fun MainActivity.dimAndReloadWhenIdle(
    dimTimeout: Int, reloadTimeout: Int, dimBrightnessValue: Float,
    lastInteractionTime: MutableLongState, isDimmed: MutableState<Boolean>, screenBrightness: MutableState<Float>
) {
    // A timeout of zero or less disables that action. With both disabled, no loop starts.
    if(dimTimeout <= 0 && reloadTimeout <= 0) return

    // Wait a moment before the first check
    delay(2000)

    while (true) {
        val now = System.currentTimeMillis()
        // Idle time is counted in whole seconds, truncated: 3999 ms counts as 3 s.
        val seconds = (now - lastInteractionTime.longValue) / 1000
        // The isDimmed check keeps the brightness from being set again on every 2 s tick.
        if (dimTimeout > 0 && seconds >= dimTimeout && !isDimmed.value) {
            isDimmed.value = true
            screenBrightness.value = dimBrightnessValue
        }
        if (reloadTimeout > 0 && seconds >= reloadTimeout) {
            val startUrl = realCurrentUrl ?: currentUrl
            // A reload happens only when the WebView shows a non-empty URL that differs from the
            // start URL, so an idle start page is not reloaded on every tick.
            if (startUrl != null && !webViewRef?.url.isNullOrEmpty() && webViewRef?.url != startUrl) {
                webViewRef?.loadUrl(startUrl)
                // Resetting the idle time stops the next tick from reloading again right away.
                resetInactivity(lastInteractionTime, isDimmed, screenBrightness)
            }
        }
        delay(2000)
    }
}
