/*
 * Gets and renews bearer tokens, then posts JSON bodies to a remote service over
 * HttpURLConnection. All network and storage work runs on the IO dispatcher. sendData is the entry
 * point: it loads the stored tokens through loadTokens, checks the access token's exp claim with
 * isTokenValid, and renews it through refreshAccessToken. refreshAccessToken falls back to
 * getInitialToken, which uses Basic Auth with the selected project's cloud credentials. Every
 * successful token response sets both in-memory token fields, which only this class can write, and
 * persists them through saveTokens.
 */
package com.selravel.visu.Notifications

import android.content.Context
import android.util.Base64
import android.util.Log
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.Tokens
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import org.json.JSONObject

class SendData(private val context: Context) {


    // In-memory storage for tokens
    var accessToken: String? = null
        private set
    var refreshToken: String? = null
        private set
    companion object {
        private const val PREFS_NAME = "notification_prefs"
        private const val TOKEN_ENDPOINT = "https://api.cloudpush.example/token"
        private const val TOKEN_REFRESH_ENDPOINT = "https://api.cloudpush.example/refresh"
        private const val SERVICE_URL = "https://api.cloudpush.example/visu"
    }

    /**
     * Get initial access and refresh tokens from the server using Basic Auth.
     */
    suspend fun getInitialToken() : Tokens {
        // The block's result is discarded; the outcome is carried through the accessToken and
        // refreshToken fields, which are checked after the block.
        withContext(Dispatchers.IO) {
            try {
                val settings = readSettings()
                val pro_username = settings?.username
                val pro_password = settings?.password
                // When readSettings failed and returned null, both values are null, so this guard
                // also rejects that case.
                if (pro_username.isNullOrEmpty() || pro_password.isNullOrEmpty()) {
                    throw IllegalStateException("Cannot get initial token: Project \"default\" is missing pro credentials")
                }
                Log.i("SendData", "Get access token")
                val credentials = "$pro_username:$pro_password"
                // NO_WRAP keeps the encoded credentials free of line breaks, which would otherwise
                // corrupt the Authorization header value.
                val encodedCredentials = Base64.encodeToString(
                    credentials.toByteArray(StandardCharsets.UTF_8),
                    Base64.NO_WRAP
                )

                val url = URL(TOKEN_ENDPOINT)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Authorization", "Basic $encodedCredentials")
                // Connect and read timeouts are 5000 ms each, so a stalled server fails the call
                // after about 5 seconds per phase.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // Only status 200 counts as success here; any other code, including other 2xx
                // codes, raises an IOException.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)
                    // getString throws a JSONException if either token is absent, and the catch
                    // below rethrows it. expires_in and token_type fall back to 0 and an empty
                    // string.
                    val tokenInfo = TokenInfo(
                        access_token = json.getString("access_token"),
                        refresh_token = json.getString("refresh_token"),
                        expires_in = json.optInt("expires_in"),
                        token_type = json.optString("token_type")
                    )
                    accessToken = tokenInfo.access_token
                    refreshToken = tokenInfo.refresh_token
                    saveTokens(tokenInfo)
                    Log.i("SendData", "Access token successfully obtained")
                } else {
                    throw IOException("Unexpected response code: ${connection.responseCode}")
                }
            } catch (e: Exception) {
                Log.e("SendData", "Error getting initial token: ${e.message}", e)
                // Rethrowing lets callers such as loadTokens and refreshAccessToken see the
                // failure instead of getting stale tokens.
                throw e
            }
        }
        // This is reached only after a 200 response, so it turns empty token strings from the
        // server into an IllegalStateException.
        if(accessToken.isNullOrEmpty() || refreshToken.isNullOrEmpty()) {
            throw IllegalStateException("Cannot get initial token: Project \"default\" is missing pro credentials")
        }
        return Tokens(accessToken!!, refreshToken!!)
    }

    /**
     * Returns null on any failure, including a selected project missing from the projects map,
     * where the non-null assertion throws.
     */
    private suspend fun readSettings(): NotificationSettings? {
        return withContext(Dispatchers.IO) {
            try {
                val settingsManager = SettingsManager(context)
                val settings = settingsManager.userSettingsFlow.first()
                val pro_username = settings.projects[settings.selectedProject]!!.cloudUsername
                val pro_password = settings.projects[settings.selectedProject]!!.cloudPassword

                NotificationSettings(
                    username = pro_username,
                    password = pro_password
                )
            } catch (e: Exception) {
                Log.e("SendData", "Error reading settings: ${e.message}", e)
                null
            }
        }
    }

    /**
     * Refresh the access token using the refresh token.
     */
    suspend fun refreshAccessToken() {
        withContext(Dispatchers.IO) {
            Log.i("SendData", "Refreshing access token")
            try {
                // Prüfe beim Refreshing, ob refreshToken noch gültig ist -> falls nicht, dann neu
                if (!refreshToken.isNullOrEmpty()) {
                    if(!isTokenValid(refreshToken!!)) {
                        refreshToken = null
                        Log.i("SendData", "Refresh token is expired, get new access token")
                        getInitialToken()
                        // This returns only from the withContext block; getInitialToken has
                        // already replaced both fields by this point.
                        return@withContext
                    }
                }
                val url = URL(TOKEN_REFRESH_ENDPOINT)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                // doOutput must be set before outputStream is opened, or the body cannot be
                // written.
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                val payload = JSONObject().apply {
                    put("grant_type", "refresh")
                    put("refresh_token", refreshToken)
                }

                connection.outputStream.use { os ->
                    os.write(payload.toString().toByteArray(StandardCharsets.UTF_8))
                }

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)
                    val tokenInfo = TokenInfo(
                        access_token = json.getString("access_token"),
                        refresh_token = json.getString("refresh_token"),
                        expires_in = json.optInt("expires_in"),
                        token_type = json.optString("token_type")
                    )
                    accessToken = tokenInfo.access_token
                    refreshToken = tokenInfo.refresh_token
                    saveTokens(tokenInfo)
                } else {
                    throw IOException("Unexpected response code: ${connection.responseCode}")
                }
            } catch (e: Exception) {
                Log.e("SendData", "Could not refresh access token: ${e.message}", e)
                // Any refresh failure falls back to a full Basic Auth login. An exception from
                // that call escapes this method, because it is outside the try.
                getInitialToken()
            }
        }
    }

    /**
     * Check if the given token is still valid.
     */
    private fun isTokenValid(token: String): Boolean {
        // Reads the middle segment of a three-part dot-separated token as a JSON payload. For
        // example, exp 1700000000 against a current time of 1800000000 seconds gives false.
        return try {
            val parts = token.split(".")
            if (parts.size != 3) return false

            // URL_SAFE decoding matches the '-' and '_' alphabet used in such token segments. Bad
            // Base64 or bad JSON lands in the catch and counts as invalid.
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP).toString(StandardCharsets.UTF_8)
            val expTime = JSONObject(payload).optLong("exp", 0)
            // A payload with no exp, or with exp 0, is treated as never expiring.
            if (expTime == 0L) return true

            // exp is in seconds, so milliseconds are divided by 1000 before comparing.
            val currentTime = System.currentTimeMillis() / 1000
            expTime > currentTime
        } catch (e: Exception) {
            Log.e("SendData", "Error validating token: ${e.message}", e)
            false
        }
    }

    /**
     * Send JSON data to the service.
     */
    suspend fun sendData(body: String): String {
        return withContext(Dispatchers.IO) {
            try {
                if (accessToken.isNullOrEmpty()) {
                    // loadTokens may itself request initial tokens when storage is empty. On
                    // failure it returns null and leaves accessToken empty, which the check below
                    // reports.
                    loadTokens()
                }
                // Wenn das Token bereits abgelaufen ist, wird es mit dem Refresh Token aufgefrischt
                accessToken?.let { token ->
                    if (!isTokenValid(token)) {
                        // Clearing the access token first means the missing-token check below
                        // fails if the refresh does not set a new one.
                        accessToken = null
                        Log.i("SendData", "Access token expired, refreshing")
                        // refreshAccessToken either sets fresh tokens or calls getInitialToken. An
                        // exception from that fallback propagates to the catch here and is
                        // rethrown.
                        refreshAccessToken()
                    }
                }
                if (accessToken.isNullOrEmpty()) {
                    throw IllegalStateException("Cannot send data: Access token is missing")
                }

                val url = URL(SERVICE_URL)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // Senden der Daten an den Server
                connection.outputStream.use { os ->
                    os.write(body.toByteArray(StandardCharsets.UTF_8))
                }

                val responseCode = connection.responseCode
                // Unlike the token endpoints, any 2xx status is accepted here, and the response
                // body is returned as the result.
                if (responseCode in 200..299) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    Log.i("SendData", "Data successfully sent")
                    response
                } else {
                    throw IOException("Unexpected response code: ${connection.responseCode}")
                }
            } catch (e: Exception) {
                Log.e("SendData", "Error sending data: ${e.message}", e)
                throw e
            }
        }
    }

    /**
     * Load and set tokens in memory.
     */
    suspend fun loadTokens(): TokenInfo? {
        return withContext(Dispatchers.IO) {
            try {
                val settingsManager = SettingsManager(context)
                var tokens = settingsManager.getTokens()
                // A stored pair counts as usable only if both tokens are non-empty; otherwise a
                // fresh login replaces it.
                if (tokens == null || tokens.accessToken.isNullOrEmpty() || tokens.refreshToken.isNullOrEmpty()) {
                    tokens = getInitialToken()
                }
                accessToken = tokens.accessToken
                refreshToken = tokens.refreshToken
                // The returned TokenInfo mirrors what was just placed in memory; any failure,
                // including a failed login, yields null instead.
                TokenInfo(tokens.accessToken, tokens.refreshToken)
            } catch (e: Exception) {
                Log.e("SendData", "Error reading settings: ${e.message}", e)
                null  // Rückgabe von null im Fehlerfall
            }
        }
    }
    /**
     * Save tokens to DataStore.
     */
    private suspend fun saveTokens(tokenInfo: TokenInfo) {
        withContext(Dispatchers.IO) {
            try {
                val settingsManager = SettingsManager(context)
                // The refresh token is passed first and the access token second.
                settingsManager.saveTokens(tokenInfo.refresh_token, tokenInfo.access_token)
            } catch (e: Exception) {
                // Persistence errors are logged and not rethrown, so the in-memory tokens set by
                // the caller stay in use for this instance.
                Log.e("SendData", "Error reading settings: ${e.message}", e)
            }
        }
    }

}
