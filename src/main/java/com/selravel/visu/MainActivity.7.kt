package com.selravel.visu

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.selravel.visu.settings.UserSettings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    private fun getSettingsState(settings: MutableState<UserSettings>) = settings.value
    private fun getHasVpnState(hasVpn: MutableState<Boolean>) = hasVpn.value
    private fun setHasVpnState(hasVpn: MutableState<Boolean>, value: Boolean) { hasVpn.value = value }
    internal fun getScaleState(scale: MutableState<Float>) = scale.value
    internal fun setScaleState(scale: MutableState<Float>, value: Float) { scale.value = value }
    internal fun getInteractionState(lastInteraction: MutableLongState) = lastInteraction.longValue
    internal fun getDimmedState(isUiDimmed: MutableState<Boolean>) = isUiDimmed.value
    internal fun setDimmedState(isUiDimmed: MutableState<Boolean>, value: Boolean) { isUiDimmed.value = value }

    // Marks user activity and leaves the dimmed mode if it was active.
    internal fun resetInactivity(lastInteraction: MutableLongState, isUiDimmed: MutableState<Boolean>, scale: MutableState<Float>) {
        // The timestamp is refreshed on every call, whether or not the UI was dimmed.
        recordInteraction(lastInteraction, System.currentTimeMillis())
        // The scale is rewritten only when leaving dimmed mode, so interactions while undimmed
        // keep the current scale.
        if (getDimmedState(isUiDimmed)) {
            setDimmedState(isUiDimmed, false)
            setScaleState(scale, -1f)
        }
    }

    internal fun getBusyState(busy: MutableState<Boolean>) = busy.value
    internal fun setBusyState(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
    private fun getUrlState(url: MutableState<String>) = url.value
    internal fun getConnectedState(isConnected: MutableState<Boolean?>) = isConnected.value
    internal fun getLoadingState(isLoading: MutableState<Boolean?>) = isLoading.value
    internal fun getReconnectingState(reconnecting: MutableState<Boolean?>) = reconnecting.value
    internal fun getSuspendedState(isSuspended: MutableState<Boolean?>) = isSuspended.value
    private fun getJobState(reconnectJob: MutableState<Job?>) = reconnectJob.value
    private fun getPendingState(pendingVpnChoice: MutableState<Boolean>) = pendingVpnChoice.value
    private fun setPendingState(pendingVpnChoice: MutableState<Boolean>, value: Boolean) { pendingVpnChoice.value = value }
    private fun getDeferredState(vpnChoiceDeferred: MutableState<CompletableDeferred<Boolean>?>) = vpnChoiceDeferred.value

    // Decides whether to switch to the local connection: either automatically after a short pause,
    // or by waiting for the user's answer delivered through the deferred.
    internal suspend fun resolveVpnChoice(isAskForVpnWhenUnknown: Boolean, settings: UserSettings, isAutoConfirm: Boolean, pendingVpnChoice: MutableState<Boolean>, connected: MutableState<Boolean?>, vpnChoiceDeferred: MutableState<CompletableDeferred<Boolean>?>): Boolean {
        val isPendingVpnChoice = getPendingState(pendingVpnChoice)
        // Every condition must hold before asking. A null connection state counts as not
        // connected, because only true blocks the choice.
        if ((isPendingVpnChoice == false) || (isAskForVpnWhenUnknown == false) || (getConnectedState(connected) == true) || (isLocalPossible(settings) == false)) return false
        // With auto-confirm the answer is always true after a 500 ms pause. Otherwise a fresh
        // deferred replaces any stored one, and this call suspends until something completes it or
        // the coroutine is cancelled.
        return if (isAutoConfirm) { delay(500); true } else { val deferred = CompletableDeferred<Boolean>(); setDeferredState(vpnChoiceDeferred, deferred); deferred.await() }
    }

    // Cancels a running reconnect attempt and starts a new one while reconnecting or suspended.
    internal fun scheduleReconnect(scope: CoroutineScope, reconnectJob: MutableState<Job?>, reconnecting: MutableState<Boolean?>, isSuspended: MutableState<Boolean?>, settings: UserSettings, context: Context, isAskForVpnWhenUnknown: Boolean, isAutoConfirm: Boolean, pendingVpnChoice: MutableState<Boolean>, connected: MutableState<Boolean?>, vpnChoiceDeferred: MutableState<CompletableDeferred<Boolean>?>, hasVpn: MutableState<Boolean>, busy: MutableState<Boolean>, webUrl: MutableState<String>, hasFloatingControl: Boolean) {
        val isJob = getJobState(reconnectJob)
        // The previous job is cancelled before a new one is launched, so at most one reconnect
        // attempt is tracked at a time.
        if (isJob != null) { val job = getJobState(reconnectJob); job?.cancel(); setJobState(reconnectJob, null) }
        val isReconnecting = getReconnectingState(reconnecting)
        // If neither flag is true (null counts as false), the old job stays cancelled and the
        // reference stays null.
        if ((isReconnecting == true) || (getSuspendedState(isSuspended) == true)) setJobState(reconnectJob, scope.launch { startReconnect(hasFloatingControl, settings, context, isAskForVpnWhenUnknown, isAutoConfirm, pendingVpnChoice, connected, vpnChoiceDeferred, reconnecting, isSuspended, hasVpn, busy, webUrl) })
    }

    private fun handleLocation(scope: CoroutineScope, busy: MutableState<Boolean>, loc: LocationData) {
        // Location updates are dropped, not queued, while busy is false.
        if (getBusyState(busy)) scope.launch { sendLocation(loc) }
    }
    private fun handleScale(scope: CoroutineScope, busy: MutableState<Boolean>, scale: Float) {
        if (getBusyState(busy)) scope.launch { sendScale(scale) }
    }
    private fun handleBatteryStatus(scope: CoroutineScope, busy: MutableState<Boolean>, status: BatteryStatus) {
        // The log entry is written whether or not busy is set. Only the send depends on busy.
        Log.d("Battery", "Level: ${status.level}%, State: ${status.state}")
        if (getBusyState(busy)) scope.launch { sendBatteryStatus(status) }
    }
}
