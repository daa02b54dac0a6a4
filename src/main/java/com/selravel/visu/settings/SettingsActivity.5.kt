package com.selravel.visu.settings

import android.content.ComponentName
import android.content.Context
import android.content.IntentSender
import android.os.Build
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.android.gms.home.matter.Matter
import com.google.android.gms.home.matter.commissioning.CommissioningRequest
import com.selravel.visu.MatterCommissioningService
import com.selravel.visu.R
import kotlin.text.trim

/**
 * Draws the settings screen: any pending dialogs first, then the content of the tab chosen by
 * tabIndex. All state is owned by the caller; this function only reads and writes the holders it
 * is given.
 */
@Composable
fun settingsScreenLambda161(
    onAction: (String, String?) -> Unit,
    project: Project,
    onClose: () -> Unit,
    context: Context,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, *>,
    appVersion: String,
    openSettingsHint: MutableState<String?>,
    projects: MutableState<Settings>,
    keepScreenOn: MutableState<Boolean?>,
    languages: MutableState<Languages?>,
    serverName: MutableState<String>,
    notificationsEnabled: MutableState<Boolean>,
    autoStart: MutableState<Boolean>,
    selectedProjectName: MutableState<String>,
    localPassword: MutableState<String>,
    localUsername: MutableState<String>,
    localUrl: MutableState<String>,
    cloudUsername: MutableState<String>,
    cloudPassword: MutableState<String>,
    cloudToken: MutableState<String>,
    cloudType: MutableState<CloudType>,
    cloudRegion: MutableState<String>,
    appType: MutableState<AppType>,
    appKey: MutableState<String>,
    appAddress: MutableState<String>,
    barVisibility: MutableState<BarVisibilityType>,
    barTitle: MutableState<String>,
    barVisibility2: MutableState<BarVisibilityType>,
    orientation: MutableState<Orientation?>,
    option23: MutableState<Boolean>,
    option24: MutableState<Boolean>,
    option25: MutableState<Boolean>,
    text26: MutableState<String>,
    option27: MutableState<Boolean>,
    scale28: MutableState<Float>,
    scale29: MutableState<Float>,
    option30: MutableState<Boolean>,
    option31: MutableState<Boolean>,
    option32: MutableState<Boolean>,
    option33: MutableState<Boolean>,
    count34: MutableState<Int>,
    count35: MutableState<Int>,
    count36: MutableState<Int>,
    option37: MutableState<Boolean>,
    option38: MutableState<Boolean>,
    option39: MutableState<Boolean>,
    option40: MutableState<Boolean>,
    option41: MutableState<Boolean>,
    option42: MutableState<Boolean>,
    option43: MutableState<Boolean>,
    credentialsPrompt: MutableState<Boolean?>,
    errorMessage: MutableState<String?>,
    tabIndex: MutableIntState,
    dialogMode: MutableState<ProjectDialogMode?>,
    nameInput: MutableState<String>,
    nameError: MutableState<Int?>,
    projectNameToEdit: MutableState<String>,
    innerPadding: PaddingValues
) {
    // innerPadding is applied first, then a 16 dp margin. verticalScroll comes last, so both
    // paddings sit outside the scrolling content.
    Column(
        modifier = Modifier
            .padding(innerPadding)
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
    openSettingsHint.value?.let {
        val hintMessage = stringResource(R.string.hint_open_settings)
        // The lambda captures the state holders, not their values, so it sees the latest projects
        // and selectedProjectName when the button is pressed. The listed keys only control when a
        // new lambda is built.
        val onDismiss = remember(onAction, project, onClose) {
            { performSave: Boolean ->
                if (performSave) {
                    val newProjectName = if (projects.value.currentProject.equals(selectedProjectName.value)) {
                        projects.value.currentProject
                    } else {
                        selectedProjectName.value
                    }
                    // The save is dispatched before onClose, so it goes out while this screen is
                    // still shown.
                    onAction("save", newProjectName)
                    onClose()
                } else {
                    // Declining only clears the hint, which hides the dialog. The screen stays
                    // open with unsaved edits kept.
                    openSettingsHint.value = null
                }
            }
        }
        ShowMessageDialog(
            message = hintMessage,
            isConfirm = true,
            onDismiss = onDismiss
        )
    }

    // Only non-null matters here; the Boolean itself is never read. onLoad sets it to true, and
    // dismissing resets it to null.
    if (credentialsPrompt.value != null) {
        val hintMessage = stringResource(R.string.hint_enter_local_credentials)
        val onDismiss = remember {
            { _: Boolean ->
                credentialsPrompt.value = null
            }
        }
        ShowMessageDialog(
            message = hintMessage,
            isConfirm = false,
            onDismiss = onDismiss
        )
    }

    val currentError = settingsScreenLambda30(errorMessage)
    if (currentError != null) {
        // errorMessage holds a project name, not message text. The key "default" is shown with its
        // localized label, and any other name is shown as-is.
        val errorProjectName = if (currentError == "default") {
            stringResource(R.string.project_default)
        } else currentError
        val hintMessage = stringResource(R.string.hint_enter_local_url, errorProjectName)
        val onDismiss = remember(currentError, project, onAction) {
            { _: Boolean ->
                // Switch to the project without a local URL and show the local tab
                selectedProjectName.value = currentError
                tabIndex.intValue = 0
                errorMessage.value = null
            }
        }
        ShowMessageDialog(
            message = hintMessage,
            isConfirm = false,
            onDismiss = onDismiss
        )
    }
    // dialogMode selects which project dialog is shown. Every confirm or cancel path sets it back
    // to null to close the dialog.
    when (dialogMode.value) {
        ProjectDialogMode.CREATE -> {
            val onNameChange = remember {
                { it: String ->
                    nameInput.value = it
                    // Typing clears the last validation error, so it doesn't linger against text
                    // that has since changed.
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
                    // A null result means the name is valid; otherwise the returned Int is stored
                    // in nameError. For create, currentProjectName is null, so no existing name is
                    // set apart from the check.
                    val validationError = validateProjectName(
                        name = nameInput.value,
                        existingNames = projects.value.projects.keys,
                        currentProjectName = null
                    )
                    if (validationError != null) {
                        nameError.value = validationError
                    } else {
                        // The stored project name is the input with surrounding whitespace
                        // trimmed.
                        settingsScreenCreateProject(
                            onAction, projects, keepScreenOn, languages, serverName, notificationsEnabled,
                            autoStart, selectedProjectName, project, localPassword, localUsername, localUrl,
                            cloudUsername, cloudPassword, cloudToken, cloudType, cloudRegion, appType, appKey,
                            appAddress, barVisibility, barTitle, barVisibility2, orientation, option23, option24,
                            option25, text26, option27, scale28, scale29, option30, option31, option32, option33,
                            count34, count35, count36, option37, option38, option39, option40, option41, option42,
                            option43,
                            nameInput.value.trim()
                        )
                        // The dialog closes only after a successful create. On a validation error
                        // it stays open and shows nameError.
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
                    // Typing clears the last validation error, so it doesn't linger against text
                    // that has since changed.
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
                    // Unlike create, this passes the name being edited as currentProjectName.
                    val validationError = validateProjectName(
                        name = nameInput.value,
                        existingNames = projects.value.projects.keys,
                        currentProjectName = projectNameToEdit.value
                    )
                    if (validationError != null) {
                        nameError.value = validationError
                    } else {
                        settingsScreenRenameProject(
                            onAction, selectedProjectName, project, localPassword, localUsername, localUrl,
                            cloudUsername, cloudPassword, cloudToken, cloudType, cloudRegion, appType, appKey,
                            appAddress, barVisibility, barTitle, barVisibility2, orientation, option23, option24,
                            option25, text26, option27, scale28, scale29, option30, option31, option32, option33,
                            count34, count35, count36, option37, option38, option39, option40, option41, option42,
                            option43, projects, keepScreenOn, languages, serverName, notificationsEnabled, autoStart,
                            projectNameToEdit.value,
                            nameInput.value.trim()
                        )
                        // As with create, the dialog stays open while validation fails and closes
                        // only after the rename call.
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
                            // The name is read from projectNameToEdit when the button is pressed.
                            // It is then passed to the delete call before the dialog mode is
                            // cleared.
                            val projectToUpdate = projectNameToEdit.value
                            settingsScreenDeleteProject(
                                onAction, selectedProjectName, projects, project, localPassword, localUsername,
                                localUrl, cloudUsername, cloudPassword, cloudToken, cloudType, cloudRegion, appType,
                                appKey, appAddress, barVisibility, barTitle, barVisibility2, orientation, option23,
                                option24, option25, text26, option27, scale28, scale29, option30, option31, option32,
                                option33, count34, count35, count36, option37, option38, option39, option40,
                                option41, option42, option43, keepScreenOn, languages, serverName,
                                notificationsEnabled, autoStart,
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
        // Content of the selected settings tab
        val selectedTab = settingsScreenLambda5(tabIndex)
        // Tab indices are 0 local, 1 cloud, 2 app, 3 others and 4 Matter. Any other index renders
        // no tab content, only the dialogs above.
        when (selectedTab) {
            0 -> {
                val localPw = settingsScreenLambda33(localPassword)
                val localUser = settingsScreenLambda36(localUsername)
                val localUrlValue = settingsScreenLambda39(localUrl)
                val onPassword = remember {
                    { it: String ->
                        settingsScreenLambda34(localPassword, it)
                    }
                }
                val onUsername = remember {
                    { it: String ->
                        settingsScreenLambda37(localUsername, it)
                    }
                }
                val onUrl = remember {
                    { it: String ->
                        settingsScreenLambda40(localUrl, it)
                    }
                }
                // Loading copies the server's local URL and cloud credentials into the form. Local
                // username and password are never overwritten from the loaded settings.
                val onLoad = remember {
                    { r: LocalConnectionSettings ->
                        settingsScreenLambda40(localUrl, r.localUrl)
                        settingsScreenLambda43(cloudUsername, r.cloudUsername)
                        settingsScreenLambda46(cloudPassword, r.cloudPassword)
                        // Example: localAuthRequired is true, the username is "admin" and the
                        // password is "". The password is empty, so the credentials prompt opens.
                        // The check reads the state holders at call time, not the values captured
                        // for this composition.
                        if (r.localAuthRequired && ((settingsScreenLambda36(localUsername).isEmpty()) || (settingsScreenLambda33(localPassword).isEmpty()))) {
                            credentialsPrompt.value = true
                        }
                    }
                }
                SettingsLocalTabContent(
                    localPassword = localPw,
                    localUsername = localUser,
                    localInstance = localUrlValue,
                    onLocalPasswordChange = onPassword,
                    onLocalUsernameChange = onUsername,
                    onLocalInstanceChange = onUrl,
                    onLoadSettings = onLoad
                )
            }
            1 -> {
                val cloudUser = settingsScreenLambda42(cloudUsername)
                val cloudPw = settingsScreenLambda45(cloudPassword)
                val cloudTok = settingsScreenLambda48(cloudToken)
                val cloudTypeValue = settingsScreenLambda51(cloudType)
                val cloudReg = settingsScreenLambda54(cloudRegion)
                val onUser = remember { { it: String -> settingsScreenLambda43(cloudUsername, it) } }
                val onPass = remember { { it: String -> settingsScreenLambda46(cloudPassword, it) } }
                val onTok = remember { { it: String -> settingsScreenLambda49(cloudToken, it) } }
                val onType = remember { { it: CloudType -> settingsScreenLambda52(cloudType, it) } }
                val onReg = remember { { it: String -> settingsScreenLambda55(cloudRegion, it) } }
                SettingsProCloudTabContent(
                    cloudUsername = cloudUser,
                    cloudPassword = cloudPw,
                    token = cloudTok,
                    cloudType = cloudTypeValue,
                    cloudRegion = cloudReg,
                    onCloudUsernameChange = onUser,
                    onCloudPasswordChange = onPass,
                    onTokenChange = onTok,
                    onCloudTypeChange = onType,
                    onCloudRegionChange = onReg,
                    proURL = settingsScreenLambda39(localUrl)
                )
            }
            2 -> {
                val appTypeValue = settingsScreenLambda57(appType)
                val appKeyValue = settingsScreenLambda60(appKey)
                val onType = remember { { it1: AppType -> settingsScreenLambda58(appType, it1) } }
                val onKey = remember { { it1: String -> settingsScreenLambda61(appKey, it1) } }
                val onAddr = remember { { it1: String -> settingsScreenLambda64(appAddress, it1) } }
                // URL, username and password come from the local tab's state and are passed
                // without change callbacks. Only app type, instance name and address are editable
                // here.
                SettingsAppTabContent(
                    appType = appTypeValue,
                    onAppTypeChange = onType,
                    url = settingsScreenLambda39(localUrl),
                    password = settingsScreenLambda33(localPassword),
                    username = settingsScreenLambda36(localUsername),
                    instanceName = appKeyValue,
                    onInstanceNameChange = onKey,
                    address = settingsScreenLambda63(appAddress),
                    onAddressChange = onAddr
                )
            }
            3 -> {
                val keep = settingsScreenLambda66(keepScreenOn)
                val lang = settingsScreenLambda69(languages)
                val notifications = settingsScreenLambda72(notificationsEnabled)
                val autoStartValue = settingsScreenLambda75(autoStart)
                val bar = settingsScreenLambda78(barVisibility)
                val barTitleValue = settingsScreenLambda81(barTitle)
                val bar2 = settingsScreenLambda84(barVisibility2)
                val orientationValue = settingsScreenLambda87(orientation)
                val serverNameValue = settingsScreenLambda90(serverName)
                val option24Value = settingsScreenLambda96(option24)
                val option23Value = settingsScreenLambda93(option23)
                val option27Value = settingsScreenLambda105(option27)
                val scale28Value = settingsScreenLambda108(scale28)
                val scale29Value = settingsScreenLambda111(scale29)
                val langFilter = settingsScreenLambda99(option25)
                val text26Value = settingsScreenLambda102(text26)
                val option30Value = settingsScreenLambda114(option30)
                val option31Value = settingsScreenLambda117(option31)
                val option32Value = settingsScreenLambda120(option32)
                val option33Value = settingsScreenLambda123(option33)
                val count36Value = settingsScreenLambda132(count36)
                val count34Value = settingsScreenLambda126(count34)
                val count35Value = settingsScreenLambda129(count35)
                val option37Value = settingsScreenLambda135(option37)
                val option38Value = settingsScreenLambda138(option38)
                val option39Value = settingsScreenLambda141(option39)
                val option40Value = settingsScreenLambda144(option40)
                val option41Value = settingsScreenLambda147(option41)
                val option42Value = settingsScreenLambda150(option42)
                val option43Value = settingsScreenLambda153(option43)
                // The others tab also gets the app type, read from the same state as the app tab.
                val appTypeValue = settingsScreenLambda57(appType)
                val onKeepScreen = remember { { b: Boolean? -> settingsScreenLambda67(keepScreenOn, b) } }
                val onLang = remember { { it1: Languages? -> settingsScreenLambda70(languages, it1) } }
                val onNotifications = remember { { b: Boolean -> settingsScreenLambda73(notificationsEnabled, b) } }
                val onAutoStart = remember { { b: Boolean -> settingsScreenLambda76(autoStart, b) } }
                val onBar = remember { { it1: BarVisibilityType -> settingsScreenLambda79(barVisibility, it1) } }
                val onBarTitle = remember { { it1: String -> settingsScreenLambda82(barTitle, it1) } }
                val onBar2 = remember { { it1: BarVisibilityType -> settingsScreenLambda85(barVisibility2, it1) } }
                val onOrientation = remember { { o: Orientation? -> settingsScreenLambda88(orientation, o) } }
                val onServerName = remember { { v: String -> settingsScreenLambda91(serverName, v) } }
                val onLangFilter = remember { { v: Boolean -> settingsScreenLambda100(option25, v) } }
                val onText26 = remember { { v: String -> settingsScreenLambda103(text26, v) } }
                val onOption23 = remember { { v: Boolean -> settingsScreenLambda94(option23, v) } }
                val onOption24 = remember { { v: Boolean -> settingsScreenLambda97(option24, v) } }
                val onOption27 = remember { { v: Boolean -> settingsScreenLambda106(option27, v) } }
                val onOption30 = remember { { v: Boolean -> settingsScreenLambda115(option30, v) } }
                val onOption32 = remember { { v: Boolean -> settingsScreenLambda121(option32, v) } }
                val onOption31 = remember { { v: Boolean -> settingsScreenLambda118(option31, v) } }
                val onOption33 = remember { { v: Boolean -> settingsScreenLambda124(option33, v) } }
                val onOption36 = remember { { v: Int -> settingsScreenLambda133(count36, v) } }
                val onOption34 = remember { { v: Int -> settingsScreenLambda127(count34, v) } }
                val onOption35 = remember { { v: Int -> settingsScreenLambda130(count35, v) } }
                val onScale28 = remember { { v: Float -> settingsScreenLambda109(scale28, v) } }
                val onScale29 = remember { { v: Float -> settingsScreenLambda112(scale29, v) } }
                val onOption37 = remember { { v: Boolean -> settingsScreenLambda136(option37, v) } }
                val onOption38 = remember { { v: Boolean -> settingsScreenLambda139(option38, v) } }
                val onOption39 = remember { { v: Boolean -> settingsScreenLambda142(option39, v) } }
                val onOption40 = remember { { v: Boolean -> settingsScreenLambda145(option40, v) } }
                val onOption41 = remember { { v: Boolean -> settingsScreenLambda148(option41, v) } }
                val onOption42 = remember { { v: Boolean -> settingsScreenLambda151(option42, v) } }
                val onOption43 = remember { { v: Boolean -> settingsScreenLambda154(option43, v) } }
                SettingsOthersTabContent(
                    keepScreenOn = keep,
                    onKeepScreenOnChange = onKeepScreen,
                    languages = lang,
                    onLanguagesChange = onLang,
                    notificationsEnabled = notifications,
                    onNotificationsChange = onNotifications,
                    autoStart = autoStartValue,
                    onAutoStartChange = onAutoStart,
                    barVisibility = bar,
                    onBarVisibilityChange = onBar,
                    barTitle = barTitleValue,
                    onBarTitleChange = onBarTitle,
                    barVisibility2 = bar2,
                    onBarVisibility2Change = onBar2,
                    orientation = orientationValue,
                    onOrientationChange = onOrientation,
                    serverName = serverNameValue,
                    onServerNameChange = onServerName,
                    langFilter = langFilter,
                    onLangFilterChange = onLangFilter,
                    text26 = text26Value,
                    onText26Change = onText26,
                    option23 = option23Value,
                    onOption23Change = onOption23,
                    option24 = option24Value,
                    onOption24Change = onOption24,
                    option27 = option27Value,
                    onOption27Change = onOption27,
                    option30 = option30Value,
                    onOption30Change = onOption30,
                    option32 = option32Value,
                    onOption32Change = onOption32,
                    option31 = option31Value,
                    onOption31Change = onOption31,
                    scale28 = scale28Value,
                    onScale28Change = onScale28,
                    scale29 = scale29Value,
                    onScale29Change = onScale29,
                    option33 = option33Value,
                    onOption33Change = onOption33,
                    option34 = count34Value,
                    onOption34Change = onOption34,
                    option35 = count35Value,
                    onOption35Change = onOption35,
                    option36 = count36Value,
                    onOption36Change = onOption36,
                    option37 = option37Value,
                    onOption37Change = onOption37,
                    option38 = option38Value,
                    onOption38Change = onOption38,
                    option39 = option39Value,
                    onOption39Change = onOption39,
                    option40 = option40Value,
                    onOption40Change = onOption40,
                    option41 = option41Value,
                    onOption41Change = onOption41,
                    option42 = option42Value,
                    onOption42Change = onOption42,
                    option43 = option43Value,
                    onOption43Change = onOption43,
                    appType = appTypeValue,
                    appVersion = appVersion
                )
            }
            4 -> {
                // Keyed on context and launcher, so a new closure is built if either changes.
                // Otherwise a stale launcher could be used.
                val onCommission = remember(context, launcher) {
                    { instance: String ->
                        // Matter commissioning needs API level 27 or higher
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            val request = CommissioningRequest.builder()
                                .setCommissioningService(ComponentName(context, MatterCommissioningService::class.java))
                                .build()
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
