package com.selravel.visu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.util.Log
import android.view.WindowManager
import android.webkit.CookieManager
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.selravel.visu.settings.AppType
import com.selravel.visu.settings.Orientation
import com.selravel.visu.settings.UserSettings
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : FragmentActivity() {

    /**
     * In milliseconds: 60 * 60 * 1000 = 3,600,000. Only a successful cloud login with a future
     * cookie expiry replaces it.
     */
    private var cloudCookieRefreshInterval: Long = 60 * 60 * 1000 // Default: 1 hour

    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    companion object

    // Handles messages posted by the injected JavaScript
    private fun handleWebViewMessage(context: Context, brightness: MutableState<Float>, message: String) {
        try {
            val json = JSONObject(message)
            // A missing "command" or malformed JSON is logged and dropped, and unknown commands
            // are ignored.
            when (json.getString("command")) {
                "brightness" -> brightness.value = json.getInt("value") / 100f
                "deactivateKeepAwake" -> (context as? MainActivity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } catch (e: Exception) {
            Log.w("WebView", "Invalid postMessage: $message")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Android throws IllegalArgumentException if actionReceiver was never registered.
        unregisterReceiver(actionReceiver)
    }

    suspend fun checkLoginCloud(
        user: String,
        pass: String
    ): CheckLoginReturn {
        val TAG = "CheckLogin"
        // Network calls must run off the main thread, or Android throws
        // NetworkOnMainThreadException.
        return withContext(Dispatchers.IO) {
            try {
                // Remove cached webview cookies
                val cookieManager = CookieManager.getInstance()
                // Clears cookies from any earlier session before the new login stores its own.
                cookieManager.removeAllCookies(null)
                cookieManager.flush()

                // Perform the login request
                val url = URL("https://selravel.pro/api/v1/login")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.doInput = true
                connection.setRequestProperty("Content-Type", "application/json")

                // Send login data
                val jsonInputString = JSONObject().apply {
                    put("username", user)
                    put("password", pass)
                    put("remember", true)
                }
                // use closes the writer so the body is flushed before responseCode sends the
                // request and reads the reply.
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(jsonInputString.toString())
                }

                val responseCode = connection.responseCode
                val status200 = responseCode == HttpURLConnection.HTTP_OK
                // All whitespace is removed from Set-Cookie. A missing header yields "", which
                // counts as failure below.
                val cookieString = connection.getHeaderField("Set-Cookie")?.replace("\\s".toRegex(), "") ?: ""

                // Check cookies existing
                if (status200 && cookieString.isNotEmpty()) {
                    cookieManager.setCookie(url.toString(), cookieString)
                    cookieManager.flush()
                    // Parse Set-Cookie Expires header to determine refresh interval
                    val expiresRegex = Regex("Expires=([^;]+)", RegexOption.IGNORE_CASE)
                    // Expires is read from the raw header because the date pattern needs its
                    // spaces, and cookieString has them all stripped. The !! cannot fail here,
                    // since a non-empty cookieString means the header was present.
                    val match = expiresRegex.find(connection.getHeaderField("Set-Cookie")!!)
                    if (match != null) {
                        val expiresStr = match.groupValues[1]
                        try {
                            // Locale.US lets English day and month names parse whatever the device
                            // language is.
                            val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
                            val expiresDate = sdf.parse(expiresStr)
                            if (expiresDate != null) {
                                val remaining = expiresDate.time - System.currentTimeMillis()
                                if (remaining > 0) {
                                    // Refresh at 80% of remaining session duration
                                    cloudCookieRefreshInterval = (remaining * 0.8).toLong()
                                    Log.d("Cookie", "Cookie expires in ${remaining / 1000}s, refresh in ${cloudCookieRefreshInterval / 1000}s")
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("Cookie", "Failed to parse cookie expiry: ${e.message}")
                        }
                    }
                }

                // The third field is true only on 401, which separates rejected credentials from
                // other non-200 replies.
                return@withContext CheckLoginReturn(status200, cookieString, responseCode == 401)
            } catch (e: Exception) {
                Log.e(TAG, "Check local login error: ${e.message}")
                // Any exception, such as network, URL or I/O errors, yields a plain failure
                // result.
                return@withContext CheckLoginReturn(false)
            }
        }
    }

    suspend fun checkLoginLocal(
        url: String,
        user: String,
        pass: String
    ): CheckLoginReturn {
        return withContext(Dispatchers.IO) {
            try {
                // "/login" is appended as is, so a url ending in "/" produces "//login".
                val loginUrl = URL("$url/login")
                val connection = loginUrl.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.doInput = true
                connection.setRequestProperty("Content-Type", "application/json")

                val jsonInputString = JSONObject().apply {
                    put("username", user)
                    put("password", pass)
                }
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(jsonInputString.toString())
                }

                val responseCode = connection.responseCode
                val status200 = responseCode == HttpURLConnection.HTTP_OK
                val cookieString = connection.getHeaderField("Set-Cookie")?.replace("\\s".toRegex(), "") ?: ""
                if (status200 && cookieString.isNotEmpty()) {
                    val cookieManager = CookieManager.getInstance()
                    // The cookie is stored against the base url so pages below it receive it, not
                    // only the login path.
                    cookieManager.setCookie(url, cookieString)
                    cookieManager.flush()
                }

                return@withContext CheckLoginReturn(status200, cookieString, responseCode == 401)
            } catch (e: Exception) {
                Log.e("CheckLogin", "Check local login error: ${e.message}")
                return@withContext CheckLoginReturn(false)
            }
        }
    }

    @Composable
    private fun getInitialJsInjection(settings: UserSettings, currentOrientation: Int): String {
        // With no project for the selected key, nothing is injected.
        val project = settings.projects[settings.selectedProject] ?: return ""

        // An explicit setting wins, and null follows the system theme.
        val isDarkMode = settings.darkMode ?: isSystemInDarkTheme()
        val darkModeColor = if (isDarkMode) "black" else "white"
        val initialScale = if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) project.othersInitialScaleLandscape else project.othersInitialScale
        val initialScaleValue = initialScale.toString().toFloatOrNull() ?: 1.0f
        // The minimum scale is 0.1 unless the initial scale is smaller. For example, 0.05 gives
        // 0.05 and 1.5 gives 0.1. A non-numeric scale counts as 1.0 here, but the raw value is
        // still written to initial-scale.
        val minimumScale = if (initialScaleValue < 0.1f) initialScaleValue else 0.1f

        // Build viewport content
        var viewportContent = "minimum-scale=$minimumScale,"
        if (!project.othersZoomAllowed) viewportContent += "user-scalable=no,"
        if (project.othersAutoZoom) viewportContent += "width=device-width,"
        if (project.othersForceFullscreen) viewportContent += "viewport-fit=cover,"
        viewportContent += "initial-scale=$initialScale"

        val instanceId = project.othersInstanceId ?: ""
        // The name is used as an object id segment, so whitespace becomes underscores. For
        // example, "Kitchen Tablet" becomes "Kitchen_Tablet", and an empty name becomes
        // "unknown_device".
        val sanitizedDeviceName = settings.deviceName.replace("\\s".toRegex(), "_").ifEmpty { "unknown_device" }

        return buildString {
            // This guard makes re-running the script on the same page a no-op, so styles, socket
            // listeners and the alive interval are not added twice.
            appendLine("if (!window.__selraVelInjected) {")
            appendLine("    window.__selraVelInjected = true;")
            // Background style
            val bgStyle = if (project.appType == AppType.IQONTROL) {
                "html { background: $darkModeColor !important; margin: 0 !important; height: 100% !important; } body { margin: 0 !important; height: 100% !important; }"
            } else {
                "html,body { background: $darkModeColor !important; margin: 0 !important; height: 100% !important; } html { height: 100% !important; }"
            }
            appendLine("    var __iobBgStyle = document.createElement('style');")
            appendLine("    __iobBgStyle.innerHTML = '$bgStyle';")
            appendLine("    document.head.appendChild(__iobBgStyle);")
            // Viewport
            appendLine("    var __iobVp = document.querySelector('meta[name=viewport]');")
            appendLine("    if (!__iobVp) {")
            appendLine("        __iobVp = document.createElement('meta');")
            appendLine("        __iobVp.name = 'viewport';")
            appendLine("        document.head.appendChild(__iobVp);")
            appendLine("    }")
            appendLine("    __iobVp.content = '$viewportContent';")
            // Lovelace browser-mod
            if (project.appType == AppType.LOVELACE) {
                // Dots become underscores, so "a.b" is stored as "a_b".
                val sanitizedInstanceId = instanceId.replace(".", "_")
                appendLine("    window.localStorage.setItem('browser_mod-browser-id', '$sanitizedInstanceId');")
            }
            // VIS/VIS-2 config
            if (project.appType == AppType.VIS || project.appType == AppType.VIS_2) {
                appendLine("    if (typeof vis !== 'undefined') {")
                appendLine("        vis.instance = '$instanceId';")
                appendLine("        if (typeof vis.bindInstance === 'function') vis.bindInstance();")
                appendLine("    }")
                // Only an explicit dark setting adds this style; following the system dark theme
                // does not.
                if (settings.darkMode == true && project.appType == AppType.VIS) {
                    appendLine("    var __iobVisDark = document.createElement('style');")
                    appendLine("    __iobVisDark.type = 'text/css';")
                    appendLine("    __iobVisDark.appendChild(document.createTextNode('#waitScreen { background-color: #303030 !important; } #waitText { color: #fff } #vis_container { background-color: #303030 !important } .disconnect-light { background-color: rgba(25,25,25,0.9) !important }'));")
                    appendLine("    document.head.appendChild(__iobVisDark);")
                }
            }
            // Socket.IO monitoring (skip for DEVICES)
            if (project.appType != AppType.DEVICES) {
                // Reactive socket monitoring
                appendLine("    if (typeof servConn !== 'undefined' && servConn && servConn._socket) {")
                appendLine("        var rnVisReconnectTimer;")
                appendLine("        servConn._socket.on('connect', function() {")
                // Only one reconnect timer is pending at a time. A reconnect within 30 s cancels
                // it, and a reload happens only if the socket is still down when it fires.
                appendLine("            if (rnVisReconnectTimer) { clearTimeout(rnVisReconnectTimer); rnVisReconnectTimer = undefined; }")
                appendLine("            window.ReactNativeWebView.postMessage(JSON.stringify({ command: 'reconnectSuccessful' }));")
                appendLine("        });")
                appendLine("        servConn._socket.on('disconnect', function() {")
                appendLine("            console.log('App has detected socket disconnect');")
                appendLine("            if (!rnVisReconnectTimer) {")
                appendLine("                rnVisReconnectTimer = setTimeout(function() {")
                appendLine("                    rnVisReconnectTimer = undefined;")
                appendLine("                    if (!servConn._socket.connected) {")
                appendLine("                        console.log('Socket still disconnected -> reload');")
                appendLine("                        window.location.reload();")
                appendLine("                    }")
                appendLine("                }, 30 * 1000);") // Disconnect for more than 30 seconds
                appendLine("            }")
                appendLine("        });")
                appendLine("    }")
                // Sync brightness
                if (project.othersSyncBrightness) {
                    appendLine("    if (typeof servConn !== 'undefined' && servConn && servConn._socket && typeof vis !== 'undefined' && vis.states) {")
                    appendLine("        var __iobBrightId = 'vis.0.$sanitizedDeviceName.brightness';")
                    appendLine("        servConn._socket.emit('subscribe', [__iobBrightId]);")
                    appendLine("        vis.states.bind(__iobBrightId + '.val', function(obj) {")
                    appendLine("            var ack = vis.states.attr(__iobBrightId + '.ack');")
                    // Only unacknowledged writes are forwarded to the app, which are commands
                    // rather than confirmed states.
                    appendLine("            if (!ack) {")
                    appendLine("                window.ReactNativeWebView.postMessage(JSON.stringify({ command: 'brightness', value: vis.states.attr(__iobBrightId + '.val') }));")
                    appendLine("            }")
                    appendLine("        });")
                    appendLine("    }")
                }

                // Visu App Sync
                if (project.othersSyncBrightness || project.othersLocationActive || project.othersBatteryActive) {
                    appendLine("    if (typeof servConn !== 'undefined' && servConn && servConn._socket) {")
                    appendLine("        servConn._socket.emit('setObject', 'vis.0.$sanitizedDeviceName.instanceId', {type: 'state', common: {'name': 'Configured Instance ID', 'write': false, 'type': 'string','role': 'text'}, native: {} });")
                    appendLine("        servConn.setState('vis.0.$sanitizedDeviceName.instanceId', { val: '$instanceId', ack: true });")
                    appendLine("        servConn._socket.emit('setObject', 'vis.0.$sanitizedDeviceName', { type: 'device', common: { 'name': '$sanitizedDeviceName', 'statusStates': { 'onlineId': 'vis.0.$sanitizedDeviceName.alive' } }, native: {} });")
                    appendLine("        servConn._socket.emit('setObject', 'vis.0.$sanitizedDeviceName.alive', {type: 'state', common: {'name': 'If app is running and connected', 'write': false, 'type': 'boolean','role': 'indicator.reachable'}, native: {} });")
                    // Alive carries expire: 1800 s and is renewed every 60 s, so it lapses about
                    // 30 minutes after the app stops sending.
                    appendLine("        var iobVisuAppSyncAlive = function() { servConn.setState('vis.0.$sanitizedDeviceName.alive', { val: true, ack: true, expire: 1800 }); };")
                    appendLine("        iobVisuAppSyncAlive();")
                    appendLine("        setInterval(iobVisuAppSyncAlive, 60000);")
                    appendLine("    }")
                    // Keep awake
                    if (project.othersKeepAwake) {
                        appendLine("    if (typeof servConn !== 'undefined' && servConn && servConn._socket && typeof vis !== 'undefined' && vis.states) {")
                        appendLine("        var __iobKeepAwakeId = 'vis.0.$sanitizedDeviceName.deactivateKeepAwake';")
                        appendLine("        servConn._socket.emit('setObject', __iobKeepAwakeId, { type: 'state', common: { 'name': 'Deactivate keep awake once', 'desc': 'Deactivates keep awake, until view is updated', 'write': true, 'type': 'boolean', 'role': 'button' }, native: {} });")
                        appendLine("        servConn._socket.emit('subscribe', [__iobKeepAwakeId]);")
                        // Binding on .ts fires on every write, even when the value is unchanged,
                        // so each button press is forwarded.
                        appendLine("        vis.states.bind(__iobKeepAwakeId + '.ts', function(obj) {")
                        appendLine("            window.ReactNativeWebView.postMessage(JSON.stringify({ command: 'deactivateKeepAwake' }));")
                        appendLine("        });")
                        appendLine("    }")
                    }
                }
            }
            appendLine("}")
        }
    }

    private fun setScreenOrientation(orientation: Orientation?) {
        // Two names map to plain portrait and two to plain landscape. Null and any other value
        // leave the orientation to the system.
        val screenOrientation = when(orientation) {
            Orientation.PORTRAIT, Orientation.PORTRAIT_UP -> {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            Orientation.LANDSCAPE, Orientation.LANDSCAPE_LEFT -> {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            Orientation.LANDSCAPE_RIGHT -> {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }

            Orientation.PORTRAIT_DOWN -> {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            }

            else -> {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
        requestedOrientation = screenOrientation
    }

}
