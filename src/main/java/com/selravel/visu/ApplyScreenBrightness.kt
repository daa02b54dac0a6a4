package com.selravel.visu

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Applies the given screen brightness to the Activity window for auto-dimming.
 * Does nothing if [ctx] is not a [MainActivity].
 *
 * @param ctx The context expected to be the [MainActivity].
 * @param screenBrightness State holding the window brightness value.
 */
fun applyScreenBrightness(ctx: Context, screenBrightness: MutableState<Float>) {
    (ctx as? MainActivity)?.window?.let { w ->
        val lp = w.attributes
        lp.screenBrightness = screenBrightness.value
        // The attributes must be assigned back to the window. Changing the returned object alone
        // does not take effect.
        w.attributes = lp
    }
}
