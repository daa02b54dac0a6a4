package com.selravel.visu.settings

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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selravel.visu.R

// Tab row content and the button row of the settings screen, with their click helpers.
// Members used here that are declared elsewhere in this file:
//   private fun settingsValue(state: MutableState<UserSettings>): UserSettings
//   private fun selectedTabOf(state: MutableIntState): Int
//   private fun firstProjectMissingLocalUrl(state: MutableState<UserSettings>, projectUrl: MutableState<String>, projectLocalUrl: MutableState<String>): String?
//   private fun saveTab(onSave: (UserSettings, Boolean) -> Unit, state: MutableState<UserSettings>, index: Int)
//   private fun setSelectedTab(state: MutableIntState, index: Int)
//   private fun setFlag(state: MutableState<Boolean>, value: Boolean)
//   private fun setErrorText(state: MutableState<String>, text: String)
//   saveData

@Composable
internal fun settingsTabs(
    tabs: List<String>,
    onSave: (UserSettings, Boolean) -> Unit,
    selectedTab: MutableIntState,
    settingsState: MutableState<UserSettings>
) {
    // The list position is used both for selection and for saveTab, so the order of tabs must
    // match the indices the rest of the screen expects. Index 4 is also tied to the icon tab.
    tabs.forEachIndexed { index, title ->
        // The tab at index 4 is shown as an icon instead of a text label
        val isSpecial = index == 4
        // The tab is selected before saveTab runs, and both calls receive the clicked index.
        Tab(
            selected = selectedTabOf(selectedTab) == index,
            onClick = {
                setSelectedTab(selectedTab, index)
                saveTab(onSave, settingsState, index)
            },
            text = if (isSpecial) {
                // With text null, the icon tab shows no label and relies on its
                // contentDescription.
                null
            } else {
                { Text(title) }
            },
            icon = if (isSpecial) {
                {
                    // The title is passed as contentDescription, so the label is still available
                    // to accessibility services.
                    Icon(
                        painter = painterResource(R.drawable.matter),
                        contentDescription = title
                    )
                }
            } else {
                null
            }
        )
    }
}

@Composable
internal fun settingsButtons(
    project: Project,
    onSave: (UserSettings, Boolean) -> Unit,
    canCancel: Boolean,
    onClose: () -> Unit,
    state: MutableState<UserSettings>,
    projectUrl: MutableState<String>,
    projectLocalUrl: MutableState<String>,
    saveError: MutableState<String>,
    rebootEntityId: MutableState<String>,
    rebootEntityError: MutableState<String>,
    rebootLabel: MutableState<String>,
    rebootEntityPicker: MutableState<Boolean>,
    rebootEntityOptions: MutableState<List<SelravelState>>,
    rebootEntityLoading: MutableState<Boolean>,
    rebootEntityLoaded: MutableState<Boolean>,
    rebootEntityType: MutableState<String>,
    rebootValue: MutableState<String>,
    rebootOnlyOnStart: MutableState<Boolean>,
    rebootHasCpu: MutableState<Boolean>,
    rebootCpuType: MutableState<String>,
    rebootCpuWarningPercent: MutableState<String>,
    rebootCpuCriticalPercent: MutableState<String>,
    rebootCpuSustainSeconds: MutableState<String>,
    rebootCpuCooldownSeconds: MutableState<String>,
    logRequest: MutableState<String?>,
    anyTabChanged: MutableState<Boolean>,
    fontScaleOptions: MutableState<List<FontScaleOption>>,
    fontScaleValue: MutableState<String>,
    proximitySettings: MutableState<ProximitySettings>,
    animationSettings: MutableState<AnimationSettings>,
    proximityWarningMessage: MutableState<String>,
    proximityDeleteProject: MutableState<Boolean>,
    proximityPendingMessage: MutableState<String>,
    langEnMessage: MutableState<String>,
    langEnMessageEn: MutableState<String>,
    langEnMessageDe: MutableState<String>,
    projects: MutableState<List<Project>>,
    rebootEvictAllLabelKey: MutableState<Int>,
    rebootCpuAlertWarningLabelKey: MutableState<Int>,
    rebootCpuAlertCriticalLabelKey: MutableState<Int>,
    rebootCpuAlertTypeKey: MutableState<Int>,
    rebootCpuWarningPercentKey: MutableState<Int>,
    rebootCpuCriticalPercentKey: MutableState<Int>,
    rebootCpuSustainSecondsKey: MutableState<Int>,
    rebootCpuCooldownSecondsKey: MutableState<Int>,
    rebootOnlyOnStartLabelKey: MutableState<Int>,
    rebootStateNameMaxLength: MutableState<Int>,
    messageQuestion: MutableState<String?>,
    messageInfo: MutableState<Boolean>
) {
    // Both buttons take weight 1, so they split the row width equally with a 16 dp gap between
    // them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The lambda is rebuilt only when project or onSave changes. The other inputs are state
        // holders whose values are read at click time, so a click sees the current values as long
        // as the same holders are passed in.
        val handleSaveClick = remember(project, onSave) {
            {
                // A non-null result is the name of a project without a local URL. That name
                // becomes the save error and nothing is saved.
                val missingLocalProjectName = firstProjectMissingLocalUrl(
                    state,
                    projectUrl,
                    projectLocalUrl
                )
                if (missingLocalProjectName != null) {
                    setErrorText(saveError, missingLocalProjectName)
                } else {
                    // Only an explicit true saves straight away. Any other value raises the info
                    // message instead, and no save happens on this click.
                    if (settingsValue(state).suppressOpenSettingsInfo == true) {
                        saveData(
                            onSave,
                            state,
                            rebootEntityId,
                            rebootEntityError,
                            rebootLabel,
                            rebootEntityPicker,
                            rebootEntityOptions,
                            projectUrl,
                            project,
                            rebootEntityLoading,
                            rebootEntityLoaded,
                            projectLocalUrl,
                            rebootEntityType,
                            rebootValue,
                            rebootOnlyOnStart,
                            rebootHasCpu,
                            rebootCpuType,
                            rebootCpuWarningPercent,
                            rebootCpuCriticalPercent,
                            rebootCpuSustainSeconds,
                            rebootCpuCooldownSeconds,
                            logRequest,
                            anyTabChanged,
                            fontScaleOptions,
                            fontScaleValue,
                            proximitySettings,
                            animationSettings,
                            proximityWarningMessage,
                            proximityDeleteProject,
                            proximityPendingMessage,
                            langEnMessage,
                            langEnMessageEn,
                            langEnMessageDe,
                            projects,
                            rebootEvictAllLabelKey,
                            rebootCpuAlertWarningLabelKey,
                            rebootCpuAlertCriticalLabelKey,
                            rebootCpuAlertTypeKey,
                            rebootCpuWarningPercentKey,
                            rebootCpuCriticalPercentKey,
                            rebootCpuSustainSecondsKey,
                            rebootCpuCooldownSecondsKey,
                            rebootOnlyOnStartLabelKey,
                            rebootStateNameMaxLength,
                            messageQuestion,
                            null
                        )
                    } else {
                        // The flag is set here rather than saving. Cancel clears the same flag, so
                        // both buttons drive one message state.
                        setFlag(messageInfo, true)
                    }
                }
            }
        }
        // Save is enabled only while canCancel is true. When it is false, the other button is the
        // only way out.
        Button(
            onClick = handleSaveClick,
            enabled = canCancel,
            modifier = Modifier.weight(1f),
            shape = MaterialTheme.shapes.medium
        ) {
            Text(stringResource(R.string.button_save))
        }
        
        // The gray container separates the second button visually from Save, which uses the
        // default colors.
        val grayButtonColors = ButtonDefaults.buttonColors(
            containerColor = Color.Gray
        )
        val handleCancelClick = remember(onClose) {
            {
                // Cancel closes the screen only when the suppress setting is exactly true.
                // Otherwise it just resets messageInfo and the screen stays open.
                val onSuppressQuestion = settingsValue(state).suppressOpenSettingsInfo == true
                if (onSuppressQuestion) {
                    onClose()
                } else {
                    setFlag(messageInfo, false)
                }
            }
        }
        // This button is always enabled, unlike Save.
        Button(
            onClick = handleCancelClick,
            modifier = Modifier.weight(1f),
            shape = MaterialTheme.shapes.medium,
            colors = grayButtonColors
        ) {
            // Only the label depends on canCancel. The click handler is the same for Cancel and
            // Close.
            Text(
                stringResource(
                    if (canCancel) R.string.button_cancel else R.string.button_close
                )
            )
        }
    }
}
