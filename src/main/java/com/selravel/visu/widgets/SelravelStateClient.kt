package com.selravel.visu.widgets

import android.util.Base64
import android.util.Log
import com.selravel.visu.fixLocalUrl
import com.selravel.visu.settings.AppType
import com.selravel.visu.settings.Project
import com.selravel.visu.settings.effectiveCloudUrl
import com.selravel.visu.settings.isCloudConfigured
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Minimal selraVel state REST helpers used by widgets that read and write
 * states. Kept separate from `VisuViewModel` so the widget layer does not
 * depend on Compose state.
 *
 * Requests go to `/state/{id}` with basic auth in the `Authorization` header
 * and a JSON `val` body for writes.
 */

private const val LOCAL_TIMEOUT_MS = 3_000
private const val CLOUD_TIMEOUT_MS = 5_000

/**
 * Write [value] to selraVel state [stateId] via POST `/state/{id}` on [rawBaseUrl].
 *
 * @param skipPortFix When true, skips [fixLocalUrl] and POSTs to [rawBaseUrl]
 *   as-is. Set this for cloud URLs.
 * @param timeoutMs Socket connect/read timeout. Pass a short value for the
 *   local attempt so a dead LAN doesn't stall the fallback.
 */
suspend fun writeSelravelState(
    rawBaseUrl: String,
    user: String,
    pass: String,
    stateId: String,
    value: String,
    skipPortFix: Boolean = false,
    timeoutMs: Int = CLOUD_TIMEOUT_MS,
): Boolean = withContext(Dispatchers.IO) {
    if (stateId.isBlank() || rawBaseUrl.isBlank()) {
        Log.w("WidgetWrite", "Refusing to write: empty baseUrl or stateId")
        return@withContext false
    }

    val baseUrl = if (skipPortFix) rawBaseUrl.trimEnd(*charArrayOf())
        else fixLocalUrl(rawBaseUrl, AppType.VIS_2).trimEnd(*charArrayOf())
    val encodedId = URLEncoder.encode(stateId, "UTF-8")
    val url = "$baseUrl/state/$encodedId"

    try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        if (user.isNotEmpty()) {
            val cred = "$user:$pass"
            val encoded = Base64.encodeToString(
                cred.toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP,
            )
            conn.setRequestProperty("Authorization", "Basic $encoded")
        }

        val body = JSONObject().apply { put("val", value) }.toString()
        conn.outputStream.use { os ->
            os.write(body.toByteArray(Charsets.UTF_8))
        }
        val code = conn.responseCode
        if (code !in 200..299) {
            Log.w("WidgetWrite", "Non-OK response ($code) writing $stateId")
        }
        code in 200..299
    } catch (e: Exception) {
        Log.e("WidgetWrite", "Failed to write $stateId: ${e.message}")
        false
    }
}

/**
 * Read the current `val` of [stateId] via GET `/state/{id}` on [rawBaseUrl].
 *
 * The response is expected to be the full state object
 * (`{"val":5.2,"ack":true,...}`), from which `val` is extracted. Returns null
 * on blank input, non-2xx, or any exception.
 *
 * @param skipPortFix When true, skips [fixLocalUrl] and GETs [rawBaseUrl] as-is
 *   (for cloud URLs). Mirrors [writeSelravelState].
 */
suspend fun readSelravelState(
    rawBaseUrl: String,
    user: String,
    pass: String,
    stateId: String,
    skipPortFix: Boolean = false,
    timeoutMs: Int = CLOUD_TIMEOUT_MS,
): String? = withContext(Dispatchers.IO) {
    if (stateId.isBlank() || rawBaseUrl.isBlank()) return@withContext null

    val baseUrl = if (skipPortFix) rawBaseUrl.trimEnd(*charArrayOf())
        else fixLocalUrl(rawBaseUrl, AppType.VIS_2).trimEnd(*charArrayOf())
    val encodedId = URLEncoder.encode(stateId, "UTF-8")
    val url = "$baseUrl/state/$encodedId"

    try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.setRequestProperty("Accept", "application/json")
        if (user.isNotEmpty()) {
            val cred = "$user:$pass"
            val encoded = Base64.encodeToString(
                cred.toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP,
            )
            conn.setRequestProperty("Authorization", "Basic $encoded")
        }
        val code = conn.responseCode
        if (code !in 200..299) {
            Log.w("WidgetRead", "Non-OK response ($code) reading $stateId")
            return@withContext null
        }
        val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.trim()
        // Pull out `val` from the state object. If the body isn't a JSON
        // object, fall back to the raw text.
        try {
            val obj = JSONObject(text)
            if (obj.has("val")) obj.get("val").toString() else text
        } catch (_: JSONException) {
            text
        }
    } catch (e: Exception) {
        Log.e("WidgetRead", "Failed to read $stateId: ${e.message}")
        null
    }
}
/**
 * Write [value] to selraVel state [stateId] using the project's configured
 * connection. Local-first (LAN, short timeout), with cloud fallback —
 * identical semantics to [readSelravelStateForProject].
 */
suspend fun writeSelravelStateForProject(
    project: Project,
    stateId: String,
    value: String,
): Boolean {
    // 1) Local (LAN)
    if (project.localUrl.isNotBlank()) {
        val ok = writeSelravelState(
            rawBaseUrl = project.localUrl,
            user = project.localUsername,
            pass = project.localPassword,
            stateId = stateId,
            value = value,
            skipPortFix = false,
            timeoutMs = LOCAL_TIMEOUT_MS,
        )
        if (ok) return true
        Log.d("WidgetWrite", "Local write of $stateId failed — falling back to cloud")
    }
    // 2) Cloud, URL used as-is
    val cloudUrl = effectiveCloudUrl(project)
    if (cloudUrl.isBlank() || !project.isCloudConfigured) {
        Log.w("WidgetWrite", "No cloud configured for $stateId — giving up")
        return false
    }
    return writeSelravelState(
        rawBaseUrl = cloudUrl,
        user = project.cloudUsername,
        pass = project.cloudPassword,
        stateId = stateId,
        value = value,
        skipPortFix = true,
        timeoutMs = CLOUD_TIMEOUT_MS,
    )
}
/**
 * Read [stateId]'s current value using the project's configured connection,
 * with local-first / cloud-fallback.
 */
suspend fun readSelravelStateForProject(project: Project, stateId: String): String? {
    // 1) Local (LAN, short timeout so a dead LAN falls through fast)
    if (project.localUrl.isNotBlank()) {
        val v = readSelravelState(
            rawBaseUrl = project.localUrl,
            user = project.localUsername,
            pass = project.localPassword,
            stateId = stateId,
            skipPortFix = false,
            timeoutMs = LOCAL_TIMEOUT_MS,
        )
        if (v != null) return v
        Log.d("WidgetRead", "Local read of $stateId failed — falling back to cloud")
    }
    // 2) Cloud, URL used as-is
    val cloudUrl = effectiveCloudUrl(project)
    if (cloudUrl.isBlank() || !project.isCloudConfigured) return null
    return readSelravelState(
        rawBaseUrl = cloudUrl,
        user = project.cloudUsername,
        pass = project.cloudPassword,
        stateId = stateId,
        skipPortFix = true,
        timeoutMs = CLOUD_TIMEOUT_MS,
    )
}
