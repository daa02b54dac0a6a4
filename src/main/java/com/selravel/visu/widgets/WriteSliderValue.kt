/*
 * Writes a slider value to the configured state and, only when that succeeds, stores it as the
 * widget's acknowledged current value and redraws the widget.
 */
package com.selravel.visu.widgets

import com.selravel.visu.settings.SettingsManager
import kotlinx.coroutines.flow.first

internal suspend fun WidgetConfig.writeSliderValue(activity: AnalogSliderActivity, value: Float): Boolean {
    val settings = runCatching {
        SettingsManager(activity).userSettingsFlow.first()
    }.getOrNull() ?: return false
    val project = settings.projects[projectId] ?: settings.projects["default"] ?: return false

    val formatted = activity.formatValue(value)
    val success = writeSelravelStateForProject(project, stateId, formatted)
    if (!success) return false

    val newConfig = copy(currentValue = formatted, currentAck = true, currentValueTs = System.currentTimeMillis())
    saveWidgetConfig(activity, activity.appWidgetId, newConfig)
    forceWidgetRecomposition(activity, activity.appWidgetId)
    return true
}
