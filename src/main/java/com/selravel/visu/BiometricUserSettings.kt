/*
 * Reads the current user settings once by taking the first emission of the settings flow.
 */
package com.selravel.visu

import com.selravel.visu.settings.UserSettings
import kotlinx.coroutines.flow.first

suspend fun MainActivity.loadBiometricUserSettings(): UserSettings =
    settingsManager.userSettingsFlow.first()
