/*
 * Holds a name and an integer event type as one immutable value.
 */
package com.selravel.visu.Notifications

data class SendGeofenceOptions(
    val name: String,
    val eventType: Int,
)
