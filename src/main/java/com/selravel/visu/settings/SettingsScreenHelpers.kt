/*
 * Turns the settings screen's per-field state holders into an updated UserSettings and hands it to
 * a callback. It also draws the screen's tab row and its two-button bottom bar. Saving and
 * switching projects follow one path. snapshotTopLevel copies the top-level fields over the
 * current settings, and snapshotCurrentProject copies the edited project fields over
 * projectToRender. The result is then stored in the projects map under the current project name.
 * The callback's Boolean is false after a save and true after a switch. The Save button first
 * requires a non-blank local URL for each project in the map, then either saves or raises the
 * open-settings hint, depending on suppressOpenSettingsInfo.
 */
package com.selravel.visu.settings

import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selravel.visu.R

// Helpers of the settings screen: reading the edited settings, snapshotting the settings
// and the current project, saving them and switching to another project.

private fun currentSettings(state: MutableState<UserSettings>): UserSettings = state.value

/**
 * Passes newSettings and the flag to the callback. Only an exact true also writes newSettings into
 * settingsState. Because openSettingsDialog is a Boolean?, null counts the same as false here, and
 * in both cases settingsState keeps its old value.
 */
private fun notifySettingsChanged(
    onSettingsChanged: (UserSettings, Boolean?) -> Unit,
    settingsState: MutableState<UserSettings>,
    newSettings: UserSettings,
    openSettingsDialog: Boolean?
) {
    // The write comes before the callback, so a callback that reads settingsState already sees
    // newSettings.
    if (openSettingsDialog == true) settingsState.value = newSettings
    onSettingsChanged(newSettings, openSettingsDialog)
}

/**
 * Copies projectToRender with every edited field taken from its state holder. Fields not listed
 * here keep the values of projectToRender. The holders come in the order of the screen's fields,
 * the order the copy below lists them in; each is named after the field it is copied into.
 */
internal fun snapshotCurrentProject(
    projectToRender: Project,
    localUsername: MutableState<String>,
    localPassword: MutableState<String>,
    localUrl: MutableState<String>,
    cloudUsername: MutableState<String>,
    cloudPassword: MutableState<String>,
    cloudWlanSsids: MutableState<String>,
    cloudType: MutableState<CloudType>,
    cloudUrl: MutableState<String>,
    appType: MutableState<AppType>,
    appProjectName: MutableState<String>,
    appPostfix: MutableState<String>,
    othersNavBarActive: MutableState<BarVisibilityType>,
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
): Project = projectToRender.copy(
    localUsername = localUsername.value,
    localPassword = localPassword.value,
    localUrl = localUrl.value,
    cloudUsername = cloudUsername.value,
    cloudPassword = cloudPassword.value,
    cloudWlanSsids = cloudWlanSsids.value,
    cloudType = cloudType.value,
    cloudUrl = cloudUrl.value,
    appType = appType.value,
    appProjectName = appProjectName.value,
    appPostfix = appPostfix.value,
    othersNavBarActive = othersNavBarActive.value,
    othersStatusBarColor = othersStatusBarColor.value,
    othersStatusBarActive = othersStatusBarActive.value,
    othersOrientation = othersOrientation.value,
    othersZoomAllowed = othersZoomAllowed.value,
    othersScrollAllowed = othersScrollAllowed.value,
    othersShowProLogo = othersShowProLogo.value,
    othersInstanceId = othersInstanceId.value,
    othersReloadOrientation = othersReloadOrientation.value,
    othersInitialScale = othersInitialScale.value,
    othersInitialScaleLandscape = othersInitialScaleLandscape.value,
    othersReloadIfGetActive = othersReloadIfGetActive.value,
    othersKeepAwake = othersKeepAwake.value,
    othersAutoZoom = othersAutoZoom.value,
    othersForceFullscreen = othersForceFullscreen.value,
    othersDimAfterSec = othersDimAfterSec.value,
    othersDimToLevel = othersDimToLevel.value,
    othersStartPageAfterSec = othersStartPageAfterSec.value,
    othersBatteryActive = othersBatteryActive.value,
    othersLocationActive = othersLocationActive.value,
    othersSyncBrightness = othersSyncBrightness.value,
    othersVpnDetection = othersVpnDetection.value,
    othersVpnAutoConfirm = othersVpnAutoConfirm.value,
    othersTwoFingerReload = othersTwoFingerReload.value,
    othersAllowSelfSignedCerts = othersAllowSelfSignedCerts.value,
)

/**
 * Builds the top-level settings from the edited values on top of settingsState.
 * suppressOpenSettingsInfo becomes true when doNotShowAgain is true and is never reset here:
 * false or null keep the stored value.
 */
internal fun snapshotTopLevel(
    settingsState: MutableState<UserSettings>,
    darkMode: MutableState<Boolean?>,
    locale: MutableState<Languages?>,
    deviceName: MutableState<String>,
    protectStartup: MutableState<Boolean>,
    protectSettings: MutableState<Boolean>,
    doNotShowAgain: Boolean?,
): UserSettings = currentSettings(settingsState).copy(
    darkMode = darkMode.value,
    locale = locale.value,
    deviceName = deviceName.value,
    protectStartup = protectStartup.value,
    protectSettings = protectSettings.value,
    suppressOpenSettingsInfo = if (doNotShowAgain == true) true else currentSettings(settingsState).suppressOpenSettingsInfo,
)

/**
 * Builds the settings to save and hands them to onSettingsChanged with false. The edited project
 * is added to the map with Map plus under currentProjectName.value. That replaces an entry of that
 * name or adds one if there is none, and all other projects are kept as they are. For example,
 * projects {A, B} with current name B become {A, B'}, and selectedProject becomes B.
 * doNotShowAgain only reaches snapshotTopLevel, so suppressOpenSettingsInfo changes only when it
 * is true.
 */
internal fun saveData(
    onSettingsChanged: (UserSettings, Boolean?) -> Unit,
    settingsState: MutableState<UserSettings>,
    darkMode: MutableState<Boolean?>,
    locale: MutableState<Languages?>,
    deviceName: MutableState<String>,
    protectStartup: MutableState<Boolean>,
    protectSettings: MutableState<Boolean>,
    currentProjectName: MutableState<String>,
    projectToRender: Project,
    localUsername: MutableState<String>,
    localPassword: MutableState<String>,
    localUrl: MutableState<String>,
    cloudUsername: MutableState<String>,
    cloudPassword: MutableState<String>,
    cloudWlanSsids: MutableState<String>,
    cloudType: MutableState<CloudType>,
    cloudUrl: MutableState<String>,
    appType: MutableState<AppType>,
    appProjectName: MutableState<String>,
    appPostfix: MutableState<String>,
    othersNavBarActive: MutableState<BarVisibilityType>,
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
    doNotShowAgain: Boolean?,
) {
    // Store the top-level settings together with the edits of the current project
    val newSettings = snapshotTopLevel(
        settingsState = settingsState,
        darkMode = darkMode,
        locale = locale,
        deviceName = deviceName,
        protectStartup = protectStartup,
        protectSettings = protectSettings,
        doNotShowAgain = doNotShowAgain,
    ).copy(
        projects = currentSettings(settingsState).projects + (currentProjectName.value to snapshotCurrentProject(
            projectToRender,
            localUsername, localPassword, localUrl, cloudUsername, cloudPassword, cloudWlanSsids, cloudType, cloudUrl,
            appType, appProjectName, appPostfix,
            othersNavBarActive, othersStatusBarColor, othersStatusBarActive, othersOrientation,
            othersZoomAllowed, othersScrollAllowed, othersShowProLogo, othersInstanceId,
            othersReloadOrientation, othersInitialScale, othersInitialScaleLandscape, othersReloadIfGetActive,
            othersKeepAwake, othersAutoZoom, othersForceFullscreen,
            othersDimAfterSec, othersDimToLevel, othersStartPageAfterSec,
            othersBatteryActive, othersLocationActive, othersSyncBrightness,
            othersVpnDetection, othersVpnAutoConfirm,
            othersTwoFingerReload, othersAllowSelfSignedCerts,
        )),
        selectedProject = currentProjectName.value,
    )

    // Nothing in this function writes settingsState or the field holders. After the call the
    // holders still hold the edits, and settingsState holds whatever it held before, unless the
    // callback changes it.
    onSettingsChanged(newSettings, false)
}

/**
 * Returns the name of the first project whose local URL is empty or whitespace only, or null when
 * every project has one. Projects are visited in the map's iteration order, and the search stops
 * at the first hit. For the current project, the edited localUrl holder is checked instead of the
 * stored value, because the edits are not in the map yet. A current name that is not yet a key in
 * projects is never checked.
 */
private fun firstProjectMissingLocalUrl(
    settingsState: MutableState<UserSettings>,
    currentProjectName: MutableState<String>,
    localUrl: MutableState<String>,
): String? = currentSettings(settingsState).projects.entries.firstOrNull { (name, project) ->
    val url = if (name == currentProjectName.value) localUrl.value else project.localUrl
    // trim() makes a URL of spaces count as missing. For example, the edited value "   " trims to
    // an empty string and blocks the save.
    url.trim().isEmpty()
}?.key

/**
 * Switches the edited project to newProjectName. The current project's edits are first stored
 * under its old name, in the same way saveData stores them, and selectedProject is set to the new
 * name. Unlike the Save button, there is no missing-URL check here. The field holders are not
 * reloaded with the new project's values in this function.
 */
internal fun selectProject(
    onSettingsChanged: (UserSettings, Boolean?) -> Unit,
    currentProjectName: MutableState<String>,
    settingsState: MutableState<UserSettings>,
    darkMode: MutableState<Boolean?>,
    locale: MutableState<Languages?>,
    deviceName: MutableState<String>,
    protectStartup: MutableState<Boolean>,
    protectSettings: MutableState<Boolean>,
    projectToRender: Project,
    localUsername: MutableState<String>,
    localPassword: MutableState<String>,
    localUrl: MutableState<String>,
    cloudUsername: MutableState<String>,
    cloudPassword: MutableState<String>,
    cloudWlanSsids: MutableState<String>,
    cloudType: MutableState<CloudType>,
    cloudUrl: MutableState<String>,
    appType: MutableState<AppType>,
    appProjectName: MutableState<String>,
    appPostfix: MutableState<String>,
    othersNavBarActive: MutableState<BarVisibilityType>,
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
    newProjectName: String,
) {
    // Selecting the project already shown does nothing, with no callback and no write. Without
    // this check, the same edits would be stored again and the callback would fire with true.
    if (newProjectName == currentProjectName.value) return

    // Write old project
    val newSettings = snapshotTopLevel(
        settingsState = settingsState,
        darkMode = darkMode,
        locale = locale,
        deviceName = deviceName,
        protectStartup = protectStartup,
        protectSettings = protectSettings,
        doNotShowAgain = null,
    ).copy(
        projects = currentSettings(settingsState).projects + (currentProjectName.value to snapshotCurrentProject(
            projectToRender,
            localUsername, localPassword, localUrl, cloudUsername, cloudPassword, cloudWlanSsids, cloudType, cloudUrl,
            appType, appProjectName, appPostfix,
            othersNavBarActive, othersStatusBarColor, othersStatusBarActive, othersOrientation,
            othersZoomAllowed, othersScrollAllowed, othersShowProLogo, othersInstanceId,
            othersReloadOrientation, othersInitialScale, othersInitialScaleLandscape, othersReloadIfGetActive,
            othersKeepAwake, othersAutoZoom, othersForceFullscreen,
            othersDimAfterSec, othersDimToLevel, othersStartPageAfterSec,
            othersBatteryActive, othersLocationActive, othersSyncBrightness,
            othersVpnDetection, othersVpnAutoConfirm,
            othersTwoFingerReload, othersAllowSelfSignedCerts,
        )),
        selectedProject = newProjectName,
    )

    // true goes to the callback here, while saveData passes false. Because doNotShowAgain was
    // null above, a switch never changes suppressOpenSettingsInfo.
    onSettingsChanged(newSettings, true)
    // currentProjectName is changed last. It was read above as the key for the stored edits, so
    // changing it before that snapshot would file the old project's edits under the new name.
    // During the callback, the holder still holds the old name.
    setSelectedProjectName(currentProjectName, newProjectName)
}

// Tab row content and the button row of the settings screen, with their click helpers.
// Members used here that are declared elsewhere in this file:
//   private fun settingsValue(state: MutableState<UserSettings>): UserSettings
//   private fun selectedTabOf(state: MutableIntState): Int
//   private fun firstProjectMissingLocalUrl(state: MutableState<UserSettings>, currentProjectName: MutableState<String>, localUrl: MutableState<String>): String?
//   private fun setSelectedTab(state: MutableIntState, index: Int)
//   private fun setFlag(state: MutableState<Boolean?>, value: Boolean?)
//   private fun setErrorText(state: MutableState<String?>, text: String?)
//   saveData
// and saveTab (SettingsActivity.kt).

@Composable
internal fun settingsTabs(
    tabs: List<String>,
    onSave: (UserSettings, Boolean?) -> Unit,
    selectedTab: MutableIntState,
    settingsState: MutableState<UserSettings>
) {
    // One Tab per title, in list order. The list index is the value used both for selection and
    // for saveTab.
    tabs.forEachIndexed { index, title ->
        // The tab at index 4 is shown as an icon instead of a text label
        val isMatterTab = index == MATTER_TAB_INDEX
        // A click first sets the selected index, then calls saveTab with the same index. When
        // saveTab runs, selectedTab already holds the new index.
        Tab(
            selected = selectedTabOf(selectedTab) == index,
            onClick = {
                setSelectedTab(selectedTab, index)
                saveTab(onSave, settingsState, index)
            },
            text = if (isMatterTab) {
                // The tab at MATTER_TAB_INDEX passes null for the text slot, so only its icon is
                // shown. Every other tab shows its title as text.
                null
            } else {
                { Text(title) }
            },
            icon = if (isMatterTab) {
                {
                    // The title becomes the icon's content description, so this tab still has a
                    // label for accessibility services without visible text.
                    Icon(
                        painter = painterResource(R.drawable.matter),
                        contentDescription = title
                    )
                }
            } else {
                // Tabs with a text label get no icon, so each tab fills exactly one of the two
                // slots.
                null
            }
        )
    }
}

/**
 * Draws the Save button and a Cancel/Close button side by side, each taking half the row through
 * weight(1f). Save runs the URL check, then either saves through saveData or sets openSettingsHint
 * to true. The second button either calls onClose or sets openSettingsHint to false. Both buttons
 * decide by reading suppressOpenSettingsInfo from state when clicked.
 */
@Composable
internal fun SettingsBottomBar(
    project: Project,
    onSave: (UserSettings, Boolean?) -> Unit,
    isDirty: Boolean,
    onClose: () -> Unit,
    state: MutableState<UserSettings>,
    currentProjectName: MutableState<String>,
    localUrl: MutableState<String>,
    missingLocalUrl: MutableState<String?>,
    darkMode: MutableState<Boolean?>,
    locale: MutableState<Languages?>,
    deviceName: MutableState<String>,
    protectStartup: MutableState<Boolean>,
    protectSettings: MutableState<Boolean>,
    localUsername: MutableState<String>,
    localPassword: MutableState<String>,
    cloudUsername: MutableState<String>,
    cloudPassword: MutableState<String>,
    cloudWlanSsids: MutableState<String>,
    cloudType: MutableState<CloudType>,
    cloudUrl: MutableState<String>,
    appType: MutableState<AppType>,
    appProjectName: MutableState<String>,
    appPostfix: MutableState<String>,
    othersNavBarActive: MutableState<BarVisibilityType>,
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
    openSettingsHint: MutableState<Boolean?>
) {
    // The row has 16.dp of padding on every side and 16.dp between the buttons. Alignment.Top
    // aligns the buttons by their top edges.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // remember keeps one handler across recompositions and builds a new one only when project
        // or onSave changes. The handler reads each holder's .value at click time, so edits made
        // after the handler was built are still picked up.
        val handleSaveClick = remember(project, onSave) {
            {
                // The edited localUrl stands in for the current project's stored URL. Clearing
                // that field therefore blocks the save even before the field is stored.
                val missingLocalProjectName = firstProjectMissingLocalUrl(
                    state,
                    currentProjectName,
                    localUrl
                )
                // When a project lacks a URL, nothing is saved and openSettingsHint is left
                // untouched.
                if (missingLocalProjectName != null) {
                    // The offending project's name, not a message, is written into
                    // missingLocalUrl.
                    setErrorText(missingLocalUrl, missingLocalProjectName)
                } else {
                    // Only an exact true saves directly. Both false and null take the hint path
                    // below.
                    if (settingsValue(state).suppressOpenSettingsInfo == true) {
                        // The last argument is null, so this save keeps suppressOpenSettingsInfo
                        // as stored, which is already true on this path.
                        saveData(
                            onSave,
                            state,
                            darkMode,
                            locale,
                            deviceName,
                            protectStartup,
                            protectSettings,
                            currentProjectName,
                            project,
                            localUsername,
                            localPassword,
                            localUrl,
                            cloudUsername,
                            cloudPassword,
                            cloudWlanSsids,
                            cloudType,
                            cloudUrl,
                            appType,
                            appProjectName,
                            appPostfix,
                            othersNavBarActive,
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
                    } else {
                        // On this path nothing is passed to onSave and missingLocalUrl is not
                        // written.
                        setFlag(openSettingsHint, true)
                    }
                }
            }
        }
        // Save is enabled only while isDirty is true. When it is false, the other button is the
        // only way out.
        Button(
            onClick = handleSaveClick,
            enabled = isDirty,
            modifier = Modifier.weight(1f),
            shape = MaterialTheme.shapes.medium
        ) {
            Text(stringResource(R.string.button_save))
        }
        
        // Only the container color differs from the default button colors. Save keeps the
        // defaults.
        val grayButtonColors = ButtonDefaults.buttonColors(
            containerColor = Color.Gray
        )
        // Built again only when onClose changes. Like the Save handler, it reads state at click
        // time rather than when it was built.
        val handleCancelClick = remember(onClose) {
            {
                // Cancel closes the screen only when the suppress setting is exactly true.
                // Otherwise it just resets openSettingsHint and the screen stays open.
                val suppressOpenSettingsInfo = settingsValue(state).suppressOpenSettingsInfo == true
                if (suppressOpenSettingsInfo) {
                    // This path calls no save, so edits not already passed on through onSave or
                    // saveTab are not included in anything handed out here.
                    onClose()
                } else {
                    setFlag(openSettingsHint, false)
                }
            }
        }
        Button(
            onClick = handleCancelClick,
            modifier = Modifier.weight(1f),
            shape = MaterialTheme.shapes.medium,
            colors = grayButtonColors
        ) {
            // Only the label depends on isDirty. The click handler is the same for Cancel and
            // Close.
            Text(
                stringResource(
                    if (isDirty) R.string.button_cancel else R.string.button_close
                )
            )
        }
    }
}

/**
 * Thin read and write helpers over the holders. Each write replaces the holder's value, and
 * Compose then recomposes whatever read that holder.
 */
private fun settingsValue(state: MutableState<UserSettings>): UserSettings = state.value
private fun selectedTabOf(state: MutableIntState): Int = state.intValue
private fun setSelectedTab(state: MutableIntState, index: Int) { state.intValue = index }
private fun setFlag(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }
private fun setErrorText(state: MutableState<String?>, text: String?) { state.value = text }
/**
 * Called only from selectProject, after its callback has run.
 */
private fun setSelectedProjectName(state: MutableState<String>, name: String) { state.value = name }
