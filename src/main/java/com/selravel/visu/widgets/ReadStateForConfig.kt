/*
 * Reads the live value of the config's state through the project found in the user's settings, or
 * returns null.
 */
package com.selravel.visu.widgets

import com.selravel.visu.settings.SettingsManager
import kotlinx.coroutines.flow.first

internal suspend fun AnalogSliderActivity.readStateForConfig(config: WidgetConfig): String? {
    val settings = runCatching {
        SettingsManager(this@readStateForConfig).userSettingsFlow.first()
    }.getOrNull()
    // An unknown project id falls back to the "default" project.
    val project = settings?.projects?.get(config.projectId) ?: settings?.projects?.get("default")
        ?: return null
    return readSelravelStateForProject(project, config.stateId)
}
