/*
 * Configures an analog home-screen widget. The activity reads the widget id from the launching
 * intent, then loads the user settings and any stored config for that id before showing a Compose
 * form. On confirm it saves the config off the main thread, requests a redraw and a
 * refresh-schedule sync, and returns RESULT_OK with the id. AnalogConfigScreen keeps every field
 * as local state and looks up the chosen state's type, unit, range and writability once the id
 * stops changing. It offers gauge styles only when a percent unit or a valid range is known, and
 * the dropdown helpers share one pattern: a disabled read-only field that toggles a DropdownMenu.
 */
package com.selravel.visu.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.UserSettings
import com.selravel.visu.ui.theme.SelraVelVisuTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.activity.result.ActivityResult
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
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selravel.visu.R
import com.selravel.visu.settings.ColorSelector
import kotlinx.coroutines.delay

class AnalogWidgetConfigActivity : FragmentActivity() {

    /**
     * Set once in onCreate and read later from the IO coroutine in onConfirm; it stays
     * INVALID_APPWIDGET_ID only when the intent carries no id, and then the activity closes at
     * once.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The result starts as canceled and switches to RESULT_OK only after a successful save, so
        // a back press, the cancel button or a failed save all leave the host with a cancel.
        setResult(RESULT_CANCELED)

        // getInt's default covers an absent key, and the elvis covers a null intent or null
        // extras, so every missing-id path ends in INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // With no widget to configure the activity ends here, returning the canceled result set
        // above.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        setContent {
            // Both holders start null; nothing is drawn until the settings arrive.
            val existingConfig = remember { mutableStateOf<WidgetConfig?>(null) }
            val settingsState  = remember { mutableStateOf<UserSettings?>(null) }

            // Keyed on Unit, so it runs once when the content enters composition; first() takes a
            // single snapshot of the settings rather than following later changes.
            LaunchedEffect(Unit) {
                val mgr = SettingsManager(this@AnalogWidgetConfigActivity)
                settingsState.value  = mgr.userSettingsFlow.first()
                existingConfig.value = loadWidgetConfig(this@AnalogWidgetConfigActivity, appWidgetId)
            }

            // Returns an empty frame while settings are null; writing settingsState recomposes
            // this block and the screen then appears.
            val settings = settingsState.value ?: return@setContent
            SelraVelVisuTheme(darkTheme = settings.darkMode) {
                // Without a stored config, a new WidgetConfig with the selected project and ANALOG
                // type is used, and every other field keeps WidgetConfig's defaults.
                AnalogConfigScreen(
                    config = existingConfig.value ?: WidgetConfig(
                        projectId       = settings.selectedProject,
                        widgetType      = WidgetType.ANALOG,
                    ),
                    settings  = settings,
                    onCancel  = { finish() },
                    onConfirm = { config -> onConfirm(config) },
                )
            }
        }
    }

    /**
     * Steps run in a fixed order on the IO dispatcher: the save must succeed, the redraw and
     * schedule sync are best effort and only logged, and the result is set last.
     */
    private fun onConfirm(config: WidgetConfig) {
        lifecycleScope.launch(Dispatchers.IO) {
            try { saveWidgetConfig(this@AnalogWidgetConfigActivity, appWidgetId, config) }
            catch (e: Exception) {
                // Without a stored config the widget is not added: the result stays RESULT_CANCELED.
                Log.e("AnalogWidgetConfig", "saveWidgetConfig failed", e)
                // The coroutine runs on IO, so finish is posted to the main thread.
                runOnUiThread { finish() }
                return@launch
            }
            // The config is already stored at this point, so a failure here is logged at debug
            // level and the flow continues.
            try { forceWidgetRecomposition(this@AnalogWidgetConfigActivity, appWidgetId) }
            catch (e: Exception) { Log.d("AnalogWidgetConfig", "forceRecompose skipped: ${e.message}") }
            try { WidgetRefreshWorker.syncSchedule(this@AnalogWidgetConfigActivity) }
            catch (e: Exception) { Log.w("AnalogWidgetConfig", "syncSchedule failed: ${e.message}") }
            // The result intent echoes the configured widget id, as the app widget configuration
            // contract expects with RESULT_OK.
            val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            runOnUiThread { setResult(RESULT_OK, resultValue); finish() }
        }
    }
}

/**
 * Holds the form state itself and never saves; it only builds a WidgetConfig and hands it to
 * onConfirm, while onCancel leaves the decision to the caller.
 */
@Composable
internal fun AnalogConfigScreen(
    config: WidgetConfig,
    settings: UserSettings,
    onCancel: () -> Unit,
    onConfirm: (WidgetConfig) -> Unit
) {
    // Each field is seeded from config only on first composition, because remember has no key; a
    // later change to config does not reset what is shown.
    var projectId by remember { mutableStateOf(config.projectId) }
    var stateIdInput by remember { mutableStateOf(config.stateId) }
    var label by remember { mutableStateOf(config.label) }
    var analogStyle by remember { mutableStateOf(config.analogStyle) }
    var refreshInterval by remember { mutableStateOf(config.refreshInterval) }
    // The active color is read from and written back to backgroundColor.
    var activeColor by remember { mutableStateOf(config.backgroundColor) }
    var inactiveColor by remember { mutableStateOf(config.inactiveColor) }
    var stateUnit by remember { mutableStateOf(config.stateUnit) }
    var stateWritable by remember { mutableStateOf(config.stateWritable) }
    var stateMin by remember { mutableStateOf(config.stateMin) }
    var stateMax by remember { mutableStateOf(config.stateMax) }
    var commonType by remember { mutableStateOf(config.commonType) }

    // Project ids sorted for the dropdown; the list is rebuilt on each recomposition.
    val projects = settings.projects.keys.sorted()

    // Keyed on the list's contents, so the check re-runs whenever the project set changes and
    // falls back to "default" when the selected id is not in it.
    LaunchedEffect(projects) {
        if (!projects.contains(projectId)) {
            projectId = "default"
        }
    }

    // Debounce the state id input, then load the state's metadata from the project's server.
    LaunchedEffect(projectId, stateIdInput) {
        // The trimmed id is used both as the search pattern and for the exact match below; a blank
        // id stops before any delay or request.
        val currentStateId = stateIdInput.trim()
        if (currentStateId.isBlank()) return@LaunchedEffect

        // Any change to projectId or stateIdInput cancels this run during the delay, so typing
        // "a.b.c" quickly leads to one request, made 400 ms after the last keystroke.
        delay(400)

        // An unknown project ends the lookup without a request and leaves the metadata fields as
        // they were.
        val project = settings.projects[projectId] ?: return@LaunchedEffect
        // Queries the project's local URL with its local credentials.
        val entries = fetchObjects(
            rawBaseUrl = project.localUrl,
            user = project.localUsername,
            pass = project.localPassword,
            pattern = currentStateId
        )
        // An entry whose _id equals the id is preferred; otherwise the first returned entry is
        // used, and an empty result keeps the previous metadata.
        val meta = entries.firstOrNull { it._id == currentStateId } ?: entries.firstOrNull()
        if (meta != null) {
            commonType = meta.commonType()
            stateMin = meta.commonMin()
            stateMax = meta.commonMax()
            stateUnit = meta.commonUnit()
            stateWritable = meta.commonWrite()
        }
    }

    // Gauge styles need a percent unit or a valid min/max range.
    val hasUnitPercent = stateUnit.trim() == "%"
    // The null checks before && are what make the !! non-null; the range must be strictly
    // increasing, so min 0 and max 0 is no range while min 0 and max 100 is.
    val hasRange = stateMin != null && stateMax != null && stateMax!! > stateMin!!
    // Example: unit "%" with no min or max gives true; unit "°C" with min 10 and max 5 gives
    // false.
    val rangeAvailable = hasUnitPercent || hasRange

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        topBar = {
            Text(
                text = stringResource(R.string.widget_analog_config_title),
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
            // Changing the project re-runs the metadata lookup, because projectId is one of its
            // keys.
            ProjectDropdownSimple(projects = projects, selected = projectId, onSelected = { projectId = it })

            // A picked id replaces the typed one only on RESULT_OK with the extra present, and
            // that change triggers the debounced lookup again.
            val objectLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult()
            ) { result: ActivityResult ->
                if (result.resultCode == android.app.Activity.RESULT_OK) {
                    result.data?.getStringExtra(ObjectBrowserActivity.EXTRA_RESULT_STATE_ID)?.let { stateIdInput = it }
                }
            }

            // Read during composition so the click handler below can build the intent.
            val context = androidx.compose.ui.platform.LocalContext.current
            OutlinedTextField(
                value = stateIdInput,
                onValueChange = { stateIdInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.widget_state_id)) },
                trailingIcon = {
                    IconButton(onClick = {
                        val intent = Intent(
                            context,
                            ObjectBrowserActivity::class.java
                        ).apply {
                            // Passes the current project and the pick flag, so the browser returns
                            // a chosen state id through the launcher above.
                            putExtra(ObjectBrowserActivity.EXTRA_PROJECT_ID, projectId)
                            putExtra(ObjectBrowserActivity.EXTRA_PICK_STATE, true)
                        }
                        objectLauncher.launch(intent)
                    }) {
                        Icon(
                            painter = painterResource(R.drawable.ic_parameterization),
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                singleLine = true
            )

            OutlinedTextField(
                value = label,
                onValueChange = { label = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.widget_label)) },
                singleLine = true
            )

            // Given rangeAvailable so it lists only NUMBER when no unit or range allows a gauge.
            AnalogStyleDropdown(
                style = analogStyle,
                rangeAvailable = rangeAvailable,
                onSelected = { analogStyle = it }
            )

            RefreshIntervalDropdown(
                interval = refreshInterval,
                onSelected = { refreshInterval = it }
            )

            ColorSelector(
                label = stringResource(R.string.widget_active_color),
                selectedColor = activeColor,
                onColorSelected = { activeColor = it },
                modifier = Modifier.fillMaxWidth()
            )

            ColorSelector(
                label = stringResource(R.string.widget_inactive_color),
                selectedColor = inactiveColor,
                onColorSelected = { inactiveColor = it },
                modifier = Modifier.fillMaxWidth()
            )

            // Shows the loaded metadata, with "-" for a blank unit or a null bound, so the user
            // can see why gauge styles are or are not offered.
            Text(
                text = "unit=${stateUnit.ifBlank { "-" }} writable=$stateWritable min=${stateMin ?: "-"} max=${stateMax ?: "-"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onCancel, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)) {
                    Text(stringResource(R.string.cancel))
                }
                // If the range is unavailable the saved style is forced to NUMBER; for example,
                // HALF_CIRCLE chosen earlier and then a state with no "%" unit and no range saves
                // NUMBER. The button is enabled only for a non-blank id.
                Button(
                    onClick = {
                        onConfirm(
                            WidgetConfig(
                                widgetType = WidgetType.ANALOG,
                                analogStyle = if (rangeAvailable) analogStyle else AnalogStyle.NUMBER,
                                stateUnit = stateUnit,
                                stateWritable = stateWritable,
                                refreshInterval = refreshInterval,
                                projectId = projectId,
                                stateId = stateIdInput.trim(),
                                label = label.trim(),
                                commonType = commonType,
                                stateMin = stateMin,
                                stateMax = stateMax,
                                backgroundColor = activeColor,
                                inactiveColor = inactiveColor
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
 * The dropdown fields are disabled so they take no text input; these colors give their disabled
 * text, border, label and icon readable theme colors.
 */
@Composable
internal fun dropdownColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        disabledTextColor = MaterialTheme.colorScheme.onSurface,
        disabledBorderColor = MaterialTheme.colorScheme.outline,
        disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
        disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant
    )

@Composable
internal fun ProjectDropdownSimple(projects: List<String>, selected: String, onSelected: (String) -> Unit) {
    // Local to this dropdown; the field's click toggles it, and choosing an item or dismissing
    // closes it.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The field is disabled and read-only, so it never edits the value; the clickable modifier
        // only toggles the menu.
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            enabled = false,
            readOnly = true,
            label = { Text(stringResource(R.string.widget_project)) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            colors = dropdownColors()
        )
        // Selecting an item reports the id and closes the menu; a tap outside only closes it.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            projects.forEach { id ->
                DropdownMenuItem(text = { Text(id) }, onClick = {
                    onSelected(id)
                    expanded = false
                })
            }
        }
    }
}

@Composable
private fun AnalogStyleDropdown(
    style: AnalogStyle,
    rangeAvailable: Boolean,
    onSelected: (AnalogStyle) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // NUMBER is always offered; the three gauge styles are added only when rangeAvailable is true.
    val options = buildList {
        add(AnalogStyle.NUMBER to R.string.widget_analog_style_number)
        if (rangeAvailable) {
            add(AnalogStyle.HALF_CIRCLE to R.string.widget_analog_style_half_circle)
            add(AnalogStyle.HORIZONTAL_BAR to R.string.widget_analog_style_horizontal_bar)
            add(AnalogStyle.VERTICAL_BAR to R.string.widget_analog_style_vertical_bar)
        }
    }
    // A style missing from the options, such as HALF_CIRCLE while no range is known, displays the
    // NUMBER label. The state keeps its value, and the confirm step saves NUMBER in its place.
    val selectedLabel = options.firstOrNull { it.first == style }?.second ?: R.string.widget_analog_style_number
    Box {
        OutlinedTextField(
            value = stringResource(selectedLabel),
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            enabled = false,
            readOnly = true,
            label = { Text(stringResource(R.string.widget_analog_style)) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            colors = dropdownColors()
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (entryStyle, labelRes) ->
                DropdownMenuItem(
                    text = { Text(stringResource(labelRes)) },
                    onClick = {
                        onSelected(entryStyle)
                        expanded = false
                    }
                )
            }
        }
    }
}

@Composable
private fun RefreshIntervalDropdown(interval: RefreshInterval, onSelected: (RefreshInterval) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // Four fixed choices, each paired with its label resource.
    val options = listOf(
        RefreshInterval.OFF to R.string.widget_refresh_off,
        RefreshInterval.EVERY_15_MIN to R.string.widget_refresh_15,
        RefreshInterval.EVERY_30_MIN to R.string.widget_refresh_30,
        RefreshInterval.EVERY_60_MIN to R.string.widget_refresh_60
    )
    // An interval not in the list is shown with the off label.
    val selectedLabel = options.firstOrNull { it.first == interval }?.second ?: R.string.widget_refresh_off
    Box {
        OutlinedTextField(
            value = stringResource(selectedLabel),
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            enabled = false,
            readOnly = true,
            label = { Text(stringResource(R.string.widget_refresh_interval)) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            colors = dropdownColors()
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (entryInterval, labelRes) ->
                DropdownMenuItem(
                    text = { Text(stringResource(labelRes)) },
                    onClick = {
                        onSelected(entryInterval)
                        expanded = false
                    }
                )
            }
        }
    }
}
