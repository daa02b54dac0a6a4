package com.selravel.visu.settings

import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.selravel.visu.R

// Settings screen: keeps every field of the selected project in its own state,
// syncs those states from the selected project and shows the tabbed scaffold.
@Composable
fun SettingsScreen(
    currentSettingsProp: UserSettings,
    version: String,
    onClose: () -> Unit,
    onSaveExternal: (UserSettings, Boolean) -> Unit
) {
    // This is seeded from currentSettingsProp on first composition only, and a later different
    // prop does not replace it. After that it changes only through onSaveAndClose and through the
    // children that receive currentSettings.
    val currentSettings = remember { mutableStateOf(currentSettingsProp) }

    // This is keyed on onSaveExternal, so the children receive the same lambda instance across
    // recompositions. A new instance is created only when the caller passes a different callback.
    val onSaveAndClose = remember(onSaveExternal) {
        { settings: UserSettings, restartRequired: Boolean ->
            currentSettings.value = settings
            // currentSettings is updated before the external callback runs. The load effect and
            // isDirty then compare against the saved settings even if the caller never passes a
            // new currentSettingsProp.
            onSaveExternal(settings, restartRequired)
        }
    }

    // This is the selected tab index. It starts at 0 and is overwritten from
    // currentSettings.settingsTab by the effect near the end.
    val currentSettingsTab = remember { mutableIntStateOf(0) }

    // These labels are resolved from string resources on every composition. The list is passed to
    // the top bar together with currentSettingsTab, and index 0 is the local tab.
    val tabs = listOf(
        stringResource(R.string.tab_local),
        stringResource(R.string.tab_cloud),
        stringResource(R.string.tab_application),
        stringResource(R.string.tab_others),
        stringResource(R.string.tab_matter)
    )

    // Matter commissioning: launcher for the commissioning activity result
    val context = LocalContext.current
    // The result is only logged. Neither its result code nor its data is read here.
    val commissioningLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult()
    ) { _ ->
        Log.i("Matter", "Commissioning activity result received")
    }

    // This state is shared by the bottom bar and the tab contents. It starts as null until one of
    // them assigns a list.
    val commissionerNodes = remember { mutableStateOf<List<Any>?>(null) }
    // This state is passed only to the tab contents and starts as null.
    val selectedCommissionerApp = remember { mutableStateOf<Any?>(null) }

    // This is an index into currentSettings.projects, read once at first composition. Changing it
    // triggers the load effect below and changes which project isDirty compares against.
    val selectedProject = remember { mutableStateOf(currentSettings.value.selectedProject) }
    // This state is shared by the top bar and the dialogs. Any value the top bar sets is visible
    // to the dialogs on the next composition.
    val showDeleteDialog = remember { mutableStateOf<Any?>(null) }
    val showAddProject = remember { mutableStateOf("") }
    val showRenameProject = remember { mutableStateOf<Any?>(null) }
    // This state is passed to both the top bar and the dialogs together with showRenameProject.
    val showRenameValue = remember { mutableStateOf("") }
    // This state is shared by the bottom bar and the dialogs. Both receive it as qrImport.
    val showQrImport = remember { mutableStateOf<Any?>(null) }

    // Global states
    val darkMode            = remember { mutableStateOf(currentSettings.value.darkMode) }
    // These belong to UserSettings, not to a project, so they are shared by every project and are
    // compared with currentSettings in the dirty check.
    val locale              = remember { mutableStateOf(currentSettings.value.locale) }
    val protectSettings     = remember { mutableStateOf(currentSettings.value.protectSettings) }
    val protectStartup      = remember { mutableStateOf(currentSettings.value.protectStartup) }
    val deviceName          = remember { mutableStateOf(currentSettings.value.deviceName) }

    // Selected project states
    val project = currentSettings.value.projects.getOrElse(selectedProject.value) { Project() }
    // Each field state is seeded once from the project computed above, and later reloads happen in
    // the LaunchedEffect below. When selectedProject is out of range, project is a default
    // Project() and these states start from its defaults.
    val localName       = remember { mutableStateOf(project.localUsername) }
    val localPassword   = remember { mutableStateOf(project.localPassword) }
    val localUrl        = remember { mutableStateOf(project.localUrl) }
    val cloudName       = remember { mutableStateOf(project.cloudUsername) }
    val cloudPassword   = remember { mutableStateOf(project.cloudPassword) }
    val cloudWlan       = remember { mutableStateOf(project.cloudWlanSsids) }
    val cloudType       = remember { mutableStateOf(project.cloudType) }
    val cloudUrl        = remember { mutableStateOf(project.cloudUrl) }
    // appType, appProjectName and appPostfix are project fields. Like the other project states,
    // they are reloaded whenever selectedProject or currentSettings changes.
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
    // This is reloaded together with othersDimToLevel and othersStartPageAfterSec from the same
    // project in the load effect.
    val othersDimAfterSec = remember { mutableStateOf(project.othersDimAfterSec) }
    val othersDimToLevel = remember { mutableStateOf(project.othersDimToLevel) }
    val othersStartPageAfterSec = remember { mutableStateOf(project.othersStartPageAfterSec) }
    val othersBatteryActive = remember { mutableStateOf(project.othersBatteryActive) }
    val othersLocationActive = remember { mutableStateOf(project.othersLocationActive) }
    val othersSyncBrightness = remember { mutableStateOf(project.othersSyncBrightness) }
    val othersVpnDetection = remember { mutableStateOf(project.othersVpnDetection) }
    val othersVpnAutoConfirm = remember { mutableStateOf(project.othersVpnAutoConfirm) }
    val othersTwoFingerReload = remember { mutableStateOf(project.othersTwoFingerReload) }
    // This is the last project field. A new project field needs its own state here, a line in the
    // load effect, a key and a comparison in the dirty check, and an argument to each child that
    // edits it.
    val othersAllowSelfSignedCerts = remember { mutableStateOf(project.othersAllowSelfSignedCerts) }

    // Load the selected project into the states

    LaunchedEffect(currentSettings.value, selectedProject.value) {
        // This runs after the composition in which currentSettings or selectedProject changed. For
        // that one frame, project already points at the new entry while the field states still
        // hold the old values. An index outside the project list yields a default Project(), so
        // the fields are filled with its defaults instead of failing.
        val p = currentSettings.value.projects.getOrElse(selectedProject.value) { Project() }
        // Each assignment copies one project field into its state. Any field missing here keeps
        // the previous project's value after a switch.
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
        // Global fields are reloaded here too. Switching project or saving therefore discards
        // unsaved edits to dark mode, locale, device name and both protection flags, not only the
        // project fields.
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
        // This compares current values, not an edit history. Changing localUrl and then typing the
        // original back makes isDirty false again. Project fields are compared with the selected
        // project, and global fields with currentSettings. The value is recomputed only when a key
        // changes. selectedProject is not a key, so a project switch reaches this check only
        // through the field states that the load effect rewrites.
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
        // This runs on first composition and whenever settingsTab changes. Tab switches that do
        // not write settingsTab are left alone. A null settingsTab never equals the Int index, so
        // the tab is reset to 0. For example, tab 3 becomes the first tab, while tab 0 stays 0.
        if (currentSettingsTab.intValue != currentSettings.value.settingsTab) {
            currentSettingsTab.intValue = currentSettings.value.settingsTab ?: 0
        }
    }

    // The background is applied before the inset padding, so it fills the area behind the status
    // and navigation bars. The bars and the content are laid out inside those insets.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
        topBar = {
            SettingsTopBar(
                project = project,
                saveChangesExternal = onSaveAndClose,
                currentSettings = currentSettings,
                selectedProject = selectedProject,
                darkMode = darkMode,
                locale = locale,
                deviceName = deviceName,
                protectStartup = protectStartup,
                protectSettings = protectSettings,
                localName = localName,
                localPassword = localPassword,
                localUrl = localUrl,
                cloudName = cloudName,
                cloudPassword = cloudPassword,
                cloudWlan = cloudWlan,
                cloudType = cloudType,
                cloudUrl = cloudUrl,
                appType = appType,
                appProjectName = appProjectName,
                appPostfix = appPostfix,
                othersNavBar = othersNavBar,
                othersStatusBarColor = othersStatusBarColor,
                othersStatusBarActive = othersStatusBarActive,
                othersOrientation = othersOrientation,
                othersZoomAllowed = othersZoomAllowed,
                othersScrollAllowed = othersScrollAllowed,
                othersShowProLogo = othersShowProLogo,
                othersInstanceId = othersInstanceId,
                othersReloadOrientation = othersReloadOrientation,
                othersInitialScale = othersInitialScale,
                othersInitialScaleLandscape = othersInitialScaleLandscape,
                othersReloadIfGetActive = othersReloadIfGetActive,
                othersKeepAwake = othersKeepAwake,
                othersAutoZoom = othersAutoZoom,
                othersForceFullscreen = othersForceFullscreen,
                othersDimAfterSec = othersDimAfterSec,
                othersDimToLevel = othersDimToLevel,
                othersStartPageAfterSec = othersStartPageAfterSec,
                othersBatteryActive = othersBatteryActive,
                othersLocationActive = othersLocationActive,
                othersSyncBrightness = othersSyncBrightness,
                othersVpnDetection = othersVpnDetection,
                othersVpnAutoConfirm = othersVpnAutoConfirm,
                othersTwoFingerReload = othersTwoFingerReload,
                othersAllowSelfSignedCerts = othersAllowSelfSignedCerts,
                showAddProject = showAddProject,
                showRenameProject = showRenameProject,
                showDeleteDialog = showDeleteDialog,
                showRenameValue = showRenameValue,
                currentSettingsTab = currentSettingsTab,
                tabs = tabs
            )
        },
        bottomBar = {
            SettingsBottomBar(
                p = project,
                saveChangesExternal = onSaveAndClose,
                isDirty = isDirty,
                onClose = onClose,
                currentSettings = currentSettings,
                selectedProject = selectedProject,
                localUrl = localUrl,
                qrImport = showQrImport,
                darkMode = darkMode,
                locale = locale,
                deviceName = deviceName,
                protectStartup = protectStartup,
                protectSettings = protectSettings,
                localName = localName,
                localPassword = localPassword,
                cloudName = cloudName,
                cloudPassword = cloudPassword,
                cloudWlan = cloudWlan,
                cloudType = cloudType,
                cloudUrl = cloudUrl,
                appType = appType,
                appProjectName = appProjectName,
                appPostfix = appPostfix,
                othersNavBar = othersNavBar,
                othersStatusBarColor = othersStatusBarColor,
                othersStatusBarActive = othersStatusBarActive,
                othersOrientation = othersOrientation,
                othersZoomAllowed = othersZoomAllowed,
                othersScrollAllowed = othersScrollAllowed,
                othersShowProLogo = othersShowProLogo,
                othersInstanceId = othersInstanceId,
                othersReloadOrientation = othersReloadOrientation,
                othersInitialScale = othersInitialScale,
                othersInitialScaleLandscape = othersInitialScaleLandscape,
                othersReloadIfGetActive = othersReloadIfGetActive,
                othersKeepAwake = othersKeepAwake,
                othersAutoZoom = othersAutoZoom,
                othersForceFullscreen = othersForceFullscreen,
                othersDimAfterSec = othersDimAfterSec,
                othersDimToLevel = othersDimToLevel,
                othersStartPageAfterSec = othersStartPageAfterSec,
                othersBatteryActive = othersBatteryActive,
                othersLocationActive = othersLocationActive,
                othersSyncBrightness = othersSyncBrightness,
                othersVpnDetection = othersVpnDetection,
                othersVpnAutoConfirm = othersVpnAutoConfirm,
                othersTwoFingerReload = othersTwoFingerReload,
                othersAllowSelfSignedCerts = othersAllowSelfSignedCerts,
                commissionerNodes = commissionerNodes
            )
        },
        content = { innerPadding ->
            SettingsTabContents(
                innerPadding = innerPadding,
                p = project,
                saveChangesExternal = onSaveAndClose,
                onClose = onClose,
                cont = context,
                launcher = commissioningLauncher,
                version = version,
                commissionerNodes = commissionerNodes,
                selectedCommissionerApp = selectedCommissionerApp,
                currentSettings = currentSettings,
                selectedProject = selectedProject,
                darkMode = darkMode,
                locale = locale,
                deviceName = deviceName,
                protectStartup = protectStartup,
                protectSettings = protectSettings,
                localName = localName,
                localPassword = localPassword,
                localUrl = localUrl,
                cloudName = cloudName,
                cloudPassword = cloudPassword,
                cloudWlan = cloudWlan,
                cloudType = cloudType,
                cloudUrl = cloudUrl,
                appType = appType,
                appProjectName = appProjectName,
                appPostfix = appPostfix,
                othersNavBar = othersNavBar,
                othersStatusBarColor = othersStatusBarColor,
                othersStatusBarActive = othersStatusBarActive,
                othersOrientation = othersOrientation,
                othersZoomAllowed = othersZoomAllowed,
                othersScrollAllowed = othersScrollAllowed,
                othersShowProLogo = othersShowProLogo,
                othersInstanceId = othersInstanceId,
                othersReloadOrientation = othersReloadOrientation,
                othersInitialScale = othersInitialScale,
                othersInitialScaleLandscape = othersInitialScaleLandscape,
                othersReloadIfGetActive = othersReloadIfGetActive,
                othersKeepAwake = othersKeepAwake,
                othersAutoZoom = othersAutoZoom,
                othersForceFullscreen = othersForceFullscreen,
                othersDimAfterSec = othersDimAfterSec,
                othersDimToLevel = othersDimToLevel,
                othersStartPageAfterSec = othersStartPageAfterSec,
                othersBatteryActive = othersBatteryActive,
                othersLocationActive = othersLocationActive,
                othersSyncBrightness = othersSyncBrightness,
                othersVpnDetection = othersVpnDetection,
                othersVpnAutoConfirm = othersVpnAutoConfirm,
                othersTwoFingerReload = othersTwoFingerReload,
                othersAllowSelfSignedCerts = othersAllowSelfSignedCerts,
                currentSettingsTab = currentSettingsTab
            )

            SettingsDialogs(
                saveChangesExternal = onSaveAndClose,
                p = project,
                currentSettings = currentSettings,
                selectedProject = selectedProject,
                qrImport = showQrImport,
                showDeleteDialog = showDeleteDialog,
                showAddProject = showAddProject,
                showRenameProject = showRenameProject,
                showRenameValue = showRenameValue
            )
        }
    )
}
