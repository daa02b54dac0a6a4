/*
 * Watches every pointer event in the Initial pass. Any press resets inactivity through
 * MainActivity. Three or more fingers open settings once per touch sequence.
 */
package com.selravel.visu

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Awaits pointer events for inactivity detection and the gesture to open settings. */
internal suspend fun AwaitPointerEventScope.awaitInactivityAndGestures(
    ctx: Context,
    lastInteractionTime: MutableLongState,
    isDimmed: MutableState<Boolean>,
    screenBrightness: MutableState<Float>,
) {
    // Latches after settings open, so holding three fingers does not reopen them on each event. It
    // is cleared only when all pointers lift.
    var settingsGestureFired = false
    while (true) {
        // The Initial pass reaches this ancestor before child composables, so consuming here keeps
        // the gesture from them.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val pressedCount = event.changes.count { it.pressed }
        if (event.changes.any { it.pressed }) {
            (ctx as? MainActivity)?.resetInactivity(lastInteractionTime, isDimmed, screenBrightness)
        }
        when {
            pressedCount >= 3 && !settingsGestureFired -> {
                settingsGestureFired = true
                Log.d("ThreeFinger", "Gesture detected - Opening Settings")
                (ctx as? MainActivity)?.openSettings()
                event.changes.forEach { it.consume() }
            }
            // Keeps consuming while the fingers stay down after firing, so children never see the
            // rest of the gesture.
            pressedCount >= 3 -> {
                event.changes.forEach { it.consume() }
            }
            pressedCount == 0 -> {
                settingsGestureFired = false
            }
        }
    }
}
