/*
 * Periodically reports this device's battery and last known location into a cloud adapter's state
 * tree while the selected project enables either feature. The companion's sync schedules or
 * cancels one unique 15-minute job. Each run reads settings and picks a server with resolveTarget,
 * which tries the local URL before the cloud URL. resolveTarget probes adapter alive states
 * through findCloudInstance, and each value is then written with writeState. Early exits return
 * success, so a skipped run simply waits for the next period.
 */
package com.selravel.visu

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.selravel.visu.settings.Project
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.effectiveCloudUrl
import com.selravel.visu.settings.isCloudConfigured
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Periodic background worker (WorkManager, every 15 min) that writes this
 * device's telemetry into the cloud adapter's state tree:
 *
 *  - battery: level and state from the sticky ACTION_BATTERY_CHANGED broadcast.
 *  - location: the last known location fix, as JSON.
 */
class DeviceReportWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        // runCatching turns any exception from reading settings into null, and the run ends
        // without reporting.
        val settings = runCatching {
            SettingsManager(context).userSettingsFlow.first()
        }.getOrNull() ?: return Result.success() // settings unavailable → nothing to report

        // A selectedProject key that is missing from the projects map ends the run quietly.
        val project = settings.projects[settings.selectedProject] ?: return Result.success()
        if (!project.othersBatteryActive && !project.othersLocationActive) {
            Log.d(TAG, "doWork: no telemetry feature enabled — skipping")
            return Result.success()
        }

        val target = resolveTarget(project)
        if (target == null) {
            Log.d(TAG, "doWork: no reachable cloud instance — will retry next period")
            return Result.success()
        }
        val deviceName = settings.deviceName

        if (project.othersBatteryActive) {
            // The level is still written when it is -1, which readBattery returns if the broadcast
            // lacks usable level or scale extras.
            readBattery(context)?.let { (level, state) ->
                writeState(target.baseUrl, target.user, target.pass, target.cloudInstance, deviceName, "batteryLevel", level.toString())
                writeState(target.baseUrl, target.user, target.pass, target.cloudInstance, deviceName, "batteryState", state.toString())
                Log.d(TAG, "battery reported: ${level}% state=$state")
            }
        }

        if (project.othersLocationActive) {
            getLastLocation(context)?.let { fix ->
                val coords = JSONObject().apply {
                    put("latitude", fix.latitude)
                    put("longitude", fix.longitude)
                    // Absent optional fields are stored as JSONObject.NULL, so each key stays
                    // present as JSON null instead of being dropped.
                    put("altitude", fix.altitude ?: JSONObject.NULL)
                    put("accuracy", fix.accuracy?.toDouble() ?: JSONObject.NULL)
                    put("altitudeAccuracy", fix.altitudeAccuracy?.toDouble() ?: JSONObject.NULL)
                    put("heading", fix.heading?.toDouble() ?: JSONObject.NULL)
                    put("speed", fix.speed?.toDouble() ?: JSONObject.NULL)
                }
                val json = JSONObject().apply {
                    put("coords", coords)
                    put("timestamp", fix.timestamp)
                    put("mocked", fix.mocked)
                }
                // The whole fix goes into a single state as one JSON string, not as separate
                // coordinate states.
                writeState(target.baseUrl, target.user, target.pass, target.cloudInstance, deviceName, "currentLocation", json.toString())
                Log.d(TAG, "location reported: ${fix.latitude},${fix.longitude}")
            } ?: Log.d(TAG, "location: no last-known fix available")
        }
        return Result.success()
    }

    private data class Target(val baseUrl: String, val user: String, val pass: String, val cloudInstance: String)

    /** localUrl first, then cloud. */
    private suspend fun resolveTarget(project: Project): Target? {
        /**
         * The local server is used only if its URL is non-blank and it has an alive cloud
         * instance. Otherwise control falls through to the cloud credentials.
         */
        if (project.localUrl.isNotBlank()) {
            val baseUrl = fixLocalUrl(project.localUrl)
            val user = project.localUsername
            val pass = project.localPassword
            val inst = findCloudInstance(baseUrl, user, pass)
            if (inst != null) return Target(baseUrl, user, pass, inst)
        }
        if (project.isCloudConfigured) {
            val baseUrl = effectiveCloudUrl(project)
            val user = project.cloudUsername
            val pass = project.cloudPassword
            val inst = findCloudInstance(baseUrl, user, pass)
            if (inst != null) return Target(baseUrl, user, pass, inst)
        }
        return null
    }

    /** Returns the first cloud adapter instance (cloud.0 … cloud.9) whose alive state is true. */
    private suspend fun findCloudInstance(base: String, user: String, pass: String): String? {
        // Probes exactly cloud.0 through cloud.9 in order, one read each, so an unreachable base
        // can cost up to ten failed reads. Any exception counts as not alive.
        for (idx in 0 until 10) {
            val alive = try {
                readState(base, user, pass, "system.adapter.cloud.$idx.alive")
            } catch (e: Exception) {
                null
            }
            if (alive != null) {
                // The value may arrive quoted. For example, "\"true\"" becomes true, and 1 is also
                // accepted as alive.
                val value = alive.trim().removeSurrounding("\"")
                if (value.equals("true", true) || value == "1") {
                    return "cloud.$idx"
                }
            }
        }
        return null
    }

    /** Returns (level percent or -1, mapped battery state code) from the sticky battery broadcast. */
    private fun readBattery(context: Context): Pair<Int, Int>? {
        // With a null receiver this only returns the current sticky battery intent and registers
        // nothing. A null result means there is nothing to report.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Integer division truncates: a raw level of 45 on a scale of 50 gives 90, and 7 of 9
        // gives 77.
        val level = if (raw >= 0 && scale > 0) (raw * 100 / scale) else -1
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return level to androidStatusToBatteryState(status)
    }

    companion object {
        private const val TAG = "DeviceReportWorker"
        private const val WORK_NAME = "selravel_device_report"

        /**
         * Enqueues or cancels the periodic worker. Uses KEEP so an existing schedule
         * is preserved; cancels when no telemetry feature is enabled.
         */
        fun sync(context: Context, anyFeatureEnabled: Boolean) {
            val wm = WorkManager.getInstance(context)
            if (!anyFeatureEnabled) {
                // Cancelling by the unique name stops future runs whether or not a job was ever
                // scheduled.
                wm.cancelUniqueWork(WORK_NAME)
                Log.d(TAG, "sync: cancelled — no telemetry feature enabled")
                return
            }
            // Fifteen minutes is WorkManager's minimum periodic interval, so runs cannot be
            // scheduled more often.
            val request = PeriodicWorkRequest.Builder(DeviceReportWorker::class.java, 15, TimeUnit.MINUTES).build()
            // KEEP leaves an existing schedule untouched, so repeated sync calls do not restart
            // the period.
            wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            Log.d(TAG, "sync: scheduled every 15 min")
        }
    }
}
