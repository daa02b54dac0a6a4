package com.selravel.visu

import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.fragment.app.FragmentActivity
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.UserSettings
import com.selravel.visu.ui.theme.SelraVelVisuTheme
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    /**
     * Registered at construction because launchers must exist before the activity starts; the
     * permission result is ignored.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private fun initializeUI(initialSettings: UserSettings, settingsManager: SettingsManager) {
        setContent {
            var settings by remember { mutableStateOf<UserSettings?>(null) }
            var notificationAlertShown by remember { mutableStateOf(false) }
            var brightness by remember { mutableStateOf(-1f) }
            // Timer-States
            var lastInteractionTimestamp by remember { mutableLongStateOf(System.currentTimeMillis()) }
            var isTimerRunning by remember { mutableStateOf(false) }

            updateBarsVisibility(
                initialSettings.projects[initialSettings.selectedProject]?.othersStatusBarActive,
                initialSettings.projects[initialSettings.selectedProject]?.othersStatusBarActive
            )

            // Nur beim ersten Composable einmal laden
            LaunchedEffect(Unit) {
                // first() reads a single snapshot, so later changes in the datastore are not
                // picked up by this screen.
                settings = settingsManager.datastore.data.first()
            }
            // While settings are null, only the spinner is composed and the lambda returns early,
            // so every remember below starts only once the stored settings have arrived.
            val currentSettings = settings ?: run {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
                return@setContent
            }
            // Throws if selectedProject has no entry in projects.
            val dimAfterSec = currentSettings.projects[currentSettings.selectedProject]!!.othersDimAfterSec
            // Stored as a percentage, converted to a 0..1 fraction: 40 becomes 0.4.
            val dimToLevel = currentSettings.projects[currentSettings.selectedProject]!!.othersDimToLevel.toFloat() / 100
            val startPageAfterSec = currentSettings.projects[currentSettings.selectedProject]!!.othersStartPageAfterSec

            var connected by remember { mutableStateOf(false) }
            var connectionError by remember { mutableStateOf<String?>(null) }
            // Null means the matching monitor has not reported yet.
            var cloudConnected by remember { mutableStateOf<Boolean?>(null) }
            var vpnAllowed by remember { mutableStateOf<Boolean?>(null) }
            var networkAvailable by remember { mutableStateOf<Boolean?>(null) }
            var wifiConnected by remember { mutableStateOf<Boolean?>(null) }
            val context = LocalContext.current
            var reconnectJob by remember { mutableStateOf<Job?>(null) }
            val scope = rememberCoroutineScope()
            var vpnConnected by remember { mutableStateOf(false) }
            // Non-null while a VPN confirmation is pending; it holds the answer channel for the
            // waiting reconnect.
            var vpnConfirmState by remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }

            val vpnDetection = currentSettings.projects[currentSettings.selectedProject]?.othersVpnDetection == true
            val vpnAutoConfirm = currentSettings.projects[currentSettings.selectedProject]?.othersVpnAutoConfirm == true

            // Laufenden Verbindungsversuch abbrechen und einen neuen starten
            fun scheduleReconnect(networkChanged: Boolean) {
                // Only the latest trigger may connect: an older attempt, even one waiting on the
                // VPN dialog, is cancelled first.
                reconnectJob?.cancel()
                reconnectJob = scope.launch {
                    // Without a confirmed network nothing happens and vpnAllowed keeps its last
                    // value; the monitor callback triggers again on change.
                    if (networkAvailable != true) return@launch
                    // The coroutine suspends here until a dialog button completes the deferred;
                    // setting vpnConfirmState is what makes the dialog appear.
                    if (vpnDetection && vpnConnected && !vpnAutoConfirm) {
                        // Benutzer bestätigt die VPN-Nutzung über den Dialog
                        val confirmation = CompletableDeferred<Boolean>()
                        vpnConfirmState = confirmation
                        vpnAllowed = confirmation.await()
                    } else {
                        vpnAllowed = true
                    }
                    if (vpnAllowed != true) return@launch
                    connectionError = connect(currentSettings, context, cloudConnected == true, wifiConnected == true, networkChanged)
                    connected = connectionError == null
                }
            }

            LaunchedEffect(Unit) {
                scheduleReconnect(false)
            }

            if (isCloudPossible(currentSettings)) {
                WifiMonitor(currentSettings.projects[currentSettings.selectedProject]!!.cloudWlanSsids) { isCloudWifi, ssid ->
                    if (!ssid.isNullOrEmpty() != wifiConnected) {
                        wifiConnected = !ssid.isNullOrEmpty()
                    }
                    // Switching between cloud and local Wi-Fi invalidates the current connection,
                    // so state is reset before reconnecting.
                    if (cloudConnected != isCloudWifi) {
                        cloudConnected = isCloudWifi
                        connected = false
                        connectionError = null
                        scheduleReconnect(false)
                    }
                }
                AnyConnectionMonitor { available ->
                    if (networkAvailable != available) {
                        networkAvailable = available
                        // Passing true tells connect that the network itself changed, not just the
                        // route.
                        scheduleReconnect(true)
                    }
                }
            } else {
                // Without cloud use there is no network monitor, so the network is treated as
                // available.
                networkAvailable = true
            }

            if (vpnDetection) {
                VpnMonitor { vpn ->
                    if (vpnConnected != vpn) {
                        vpnConnected = vpn
                        scheduleReconnect(false)
                    }
                }
            }

            // Dialog zur Bestätigung der VPN-Nutzung
            if (vpnConfirmState != null) {
                // An empty onDismissRequest means neither Back nor an outside tap closes this
                // dialog, so the waiting reconnect resumes only through one of the buttons.
                AlertDialog(
                    onDismissRequest = { },
                    confirmButton = {
                        TextButton(onClick = {
                            val d = vpnConfirmState
                            vpnConfirmState = null
                            d?.complete(true)
                        }) { Text(stringResource(R.string.alert_activate_vpn_yes)) }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            val d = vpnConfirmState
                            vpnConfirmState = null
                            d?.complete(false)
                        }) { Text(stringResource(R.string.alert_activate_vpn_no)) }
                    },
                    title = { Text(stringResource(R.string.alert_activate_vpn)) },
                    text = { Text(stringResource(R.string.alert_activate_vpn_desc)) }
                )
            }

            // Dialog, wenn Benachrichtigungen deaktiviert sind
            if (notificationAlertShown) {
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

            // Reruns when either the VPN decision or the connection state changes.
            LaunchedEffect(vpnAllowed, connected) {
                if (connected) sendVpnState(currentSettings, vpnAllowed)
            }

            LaunchedEffect(connected) {
                if (connected) sendInitialStates(currentSettings)
            }

            LaunchedEffect(brightness) {
                // -1 is the marker for "brightness not managed yet"; no system setting is read or
                // written then.
                if (brightness < 0) {
                    return@LaunchedEffect
                }
                // The system value is 0..255; dividing gives the same 0..1 scale as brightness,
                // e.g. 102 becomes 0.4.
                val screenB = Settings.System.getInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS
                ) / 255f

                if (screenB != brightness) {
                    val resolver = context.contentResolver

                    // Writing system settings needs the write-settings permission granted by the
                    // user, otherwise Android throws a SecurityException.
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
                lastInteractionTimestamp = System.currentTimeMillis()

                val dimEnabled = dimAfterSec > 0
                val startEnabled = startPageAfterSec > 0
                // Zero or negative values disable a timer; with both disabled no polling loop
                // runs.
                if (!dimEnabled && !startEnabled) return@LaunchedEffect

                isTimerRunning = true
                while (isTimerRunning) {
                    delay(1000) // jede Sekunde prüfen
                    // Whole seconds, truncated: 59 999 ms since the last touch counts as 59.
                    val elapsedSec = (System.currentTimeMillis() - lastInteractionTimestamp) / 1000

                    if (dimEnabled && elapsedSec >= dimAfterSec) {
                        // Writing only on a real change keeps the brightness effect from rerunning
                        // every second.
                        if (brightness != dimToLevel) brightness = dimToLevel
                    }
                }
            }

            // A null darkMode means following the system theme.
            val activeDark: Boolean = currentSettings.darkMode ?: isSystemInDarkTheme()
            // Built once; the gesture lambda reads the state delegates, so it always sees current
            // values.
            val inactivityAndGestureModifier = remember {
                Modifier
                    // Reagiert nur auf echte Pointer-Down-Events, ohne Swipe/Drag-Recognizer
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // The Initial pass sees the touch before child composables, and
                            // nothing is consumed, so clicks and scrolls in the content still
                            // work.
                            val down = awaitPointerEvent(PointerEventPass.Initial)
                            if (down.changes.any { it.pressed }) {
                                lastInteractionTimestamp = System.currentTimeMillis()

                                // This only applies after the dimmer has set a level: brightness
                                // -1 means untouched. A touch restores 0.7, written as 178 of 255.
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
}
