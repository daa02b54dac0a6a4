/*
 * Edits the settings of a toggle widget. Every field is held in remembered Compose state seeded
 * from initialConfig. Projects are the sorted keys of settings.projects, and a selection that is
 * not among them is reset to "default". Changing the project or the state id restarts a delayed
 * fetchObjects lookup that fills meta. Picking a state in ObjectBrowserActivity writes its id into
 * the same field. Confirm builds a copy of initialConfig with widgetType TOGGLE, the trimmed
 * texts, and metadata from the lookup or, when nothing was found, from the stored config.
 * OptionDropdown is the shared read-only selector used for action, icon and confirmation trigger.
 */
package com.selravel.visu.widgets

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selravel.visu.R
import com.selravel.visu.settings.ColorSelector
import com.selravel.visu.settings.UserSettings
import kotlinx.coroutines.delay

/**
 * Form of [ToggleWidgetConfigActivity]: project, state id (typed or picked in the object
 * browser), action (toggle or set a fixed value), icon, colours, label and confirmation.
 * The state's metadata (type, role, range, states) is looked up like in [AnalogConfigScreen],
 * since [invertValue] and [looksLikeOn] decide from it.
 */
@Composable
internal fun ToggleWidgetConfigScreen(
    initialConfig: WidgetConfig,
    settings: UserSettings,
    onCancel: () -> Unit,
    onConfirm: (WidgetConfig) -> Unit
) {
    // remember seeds these values only on first composition; a later initialConfig passed on
    // recomposition does not replace edits already made.
    var projectId by remember { mutableStateOf(initialConfig.projectId) }
    var stateIdInput by remember { mutableStateOf(initialConfig.stateId) }
    var actionType by remember { mutableStateOf(initialConfig.actionType) }
    var setValue by remember { mutableStateOf(initialConfig.setValue) }
    var iconChoice by remember { mutableStateOf(initialConfig.iconChoice) }
    var backgroundColor by remember { mutableStateOf(initialConfig.backgroundColor) }
    var inactiveColor by remember { mutableStateOf(initialConfig.inactiveColor) }
    var label by remember { mutableStateOf(initialConfig.label) }
    var confirmationEnabled by remember { mutableStateOf(initialConfig.confirmationEnabled) }
    var confirmationOn by remember { mutableStateOf(initialConfig.confirmationOn) }
    var confirmationText by remember { mutableStateOf(initialConfig.confirmationText) }
    // Stays null until a lookup finds an entry; null means confirm keeps the stored type, role,
    // range and states.
    var meta by remember { mutableStateOf<ObjectInfo?>(null) }

    // Rebuilt on every recomposition, but List equality is structural, so the effect below
    // restarts only when the set of project names changes.
    val projects = settings.projects.keys.sorted()
    LaunchedEffect(projects) {
        // Covers a stored project id that no longer exists in settings.
        if (!projects.contains(projectId)) projectId = "default"
    }

    // Debounced metadata lookup, as in AnalogConfigScreen.
    LaunchedEffect(projectId, stateIdInput) {
        val currentStateId = stateIdInput.trim()
        // A blank id skips the lookup and leaves meta as it was.
        if (currentStateId.isBlank()) return@LaunchedEffect
        delay(400)
        // An unknown project ends the run without a fetch, leaving meta unchanged.
        val project = settings.projects[projectId] ?: return@LaunchedEffect
        val entries = fetchObjects(project.localUrl, project.localUsername, project.localPassword, currentStateId)
        // An exact id match wins, then the first result, then the previous meta. For a typed "a.b"
        // returning "a.b.c" and "a.b", "a.b" is chosen; an empty result keeps the earlier metadata
        // instead of clearing it.
        meta = entries.firstOrNull { it._id == currentStateId } ?: entries.firstOrNull() ?: meta
    }

    val context = LocalContext.current
    // Only RESULT_OK with the state id extra changes the field. Setting stateIdInput restarts the
    // lookup effect, so a picked state gets its metadata too.
    val objectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            result.data?.getStringExtra(ObjectBrowserActivity.EXTRA_RESULT_STATE_ID)?.let { stateIdInput = it }
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        topBar = {
            Text(
                text = stringResource(R.string.widget_config_title),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(16.dp)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Changing the project also restarts the lookup, because projectId is a key of that
            // effect.
            ProjectDropdownSimple(projects = projects, selected = projectId, onSelected = { projectId = it })

            // The typed text is kept raw here and is only trimmed for the lookup, the confirm
            // check and the saved config.
            OutlinedTextField(
                value = stateIdInput,
                onValueChange = { stateIdInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.widget_state_id)) },
                trailingIcon = {
                    IconButton(onClick = {
                        objectLauncher.launch(
                            android.content.Intent(context, ObjectBrowserActivity::class.java)
                                .putExtra(ObjectBrowserActivity.EXTRA_PROJECT_ID, projectId)
                                .putExtra(ObjectBrowserActivity.EXTRA_PICK_STATE, true)
                        )
                    }) {
                        Icon(
                            painter = painterResource(R.drawable.ic_parameterization),
                            contentDescription = stringResource(R.string.browser_browse),
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                singleLine = true
            )

            // Each option pairs an enum value with its displayed label; OptionDropdown shows the
            // label of the pair whose value equals actionType.
            OptionDropdown(
                label = stringResource(R.string.widget_action_type),
                options = listOf(
                    WidgetActionType.TOGGLE to stringResource(R.string.widget_action_toggle),
                    WidgetActionType.SET_VALUE to stringResource(R.string.widget_action_set_value)
                ),
                selected = actionType,
                onSelected = { actionType = it }
            )
            // Hidden for TOGGLE, but setValue keeps its text and is saved trimmed on confirm
            // whatever the action type.
            if (actionType == WidgetActionType.SET_VALUE) {
                OutlinedTextField(
                    value = setValue,
                    onValueChange = { setValue = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.widget_set_value)) },
                    singleLine = true
                )
            }

            // Options are every WidgetIcon entry, labelled by its enum name.
            OptionDropdown(
                label = stringResource(R.string.widget_icon),
                options = WidgetIcon.entries.map { it to it.name },
                selected = iconChoice,
                onSelected = { iconChoice = it }
            )

            ColorSelector(
                label = stringResource(R.string.widget_background_color),
                selectedColor = backgroundColor,
                onColorSelected = { backgroundColor = it },
                modifier = Modifier.fillMaxWidth()
            )
            ColorSelector(
                label = stringResource(R.string.widget_inactive_color),
                selectedColor = inactiveColor,
                onColorSelected = { inactiveColor = it },
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = label,
                onValueChange = { label = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.widget_label)) },
                singleLine = true
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.widget_confirm), modifier = Modifier.weight(1f))
                Switch(checked = confirmationEnabled, onCheckedChange = { confirmationEnabled = it })
            }
            // Only the inputs are hidden when the switch is off; confirmationOn and
            // confirmationText still go into the saved config.
            if (confirmationEnabled) {
                OptionDropdown(
                    label = stringResource(R.string.widget_confirm_when),
                    options = listOf(
                        ConfirmationTrigger.BOTH to stringResource(R.string.widget_confirm_when_both),
                        ConfirmationTrigger.BY_TRUE to stringResource(R.string.widget_confirm_when_true),
                        ConfirmationTrigger.BY_FALSE to stringResource(R.string.widget_confirm_when_false)
                    ),
                    selected = confirmationOn,
                    onSelected = { confirmationOn = it }
                )
                OutlinedTextField(
                    value = confirmationText,
                    onValueChange = { confirmationText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.widget_confirm_text)) }
                )
            }

            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel passes nothing back, so none of the edits reach the caller.
                Button(onClick = onCancel, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)) {
                    Text(stringResource(R.string.cancel))
                }
                // Type, role and states use the elvis operator, so a null from found metadata
                // keeps the stored value. Min and max use if/else, so found metadata with no min
                // overwrites a stored min of 0 with null. The button is disabled while the trimmed
                // id is empty, so an input of only spaces cannot be confirmed.
                Button(
                    onClick = {
                        // Metadata stays as stored when the lookup found nothing.
                        val m = meta
                        onConfirm(
                            initialConfig.copy(
                                widgetType = WidgetType.TOGGLE,
                                projectId = projectId,
                                stateId = stateIdInput.trim(),
                                label = label.trim(),
                                actionType = actionType,
                                setValue = setValue.trim(),
                                commonType = m?.commonType() ?: initialConfig.commonType,
                                stateRole = m?.commonRole() ?: initialConfig.stateRole,
                                stateMin = if (m != null) m.commonMin() else initialConfig.stateMin,
                                stateMax = if (m != null) m.commonMax() else initialConfig.stateMax,
                                stateStates = m?.commonStates() ?: initialConfig.stateStates,
                                iconChoice = iconChoice,
                                backgroundColor = backgroundColor,
                                inactiveColor = inactiveColor,
                                confirmationEnabled = confirmationEnabled,
                                confirmationOn = confirmationOn,
                                confirmationText = confirmationText.trim()
                            )
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = stateIdInput.trim().isNotEmpty()
                ) {
                    Text(stringResource(R.string.confirm))
                }
            }
        }
    }
}

/**
 * The field shows the label of the option whose value equals selected, or an empty string when
 * none matches. It is disabled and read-only, so it takes no text input; the clickable modifier
 * toggles the menu instead.
 */
@Composable
private fun <T> OptionDropdown(label: String, options: List<Pair<T, String>>, selected: T, onSelected: (T) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedTextField(
            value = options.firstOrNull { it.first == selected }?.second ?: "",
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            enabled = false,
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            colors = dropdownColors()
        )
        // Dismissing the menu or choosing an item closes it; only choosing an item calls
        // onSelected, and the caller's state change then updates the shown label.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = {
                    onSelected(value)
                    expanded = false
                })
            }
        }
    }
}
