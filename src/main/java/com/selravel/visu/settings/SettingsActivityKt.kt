@file:JvmName("SettingsActivityKt")

package com.selravel.visu.settings

import androidx.compose.runtime.MutableState

// Helpers of the settings screen: reading the edited settings, snapshotting the settings
// and the current project, saving them and switching to another project.

private fun currentSettings(state: MutableState<UserSettings>): UserSettings = state.value

/**
 * The callback is always invoked, whatever openSettingsDialog holds.
 */
private fun notifySettingsChanged(
    onSettingsChanged: (UserSettings, Boolean?) -> Unit,
    settingsState: MutableState<UserSettings>,
    newSettings: UserSettings,
    openSettingsDialog: Boolean?
) {
    // Only an explicit true writes the new settings into settingsState here; with false or null
    // the state is left as it is and only the callback receives them.
    if (openSettingsDialog == true) settingsState.value = newSettings
    onSettingsChanged(newSettings, openSettingsDialog)
}

/**
 * Copies projectToRender with every edited field taken from its state holder. Fields not listed
 * here keep the values of projectToRender.
 */
private fun snapshotCurrentProject(
    projectToRender: Project,
    title: MutableState<String>,
    homeSsid: MutableState<String>,
    localUrl: MutableState<String>,
    localUsername: MutableState<String>,
    localPassword: MutableState<String>,
    cloudUsername: MutableState<String>,
    cloudType: MutableState<CloudType>,
    cloudPassword: MutableState<String>,
    appType: MutableState<AppType>,
    cloudUrl: MutableState<String>,
    startPage: MutableState<String>,
    showTopBar: MutableState<BarVisibilityType>,
    topBarTitleOverride: MutableState<String>,
    showBottomBar: MutableState<BarVisibilityType>,
    screenOrientation: MutableState<Orientation>,
    fullscreenMode: MutableState<Boolean>,
    keepDeviceAwake: MutableState<Boolean>,
    isMonitorProjectPasswordEnabled: MutableState<Boolean>,
    monitorProjectPassword: MutableState<String>,
    overwriteDeviceBrightness: MutableState<Boolean>,
    deviceBrightness: MutableState<Float>,
    maxBrightness: MutableState<Float>,
    useMaxBrightnessInAmbiantMode: MutableState<Boolean>,
    disableAmbiantMode: MutableState<Boolean>,
    alternativeTimeoutAtNight: MutableState<Boolean>,
    disableAutoBrightness: MutableState<Boolean>,
    screenTimeoutSeconds: MutableState<Int>,
    alternativeScreenTimeoutSeconds: MutableState<Int>,
    reloadIntervalSeconds: MutableState<Int>,
    enableHapticFeedback: MutableState<Boolean>,
    enableAudioFeedback: MutableState<Boolean>,
    alwaysLoadPageOnResume: MutableState<Boolean>,
    preventLoadViewFromBackground: MutableState<Boolean>,
    ignoreBroadcastNotificationPermissions: MutableState<Boolean>,
    enableViewpinch: MutableState<Boolean>,
    useGlassEffect: MutableState<Boolean>,
): Project = projectToRender.copy(
    title = title.value,
    homeSsid = homeSsid.value,
    localUrl = localUrl.value,
    localUsername = localUsername.value,
    localPassword = localPassword.value,
    cloudUsername = cloudUsername.value,
    cloudType = cloudType.value,
    cloudPassword = cloudPassword.value,
    appType = appType.value,
    cloudUrl = cloudUrl.value,
    startPage = startPage.value,
    showTopBar = showTopBar.value,
    topBarTitleOverride = topBarTitleOverride.value,
    showBottomBar = showBottomBar.value,
    screenOrientation = screenOrientation.value,
    fullscreenMode = fullscreenMode.value,
    keepDeviceAwake = keepDeviceAwake.value,
    isMonitorProjectPasswordEnabled = isMonitorProjectPasswordEnabled.value,
    monitorProjectPassword = monitorProjectPassword.value,
    overwriteDeviceBrightness = overwriteDeviceBrightness.value,
    deviceBrightness = deviceBrightness.value,
    maxBrightness = maxBrightness.value,
    useMaxBrightnessInAmbiantMode = useMaxBrightnessInAmbiantMode.value,
    disableAmbiantMode = disableAmbiantMode.value,
    alternativeTimeoutAtNight = alternativeTimeoutAtNight.value,
    disableAutoBrightness = disableAutoBrightness.value,
    screenTimeoutSeconds = screenTimeoutSeconds.value,
    alternativeScreenTimeoutSeconds = alternativeScreenTimeoutSeconds.value,
    reloadIntervalSeconds = reloadIntervalSeconds.value,
    enableHapticFeedback = enableHapticFeedback.value,
    enableAudioFeedback = enableAudioFeedback.value,
    alwaysLoadPageOnResume = alwaysLoadPageOnResume.value,
    preventLoadViewFromBackground = preventLoadViewFromBackground.value,
    ignoreBroadcastNotificationPermissions = ignoreBroadcastNotificationPermissions.value,
    enableViewpinch = enableViewpinch.value,
    useGlassEffect = useGlassEffect.value,
)

/**
 * Builds the top-level settings from the edited values on top of settingsState.
 * suppressOpenSettingsInfo becomes true when openSettingsDialog is true and is never reset here:
 * false or null keep the stored value.
 */
private fun snapshotTopLevel(
    settingsState: MutableState<UserSettings>,
    darkTheme: MutableState<Boolean?>,
    language: MutableState<Languages>,
    expertPassword: MutableState<String>,
    enableLogging: MutableState<Boolean>,
    enableWifiOnStart: MutableState<Boolean>,
    openSettingsDialog: Boolean?,
): UserSettings = currentSettings(settingsState).copy(
    darkTheme = darkTheme.value,
    language = language.value,
    expertPassword = expertPassword.value,
    enableLogging = enableLogging.value,
    enableWifiOnStart = enableWifiOnStart.value,
    suppressOpenSettingsInfo = if (openSettingsDialog == true) true else currentSettings(settingsState).suppressOpenSettingsInfo,
)

/**
 * Writes the top-level settings and the current project's edits in one UserSettings. The current
 * project is stored under currentProjectName. The same name replaces its entry, and a name not yet
 * in the map adds one.
 */
private fun saveData(
    onSettingsChanged: (UserSettings, Boolean?) -> Unit,
    settingsState: MutableState<UserSettings>,
    darkTheme: MutableState<Boolean?>,
    language: MutableState<Languages>,
    expertPassword: MutableState<String>,
    enableLogging: MutableState<Boolean>,
    enableWifiOnStart: MutableState<Boolean>,
    currentProjectName: MutableState<String>,
    projectToRender: Project,
    title: MutableState<String>,
    homeSsid: MutableState<String>,
    localUrl: MutableState<String>,
    localUsername: MutableState<String>,
    localPassword: MutableState<String>,
    cloudUsername: MutableState<String>,
    cloudType: MutableState<CloudType>,
    cloudPassword: MutableState<String>,
    appType: MutableState<AppType>,
    cloudUrl: MutableState<String>,
    startPage: MutableState<String>,
    showTopBar: MutableState<BarVisibilityType>,
    topBarTitleOverride: MutableState<String>,
    showBottomBar: MutableState<BarVisibilityType>,
    screenOrientation: MutableState<Orientation>,
    fullscreenMode: MutableState<Boolean>,
    keepDeviceAwake: MutableState<Boolean>,
    isMonitorProjectPasswordEnabled: MutableState<Boolean>,
    monitorProjectPassword: MutableState<String>,
    overwriteDeviceBrightness: MutableState<Boolean>,
    deviceBrightness: MutableState<Float>,
    maxBrightness: MutableState<Float>,
    useMaxBrightnessInAmbiantMode: MutableState<Boolean>,
    disableAmbiantMode: MutableState<Boolean>,
    alternativeTimeoutAtNight: MutableState<Boolean>,
    disableAutoBrightness: MutableState<Boolean>,
    screenTimeoutSeconds: MutableState<Int>,
    alternativeScreenTimeoutSeconds: MutableState<Int>,
    reloadIntervalSeconds: MutableState<Int>,
    enableHapticFeedback: MutableState<Boolean>,
    enableAudioFeedback: MutableState<Boolean>,
    alwaysLoadPageOnResume: MutableState<Boolean>,
    preventLoadViewFromBackground: MutableState<Boolean>,
    ignoreBroadcastNotificationPermissions: MutableState<Boolean>,
    enableViewpinch: MutableState<Boolean>,
    useGlassEffect: MutableState<Boolean>,
    openSettingsDialog: Boolean?,
) {
    // Store the top-level settings together with the edits of the current project
    val newSettings = snapshotTopLevel(
        settingsState = settingsState,
        darkTheme = darkTheme,
        language = language,
        expertPassword = expertPassword,
        enableLogging = enableLogging,
        enableWifiOnStart = enableWifiOnStart,
        openSettingsDialog = openSettingsDialog,
    ).copy(
        projects = currentSettings(settingsState).projects + (currentProjectName.value to snapshotCurrentProject(
            projectToRender,
            title, homeSsid, localUrl, localUsername, localPassword, cloudUsername, cloudType, cloudPassword,
            appType, cloudUrl, startPage,
            showTopBar, topBarTitleOverride, showBottomBar, screenOrientation,
            fullscreenMode, keepDeviceAwake, isMonitorProjectPasswordEnabled, monitorProjectPassword,
            overwriteDeviceBrightness, deviceBrightness, maxBrightness, useMaxBrightnessInAmbiantMode,
            disableAmbiantMode, alternativeTimeoutAtNight, disableAutoBrightness,
            screenTimeoutSeconds, alternativeScreenTimeoutSeconds, reloadIntervalSeconds,
            enableHapticFeedback, enableAudioFeedback, alwaysLoadPageOnResume,
            preventLoadViewFromBackground, ignoreBroadcastNotificationPermissions,
            enableViewpinch, useGlassEffect,
        )),
        currentlyShownProjectName = currentProjectName.value,
    )

    // false goes to the callback, so settingsState is not updated by this call.
    onSettingsChanged(newSettings, false)
}

/**
 * Returns the name of the first project whose local URL is blank, or null if there is none or the
 * map is empty. For the current project the unsaved edited URL is checked instead of the stored
 * one. A current name with no entry in the map is not checked. Entries are taken in the map's
 * iteration order.
 */
private fun firstProjectMissingLocalUrl(
    settingsState: MutableState<UserSettings>,
    currentProjectName: MutableState<String>,
    localUrl: MutableState<String>,
): String? = currentSettings(settingsState).projects.entries.firstOrNull { (name, project) ->
    val url = if (name == currentProjectName.value) localUrl.value else project.localUrl
    // Whitespace-only counts as missing, so "  " matches the same as "".
    url.trim().isEmpty()
}?.key

/**
 * Saves the current project's edits under its old name, then marks newProjectName as the one
 * shown.
 */
private fun selectProject(
    onSettingsChanged: (UserSettings, Boolean?) -> Unit,
    currentProjectName: MutableState<String>,
    settingsState: MutableState<UserSettings>,
    darkTheme: MutableState<Boolean?>,
    language: MutableState<Languages>,
    expertPassword: MutableState<String>,
    enableLogging: MutableState<Boolean>,
    enableWifiOnStart: MutableState<Boolean>,
    projectToRender: Project,
    title: MutableState<String>,
    homeSsid: MutableState<String>,
    localUrl: MutableState<String>,
    localUsername: MutableState<String>,
    localPassword: MutableState<String>,
    cloudUsername: MutableState<String>,
    cloudType: MutableState<CloudType>,
    cloudPassword: MutableState<String>,
    appType: MutableState<AppType>,
    cloudUrl: MutableState<String>,
    startPage: MutableState<String>,
    showTopBar: MutableState<BarVisibilityType>,
    topBarTitleOverride: MutableState<String>,
    showBottomBar: MutableState<BarVisibilityType>,
    screenOrientation: MutableState<Orientation>,
    fullscreenMode: MutableState<Boolean>,
    keepDeviceAwake: MutableState<Boolean>,
    isMonitorProjectPasswordEnabled: MutableState<Boolean>,
    monitorProjectPassword: MutableState<String>,
    overwriteDeviceBrightness: MutableState<Boolean>,
    deviceBrightness: MutableState<Float>,
    maxBrightness: MutableState<Float>,
    useMaxBrightnessInAmbiantMode: MutableState<Boolean>,
    disableAmbiantMode: MutableState<Boolean>,
    alternativeTimeoutAtNight: MutableState<Boolean>,
    disableAutoBrightness: MutableState<Boolean>,
    screenTimeoutSeconds: MutableState<Int>,
    alternativeScreenTimeoutSeconds: MutableState<Int>,
    reloadIntervalSeconds: MutableState<Int>,
    enableHapticFeedback: MutableState<Boolean>,
    enableAudioFeedback: MutableState<Boolean>,
    alwaysLoadPageOnResume: MutableState<Boolean>,
    preventLoadViewFromBackground: MutableState<Boolean>,
    ignoreBroadcastNotificationPermissions: MutableState<Boolean>,
    enableViewpinch: MutableState<Boolean>,
    useGlassEffect: MutableState<Boolean>,
    newProjectName: String,
) {
    // Picking the project already shown does nothing, so its pending edits are not written by this
    // call.
    if (newProjectName == currentProjectName.value) return

    // Write old project
    val newSettings = snapshotTopLevel(
        settingsState = settingsState,
        darkTheme = darkTheme,
        language = language,
        expertPassword = expertPassword,
        enableLogging = enableLogging,
        enableWifiOnStart = enableWifiOnStart,
        openSettingsDialog = null,
    ).copy(
        projects = currentSettings(settingsState).projects + (currentProjectName.value to snapshotCurrentProject(
            projectToRender,
            title, homeSsid, localUrl, localUsername, localPassword, cloudUsername, cloudType, cloudPassword,
            appType, cloudUrl, startPage,
            showTopBar, topBarTitleOverride, showBottomBar, screenOrientation,
            fullscreenMode, keepDeviceAwake, isMonitorProjectPasswordEnabled, monitorProjectPassword,
            overwriteDeviceBrightness, deviceBrightness, maxBrightness, useMaxBrightnessInAmbiantMode,
            disableAmbiantMode, alternativeTimeoutAtNight, disableAutoBrightness,
            screenTimeoutSeconds, alternativeScreenTimeoutSeconds, reloadIntervalSeconds,
            enableHapticFeedback, enableAudioFeedback, alwaysLoadPageOnResume,
            preventLoadViewFromBackground, ignoreBroadcastNotificationPermissions,
            enableViewpinch, useGlassEffect,
        )),
        currentlyShownProjectName = newProjectName,
    )

    // true goes to the callback here, while saveData passes false. Because openSettingsDialog was
    // null above, a switch never changes suppressOpenSettingsInfo.
    onSettingsChanged(newSettings, true)
    // Called last. The snapshot above was keyed by the name still held in currentProjectName, so
    // the edits land under the project being left.
    setSelectedProjectName(currentProjectName, newProjectName)
}
