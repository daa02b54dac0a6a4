/*
 * Reports an action identifier back through the activity's sender. It reads the current settings
 * once to get the device name and nests the identifier as {"devices": {deviceName:
 * {"actionResponse": identifier}}}. It then sends that JSON string and logs the reply. Any
 * exception along the way is logged under the FCM tag and not rethrown.
 */
package com.selravel.visu

import android.util.Log
import com.selravel.visu.settings.SettingsManager
import kotlinx.coroutines.flow.first
import org.json.JSONObject

internal class ActionResponseSender(
    private val activity: MainActivity,
    private val identifier: String
) {

    suspend fun send() {
        try {
            val settingsManager = SettingsManager(activity.applicationContext)
            // first() takes only the current settings value and then stops collecting.
            val userSettings = settingsManager.userSettingsFlow.first()
            val deviceName = userSettings.deviceName

            val responseJson = JSONObject().apply {
                put("actionResponse", identifier)
            }

            val devicesJson = JSONObject().apply {
                put(deviceName, responseJson)
            }

            val finalJson = JSONObject().apply {
                put("devices", devicesJson)
            }

            val jsonString = finalJson.toString()
            val response = activity.sendData.sendData(jsonString)
            Log.d("FCM", "Response: $response")
        } catch (e: Exception) {
            Log.e("FCM", "Error sending data: ${e.message}", e)
        }
    }
}
