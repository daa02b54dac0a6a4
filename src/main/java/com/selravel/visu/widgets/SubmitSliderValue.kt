/*
 * Passes the slider's current value and its config on to submit.
 */
package com.selravel.visu.widgets

import androidx.compose.runtime.MutableState

internal suspend fun AnalogSliderActivity.submitSliderValue(
    config: WidgetConfig, valueState: MutableState<Float>
) {
    submit(config, valueState.value)
}
