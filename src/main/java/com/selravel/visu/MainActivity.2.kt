package com.selravel.visu

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.effectiveCloudUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : FragmentActivity() {

    lateinit var settingsManager: SettingsManager

    var activityIsLocalCommunication: Boolean? = null
    private var activityCloudInstance: String? = ""

    // ── selraVel state helpers ─────────────────────────────────────────────────

    /**
     * Finds the selraVel instance ID of the active cloud adapter, iterating over
     * 0..9 and probing the 'alive' state for each instance.
     */
    suspend fun findInstanceId() {
        withContext(Dispatchers.IO) {
            try {
                val settings = settingsManager.userSettingsFlow.first()
                val idx = settings.selectedProject
                val project = settings.projects[idx]
                val cloudUsername = project?.cloudUsername ?: ""
                val cloudPassword = project?.cloudPassword ?: ""
                // Cleared before probing so a failed or fruitless search leaves no earlier
                // instance behind, which keeps sendLocation from writing to it.
                activityCloudInstance = ""

                if (project == null) return@withContext

                // Probes cloud.0 through cloud.9 in order; the first alive instance wins and later
                // ones are not checked.
                for (instance in 0 until 10) {
                    val id = "system.adapter.cloud.$instance.alive"
                    val value = try {
                        // Only an explicit true selects the local connection; null falls through
                        // to the cloud URL.
                        if (activityIsLocalCommunication == true) {
                            readState(
                                baseUrl  = fixLocalUrl(project.localUrl),
                                username = project.localUsername ?: "",
                                password = project.localPassword ?: "",
                                stateId  = id
                            )
                        } else {
                            readState(
                                baseUrl  = effectiveCloudUrl(project),
                                username = cloudUsername,
                                password = cloudPassword,
                                stateId  = id
                            )
                        }
                    } catch (e: Exception) {
                        // A failure for one instance counts as not alive, and the loop goes on to
                        // the next.
                        Log.w("sendInstanceId", "readState failed for $id: ${e.message}")
                        null
                    }

                    // The state value may come back padded or wrapped in quotes, so both are
                    // stripped before comparing; "true" in any case or "1" counts as alive.
                    val normalized = value?.trim()?.removeSurrounding("\"")
                    if (normalized.equals("true", ignoreCase = true) || normalized == "1") {
                        activityCloudInstance = "cloud.$instance"
                        return@withContext
                    }
                }
            } catch (e: Exception) {
                Log.e("sendInstanceId", "Error while finding cloud instance: ${e.message}")
            }
        }
    }

    /**
     * Sends [data] to the selraVel state `currentLocation`.
     */
    suspend fun sendLocation(data: LocationData) {
        withContext(Dispatchers.IO) {
            // Nothing is sent until findInstanceId has stored a non-empty instance; a null or
            // empty value makes this call return without writing.
            val instance = activityCloudInstance?.takeIf { it.isNotEmpty() } ?: return@withContext
            try {
                val settings = settingsManager.userSettingsFlow.first()
                val project  = settings.projects[settings.selectedProject] ?: return@withContext

                val coordsJson = JSONObject().apply {
                    put("latitude",         data.latitude)
                    put("longitude",        data.longitude)
                    // Absent optional fields are written as JSON null, so every key is always
                    // present in coords.
                    put("altitude",         data.altitude         ?: JSONObject.NULL)
                    put("accuracy",         data.accuracy?.toDouble()         ?: JSONObject.NULL)
                    put("altitudeAccuracy", data.altitudeAccuracy?.toDouble() ?: JSONObject.NULL)
                    put("heading",          data.heading?.toDouble()          ?: JSONObject.NULL)
                    put("speed",            data.speed?.toDouble()            ?: JSONObject.NULL)
                }
                val jsonObject = JSONObject().apply {
                    put("coords",    coordsJson)
                    put("timestamp", data.timestamp)
                    put("mocked",    data.mocked)
                }.toString()

                if (activityIsLocalCommunication == true) {
                    writeState(
                        baseUrl  = fixLocalUrl(project.localUrl),
                        username = project.localUsername ?: "",
                        password = project.localPassword ?: "",
                        instance = instance,
                        device   = settings.deviceName,
                        stateId  = "currentLocation",
                        value    = jsonObject
                    )
                } else {
                    writeState(
                        baseUrl  = effectiveCloudUrl(project),
                        username = project.cloudUsername,
                        password = project.cloudPassword,
                        instance = instance,
                        device   = settings.deviceName,
                        stateId  = "currentLocation",
                        value    = jsonObject
                    )
                }
            } catch (e: Exception) {
                Log.e("sendLocation", "Error sending location: ${e.message}")
            }
        }
    }

    // ── Battery ───────────────────────────────────────────────────────────────

    /**
     * Reads the current battery level (0–100 %) and charging state from the system.
     * Returns `null` if the sticky battery intent is unavailable.
     */
    fun getBatteryInfo(context: Context): BatteryInfo? {
        // With a null receiver this only returns the last sticky ACTION_BATTERY_CHANGED intent, so
        // nothing needs unregistering.
        val intent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        ) ?: return null

        val level  = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale  = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

        // -1 when level or scale is invalid.
        val percent = if (level < 0 || scale <= 0) -1 else (level * 100 / scale)

        return BatteryInfo(batteryPercent = percent, batteryState = androidStatusToBatteryState(status))
    }

}
