/*
 * Serializable set of refresh periods, each holding its length in minutes.
 */
package com.selravel.visu.widgets

import kotlinx.serialization.Serializable

@Serializable
enum class RefreshInterval(val minutes: Int) {
    OFF(0),
    EVERY_15_MIN(15),
    EVERY_30_MIN(30),
    EVERY_60_MIN(60),
}
