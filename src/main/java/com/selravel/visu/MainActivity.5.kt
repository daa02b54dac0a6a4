package com.selravel.visu

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import com.selravel.visu.Notifications.SendData
import com.selravel.visu.settings.checkBiometricsAvailable
import com.selravel.visu.settings.hasBiometrics
import com.selravel.visu.settings.syncProjectShortcuts
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.UserSettings
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainActivity : FragmentActivity() {
    private lateinit var settingsManager: SettingsManager
    private var currentOrientation = 0

    private lateinit var sendData: SendData
    private val actionReceiver = MainActivityActionReceiver()

    companion object

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before super.onCreate and setContent, or the request
        // throws once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        currentOrientation = resources.configuration.orientation
        settingsManager = SettingsManager(this)

        sendData = SendData(this)

        // Projekt aus dem Intent sofort anwenden
        applyProjectFromIntent(intent)
        createNotificationChannel()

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
            val settings = settingsManager.userSettingsFlow.first()
            subscribeFcmTopic(settings)
            // An unknown selectedProject gives null, so background reporting is switched off.
            val project = settings.projects[settings.selectedProject]
            val active =
                project != null && (project.othersBatteryActive || project.othersLocationActive)
            DeviceReportWorker.sync(this@MainActivity, active)
        }

        // Broadcast Receiver registrieren
        val filter = IntentFilter("com.selravel.visu.NOTIFICATION_ACTION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported, so broadcasts from other apps never reach actionReceiver.
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(actionReceiver, filter)
        }

        checkBiometricsAvailable(this@MainActivity)
        // hasBiometrics is only meaningful after checkBiometricsAvailable has run above.
        if (hasBiometrics) {
            setupBiometricPrompt()
        }

        // Blocks the main thread until the first settings emission, so locale, orientation and
        // keep-awake are applied before any UI is built.
        val settings = runBlocking { settingsManager.userSettingsFlow.first() }
        syncProjectShortcuts(this, settings)
        Locale.setDefault(Locale.forLanguageTag(getLanguage(settings)))
        val project = settings.projects[settings.selectedProject]
        setScreenOrientation(project?.othersOrientation)
        // Cleared explicitly so the flag is also off when no project is selected.
        if (project?.othersKeepAwake == true) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // With startup protection on, initializeUI is not called here, so no content is set on
        // this path.
        if (settings.protectStartup) {
            authenticateOnStartup()
        } else {
            initializeUI(settingsManager, settings)
        }
    }

    private fun initializeUI(
        settingsManager: SettingsManager,
        settings: UserSettings
    ) {
        // The theme is built once from this settings snapshot, so later darkMode or colour changes
        // don't show until setContent runs again.
        setContent {
            if (settings.darkMode)
                MaterialTheme(
                    colorScheme = darkColorScheme(
                        primary = androidx.compose.ui.graphics.Color(settings.darkColor)
                    )
                ) {
                    SelraVelAppUI(settingsManager, sendData)
                }
            else
                MaterialTheme(
                    colorScheme = lightColorScheme(
                        primary = androidx.compose.ui.graphics.Color(settings.lightColor)
                    )
                ) {
                    SelraVelAppUI(settingsManager, sendData)
                }

        }
    }

}
