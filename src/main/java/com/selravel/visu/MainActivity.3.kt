package com.selravel.visu

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.effectiveCloudUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {

    lateinit var settingsManager: SettingsManager

    // Communication mode and cloud instance read by the reporting functions below
    private var activityIsLocalCommunication: Boolean? = null
    private var activityCloudInstance: String? = null

    // ── Battery reporting ─────────────────────────────────────────────────────

    private suspend fun sendBattery(levelPercent: Int, batteryState: Int) {
        // The settings read and state writes run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            // With no cloud instance (null or empty), nothing is reported and settings are not
            // read.
            val instance = activityCloudInstance?.takeIf { it.isNotEmpty() } ?: return@withContext
            try {
                val settings = settingsManager.userSettingsFlow.first()
                // If the selected project is missing, the report is skipped silently.
                val project  = settings.projects[settings.selectedProject] ?: return@withContext
                val baseName = settings.deviceName

                // The mode is nullable, so only an explicit true selects the local path; null
                // falls through to the cloud branch.
                if (activityIsLocalCommunication == true) {
                    val url = fixLocalUrl(project.localUrl)
                    // Missing local credentials are sent as empty strings.
                    writeState(url, project.localUsername ?: "", project.localPassword ?: "",
                        instance, baseName, "batteryLevel", levelPercent.toString())
                    // Both writes share one try, so if the level write throws, the state write is
                    // skipped.
                    writeState(url, project.localUsername ?: "", project.localPassword ?: "",
                        instance, baseName, "batteryState",  batteryState.toString())
                } else {
                    val url = effectiveCloudUrl(project)
                    writeState(url, project.cloudUsername, project.cloudPassword, instance, baseName, "batteryLevel", levelPercent.toString())
                    writeState(url, project.cloudUsername, project.cloudPassword, instance, baseName, "batteryState",  batteryState.toString())
                }
            } catch (e: Exception) {
                Log.e("sendBattery", "Error sending battery state: ${e.message}")
            }
        }
    }

    // ── Brightness reporting ─────────────────────────────────────────────────

    private suspend fun sendBrightness(brightness: Float) {
        withContext(Dispatchers.IO) {
            val instance = activityCloudInstance?.takeIf { it.isNotEmpty() } ?: return@withContext
            try {
                val settings = settingsManager.userSettingsFlow.first()
                val project  = settings.projects[settings.selectedProject] ?: return@withContext
                // Truncates rather than rounds, e.g. 0.756f becomes "75".
                val percent  = (brightness * 100).toInt().toString()
                val baseName = settings.deviceName

                if (activityIsLocalCommunication == true) {
                    val url = fixLocalUrl(project.localUrl)
                    writeState(url, project.localUsername ?: "", project.localPassword ?: "",
                        instance, baseName, "brightness", percent)
                } else {
                    val url = effectiveCloudUrl(project)
                    writeState(url, project.cloudUsername, project.cloudPassword, instance, baseName, "brightness", percent)
                }
            } catch (e: Exception) {
                Log.e("sendBrightness", "Error sending brightness: ${e.message}")
            }
        }
    }

}
