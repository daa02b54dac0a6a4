/*
 * Reads the current user settings once; first() returns the first emitted value and cancels
 * collection.
 */
package com.selravel.visu

import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.UserSettings
import kotlinx.coroutines.flow.first

internal class UserSettingsLoader(
    private val settingsManager: SettingsManager
) {

    suspend fun load(): UserSettings = settingsManager.userSettingsFlow.first()
}
