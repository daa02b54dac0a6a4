/*
 * Keeps a Compose state in step with the stored settings by collecting the settings flow through
 * UserSettingsCollector. watch() suspends for as long as the flow keeps emitting.
 */
package com.selravel.visu

import androidx.compose.runtime.MutableState
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.UserSettings

internal class UserSettingsWatcher(
    private val settingsManager: SettingsManager,
    private val userSettingsState: MutableState<UserSettings>
) {

    suspend fun watch() {
        settingsManager.userSettingsFlow.collect(
            UserSettingsCollector(userSettingsState)
        )
    }
}
