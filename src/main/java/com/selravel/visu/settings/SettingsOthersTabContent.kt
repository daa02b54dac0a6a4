/*
 * Renders the "others" settings tab as one scrolling column of dropdowns, switches, text fields
 * and number inputs, plus the dropdown composables it uses for theme, language and web page
 * dimming. Every setting is hoisted: its current value comes in as a parameter and each user
 * change goes straight out through the matching callback, so the screen only updates when the
 * caller passes the new value back. The only local state is whether each menu is open and whether
 * the background-location dialog is shown. Turning the location switch on runs a permission flow:
 * check fine location, request it if missing, then open the background-location dialog if that
 * grant is still missing. The private helpers at the end read the location permissions and build
 * the dialog buttons and result handling around a shared MutableState<Boolean> dialog flag.
 */
package com.selravel.visu.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selravel.visu.R
import androidx.compose.foundation.background
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.unit.dp
import java.util.Locale
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import android.content.Context
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Theme picker shown as a read-only outlined field that opens a three-entry menu. null means
 * follow the system, false light, true dark. Picking an entry only calls onDarkModeChange and
 * closes the menu, so the field text changes only after the caller passes the new darkMode back
 * in.
 */
@Composable
fun ThemeModeDropdown(
    darkMode: Boolean?,
    onDarkModeChange: (Boolean?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Menu open flag, kept across recompositions; the field toggles it and both dismissing and
    // picking an item set it to false.
    val expanded = remember { mutableStateOf(false) }
    // The system entry names the mode the device is in right now. For example, on a dark device it
    // is the theme_system string followed by " (" + theme_dark + ")". isSystemInDarkTheme is read
    // during composition, so the suffix follows a system theme change on the next recomposition.
    val systemDarkDefaultLabel = stringResource(R.string.theme_system) + if (isSystemInDarkTheme()) " (" + stringResource(R.string.theme_dark) + ")" else " (" + stringResource(R.string.theme_light) + ")"
    // The when over Boolean? is exhaustive: null, false and true each map to the same label used
    // for that value in the menu below, so the field always matches the picked entry.
    val selectedLabel = when (darkMode) {
        null -> systemDarkDefaultLabel
        false -> stringResource(R.string.theme_light)
        true -> stringResource(R.string.theme_dark)
    }

    // TopStart alignment anchors the DropdownMenu to the field's top-left corner inside this Box.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // enabled = false and readOnly stop any cursor or keyboard, and the clickable modifier
        // does the opening and closing instead. The disabled* colours are set to the normal
        // surface colours so the field does not look greyed out.
        OutlinedTextField(
            value = selectedLabel,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded.value = !expanded.value },
            enabled = false,
            readOnly = true,
            label = { Text(stringResource(R.string.theme_mode)) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                disabledBorderColor = MaterialTheme.colorScheme.outline,
                disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )
        // fillMaxWidth makes the menu as wide as the space the Box allows, matching the field
        // above it.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The pairs map each Boolean? value to its label in menu order: system, light, dark.
            // Each click reports the pair's value and then closes the menu.
            listOf(
                null to systemDarkDefaultLabel,
                false to stringResource(R.string.theme_light),
                true to stringResource(R.string.theme_dark)
            ).forEach { (value, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        onDarkModeChange(value)
                        expanded.value = false
                    }
                )
            }
        }
    }
}

// Theme mode menu with three items that pick null (system), false and true.
// The selected item gets white text and a tinted background.
@Composable
fun ThemeModeDropdown(
    themeModeOverride: Boolean?,
    onThemeModeOverrideChange: (Boolean?) -> Unit
) {
    // Open state for this menu; the button sets it to true, and a dismiss or any item click sets
    // it back to false.
    var themeModeExpanded by remember { mutableStateOf(false) }
    // Recomputed from themeModeOverride on every composition, so the button text follows the
    // current override.
    var themeModeLabel = when (themeModeOverride) { null -> "System"; false -> "Hell"; true -> "Dunkel" }
    Box {
        OutlinedButton(
            onClick = { themeModeExpanded = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            // weight(1f) makes the label fill the button's row, which pushes the arrow icon to the
            // end.
            Text(themeModeLabel, modifier = Modifier.weight(1f))
            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(
            expanded = themeModeExpanded,
            onDismissRequest = { themeModeExpanded = false }
        ) {
            // Each item compares themeModeOverride with its own value (null, false, true). Because
            // a Boolean? has exactly these three states, exactly one item is highlighted in each
            // composition.
            DropdownMenuItem(
                colors = MenuDefaults.itemColors(
                    textColor = if (themeModeOverride == null) Color.White else MaterialTheme.colorScheme.onSurface
                ),
                modifier = if (themeModeOverride == null) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                text = { Text(themeModeLabel) },
                onClick = { onThemeModeOverrideChange(null); themeModeExpanded = false }
            )
            DropdownMenuItem(
                colors = MenuDefaults.itemColors(
                    textColor = if (themeModeOverride == false) Color.White else MaterialTheme.colorScheme.onSurface
                ),
                modifier = if (themeModeOverride == false) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                text = { Text("Hell") },
                onClick = { onThemeModeOverrideChange(false); themeModeExpanded = false }
            )
            DropdownMenuItem(
                colors = MenuDefaults.itemColors(
                    textColor = if (themeModeOverride == true) Color.White else MaterialTheme.colorScheme.onSurface
                ),
                modifier = if (themeModeOverride == true) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                text = { Text("Dunkel") },
                onClick = { onThemeModeOverrideChange(true); themeModeExpanded = false }
            )
        }
    }
}

/**
 * Three-state dim setting shown as a read-only field with a menu: null maps to dim_mode_off, true
 * to dim_mode_on_darker and false to dim_mode_on_brighter. Picking an entry reports that value
 * through onStateChange and closes the menu.
 */
@Composable
private fun WebPageDimDropdown(
    currentState: Boolean?,
    onStateChange: (Boolean?) -> Unit,
    modifier: Modifier = Modifier
) {
    var dropdownExpand by remember { mutableStateOf(false) }
    // Starts empty, but the when below covers all three Boolean? cases, so it is always
    // overwritten before it is displayed.
    var currentStateString = ""

    when (currentState) {
        null -> {
            currentStateString = stringResource(R.string.dim_mode_off)
        }
        true -> {
            currentStateString = stringResource(R.string.dim_mode_on_darker)
        }
        false -> {
            currentStateString = stringResource(R.string.dim_mode_on_brighter)
        }
    }

    Box (modifier = modifier) {
        // Opening and closing come only from the clickable modifier, since the field itself is
        // disabled and read-only.
        OutlinedTextField(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { dropdownExpand = !dropdownExpand },
            value = currentStateString,
            readOnly = true,
            enabled = false,
            label = { Text(stringResource(R.string.dim_mode_settings)) },
            onValueChange = { },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) },
            singleLine = false,
            colors = OutlinedTextFieldDefaults.colors(
                // TODO: make this more generic for all settings, or add to global UI-Theme color management
                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                unfocusedTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                unfocusedLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                unfocusedSupportingTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        )
        DropdownMenu(
            expanded = dropdownExpand,
            onDismissRequest = { dropdownExpand = false },
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // Items use the same string resources as the when above, in the order off, darker,
            // brighter, so the field label matches whichever item was picked.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.dim_mode_off), style = MaterialTheme.typography.bodyLarge) },
                onClick = {
                    onStateChange(null)
                    dropdownExpand = false
                }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.dim_mode_on_darker), style = MaterialTheme.typography.bodyLarge) },
                onClick = {
                    onStateChange(true)
                    dropdownExpand = false
                }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.dim_mode_on_brighter), style = MaterialTheme.typography.bodyLarge) },
                onClick = {
                    onStateChange(false)
                    dropdownExpand = false
                }
            )
        }
    }
}

/**
 * Language picker. null means follow the device language; otherwise one of the Languages values
 * DE, EN or RU is shown by its native name. The menu entries are built by
 * LocaleModeDropdownContent, which gets both the callback and the open state so it can report a
 * choice and close the menu.
 */
@Composable
fun LocaleModeDropdown(
    locale: Languages?,
    onLocaleChange: (Languages?) -> Unit,
    modifier: Modifier = Modifier
) {
    val dropdownExpandState = remember { mutableStateOf(false) }
    var dropdownExpand by dropdownExpandState
    // The default locale's language code is remembered on first composition and is not read again
    // on later recompositions.
    var systemLocale = remember { Locale.getDefault().language }
    // Turns the codes "en", "de" and "ru" into native names. Any other code, for example "fr",
    // stays as the raw code and is shown that way in the system entry.
    when (systemLocale) {
        "en" -> systemLocale = "english"
        "de" -> systemLocale = "deutsch"
        "ru" -> systemLocale = "русский"
    }
    // Example: with device language "de" and locale == null, the field shows the language_system
    // string followed by " (deutsch)". A non-null locale shows only the fixed native name.
    val currentStateString = when (locale) {
        null -> stringResource(R.string.language_system) + " (" + systemLocale + ")"
        Languages.DE -> "deutsch"
        Languages.EN -> "english"
        Languages.RU -> "русский"
    }

    Box (modifier = modifier) {
        OutlinedTextField(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { dropdownExpand = !dropdownExpand },
            value = currentStateString,
            readOnly = true,
            enabled = false,
            label = { Text(stringResource(R.string.language_settings)) },
            onValueChange = { },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) },
            singleLine = false,
            colors = OutlinedTextFieldDefaults.colors(
                // TODO: make this more generic for all settings
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                disabledBorderColor = MaterialTheme.colorScheme.outline,
                disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        )
        DropdownMenu(
            expanded = dropdownExpand,
            onDismissRequest = { dropdownExpand = false },
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // The MutableState itself is passed, not the delegated Boolean, so the content can
            // close the menu by writing to it. systemLocale is passed so the system entry can show
            // the same name as the field.
            LocaleModeDropdownContent(locale, onLocaleChange, systemLocale, dropdownExpandState)
        }
    }
}

/**
 * Builds the whole tab from hoisted values and their callbacks. Several rows appear only under
 * conditions: the biometric switches, the status bar colour, VPN auto-confirm, the self-signed
 * warning, the instance id and the dim level. The nullable zoom, scroll and status bar parameters
 * come with defaults, so callers may leave them out.
 */
@Composable
fun SettingsOthersTabContent(
    darkMode: Boolean?,
    onDarkModeChange: (Boolean?) -> Unit,
    locale: Languages?,
    onLocaleChange: (Languages?) -> Unit,
    protectStartup: Boolean,
    onProtectStartupChange: (Boolean) -> Unit,
    protectSettings: Boolean,
    onProtectSettingsChange: (Boolean) -> Unit,
    othersNavBarActive: BarVisibilityType,
    onOthersNavBarActiveChange: (BarVisibilityType) -> Unit,
    othersStatusBarColor: String? = null,
    onOthersStatusBarColorChange: (String) -> Unit,
    othersStatusBarActive: BarVisibilityType? = BarVisibilityType.SHOW,
    onOthersStatusBarActiveChange: (BarVisibilityType) -> Unit,
    othersOrientation: Orientation? = null,
    onOthersOrientationChange: (Orientation?) -> Unit,
    othersZoomAllowed: Boolean? = true,
    onOthersZoomAllowedChange: (Boolean) -> Unit,
    othersScrollAllowed: Boolean? = true,
    onOthersScrollAllowedChange: (Boolean) -> Unit,
    deviceName: String,
    onDeviceNameChange: (String) -> Unit,
    othersReloadOrientation: Boolean,
    onOthersReloadOrientationChange: (Boolean) -> Unit,
    othersKeepAwake: Boolean,
    onOthersKeepAwakeChange: (Boolean) -> Unit,
    othersInitialScale: Float,
    onOthersInitialScaleChange: (Float) -> Unit,
    othersInitialScaleLandscape: Float,
    onOthersInitialScaleLandscapeChange: (Float) -> Unit,
    othersShowProLogo: Boolean,
    onOthersShowProLogoChange: (Boolean) -> Unit,
    othersInstanceId: String,
    onOthersInstanceIdChange: (String) -> Unit,
    othersReloadIfGetActive: Boolean,
    onOthersReloadIfGetActiveChange: (Boolean) -> Unit,
    othersForceFullscreen: Boolean,
    onOthersForceFullscreenChange: (Boolean) -> Unit,
    othersAutoZoom: Boolean,
    onOthersAutoZoomChange: (Boolean) -> Unit,
    othersDimAfterSec: Int,
    onOthersDimAfterSecChange: (Int) -> Unit,
    othersDimToLevel: Int,
    onOthersDimToLevelChange: (Int) -> Unit,
    othersStartPageAfterSec: Int,
    onOthersStartPageAfterSecChange: (Int) -> Unit,
    othersBatteryActive: Boolean,
    onOthersBatteryActiveChange: (Boolean) -> Unit,
    othersLocationActive: Boolean,
    onOthersLocationActiveChange: (Boolean) -> Unit,
    othersSyncBrightness: Boolean,
    onOthersSyncBrightnessChange: (Boolean) -> Unit,
    othersVpnDetection: Boolean,
    onOthersVpnDetectionChange: (Boolean) -> Unit,
    othersVpnAutoConfirm: Boolean,
    onOthersVpnAutoConfirmChange: (Boolean) -> Unit,
    othersTwoFingerReload: Boolean,
    onOthersTwoFingerReloadChange: (Boolean) -> Unit,
    othersAllowSelfSignedCerts: Boolean,
    onOthersAllowSelfSignedCertsChange: (Boolean) -> Unit,
    appType: AppType,
    version: String
) {
    val context = LocalContext.current
    // Set to true by two paths: the location switch when fine location is already granted, and the
    // fine-location launcher's result. In both cases it is set only when background location is
    // still missing.
    var showLocationPermissionDialog by remember { mutableStateOf(false) }

    // Launcher with an empty result callback, used only by the dialog's branch below Android 11.
    // Its outcome is not read here, so the location switch stays on whatever the user answers.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    // Result path for the fine-location request started by the location switch. A denial leaves
    // the switch off because onOthersLocationActiveChange is never called in that case.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            onOthersLocationActiveChange(true)
            // Location is switched on before the background check, so declining the later
            // background step still leaves foreground location enabled.
            if (!context.hasBackgroundLocation()) {
                showLocationPermissionDialog = true
            }
        }
    }

    // Confirm closes the dialog before leaving the screen, and dismissing or cancel only closes
    // it, with no change to the location setting.
    if (showLocationPermissionDialog) {
        AlertDialog(
            onDismissRequest = { showLocationPermissionDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLocationPermissionDialog = false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Background location can only be granted from the app settings here
                            val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null),
                            )
                            context.startActivity(intent)
                        } else {
                            // Only reached on Android 10 (API 29). The dialog is shown only when
                            // hasBackgroundLocation is false, which needs SDK >= Q, and Android 11
                            // and later take the settings branch above.
                            requestPermission.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        }
                    },
                ) {
                    Text(stringResource(R.string.open_settings))
                }
            },
            dismissButton = {
                TextButton(onClick = { showLocationPermissionDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.background_location_title)) },
            text = { Text(stringResource(R.string.background_location_message)) },
        )
    }

    // 16 dp gap between every row. Conditional rows that are hidden take no space.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        ThemeModeDropdown(
            darkMode = darkMode,
            onDarkModeChange = onDarkModeChange,
            modifier = Modifier,
        )
        LocaleModeDropdown(
            locale = locale,
            onLocaleChange = onLocaleChange,
            modifier = Modifier,
        )

        OutlinedTextField(
            value = deviceName,
            onValueChange = onDeviceNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.device_name)) },
            leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
            singleLine = true,
        )

        // The two protection switches appear only when hasBiometrics is true; otherwise
        // protectStartup and protectSettings are neither shown nor changeable here.
        if (hasBiometrics) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(stringResource(R.string.protect_startup))
                Switch(checked = protectStartup, onCheckedChange = onProtectStartupChange)
            }
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(stringResource(R.string.protect_settings))
                Switch(checked = protectSettings, onCheckedChange = onProtectSettingsChange)
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp),
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
        )
        VisibilityBarDropdown(
            othersBarActive = othersNavBarActive,
            onOthersBarActiveChange = onOthersNavBarActiveChange,
            modifier = Modifier,
            label = stringResource(R.string.others_navigation_bar),
        )
        VisibilityBarDropdown(
            othersBarActive = othersStatusBarActive,
            onOthersBarActiveChange = onOthersStatusBarActiveChange,
            modifier = Modifier,
            label = stringResource(R.string.others_status_bar),
        )
        // The colour picker shows only for SHOW. Any other BarVisibilityType, or null, hides it,
        // and the stored colour string is kept unchanged.
        if (othersStatusBarActive == BarVisibilityType.SHOW) {
            ColorSelector(
                label = stringResource(R.string.status_bar_color),
                selectedColor = othersStatusBarColor,
                onColorSelected = onOthersStatusBarColorChange,
                modifier = Modifier,
            )
        }
        OrientationDropdown(
            orientation = othersOrientation,
            onOrientationChange = onOthersOrientationChange,
            modifier = Modifier,
        )
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_zoom_allowed))
            // A null othersZoomAllowed shows as on, matching the parameter's default of true. The
            // next toggle then reports a concrete Boolean.
            Switch(
                checked = othersZoomAllowed ?: true,
                onCheckedChange = onOthersZoomAllowedChange,
            )
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_scroll_allowed))
            Switch(
                checked = othersScrollAllowed ?: true,
                onCheckedChange = onOthersScrollAllowedChange,
            )
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_reload_orientation))
            Switch(checked = othersReloadOrientation, onCheckedChange = onOthersReloadOrientationChange)
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_reload_on_active))
            Switch(
                checked = othersReloadIfGetActive,
                onCheckedChange = onOthersReloadIfGetActiveChange,
            )
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_two_finger_reload))
            Switch(
                checked = othersTwoFingerReload,
                onCheckedChange = onOthersTwoFingerReloadChange,
            )
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_keep_awake))
            Switch(checked = othersKeepAwake, onCheckedChange = onOthersKeepAwakeChange)
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_show_pro_logo))
            Switch(checked = othersShowProLogo, onCheckedChange = onOthersShowProLogoChange)
        }

        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_battery_active))
            Switch(checked = othersBatteryActive, onCheckedChange = onOthersBatteryActiveChange)
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_location_active))
            // Turning off reports false at once. Turning on with fine location already granted
            // reports true and may open the background dialog. Turning on without the grant
            // reports nothing yet and leaves the switch off until locationLauncher receives a
            // granted result.
            Switch(
                checked = othersLocationActive,
                onCheckedChange = { enabled ->
                    if (!enabled) {
                        onOthersLocationActiveChange(false)
                    } else if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Reports true before the background check so the setting is on even if
                        // the user never grants background access.
                        onOthersLocationActiveChange(true)
                        if (!context.hasBackgroundLocation()) {
                            showLocationPermissionDialog = true
                        }
                    } else {
                        // The switch does not move here; only a granted result in locationLauncher
                        // turns it on.
                        locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                },
            )
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_sync_brightness))
            Switch(checked = othersSyncBrightness, onCheckedChange = onOthersSyncBrightnessChange)
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_vpn_detection))
            Switch(checked = othersVpnDetection, onCheckedChange = onOthersVpnDetectionChange)
        }
        // The auto-confirm switch is hidden while VPN detection is off, but its stored value is
        // left as it is.
        if (othersVpnDetection) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(stringResource(R.string.others_vpn_auto_confirm))
                Switch(checked = othersVpnAutoConfirm, onCheckedChange = onOthersVpnAutoConfirmChange)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(stringResource(R.string.others_allow_self_signed))
                Switch(checked = othersAllowSelfSignedCerts, onCheckedChange = onOthersAllowSelfSignedCertsChange)
            }
            // The error-coloured info text is shown only while self-signed certificates are
            // allowed, directly under the switch inside the tighter 4 dp column.
            if (othersAllowSelfSignedCerts) {
                Text(
                    stringResource(R.string.others_allow_self_signed_info),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The instance id field appears only for AppType.VIS and VIS_2; for other app types the
        // value is kept but not editable.
        if (appType == AppType.VIS || appType == AppType.VIS_2) {
            OutlinedTextField(
                value = othersInstanceId,
                onValueChange = onOthersInstanceIdChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.others_instance_id)) },
                leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
                singleLine = true,
            )
        }
        // Portrait and landscape scales use identical bounds, 0.1 to 5.0 in steps of 0.1, and
        // share one supporting text.
        FloatInputField(
            value = othersInitialScale,
            onValueChange = onOthersInitialScaleChange,
            label = stringResource(R.string.others_initial_scale_portrait),
            modifier = Modifier,
            minValue = 0.1f,
            maxValue = 5.0f,
            step = 0.1f,
            supportingText = stringResource(R.string.others_scale_info),
        )
        FloatInputField(
            value = othersInitialScaleLandscape,
            onValueChange = onOthersInitialScaleLandscapeChange,
            label = stringResource(R.string.others_initial_scale_landscape),
            modifier = Modifier,
            minValue = 0.1f,
            maxValue = 5.0f,
            step = 0.1f,
            supportingText = stringResource(R.string.others_scale_info),
        )
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_auto_zoom))
            Switch(
                checked = othersAutoZoom,
                onCheckedChange = onOthersAutoZoomChange,
            )
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_full_screen))
            Switch(
                checked = othersForceFullscreen,
                onCheckedChange = onOthersForceFullscreenChange,
            )
        }
        // maxValue 86400 seconds is 24 hours; step 10 passes the increment of 10 seconds to the
        // input.
        NumberInputField(
            value = othersDimAfterSec,
            onValueChange = onOthersDimAfterSecChange,
            label = stringResource(R.string.others_dim_after_seconds),
            modifier = Modifier,
            maxValue = 86400,
            step = 10,
        )
        // The dim level input shows only when dimming is on, so an othersDimAfterSec of 0 hides
        // it. Its cap of 100 with step 10 allows levels such as 0, 10 … 100.
        if (othersDimAfterSec > 0) {
            NumberInputField(
                value = othersDimToLevel,
                onValueChange = onOthersDimToLevelChange,
                label = stringResource(R.string.others_dim_to_level),
                modifier = Modifier,
                maxValue = 100,
                step = 10,
            )
        }
        // Same bounds as the dim timer: up to 86400 seconds with step 10.
        NumberInputField(
            value = othersStartPageAfterSec,
            onValueChange = onOthersStartPageAfterSecChange,
            label = stringResource(R.string.others_start_page_after_seconds),
            modifier = Modifier,
            maxValue = 86400,
            step = 10,
        )
        // The version string is shown as passed in and cannot be edited.
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_version))
            Text(version)
        }
    }
}

// Helpers for the settings tab: permission checks, the checkbox state accessors,
// and the button and location-result handlers.
private fun Context.hasFineLocation() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

// Background location needs no separate grant before Android 10 (API 29).
private fun Context.hasBackgroundLocation() =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Reads and writes the state's value directly, so reading it during composition subscribes to
 * changes just as reading value would.
 */
private var MutableState<Boolean>.isChecked: Boolean
    get() = value
    set(v) {
        value = v
    }

/**
 * Closes the background-location dialog by clearing the shared flag; it changes no permission or
 * setting.
 */
@Composable
private fun ClosePermissionButton(checked: MutableState<Boolean>) {
    // remember without keys creates the lambda once, so it keeps the MutableState passed on the
    // first composition.
    val onCloseButtonClick =
        remember {
            {
                checked.isChecked = false
            }
        }
    TextButton(onClick = onCloseButtonClick) {
        Text(text = stringResource(id = R.string.close).uppercase())
    }
}

/**
 * Confirm button for the background-location dialog. It always clears the dialog flag first, then
 * sends the user to the place where background access can be granted on this Android version.
 */
@Composable
private fun GrantButton(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    checked: MutableState<Boolean>,
) {
    // Keyed on context and launcher, so the lambda is rebuilt if either changes. The checked state
    // is not a key, so the first one passed stays captured.
    val onPermissionGrantButtonClick =
        remember(context, permissionLauncher) {
            {
                checked.isChecked = false
                // From Android 11 background location can only be granted in the app's system settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ),
                    )
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10 still accepts a runtime request for background location. Below Q
                    // neither branch runs, because no separate grant exists there, as
                    // hasBackgroundLocation also assumes.
                    permissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }
            }
        }
    TextButton(onClick = onPermissionGrantButtonClick) {
        Text(
            text =
                stringResource(
                    id = R.string.settings_location_rationale_positive_action,
                ).uppercase(),
        )
    }
}

/**
 * Handles a location permission result. A denial reports false. A grant with fine location present
 * reports true and raises the dialog flag if background access is missing. A grant without fine
 * location starts a new fine-location request through the same launcher.
 */
private fun onLocationResult(
    isChecked: (Boolean) -> Unit,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    checked: MutableState<Boolean>,
    success: Boolean,
) {
    // A failed request turns the setting off and stops here, so no dialog and no new request.
    if (!success) {
        isChecked(false)
    } else if (context.hasFineLocation()) {
        // Reports true before checking background access, the same order the location switch uses.
        isChecked(true)
        if (!context.hasBackgroundLocation()) {
            checked.isChecked = true
        }
    } else {
        // Neither reports a value nor touches the dialog flag; the next result from this launcher
        // decides.
        permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
