/*
 * Starts a reconnect right away by delegating to scheduleReconnect with withDelay false. It skips
 * the reconnect while the local Wi-Fi state is still unknown and the cloud path is possible.
 */
package com.selravel.visu

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selravel.visu.settings.UserSettings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

suspend fun MainActivity.reconnectIfNeeded(
    settings: UserSettings,
    isLocalWifi: MutableState<Boolean?>,
    uiScope: CoroutineScope,
    checkJob: MutableState<Job?>,
    isAnyConnection: MutableState<Boolean?>,
    isWlanConnected: MutableState<Boolean?>,
    ctx: Context,
    vpnDetection: Boolean,
    vpnAutoConfirm: Boolean,
    isVpnActive: MutableState<Boolean>,
    vpnDialogDeferred: MutableState<CompletableDeferred<Boolean>?>,
    isLocalCommunication: MutableState<Boolean?>,
    isReady: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // A null isLocalWifi means local Wi-Fi has not been determined yet. If
    // isCloudPossible(settings) also holds, nothing is scheduled instead of checking with an
    // unknown network.
    if (isLocalWifi.value == null && isCloudPossible(settings)) return
    scheduleReconnect(
        uiScope, checkJob, isAnyConnection, isWlanConnected,
        this, settings, ctx, vpnDetection, vpnAutoConfirm, isVpnActive,
        isLocalWifi, vpnDialogDeferred, isLocalCommunication,
        isReady, errorMessage, withDelay = false,
    )
}
