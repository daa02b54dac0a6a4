/*
 * Shows a web dashboard in a WebView and reports device states back to a remote server. It picks a
 * local or a cloud connection for the selected project. onCreate applies any project named in the
 * launch intent, sets orientation and keep-awake, then either shows a biometric prompt or calls
 * initializeUI directly. initializeUI watches Wi-Fi, network and VPN, runs connect, and passes the
 * outcome to VisuScreen, which builds the page URL and the injected script for MyWebBrowser. Every
 * state sender reads the shared fields activityCloudInstance and activityIsLocalCommunication:
 * nothing is written until findInstanceId has found an instance, and only a true local flag
 * selects the local URL and credentials.
 */
package com.selravel.visu

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricPrompt
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.selravel.visu.Notifications.SendData
import com.selravel.visu.Notifications.IobFirebaseMessagingService
import com.selravel.visu.settings.BarVisibilityType
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.UserSettings
import com.selravel.visu.settings.isCloudConfigured
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import android.os.BatteryManager
import com.selravel.visu.settings.effectiveCloudUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.google.firebase.messaging.FirebaseMessaging
import com.selravel.visu.settings.AppType
import com.selravel.visu.settings.CloudType
import com.selravel.visu.settings.SettingsActivity
import java.util.Locale
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import com.selravel.visu.settings.checkBiometricsAvailable
import com.selravel.visu.settings.hasBiometrics
import com.selravel.visu.settings.syncProjectShortcuts
import android.provider.Settings
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.selravel.visu.ui.theme.SelraVelVisuTheme
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.pm.ActivityInfo
import android.webkit.CookieManager
import com.selravel.visu.settings.Orientation
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The base is FragmentActivity, which BiometricPrompt's constructor takes. Two receiver lifecycles
 * must stay paired when editing: fcmReceiver is registered in onResume and unregistered in
 * onPause, and actionReceiver is registered in onCreate and unregistered in onDestroy. Settings
 * are read fresh from settingsManager's flow at each use rather than kept in a field.
 */
class MainActivity : FragmentActivity() {

    /**
     * Registers the high-importance channel under IobFirebaseMessagingService.CHANNEL_ID, with
     * lights and vibration. It is called on every onCreate. Creating a channel whose ID already
     * exists does not add a second channel.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            IobFirebaseMessagingService.CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.notification_channel_description)
            enableLights(true)
            enableVibration(true)
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    private val fcmReceiver = FcmMessageReceiver() // Create an instance of your BroadcastReceiver
    /**
     * Lets onResume tell the resume that follows onCreate apart from later returns to the
     * foreground. The flag belongs to the instance, so after recreate() the first resume of the
     * new instance is skipped again.
     */
    private var isFirstResume = true

    /**
     * Registers fcmReceiver for the app-internal FCM_MESSAGE broadcast. It also refreshes the
     * two-finger reload switch from the selected project, which defaults to on when there is no
     * project. From the second resume on, it reloads the WebView if the project's
     * othersReloadIfGetActive is true. A null webViewRef turns that reload into a no-op.
     */
    override fun onResume() {
        super.onResume()
        // API 33 and above use the platform call, and older versions go through ContextCompat.
        // Both paths pass the not-exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                fcmReceiver, IntentFilter("com.selravel.visu.FCM_MESSAGE"),
                RECEIVER_NOT_EXPORTED
            )
        } else {
            ContextCompat.registerReceiver(
                this, fcmReceiver, IntentFilter("com.selravel.visu.FCM_MESSAGE"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        // runBlocking waits on the main thread for the first emission of the settings flow, so
        // onResume does not return until the settings are read.
        val settings = runBlocking { settingsManager.userSettingsFlow.first() }
        val project = settings.projects[settings.selectedProject]
        twoFingerReloadEnabled = project?.othersTwoFingerReload ?: true

        // The first resume after onCreate returns here, so a reload only happens when the activity
        // comes back to the foreground.
        if (isFirstResume) {
            isFirstResume = false
            return
        }
        val currentProject = settings.projects[settings.selectedProject]
        if (currentProject?.othersReloadIfGetActive == true) {
            // reload
            Log.d("Reload", "Reloading activity")
            webViewRef?.reload()
        }
    }

    /**
     * Counterpart to the registration in onResume. The two calls must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(fcmReceiver) // Unregister your BroadcastReceiver
    }

    /**
     * The result content is ignored. Any return from the settings screen clears
     * settingsActionShown and recreates the activity, so locale, orientation, keep-awake and the
     * whole UI are rebuilt from the saved settings. Registering in a property initializer meets
     * the rule that launchers are registered before the activity is started.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        settingsActionShown = false
        recreate()
    }

    internal lateinit var settingsManager: SettingsManager
    /**
     * In milliseconds: 60 × 60 × 1000 = 3,600,000, which is one hour.
     */
    internal var localCookieRefreshInterval = 60 * 60 * 1000L // 60 minutes

    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    /**
     * Set by openSettings before the settings screen opens and cleared when it returns. While it
     * is true, initializeUiContent keeps its current URL instead of adopting a newly built one.
     */
    private var settingsActionShown = false
    /**
     * Name of the cloud adapter instance found by findInstanceId, such as "cloud.3". It is null
     * before any search and empty when no instance answered. Every sender treats both null and
     * empty as "not found" and writes nothing.
     */
    private var activityCloudInstance: String? = null

    /**
     * Time of the previous two-finger touch-down in milliseconds, or 0 when no first tap is
     * pending. dispatchTouchEvent sets it back to 0 after each detected double tap.
     */
    private var lastTwoFingerTapTs: Long = 0L
    private val TWO_FINGER_DOUBLE_TAP_MAX_DELAY_MS = 300L // max delay between two double-taps (fast tap)

    // Hält aktuelle (laufende) WebView-Referenz für Reload etc.
    internal var webViewRef: WebView? = null
    /**
     * Written in onResume and read in dispatchTouchEvent. When it is false, touches pass straight
     * through without any double-tap tracking.
     */
    @Volatile
    private var twoFingerReloadEnabled: Boolean = true // Standardwert, wird in onResume gesetzt, dynamisch änderbar

    /**
     * Only logs the user's answer. The request itself is launched from the notification dialog in
     * initializeUI.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Log.d("Notification", "Permission granted")
        } else {
            Log.w("Notification", "Permission denied")
        }
    }


    /**
     * Handles the app-internal NOTIFICATION_ACTION broadcast sent when a notification button is
     * used. It first removes the notification, where id -1 means none was given. It then sends the
     * button's identifier through ActionResponseSender in lifecycleScope. A missing identifier
     * ends the coroutine before anything is sent.
     */
    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val identifier =
                intent?.getStringExtra("identifier") // Action name to know which button was clicked
            val notificationId = intent?.getIntExtra("notificationId", -1) ?: -1
            Log.d("FCM", "notificationId ${notificationId}")

            if (notificationId != -1) {
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(notificationId)
                Log.d("FCM", "Notification $notificationId deleted")
            }
            Log.d("FCM", "Notification action received: $identifier")
            lifecycleScope.launch {
                ActionResponseSender(this@MainActivity, identifier ?: return@launch).send()
            }
        }
    }

    private lateinit var biometricPrompt: BiometricPrompt

    /**
     * Applies the project's status-bar and navigation-bar choices to the window. TRANSPARENT gives
     * fully transparent scrims for both themes. Any other value, including null, uses the fixed
     * argb pair below. initializeUI calls this from inside setContent, so it runs again on every
     * recomposition of that block and must stay repeatable.
     */
    private fun updateBarsVisibility(
        statusBar: BarVisibilityType?,
        navigationBar: BarVisibilityType?
    ) {
        // 1. Edge-to-Edge aktivieren mit angepassten Farben
        val statusBarStyle = if (statusBar == BarVisibilityType.TRANSPARENT) {
            SystemBarStyle.auto(
                android.graphics.Color.argb(0, 0, 0, 0),
                android.graphics.Color.argb(0, 0, 0, 0)
            )
        } else {
            SystemBarStyle.auto(
                android.graphics.Color.argb(230, 255, 255, 255),
                android.graphics.Color.argb(128, 27, 27, 27)
            )
        }

        val navBarStyle = if (navigationBar == BarVisibilityType.TRANSPARENT) {
            SystemBarStyle.auto(
                android.graphics.Color.argb(0, 0, 0, 0),
                android.graphics.Color.argb(0, 0, 0, 0)
            )
        } else {
            SystemBarStyle.auto(
                android.graphics.Color.argb(230, 255, 255, 255),
                android.graphics.Color.argb(128, 27, 27, 27)
            )
        }

        // 2. Edge-to-Edge mit Style aktivieren
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, enableEdgeToEdge takes the styles and the
            // WindowInsetsController decides visibility. systemBarsBehavior is shared by both bar
            // types but is set from the navigation-bar choice only. So a hidden status bar with a
            // visible navigation bar gets BEHAVIOR_DEFAULT.
            enableEdgeToEdge(
                statusBarStyle,
                navBarStyle
            )

            // 3. WindowInsetsController für erweiterte Steuerung
            val windowInsetsController = window.insetsController
            windowInsetsController?.let { controller ->

                // NavigationBar Logik
                if (navigationBar == BarVisibilityType.HIDDEN) {
                    controller.systemBarsBehavior =
                        android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    controller.hide(android.view.WindowInsets.Type.navigationBars())
                } else {
                    controller.systemBarsBehavior =
                        android.view.WindowInsetsController.BEHAVIOR_DEFAULT
                    controller.show(android.view.WindowInsets.Type.navigationBars())
                }

                // StatusBar Logik
                if (statusBar == BarVisibilityType.HIDDEN) {
                    controller.hide(android.view.WindowInsets.Type.statusBars())
                } else {
                    controller.show(android.view.WindowInsets.Type.statusBars())
                }
            }
        } else {
            // Für Android-Versionen unter Android 11 (API 30) - Fallback auf veraltete Methode
            if (statusBar == BarVisibilityType.HIDDEN) {
                // Below API 30 only the status-bar choice has an effect, through the deprecated
                // fullscreen flag. The navigation-bar choice and the scrim styles are not applied
                // on this path. Writing 0 clears every flag set earlier.
                window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                        )
            } else {
                window.decorView.systemUiVisibility = 0
            }
        }
    }

    /**
     * Handles a launch into the already running activity, such as a project shortcut. setIntent
     * comes first, so getIntent returns the new intent. applyProjectFromIntent removes the extra
     * from that same object, so the recreated activity does not switch again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        setIntent(intent)
        if (applyProjectFromIntent(intent)) {
            Log.i("Project", "Project switched via shortcut, recreating activity")
            recreate()
        }
    }
    /**
     * Selects the project named in the EXTRA_PROJECT_ID extra and saves all settings. It returns
     * true only when the extra is present, names an existing project and differs from the current
     * selection. For example, with "p1" selected, an extra "p2" that is in projects gives true; an
     * extra "p1" or an unknown "p9" gives false and saves nothing. The calling thread is blocked
     * until the save completes.
     */
    private fun applyProjectFromIntent(intent: Intent?): Boolean {
        val projectId = intent?.getStringExtra("com.selravel.visu.EXTRA_PROJECT_ID") ?: return false

        // The extra is removed before any check, so a rejected or repeated intent cannot trigger a
        // switch on a later call.
        intent.removeExtra("com.selravel.visu.EXTRA_PROJECT_ID")

        return runBlocking {
            val settings = settingsManager.userSettingsFlow.first()

            if (settings.selectedProject == projectId) return@runBlocking false
            if (!settings.projects.containsKey(projectId)) return@runBlocking false

            Log.i("Project", "Switching selectedProject -> $projectId via intent extra")

            val updated = settings.copy(selectedProject = projectId)
            settingsManager.saveAllSettings(updated)
            true
        }
    }


    /**
     * Detects a two-finger double tap anywhere in the window and reloads the WebView. Every event
     * is still passed on to super, including the one that triggers the reload, so the page
     * receives the touches as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Nur aktiv, wenn gewünscht
        if (!twoFingerReloadEnabled) {
            return super.dispatchTouchEvent(ev)
        }

        // ACTION_POINTER_DOWN with a pointer count of 2 is the moment the second finger lands.
        // Single-finger taps and a third finger are not counted.
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN && ev.pointerCount == 2) {
            val now = System.currentTimeMillis()
            // Example: a first two-finger tap at 10,000 ms stores 10,000. A second tap at 10,250
            // ms comes 250 ms later, which is under 300, so the page reloads and the timestamp
            // returns to 0. A second tap at 10,400 ms would be too late and would become the new
            // first tap instead.
            if (lastTwoFingerTapTs != 0L && now - lastTwoFingerTapTs < TWO_FINGER_DOUBLE_TAP_MAX_DELAY_MS) {
                Log.d("Reload", "Two-finger double-tap detected -> reloading webview")
                webViewRef?.reload()
                lastTwoFingerTapTs = 0L
                return super.dispatchTouchEvent(ev)
            }
            lastTwoFingerTapTs = now
        }
        return super.dispatchTouchEvent(ev)
    }


    /**
     * Builds the prompt and its callbacks once; authenticateOnStartup only shows it. This must run
     * before authenticateOnStartup, which uses the lateinit biometricPrompt and promptInfo.
     * Callbacks run on the main executor, so onAuthenticationSucceeded can set Compose content
     * through initializeUI directly.
     */
    private fun setupBiometricPrompt() {
            // Diese Funktion configuriert die Umgebung (Executor, Callbacks)
            biometricPrompt = BiometricPrompt(
                this, // Dein MainActivity Kontext
                ContextCompat.getMainExecutor(this), // WICHTIG: Teil der BiometricPrompt-Umgebung
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(
                        errorCode: Int,
                        errString: CharSequence
                    ) {
                        super.onAuthenticationError(errorCode, errString)
                        // Only a timeout or an unreadable sensor shows the prompt again. Cancel, the
                        // negative button, a lockout or missing hardware leave the UI uninitialized.
                        if (errorCode == BiometricPrompt.ERROR_TIMEOUT || errorCode == BiometricPrompt.ERROR_UNABLE_TO_PROCESS) {
                            Log.w("Biometric", "Authentication error: $errString")
                            // Nutzer erneut auffordern (optional)
                            authenticateOnStartup()
                        }
                    }

                    // When startup protection is on, a success is the only path that shows the UI.
                    // Settings are read again here rather than reused from onCreate.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        Log.i("Biometric", "Successfully authenticated for startup")
                        val settings = runBlocking { settingsManager.userSettingsFlow.first() }
                        initializeUI(settings, settingsManager)
                    }

                    // A rejected fingerprint or face is not final: the prompt stays open for
                    // another try, so this callback only logs.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        Log.w("Biometric", "Authentication failed, try again")
                    }
                })

        // Hier wird die PromptInfo definiert (die UI-Konfiguration)
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_login_title))
            .setSubtitle(getString(R.string.biometric_login_subtitle))
            .setNegativeButtonText(getString(android.R.string.cancel)) // Abbrechen-Button
            .build()
    }

    /**
     * Requires setupBiometricPrompt to have run. onCreate sets it up only when hasBiometrics is
     * true, and only then takes this path.
     */
    private fun authenticateOnStartup() {
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * True when the selected project exists and has a non-empty local URL; null and "" both count
     * as empty. A missing selected project gives false.
     */
    internal fun isLocalPossible(settings: UserSettings): Boolean {
        val project = settings.projects[settings.selectedProject] ?: return false
        return !project.localUrl.isNullOrEmpty()
    }

    /**
     * Delegates to the project's isCloudConfigured, and gives false when the selected project is
     * missing. initializeUI uses it to decide whether Wi-Fi and network monitoring run at all.
     */
    internal fun isCloudPossible(settings: UserSettings): Boolean {
        val project = settings.projects[settings.selectedProject] ?: return false
        return project.isCloudConfigured
    }

    /**
     * Startup retry limits: 3 attempts, 2,000 ms (2 s) apart.
     */
    companion object {
        internal const val MAX_STARTUP_ATTEMPTS = 3
        internal const val STARTUP_RETRY_DELAY_MS = 2000L
    }

    /**
     * Whether the current connection uses the local server. Readers test for == true, so null and
     * false both select the cloud URL and cloud credentials.
     */
    var activityIsLocalCommunication: Boolean? = null

    // ── selraVel state helpers ─────────────────────────────────────────────────

    /**
     * Finds the selraVel instance ID of the active cloud adapter, iterating over
     * 0..9 and probing the 'alive' state for each instance.
     */
    suspend fun findInstanceId() {
        withContext(Dispatchers.IO) {
            try {
                val settings = settingsManager.userSettingsFlow.first()
                val project = settings.projects[settings.selectedProject]
                val cloudUsername = project?.cloudUsername ?: ""
                val cloudPassword = project?.cloudPassword ?: ""
                // Cleared before probing, so a failed search leaves "" and the senders stay silent
                // until a later search succeeds.
                activityCloudInstance = ""

                if (project == null) return@withContext

                // Instances are probed in order from 0 to 9, and the first live one wins. If none
                // is alive after ten requests, the field stays empty. A failed request for one
                // instance is logged, and the loop moves on to the next.
                for (instance in 0 until 10) {
                    val id = "system.adapter.cloud.$instance.alive"
                    val value = try {
                        // Each probe makes the same local/cloud choice as the senders: the local
                        // URL and credentials only when activityIsLocalCommunication is true.
                        if (activityIsLocalCommunication == true) {
                            readState(
                                baseUrl  = fixLocalUrl(project.localUrl),
                                user     = project.localUsername,
                                pass     = project.localPassword,
                                id       = id
                            )
                        } else {
                            readState(
                                baseUrl  = effectiveCloudUrl(project),
                                user     = cloudUsername,
                                pass     = cloudPassword,
                                id       = id
                            )
                        }
                    } catch (e: Exception) {
                        Log.w("sendInstanceId", "readState failed for $id: ${e.message}")
                        null
                    }

                    // The raw value may arrive quoted or padded. For example, a value of space,
                    // quoted true, space is trimmed and unquoted to true. Both "true" in any
                    // letter case and "1" count as alive.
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
            // Without a known cloud instance the location is discarded, not queued.
            val instance = activityCloudInstance?.takeIf { it.isNotEmpty() } ?: return@withContext
            try {
                val settings = settingsManager.userSettingsFlow.first()
                val project  = settings.projects[settings.selectedProject] ?: return@withContext

                val coordsJson = JSONObject().apply {
                    put("latitude",         data.latitude)
                    put("longitude",        data.longitude)
                    put("altitude",         data.altitude         ?: JSONObject.NULL)
                    put("accuracy",         data.accuracy?.toDouble()         ?: JSONObject.NULL)
                    put("altitudeAccuracy", data.altitudeAccuracy?.toDouble() ?: JSONObject.NULL)
                    put("heading",          data.heading?.toDouble()          ?: JSONObject.NULL)
                    put("speed",            data.speed?.toDouble()            ?: JSONObject.NULL)
                }
                val locationJson = JSONObject().apply {
                    put("coords",    coordsJson)
                    put("timestamp", data.timestamp)
                    put("mocked",    data.mocked)
                }.toString()

                // Both branches send the same payload; only the URL and credentials differ. Both
                // write the state "currentLocation" under this device's name and the found
                // instance.
                if (activityIsLocalCommunication == true) {
                    writeState(
                        baseUrl  = fixLocalUrl(project.localUrl),
                        user     = project.localUsername,
                        pass     = project.localPassword,
                        cloudInstance = instance,
                        deviceName = settings.deviceName,
                        name     = "currentLocation",
                        value    = locationJson
                    )
                } else {
                    writeState(
                        baseUrl  = effectiveCloudUrl(project),
                        user     = project.cloudUsername,
                        pass     = project.cloudPassword,
                        cloudInstance = instance,
                        deviceName = settings.deviceName,
                        name     = "currentLocation",
                        value    = locationJson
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
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED broadcast without
        // registering anything, so there is nothing to unregister.
        val intent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        ) ?: return null

        val level  = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale  = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

        // -1 when level or scale is invalid.
        val percent = if (level < 0 || scale <= 0) -1 else (level * 100 / scale)

        // Example: level 45 with scale 50 gives 45 × 100 / 50 = 90. Integer division truncates, so
        // level 1 of scale 3 gives 33. A missing level (-1) or a scale of 0 gives -1.
        // androidStatusToBatteryState converts the raw status.
        return BatteryInfo(levelPercent = percent, batteryState = androidStatusToBatteryState(status))
    }


    // ── Battery reporting ─────────────────────────────────────────────────────

    internal suspend fun sendBattery(levelPercent: Int, batteryState: Int) {
        withContext(Dispatchers.IO) {
            val instance = activityCloudInstance?.takeIf { it.isNotEmpty() } ?: return@withContext
            try {
                val settings = settingsManager.userSettingsFlow.first()
                val project  = settings.projects[settings.selectedProject] ?: return@withContext
                val deviceName = settings.deviceName

                // The two states are written in turn inside one try block, level first and then
                // state. If the level write throws, the state write is skipped and the error is
                // only logged.
                if (activityIsLocalCommunication == true) {
                    val url = fixLocalUrl(project.localUrl)
                    writeState(url, project.localUsername, project.localPassword,
                        instance, deviceName, "batteryLevel", levelPercent.toString())
                    writeState(url, project.localUsername, project.localPassword,
                        instance, deviceName, "batteryState",  batteryState.toString())
                } else {
                    val url = effectiveCloudUrl(project)
                    writeState(url, project.cloudUsername, project.cloudPassword, instance, deviceName, "batteryLevel", levelPercent.toString())
                    writeState(url, project.cloudUsername, project.cloudPassword, instance, deviceName, "batteryState",  batteryState.toString())
                }
            } catch (e: Exception) {
                Log.e("sendBattery", "Error sending battery state: ${e.message}")
            }
        }
    }

    // ── Brightness reporting ─────────────────────────────────────────────────

    internal suspend fun sendBrightness(brightness: Float) {
        withContext(Dispatchers.IO) {
            val instance = activityCloudInstance?.takeIf { it.isNotEmpty() } ?: return@withContext
            try {
                val settings = settingsManager.userSettingsFlow.first()
                val project  = settings.projects[settings.selectedProject] ?: return@withContext
                // brightness is sent as a whole-percent string, and toInt truncates. For example,
                // 0.456 becomes 45.6 and then "45".
                val percent  = (brightness * 100).toInt().toString()
                val deviceName = settings.deviceName

                if (activityIsLocalCommunication == true) {
                    val url = fixLocalUrl(project.localUrl)
                    writeState(url, project.localUsername, project.localPassword,
                        instance, deviceName, "brightness", percent)
                } else {
                    val url = effectiveCloudUrl(project)
                    writeState(url, project.cloudUsername, project.cloudPassword, instance, deviceName, "brightness", percent)
                }
            } catch (e: Exception) {
                Log.e("sendBrightness", "Error sending brightness: ${e.message}")
            }
        }
    }


    /**
     * Runs before onCreate, while settingsManager is not yet set, so it builds its own
     * SettingsManager from the base context. The chosen locale becomes the process default and is
     * set on the configuration of the context this activity is attached to. getString in this
     * activity therefore resolves in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        val settingsManager = SettingsManager(newBase)
        val tag = runBlocking {
            getLanguage(settingsManager.userSettingsFlow.first())
        }
        val locale = Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val configuration = newBase.resources.configuration
        configuration.setLocale(locale)
        val updatedContext = newBase.createConfigurationContext(configuration)
        super.attachBaseContext(updatedContext)
    }

    private fun getLanguage(settings: UserSettings): String {
        // Use the stored locale if set
        settings.locale?.let { return it.toStorageString() }

        // Default: map device language to supported languages
        val deviceLanguage = Locale.getDefault().language
        // Without a stored locale, German and Russian device languages are kept. Every other
        // language, such as "fr", falls back to "en".
        return when (deviceLanguage) {
            "de" -> "de"
            "ru" -> "ru"
            else -> "en"
        }
    }


    /**
     * Clears the page URLs kept on this instance and sets settingsActionShown, which holds off URL
     * changes while the settings screen is shown. The settingsLauncher result then recreates the
     * activity.
     */
    fun openSettings() {
        currentUrl = ""
        realCurrentUrl = ""
        settingsActionShown = true
        val intent = Intent(this, SettingsActivity::class.java)
        settingsLauncher.launch(intent)
    }

    /** Builds the path of the selected app; the optional VIS project name is appended as query. */
    private fun getAppUrl(
        appType: AppType,
        visProjectName: String?,
        appPostfix: String,
        darkMode: Boolean = false
    ): String {
        // Builds only the path; callers prepend the local or cloud base URL. Example: VIS with
        // project name "main" and postfix "#home" gives "/vis/index.html?main#home". With an empty
        // name, the query part is left out. The postfix is appended verbatim.
        val projectQuery = if (!visProjectName.isNullOrEmpty()) "?$visProjectName" else ""
        // DEVICES takes its theme from darkMode, so its postfix follows "?theme=dark" or
        // "?theme=light". The else branch covers VIS_2 and every other app type, using the vis-2
        // path with the same query rule as VIS.
        return when (appType) {
            AppType.LOVELACE -> "/lovelace/index.html$appPostfix"
            AppType.JARVIS -> "/jarvis/$appPostfix"
            AppType.DEVICES -> "/devices/index.html?theme=${if (darkMode) "dark" else "light"}$appPostfix"
            AppType.VIS -> "/vis/index.html$projectQuery$appPostfix"
            AppType.HABPANEL -> "/habpanel/index.html$appPostfix"
            AppType.IQONTROL -> "/iqontrol/index.html$appPostfix"
            AppType.MATERIAL -> "/material/index.html$appPostfix"
            else -> "/vis-2/index.html$projectQuery$appPostfix"
        }
    }

    // Method to send alive signal using writeState
    suspend fun sendAlive(): Unit = withContext(Dispatchers.IO) {
        // Marks this device as alive by writing "true" to the "alive" state under the found cloud
        // instance. Nothing is sent before findInstanceId has found an instance.
        val cloudInstance = activityCloudInstance
        if (cloudInstance.isNullOrEmpty()) return@withContext

        try {
            val settings = settingsManager.userSettingsFlow.first()
            val project = settings.projects[settings.selectedProject] ?: return@withContext

            val isLocal = activityIsLocalCommunication == true

            if (isLocal) {
                writeState(
                    fixLocalUrl(project.localUrl),
                    project.localUsername,
                    project.localPassword,
                    cloudInstance,
                    settings.deviceName,
                    "alive",
                    "true"
                )
            } else {
                val url = effectiveCloudUrl(project)
                val username = project.cloudUsername
                val password = project.cloudPassword
                writeState(
                    url,
                    username,
                    password,
                    cloudInstance,
                    settings.deviceName,
                    "alive",
                    "true"
                )
            }
        } catch (e: Exception) {
            Log.e("sendAlive", "Error sending alive: ${e.message}")
        }
    }

    /**
     * Runs the startup checks on the IO dispatcher and passes isLocalWlan through unchanged.
     * startReconnect passes its VPN choice in that parameter.
     */
    suspend fun performStartupChecks(isLocalWlan: Boolean, settings: UserSettings): StartupResult =
        withContext(Dispatchers.IO) {
            runStartupChecks(isLocalWlan, this@MainActivity, settings)
        }

    /**
     * Configuration change handler that reads the current settings before reloading.
     *
     * On an orientation change the activity is only recreated if the selected project
     * has othersReloadOrientation enabled; otherwise the change is ignored.
     * Settings are loaded synchronously via runBlocking.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This callback only runs for configuration changes the activity handles itself, and only
        // an orientation change counts here. currentOrientation, first set in onCreate, is updated
        // before the reload check, so a repeated event with the same orientation does not recreate
        // again.
        val orientationChanged = newConfig.orientation != currentOrientation
        if (orientationChanged) {
            currentOrientation = newConfig.orientation
            val settings = runBlocking { settingsManager.userSettingsFlow.first() }
            val needToReload = settings.projects[settings.selectedProject]?.othersReloadOrientation ?: false
            if (needToReload) recreate()
        }
    }

    /**
     * Subscribes to the messaging topic named after the cloud user. It only does so for a selected
     * project with cloudType PRO and non-empty cloud credentials; each failed precondition is
     * logged and ends the call. The credentials are checked in lifecycleScope before subscribing.
     */
    private fun subscribeFcmTopic(settings: UserSettings) {
        val project = settings.projects[settings.selectedProject]

        if (project == null) {
            Log.w("FCM", "subscribeFcmTopic: no selected project (${settings.selectedProject})")
            return
        }
        if (project.cloudType != CloudType.PRO) {
            Log.w("FCM", "subscribeFcmTopic: cloudType is ${project.cloudType}, must be PRO")
            return
        }
        val cloudUsername = project.cloudUsername
        val cloudPassword = project.cloudPassword
        if (cloudUsername.isEmpty() || cloudPassword.isEmpty()) {
            Log.w("FCM", "subscribeFcmTopic: empty credentials (user='${cloudUsername}' pw.len=${cloudPassword.length})")
            return
        }

        Log.d("FCM", "subscribeFcmTopic: requesting subscribe for user='$cloudUsername'")

        lifecycleScope.launch {
            val cached =
                settingsManager.getCachedCredentialCheck(cloudUsername, cloudPassword)
            // 15 minutes is 900,000 ms. Only a fresh positive result skips the network check. A
            // valid result cached at time T is reused at T+10 min but checked again at T+20 min,
            // and a cached invalid result is always checked again. The new result, valid or not,
            // replaces the cache entry.
            val cacheExpiryMs = 15 * 60 * 1000L
            val valid: Boolean
            // Use a cached positive check while it is fresh, otherwise check again and cache the result
            if (cached != null && cached.isValid && System.currentTimeMillis() - cached.timestamp < cacheExpiryMs) {
                valid = true
            } else {
                valid = checkCloudCredentials(cloudUsername, cloudPassword)
                settingsManager.cacheCredentialCheck(cloudUsername, cloudPassword, valid)
            }
            if (valid) {
                // Every character outside the allowed set becomes "_". For example, "my user+1"
                // becomes "my_user_1".
                val safeTopic = cloudUsername.replace(Regex("[^a-zA-Z0-9-_.~%]"), "_")
                FirebaseMessaging.getInstance().subscribeToTopic(safeTopic)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Log.d("FCM", "Subscribed to topic: $safeTopic")
                        } else {
                            Log.e("FCM", "Topic subscription failed", task.exception)
                        }
                    }
            } else {
                Log.w("FCM", "Invalid cloud credentials, skipping topic subscription")
            }
        }
    }


    /**
     * Created in onCreate with this activity. It is lateinit, so it cannot be used before onCreate
     * has run.
     */
    internal lateinit var sendData: SendData

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before any content is set, or the window rejects the feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        // Sets the baseline that onConfigurationChanged compares with.
        currentOrientation = resources.configuration.orientation
        settingsManager = SettingsManager(this)

        sendData = SendData(this)

        // Projekt aus dem Intent sofort anwenden
        applyProjectFromIntent(intent)
        createNotificationChannel()

        // The token is only fetched to be logged; nothing here stores or sends it.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e("FCM", "Token-Fetch fehlgeschlagen", task.exception)
                return@addOnCompleteListener
            }
            val token = task.result
            Log.d("FCM", "Current FCM token: $token")

        }

        // FCM-Topics bei jedem Start an Projektwahl anpassen.
        lifecycleScope.launch {
            // On every start, the topic subscription and DeviceReportWorker follow the selected
            // project. The worker is synced with true only when battery or location reporting is
            // on. It gets false otherwise, including when no project is selected.
            val settings = settingsManager.userSettingsFlow.first()
            subscribeFcmTopic(settings)
            val project = settings.projects[settings.selectedProject]
            val active =
                project != null && (project.othersBatteryActive || project.othersLocationActive)
            DeviceReportWorker.sync(this@MainActivity, active)
        }

        // Broadcast Receiver registrieren
        val filter = IntentFilter("com.selravel.visu.NOTIFICATION_ACTION")
        // actionReceiver stays registered for the activity's whole life, unlike fcmReceiver, and
        // is unregistered in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(actionReceiver, filter)
        }

        // hasBiometrics is read after checkBiometricsAvailable has run. The prompt objects exist
        // only when hasBiometrics is true.
        checkBiometricsAvailable(this@MainActivity)
        if (hasBiometrics) {
            setupBiometricPrompt()
        }

        // This read comes after applyProjectFromIntent above, so a project switched by the launch
        // intent is already selected here.
        val settings = runBlocking { settingsManager.userSettingsFlow.first() }
        syncProjectShortcuts(this, settings)
        Locale.setDefault(Locale.forLanguageTag(getLanguage(settings)))
        val project = settings.projects[settings.selectedProject]
        // A null or unknown orientation leaves the choice to the system.
        setScreenOrientation(project?.othersOrientation)
        // Keep-awake is set or cleared on each creation, so a changed option takes effect on the
        // next recreate.
        if (project?.othersKeepAwake == true) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // With startup protection on (and biometrics to check it), initializeUI is not called here, so no content is set on
        // this path.
        if (settings.protectStartup && hasBiometrics) {
            authenticateOnStartup()
        } else {
            initializeUI(settings, settingsManager)
        }
    }


    /**
     * Sets the Compose content once startup is allowed. The content first waits for settings and
     * then runs a reconnect loop: the Wi-Fi, network and VPN monitors each call the local
     * scheduleReconnect, which cancels any attempt in progress and runs connect again. connected
     * and connectionError feed VisuScreen and gate every device report. brightness and
     * lastInteractionTimestamp drive the idle dimmer.
     */
    private fun initializeUI(initialSettings: UserSettings, settingsManager: SettingsManager) {
        setContent {
            var settings by remember { mutableStateOf<UserSettings?>(null) }
            // Starts as true when notifications are disabled for the app, so the dialog appears on
            // first composition.
            var notificationAlertShown by remember { mutableStateOf(!NotificationManagerCompat.from(this).areNotificationsEnabled()) }
            // -1 means the dimmer has not set a value. Any value from 0 to 1 is written to the
            // system brightness by the effect keyed on this state.
            var brightness by remember { mutableStateOf(-1f) }
            // Timer-States
            var lastInteractionTimestamp by remember { mutableLongStateOf(System.currentTimeMillis()) }
            var isTimerRunning by remember { mutableStateOf(false) }

            // Uses the settings passed in rather than the loaded state, so the bars are set even
            // while the spinner below is shown.
            updateBarsVisibility(
                initialSettings.projects[initialSettings.selectedProject]?.othersStatusBarActive,
                initialSettings.projects[initialSettings.selectedProject]?.othersNavBarActive
            )

            // Nur beim ersten Composable einmal laden
            LaunchedEffect(Unit) {
                settings = settingsManager.userSettingsFlow.first()
            }
            // Until the LaunchedEffect above has loaded settings, only a centred spinner is
            // composed and the rest of this block is skipped. The state change then recomposes the
            // block.
            val currentSettings = settings ?: run {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
                return@setContent
            }
            // These lines require the selected project to be present in the map. Example:
            // othersDimToLevel 20 gives a dim level of 0.2.
            val dimAfterSec = currentSettings.projects[currentSettings.selectedProject]!!.othersDimAfterSec
            val dimToLevel = currentSettings.projects[currentSettings.selectedProject]!!.othersDimToLevel.toFloat() / 100
            val startPageAfterSec = currentSettings.projects[currentSettings.selectedProject]!!.othersStartPageAfterSec

            var connected by remember { mutableStateOf(false) }
            var connectionError by remember { mutableStateOf<String?>(null) }
            var localWifiConnected by remember { mutableStateOf<Boolean?>(null) }
            var vpnAllowed by remember { mutableStateOf<Boolean?>(null) }
            var networkAvailable by remember { mutableStateOf<Boolean?>(null) }
            var wifiConnected by remember { mutableStateOf<Boolean?>(null) }
            val context = LocalContext.current
            var reconnectJob by remember { mutableStateOf<Job?>(null) }
            val scope = rememberCoroutineScope()
            var vpnConnected by remember { mutableStateOf(false) }
            var vpnConfirmState by remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }

            // Both flags count only when they are explicitly true, so a missing project turns off
            // VPN detection and auto-confirm.
            val vpnDetection = currentSettings.projects[currentSettings.selectedProject]?.othersVpnDetection == true
            val vpnAutoConfirm = currentSettings.projects[currentSettings.selectedProject]?.othersVpnAutoConfirm == true

            // Laufenden Verbindungsversuch abbrechen und einen neuen starten
            fun scheduleReconnect(networkChanged: Boolean) {
                // Cancelling first means only the latest trigger's attempt can set connected and
                // connectionError. An older attempt still waiting in connect or on the dialog is
                // abandoned.
                reconnectJob?.cancel()
                reconnectJob = scope.launch {
                    // Nothing is attempted until the network is known to be available. Null,
                    // meaning not reported yet, counts as unavailable, just as false does.
                    if (networkAvailable != true) return@launch
                    if (vpnDetection && vpnConnected && !vpnAutoConfirm) {
                        // Benutzer bestätigt die VPN-Nutzung über den Dialog
                        val confirmation = CompletableDeferred<Boolean>()
                        vpnConfirmState = confirmation
                        // Suspends until a dialog button completes the deferred. Example: with a
                        // VPN up, detection on and auto-confirm off, Yes sets vpnAllowed to true
                        // and the attempt continues, while No ends it.
                        vpnAllowed = confirmation.await()
                    } else {
                        vpnAllowed = true
                    }
                    if (vpnAllowed != true) return@launch
                    // connect returns null on success, so connected becomes true only for a null
                    // result; an empty-string error still counts as a failure. A null
                    // localWifiConnected or wifiConnected is passed as false.
                    connectionError = connect(currentSettings, context, localWifiConnected == true, wifiConnected == true, networkChanged)
                    connected = connectionError == null
                }
            }

            // The first attempt, with networkChanged false. If networkAvailable is still null when
            // it runs, it returns at once, and the next network report starts a new attempt.
            LaunchedEffect(Unit) {
                scheduleReconnect(false)
            }

            if (isCloudPossible(currentSettings)) {
                // WifiMonitor receives the project's cloudWlanSsids and reports whether the
                // current network is local, together with its SSID.
                WifiMonitor(currentSettings.projects[currentSettings.selectedProject]!!.cloudWlanSsids) { isLocalWifi, ssid ->
                    if (!ssid.isNullOrEmpty() != wifiConnected) {
                        wifiConnected = !ssid.isNullOrEmpty()
                    }
                    // A null or empty SSID counts as no Wi-Fi. A change in wifiConnected alone
                    // does not reconnect. Only a change in the local-Wi-Fi result resets connected
                    // and connectionError and starts a new attempt.
                    if (localWifiConnected != isLocalWifi) {
                        localWifiConnected = isLocalWifi
                        connected = false
                        connectionError = null
                        scheduleReconnect(false)
                    }
                }
                // A change in network availability starts an attempt with networkChanged true,
                // which makes connect wait for the network to settle first. Repeated reports of
                // the same value are ignored.
                AnyConnectionMonitor { available ->
                    if (networkAvailable != available) {
                        networkAvailable = available
                        scheduleReconnect(true)
                    }
                }
            } else {
                // Without cloud there is no network monitor, so the network is assumed to be
                // available. This write during composition is what lets the first attempt proceed.
                networkAvailable = true
            }

            if (vpnDetection) {
                // A change in the VPN state restarts the attempt, so a VPN that comes up while
                // connecting can bring up the confirmation dialog.
                VpnMonitor { vpn ->
                    if (vpnConnected != vpn) {
                        vpnConnected = vpn
                        scheduleReconnect(false)
                    }
                }
            }

            // Dialog zur Bestätigung der VPN-Nutzung
            if (vpnConfirmState != null) {
                // The empty onDismissRequest keeps the dialog open on back presses and outside
                // taps; only the two buttons resolve it. Each button clears vpnConfirmState before
                // completing the deferred, so the dialog leaves composition and a second tap finds
                // null and does nothing.
                AlertDialog(
                    onDismissRequest = { },
                    confirmButton = {
                        TextButton(onClick = {
                            val confirmation = vpnConfirmState
                            vpnConfirmState = null
                            confirmation?.complete(true)
                        }) { Text(stringResource(R.string.alert_activate_vpn_yes)) }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            val confirmation = vpnConfirmState
                            vpnConfirmState = null
                            confirmation?.complete(false)
                        }) { Text(stringResource(R.string.alert_activate_vpn_no)) }
                    },
                    title = { Text(stringResource(R.string.alert_activate_vpn)) },
                    text = { Text(stringResource(R.string.alert_activate_vpn_desc)) }
                )
            }

            // Dialog, wenn Benachrichtigungen deaktiviert sind
            if (notificationAlertShown) {
                // Each button and dismissal closes the dialog for this composition only. It
                // appears again after a recreate if notifications are still disabled.
                AlertDialog(
                    onDismissRequest = { notificationAlertShown = false },
                    confirmButton = {
                        TextButton(onClick = {
                            notificationAlertShown = false
                            notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
                        }) {
                            Text(text = stringResource(R.string.alert_activate_notifications_yes))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            notificationAlertShown = false
                        }) {
                            Text(text = stringResource(R.string.alert_activate_notifications_no))
                        }
                    },
                    title = { Text(getString(R.string.alert_activate_notifications)) },
                    text = { Text(getString(R.string.alert_activate_notifications_desc)) }
                )
            }

            // Location, brightness and battery reports are sent only while connected; readings
            // that arrive earlier are dropped.
            if (currentSettings.projects[currentSettings.selectedProject]?.othersLocationActive == true) {
                LocationMonitor { location ->
                    if (connected) scope.launch { sendLocation(location) }
                }
            }
            if (currentSettings.projects[currentSettings.selectedProject]?.othersSyncBrightness == true) {
                BrightnessMonitor { bright ->
                    if (connected) scope.launch { sendBrightness(bright) }
                }
            }
            if (currentSettings.projects[currentSettings.selectedProject]?.othersBatteryActive == true) {
                BatteryMonitor { info ->
                    if (connected) scope.launch { sendBatteryStatus(info) }
                }
            }

            // Runs whenever either key changes but only sends while connected. vpnAllowed may be
            // null, and it is then sent as the text "null".
            LaunchedEffect(vpnAllowed, connected) {
                if (connected) sendVpnState(currentSettings, vpnAllowed)
            }

            LaunchedEffect(connected) {
                // Each time connected becomes true, status reports start with a fresh state
                // holding true. When connected turns false, the effect's coroutine is cancelled.
                if (connected) runStatusReports(currentSettings, mutableStateOf(true))
            }

            // Writes the dimmer's target to the system brightness, which uses a 0–255 scale. The
            // current value is divided by 255 for the comparison, and the target is multiplied by
            // 255 for the write; for example, 0.2 becomes 51. -1 skips the write. Writing
            // Settings.System requires the app to be allowed to modify system settings.
            LaunchedEffect(brightness) {
                if (brightness < 0) {
                    return@LaunchedEffect
                }
                val systemBrightness = Settings.System.getInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS
                ) / 255f

                if (systemBrightness != brightness) {
                    val resolver = context.contentResolver

                    Settings.System.putInt(
                        resolver,
                        Settings.System.SCREEN_BRIGHTNESS,
                        (brightness * 255).toInt()
                    )
                }
            }

            // Start-seite nach zeit
            LaunchedEffect(dimAfterSec, startPageAfterSec) {
                // Sobald sich ein Timer-Wert ändert: Timer neu starten
                isTimerRunning = false
                // Each key change restarts the timer from now. The previous loop ends with the
                // effect's old coroutine.
                lastInteractionTimestamp = System.currentTimeMillis()

                val dimEnabled = dimAfterSec > 0
                val startEnabled = startPageAfterSec > 0
                // With both delays at 0 or below, no loop runs and the screen is never dimmed.
                if (!dimEnabled && !startEnabled) return@LaunchedEffect

                isTimerRunning = true
                // Polls once per second. The loop runs while either delay is enabled, but inside
                // it only the dim threshold is acted on. Example: with dimAfterSec 30 and level
                // 0.2, brightness becomes 0.2 thirty seconds after the last touch, and the effect
                // above writes it.
                while (isTimerRunning) {
                    delay(1000) // jede Sekunde prüfen
                    val elapsedSec = (System.currentTimeMillis() - lastInteractionTimestamp) / 1000

                    if (dimEnabled && elapsedSec >= dimAfterSec) {
                        if (brightness != dimToLevel) brightness = dimToLevel
                    }
                }
            }

            val activeDark: Boolean = currentSettings.darkMode ?: isSystemInDarkTheme()
            // Remembered once, so the pointer handler keeps its first setup while still reading
            // and writing the current delegated states. PointerEventPass.Initial sees each press
            // before the children do, and since nothing is consumed, the page still receives it.
            val inactivityAndGestureModifier = remember {
                Modifier
                    // Reagiert nur auf echte Pointer-Down-Events, ohne Swipe/Drag-Recognizer
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            val down = awaitPointerEvent(PointerEventPass.Initial)
                            if (down.changes.any { it.pressed }) {
                                lastInteractionTimestamp = System.currentTimeMillis()

                                // A touch only restores brightness when the dimmer has set a
                                // value. It then sets 0.7 and writes 178 (0.7 × 255 = 178.5,
                                // truncated). The keyed effect then writes 178 again, because 178
                                // / 255 is not exactly 0.7.
                                if (brightness != -1f && brightness != 0.7f) {
                                    brightness = 0.7f
                                    Settings.System.putInt(
                                        context.contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS,
                                        (0.7f * 255).toInt()
                                    )
                                }
                            }
                            // Kein Warten auf Up-Events und keine Drag-Erkennung, damit alles andere klickbar bleibt
                        }
                    }
            }

            // The theme receives the nullable darkMode, while VisuScreen receives activeDark,
            // which resolves null to the system setting.
            SelraVelVisuTheme(darkTheme = currentSettings.darkMode) {
                VisuScreen(
                    currentSettings,
                    activeDark,
                    inactivityAndGestureModifier.fillMaxSize(),
                    context,
                    connected,
                    vpnAllowed,
                    connectionError
                )
            }
        }
    }

    /**
     * The start-up check of initializeUI's reconnect (reconnectIfNeeded, up to three tries; after a
     * network change it first waits for the network to settle). Null once the page may load, else
     * the error to show.
     */
    private suspend fun connect(settings: UserSettings, context: Context, isLocalWifi: Boolean, isWlanConnected: Boolean, networkChanged: Boolean): String? = coroutineScope {
        // Fresh state holders are built for each call, so nothing in them outlives the attempt;
        // the caller only sees the outcome.
        val checkJob = mutableStateOf<Job?>(null)
        val isReady = mutableStateOf(false)
        val errorMessage = mutableStateOf<String?>(null)
        // The VPN question is settled before connect is called, so it is not asked again here.
        if (networkChanged) scheduleReconnect(this, checkJob, mutableStateOf<Boolean?>(true), mutableStateOf<Boolean?>(isWlanConnected), this@MainActivity, settings, context, false, false, mutableStateOf(false), mutableStateOf<Boolean?>(isLocalWifi), mutableStateOf<CompletableDeferred<Boolean>?>(null), mutableStateOf(activityIsLocalCommunication), isReady, errorMessage, withDelay = true)
        else reconnectIfNeeded(settings, mutableStateOf<Boolean?>(isLocalWifi), this, checkJob, mutableStateOf<Boolean?>(true), mutableStateOf<Boolean?>(isWlanConnected), context, false, false, mutableStateOf(false), mutableStateOf<CompletableDeferred<Boolean>?>(null), mutableStateOf(activityIsLocalCommunication), isReady, errorMessage)
        // Waits for the check job to finish. If no job was set, nothing is awaited and the result
        // is read from the states as they are.
        checkJob.value?.join()
        // Ready gives null. Otherwise it gives the error text, or "" when none was set, so a
        // failure is never returned as null.
        if (isReady.value) null else errorMessage.value ?: ""
    }

    // Reports the VPN decision (null: not asked) through writeState, like the other states.
    private suspend fun sendVpnState(settings: UserSettings, vpnAllowed: Boolean?) {
        // Nothing is sent before a cloud instance has been found, or without a selected project.
        // This sender uses the caller's dispatcher rather than switching to IO.
        val cloudInstance = activityCloudInstance?.takeIf { it.isNotEmpty() } ?: return
        val project = settings.projects[settings.selectedProject] ?: return
        if (activityIsLocalCommunication == true) {
            writeState(fixLocalUrl(project.localUrl), project.localUsername, project.localPassword, cloudInstance, settings.deviceName, "vpnAllowed", vpnAllowed.toString())
        } else {
            writeState(effectiveCloudUrl(project), project.cloudUsername, project.cloudPassword, cloudInstance, settings.deviceName, "vpnAllowed", vpnAllowed.toString())
        }
    }

    /**
     * Thin accessors around Compose state holders. Each one reads or writes value (longValue for
     * the interaction time) and does nothing else.
     */
    private fun getSettingsState(settings: MutableState<UserSettings>) = settings.value
    private fun getHasVpnState(hasVpn: MutableState<Boolean>) = hasVpn.value
    private fun setHasVpnState(hasVpn: MutableState<Boolean>, value: Boolean) { hasVpn.value = value }
    internal fun getBrightnessState(screenBrightness: MutableState<Float>) = screenBrightness.value
    internal fun setBrightnessState(screenBrightness: MutableState<Float>, value: Float) { screenBrightness.value = value }
    internal fun getInteractionState(lastInteraction: MutableLongState) = lastInteraction.longValue
    internal fun recordInteraction(lastInteraction: MutableLongState, value: Long) { lastInteraction.longValue = value }
    internal fun getDimmedState(isUiDimmed: MutableState<Boolean>) = isUiDimmed.value
    internal fun setDimmedState(isUiDimmed: MutableState<Boolean>, value: Boolean) { isUiDimmed.value = value }

    // Marks user activity and leaves the dimmed mode if it was active.
    internal fun resetInactivity(lastInteractionTime: MutableLongState, isDimmed: MutableState<Boolean>, screenBrightness: MutableState<Float>) {
        // Example: while dimmed at 0.2, a page load or touch sets isDimmed to false and the
        // brightness state to -1. While not dimmed, only the timestamp changes.
        recordInteraction(lastInteractionTime, System.currentTimeMillis())
        // The brightness is rewritten only when leaving dimmed mode, so interactions while undimmed
        // keep the current brightness.
        if (getDimmedState(isDimmed)) {
            setDimmedState(isDimmed, false)
            setBrightnessState(screenBrightness, -1f)
        }
    }

    internal fun getReadyState(isReady: MutableState<Boolean>) = isReady.value
    internal fun setReadyState(isReady: MutableState<Boolean>, value: Boolean) { isReady.value = value }
    private fun getUrlState(url: MutableState<String>) = url.value
    internal fun getConnectedState(isConnected: MutableState<Boolean?>) = isConnected.value
    internal fun getLoadingState(isLoading: MutableState<Boolean?>) = isLoading.value
    internal fun getReconnectingState(reconnecting: MutableState<Boolean?>) = reconnecting.value
    internal fun getSuspendedState(isSuspended: MutableState<Boolean?>) = isSuspended.value
    private fun getJobState(reconnectJob: MutableState<Job?>) = reconnectJob.value
    private fun setJobState(reconnectJob: MutableState<Job?>, value: Job?) { reconnectJob.value = value }
    private fun getVpnActiveState(isVpnActive: MutableState<Boolean>) = isVpnActive.value
    private fun setVpnActiveState(isVpnActive: MutableState<Boolean>, value: Boolean) { isVpnActive.value = value }
    private fun getDeferredState(vpnDialogDeferred: MutableState<CompletableDeferred<Boolean>?>) = vpnDialogDeferred.value
    private fun setDeferredState(vpnDialogDeferred: MutableState<CompletableDeferred<Boolean>?>, value: CompletableDeferred<Boolean>?) { vpnDialogDeferred.value = value }
    private fun showWebView(isReady: MutableState<Boolean>) = isReady.value
    private fun useLocalUrl(isLocalCommunication: MutableState<Boolean?>) = isLocalCommunication.value
    private fun errorMessage(errorString: MutableState<String?>) = errorString.value

    // Decides whether to switch to the local connection: either automatically after a short pause,
    // or by waiting for the user's answer delivered through the deferred.
    internal suspend fun resolveVpnChoice(vpnDetection: Boolean, settings: UserSettings, vpnAutoConfirm: Boolean, isVpnActive: MutableState<Boolean>, isLocalWifi: MutableState<Boolean?>, vpnDialogDeferred: MutableState<CompletableDeferred<Boolean>?>): Boolean {
        // Every condition must hold before asking. A null local Wi-Fi state counts as not
        // local, because only true blocks the choice.
        if ((getVpnActiveState(isVpnActive) == false) || (vpnDetection == false) || (getConnectedState(isLocalWifi) == true) || (isLocalPossible(settings) == false)) return false
        // Example: with a VPN active, detection on, no local Wi-Fi and a local URL set,
        // auto-confirm answers true after 500 ms. Otherwise a new deferred is stored for a dialog,
        // and the call suspends until it is completed. Any failed condition returns false at once.
        return if (vpnAutoConfirm) { delay(500); true } else { val deferred = CompletableDeferred<Boolean>(); setDeferredState(vpnDialogDeferred, deferred); deferred.await() }
    }

    // Cancels a running reconnect attempt and starts a new one while reconnecting or suspended.
    internal fun scheduleReconnect(scope: CoroutineScope, reconnectJob: MutableState<Job?>, reconnecting: MutableState<Boolean?>, isSuspended: MutableState<Boolean?>, settings: UserSettings, context: Context, vpnDetection: Boolean, vpnAutoConfirm: Boolean, isVpnActive: MutableState<Boolean>, connected: MutableState<Boolean?>, vpnDialogDeferred: MutableState<CompletableDeferred<Boolean>?>, hasVpn: MutableState<Boolean>, isReady: MutableState<Boolean>, webUrl: MutableState<String>, hasFloatingControl: Boolean) {
        // The previous job is always cancelled and cleared. A new one starts only while
        // reconnecting or isSuspended is true; with both false or null, the call just stops the
        // current attempt.
        val previousJob = getJobState(reconnectJob)
        if (previousJob != null) { val job = getJobState(reconnectJob); job?.cancel(); setJobState(reconnectJob, null) }
        val isReconnecting = getReconnectingState(reconnecting)
        if ((isReconnecting == true) || (getSuspendedState(isSuspended) == true)) setJobState(reconnectJob, scope.launch { startReconnect(hasFloatingControl, settings, context, vpnDetection, vpnAutoConfirm, isVpnActive, connected, vpnDialogDeferred, reconnecting, isSuspended, hasVpn, isReady, webUrl) })
    }

    // One attempt of scheduleReconnect above: the VPN choice, then the start-up check, whose result
    // sets the states.
    private suspend fun startReconnect(hasFloatingControl: Boolean, settings: UserSettings, context: Context, vpnDetection: Boolean, vpnAutoConfirm: Boolean, isVpnActive: MutableState<Boolean>, connected: MutableState<Boolean?>, vpnDialogDeferred: MutableState<CompletableDeferred<Boolean>?>, reconnecting: MutableState<Boolean?>, isSuspended: MutableState<Boolean?>, hasVpn: MutableState<Boolean>, isReady: MutableState<Boolean>, webUrl: MutableState<String>) {
        // The resolved VPN choice is stored in hasVpn and passed to performStartupChecks as
        // isLocalWlan. The states below change only if both calls return; a cancelled job leaves
        // reconnecting and isSuspended as they were.
        val vpnChoice = resolveVpnChoice(vpnDetection, settings, vpnAutoConfirm, isVpnActive, connected, vpnDialogDeferred)
        setHasVpnState(hasVpn, vpnChoice)
        val result = performStartupChecks(vpnChoice, settings)
        connected.value = result.isReady
        setReadyState(isReady, result.isReady)
        reconnecting.value = false
        isSuspended.value = false
    }

    private fun handleLocation(scope: CoroutineScope, isReady: MutableState<Boolean>, loc: LocationData) {
        // Location updates are dropped, not queued, while isReady is false.
        if (getReadyState(isReady)) scope.launch { sendLocation(loc) }
    }
    /**
     * Same rule as handleLocation: readings are sent only while isReady is true.
     */
    private fun handleBrightness(scope: CoroutineScope, isReady: MutableState<Boolean>, brightness: Float) {
        if (getReadyState(isReady)) scope.launch { sendBrightness(brightness) }
    }
    private fun handleBatteryStatus(scope: CoroutineScope, isReady: MutableState<Boolean>, status: BatteryStatus) {
        // The log entry is written whether or not isReady is set. Only the send depends on isReady.
        Log.d("Battery", "Level: ${status.level}%, State: ${status.state}")
        if (getReadyState(isReady)) scope.launch { sendBatteryStatus(status) }
    }
    /**
     * The page URL last adopted by initializeUiContent. It can be read outside this class but is
     * only set internally. openSettings clears it to "".
     */
    var currentUrl: String? = null
        internal set
    /**
     * The URL the WebView actually reached, recorded from history updates shortly after a new URL
     * was set. openSettings clears it to "".
     */
    internal var realCurrentUrl: String? = null
    /**
     * Last orientation seen, from onCreate and onConfigurationChanged. It also picks the portrait
     * or landscape initial scale for the injected script.
     */
    private var currentOrientation = Configuration.ORIENTATION_UNDEFINED

    /**
     * The page of initializeUiContent with what runs beside it: the cookie refresh, the idle dimmer
     * and start-page return, the brightness of the window and the three-finger settings gesture.
     */
    @Composable
    private fun VisuScreen(settings: UserSettings, isDark: Boolean, modifier: Modifier, context: Context, connected: Boolean, vpnAllowed: Boolean?, connectionError: String?) {
        // Keyed on connected, so each new connection outcome restarts isReady from that outcome
        // and takes a snapshot of activityIsLocalCommunication at that moment. Later changes to
        // the activity field are not seen until connected changes.
        val isReady = remember(connected) { mutableStateOf(connected) }
        val isLocalCommunication = remember(connected) { mutableStateOf(activityIsLocalCommunication) }
        // Keyed on connectionError, so a new error replaces the shown text.
        val errorString = remember(connectionError) { mutableStateOf(connectionError) }
        val lastInteractionTime = remember { mutableLongStateOf(System.currentTimeMillis()) }
        val isDimmed = remember { mutableStateOf(false) }
        val screenBrightness = remember { mutableStateOf(-1f) }
        val project = settings.projects[settings.selectedProject]!!
        // Restarted whenever connected changes. The local flag is passed as a snapshot, true only
        // when the activity field is true.
        LaunchedEffect(connected) {
            refreshCookies(settings, isReady, mutableStateOf(activityIsLocalCommunication == true))
        }
        // Keyed on Unit, so the delays and the dim level are read once while VisuScreen stays in
        // composition; changed settings take effect after a recreate.
        LaunchedEffect(Unit) {
            dimAndReloadWhenIdle(project.othersDimAfterSec, project.othersStartPageAfterSec, project.othersDimToLevel.toFloat() / 100, lastInteractionTime, isDimmed, screenBrightness)
        }
        LaunchedEffect(screenBrightness.value) { applyScreenBrightness(context, screenBrightness) }
        // pointerInput(Unit) installs the gesture and inactivity handler once. It shares
        // lastInteractionTime, isDimmed and screenBrightness with the dimmer and with the page
        // callbacks below.
        initializeUiContent(
            settings, isDark,
            modifier.pointerInput(Unit) { handleInactivityAndGestures(context, lastInteractionTime, isDimmed, screenBrightness) },
            this, context, isReady, isLocalCommunication, screenBrightness, errorString, lastInteractionTime, isDimmed
        )
    }

    @Composable
    private fun initializeUiContent(
        settings: UserSettings,
        isDark: Boolean,
        modifier: Modifier,
        mainActivity: MainActivity,
        context: Context,
        isReady: MutableState<Boolean>,
        isLocalCommunication: MutableState<Boolean?>,
        screenBrightness: MutableState<Float>,
        errorString: MutableState<String?>,
        lastInteractionTime: MutableLongState,
        isDimmed: MutableState<Boolean>
    ) {
        // Lays out the page area and chooses what it shows: the WebView when isReady is true,
        // otherwise the error text when one is set, otherwise a spinner. The URL is rebuilt on
        // every composition, but the WebView only loads it when it differs from currentUrl.
        val selectedProject = settings.projects[settings.selectedProject]
        // Navigation-bar padding is added only for SHOW; HIDDEN, TRANSPARENT and null draw under
        // the bar. Status-bar padding is always applied to this box.
        val activeNavModifier = if (selectedProject?.othersNavBarActive
            != BarVisibilityType.SHOW
        ) {
            Modifier
        } else {
            Modifier.navigationBarsPadding()
        }
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .then(
                        Modifier.background(
                            if (isDark) Color.Black else Color.White,
                        ),
                    ).then(activeNavModifier)
                    .then(modifier),
            contentAlignment = Alignment.TopStart,
        ) {
            when {
                showWebView(isReady) -> {
                    val project = settings.projects[settings.selectedProject]!!
                    val appType = project.appType
                    val visProjectName = project.appProjectName
                    val projectPostfix = project.appPostfix
                    // Local URL if selected, otherwise the cloud URL
                    val newUrl =
                        if (useLocalUrl(isLocalCommunication) == true) {
                            fixLocalUrl(
                                settings.projects[settings.selectedProject]!!.localUrl,
                                appType,
                            ) + mainActivity.getAppUrl(appType, visProjectName, projectPostfix, isDark)
                        } else {
                            // A null local mode is treated like false here, so the cloud URL is
                            // used.
                            effectiveCloudUrl(settings.projects[settings.selectedProject]!!) +
                                mainActivity.getAppUrl(appType, visProjectName, projectPostfix, isDark)
                        }
                    // urlLoadTimestamp lives only for this composition pass. It stays 0 unless
                    // this pass adopted a new URL, and the onUrlChanged lambda below captures its
                    // value.
                    var urlLoadTimestamp = 0L
                    // A new URL is adopted only when it differs from the current one and
                    // settingsActionShown is false. For example, after a switch from cloud to
                    // local the base URL changes, currentUrl is replaced, and MyWebBrowser's
                    // update step loads it.
                    if (mainActivity.currentUrl != newUrl && !mainActivity.settingsActionShown) {
                        mainActivity.currentUrl = newUrl
                        Log.d("LoadingURL", "Loading URL: $newUrl")
                        urlLoadTimestamp = System.currentTimeMillis()
                    }
                    mainActivity.currentUrl?.let { url ->
                        MyWebBrowser(
                            url,
                            settings.projects[settings.selectedProject]
                                ?.othersNavBarActive,
                            settings.projects[settings.selectedProject]
                                ?.othersStatusBarColor,
                            settings.projects[settings.selectedProject]
                                ?.othersStatusBarActive,
                            settings.projects[settings.selectedProject]
                                ?.othersZoomAllowed,
                            settings.projects[settings.selectedProject]
                                ?.othersScrollAllowed,
                            settings.projects[settings.selectedProject]
                                ?.othersAllowSelfSignedCerts ?: false,
                            getInitialJsInjection(settings, mainActivity.currentOrientation),
                            remember(mainActivity) {
                                { wv: WebView -> mainActivity.webViewRef = wv }
                            },
                            { loadedUrl ->
                                resetInactivity(lastInteractionTime, isDimmed, screenBrightness)
                                // Only loads within 3 seconds after a new URL was set
                                // update realCurrentUrl
                                if (urlLoadTimestamp > 0L &&
                                    System.currentTimeMillis() - urlLoadTimestamp < 3000L
                                ) {
                                    mainActivity.realCurrentUrl = loadedUrl
                                    Log.d("InactivityEvent", "Current URL: $loadedUrl")
                                }
                            },
                            remember(context) {
                                { message: String ->
                                    handleWebViewMessage(context, screenBrightness, message)
                                }
                            },
                        )
                    }
                }

                // Any error text, even "", replaces the spinner; connect reports a failure without
                // a message as "".
                errorMessage(errorString) != null -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(errorMessage(errorString)!!)
                    }
                }

                else -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
            // A null local mode hides the badge, as true does. A missing project still shows
            // it.
            if (useLocalUrl(isLocalCommunication) == false &&
                (selectedProject == null || selectedProject.othersShowProLogo)
            ) {
                // The badge looks the same in every case: top-right corner, 6 dp inset, rounded
                // corners, and white bold italic 15 sp text.
                Surface(
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0x802196F3),
                ) {
                    Text(
                        "Visu",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        style =
                            MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold,
                                fontStyle = FontStyle.Italic,
                                fontSize = 15.sp,
                                color = Color.White,
                            ),
                    )
                }
            }
        }
    }

    /**
     * In milliseconds, with a default of one hour (3,600,000). checkLoginCloud replaces it with 80
     * % of the remaining cookie lifetime after a login whose cookie carries an Expires date.
     */
    internal var cloudCookieRefreshInterval: Long = 60 * 60 * 1000 // Default: 1 hour


    // Handles messages posted by the injected JavaScript
    private fun handleWebViewMessage(context: Context, brightness: MutableState<Float>, message: String) {
        // Parses a JSON message posted by the page. Example: {"command":"brightness","value":60}
        // sets the brightness state to 0.6, which VisuScreen applies. "deactivateKeepAwake" clears
        // the keep-screen-on flag until the next onCreate sets it again. Unknown commands are
        // ignored; malformed JSON or a missing field is logged and dropped.
        try {
            val json = JSONObject(message)
            when (json.getString("command")) {
                "brightness" -> brightness.value = json.getInt("value") / 100f
                "deactivateKeepAwake" -> (context as? MainActivity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } catch (e: Exception) {
            Log.w("WebView", "Invalid postMessage: $message")
        }
    }

    /**
     * Pairs with the registration of actionReceiver in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(actionReceiver)
    }

    /**
     * Logs in to the fixed cloud login endpoint on the IO dispatcher, posting JSON credentials
     * with remember set to true. All WebView cookies are removed first, so a failed login leaves
     * the WebView with no session cookie. The result holds success for HTTP 200, the Set-Cookie
     * value with whitespace removed, and whether the answer was 401. Any exception gives
     * CheckLoginReturn(false).
     */
    suspend fun checkLoginCloud(
        user: String,
        pass: String
    ): CheckLoginReturn {
        val TAG = "CheckLogin"
        return withContext(Dispatchers.IO) {
            try {
                // Remove cached webview cookies
                val cookieManager = CookieManager.getInstance()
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
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(jsonInputString.toString())
                }

                val responseCode = connection.responseCode
                val status200 = responseCode == HttpURLConnection.HTTP_OK
                // A single Set-Cookie value is read and all whitespace is removed; for example,
                // "a=1; Path=/" becomes "a=1;Path=/". A missing header gives "".
                val cookieString = connection.getHeaderField("Set-Cookie")?.replace("\\s".toRegex(), "") ?: ""

                // Check cookies existing
                if (status200 && cookieString.isNotEmpty()) {
                    // The cookie is stored only for a 200 response with a non-empty cookie. The
                    // expiry below is parsed from the header as received, because the date format
                    // needs its spaces.
                    cookieManager.setCookie(url.toString(), cookieString)
                    cookieManager.flush()
                    // Parse Set-Cookie Expires header to determine refresh interval
                    val expiresRegex = Regex("Expires=([^;]+)", RegexOption.IGNORE_CASE)
                    val match = expiresRegex.find(connection.getHeaderField("Set-Cookie")!!)
                    if (match != null) {
                        val expiresStr = match.groupValues[1]
                        try {
                            // Locale.US lets the English day and month names parse whatever the
                            // device language is.
                            val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
                            val expiresDate = sdf.parse(expiresStr)
                            if (expiresDate != null) {
                                // Example: a cookie that expires in 10 h leaves 36,000,000 ms, so
                                // the refresh interval becomes 28,800,000 ms (8 h). An expiry in
                                // the past, a missing Expires or an unparsable date keeps the
                                // previous interval.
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

                return@withContext CheckLoginReturn(status200, cookieString, responseCode == 401)
            } catch (e: Exception) {
                Log.e(TAG, "Check local login error: ${e.message}")
                return@withContext CheckLoginReturn(false)
            }
        }
    }

    /**
     * Posts the same JSON login, without remember, to the fixed-up local URL followed by /login.
     * The returned cookie is stored under the url as passed in. The result has the same shape as
     * in checkLoginCloud; unlike that method, existing cookies stay and the refresh interval is
     * not changed.
     */
    suspend fun checkLoginLocal(
        url: String,
        user: String,
        pass: String
    ): CheckLoginReturn {
        return withContext(Dispatchers.IO) {
            try {
                val loginUrl = URL("${fixLocalUrl(url)}/login")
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

    /**
     * Builds the script that MyWebBrowser runs after each page load. Everything sits inside a
     * window-flag check, so within one page the setup runs once even if the page-finished event
     * fires again. The parts depend on the app type and project options: background, viewport,
     * instance binding, socket watchdog and the registration of device states.
     */
    @Composable
    private fun getInitialJsInjection(settings: UserSettings, currentOrientation: Int): String {
        val project = settings.projects[settings.selectedProject] ?: return ""

        // This function is Composable only because of isSystemInDarkTheme, which is used when
        // darkMode is null.
        val isDarkMode = settings.darkMode ?: isSystemInDarkTheme()
        val darkModeColor = if (isDarkMode) "black" else "white"
        val initialScale = if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) project.othersInitialScaleLandscape else project.othersInitialScale
        val initialScaleValue = initialScale.toString().toFloatOrNull() ?: 1.0f
        // minimum-scale is 0.1, or the initial scale when that is smaller: 0.05 gives 0.05 and 1.5
        // gives 0.1. An initial scale that does not parse as a float counts as 1.0 here but is
        // still written as-is into initial-scale.
        val minimumScale = if (initialScaleValue < 0.1f) initialScaleValue else 0.1f

        // Build viewport content
        var viewportContent = "minimum-scale=$minimumScale,"
        // Example: zoom off, auto zoom on, no forced fullscreen and initial scale 1.0 give
        // "minimum-scale=0.1,user-scalable=no,width=device-width,initial-scale=1.0". initial-scale
        // is always added last, so no trailing comma remains.
        if (!project.othersZoomAllowed) viewportContent += "user-scalable=no,"
        if (project.othersAutoZoom) viewportContent += "width=device-width,"
        if (project.othersForceFullscreen) viewportContent += "viewport-fit=cover,"
        viewportContent += "initial-scale=$initialScale"

        val instanceId = project.othersInstanceId
        // Each whitespace character becomes "_", so "Hall Tablet" gives "Hall_Tablet", and an
        // empty name becomes "unknown_device". The result forms the object IDs under vis.0 below.
        val sanitizedDeviceName = settings.deviceName.replace("\\s".toRegex(), "_").ifEmpty { "unknown_device" }

        return buildString {
            // The flag lives only in the page's JavaScript context, so a reload or navigation runs
            // the script again.
            appendLine("if (!window.__selraVelInjected) {")
            appendLine("    window.__selraVelInjected = true;")
            // Background style
            val bgStyle = if (project.appType == AppType.IQONTROL) {
                "html { background: $darkModeColor !important; margin: 0 !important; height: 100% !important; } body { margin: 0 !important; height: 100% !important; }"
            } else {
                "html,body { background: $darkModeColor !important; margin: 0 !important; height: 100% !important; } html { height: 100% !important; }"
            }
            // IQONTROL gets the colour on html only, while other apps get it on both html and
            // body. The style is appended to head and marked !important, so it overrides the
            // page's own rules.
            appendLine("    var __iobBgStyle = document.createElement('style');")
            appendLine("    __iobBgStyle.innerHTML = '$bgStyle';")
            appendLine("    document.head.appendChild(__iobBgStyle);")
            // Viewport
            appendLine("    var __iobVp = document.querySelector('meta[name=viewport]');")
            // Reuses the page's viewport meta tag if there is one, otherwise creates it, and then
            // overwrites its content.
            appendLine("    if (!__iobVp) {")
            appendLine("        __iobVp = document.createElement('meta');")
            appendLine("        __iobVp.name = 'viewport';")
            appendLine("        document.head.appendChild(__iobVp);")
            appendLine("    }")
            appendLine("    __iobVp.content = '$viewportContent';")
            // Lovelace browser-mod
            if (project.appType == AppType.LOVELACE) {
                // Dots in the instance ID become underscores for the browser ID stored in
                // localStorage; for example, "a.b" gives "a_b".
                val sanitizedInstanceId = instanceId.replace(".", "_")
                appendLine("    window.localStorage.setItem('browser_mod-browser-id', '$sanitizedInstanceId');")
            }
            // VIS/VIS-2 config
            if (project.appType == AppType.VIS || project.appType == AppType.VIS_2) {
                // Sets the instance on vis only if the page defines vis, and rebinds only when
                // bindInstance exists.
                appendLine("    if (typeof vis !== 'undefined') {")
                appendLine("        vis.instance = '$instanceId';")
                appendLine("        if (typeof vis.bindInstance === 'function') vis.bindInstance();")
                appendLine("    }")
                // The extra dark styles apply only when darkMode is explicitly true, and only to
                // VIS, not VIS_2.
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
                // Socket watchdog: a disconnect starts one 30-second timer (30 × 1000 ms), and if
                // the socket is still down when it fires, the page reloads. A reconnect before
                // then clears the timer and posts reconnectSuccessful. Only pages with servConn
                // and a socket get this, and DEVICES pages get none of this block.
                appendLine("        var rnVisReconnectTimer;")
                appendLine("        servConn._socket.on('connect', function() {")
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
                    // Subscribes to this device's brightness state and posts its value only for
                    // changes without ack, so acknowledged writes are not echoed back.
                    // handleWebViewMessage divides the posted value by 100.
                    appendLine("    if (typeof servConn !== 'undefined' && servConn && servConn._socket && typeof vis !== 'undefined' && vis.states) {")
                    appendLine("        var __iobBrightId = 'vis.0.$sanitizedDeviceName.brightness';")
                    appendLine("        servConn._socket.emit('subscribe', [__iobBrightId]);")
                    appendLine("        vis.states.bind(__iobBrightId + '.val', function(obj) {")
                    appendLine("            var ack = vis.states.attr(__iobBrightId + '.ack');")
                    appendLine("            if (!ack) {")
                    appendLine("                window.ReactNativeWebView.postMessage(JSON.stringify({ command: 'brightness', value: vis.states.attr(__iobBrightId + '.val') }));")
                    appendLine("            }")
                    appendLine("        });")
                    appendLine("    }")
                }

                // Visu App Sync
                if (project.othersSyncBrightness || project.othersLocationActive || project.othersBatteryActive) {
                    // When any reporting is on, creates the device object and its instanceId and
                    // alive states and writes the instance ID. It then sets alive to true
                    // immediately and again every 60,000 ms.
                    appendLine("    if (typeof servConn !== 'undefined' && servConn && servConn._socket) {")
                    appendLine("        servConn._socket.emit('setObject', 'vis.0.$sanitizedDeviceName.instanceId', {type: 'state', common: {'name': 'Configured Instance ID', 'write': false, 'type': 'string','role': 'text'}, native: {} });")
                    appendLine("        servConn.setState('vis.0.$sanitizedDeviceName.instanceId', { val: '$instanceId', ack: true });")
                    appendLine("        servConn._socket.emit('setObject', 'vis.0.$sanitizedDeviceName', { type: 'device', common: { 'name': '$sanitizedDeviceName', 'statusStates': { 'onlineId': 'vis.0.$sanitizedDeviceName.alive' } }, native: {} });")
                    appendLine("        servConn._socket.emit('setObject', 'vis.0.$sanitizedDeviceName.alive', {type: 'state', common: {'name': 'If app is running and connected', 'write': false, 'type': 'boolean','role': 'indicator.reachable'}, native: {} });")
                    appendLine("        var iobVisuAppSyncAlive = function() { servConn.setState('vis.0.$sanitizedDeviceName.alive', { val: true, ack: true, expire: 1800 }); };")
                    appendLine("        iobVisuAppSyncAlive();")
                    appendLine("        setInterval(iobVisuAppSyncAlive, 60000);")
                    appendLine("    }")
                    // Keep awake
                    if (project.othersKeepAwake) {
                        // Any change of the deactivateKeepAwake button's timestamp posts
                        // deactivateKeepAwake, which handleWebViewMessage turns into clearing the
                        // keep-screen-on flag. Like brightness sync, this needs vis.states on the
                        // page.
                        appendLine("    if (typeof servConn !== 'undefined' && servConn && servConn._socket && typeof vis !== 'undefined' && vis.states) {")
                        appendLine("        var __iobKeepAwakeId = 'vis.0.$sanitizedDeviceName.deactivateKeepAwake';")
                        appendLine("        servConn._socket.emit('setObject', __iobKeepAwakeId, { type: 'state', common: { 'name': 'Deactivate keep awake once', 'desc': 'Deactivates keep awake, until view is updated', 'write': true, 'type': 'boolean', 'role': 'button' }, native: {} });")
                        appendLine("        servConn._socket.emit('subscribe', [__iobKeepAwakeId]);")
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

    /**
     * PORTRAIT and PORTRAIT_UP map to plain portrait, and LANDSCAPE and LANDSCAPE_LEFT to plain
     * landscape. LANDSCAPE_RIGHT and PORTRAIT_DOWN use the reverse variants. Null or any other
     * value gives UNSPECIFIED.
     */
    private fun setScreenOrientation(orientation: Orientation?) {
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

/**
 * Hosts a WebView in Compose. The factory creates it once, configures it and loads the first URL;
 * later compositions only load url when it differs from the last URL loaded here. Zoom,
 * scrollbars, the SSL choice and the injected script are captured when the factory runs, so
 * changing them needs a new WebView.
 */
@Composable
fun MyWebBrowser(
	url: String,
	othersNavBarActive: BarVisibilityType?,
	othersStatusBarColor: String?,
	othersStatusBarActive: BarVisibilityType?,
	othersZoomAllowed: Boolean?,
	othersScrollAllowed: Boolean?,
	othersAllowSelfSignedCerts: Boolean,
	injectJS: String,
	onWebViewCreated: (WebView) -> Unit,
	onUrlChanged: (String) -> Unit,
	onMessage: (String) -> Unit = {}
) {
	// State to hold the reference to the WebView
	var webView by remember { mutableStateOf<WebView?>(null) }

	// State to track the currently loaded URL
	var currentUrl by remember { mutableStateOf<String?>(null) }

	// Check if WebView can go back
	val canGoBack = webView?.canGoBack() == true

	// Handle the system back button press
	BackHandler(enabled = canGoBack) {
		// Back steps through WebView history while there is any. canGoBack is read at composition
		// time, and the webView state set in the factory triggers the recomposition that first
		// evaluates it.
		webView?.goBack()
	}

	val navigationBarPadding = if (othersNavBarActive == BarVisibilityType.SHOW) {
		Modifier.navigationBarsPadding()
	}else Modifier

	// Parse statusbar colour
	val statusBarColor: Color = if (!othersStatusBarColor.isNullOrEmpty() && othersStatusBarColor.startsWith("#")) {
		// A colour starting with "#" is parsed, such as "#102030". An invalid one such as "#12"
		// becomes transparent, and a missing colour or one without "#" uses the theme background.
		try {
			Color(android.graphics.Color.parseColor(othersStatusBarColor))
		} catch (e: IllegalArgumentException) {
			Color.Transparent
		}
	} else MaterialTheme.colorScheme.background

	// Apply status bar padding if the status bar is shown
	val statusBarPadding = if (othersStatusBarActive == BarVisibilityType.SHOW) {
		Modifier.statusBarsPadding()
	}else Modifier

	val modifier = Modifier
		.fillMaxSize()
		.background(statusBarColor)
		.then(statusBarPadding)
		.then(navigationBarPadding)
	AndroidView(
		factory = { context ->
			Log.d("WebView", "WebView Created")

			WebView(context).apply {
				// Enable Chrome DevTools debugging in debug builds
				val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
				// DevTools debugging is turned on only for debuggable builds, and the setting
				// applies to every WebView in the process.
				if (isDebuggable) {
					WebView.setWebContentsDebuggingEnabled(true)
				}

				layoutParams = ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
				)
				settings.javaScriptEnabled = true
				settings.domStorageEnabled = true

				//Zoom
				settings.useWideViewPort = true
				settings.loadWithOverviewMode = true
				// Zoom gestures are enabled only when explicitly allowed. displayZoomControls
				// false hides the on-screen buttons while pinch zoom still works.
				if (othersZoomAllowed == true) {
					settings.builtInZoomControls = true
					settings.displayZoomControls = false
					settings.setSupportZoom(true)
				} else {
					settings.builtInZoomControls = false
					settings.setSupportZoom(false)
				}
				//Scrollbars
				isVerticalScrollBarEnabled  = (othersScrollAllowed == true)
				isHorizontalScrollBarEnabled  = (othersScrollAllowed == true)

				// Enable cookies
				val cookieManager = CookieManager.getInstance()
				// CookieManager is one process-wide instance, so the cookies stored by
				// checkLoginCloud and checkLoginLocal are the ones these pages send.
				cookieManager.setAcceptCookie(true)
				cookieManager.setAcceptThirdPartyCookies(this, true)

				// Handling SSL
				webViewClient = object : WebViewClient() {
					override fun onReceivedSslError(
						view: WebView?,
						handler: SslErrorHandler,
						error: SslError?
					) {
						// This is a per-project choice: with self-signed certificates allowed,
						// every SSL error proceeds; otherwise the load is cancelled. Either way,
						// the primary error and the URL are logged.
						if (othersAllowSelfSignedCerts) {
							Log.w("WebView", "Proceeding despite SSL error (self-signed certs allowed): ${error?.primaryError} @ ${error?.url}")
							handler.proceed()
						} else {
							Log.w("WebView", "SSL error, cancelling: ${error?.primaryError} @ ${error?.url}")
							handler.cancel()
						}
					}

					override fun onPageFinished(view: WebView?, url: String?) {
						super.onPageFinished(view, url)
						// The script is wrapped in a function with try/catch, so an error in it is
						// returned as "ERR:" plus the stack, and success returns "__ok__"; the
						// result is only logged. This runs after every page finish, so the script
						// relies on its own window flag to avoid running twice.
						Log.d("WebView", "Page finished loading: $injectJS")
						// Evaluate the JS and capture the result for logging
						val wrapped = "(function(){try{\n$injectJS\nreturn '__ok__';}catch(e){return 'ERR:'+(e&&e.stack?e.stack:String(e));}})()"
						view?.evaluateJavascript(wrapped) { result ->
							Log.d("WebView", "Inject result: $result")
						}
					}

					// Called when the in-app history changes, e.g., after clicking a link or using back/forward
					override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
						super.doUpdateVisitedHistory(view, url, isReload)
						// History updates cover links, redirects, back/forward and in-page
						// navigation. Each non-null URL is passed to onUrlChanged.
						if (url != null) {
							onUrlChanged(url)
						}
					}
				}
				// The page reaches onMessage through the object exposed as ReactNativeWebView, the
				// name the injected script posts to. Its handler is bound to the main looper.
				webChromeClient = object : WebChromeClient() {}
				// Attach JavaScript interface
				addJavascriptInterface(ReactNativeWebViewInterface(Handler(Looper.getMainLooper()), onMessage), "ReactNativeWebView")
				// Store reference to this WebView
				webView = this
				// The webView state and onWebViewCreated both receive the view before the first
				// load, so webViewRef.reload() works as soon as the view exists.
				onWebViewCreated(this)

				// Initial load
				loadUrl(url)
				currentUrl = url
			}
		},
		modifier = modifier,
		update = { view ->
			// Reload URL in case it has changed
			if (url != currentUrl) {
				// update runs on every recomposition, and the comparison with the last loaded URL
				// prevents reloading the same page. Navigation inside the page does not change
				// currentUrl here, so an unchanged url parameter never sends the page back to it.
				Log.d("WebView", "URL changed from $currentUrl to $url -> Reloading")
				currentUrl = url
				view.loadUrl(url)
			}
		}
	)
}

/**
 * Lightweight network monitor that listens to uplink availability changes
 * and invokes the onConnectionChanged callback with a boolean connected flag.
 */
@Composable
fun AnyConnectionMonitor(onConnectionChanged: (Boolean) -> Unit) {
	// Reports internet availability through the callback while the composable stays in
	// composition, and unregisters on dispose. The same value can be reported more than once, so
	// callers compare it with their last value.
	val context = LocalContext.current
	DisposableEffect(Unit) {
		val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

		val callback = object : ConnectivityManager.NetworkCallback() {
			// Only networks that offer internet capability report true; other networks are ignored
			// rather than reported as false.
			override fun onAvailable(network: android.net.Network) {
				// Only treat as connected if the network offers internet capability.
				val caps: NetworkCapabilities? = cm.getNetworkCapabilities(network)
				val hasInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
				if (hasInternet) {
					Log.d("Connection", "Network connection available")
					onConnectionChanged(true)
				}
			}

			override fun onLost(network: android.net.Network) {
				// Because multiple networks may exist, check if any other network is still available.
				val anyConnected = cm.activeNetwork != null
				// After a loss, the result depends on whether any active network remains. For
				// example, losing Wi-Fi while mobile data is up still reports true.
				Log.d("Connection", "Network lost, still connected: $anyConnected")
				onConnectionChanged(anyConnected)
			}
		}

		val request = NetworkRequest.Builder()
			.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			.build()
		// The callbacks arrive on a ConnectivityManager thread, not the main thread.
		cm.registerNetworkCallback(request, callback)

		// Initial state check
		val initiallyConnected = cm.activeNetwork != null
		// The current state is reported once right after registering, so the caller learns it
		// without waiting for a change.
		onConnectionChanged(initiallyConnected)

		onDispose {
			cm.unregisterNetworkCallback(callback)
		}
	}
}
