/*
 * Pairs a battery charge percentage with an integer battery state code.
 */
package com.selravel.visu

data class BatteryInfo(val levelPercent: Int, val batteryState: Int)
