/*
 * Top-level helpers that make HTTP calls to a local server and to a remote account service, with
 * all blocking HttpURLConnection work moved onto Dispatchers.IO. The local calls normalize the
 * entered address through fixLocalUrl and add Basic auth only when both username and password are
 * non-empty. The remote calls always send Basic auth, and checkCloudConnection combines
 * checkLicense and checkIsTester into one CheckLicenseResult. readState and writeState read and
 * post state values under a base URL the caller supplies. Each function that opens a connection
 * catches exceptions and returns an empty list, false, null or a failure result instead of
 * throwing.
 */
package com.selravel.visu

import android.util.Base64
import android.util.Log
import com.selravel.visu.settings.AppType
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

fun fixLocalUrl(url: String, appType: AppType = AppType.VIS_2): String {
    // checkLocalConnection does not pre-check for empty input, so "" plus "/" makes URL("/")
    // throw, and that call returns NO_CONNECTION.
    if (url.isEmpty()) return ""
    // Add the correct port if missing, based on app type
    val hasPort = Regex(":\\d+").containsMatchIn(url)
    // A colon followed by digits anywhere in the string counts as a port, so "host:8082/path" is
    // treated as already having one.
    if (!hasPort) {
        val defaultPort = if (appType == AppType.LOVELACE) 8091 else 8082
        val newUrl = if (!url.startsWith("http:") && !url.startsWith("https:")) {
            "http://$url:$defaultPort"
        } else {
            "$url:$defaultPort"
        }
        return newUrl
    }
    val newUrl = if (!url.startsWith("http:") && !url.startsWith("https:")) {
        "http://$url"
    } else {
        url
    }
    return newUrl
}

/**
 * Returns project names only for VIS and VIS_2. Any other app type or an empty address returns an
 * empty list without opening a connection. The adapter query value comes from the app type.
 */
suspend fun getVisProjects(
    appType: AppType,
    localUrl: String,
    localUsername: String?,
    localPassword: String?
): List<String> = withContext(Dispatchers.IO) {
    if (appType != AppType.VIS && appType != AppType.VIS_2) return@withContext emptyList()
    if (localUrl.isEmpty()) return@withContext emptyList()
    try {
        val adapterName = if (appType == AppType.VIS_2) "vis-2.0" else "vis.0"
        val url = fixLocalUrl(localUrl) + "/visProjects?adapter=$adapterName"
        val connection = URL(url).openConnection() as HttpURLConnection
        // Credentials are sent only as a pair. If only one is set, the request goes out without an
        // Authorization header.
        if (!localUsername.isNullOrEmpty() && !localPassword.isNullOrEmpty()) {
            val credentials = "$localUsername:$localPassword"
            val encoded = Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
            connection.setRequestProperty("Authorization", "Basic $encoded")
        }
        connection.requestMethod = "GET"
        connection.connectTimeout = 2000
        // Reading responseCode is what actually sends the request.
        if (connection.responseCode != 200) {
            Log.e("Projects", "Server responded with error code: ${connection.responseCode}")
            return@withContext emptyList()
        }
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)
        // The response must be a JSON object. A missing or non-array "result" field gives an empty
        // list, the same as a server with no projects.
        val result = json.optJSONArray("result") ?: return@withContext emptyList()
        val projects = mutableListOf<String>()
        for (i in 0 until result.length()) {
            projects.add(result.getString(i))
        }
        Log.i("Projects", "Found projects: ${projects.joinToString(", ")}")
        projects
    } catch (e: Exception) {
        Log.e("Projects", "Error loading projects: ${e.message}")
        emptyList()
    }
}

/**
 * Status 401 or 403 maps to INVALID_CREDENTIALS and any other non-200 status to UNEXPECTED_ERROR.
 * A 200 with an empty body, or any exception such as a timeout or unreachable host, maps to
 * NO_CONNECTION. Only a 200 with a non-empty body gives OK.
 */
suspend fun checkLocalConnection(
    localUrl: String,
    localUsername: String?,
    localPassword: String?
): ConnectionResult = withContext(Dispatchers.IO) {
    try {
        val url = fixLocalUrl(localUrl) + "/"
        val connection = URL(url).openConnection() as HttpURLConnection
        if (!localUsername.isNullOrEmpty() && !localPassword.isNullOrEmpty()) {
            val credentials = "$localUsername:$localPassword"
            val encoded = Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
            connection.setRequestProperty("Authorization", "Basic $encoded")
        }
        connection.requestMethod = "GET"
        connection.connectTimeout = 2000
        // A read timeout is set here as well as a connect timeout, so a server that accepts the
        // connection but never answers fails after 5 seconds.
        connection.readTimeout = 5000
        if (connection.responseCode == 401 || connection.responseCode == 403) {
            Log.e("checkLocalConnection", "Server responded with error code: ${connection.responseCode}")
            return@withContext ConnectionResult.INVALID_CREDENTIALS
        } else if (connection.responseCode != 200) {
            Log.e("Projects", "Server responded with error code: ${connection.responseCode}")
            return@withContext ConnectionResult.UNEXPECTED_ERROR
        }
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        if (response.isEmpty()) {
            Log.e("Projects", "Server responded with empty body")
            return@withContext ConnectionResult.NO_CONNECTION
        }
        return@withContext ConnectionResult.OK
    } catch (e: Exception) {
        Log.e("Projects", "Error loading projects: ${e.message}")
        return@withContext ConnectionResult.NO_CONNECTION
    }
}

/**
 * Takes the latest validTill among subscription entries whose product starts with "remote.". The
 * result is valid only if that instant is later than now. With no matching or parsable entries,
 * maxValidTill stays 0 and the result is (false, null, 0). An expired subscription gives (false,
 * null, expiry) with a null error, which lets checkCloudConnection fall through to the tester
 * check.
 */
suspend fun checkLicense(user: String, pass: String): CheckLicenseResult = withContext(Dispatchers.IO) {
    try {
        val url = "https://selravel.pro/api/v1/subscriptions"
        val connection = URL(url).openConnection() as HttpURLConnection
        val credentials = "$user:$pass".toByteArray()
        val encoded = Base64.encodeToString(credentials, Base64.NO_WRAP)
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Basic $encoded")
        connection.connectTimeout = 5000

        // 401 and 403 become "Invalid login". Any other non-200 status puts the code into the
        // error text.
        if (connection.responseCode != 200) {
            if (connection.responseCode == 401 || connection.responseCode == 403) {
                Log.e("LicenseCheck", "Unauthorized (${connection.responseCode})")
                return@withContext CheckLicenseResult(false, "Invalid login", null)
            }
            Log.e("LicenseCheck", "Server responded with error code: ${connection.responseCode}")
            return@withContext CheckLicenseResult(false, "Server error: ${connection.responseCode}", null)
        }

        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val arr = org.json.JSONArray(response)
        val now = System.currentTimeMillis()
        var maxValidTill = 0L

        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val product = obj.optString("product", "")
            val validTill = obj.optString("validTill", "")
            // Instant.parse needs an ISO-8601 instant with a zone such as a trailing "Z". An
            // unparsable date is logged and skipped, so the remaining entries still count.
            if (product.startsWith("remote.")) {
                try {
                    val validMillis = Instant.parse(validTill).toEpochMilli()
                    if (validMillis > maxValidTill) {
                        maxValidTill = validMillis
                    }
                } catch (e: Exception) {
                    Log.e("LicenseCheck", "Failed to parse date: $validTill")
                }
            }
        }

        if (maxValidTill > now) {
            CheckLicenseResult(true, null, maxValidTill)
        } else {
            CheckLicenseResult(false, null, maxValidTill)
        }
    } catch (e: Exception) {
        Log.e("LicenseCheck", "License check error: ${e.message}")
        CheckLicenseResult(false, "License check error", null)
    }
}

/**
 * Returns true only on a 200 response whose JSON object has "tester" set to true. Every other
 * status, body or exception yields false.
 */
suspend fun checkIsTester(user: String, pass: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val url = "https://selravel.pro/api/v1/user"
        val connection = URL(url).openConnection() as HttpURLConnection
        val credentials = "$user:$pass".toByteArray()
        val encoded = Base64.encodeToString(credentials, Base64.NO_WRAP)
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Basic $encoded")
        connection.connectTimeout = 5000

        if (connection.responseCode != 200) {
            Log.e("TesterCheck", "Server responded with error code: ${connection.responseCode}")
            return@withContext false
        }

        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)
        val isTester = json.optBoolean("tester", false)
        return@withContext if (isTester) {
            Log.i("TesterCheck", "This is a tester account")
            true
        } else {
            false
        }
    } catch (e: Exception) {
        Log.e("TesterCheck", "Test check error: ${e.message}")
        false
    }
}

/**
 * The order matters. A valid license returns at once, and any license error (bad login, server
 * error, exception) is returned without asking about tester status. Only a plain expired or
 * missing license leads to the tester request.
 */
suspend fun checkCloudConnection(user: String, pass: String): CheckLicenseResult {
    // Prüfe zuerst, ob das Konto eine gültige Lizenz hat
    val license = checkLicense(user, pass)
    if (license.valid) {
        return CheckLicenseResult(true, null, license.validTill)
    }
    if (!license.valid && license.error != null) {
        return CheckLicenseResult(false, license.error, license.validTill)
    }

    // Prüfe, ob das Konto ein Tester-Konto ist
    val isTester = checkIsTester(user, pass)
    if (isTester) {
        // Setze irgendein zukünftiges Datum für Tester-Konten
        val validTillForTesters = System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 365 * 3) // 3 Jahre
        return CheckLicenseResult(true, null, validTillForTesters)
    }

    // At this point license.error is always null, because non-null errors already returned above.
    return CheckLicenseResult(false, license.error, license.validTill)
}

/**
 * Uses the same endpoint as checkIsTester but only checks the status. The result is true exactly
 * for 200, and the body is never read.
 */
suspend fun checkCloudCredentials(user: String, pass: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val url = "https://selravel.pro/api/v1/user"
        val connection = URL(url).openConnection() as HttpURLConnection
        val credentials = "$user:$pass".toByteArray()
        val encoded = Base64.encodeToString(credentials, Base64.NO_WRAP)
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Basic $encoded")
        connection.connectTimeout = 5000
        return@withContext connection.responseCode == 200
    } catch (e: Exception) {
        Log.e("checkCloudCredentials", "Credentials check error: ${e.message}")
        return@withContext false
    }
}

/**
 * baseUrl is not passed through fixLocalUrl, so it must already include a scheme. The id is
 * inserted without URL encoding. Non-200 statuses and exceptions both give null, which callers
 * cannot tell apart.
 */
suspend fun readState(
    baseUrl: String,
    user: String,
    pass: String,
    id: String
): String? = withContext(Dispatchers.IO) {
    try {
        val url = "$baseUrl/state/$id"
        val connection = URL(url).openConnection() as HttpURLConnection
        val credentials = "$user:$pass".toByteArray()
        val encoded = Base64.encodeToString(credentials, Base64.NO_WRAP)
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Basic $encoded")
        connection.connectTimeout = 5000
        if (connection.responseCode != 200) {
            return@withContext null
        }
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        response
    } catch (e: Exception) {
        Log.e("readState", "Cannot read value: ${e.message}")
        null
    }
}

/**
 * Posts a JSON body with value, deviceName and name to the command state of the given cloud
 * instance. Any 2xx status counts as success.
 */
suspend fun writeState(
    baseUrl: String,
    user: String,
    pass: String,
    cloudInstance: String,
    deviceName: String,
    name: String,
    value: String,
): Boolean = withContext(Dispatchers.IO) {
    // Whitespace and dots become underscores, e.g. "Pixel 7.1" becomes "Pixel_7_1". A name made
    // only of spaces therefore becomes underscores rather than empty.
    var deviceNameSafe = deviceName.replace(Regex("[\\s.]"), "_")
    if (deviceNameSafe.isEmpty()) deviceNameSafe = "unknown_device"
    try {
        val url = "$baseUrl/state/$cloudInstance.remote.command"
        val connection = URL(url).openConnection() as HttpURLConnection
        val credentials = "$user:$pass".toByteArray()
        val encoded = Base64.encodeToString(credentials, Base64.NO_WRAP)
        connection.requestMethod = "POST"
        connection.setRequestProperty("Authorization", "Basic $encoded")
        connection.setRequestProperty("Content-Type", "application/json")
        // doOutput must be true before outputStream is requested. The body is written and closed
        // first, and only then does reading responseCode complete the request.
        connection.doOutput = true
        connection.connectTimeout = 5000
        val jsonBody = JSONObject()
        jsonBody.put("value", value)
        jsonBody.put("deviceName", deviceNameSafe)
        jsonBody.put("name", name)
        // Kotlin's toByteArray defaults to UTF-8, matching the JSON content type.
        connection.outputStream.use { os ->
            os.write(jsonBody.toString().toByteArray())
        }
        val responseCode = connection.responseCode
        responseCode in 200..299
    } catch (e: Exception) {
        Log.e("writeState", "Write state error: ${e.message}")
        false
    }
}
