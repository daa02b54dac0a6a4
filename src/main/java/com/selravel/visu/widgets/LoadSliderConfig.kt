/*
 * Loads the stored widget config into state, finishing the activity if none exists, then seeds the
 * slider from the live state value.
 */
package com.selravel.visu.widgets

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AnalogSliderActivity.loadSliderConfig(
    configState: MutableState<WidgetConfig?>,
    initialValueState: MutableState<Float>
) {
    val config = loadWidgetConfig(this, appWidgetId)
    if (config == null) {
        finish()
        return
    }
    configState.value = config

    val min = config.stateMin?.toFloat() ?: 0f
    val max = config.stateMax?.toFloat() ?: (if (config.stateUnit.trim() == "%") 100f else 100f)
    val current = withContext(Dispatchers.IO) { readStateForConfig(config) } ?: config.currentValue
    // Spaces and quotes are stripped, so a quoted "42" gives 42; unparsable text falls back to the
    // midpoint, which is 50 for the default 0..100 range.
    val value = current.trim().trim('"').toFloatOrNull() ?: ((min + max) / 2f)
    initialValueState.value = value.coerceIn(min, max)
}
