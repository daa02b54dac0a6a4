/*
 * Shows and saves the app's settings. SettingsActivity applies the stored language before
 * resources are read. It then either asks for biometric authentication (protectSettings on and
 * biometrics present) or calls initializeUI directly. initializeUI composes SettingsScreen with a
 * callback that persists the settings, syncs project shortcuts and usually finishes with
 * RESULT_OK. SettingsScreen keeps each editable field in its own MutableState, reloads those
 * fields from the selected project, and shares the same holders with the top bar, bottom bar, tab
 * contents and dialogs. The project helpers fold the selected project's unsaved edits into the
 * saved map, save with doNotClose true, and then update the selected name, which reloads the
 * fields.
 */
package com.selravel.visu.settings

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.selravel.visu.R
import com.selravel.visu.ui.theme.SelraVelVisuTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Locale
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.content.ComponentName
import android.content.IntentSender
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.google.android.gms.home.matter.Matter
import com.google.android.gms.home.matter.commissioning.CommissioningRequest
import com.selravel.visu.MatterCommissioningService
import kotlin.text.trim
import androidx.biometric.BiometricManager

/**
 * The BiometricPrompt constructor used in setupBiometricPrompt takes a FragmentActivity as its
 * host. setContent from activity-compose still works here because FragmentActivity is itself a
 * ComponentActivity.
 */
class SettingsActivity : FragmentActivity() { // Наследуем от FragmentActivity

    /**
     * Created only by setupBiometricPrompt, which onCreate calls only when hasBiometrics is true.
     * authenticateForSettings reads this field, so any new call path to authenticateForSettings
     * must run the setup first, or the lateinit access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var biometricPrompt: BiometricPrompt
    /**
     * Built in the same setup call as biometricPrompt and has the same precondition. It carries
     * the title, the subtitle and the cancel button text that the prompt shows.
     */
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    /**
     * Runs before onCreate and before any resource lookup, so the language chosen here decides
     * which strings the whole activity is built with, including the biometric prompt text.
     * getString and stringResource later read from the wrapped context that
     * createConfigurationContext returns.
     */
    override fun attachBaseContext(newBase: Context) {
        val tempSettingsManager = SettingsManager(newBase)
        // Blocks the main thread until the settings flow emits its first value. Only that first
        // emission is used, so a later change to the stored locale takes effect only the next time
        // the activity attaches.
        val localeCode = runBlocking { tempSettingsManager.userSettingsFlow.first().locale }
        // Each stored language maps to its language tag. A null locale means no explicit choice
        // and falls back to the language of Locale.getDefault(). For example, Languages.DE gives
        // "de", and forLanguageTag("de") then gives a German locale with no region.
        val lang = when (localeCode) {
            Languages.DE -> "de"
            Languages.EN -> "en"
            Languages.RU -> "ru"
            null -> Locale.getDefault().language
        }
        // forLanguageTag parses the plain language code. An ill-formed tag yields an
        // undefined-language locale rather than an exception.
        val locale = Locale.forLanguageTag(lang)
        // Setting the JVM default as well keeps code that formats with Locale.getDefault() in step
        // with the resources of the new configuration.
        Locale.setDefault(locale)
        val config = newBase.resources.configuration
        config.setLocale(locale)
        // super.attachBaseContext must receive the wrapped context. Passing newBase unchanged
        // would keep the device language for every resource.
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    /**
     * Returns the versionName from the package manager. It returns "?" when the package info can't
     * be read or when the manifest sets no versionName, and it never throws, so its result can go
     * straight into the UI.
     */
    private fun getAppVersion(): String {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            pInfo.versionName ?: "?"
        } catch (e: Exception) {
            "?"
        }
    }

    /**
     * Decides whether the settings UI appears at once or only after a successful biometric check.
     * With protectSettings on but no usable biometrics, the UI is shown without any check. With
     * both on, nothing is composed until onAuthenticationSucceeded calls initializeUI, so the
     * window stays empty while the prompt is up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settingsManager = SettingsManager(applicationContext)

        // Must come before setupBiometricPrompt and the protectSettings check, because both read
        // the hasBiometrics state that this call writes. The Boolean it returns is not used here.
        checkBiometricsAvailable(this)
        if (hasBiometrics) {
            setupBiometricPrompt()
        }

        // Reads the stored settings synchronously, as attachBaseContext does, so the
        // protectSettings decision below and the first composition both see the persisted values.
        val initialSettings = runBlocking { settingsManager.userSettingsFlow.first() }

        if (initialSettings.protectSettings && hasBiometrics) {
            authenticateForSettings()
        } else {
            initializeUI(settingsManager, initialSettings, getAppVersion())
        }
    }

    private fun setupBiometricPrompt() {
        // The main executor makes every callback below run on the UI thread. They need it because
        // they call finish(), reach setContent through initializeUI, and open the prompt again.
        biometricPrompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // Called when a prompt session ends with an error. The prompt is already closed at
                // that point, so the activity must either reopen it or finish; doing neither would
                // leave an empty window with no settings UI.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    when (errorCode) {
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                            // Если пользователь отменил запрос, просто закрываем Activity
                            finish()
                        }
                        else -> {
                            Log.w("Biometric", "Authentication error: $errString")
                            // Only a timeout or an unreadable sensor shows the prompt again. A
                            // lockout, missing hardware or a system cancel would fail again at
                            // once, so they close the activity as a cancel does.
                            if (errorCode == BiometricPrompt.ERROR_TIMEOUT || errorCode == BiometricPrompt.ERROR_UNABLE_TO_PROCESS) authenticateForSettings() else finish()
                        }
                    }
                }

                // In the protected path, only this callback leads to initializeUI, so the settings
                // stay hidden until the user passes the check.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    Log.i("Biometric", "Successfully authenticated")
                    // The settings are read again rather than reused from onCreate, so the UI
                    // starts from whatever is stored at the moment authentication succeeds.
                    val settingsManager = SettingsManager(applicationContext)
                    val initialSettings = runBlocking { settingsManager.userSettingsFlow.first() }
                    initializeUI(settingsManager, initialSettings, getAppVersion())
                }

                // Reports a single unrecognised attempt. The prompt stays open and lets the user
                // try again, so this callback only logs. A lockout, if the system imposes one,
                // arrives later through onAuthenticationError and finishes the activity there.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Log.w("Biometric", "Authentication failed, try again")
                }
            })

        // A biometric-only prompt needs a negative button text, or build() throws
        // IllegalArgumentException. Pressing that button reports ERROR_NEGATIVE_BUTTON, which
        // finishes the activity.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_login_title))
            .setSubtitle(getString(R.string.biometric_login_subtitle))
            .setNegativeButtonText(getString(android.R.string.cancel))
            .build()
    }

    /**
     * Opens the prompt; the outcome arrives asynchronously through the callback set up above. The
     * error callback calls this again after a timeout or unprocessable input, which reopens a
     * fresh prompt.
     */
    private fun authenticateForSettings() {
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Composes the settings screen once the caller has decided that access is allowed. versionName
     * comes in as a parameter, so the package manager lookup runs before composition and never
     * inside it.
     */
    private fun initializeUI(
        settingsManager: SettingsManager,
        initialSettings: UserSettings,
        versionName: String
    ) {
        setContent {
            // The scope is tied to this composition. A save launched from the screen is cancelled
            // if the composition is disposed, for example when the activity is destroyed before
            // the write completes.
            val scope = rememberCoroutineScope()

            // The theme follows initialSettings.darkMode, which is fixed when setContent runs.
            // Changing the dark mode option in the Others tab does not re-theme this screen until
            // initializeUI runs again.
            SelraVelVisuTheme(darkTheme = initialSettings.darkMode) {
                SettingsScreen(
                    currentSettingsProp = initialSettings,
                    version = versionName,
                    onClose = { finish() },
                    onSaveExternal = { updatedSettings, doNotClose ->
                        scope.launch {
                            // The write completes before the shortcuts are synced and before
                            // finish(), because all three run in order in one coroutine. Finishing
                            // first would dispose the composition, cancel this scope and could
                            // drop the save.
                            settingsManager.saveAllSettings(updatedSettings)
                            // The shortcut sync gets the same updatedSettings that were just
                            // saved. The shortcuts therefore match the stored projects, including
                            // any project created, renamed or deleted a moment ago.
                            syncProjectShortcuts(this@SettingsActivity, updatedSettings)
                            // null and false both close the activity with RESULT_OK; only true
                            // keeps it open. createProject, deleteProject, renameProject and
                            // saveTab all pass true, so those actions save without leaving the
                            // screen.
                            if (doNotClose != true) { // Проверяем, что значение не true
                                setResult(RESULT_OK)
                                finish()
                            }
                        }
                    }
                )
            }
        }
    }
}

// Index of the tab for matter fabrics.
internal const val MATTER_TAB_INDEX = 4
/**
 * Compose snapshot state at file level, so any composable that reads it recomposes when it
 * changes. Its setter is private to this file, and only checkBiometricsAvailable writes it. It
 * stays false until that function has run once.
 */
var hasBiometrics by mutableStateOf(false)
	private set

/**
 * An informational dialog with an optional do-not-show-again checkbox. onDismiss receives the
 * checkbox value when OK is pressed. It always receives false when the dialog is dismissed by
 * tapping outside or by pressing back, so that kind of dismiss never suppresses future hints.
 */
@Composable
fun ShowMessageDialog(message: String, showCheckbox: Boolean = false, onDismiss: (Boolean) -> Unit) {

	// Remembered inside the dialog, so the box starts unchecked each time the dialog enters
	// composition. With showCheckbox false the value can never change, and OK always reports
	// false.
	var checkBoxValue by remember { mutableStateOf(false) }

	AlertDialog(
		onDismissRequest = { onDismiss(false) },
		confirmButton = {
			TextButton(onClick = { onDismiss(checkBoxValue) }) {
				Text(text = stringResource(id = R.string.btn_ok))
			}
		},
		title = {
			Text(
				text = stringResource(id = R.string.info),
				style = MaterialTheme.typography.headlineSmall
			)
		},
		text = {

			Column(
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start
			) {
				Text(text = message)
				if (showCheckbox) {
					Spacer(modifier = Modifier.height(16.dp))
					// The whole row is clickable, so a tap on the label toggles the box too. The
					// Checkbox keeps its own onCheckedChange, which handles taps on the box
					// itself.
					Row(
						modifier = Modifier.clickable { checkBoxValue = !checkBoxValue },
						verticalAlignment = Alignment.CenterVertically
					) {
						Checkbox(checked = checkBoxValue, onCheckedChange = { checkBoxValue = it })
						Text(
							text = stringResource(id = R.string.do_not_show_again),
							modifier = Modifier.padding(start = 8.dp)
						)
					}
				}
			}
		},
	)
}

// Settings screen: keeps every field of the selected project in its own state,
// syncs those states from the selected project and shows the tabbed scaffold.
@Composable
fun SettingsScreen(
    currentSettingsProp: UserSettings,
    version: String,
    onClose: () -> Unit,
    onSaveExternal: (UserSettings, Boolean?) -> Unit
) {
    // A local copy of the settings, remembered from the first value of currentSettingsProp. Later
    // changes to the parameter are ignored, and from then on onSaveAndClose is what updates this
    // copy.
    val currentSettings = remember { mutableStateOf(currentSettingsProp) }

    // Updates the local copy before forwarding, so every composable that reads currentSettings
    // sees the saved values on the next frame, even before the activity's coroutine has written
    // them to storage. The wrapper is keyed on onSaveExternal, so a new callback from the caller
    // gets a new wrapper.
    val onSaveAndClose = remember(onSaveExternal) {
        { settings: UserSettings, doNotClose: Boolean? ->
            currentSettings.value = settings
            onSaveExternal(settings, doNotClose)
        }
    }

    // The tab currently drawn. It starts at 0 and moves through the tab row and through the effect
    // that follows the saved settingsTab.
    val currentSettingsTab = remember { mutableIntStateOf(0) }

    // Rebuilt on each composition from string resources. The list order defines the indices that
    // SettingsTabContents switches on: 0 local, 1 cloud, 2 application, 3 others, and 4 Matter,
    // which equals MATTER_TAB_INDEX.
    val tabs = listOf(
        stringResource(R.string.tab_local),
        stringResource(R.string.tab_cloud),
        stringResource(R.string.tab_application),
        stringResource(R.string.tab_others),
        stringResource(R.string.tab_matter)
    )

    // Matter commissioning: launcher for the commissioning activity result
    val context = LocalContext.current
    // Launches the commissioning UI returned by the Matter client. The result is only logged;
    // nothing in this screen changes when the commissioning activity returns.
    val commissioningLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult()
    ) { _ ->
        Log.i("Matter", "Commissioning activity result received")
    }

    // This state is shared by the bottom bar and the tab contents. It starts as null until the
    // bottom bar sets true (save) or false (cancel), which shows the open-settings hint.
    val openSettingsHint = remember { mutableStateOf<Boolean?>(null) }
    // null hides the credentials hint. The local tab's connection callback sets it to true, and
    // dismissing the hint sets it back to null.
    val credentialsPrompt = remember { mutableStateOf<Boolean?>(null) }

    // The name of the project whose fields are being edited. It starts from the saved selection.
    // The project helpers and the missing-URL dialog change it, and each change reloads the fields
    // through the LaunchedEffect below.
    val selectedProject = remember { mutableStateOf(currentSettings.value.selectedProject) }
    // Holds which project dialog is open: CREATE, RENAME, DELETE, or null for none. The top bar
    // opens a dialog; each cancel and each successful confirm sets this back to null.
    val dialogMode = remember { mutableStateOf<ProjectDialogMode?>(null) }
    val nameInput = remember { mutableStateOf("") }
    // The error shown under the name field of the create and rename dialogs. A failed
    // validateProjectName fills it. Typing, or opening the create or rename dialog, clears it.
    val nameError = remember { mutableStateOf<Int?>(null) }
    // This state is passed to both the top bar and the dialogs together with nameError.
    val projectNameToEdit = remember { mutableStateOf("") }
    // This state is shared by the bottom bar and the dialogs: the name of a project without a
    // local URL.
    val missingLocalUrl = remember { mutableStateOf<String?>(null) }

    // Global states
    val darkMode            = remember { mutableStateOf(currentSettings.value.darkMode) }
    // These global fields belong to no project. The dirty check compares them with currentSettings
    // directly, and the reload effect copies them from currentSettings rather than from the
    // project.
    val locale              = remember { mutableStateOf(currentSettings.value.locale) }
    val protectSettings     = remember { mutableStateOf(currentSettings.value.protectSettings) }
    val protectStartup      = remember { mutableStateOf(currentSettings.value.protectStartup) }
    val deviceName          = remember { mutableStateOf(currentSettings.value.deviceName) }

    // Selected project states
    val project = currentSettings.value.projects.getOrElse(selectedProject.value) { Project() }
    // project is looked up on every composition, and a name missing from the map yields a default
    // Project(), so the screen never works with a null project. Each per-project field gets its
    // own holder, filled once from project on the first composition. Later project switches don't
    // recreate the holders; the LaunchedEffect below writes the new values into them.
    val localName       = remember { mutableStateOf(project.localUsername) }
    val localPassword   = remember { mutableStateOf(project.localPassword) }
    val localUrl        = remember { mutableStateOf(project.localUrl) }
    val cloudName       = remember { mutableStateOf(project.cloudUsername) }
    val cloudPassword   = remember { mutableStateOf(project.cloudPassword) }
    val cloudWlan       = remember { mutableStateOf(project.cloudWlanSsids) }
    val cloudType       = remember { mutableStateOf(project.cloudType) }
    val cloudUrl        = remember { mutableStateOf(project.cloudUrl) }
    val appType         = remember { mutableStateOf(project.appType) }
    val appProjectName  = remember { mutableStateOf(project.appProjectName) }
    val appPostfix      = remember { mutableStateOf(project.appPostfix) }
    val othersNavBar    = remember { mutableStateOf(project.othersNavBarActive) }
    val othersStatusBarColor = remember { mutableStateOf(project.othersStatusBarColor) }
    val othersStatusBarActive = remember { mutableStateOf(project.othersStatusBarActive) }
    val othersOrientation = remember { mutableStateOf(project.othersOrientation) }
    val othersZoomAllowed = remember { mutableStateOf(project.othersZoomAllowed) }
    val othersScrollAllowed = remember { mutableStateOf(project.othersScrollAllowed) }
    val othersShowProLogo = remember { mutableStateOf(project.othersShowProLogo) }
    val othersInstanceId = remember { mutableStateOf(project.othersInstanceId) }
    val othersReloadOrientation = remember { mutableStateOf(project.othersReloadOrientation) }
    val othersInitialScale = remember { mutableStateOf(project.othersInitialScale) }
    val othersInitialScaleLandscape = remember { mutableStateOf(project.othersInitialScaleLandscape) }
    val othersReloadIfGetActive = remember { mutableStateOf(project.othersReloadIfGetActive) }
    val othersKeepAwake = remember { mutableStateOf(project.othersKeepAwake) }
    val othersAutoZoom = remember { mutableStateOf(project.othersAutoZoom) }
    val othersForceFullscreen = remember { mutableStateOf(project.othersForceFullscreen) }
    val othersDimAfterSec = remember { mutableStateOf(project.othersDimAfterSec) }
    val othersDimToLevel = remember { mutableStateOf(project.othersDimToLevel) }
    val othersStartPageAfterSec = remember { mutableStateOf(project.othersStartPageAfterSec) }
    val othersBatteryActive = remember { mutableStateOf(project.othersBatteryActive) }
    val othersLocationActive = remember { mutableStateOf(project.othersLocationActive) }
    val othersSyncBrightness = remember { mutableStateOf(project.othersSyncBrightness) }
    val othersVpnDetection = remember { mutableStateOf(project.othersVpnDetection) }
    val othersVpnAutoConfirm = remember { mutableStateOf(project.othersVpnAutoConfirm) }
    val othersTwoFingerReload = remember { mutableStateOf(project.othersTwoFingerReload) }
    val othersAllowSelfSignedCerts = remember { mutableStateOf(project.othersAllowSelfSignedCerts) }

    // Load the selected project into the states

    // A tab switch stores only settingsTab, which must not reload the fields over unsaved edits.
    LaunchedEffect(currentSettings.value.copy(settingsTab = null), selectedProject.value) {
        // The effect also runs on the first composition, where it rewrites the values the holders
        // were created with. Afterwards it runs whenever the saved settings (ignoring settingsTab)
        // or the selected name change. It then overwrites every field, so any edit not yet folded
        // into currentSettings is replaced by the stored value.
        val p = currentSettings.value.projects.getOrElse(selectedProject.value) { Project() }
        localName.value           = p.localUsername
        localPassword.value       = p.localPassword
        localUrl.value            = p.localUrl
        cloudName.value           = p.cloudUsername
        cloudPassword.value       = p.cloudPassword
        cloudWlan.value           = p.cloudWlanSsids
        cloudType.value           = p.cloudType
        cloudUrl.value            = p.cloudUrl
        appType.value             = p.appType
        appProjectName.value      = p.appProjectName
        appPostfix.value          = p.appPostfix
        // The global fields are reloaded from currentSettings in the same pass, so a save that
        // changes them anywhere is also reflected here.
        darkMode.value            = currentSettings.value.darkMode
        locale.value              = currentSettings.value.locale
        deviceName.value          = currentSettings.value.deviceName
        protectStartup.value      = currentSettings.value.protectStartup
        protectSettings.value     = currentSettings.value.protectSettings
        othersNavBar.value        = p.othersNavBarActive
        othersStatusBarColor.value = p.othersStatusBarColor
        othersStatusBarActive.value = p.othersStatusBarActive
        othersOrientation.value = p.othersOrientation
        othersZoomAllowed.value = p.othersZoomAllowed
        othersScrollAllowed.value = p.othersScrollAllowed
        othersShowProLogo.value = p.othersShowProLogo
        othersInstanceId.value = p.othersInstanceId
        othersReloadOrientation.value = p.othersReloadOrientation
        othersInitialScale.value = p.othersInitialScale
        othersInitialScaleLandscape.value = p.othersInitialScaleLandscape
        othersReloadIfGetActive.value = p.othersReloadIfGetActive
        othersKeepAwake.value = p.othersKeepAwake
        othersAutoZoom.value = p.othersAutoZoom
        othersForceFullscreen.value = p.othersForceFullscreen
        othersDimAfterSec.value = p.othersDimAfterSec
        othersDimToLevel.value = p.othersDimToLevel
        othersStartPageAfterSec.value = p.othersStartPageAfterSec
        othersBatteryActive.value = p.othersBatteryActive
        othersLocationActive.value = p.othersLocationActive
        othersSyncBrightness.value = p.othersSyncBrightness
        othersVpnDetection.value = p.othersVpnDetection
        othersVpnAutoConfirm.value = p.othersVpnAutoConfirm
        othersTwoFingerReload.value = p.othersTwoFingerReload
        othersAllowSelfSignedCerts.value = p.othersAllowSelfSignedCerts
    }

    // Dirty check
    val isDirty = remember(
        localName.value, localPassword.value, localUrl.value,
        cloudName.value, cloudPassword.value, cloudWlan.value, cloudType.value, cloudUrl.value,
        darkMode.value, locale.value, deviceName.value,
        appType.value, appProjectName.value, appPostfix.value,
        othersNavBar.value, othersStatusBarColor.value, othersStatusBarActive.value, othersOrientation.value,
        othersZoomAllowed.value, othersScrollAllowed.value,
        othersShowProLogo.value, othersInstanceId.value, othersReloadOrientation.value,
        othersInitialScale.value, othersInitialScaleLandscape.value, othersReloadIfGetActive.value,
        othersKeepAwake.value, othersAutoZoom.value, othersForceFullscreen.value,
        othersDimAfterSec.value, othersDimToLevel.value, othersStartPageAfterSec.value,
        othersBatteryActive.value, othersLocationActive.value, othersSyncBrightness.value,
        othersVpnDetection.value, othersVpnAutoConfirm.value, othersTwoFingerReload.value,
        othersAllowSelfSignedCerts.value,
        protectSettings.value, protectStartup.value, currentSettings.value
    ) {
        localName.value != project.localUsername ||
                localPassword.value != project.localPassword ||
                localUrl.value != project.localUrl ||
                cloudName.value != project.cloudUsername ||
                cloudPassword.value != project.cloudPassword ||
                cloudWlan.value != project.cloudWlanSsids ||
                cloudType.value != project.cloudType ||
                cloudUrl.value != project.cloudUrl ||
                darkMode.value != currentSettings.value.darkMode ||
                locale.value != currentSettings.value.locale ||
                deviceName.value != currentSettings.value.deviceName ||
                appType.value != project.appType ||
                appProjectName.value != project.appProjectName ||
                appPostfix.value != project.appPostfix ||
                othersNavBar.value != project.othersNavBarActive ||
                othersStatusBarColor.value != project.othersStatusBarColor ||
                othersStatusBarActive.value != project.othersStatusBarActive ||
                othersOrientation.value != project.othersOrientation ||
                othersZoomAllowed.value != project.othersZoomAllowed ||
                othersScrollAllowed.value != project.othersScrollAllowed ||
                othersShowProLogo.value != project.othersShowProLogo ||
                othersInstanceId.value != project.othersInstanceId ||
                othersReloadOrientation.value != project.othersReloadOrientation ||
                othersInitialScale.value != project.othersInitialScale ||
                othersInitialScaleLandscape.value != project.othersInitialScaleLandscape ||
                othersReloadIfGetActive.value != project.othersReloadIfGetActive ||
                othersKeepAwake.value != project.othersKeepAwake ||
                othersAutoZoom.value != project.othersAutoZoom ||
                othersForceFullscreen.value != project.othersForceFullscreen ||
                othersDimAfterSec.value != project.othersDimAfterSec ||
                othersDimToLevel.value != project.othersDimToLevel ||
                othersStartPageAfterSec.value != project.othersStartPageAfterSec ||
                othersBatteryActive.value != project.othersBatteryActive ||
                othersLocationActive.value != project.othersLocationActive ||
                othersSyncBrightness.value != project.othersSyncBrightness ||
                othersVpnDetection.value != project.othersVpnDetection ||
                othersVpnAutoConfirm.value != project.othersVpnAutoConfirm ||
                othersTwoFingerReload.value != project.othersTwoFingerReload ||
                othersAllowSelfSignedCerts.value != project.othersAllowSelfSignedCerts ||
                protectSettings.value != currentSettings.value.protectSettings ||
                protectStartup.value != currentSettings.value.protectStartup
    }

    // Reset if state changed from outside
    LaunchedEffect(currentSettings.value.settingsTab) {
        // The saved settingsTab is nullable, and null counts as tab 0. The guard skips the write
        // when the drawn tab already matches, for example after a click that set the local index
        // before saving it.
        if (currentSettingsTab.intValue != currentSettings.value.settingsTab) {
            currentSettingsTab.intValue = currentSettings.value.settingsTab ?: 0
        }
    }

    // statusBarsPadding and navigationBarsPadding keep the bars and the content clear of the
    // system bars. The top bar, bottom bar, tab contents and dialogs all get the same state
    // holders, so an edit made in one of them is seen by the others without any copying.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
        topBar = {
            SettingsTopBar(
                project,
                onSaveAndClose,
                currentSettings,
                selectedProject,
                darkMode,
                locale,
                deviceName,
                protectStartup,
                protectSettings,
                localName,
                localPassword,
                localUrl,
                cloudName,
                cloudPassword,
                cloudWlan,
                cloudType,
                cloudUrl,
                appType,
                appProjectName,
                appPostfix,
                othersNavBar,
                othersStatusBarColor,
                othersStatusBarActive,
                othersOrientation,
                othersZoomAllowed,
                othersScrollAllowed,
                othersShowProLogo,
                othersInstanceId,
                othersReloadOrientation,
                othersInitialScale,
                othersInitialScaleLandscape,
                othersReloadIfGetActive,
                othersKeepAwake,
                othersAutoZoom,
                othersForceFullscreen,
                othersDimAfterSec,
                othersDimToLevel,
                othersStartPageAfterSec,
                othersBatteryActive,
                othersLocationActive,
                othersSyncBrightness,
                othersVpnDetection,
                othersVpnAutoConfirm,
                othersTwoFingerReload,
                othersAllowSelfSignedCerts,
                nameInput,
                nameError,
                dialogMode,
                projectNameToEdit,
                currentSettingsTab,
                tabs
            )
        },
        bottomBar = {
            SettingsBottomBar(
                project,
                onSaveAndClose,
                isDirty,
                onClose,
                currentSettings,
                selectedProject,
                localUrl,
                missingLocalUrl,
                darkMode,
                locale,
                deviceName,
                protectStartup,
                protectSettings,
                localName,
                localPassword,
                cloudName,
                cloudPassword,
                cloudWlan,
                cloudType,
                cloudUrl,
                appType,
                appProjectName,
                appPostfix,
                othersNavBar,
                othersStatusBarColor,
                othersStatusBarActive,
                othersOrientation,
                othersZoomAllowed,
                othersScrollAllowed,
                othersShowProLogo,
                othersInstanceId,
                othersReloadOrientation,
                othersInitialScale,
                othersInitialScaleLandscape,
                othersReloadIfGetActive,
                othersKeepAwake,
                othersAutoZoom,
                othersForceFullscreen,
                othersDimAfterSec,
                othersDimToLevel,
                othersStartPageAfterSec,
                othersBatteryActive,
                othersLocationActive,
                othersSyncBrightness,
                othersVpnDetection,
                othersVpnAutoConfirm,
                othersTwoFingerReload,
                othersAllowSelfSignedCerts,
                openSettingsHint
            )
        },
        content = { innerPadding ->
            // The calls below pass their arguments in the order each callee declares.
            SettingsTabContents(
                onSaveAndClose,
                project,
                onClose,
                context,
                commissioningLauncher,
                version,
                openSettingsHint,
                currentSettings,
                darkMode,
                locale,
                deviceName,
                protectStartup,
                protectSettings,
                selectedProject,
                localName,
                localPassword,
                localUrl,
                cloudName,
                cloudPassword,
                cloudWlan,
                cloudType,
                cloudUrl,
                appType,
                appProjectName,
                appPostfix,
                othersNavBar,
                othersStatusBarColor,
                othersStatusBarActive,
                othersOrientation,
                othersZoomAllowed,
                othersScrollAllowed,
                othersShowProLogo,
                othersInstanceId,
                othersReloadOrientation,
                othersInitialScale,
                othersInitialScaleLandscape,
                othersReloadIfGetActive,
                othersKeepAwake,
                othersAutoZoom,
                othersForceFullscreen,
                othersDimAfterSec,
                othersDimToLevel,
                othersStartPageAfterSec,
                othersBatteryActive,
                othersLocationActive,
                othersSyncBrightness,
                othersVpnDetection,
                othersVpnAutoConfirm,
                othersTwoFingerReload,
                othersAllowSelfSignedCerts,
                credentialsPrompt,
                currentSettingsTab,
                innerPadding
            )

            SettingsDialogs(
                onSaveAndClose,
                project,
                currentSettings,
                darkMode,
                locale,
                deviceName,
                protectStartup,
                protectSettings,
                selectedProject,
                localName,
                localPassword,
                localUrl,
                cloudName,
                cloudPassword,
                cloudWlan,
                cloudType,
                cloudUrl,
                appType,
                appProjectName,
                appPostfix,
                othersNavBar,
                othersStatusBarColor,
                othersStatusBarActive,
                othersOrientation,
                othersZoomAllowed,
                othersScrollAllowed,
                othersShowProLogo,
                othersInstanceId,
                othersReloadOrientation,
                othersInitialScale,
                othersInitialScaleLandscape,
                othersReloadIfGetActive,
                othersKeepAwake,
                othersAutoZoom,
                othersForceFullscreen,
                othersDimAfterSec,
                othersDimToLevel,
                othersStartPageAfterSec,
                othersBatteryActive,
                othersLocationActive,
                othersSyncBrightness,
                othersVpnDetection,
                othersVpnAutoConfirm,
                othersTwoFingerReload,
                othersAllowSelfSignedCerts,
                missingLocalUrl,
                currentSettingsTab,
                dialogMode,
                nameInput,
                nameError,
                projectNameToEdit
            )
        }
    )
}

// Adds a new empty project and selects it; at most three projects are kept.
// The edits of the currently selected project are stored before switching.
private fun createProject(
	onSave: (UserSettings, doNotClose: Boolean?) -> Unit,
	settings: MutableState<UserSettings>,
	darkMode: MutableState<Boolean?>,
	locale: MutableState<Languages?>,
	deviceName: MutableState<String>,
	protectStartup: MutableState<Boolean>,
	protectSettings: MutableState<Boolean>,
	selectedName: MutableState<String>,
	project: Project,
	localName: MutableState<String>,
	localPassword: MutableState<String>,
	localUrl: MutableState<String>,
	cloudName: MutableState<String>,
	cloudPassword: MutableState<String>,
	cloudWlan: MutableState<String>,
	cloudType: MutableState<CloudType>,
	cloudUrl: MutableState<String>,
	appType: MutableState<AppType>,
	appProjectName: MutableState<String>,
	appPostfix: MutableState<String>,
	othersNavBar: MutableState<BarVisibilityType>,
	othersStatusBarColor: MutableState<String?>,
	othersStatusBarActive: MutableState<BarVisibilityType>,
	othersOrientation: MutableState<Orientation?>,
	othersZoomAllowed: MutableState<Boolean>,
	othersScrollAllowed: MutableState<Boolean>,
	othersShowProLogo: MutableState<Boolean>,
	othersInstanceId: MutableState<String>,
	othersReloadOrientation: MutableState<Boolean>,
	othersInitialScale: MutableState<Float>,
	othersInitialScaleLandscape: MutableState<Float>,
	othersReloadIfGetActive: MutableState<Boolean>,
	othersKeepAwake: MutableState<Boolean>,
	othersAutoZoom: MutableState<Boolean>,
	othersForceFullscreen: MutableState<Boolean>,
	othersDimAfterSec: MutableState<Int>,
	othersDimToLevel: MutableState<Int>,
	othersStartPageAfterSec: MutableState<Int>,
	othersBatteryActive: MutableState<Boolean>,
	othersLocationActive: MutableState<Boolean>,
	othersSyncBrightness: MutableState<Boolean>,
	othersVpnDetection: MutableState<Boolean>,
	othersVpnAutoConfirm: MutableState<Boolean>,
	othersTwoFingerReload: MutableState<Boolean>,
	othersAllowSelfSignedCerts: MutableState<Boolean>,
	name: String
) {
	// Returns without saving and without changing the selection once MAX_PROJECTS names exist. The
	// create dialog still closes afterwards, so the user sees no error in this case.
	if (readSettings(settings).projects.size >= MAX_PROJECTS) return
	// Builds the saved settings in one step. The global fields come from their holders, the
	// current project's edits are stored under its name, the new empty Project is added under
	// name, and selectedProject is set to name. Map plus replaces an existing key, so the edits
	// overwrite the stored copy of the current project. For example, projects {default, A} with A
	// selected and name "B" give {default, A with edits, B empty}, with B selected.
	onSave(
		snapshotTopLevel(settings, darkMode, locale, deviceName, protectStartup, protectSettings, null).copy(
			projects = readSettings(settings).projects +
				(readSelectedName(selectedName) to snapshotCurrentProject(
					project, localName, localPassword, localUrl, cloudName, cloudPassword, cloudWlan, cloudType, cloudUrl, appType, appProjectName,
					appPostfix, othersNavBar, othersStatusBarColor, othersStatusBarActive, othersOrientation, othersZoomAllowed,
					othersScrollAllowed, othersShowProLogo, othersInstanceId, othersReloadOrientation, othersInitialScale, othersInitialScaleLandscape, othersReloadIfGetActive, othersKeepAwake,
					othersAutoZoom, othersForceFullscreen, othersDimAfterSec, othersDimToLevel, othersStartPageAfterSec, othersBatteryActive, othersLocationActive, othersSyncBrightness, othersVpnDetection,
					othersVpnAutoConfirm, othersTwoFingerReload, othersAllowSelfSignedCerts
				)) +
				(name to Project()),
			selectedProject = name
		),
		true
	)
	// The selected name changes only after the save. When the reload effect then runs,
	// currentSettings already contains the new project, and the fields are filled from it.
	writeSelectedName(selectedName, name)
}

// Removes a project; the "default" project can't be deleted. Deleting the selected project
// falls back to "default".
private fun deleteProject(
	onSave: (UserSettings, doNotClose: Boolean?) -> Unit,
	selectedName: MutableState<String>,
	settings: MutableState<UserSettings>,
	project: Project,
	localName: MutableState<String>,
	localPassword: MutableState<String>,
	localUrl: MutableState<String>,
	cloudName: MutableState<String>,
	cloudPassword: MutableState<String>,
	cloudWlan: MutableState<String>,
	cloudType: MutableState<CloudType>,
	cloudUrl: MutableState<String>,
	appType: MutableState<AppType>,
	appProjectName: MutableState<String>,
	appPostfix: MutableState<String>,
	othersNavBar: MutableState<BarVisibilityType>,
	othersStatusBarColor: MutableState<String?>,
	othersStatusBarActive: MutableState<BarVisibilityType>,
	othersOrientation: MutableState<Orientation?>,
	othersZoomAllowed: MutableState<Boolean>,
	othersScrollAllowed: MutableState<Boolean>,
	othersShowProLogo: MutableState<Boolean>,
	othersInstanceId: MutableState<String>,
	othersReloadOrientation: MutableState<Boolean>,
	othersInitialScale: MutableState<Float>,
	othersInitialScaleLandscape: MutableState<Float>,
	othersReloadIfGetActive: MutableState<Boolean>,
	othersKeepAwake: MutableState<Boolean>,
	othersAutoZoom: MutableState<Boolean>,
	othersForceFullscreen: MutableState<Boolean>,
	othersDimAfterSec: MutableState<Int>,
	othersDimToLevel: MutableState<Int>,
	othersStartPageAfterSec: MutableState<Int>,
	othersBatteryActive: MutableState<Boolean>,
	othersLocationActive: MutableState<Boolean>,
	othersSyncBrightness: MutableState<Boolean>,
	othersVpnDetection: MutableState<Boolean>,
	othersVpnAutoConfirm: MutableState<Boolean>,
	othersTwoFingerReload: MutableState<Boolean>,
	othersAllowSelfSignedCerts: MutableState<Boolean>,
	darkMode: MutableState<Boolean?>,
	locale: MutableState<Languages?>,
	deviceName: MutableState<String>,
	protectStartup: MutableState<Boolean>,
	protectSettings: MutableState<Boolean>,
	name: String
) {
	if (name == "default") return
	// Deleting a different project keeps the current selection. Deleting the selected one moves
	// the selection to "default".
	val next = if (readSelectedName(selectedName) != name) readSelectedName(selectedName) else "default"
	// When the selected project is the one being deleted, its unsaved edits are dropped. Otherwise
	// those edits are folded into the map first so they survive the save. Example: {default, A, B}
	// with A selected and name B gives {default, A with edits}, with A selected; with name A it
	// gives {default, B}, with default selected.
	val projects =
		if (readSelectedName(selectedName) == name) readSettings(settings).projects
		else readSettings(settings).projects +
			(readSelectedName(selectedName) to snapshotCurrentProject(
				project, localName, localPassword, localUrl, cloudName, cloudPassword, cloudWlan, cloudType, cloudUrl, appType, appProjectName,
				appPostfix, othersNavBar, othersStatusBarColor, othersStatusBarActive, othersOrientation, othersZoomAllowed,
				othersScrollAllowed, othersShowProLogo, othersInstanceId, othersReloadOrientation, othersInitialScale, othersInitialScaleLandscape, othersReloadIfGetActive, othersKeepAwake,
				othersAutoZoom, othersForceFullscreen, othersDimAfterSec, othersDimToLevel, othersStartPageAfterSec, othersBatteryActive, othersLocationActive, othersSyncBrightness, othersVpnDetection,
				othersVpnAutoConfirm, othersTwoFingerReload, othersAllowSelfSignedCerts
			))
	// Removing a name that is not in the map leaves the map unchanged, so this call still saves
	// the other edits.
	onSave(
		snapshotTopLevel(settings, darkMode, locale, deviceName, protectStartup, protectSettings, null).copy(
			projects = projects - name,
			selectedProject = next
		),
		true
	)
	// The selection is updated after the save, which triggers the reload effect and fills the
	// fields from next. Deleting the selected project therefore shows the stored values of
	// default.
	writeSelectedName(selectedName, next)
}

// Moves a project to a new name; the "default" project keeps its name.
private fun renameProject(
	onSave: (UserSettings, doNotClose: Boolean?) -> Unit,
	selectedName: MutableState<String>,
	project: Project,
	localName: MutableState<String>,
	localPassword: MutableState<String>,
	localUrl: MutableState<String>,
	cloudName: MutableState<String>,
	cloudPassword: MutableState<String>,
	cloudWlan: MutableState<String>,
	cloudType: MutableState<CloudType>,
	cloudUrl: MutableState<String>,
	appType: MutableState<AppType>,
	appProjectName: MutableState<String>,
	appPostfix: MutableState<String>,
	othersNavBar: MutableState<BarVisibilityType>,
	othersStatusBarColor: MutableState<String?>,
	othersStatusBarActive: MutableState<BarVisibilityType>,
	othersOrientation: MutableState<Orientation?>,
	othersZoomAllowed: MutableState<Boolean>,
	othersScrollAllowed: MutableState<Boolean>,
	othersShowProLogo: MutableState<Boolean>,
	othersInstanceId: MutableState<String>,
	othersReloadOrientation: MutableState<Boolean>,
	othersInitialScale: MutableState<Float>,
	othersInitialScaleLandscape: MutableState<Float>,
	othersReloadIfGetActive: MutableState<Boolean>,
	othersKeepAwake: MutableState<Boolean>,
	othersAutoZoom: MutableState<Boolean>,
	othersForceFullscreen: MutableState<Boolean>,
	othersDimAfterSec: MutableState<Int>,
	othersDimToLevel: MutableState<Int>,
	othersStartPageAfterSec: MutableState<Int>,
	othersBatteryActive: MutableState<Boolean>,
	othersLocationActive: MutableState<Boolean>,
	othersSyncBrightness: MutableState<Boolean>,
	othersVpnDetection: MutableState<Boolean>,
	othersVpnAutoConfirm: MutableState<Boolean>,
	othersTwoFingerReload: MutableState<Boolean>,
	othersAllowSelfSignedCerts: MutableState<Boolean>,
	settings: MutableState<UserSettings>,
	darkMode: MutableState<Boolean?>,
	locale: MutableState<Languages?>,
	deviceName: MutableState<String>,
	protectStartup: MutableState<Boolean>,
	protectSettings: MutableState<Boolean>,
	oldName: String,
	newName: String
) {
	// Nothing is saved for "default" or for an unchanged name. The rename dialog validates the new
	// name before it calls this.
	if (oldName == "default" || newName == oldName) return
	// The project moved to newName holds the live edits when the selected project is renamed, and
	// the stored copy otherwise. If oldName is not in the map, the function returns without saving
	// anything.
	val renamed =
		if (readSelectedName(selectedName) == oldName) snapshotCurrentProject(
			project, localName, localPassword, localUrl, cloudName, cloudPassword, cloudWlan, cloudType, cloudUrl, appType, appProjectName,
			appPostfix, othersNavBar, othersStatusBarColor, othersStatusBarActive, othersOrientation, othersZoomAllowed,
			othersScrollAllowed, othersShowProLogo, othersInstanceId, othersReloadOrientation, othersInitialScale, othersInitialScaleLandscape, othersReloadIfGetActive, othersKeepAwake,
			othersAutoZoom, othersForceFullscreen, othersDimAfterSec, othersDimToLevel, othersStartPageAfterSec, othersBatteryActive, othersLocationActive, othersSyncBrightness, othersVpnDetection,
			othersVpnAutoConfirm, othersTwoFingerReload, othersAllowSelfSignedCerts
		)
		else readSettings(settings).projects[oldName] ?: return
	// Builds the map without oldName, folding in the edits of the selected project first when that
	// project is a different one. Example: {default, A} with default selected, renaming A to C
	// gives {default with edits} here and {default, C} after newName is added. With A selected it
	// gives {default} here and then {default, C holding A's live edits}.
	val projects =
		if (readSelectedName(selectedName) == oldName) readSettings(settings).projects - oldName
		else readSettings(settings).projects +
			(readSelectedName(selectedName) to snapshotCurrentProject(
				project, localName, localPassword, localUrl, cloudName, cloudPassword, cloudWlan, cloudType, cloudUrl, appType, appProjectName,
				appPostfix, othersNavBar, othersStatusBarColor, othersStatusBarActive, othersOrientation, othersZoomAllowed,
				othersScrollAllowed, othersShowProLogo, othersInstanceId, othersReloadOrientation, othersInitialScale, othersInitialScaleLandscape, othersReloadIfGetActive, othersKeepAwake,
				othersAutoZoom, othersForceFullscreen, othersDimAfterSec, othersDimToLevel, othersStartPageAfterSec, othersBatteryActive, othersLocationActive, othersSyncBrightness, othersVpnDetection,
				othersVpnAutoConfirm, othersTwoFingerReload, othersAllowSelfSignedCerts
			)) - oldName
	// The selection follows the renamed project only if that project was the selected one;
	// otherwise it stays on the current name.
	val selected = if (readSelectedName(selectedName) == oldName) newName else readSelectedName(selectedName)
	// newName is added last, so a stored project already under newName would be replaced by the
	// renamed one.
	onSave(
		snapshotTopLevel(settings, darkMode, locale, deviceName, protectStartup, protectSettings, null).copy(
			projects = projects + (newName to renamed),
			selectedProject = selected
		),
		true
	)
	// The selection is written after the save, so the reload effect finds newName in
	// currentSettings. The fields then show the same values they held before the rename.
	writeSelectedName(selectedName, selected)
}

/**
 * Stores the tab index in the saved settings with doNotClose true, so the activity stays open. It
 * copies currentSettings rather than the field holders, so unsaved field edits are neither saved
 * nor lost. The reload effect's key ignores settingsTab, so the fields are not overwritten either.
 */
internal fun saveTab(
	onSave: (UserSettings, doNotClose: Boolean?) -> Unit,
	settings: MutableState<UserSettings>,
	index: Int
) {
	onSave(readSettings(settings).copy(settingsTab = index), true)
}

// Project picker above the tab row of the settings screen.
@Composable
private fun SettingsTopBar(
	project: Project,
	onSave: (UserSettings, doNotClose: Boolean?) -> Unit,
	settings: MutableState<UserSettings>,
	selectedName: MutableState<String>,
	darkMode: MutableState<Boolean?>,
	locale: MutableState<Languages?>,
	deviceName: MutableState<String>,
	protectStartup: MutableState<Boolean>,
	protectSettings: MutableState<Boolean>,
	localName: MutableState<String>,
	localPassword: MutableState<String>,
	localUrl: MutableState<String>,
	cloudName: MutableState<String>,
	cloudPassword: MutableState<String>,
	cloudWlan: MutableState<String>,
	cloudType: MutableState<CloudType>,
	cloudUrl: MutableState<String>,
	appType: MutableState<AppType>,
	appProjectName: MutableState<String>,
	appPostfix: MutableState<String>,
	othersNavBar: MutableState<BarVisibilityType>,
	othersStatusBarColor: MutableState<String?>,
	othersStatusBarActive: MutableState<BarVisibilityType>,
	othersOrientation: MutableState<Orientation?>,
	othersZoomAllowed: MutableState<Boolean>,
	othersScrollAllowed: MutableState<Boolean>,
	othersShowProLogo: MutableState<Boolean>,
	othersInstanceId: MutableState<String>,
	othersReloadOrientation: MutableState<Boolean>,
	othersInitialScale: MutableState<Float>,
	othersInitialScaleLandscape: MutableState<Float>,
	othersReloadIfGetActive: MutableState<Boolean>,
	othersKeepAwake: MutableState<Boolean>,
	othersAutoZoom: MutableState<Boolean>,
	othersForceFullscreen: MutableState<Boolean>,
	othersDimAfterSec: MutableState<Int>,
	othersDimToLevel: MutableState<Int>,
	othersStartPageAfterSec: MutableState<Int>,
	othersBatteryActive: MutableState<Boolean>,
	othersLocationActive: MutableState<Boolean>,
	othersSyncBrightness: MutableState<Boolean>,
	othersVpnDetection: MutableState<Boolean>,
	othersVpnAutoConfirm: MutableState<Boolean>,
	othersTwoFingerReload: MutableState<Boolean>,
	othersAllowSelfSignedCerts: MutableState<Boolean>,
	nameInput: MutableState<String>,
	nameError: MutableState<Int?>,
	dialogMode: MutableState<ProjectDialogMode?>,
	projectNameToEdit: MutableState<String>,
	tabIndex: MutableIntState,
	tabNames: List<String>
) {
	// The project picker sits above the tab row in one column, and both read the shared holders.
	Column {
		// Names are sorted case-insensitively for display only; for example, "beta", "Alpha" and
		// "default" are shown as Alpha, beta, default. The four lambdas that follow handle, in
		// order: picking a project, opening the create dialog, opening the rename dialog and
		// opening the delete dialog.
		ProjectPicker(
			readSettings(settings).projects.keys.sortedBy { it.lowercase() },
			readSelectedName(selectedName),
			{
				// The picked value is passed as selectProject's last argument, together with every
				// field holder and the project being left.
				selectProject(
					onSave, selectedName, settings, darkMode, locale, deviceName, protectStartup, protectSettings, project,
					localName, localPassword, localUrl, cloudName, cloudPassword, cloudWlan, cloudType, cloudUrl, appType, appProjectName, appPostfix,
					othersNavBar, othersStatusBarColor, othersStatusBarActive, othersOrientation, othersZoomAllowed, othersScrollAllowed,
					othersShowProLogo, othersInstanceId, othersReloadOrientation, othersInitialScale, othersInitialScaleLandscape, othersReloadIfGetActive, othersKeepAwake, othersAutoZoom, othersForceFullscreen,
					othersDimAfterSec, othersDimToLevel, othersStartPageAfterSec, othersBatteryActive, othersLocationActive, othersSyncBrightness, othersVpnDetection, othersVpnAutoConfirm,
					othersTwoFingerReload, othersAllowSelfSignedCerts, it
				)
			},
			{
				// The create dialog always opens blank, with no error carried over from an earlier
				// dialog.
				writeDialogName(nameInput, "")
				writeNameError(nameError, null)
				writeDialogMode(dialogMode, ProjectDialogMode.CREATE)
			},
			{
				// projectNameToEdit records the name at the moment the dialog opens, so the rename
				// applies to that project. The input starts with the current name so it can be
				// edited in place rather than retyped.
				writeRenameSource(projectNameToEdit, readSelectedName(selectedName))
				writeDialogName(nameInput, readSelectedName(selectedName))
				writeNameError(nameError, null)
				writeDialogMode(dialogMode, ProjectDialogMode.RENAME)
			},
			{
				// The delete dialog shows no text field, so nameInput and nameError are left as
				// they are.
				writeRenameSource(projectNameToEdit, readSelectedName(selectedName))
				writeDialogMode(dialogMode, ProjectDialogMode.DELETE)
			}
		)
		// The row's highlight follows the local tab index, not the saved settingsTab, so it moves
		// as soon as a tab is clicked.
		TabRow(selectedTabIndex = readTabIndex(tabIndex)) {
			// A click sets the local index first so the row updates at once, then saves it with
			// doNotClose set.
			settingsTabs(tabNames, onSave, tabIndex, settings)
		}
	}
}

/**
 * Draws the content of the tab chosen by tabIndex, with the open-settings hint and the credentials
 * prompt. All state is owned by the caller; this function only reads and writes the holders it
 * is given.
 */
@Composable
fun SettingsTabContents(
    onAction: (UserSettings, Boolean?) -> Unit,
    project: Project,
    onClose: () -> Unit,
    context: Context,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, *>,
    appVersion: String,
    openSettingsHint: MutableState<Boolean?>,
    currentSettings: MutableState<UserSettings>,
    darkMode: MutableState<Boolean?>,
    locale: MutableState<Languages?>,
    deviceName: MutableState<String>,
    protectStartup: MutableState<Boolean>,
    protectSettings: MutableState<Boolean>,
    selectedProject: MutableState<String>,
    localName: MutableState<String>,
    localPassword: MutableState<String>,
    localUrl: MutableState<String>,
    cloudName: MutableState<String>,
    cloudPassword: MutableState<String>,
    cloudWlan: MutableState<String>,
    cloudType: MutableState<CloudType>,
    cloudUrl: MutableState<String>,
    appType: MutableState<AppType>,
    appProjectName: MutableState<String>,
    appPostfix: MutableState<String>,
    othersNavBar: MutableState<BarVisibilityType>,
    othersStatusBarColor: MutableState<String?>,
    othersStatusBarActive: MutableState<BarVisibilityType>,
    othersOrientation: MutableState<Orientation?>,
    othersZoomAllowed: MutableState<Boolean>,
    othersScrollAllowed: MutableState<Boolean>,
    othersShowProLogo: MutableState<Boolean>,
    othersInstanceId: MutableState<String>,
    othersReloadOrientation: MutableState<Boolean>,
    othersInitialScale: MutableState<Float>,
    othersInitialScaleLandscape: MutableState<Float>,
    othersReloadIfGetActive: MutableState<Boolean>,
    othersKeepAwake: MutableState<Boolean>,
    othersAutoZoom: MutableState<Boolean>,
    othersForceFullscreen: MutableState<Boolean>,
    othersDimAfterSec: MutableState<Int>,
    othersDimToLevel: MutableState<Int>,
    othersStartPageAfterSec: MutableState<Int>,
    othersBatteryActive: MutableState<Boolean>,
    othersLocationActive: MutableState<Boolean>,
    othersSyncBrightness: MutableState<Boolean>,
    othersVpnDetection: MutableState<Boolean>,
    othersVpnAutoConfirm: MutableState<Boolean>,
    othersTwoFingerReload: MutableState<Boolean>,
    othersAllowSelfSignedCerts: MutableState<Boolean>,
    credentialsPrompt: MutableState<Boolean?>,
    tabIndex: MutableIntState,
    innerPadding: PaddingValues
) {
    // The Scaffold's innerPadding is applied first, so the content starts below the top bar and
    // ends above the bottom bar. The 16 dp padding and the vertical scroll then apply inside that
    // area, so long tabs scroll instead of being clipped.
    Column(
        modifier = Modifier
            .padding(innerPadding)
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
    // The hint is shown whenever openSettingsHint holds a value. The value itself is read only
    // later by confirmSettingsAction, which also resets it to null and so closes this dialog.
    openSettingsHint.value?.let {
        val hintMessage = stringResource(R.string.hint_open_settings)
        // The lambda captures the state holders, not their values, so it sees the latest projects
        // and selectedProject when the button is pressed. The listed keys only control when a
        // new lambda is built.
        val onDismiss = remember(onAction, project, onClose) {
            { doNotShowAgain: Boolean ->
                // The hint's value tells save (true) from cancel (false); the checkbox decides
                // whether the hint is suppressed from now on.
                confirmSettingsAction(
                    onAction, onClose, openSettingsHint, currentSettings, darkMode, locale, deviceName,
                    protectStartup, protectSettings, selectedProject, project, localName, localPassword,
                    localUrl, cloudName, cloudPassword, cloudWlan, cloudType, cloudUrl, appType, appProjectName,
                    appPostfix, othersNavBar, othersStatusBarColor, othersStatusBarActive, othersOrientation, othersZoomAllowed, othersScrollAllowed,
                    othersShowProLogo, othersInstanceId, othersReloadOrientation, othersInitialScale, othersInitialScaleLandscape, othersReloadIfGetActive, othersKeepAwake, othersAutoZoom, othersForceFullscreen,
                    othersDimAfterSec, othersDimToLevel, othersStartPageAfterSec, othersBatteryActive, othersLocationActive, othersSyncBrightness, othersVpnDetection, othersVpnAutoConfirm, othersTwoFingerReload,
                    othersAllowSelfSignedCerts,
                    doNotShowAgain
                )
            }
        }
        // ShowMessageDialog reports false on an outside dismiss. Dismissing the hint that way
        // therefore runs confirmSettingsAction as if OK had been pressed with the box unchecked.
        ShowMessageDialog(
            message = hintMessage,
            showCheckbox = true,
            onDismiss = onDismiss
        )
    }

    // Shown after connection settings that need local authentication are loaded while the local
    // username or password is still empty.
    if (credentialsPrompt.value != null) {
        val hintMessage = stringResource(R.string.hint_enter_local_credentials)
        // Remembered with no keys because the lambda only writes the credentialsPrompt holder,
        // which stays the same object for the life of the screen.
        val onDismiss = remember {
            { _: Boolean ->
                credentialsPrompt.value = null
            }
        }
        ShowMessageDialog(
            message = hintMessage,
            showCheckbox = false,
            onDismiss = onDismiss
        )
    }

        // Content of the selected settings tab
        val selectedTab = tabIndex.intValue
        // An index outside 0 to MATTER_TAB_INDEX draws no tab content, which leaves only the
        // dialogs on screen.
        when (selectedTab) {
            0 -> {
                // Reading the values here makes this branch recompose on every edit. The change
                // lambdas are remembered once with no keys, because they capture only state
                // holders, which never change.
                val localNameValue = localName.value
                val localPasswordValue = localPassword.value
                val localUrlValue = localUrl.value
                // remember keeps the same callback instances across recompositions; a lambda built
                // inline would be a new instance on every edit.
                val onLocalNameChange = remember {
                    { it: String ->
                        localName.value = it
                    }
                }
                val onLocalPasswordChange = remember {
                    { it: String ->
                        localPassword.value = it
                    }
                }
                val onUrl = remember {
                    { it: String ->
                        localUrl.value = it
                    }
                }
                // Fills the local URL and the cloud credentials from the loaded settings. The
                // credentials check reads the local holders at call time. For example, with
                // localAuthRequired true, username "admin" and an empty password, the prompt
                // opens; with both fields filled it does not.
                val onLoad = remember {
                    { r: LocalConnectionSettings ->
                        localUrl.value = r.localUrl
                        cloudName.value = r.cloudUsername
                        cloudPassword.value = r.cloudPassword
                        // An empty username and an empty password each trigger the prompt on their
                        // own. The check looks only at emptiness, not at whether the values are
                        // correct.
                        if (r.localAuthRequired && ((localPassword.value.isEmpty()) || (localName.value.isEmpty()))) {
                            credentialsPrompt.value = true
                        }
                    }
                }
                SettingsLocalTabContent(
                    username = localNameValue,
                    password = localPasswordValue,
                    ipPort = localUrlValue,
                    onUserChange = onLocalNameChange,
                    onPassChange = onLocalPasswordChange,
                    onIpPortChange = onUrl,
                    onConnectionSettingsChanged = onLoad
                )
            }
            // The cloud tab edits only the cloud holders; localUrl is passed to it as a plain
            // value.
            1 -> {
                val cloudUser = cloudName.value
                val cloudPw = cloudPassword.value
                val cloudWlanValue = cloudWlan.value
                val cloudTypeValue = cloudType.value
                val cloudUrlValue = cloudUrl.value
                val onUser = remember { { it: String -> cloudName.value = it } }
                val onPass = remember { { it: String -> cloudPassword.value = it } }
                val onCloudWlanChange = remember { { it: String -> cloudWlan.value = it } }
                val onType = remember { { it: CloudType -> cloudType.value = it } }
                val onCloudUrlChange = remember { { it: String -> cloudUrl.value = it } }
                SettingsProCloudTabContent(
                    username = cloudUser,
                    password = cloudPw,
                    wlanSSIDs = cloudWlanValue,
                    cloudType = cloudTypeValue,
                    cloudUrl = cloudUrlValue,
                    onUserChange = onUser,
                    onPassChange = onPass,
                    onWlanSSIDsChange = onCloudWlanChange,
                    onCloudTypeChange = onType,
                    onCloudUrlChange = onCloudUrlChange,
                    localUrl = localUrl.value
                )
            }
            // The application tab edits the type, the project name and the postfix. The local URL
            // and credentials are passed as plain values, with no callback that could change them.
            2 -> {
                val appTypeValue = appType.value
                val appProjectNameValue = appProjectName.value
                val onType = remember { { it: AppType -> appType.value = it } }
                val onAppProjectNameChange = remember { { it: String -> appProjectName.value = it } }
                val onAppPostfixChange = remember { { it: String -> appPostfix.value = it } }
                SettingsAppTabContent(
                    appType = appTypeValue,
                    onAppTypeChange = onType,
                    localUrl = localUrl.value,
                    localUsername = localName.value,
                    localPassword = localPassword.value,
                    appProjectName = appProjectNameValue,
                    onAppProjectNameChange = onAppProjectNameChange,
                    appPostfix = appPostfix.value,
                    onAppPostfixChange = onAppPostfixChange
                )
            }
            // The Others tab mixes global settings (dark mode, language, both protection flags and
            // the device name) with per-project ones. appType and the version string are passed
            // without any change callback.
            3 -> {
                val darkModeValue = darkMode.value
                val localeValue = locale.value
                val protectStartupValue = protectStartup.value
                val protectSettingsValue = protectSettings.value
                val othersNavBarValue = othersNavBar.value
                val othersStatusBarColorValue = othersStatusBarColor.value
                val othersStatusBarActiveValue = othersStatusBarActive.value
                val orientationValue = othersOrientation.value
                val deviceNameValue = deviceName.value
                val othersScrollAllowedValue = othersScrollAllowed.value
                val othersZoomAllowedValue = othersZoomAllowed.value
                val othersReloadOrientationValue = othersReloadOrientation.value
                val othersInitialScaleValue = othersInitialScale.value
                val othersInitialScaleLandscapeValue = othersInitialScaleLandscape.value
                val othersShowProLogoValue = othersShowProLogo.value
                val othersInstanceIdValue = othersInstanceId.value
                val othersReloadIfGetActiveValue = othersReloadIfGetActive.value
                val othersKeepAwakeValue = othersKeepAwake.value
                val othersAutoZoomValue = othersAutoZoom.value
                val othersForceFullscreenValue = othersForceFullscreen.value
                val othersStartPageAfterSecValue = othersStartPageAfterSec.value
                val othersDimAfterSecValue = othersDimAfterSec.value
                val othersDimToLevelValue = othersDimToLevel.value
                val othersBatteryActiveValue = othersBatteryActive.value
                val othersLocationActiveValue = othersLocationActive.value
                val othersSyncBrightnessValue = othersSyncBrightness.value
                val othersVpnDetectionValue = othersVpnDetection.value
                val othersVpnAutoConfirmValue = othersVpnAutoConfirm.value
                val othersTwoFingerReloadValue = othersTwoFingerReload.value
                val othersAllowSelfSignedCertsValue = othersAllowSelfSignedCerts.value
                val appTypeValue = appType.value
                // As in the other tabs, each callback only writes its holder. Nothing is stored
                // until saveData or one of the project helpers folds the holders into the
                // settings.
                val onDarkModeChange = remember { { b: Boolean? -> darkMode.value = b } }
                val onLocaleChange = remember { { it: Languages? -> locale.value = it } }
                val onProtectStartupChange = remember { { b: Boolean -> protectStartup.value = b } }
                val onProtectSettingsChange = remember { { b: Boolean -> protectSettings.value = b } }
                val onOthersNavBarActiveChange = remember { { it: BarVisibilityType -> othersNavBar.value = it } }
                val onOthersStatusBarColorChange = remember { { it: String -> othersStatusBarColor.value = it } }
                val onOthersStatusBarActiveChange = remember { { it: BarVisibilityType -> othersStatusBarActive.value = it } }
                val onOrientation = remember { { o: Orientation? -> othersOrientation.value = o } }
                val onDeviceNameChange = remember { { v: String -> deviceName.value = v } }
                val onOthersShowProLogoChange = remember { { v: Boolean -> othersShowProLogo.value = v } }
                val onOthersInstanceIdChange = remember { { v: String -> othersInstanceId.value = v } }
                val onOthersZoomAllowedChange = remember { { v: Boolean -> othersZoomAllowed.value = v } }
                val onOthersScrollAllowedChange = remember { { v: Boolean -> othersScrollAllowed.value = v } }
                val onOthersReloadOrientationChange = remember { { v: Boolean -> othersReloadOrientation.value = v } }
                val onOthersReloadIfGetActiveChange = remember { { v: Boolean -> othersReloadIfGetActive.value = v } }
                val onOthersAutoZoomChange = remember { { v: Boolean -> othersAutoZoom.value = v } }
                val onOthersKeepAwakeChange = remember { { v: Boolean -> othersKeepAwake.value = v } }
                val onOthersForceFullscreenChange = remember { { v: Boolean -> othersForceFullscreen.value = v } }
                val onOthersStartPageAfterSecChange = remember { { v: Int -> othersStartPageAfterSec.value = v } }
                val onOthersDimAfterSecChange = remember { { v: Int -> othersDimAfterSec.value = v } }
                val onOthersDimToLevelChange = remember { { v: Int -> othersDimToLevel.value = v } }
                val onOthersInitialScaleChange = remember { { v: Float -> othersInitialScale.value = v } }
                val onOthersInitialScaleLandscapeChange = remember { { v: Float -> othersInitialScaleLandscape.value = v } }
                val onOthersBatteryActiveChange = remember { { v: Boolean -> othersBatteryActive.value = v } }
                val onOthersLocationActiveChange = remember { { v: Boolean -> othersLocationActive.value = v } }
                val onOthersSyncBrightnessChange = remember { { v: Boolean -> othersSyncBrightness.value = v } }
                val onOthersVpnDetectionChange = remember { { v: Boolean -> othersVpnDetection.value = v } }
                val onOthersVpnAutoConfirmChange = remember { { v: Boolean -> othersVpnAutoConfirm.value = v } }
                val onOthersTwoFingerReloadChange = remember { { v: Boolean -> othersTwoFingerReload.value = v } }
                val onOthersAllowSelfSignedCertsChange = remember { { v: Boolean -> othersAllowSelfSignedCerts.value = v } }
                SettingsOthersTabContent(
                    darkMode = darkModeValue,
                    onDarkModeChange = onDarkModeChange,
                    locale = localeValue,
                    onLocaleChange = onLocaleChange,
                    protectStartup = protectStartupValue,
                    onProtectStartupChange = onProtectStartupChange,
                    protectSettings = protectSettingsValue,
                    onProtectSettingsChange = onProtectSettingsChange,
                    othersNavBarActive = othersNavBarValue,
                    onOthersNavBarActiveChange = onOthersNavBarActiveChange,
                    othersStatusBarColor = othersStatusBarColorValue,
                    onOthersStatusBarColorChange = onOthersStatusBarColorChange,
                    othersStatusBarActive = othersStatusBarActiveValue,
                    onOthersStatusBarActiveChange = onOthersStatusBarActiveChange,
                    othersOrientation = orientationValue,
                    onOthersOrientationChange = onOrientation,
                    deviceName = deviceNameValue,
                    onDeviceNameChange = onDeviceNameChange,
                    othersShowProLogo = othersShowProLogoValue,
                    onOthersShowProLogoChange = onOthersShowProLogoChange,
                    othersInstanceId = othersInstanceIdValue,
                    onOthersInstanceIdChange = onOthersInstanceIdChange,
                    othersZoomAllowed = othersZoomAllowedValue,
                    onOthersZoomAllowedChange = onOthersZoomAllowedChange,
                    othersScrollAllowed = othersScrollAllowedValue,
                    onOthersScrollAllowedChange = onOthersScrollAllowedChange,
                    othersReloadOrientation = othersReloadOrientationValue,
                    onOthersReloadOrientationChange = onOthersReloadOrientationChange,
                    othersReloadIfGetActive = othersReloadIfGetActiveValue,
                    onOthersReloadIfGetActiveChange = onOthersReloadIfGetActiveChange,
                    othersAutoZoom = othersAutoZoomValue,
                    onOthersAutoZoomChange = onOthersAutoZoomChange,
                    othersKeepAwake = othersKeepAwakeValue,
                    onOthersKeepAwakeChange = onOthersKeepAwakeChange,
                    othersInitialScale = othersInitialScaleValue,
                    onOthersInitialScaleChange = onOthersInitialScaleChange,
                    othersInitialScaleLandscape = othersInitialScaleLandscapeValue,
                    onOthersInitialScaleLandscapeChange = onOthersInitialScaleLandscapeChange,
                    othersForceFullscreen = othersForceFullscreenValue,
                    onOthersForceFullscreenChange = onOthersForceFullscreenChange,
                    othersDimAfterSec = othersDimAfterSecValue,
                    onOthersDimAfterSecChange = onOthersDimAfterSecChange,
                    othersDimToLevel = othersDimToLevelValue,
                    onOthersDimToLevelChange = onOthersDimToLevelChange,
                    othersStartPageAfterSec = othersStartPageAfterSecValue,
                    onOthersStartPageAfterSecChange = onOthersStartPageAfterSecChange,
                    othersBatteryActive = othersBatteryActiveValue,
                    onOthersBatteryActiveChange = onOthersBatteryActiveChange,
                    othersLocationActive = othersLocationActiveValue,
                    onOthersLocationActiveChange = onOthersLocationActiveChange,
                    othersSyncBrightness = othersSyncBrightnessValue,
                    onOthersSyncBrightnessChange = onOthersSyncBrightnessChange,
                    othersVpnDetection = othersVpnDetectionValue,
                    onOthersVpnDetectionChange = onOthersVpnDetectionChange,
                    othersVpnAutoConfirm = othersVpnAutoConfirmValue,
                    onOthersVpnAutoConfirmChange = onOthersVpnAutoConfirmChange,
                    othersTwoFingerReload = othersTwoFingerReloadValue,
                    onOthersTwoFingerReloadChange = onOthersTwoFingerReloadChange,
                    othersAllowSelfSignedCerts = othersAllowSelfSignedCertsValue,
                    onOthersAllowSelfSignedCertsChange = onOthersAllowSelfSignedCertsChange,
                    appType = appTypeValue,
                    version = appVersion
                )
            }
            MATTER_TAB_INDEX -> {
                // Rebuilt when context or launcher changes, since it captures both. Below API 27
                // (O_MR1) the callback returns without starting anything.
                val onCommission = remember(context, launcher) {
                    { instance: String ->
                        // Matter commissioning needs API level 27 or higher
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            // The request names MatterCommissioningService as the commissioning
                            // service for this flow.
                            val request = CommissioningRequest.builder()
                                .setCommissioningService(ComponentName(context, MatterCommissioningService::class.java))
                                .build()
                            // commissionDevice returns a Task. On success its IntentSender is
                            // started through the launcher; failures are only logged, and the tab
                            // shows nothing for them.
                            Matter.getCommissioningClient(context)
                                .commissionDevice(request)
                                .addOnSuccessListener { sender: IntentSender? ->
                                    launcher.launch(IntentSenderRequest.Builder(sender!!).build())
                                }
                                .addOnFailureListener { e ->
                                    Log.e("Matter", "Failed to start commissioning: " + e.message)
                                }
                        }
                    }
                }

                MatterTabContent(context, onCommission)
            }
        }
    }
}

/**
 * Draws the dialogs of the settings screen: the missing local URL hint and the project dialogs
 * chosen by dialogMode.
 */
@Composable
fun SettingsDialogs(
    onAction: (UserSettings, Boolean?) -> Unit,
    project: Project,
    currentSettings: MutableState<UserSettings>,
    darkMode: MutableState<Boolean?>,
    locale: MutableState<Languages?>,
    deviceName: MutableState<String>,
    protectStartup: MutableState<Boolean>,
    protectSettings: MutableState<Boolean>,
    selectedProject: MutableState<String>,
    localName: MutableState<String>,
    localPassword: MutableState<String>,
    localUrl: MutableState<String>,
    cloudName: MutableState<String>,
    cloudPassword: MutableState<String>,
    cloudWlan: MutableState<String>,
    cloudType: MutableState<CloudType>,
    cloudUrl: MutableState<String>,
    appType: MutableState<AppType>,
    appProjectName: MutableState<String>,
    appPostfix: MutableState<String>,
    othersNavBar: MutableState<BarVisibilityType>,
    othersStatusBarColor: MutableState<String?>,
    othersStatusBarActive: MutableState<BarVisibilityType>,
    othersOrientation: MutableState<Orientation?>,
    othersZoomAllowed: MutableState<Boolean>,
    othersScrollAllowed: MutableState<Boolean>,
    othersShowProLogo: MutableState<Boolean>,
    othersInstanceId: MutableState<String>,
    othersReloadOrientation: MutableState<Boolean>,
    othersInitialScale: MutableState<Float>,
    othersInitialScaleLandscape: MutableState<Float>,
    othersReloadIfGetActive: MutableState<Boolean>,
    othersKeepAwake: MutableState<Boolean>,
    othersAutoZoom: MutableState<Boolean>,
    othersForceFullscreen: MutableState<Boolean>,
    othersDimAfterSec: MutableState<Int>,
    othersDimToLevel: MutableState<Int>,
    othersStartPageAfterSec: MutableState<Int>,
    othersBatteryActive: MutableState<Boolean>,
    othersLocationActive: MutableState<Boolean>,
    othersSyncBrightness: MutableState<Boolean>,
    othersVpnDetection: MutableState<Boolean>,
    othersVpnAutoConfirm: MutableState<Boolean>,
    othersTwoFingerReload: MutableState<Boolean>,
    othersAllowSelfSignedCerts: MutableState<Boolean>,
    missingLocalUrl: MutableState<String?>,
    tabIndex: MutableIntState,
    dialogMode: MutableState<ProjectDialogMode?>,
    nameInput: MutableState<String>,
    nameError: MutableState<Int?>,
    projectNameToEdit: MutableState<String>
) {
    // The hint is open while missingLocalUrl holds a project name. That name is read once into
    // currentError, so the lambda below keeps it even after the holder is cleared.
    val currentError = missingLocalUrl.value
    if (currentError != null) {
        // missingLocalUrl holds a project name, not message text. The key "default" is shown with its
        // localized label, and any other name is shown as-is.
        val errorProjectName = if (currentError == "default") {
            stringResource(R.string.project_default)
        } else currentError
        val hintMessage = stringResource(R.string.hint_enter_local_url, errorProjectName)
        // Dismissing sets selectedProject directly, without saving, so the reload effect fills the
        // fields from that project's stored values. The local tab is then drawn so the URL can be
        // entered. The lambda is keyed on currentError, so a different project name builds a new
        // one.
        val onDismiss = remember(currentError, project, onAction) {
            { _: Boolean ->
                // Switch to the project without a local URL and show the local tab
                selectedProject.value = currentError
                tabIndex.intValue = 0
                missingLocalUrl.value = null
            }
        }
        ShowMessageDialog(
            message = hintMessage,
            showCheckbox = false,
            onDismiss = onDismiss
        )
    }
    // At most one project dialog is drawn, chosen by dialogMode.
    when (dialogMode.value) {
        ProjectDialogMode.CREATE -> {
            // Typing clears any earlier validation error, so the message only ever refers to the
            // name that was last confirmed.
            val onNameChange = remember {
                { it: String ->
                    nameInput.value = it
                    nameError.value = null
                }
            }
            val onDismiss = remember {
                {
                    dialogMode.value = null
                }
            }
            // Validation uses the raw input and all existing names. A non-null result keeps the
            // dialog open and shows the error; otherwise the trimmed name is created and the
            // dialog closes. The lambda is rebuilt when project or onAction change, so the helper
            // gets the current project.
            val onConfirm = remember(project, onAction) {
                {
                    val validationError = validateProjectName(
                        name = nameInput.value,
                        existingNames = currentSettings.value.projects.keys,
                        currentProjectName = null
                    )
                    if (validationError != null) {
                        nameError.value = validationError
                    } else {
                        createProject(
                            onAction, currentSettings, darkMode, locale, deviceName, protectStartup,
                            protectSettings, selectedProject, project, localName, localPassword, localUrl,
                            cloudName, cloudPassword, cloudWlan, cloudType, cloudUrl, appType, appProjectName,
                            appPostfix, othersNavBar, othersStatusBarColor, othersStatusBarActive, othersOrientation, othersZoomAllowed, othersScrollAllowed,
                            othersShowProLogo, othersInstanceId, othersReloadOrientation, othersInitialScale, othersInitialScaleLandscape, othersReloadIfGetActive, othersKeepAwake, othersAutoZoom, othersForceFullscreen,
                            othersDimAfterSec, othersDimToLevel, othersStartPageAfterSec, othersBatteryActive, othersLocationActive, othersSyncBrightness, othersVpnDetection, othersVpnAutoConfirm, othersTwoFingerReload,
                            othersAllowSelfSignedCerts,
                            nameInput.value.trim()
                        )
                        // Closes the dialog whether or not createProject actually added a project.
                        dialogMode.value = null
                    }
                }
            }
            ProjectNameDialog(
                stringResource(R.string.project_create_title),
                stringResource(R.string.project_create_placeholder),
                stringResource(R.string.ok),
                nameInput.value,
                nameError.value,
                onNameChange,
                onDismiss,
                onConfirm
            )
        }
        ProjectDialogMode.RENAME -> {
            val onNameChange = remember {
                { it: String ->
                    nameInput.value = it
                    nameError.value = null
                }
            }
            val onDismiss = remember {
                {
                    dialogMode.value = null
                }
            }
            val onConfirm = remember(project, onAction) {
                {
                    // Unlike the create check, this one passes the name being renamed as
                    // currentProjectName.
                    val validationError = validateProjectName(
                        name = nameInput.value,
                        existingNames = currentSettings.value.projects.keys,
                        currentProjectName = projectNameToEdit.value
                    )
                    if (validationError != null) {
                        nameError.value = validationError
                    } else {
                        // The arguments follow renameProject's own parameter order, which differs
                        // from createProject's: selectedProject comes second, and the settings
                        // holder comes after the field holders.
                        renameProject(
                            onAction, selectedProject, project, localName, localPassword, localUrl,
                            cloudName, cloudPassword, cloudWlan, cloudType, cloudUrl, appType, appProjectName,
                            appPostfix, othersNavBar, othersStatusBarColor, othersStatusBarActive, othersOrientation, othersZoomAllowed, othersScrollAllowed,
                            othersShowProLogo, othersInstanceId, othersReloadOrientation, othersInitialScale, othersInitialScaleLandscape, othersReloadIfGetActive, othersKeepAwake, othersAutoZoom, othersForceFullscreen,
                            othersDimAfterSec, othersDimToLevel, othersStartPageAfterSec, othersBatteryActive, othersLocationActive, othersSyncBrightness, othersVpnDetection, othersVpnAutoConfirm, othersTwoFingerReload,
                            othersAllowSelfSignedCerts, currentSettings, darkMode, locale, deviceName, protectStartup, protectSettings,
                            projectNameToEdit.value,
                            nameInput.value.trim()
                        )
                        dialogMode.value = null
                    }
                }
            }
            ProjectNameDialog(
                stringResource(R.string.project_rename_title),
                stringResource(R.string.project_rename_placeholder),
                stringResource(R.string.ok),
                nameInput.value,
                nameError.value,
                onNameChange,
                onDismiss,
                onConfirm
            )
        }
        // A confirmation only. The project to delete is projectNameToEdit, which was recorded when
        // the dialog opened.
        ProjectDialogMode.DELETE -> {
            val onDismiss = remember {
                {
                    dialogMode.value = null
                }
            }
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    val onConfirm = remember(project, onAction) {
                        {
                            // Read at click time from the same holder that the dialog text shows,
                            // so the name displayed and the name deleted are the same.
                            val projectToUpdate = projectNameToEdit.value
                            // deleteProject returns without saving for "default", but the dialog
                            // still closes afterwards.
                            deleteProject(
                                onAction, selectedProject, currentSettings, project, localName, localPassword,
                                localUrl, cloudName, cloudPassword, cloudWlan, cloudType, cloudUrl, appType,
                                appProjectName, appPostfix, othersNavBar, othersStatusBarColor, othersStatusBarActive, othersOrientation, othersZoomAllowed,
                                othersScrollAllowed, othersShowProLogo, othersInstanceId, othersReloadOrientation, othersInitialScale, othersInitialScaleLandscape, othersReloadIfGetActive, othersKeepAwake, othersAutoZoom,
                                othersForceFullscreen, othersDimAfterSec, othersDimToLevel, othersStartPageAfterSec, othersBatteryActive, othersLocationActive, othersSyncBrightness, othersVpnDetection,
                                othersVpnAutoConfirm, othersTwoFingerReload, othersAllowSelfSignedCerts, darkMode, locale, deviceName,
                                protectStartup, protectSettings,
                                projectToUpdate
                            )
                            dialogMode.value = null
                        }
                    }
                    TextButton(onClick = onConfirm) {
                        Text(stringResource(R.string.delete))
                    }
                },
                dismissButton = {
                    val onCancel = remember {
                        {
                            dialogMode.value = null
                        }
                    }
                    TextButton(onClick = onCancel) {
                        Text(stringResource(R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.project_delete_title)) },
                text = { Text(stringResource(R.string.project_delete_confirm, projectNameToEdit.value)) }
            )
        }
        null -> {
            // No dialog
        }
    }
}

/** Prüft, ob biometrische Authentifizierung verfügbar ist. */
fun checkBiometricsAvailable(context: Context): Boolean {
    // canAuthenticate with BIOMETRIC_WEAK accepts any biometric of Class 2 or stronger. The answer
    // is success only when such hardware exists, is available and has at least one enrolment.
    val biometricManager = BiometricManager.from(context)
    val result = biometricManager.canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_WEAK
    )
    // Every result other than BIOMETRIC_SUCCESS counts as no biometrics, including status codes
    // not listed here. The listed error cases only name the common reasons.
    hasBiometrics = when (result) {
        BiometricManager.BIOMETRIC_SUCCESS -> true
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> false
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> false
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> false
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> false
        else -> false
    }
    // The value is both stored in the shared state and returned, so callers can use either one.
    return hasBiometrics
}

/**
 * Handles confirming the settings screen. The outcome depends on doNotShowAgain and on whether
 * openSettingsHint reports changes. With doNotShowAgain and no changes, onResult gets the current settings
 * with suppressOpenSettingsInfo set and a null flag. With changes, everything is saved through saveData.
 * Without doNotShowAgain and no changes, exit is called instead.
 */
private fun confirmSettingsAction(
    onResult: (UserSettings, Boolean?) -> Unit,
    exit: () -> Unit,
    openSettingsHint: MutableState<Boolean?>,
    currentSettings: MutableState<UserSettings>,
    darkMode: MutableState<Boolean?>,
    locale: MutableState<Languages?>,
    deviceName: MutableState<String>,
    protectStartup: MutableState<Boolean>,
    protectSettings: MutableState<Boolean>,
    selectedProject: MutableState<String>,
    project: Project,
    localName: MutableState<String>,
    localPassword: MutableState<String>,
    localUrl: MutableState<String>,
    cloudName: MutableState<String>,
    cloudPassword: MutableState<String>,
    cloudWlan: MutableState<String>,
    cloudType: MutableState<CloudType>,
    cloudUrl: MutableState<String>,
    appType: MutableState<AppType>,
    appProjectName: MutableState<String>,
    appPostfix: MutableState<String>,
    othersNavBar: MutableState<BarVisibilityType>,
    othersStatusBarColor: MutableState<String?>,
    othersStatusBarActive: MutableState<BarVisibilityType>,
    othersOrientation: MutableState<Orientation?>,
    othersZoomAllowed: MutableState<Boolean>,
    othersScrollAllowed: MutableState<Boolean>,
    othersShowProLogo: MutableState<Boolean>,
    othersInstanceId: MutableState<String>,
    othersReloadOrientation: MutableState<Boolean>,
    othersInitialScale: MutableState<Float>,
    othersInitialScaleLandscape: MutableState<Float>,
    othersReloadIfGetActive: MutableState<Boolean>,
    othersKeepAwake: MutableState<Boolean>,
    othersAutoZoom: MutableState<Boolean>,
    othersForceFullscreen: MutableState<Boolean>,
    othersDimAfterSec: MutableState<Int>,
    othersDimToLevel: MutableState<Int>,
    othersStartPageAfterSec: MutableState<Int>,
    othersBatteryActive: MutableState<Boolean>,
    othersLocationActive: MutableState<Boolean>,
    othersSyncBrightness: MutableState<Boolean>,
    othersVpnDetection: MutableState<Boolean>,
    othersVpnAutoConfirm: MutableState<Boolean>,
    othersTwoFingerReload: MutableState<Boolean>,
    othersAllowSelfSignedCerts: MutableState<Boolean>,
    doNotShowAgain: Boolean
) {
    // There are four outcomes. Box checked with a hint of false saves the stored settings with
    // suppressOpenSettingsInfo set and a null flag, which the activity's handler treats as save
    // and close. Box checked with any other hint saves every field, with true as saveData's last
    // argument. Box unchecked with a hint of false calls exit without saving. Box unchecked with
    // any other hint saves every field, with null as the last argument.
    if (doNotShowAgain) {
        // This branch uses currentSettings as saved, not the field holders, so unsaved edits are
        // not part of this save.
        if (openSettingsHint.value == false) {
            // Keine Änderungen -> aktuelle Einstellungen mit gesetztem Flag zurückgeben
            onResult.invoke(currentSettings.value.copy(suppressOpenSettingsInfo = true), null)
        } else {
            saveData(
                onResult,
                currentSettings,
                darkMode,
                locale,
                deviceName,
                protectStartup,
                protectSettings,
                selectedProject,
                project,
                localName,
                localPassword,
                localUrl,
                cloudName,
                cloudPassword,
                cloudWlan,
                cloudType,
                cloudUrl,
                appType,
                appProjectName,
                appPostfix,
                othersNavBar,
                othersStatusBarColor,
                othersStatusBarActive,
                othersOrientation,
                othersZoomAllowed,
                othersScrollAllowed,
                othersShowProLogo,
                othersInstanceId,
                othersReloadOrientation,
                othersInitialScale,
                othersInitialScaleLandscape,
                othersReloadIfGetActive,
                othersKeepAwake,
                othersAutoZoom,
                othersForceFullscreen,
                othersDimAfterSec,
                othersDimToLevel,
                othersStartPageAfterSec,
                othersBatteryActive,
                othersLocationActive,
                othersSyncBrightness,
                othersVpnDetection,
                othersVpnAutoConfirm,
                othersTwoFingerReload,
                othersAllowSelfSignedCerts,
                true
            )
        }
    } else if (openSettingsHint.value == false) {
        // Leaves without saving, and suppressOpenSettingsInfo stays as it was.
        exit.invoke()
    } else {
        // Same save as the doNotShowAgain branch, except the last argument is null instead of true.
        saveData(
            onResult,
            currentSettings,
            darkMode,
            locale,
            deviceName,
            protectStartup,
            protectSettings,
            selectedProject,
            project,
            localName,
            localPassword,
            localUrl,
            cloudName,
            cloudPassword,
            cloudWlan,
            cloudType,
            cloudUrl,
            appType,
            appProjectName,
            appPostfix,
            othersNavBar,
            othersStatusBarColor,
            othersStatusBarActive,
            othersOrientation,
            othersZoomAllowed,
            othersScrollAllowed,
            othersShowProLogo,
            othersInstanceId,
            othersReloadOrientation,
            othersInitialScale,
            othersInitialScaleLandscape,
            othersReloadIfGetActive,
            othersKeepAwake,
            othersAutoZoom,
            othersForceFullscreen,
            othersDimAfterSec,
            othersDimToLevel,
            othersStartPageAfterSec,
            othersBatteryActive,
            othersLocationActive,
            othersSyncBrightness,
            othersVpnDetection,
            othersVpnAutoConfirm,
            othersTwoFingerReload,
            othersAllowSelfSignedCerts,
            null
        )
    }
    // Runs after every branch and hides the hint dialog, which is shown only while this holds a
    // value.
    openSettingsHint.value = null
}

/**
 * Hands a differing choice to selectProject. In every case showProjectSelectionDialog is reset to
 * 0 and projectSelected to null, including when the same project was chosen again.
 */
private fun confirmProjectSelection(
    currentProject: String,
    selectedProjectName: MutableState<String>,
    onResult: (UserSettings, Boolean?) -> Unit,
    currentSettings: MutableState<UserSettings>,
    darkMode: MutableState<Boolean?>,
    locale: MutableState<Languages?>,
    deviceName: MutableState<String>,
    protectStartup: MutableState<Boolean>,
    protectSettings: MutableState<Boolean>,
    project: Project,
    localName: MutableState<String>,
    localPassword: MutableState<String>,
    localUrl: MutableState<String>,
    cloudName: MutableState<String>,
    cloudPassword: MutableState<String>,
    cloudWlan: MutableState<String>,
    cloudType: MutableState<CloudType>,
    cloudUrl: MutableState<String>,
    appType: MutableState<AppType>,
    appProjectName: MutableState<String>,
    appPostfix: MutableState<String>,
    othersNavBar: MutableState<BarVisibilityType>,
    othersStatusBarColor: MutableState<String?>,
    othersStatusBarActive: MutableState<BarVisibilityType>,
    othersOrientation: MutableState<Orientation?>,
    othersZoomAllowed: MutableState<Boolean>,
    othersScrollAllowed: MutableState<Boolean>,
    othersShowProLogo: MutableState<Boolean>,
    othersInstanceId: MutableState<String>,
    othersReloadOrientation: MutableState<Boolean>,
    othersInitialScale: MutableState<Float>,
    othersInitialScaleLandscape: MutableState<Float>,
    othersReloadIfGetActive: MutableState<Boolean>,
    othersKeepAwake: MutableState<Boolean>,
    othersAutoZoom: MutableState<Boolean>,
    othersForceFullscreen: MutableState<Boolean>,
    othersDimAfterSec: MutableState<Int>,
    othersDimToLevel: MutableState<Int>,
    othersStartPageAfterSec: MutableState<Int>,
    othersBatteryActive: MutableState<Boolean>,
    othersLocationActive: MutableState<Boolean>,
    othersSyncBrightness: MutableState<Boolean>,
    othersVpnDetection: MutableState<Boolean>,
    othersVpnAutoConfirm: MutableState<Boolean>,
    othersTwoFingerReload: MutableState<Boolean>,
    othersAllowSelfSignedCerts: MutableState<Boolean>,
    showProjectSelectionDialog: MutableIntState,
    projectSelected: MutableState<String?>,
    isEnabled: Boolean
) {
    // Wenn Projekt geändert wurde -> anderen Projekt-Flow starten
    if (selectedProjectName.value != currentProject) {
        // selectedProjectName is passed where the other flows pass selectedProject. The last argument
        // is currentProject, so selectProject also gets the project being left.
        selectProject(
            onResult,
            selectedProjectName,
            currentSettings,
            darkMode,
            locale,
            deviceName,
            protectStartup,
            protectSettings,
            project,
            localName,
            localPassword,
            localUrl,
            cloudName,
            cloudPassword,
            cloudWlan,
            cloudType,
            cloudUrl,
            appType,
            appProjectName,
            appPostfix,
            othersNavBar,
            othersStatusBarColor,
            othersStatusBarActive,
            othersOrientation,
            othersZoomAllowed,
            othersScrollAllowed,
            othersShowProLogo,
            othersInstanceId,
            othersReloadOrientation,
            othersInitialScale,
            othersInitialScaleLandscape,
            othersReloadIfGetActive,
            othersKeepAwake,
            othersAutoZoom,
            othersForceFullscreen,
            othersDimAfterSec,
            othersDimToLevel,
            othersStartPageAfterSec,
            othersBatteryActive,
            othersLocationActive,
            othersSyncBrightness,
            othersVpnDetection,
            othersVpnAutoConfirm,
            othersTwoFingerReload,
            othersAllowSelfSignedCerts,
            currentProject
        )
    }
    showProjectSelectionDialog.intValue = 0
    projectSelected.value = null
}

// ---- State accessors of the project header -------------------------------------------------------------------
private fun readSettings(state: MutableState<UserSettings>): UserSettings = state.value
/**
 * Each accessor reads or writes the holder's value directly, with no check or side effect. A write
 * therefore behaves like a plain assignment and recomposes every reader of that holder.
 */
private fun readSelectedName(state: MutableState<String>): String = state.value
private fun writeSelectedName(state: MutableState<String>, value: String) { state.value = value }
private fun writeDialogName(state: MutableState<String>, value: String) { state.value = value }
private fun writeNameError(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun writeDialogMode(state: MutableState<ProjectDialogMode?>, value: ProjectDialogMode?) { state.value = value }
private fun writeRenameSource(state: MutableState<String>, value: String) { state.value = value }
private fun readTabIndex(state: MutableIntState): Int = state.intValue
