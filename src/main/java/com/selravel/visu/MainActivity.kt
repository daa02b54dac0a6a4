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
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.selravel.visu.Notifications.SendData
import com.selravel.visu.settings.BarVisibilityType
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.UserSettings
import com.selravel.visu.settings.isCloudConfigured
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class MainActivity : FragmentActivity() {

    private fun createNotificationChannel() {
        // Posted notifications must use this same channel id. IMPORTANCE_HIGH allows heads-up
        // display.
        val channel = NotificationChannel(
            "fcm_default_channel",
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

    private val fcmReceiver = FcmReceiver() // Create an instance of your BroadcastReceiver
    private var isFirstResume = true

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver is registered here and removed in onPause, so FCM broadcasts arrive
            // only while the activity is in the foreground. RECEIVER_NOT_EXPORTED limits senders
            // to this app.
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
        // Settings are read synchronously on every resume, so a changed two-finger option takes
        // effect as soon as the activity returns. With no selected project the gesture stays
        // enabled.
        val settings = runBlocking { settingsManager.userSettingsFlow.first() }
        val project = settings.projects[settings.selectedProject]
        twoFingerReloadEnabled = project?.othersTwoFingerReload ?: true

        // The first resume follows the initial load, so it is skipped. Only later resumes may
        // reload the page.
        if (isFirstResume) {
            isFirstResume = false
            return
        }
        val currentProject = settings.projects[settings.selectedProject]
        // Reloads only when the selected project asks for it. A missing project counts as no.
        if (currentProject?.othersReloadIfGetActive == true) {
            // reload
            Log.d("Reload", "Reloading activity")
            webViewRef?.reload()
        }
    }

    override fun onPause() {
        super.onPause()
        // This must stay paired with the registration in onResume. Unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(fcmReceiver) // Unregister your BroadcastReceiver
    }

    /**
     * Any result, including cancel, recreates the activity so that edited settings are applied.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        settingsActionShown = false
        recreate()
    }

    private var currentUrl: String? = null
    private var realCurrentUrl: String? = null
    private lateinit var settingsManager: SettingsManager
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private var localCookieRefreshInterval = 60 * 60 * 1000L // 60 minutes
    private var cloudCookieRefreshInterval = 60 * 60 * 1000L // 60 minutes
    private var currentOrientation = Configuration.ORIENTATION_UNDEFINED // tracks current orientation

    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private var activityIsLocalCommunication: Boolean? = null
    private var settingsActionShown = false
    private var activityCloudInstance: String? = null
    private var sendData: SendData? = null

    private var lastTwoFingerTapTs: Long = 0L
    private val TWO_FINGER_DOUBLE_TAP_MAX_DELAY_MS = 300L // max delay between two double-taps (fast tap)

    // Hält aktuelle (laufende) WebView-Referenz für Reload etc.
    private var webViewRef: WebView? = null
    @Volatile
    private var twoFingerReloadEnabled: Boolean = true // Standardwert, wird in onResume gesetzt, dynamisch änderbar

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Log.d("Notification", "Permission granted")
        } else {
            Log.w("Notification", "Permission denied")
        }
    }


    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val identifier =
                intent?.getStringExtra("identifier") // Action name to know which button was clicked
            // A value of -1 means the intent carried no notification to cancel.
            val hasNotificationId = intent?.getIntExtra("notificationId", -1) ?: -1
            Log.d("FCM", "notificationId ${hasNotificationId}")

            if (hasNotificationId != -1) {
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(hasNotificationId)
                Log.d("FCM", "Notification $hasNotificationId deleted")
            }
            Log.d("FCM", "Notification action received: $identifier")
            // Runs in lifecycleScope, so the action is cancelled if the activity is destroyed.
            lifecycleScope.launch {
                onNotificationAction(this@MainActivity, identifier)
            }
        }
    }

    private lateinit var biometricPrompt: BiometricPrompt

    private fun updateBarsVisibility(
        statusBar: BarVisibilityType,
        navigationBar: BarVisibilityType
    ) {
        // 1. Edge-to-Edge aktivieren mit angepassten Farben
        val statusBarStyle = if (statusBar == BarVisibilityType.TRANSPARENT) {
            // SystemBarStyle.auto takes a light scrim and a dark scrim. Transparent uses alpha 0
            // for both. Otherwise it uses white at alpha 230 for light and dark gray at alpha 128
            // for dark.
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
            enableEdgeToEdge(
                statusBarStyle,
                navBarStyle
            )

            // 3. WindowInsetsController für erweiterte Steuerung
            val windowInsetsController = window.insetsController
            windowInsetsController?.let { controller ->

                // NavigationBar Logik
                if (navigationBar == BarVisibilityType.HIDDEN) {
                    // systemBarsBehavior covers all system bars, so the navigation bar setting
                    // also governs how a hidden status bar returns.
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
                // Below API 30 only the status bar setting is applied. Writing 0 clears every
                // visibility flag.
                window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                        )
            } else {
                window.decorView.systemUiVisibility = 0
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Stores the new intent so that getIntent() returns it after recreate().
        setIntent(intent)
        if (applyProjectFromIntent(intent)) {
            Log.i("Project", "Project switched via shortcut, recreating activity")
            recreate()
        }
    }
    /**
     * Returns true only when the extra names an existing project that differs from the current
     * one. Unknown ids are ignored.
     */
    private fun applyProjectFromIntent(intent: Intent?): Boolean {
        val projectId = intent?.getStringExtra("com.selravel.visu.EXTRA_PROJECT_ID") ?: return false

        // The extra is removed so the same intent cannot switch projects again after recreate().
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
     * A second finger landing (ACTION_POINTER_DOWN with two pointers) counts as one two-finger
     * tap. Two such taps within the delay reload the WebView. For example, taps at 1000 ms and
     * 1250 ms are 250 ms apart, under 300, so the page reloads. The event is always passed on, so
     * the page still sees the touch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Nur aktiv, wenn gewünscht
        if (!twoFingerReloadEnabled) {
            return super.dispatchTouchEvent(ev)
        }

        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN && ev.pointerCount == 2) {
            val now = System.currentTimeMillis()
            // A value of 0 means no tap is pending, so the very first tap can never trigger a
            // reload.
            if (lastTwoFingerTapTs != 0L && now - lastTwoFingerTapTs < TWO_FINGER_DOUBLE_TAP_MAX_DELAY_MS) {
                Log.d("Reload", "Two-finger double-tap detected -> reloading webview")
                webViewRef?.reload()
                // Resetting stops a third quick tap from triggering a second reload.
                lastTwoFingerTapTs = 0L
                return super.dispatchTouchEvent(ev)
            }
            lastTwoFingerTapTs = now
        }
        return super.dispatchTouchEvent(ev)
    }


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
                        // Any error other than ERROR_USER_CANCELED shows the prompt again. A user
                        // cancel leaves the UI uninitialized.
                        if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                            Log.w("Biometric", "Authentication error: $errString")
                            // Nutzer erneut auffordern (optional)
                            authenticateOnStartup()
                        }
                    }

                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        Log.i("Biometric", "Successfully authenticated for startup")
                        // The UI is built only after successful authentication, using freshly read
                        // settings.
                        val settings = runBlocking { settingsManager.userSettingsFlow.first() }
                        initializeUI(settingsManager, settings)
                    }

                    // An unrecognized biometric keeps the prompt open, so nothing else happens
                    // here.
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

    private fun authenticateOnStartup() {
        biometricPrompt.authenticate(promptInfo)
    }

    private fun isLocalPossible(settings: UserSettings): Boolean {
        // False when no project is selected or its local URL is null or empty.
        val project = settings.projects[settings.selectedProject] ?: return false
        return !project.localUrl.isNullOrEmpty()
    }

    private fun isCloudPossible(settings: UserSettings): Boolean {
        val project = settings.projects[settings.selectedProject] ?: return false
        return project.isCloudConfigured()
    }

    companion object {
        private const val MAX_STARTUP_ATTEMPTS = 3
        private const val STARTUP_RETRY_DELAY_MS = 2000L
    }

}
