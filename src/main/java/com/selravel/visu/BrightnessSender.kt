/*
 * Holds one brightness value and passes it on to the activity's sendBrightness.
 */
package com.selravel.visu

internal class BrightnessSender(
    private val activity: MainActivity,
    private val brightness: Float
) {

    suspend fun send() {
        activity.sendBrightness(brightness)
    }
}
