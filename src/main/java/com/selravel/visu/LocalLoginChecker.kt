/*
 * Logs in to a local server and keeps its session cookie. check() clears the WebView cookie store
 * and POSTs the credentials as JSON to the loginApp path. An HTTP 200 or 404 counts as success. A
 * returned Set-Cookie header is stored, and its Expires date sets the activity's cookie refresh
 * interval. The result carries success, the cookie without whitespace, and whether the server
 * answered 401.
 */
package com.selravel.visu

import android.util.Log
import android.webkit.CookieManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

internal class LocalLoginChecker(
    private val user: String,
    private val pass: String,
    private val url: String,
    private val activity: MainActivity
) {

    suspend fun check(): CheckLoginReturn {
        // An empty user or password skips the request entirely and reports success with default
        // fields.
        if (user.isEmpty() || pass.isEmpty()) return CheckLoginReturn(true)
        return try {
            val cookieManager = CookieManager.getInstance()
            // All cookies are cleared before the request, so a failed login leaves no earlier
            // session in the store.
            cookieManager.removeAllCookies(null)
            cookieManager.flush()

            // Dropping one trailing slash keeps "host/" from turning into "host//loginApp".
            val baseUrl = url.removeSuffix("/")
            val fixedUrl = "${fixLocalUrl(baseUrl)}/loginApp"
            val url = URL(fixedUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.setRequestProperty("Content-Type", "application/json")

            val json = JSONObject().apply {
                put("username", user)
                put("password", pass)
                put("stayLoggedIn", true)
            }

            OutputStreamWriter(connection.outputStream).use {
                it.write(json.toString())
            }

            val responseCode = connection.responseCode
            val success = responseCode == 200 || responseCode == 404

            val rawSetCookie = connection.getHeaderField("Set-Cookie")
            // The whitespace-free copy is only used for the emptiness test and the returned value;
            // the raw header is what gets stored and parsed.
            val setCookie = rawSetCookie?.replace("\\s".toRegex(), "") ?: ""

            if (success && setCookie.isNotEmpty()) {
                cookieManager.setCookie(url.toString(), rawSetCookie)
                cookieManager.flush()

                val expiresRegex = "Expires=([^;]+)".toRegex(RegexOption.IGNORE_CASE)
                // The raw header is non-null here, because a null header makes setCookie empty and
                // skips this block.
                val expiresMatch = expiresRegex.find(rawSetCookie!!)
                if (expiresMatch != null) {
                    try {
                        val expiresStr = expiresMatch.groupValues[1]
                        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
                        val expiresDate = sdf.parse(expiresStr)
                        if (expiresDate != null) {
                            // Example: a cookie expiring 3,600,000 ms from now gives a refresh
                            // interval of 2,880,000 ms; an expiry already in the past leaves the
                            // interval unchanged.
                            val expiresInMs = expiresDate.time - System.currentTimeMillis()
                            if (expiresInMs > 0) {
                                // Refresh the cookie after 80% of its remaining lifetime
                                activity.localCookieRefreshInterval = (expiresInMs * 0.8).toLong()
                                Log.d("Cookie", "Cookie expires in ${expiresInMs / 1000}s, refresh in ${activity.localCookieRefreshInterval / 1000}s")
                            }
                        }
                    } catch (e: Exception) {
                        // A malformed date only skips the interval update; the login result is
                        // unaffected.
                        Log.w("Cookie", "Failed to parse cookie expiry: ${e.message}")
                    }
                }
            }

            // A 401 is reported in its own flag, apart from the success value.
            return CheckLoginReturn(success, setCookie, responseCode == 401)
        } catch (e: Exception) {
            Log.e("CheckLogin", "Check local login error: ${e.message}")
            // Any URL, network or I/O error yields failure with the remaining fields left at their
            // defaults.
            CheckLoginReturn(false)
        }
    }
}
