/*
 * Opens an AwaitPointerEventScope for a pointerInput block and runs the endless gesture loop in
 * it. It returns only when the coroutine is cancelled.
 */
package com.selravel.visu

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.handleInactivityAndGestures(
    ctx: Context,
    lastInteractionTime: MutableLongState,
    isDimmed: MutableState<Boolean>,
    screenBrightness: MutableState<Float>,
) = awaitPointerEventScope {
    awaitInactivityAndGestures(ctx, lastInteractionTime, isDimmed, screenBrightness)
}
