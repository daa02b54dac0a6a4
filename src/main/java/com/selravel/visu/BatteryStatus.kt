/*
 * Carries a battery percentage and its 0–3 state code.
 */
package com.selravel.visu

data class BatteryStatus(
    val level: Int,
    val state: Int,
)
