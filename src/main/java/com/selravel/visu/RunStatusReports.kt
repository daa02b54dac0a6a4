package com.selravel.visu

import androidx.compose.runtime.MutableState
import com.selravel.visu.settings.UserSettings
import kotlinx.coroutines.delay

/**
 * Sends location, brightness and battery status once to selraVel,
 * then sends an alive signal every 45 seconds.
 *
 * @param settings The user settings holding the selected project.
 * @param isReady Observable readiness state.
 */
suspend fun MainActivity.runStatusReports(settings: UserSettings, isReady: MutableState<Boolean>) {
    if (!isReady.value) return
    // This runs before any report below is sent.
    findInstanceId()
    // This throws if the selected project is missing, so no report or alive signal is sent.
    val project = settings.projects[settings.selectedProject]!!
    if (project.othersLocationActive) {
        val loc = getLastLocation(applicationContext)
        if (loc != null) sendLocation(loc)
    }
    if (project.othersSyncBrightness) {
        val brightness = getSystemBrightness(applicationContext)
        // A negative value means no brightness is available, so it is skipped.
        if (brightness >= 0f) sendBrightness(brightness)
    }
    if (project.othersBatteryActive) {
        val batteryInfo = getBatteryInfo(applicationContext)
        if (batteryInfo != null) sendBattery(batteryInfo.levelPercent, batteryInfo.batteryState)
    }
    // The reports above are sent only once. Only the alive signal repeats, every 45 s, until the
    // coroutine is cancelled.
    while (true) {
        sendAlive()
        delay(45000)
    }
}
