package com.selravel.visu.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.selravel.visu.R

/**
 * Stateless settings tab: every value arrives as a parameter and every edit goes straight out
 * through its callback. The only state kept here is whether the background-location dialog is
 * open.
 */
@Composable
fun SettingsOthersTabContent(
    darkMode: Boolean?,
    onDarkModeChange: (Boolean) -> Unit,
    locale: Languages?,
    onLocaleChange: (Languages) -> Unit,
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
    onOthersOrientationChange: (Orientation) -> Unit,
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
    // Held with remember, not rememberSaveable, so an open dialog is lost when the activity is
    // recreated.
    var showLocationPermissionDialog by remember { mutableStateOf(false) }

    // The result is ignored on purpose. The location setting was already switched on before this
    // request is made, so a refusal here does not turn it back off.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    // Turns location on only after ACCESS_FINE_LOCATION is granted. If it is denied, nothing is
    // called, so the switch stays off. Once granted, the background-location dialog follows when
    // that permission is still missing.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            onOthersLocationActiveChange(true)
            if (!hasBackgroundLocation(context)) {
                showLocationPermissionDialog = true
            }
        }
    }

    // Only reachable after location was switched on with foreground access. Cancelling keeps
    // location enabled without background access.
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
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                android.net.Uri.fromParts("package", context.packageName, null),
                            )
                            context.startActivity(intent)
                        } else {
                            // Below Android 11 the background permission can still be requested in
                            // place instead of through the app settings screen.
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

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        ThemeModeDropdown(
            darkMode = darkMode,
            onDarkModeChange = onDarkModeChange,
            modifier = Modifier,
        )
        LocaleModeDropdown(
            languages = locale,
            onLocaleChange = onLocaleChange,
            modifier = Modifier,
        )

        // The text is passed on exactly as typed. Nothing here trims it or rejects an empty name.
        OutlinedTextField(
            value = deviceName,
            onValueChange = onDeviceNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.device_name)) },
            leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
            singleLine = true,
        )

        // Both protection switches are hidden when hasBiometrics is false. Their values and
        // callbacks are not touched in that case.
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
        // Separates the app-level settings above from the display and behaviour settings below.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp),
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
        )
        VisibilityBarDropdown(
            type = othersNavBarActive,
            onTypeChange = onOthersNavBarActiveChange,
            modifier = Modifier,
            label = stringResource(R.string.others_navigation_bar),
        )
        VisibilityBarDropdown(
            type = othersStatusBarActive,
            onTypeChange = onOthersStatusBarActiveChange,
            modifier = Modifier,
            label = stringResource(R.string.others_status_bar),
        )
        // A null status bar setting also hides the colour picker, since only an explicit SHOW
        // matches.
        if (othersStatusBarActive == BarVisibilityType.SHOW) {
            ColorSelector(
                label = stringResource(R.string.status_bar_color),
                currentColor = othersStatusBarColor,
                onColorChange = onOthersStatusBarColorChange,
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
            // Null counts as allowed, matching the parameter default of true. Zoom and scroll
            // share this rule.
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
            // Turning location off only reports false and leaves every granted permission in
            // place. Turning it on goes through the permission checks below.
            Text(stringResource(R.string.others_location_active))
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
                        onOthersLocationActiveChange(true)
                        if (!hasBackgroundLocation(context)) {
                            showLocationPermissionDialog = true
                        }
                    } else {
                        // Without the permission, the setting is not enabled here. The launcher's
                        // result callback decides, so a denial leaves the switch off.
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
        // Auto-confirm is only offered while VPN detection is on. Switching detection off hides it
        // but keeps its last value.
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
            // The warning text is shown for as long as self-signed certificates are allowed.
            if (othersAllowSelfSignedCerts) {
                Text(
                    stringResource(R.string.others_allow_self_signed_info),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The instance ID field only appears for VIS and VIS_2. For any other app type the value
        // is passed through unchanged and cannot be edited here.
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
        // Portrait and landscape scales share the same bounds, 0.1 to 5.0 in steps of 0.1, and the
        // same info text. For example, 1.0 stepped up once gives 1.1.
        FloatInputField(
            value = othersInitialScale,
            onValueChange = onOthersInitialScaleChange,
            label = stringResource(R.string.others_initial_scale_portrait),
            modifier = Modifier,
            minValue = 0.1f,
            maxValue = 5.0f,
            step = 0.1f,
            infoText = stringResource(R.string.others_scale_info),
        )
        FloatInputField(
            value = othersInitialScaleLandscape,
            onValueChange = onOthersInitialScaleLandscapeChange,
            label = stringResource(R.string.others_initial_scale_landscape),
            modifier = Modifier,
            minValue = 0.1f,
            maxValue = 5.0f,
            step = 0.1f,
            infoText = stringResource(R.string.others_scale_info),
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
        // Capped at 86400 seconds, which is one day, and stepped by 10. The lower bound is
        // whatever NumberInputField uses by default.
        NumberInputField(
            value = othersDimAfterSec,
            onValueChange = onOthersDimAfterSecChange,
            label = stringResource(R.string.others_dim_after_seconds),
            modifier = Modifier,
            maxValue = 86400,
            step = 10,
        )
        // The dim level field only shows while dim-after is above zero. Setting it back to 0 hides
        // the field but keeps its last value.
        if (othersDimAfterSec > 0) {
            // Capped at 100 and stepped by 10.
            NumberInputField(
                value = othersDimToLevel,
                onValueChange = onOthersDimToLevelChange,
                label = stringResource(R.string.others_dim_to_level),
                modifier = Modifier,
                maxValue = 100,
                step = 10,
            )
        }
        // Same one-day cap and step of 10 as the dim delay.
        NumberInputField(
            value = othersStartPageAfterSec,
            onValueChange = onOthersStartPageAfterSecChange,
            label = stringResource(R.string.others_start_page_after_seconds),
            modifier = Modifier,
            maxValue = 86400,
            step = 10,
        )
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(stringResource(R.string.others_version))
            Text(version)
        }
    }
}
