/*
 * Runs the startup check in a coroutine that replaces any earlier run. It resolves the VPN choice,
 * checks and retries, then writes mode, readiness and error into shared state. Finally it either
 * opens settings or recreates the activity.
 */
package com.selravel.visu

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.selravel.visu.settings.UserSettings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun MainActivity.scheduleReconnect(
    uiScope: CoroutineScope,
    checkJob: MutableState<Job?>,
    isAnyConnection: MutableState<Boolean?>,
    isWlanConnected: MutableState<Boolean?>,
    activity: MainActivity,
    settings: UserSettings,
    ctx: Context,
    vpnDetection: Boolean,
    vpnAutoConfirm: Boolean,
    isVpnActive: MutableState<Boolean>,
    isLocalWifi: MutableState<Boolean?>,
    vpnDialogDeferred: MutableState<CompletableDeferred<Boolean>?>,
    isLocalCommunication: MutableState<Boolean?>,
    isReady: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    withDelay: Boolean,
) {
    // Cancelling the previous job first means only the newest request writes results, so an older
    // run cannot overwrite fresher state.
    checkJob.value?.cancel()
    checkJob.value = uiScope.launch {
        if (withDelay) delay(5_000L)
        val vpnChoice = resolveVpnChoice(vpnDetection, settings, vpnAutoConfirm,
            isVpnActive, isLocalWifi, vpnDialogDeferred)
        // Local checking is requested when on local Wi-Fi or when the resolved VPN choice is true.
        var result = activity.performStartupChecks(isLocalWifi.value == true || vpnChoice, settings)
        var attempt = 1
        // Retry up to three attempts in total while a connection is available
        while (result.showSettings == true && attempt < MainActivity.MAX_STARTUP_ATTEMPTS) {
            delay(MainActivity.STARTUP_RETRY_DELAY_MS)
            // The loop stops early once neither connection flag is true, and the last result is
            // kept.
            if (isAnyConnection.value != true && isWlanConnected.value != true) break
            Log.d("Startup", "Retry startup check (attempt ${attempt + 1}/3)")
            result = activity.performStartupChecks(isLocalWifi.value == true || vpnChoice, settings)
            attempt++
        }
        var modeChanged = false
        if (result.isLocalCommunication != isLocalCommunication.value) {
            // Going from null to a value counts as no mode change, so the first result never
            // triggers recreate.
            modeChanged = isLocalCommunication.value != null
            isLocalCommunication.value = result.isLocalCommunication
        }
        activity.activityIsLocalCommunication = isLocalCommunication.value
        isReady.value = result.isReady
        if (result.errorMessage != null) errorMessage.value = result.errorMessage
        // Opening settings takes precedence. Recreate happens only when settings are not shown and
        // the mode really switched.
        if (result.showSettings == true) (ctx as? MainActivity)?.openSettings()
        else if (modeChanged) activity.recreate()
    }
}
