package com.selravel.visu

/**
 * Sends a battery status report to the selraVel system.
 *
 * @param status The [BatteryStatus] instance with level and state information.
 */
suspend fun MainActivity.sendBatteryStatus(status: BatteryStatus) {
    // Level and state are forwarded as they are; no range check is done here.
    sendBattery(status.level, status.state)
}
