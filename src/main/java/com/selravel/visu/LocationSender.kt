/*
 * Holds one location and passes it on to the activity's sendLocation.
 */
package com.selravel.visu

internal class LocationSender(
    private val activity: MainActivity,
    private val location: LocationData
) {

    suspend fun send() {
        activity.sendLocation(location)
    }
}
