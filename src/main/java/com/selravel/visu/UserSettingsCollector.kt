/*
 * Flow collector that writes each emitted settings value into a Compose state, so anything reading
 * that state sees the latest settings.
 */
package com.selravel.visu

import androidx.compose.runtime.MutableState
import com.selravel.visu.settings.UserSettings
import kotlinx.coroutines.flow.FlowCollector

internal class UserSettingsCollector(
    private val userSettingsState: MutableState<UserSettings>
) : FlowCollector<UserSettings> {

    override suspend fun emit(value: UserSettings) {
        userSettingsState.value = value
    }
}
