package com.selravel.visu.settings

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Prüft, ob biometrische Authentifizierung verfügbar ist. */
fun checkBiometricsAvailable(context: Context): Boolean {
    val biometricManager = BiometricManager.from(context)
    // BIOMETRIC_WEAK accepts weak (Class 2) as well as strong (Class 3) sensors, so this check is
    // looser than one that asks for BIOMETRIC_STRONG.
    val result = biometricManager.canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_WEAK
    )
    // Writes the shared hasBiometrics value as a side effect, besides returning it. Only
    // BIOMETRIC_SUCCESS gives true. Any status not listed here, including ones added by later
    // library releases, falls to else and counts as unavailable.
    hasBiometrics = when (result) {
        BiometricManager.BIOMETRIC_SUCCESS -> true
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> false
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> false
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> false
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> false
        else -> false
    }
    return hasBiometrics
}

/**
 * Handles confirming the settings screen. The outcome depends on checkActive and on whether
 * hasChanges reports changes. With checkActive and no changes, onResult gets the current settings
 * with closeSettings set and a null flag. With changes, everything is saved through saveData.
 * Without checkActive and no changes, exit is called instead.
 */
private fun confirmSettingsAction(
    onResult: (UserSettings, Boolean?) -> Unit,
    exit: () -> Unit,
    hasChanges: MutableState<Boolean?>,
    editableSettings: MutableState<UserSettings>,
    userName: MutableState<String>,
    projectTitle: MutableState<String>,
    allowAutologin: MutableState<Boolean?>,
    saveToSharedPerferences: MutableState<Boolean?>,
    loginExpiryDate: MutableState<LoginExpiryDateType>,
    projectName: MutableState<String>,
    storeTypes: Project,
    cloudType: MutableState<CloudType>,
    cloudNumber: MutableState<String>,
    appType: MutableState<AppType>,
    update: MutableState<String>,
    changeServer: MutableState<Boolean?>,
    languages: MutableState<Languages>,
    constraints: MutableState<Int?>,
    pin: MutableState<String>,
    isPinSaved: MutableState<Boolean?>,
    biometricsToggle: MutableState<Boolean?>,
    screenTitlesBar: MutableState<BarVisibilityType>,
    demoMode: MutableState<Boolean?>,
    fullScreenMode: MutableState<Boolean?>,
    showMainMenu: MutableState<Boolean?>,
    showWifi: MutableState<Boolean?>,
    showCharge: MutableState<Boolean?>,
    showTime: MutableState<Boolean?>,
    time12H: MutableState<Boolean?>,
    updateNavigationBarItem: MutableState<BarVisibilityType>,
    isPollingById: MutableState<Boolean?>,
    navigationExpirationDate: MutableState<String>,
    orientation: MutableState<Orientation>,
    continueOnTimeout: MutableState<Boolean?>,
    continueWithRTSP: MutableState<Boolean?>,
    setSilentMode: MutableState<Boolean?>,
    silencePass: MutableState<String?>,
    readDemoProjects: MutableState<Boolean?>,
    showMainMenuSettings: MutableState<Boolean?>,
    onAmbientLight: MutableState<Boolean?>,
    arrangeHorizontally: MutableState<Boolean?>,
    ignoreAlarm: MutableState<Boolean?>,
    serverAddress: MutableState<String>,
    serverPort: MutableState<String>,
    password: MutableState<String>,
    cloudPassword: MutableState<String>,
    statusBarVisibility: MutableState<BarVisibilityType>,
    checkActive: Boolean
) {
    if (checkActive) {
        // Only a false result counts as unchanged. Any other result, including null if the flag
        // can hold one, goes to saveData.
        if (flagValue9(hasChanges) == false) {
            // Keine Änderungen -> aktuelle Einstellungen mit gesetztem Flag zurückgeben
            onResult.invoke(settingsValue1(editableSettings).copy(closeSettings = true), null)
        } else {
            // There are changes, so this saves them with true as the last argument. This is the
            // only difference from the save in the outer else branch.
            saveData(
                onResult,
                editableSettings,
                userName,
                projectTitle,
                allowAutologin,
                saveToSharedPerferences,
                loginExpiryDate,
                projectName,
                storeTypes,
                cloudType,
                cloudNumber,
                appType,
                update,
                changeServer,
                languages,
                constraints,
                pin,
                isPinSaved,
                biometricsToggle,
                screenTitlesBar,
                demoMode,
                fullScreenMode,
                showMainMenu,
                showWifi,
                showCharge,
                showTime,
                time12H,
                updateNavigationBarItem,
                isPollingById,
                navigationExpirationDate,
                orientation,
                continueOnTimeout,
                continueWithRTSP,
                setSilentMode,
                silencePass,
                readDemoProjects,
                showMainMenuSettings,
                onAmbientLight,
                arrangeHorizontally,
                ignoreAlarm,
                serverAddress,
                serverPort,
                password,
                cloudPassword,
                statusBarVisibility,
                true
            )
        }
    } else if (flagValue9(hasChanges) == false) {
        // Nothing changed and no check was requested, so this leaves without calling onResult or
        // saving.
        exit.invoke()
    } else {
        // Same save as the checkActive branch, except the last argument is null instead of true.
        saveData(
            onResult,
            editableSettings,
            userName,
            projectTitle,
            allowAutologin,
            saveToSharedPerferences,
            loginExpiryDate,
            projectName,
            storeTypes,
            cloudType,
            cloudNumber,
            appType,
            update,
            changeServer,
            languages,
            constraints,
            pin,
            isPinSaved,
            biometricsToggle,
            screenTitlesBar,
            demoMode,
            fullScreenMode,
            showMainMenu,
            showWifi,
            showCharge,
            showTime,
            time12H,
            updateNavigationBarItem,
            isPollingById,
            navigationExpirationDate,
            orientation,
            continueOnTimeout,
            continueWithRTSP,
            setSilentMode,
            silencePass,
            readDemoProjects,
            showMainMenuSettings,
            onAmbientLight,
            arrangeHorizontally,
            ignoreAlarm,
            serverAddress,
            serverPort,
            password,
            cloudPassword,
            statusBarVisibility,
            null
        )
    }
    // Runs after every branch, including exit, so the next confirmation starts from a null change
    // flag. The callbacks above run first and still see the old flag value.
    setFlagValue10(hasChanges, null)
}

/**
 * Handles confirming the project dialog. It starts the project switch only when the chosen name
 * differs from currentProject. Either way, it then closes the dialog and clears the selection.
 */
private fun confirmProjectSelection(
    currentProject: String,
    selectedProjectName: MutableState<String>,
    onResult: (UserSettings, Boolean?) -> Unit,
    editableSettings: MutableState<UserSettings>,
    userName: MutableState<String>,
    projectTitle: MutableState<String>,
    allowAutologin: MutableState<Boolean?>,
    saveToSharedPerferences: MutableState<Boolean?>,
    loginExpiryDate: MutableState<LoginExpiryDateType>,
    storeTypes: Project,
    cloudType: MutableState<CloudType>,
    cloudNumber: MutableState<String>,
    appType: MutableState<AppType>,
    update: MutableState<String>,
    changeServer: MutableState<Boolean?>,
    languages: MutableState<Languages>,
    constraints: MutableState<Int?>,
    pin: MutableState<String>,
    isPinSaved: MutableState<Boolean?>,
    biometricsToggle: MutableState<Boolean?>,
    screenTitlesBar: MutableState<BarVisibilityType>,
    demoMode: MutableState<Boolean?>,
    fullScreenMode: MutableState<Boolean?>,
    showMainMenu: MutableState<Boolean?>,
    showWifi: MutableState<Boolean?>,
    showCharge: MutableState<Boolean?>,
    showTime: MutableState<Boolean?>,
    time12H: MutableState<Boolean?>,
    updateNavigationBarItem: MutableState<BarVisibilityType>,
    isPollingById: MutableState<Boolean?>,
    navigationExpirationDate: MutableState<String>,
    orientation: MutableState<Orientation>,
    continueOnTimeout: MutableState<Boolean?>,
    continueWithRTSP: MutableState<Boolean?>,
    setSilentMode: MutableState<Boolean?>,
    silencePass: MutableState<String?>,
    readDemoProjects: MutableState<Boolean?>,
    showMainMenuSettings: MutableState<Boolean?>,
    onAmbientLight: MutableState<Boolean?>,
    arrangeHorizontally: MutableState<Boolean?>,
    ignoreAlarm: MutableState<Boolean?>,
    serverAddress: MutableState<String>,
    serverPort: MutableState<String>,
    password: MutableState<String>,
    cloudPassword: MutableState<String>,
    statusBarVisibility: MutableState<BarVisibilityType>,
    showProjectSelectionDialog: MutableIntState,
    projectSelected: MutableState<String?>,
    isEnabled: Boolean
) {
    // Wenn Projekt geändert wurde -> anderen Projekt-Flow starten
    if (textValue15(selectedProjectName) != currentProject) {
        // selectedProjectName is passed where the other flows pass projectName. The last argument
        // is currentProject, so selectProject also gets the project being left.
        selectProject(
            onResult,
            selectedProjectName,
            editableSettings,
            userName,
            projectTitle,
            allowAutologin,
            saveToSharedPerferences,
            loginExpiryDate,
            storeTypes,
            cloudType,
            cloudNumber,
            appType,
            update,
            changeServer,
            languages,
            constraints,
            pin,
            isPinSaved,
            biometricsToggle,
            screenTitlesBar,
            demoMode,
            fullScreenMode,
            showMainMenu,
            showWifi,
            showCharge,
            showTime,
            time12H,
            updateNavigationBarItem,
            isPollingById,
            navigationExpirationDate,
            orientation,
            continueOnTimeout,
            continueWithRTSP,
            setSilentMode,
            silencePass,
            readDemoProjects,
            showMainMenuSettings,
            onAmbientLight,
            arrangeHorizontally,
            ignoreAlarm,
            serverAddress,
            serverPort,
            password,
            cloudPassword,
            statusBarVisibility,
            currentProject
        )
    }
    // Runs whether or not the project changed, so picking the current project again still closes
    // the dialog. Setting 0 closes it.
    setIntValue6(showProjectSelectionDialog, 0)
    // Clears the pending selection so the next dialog opens with nothing selected.
    setTextValue31(projectSelected, null)
}

// ---- State setters -------------------------------------------------------------------------------------------------
private fun setSettingsValue2(state: MutableState<UserSettings>, value: UserSettings) { state.value = value }

/**
 * MutableIntState is written through intValue, which stores the Int without boxing.
 */
private fun setIntValue6(state: MutableIntState, value: Int) { state.intValue = value }

private fun setFlagValue10(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }
private fun setFlagValue13(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }

private fun setTextValue16(state: MutableState<String>, value: String) { state.value = value }

private fun setDialogModeValue19(state: MutableState<ProjectDialogMode>, value: ProjectDialogMode) { state.value = value }

private fun setTextValue22(state: MutableState<String>, value: String) { state.value = value }

private fun setCountValue25(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun setTextValue28(state: MutableState<String>, value: String) { state.value = value }

/**
 * Unlike the other text setters this one takes String?, so null can be written to clear a value
 * such as projectSelected.
 */
private fun setTextValue31(state: MutableState<String?>, value: String?) { state.value = value }

private fun setTextValue34(state: MutableState<String>, value: String) { state.value = value }

private fun setTextValue37(state: MutableState<String>, value: String) { state.value = value }

private fun setTextValue40(state: MutableState<String>, value: String) { state.value = value }

private fun setTextValue43(state: MutableState<String>, value: String) { state.value = value }

private fun setTextValue46(state: MutableState<String>, value: String) { state.value = value }

private fun setTextValue49(state: MutableState<String>, value: String) { state.value = value }

private fun setCloudTypeValue52(state: MutableState<CloudType>, value: CloudType) { state.value = value }

private fun setTextValue55(state: MutableState<String>, value: String) { state.value = value }

private fun setAppTypeValue58(state: MutableState<AppType>, value: AppType) { state.value = value }

private fun setTextValue61(state: MutableState<String>, value: String) { state.value = value }

private fun setTextValue64(state: MutableState<String>, value: String) { state.value = value }

private fun setFlagValue67(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }

private fun setLanguagesValue70(state: MutableState<Languages>, value: Languages) { state.value = value }

private fun setBarVisibilityValue79(state: MutableState<BarVisibilityType>, value: BarVisibilityType) { state.value = value }

private fun setTextValue82(state: MutableState<String>, value: String) { state.value = value }

private fun setBarVisibilityValue85(state: MutableState<BarVisibilityType>, value: BarVisibilityType) { state.value = value }

private fun setOrientationValue88(state: MutableState<Orientation>, value: Orientation) { state.value = value }

private fun setTextValue91(state: MutableState<String>, value: String) { state.value = value }

private fun setTextValue103(state: MutableState<String>, value: String) { state.value = value }
