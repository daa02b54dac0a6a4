/*
 * Renders the cloud settings tab, where the user picks the cloud type, enters an optional custom
 * URL, credentials and Wi-Fi SSIDs, and sees which connection is used and the result of a license
 * check. The caller owns every field value: edits leave through the callbacks and return as new
 * parameters. A change of username, password or cloud type restarts a debounced check, and its
 * result, held in local state, drives the status banners. The SSID reported by WifiMonitor decides
 * whether the add-SSID button appears and whether the local connection is shown. CloudTypeDropdown
 * and cloudTypeLabel render the type selector.
 */
package com.selravel.visu.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.selravel.visu.CheckLicenseResult
import com.selravel.visu.R
import com.selravel.visu.WifiMonitor
import com.selravel.visu.checkCloudConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SettingsProCloudTabContent(
    username: String,
    password: String,
    wlanSSIDs: String = "",
    cloudType: CloudType = CloudType.PRO,
    cloudUrl: String = "",
    onUserChange: (String) -> Unit,
    onPassChange: (String) -> Unit,
    onWlanSSIDsChange: (String) -> Unit,
    onCloudTypeChange: (CloudType) -> Unit = {},
    onCloudUrlChange: (String) -> Unit = {},
    localUrl: String?
) {
    // Only the PRO type runs the connection check. For any other type, scheduleCheck clears the
    // result instead.
    val isPro = cloudType == CloudType.PRO
    var passwordVisible by remember { mutableStateOf(false) }
    // Holds the last check result. Null means no check has finished yet, or the result was cleared
    // because the inputs no longer allow a check.
    var connectionResult by remember { mutableStateOf<CheckLicenseResult?>(null) }
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    // The job is kept in a remembered holder so that scheduleCheck and onDispose both see the
    // latest pending job across recompositions.
    val checkJob = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    var wifiSsid by remember { mutableStateOf<String?>(null) }

    // Cancel the pending check job on disposal
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose {
            checkJob.value?.cancel()
        }
    }

    // Only the SSID argument is used. It is null while no SSID is known, and storing it recomposes
    // the Wi-Fi-dependent parts below.
    WifiMonitor("__dummy__") { _, ssid ->
        wifiSsid = ssid
    }

    // Debounced check function (1 second delay)
    fun scheduleCheck() {
        // A new check first cancels the pending one, so only the newest input reaches the network.
        // For example, three keystrokes within a second produce a single call, made one second
        // after the last keystroke.
        checkJob.value?.cancel()
        checkJob.value = null
        
        // With no PRO type or an empty credential, a stale banner is removed and nothing is
        // launched. The inner test skips a state write when the result is already null.
        if (!isPro || username.isEmpty() || password.isEmpty()) {
            if (connectionResult != null) {
                connectionResult = null
            }
            return
        }
        
        checkJob.value = coroutineScope.launch {
            // Cancelling during this delay stops the job before checkCloudConnection is called,
            // which is what makes the debounce work.
            delay(1000) // 1 second debounce
            connectionResult = checkCloudConnection(username, password)
            // Clearing the slot after completion leaves nothing for the next schedule or for
            // disposal to cancel.
            checkJob.value = null
        }
    }

    // Trigger check when username, password or cloud type changes
    LaunchedEffect(username, password, cloudType) {
        // This also runs on first composition, so opening the tab with stored PRO credentials
        // checks once after one second. The check job lives in coroutineScope, not in this effect,
        // so restarting the effect does not cancel it; scheduleCheck's own cancel does that.
        scheduleCheck()
    }

    // Null while there is no result. The valid case is tested before error, so a valid result
    // carrying an error text still reads as OK. An empty error string falls back to the
    // unexpected-error text. A null validTill leaves the date part empty.
    val resultText = connectionResult?.let { result ->
        when {
            result.valid -> {
                val date = result.validTill?.let {
                    SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(it))
                } ?: ""
                "${stringResource(R.string.connection_status)}: ${stringResource(R.string.ok)} " +
                        "(${stringResource(R.string.valid_till)}: $date)"
            }
            result.error != null -> {
                val errorMsg = result.error.ifEmpty { stringResource(R.string.unexpected_error) }
                "${stringResource(R.string.connection_status)}: $errorMsg"
            }
            else -> "${stringResource(R.string.connection_status)}: ${stringResource(R.string.error_no_license)}"
        }
    }

    val current = wifiSsid
    // Splits the comma list into trimmed, non-empty names. For example, "Home, Office,," gives
    // Home and Office. Matching against the current SSID is exact and case-sensitive.
    val ssidList = wlanSSIDs.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    val isOnConfiguredWifi = current != null && ssidList.contains(current)
    val hasLocalUrl = !localUrl.isNullOrEmpty()

    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        CloudTypeDropdown(
            type = cloudType,
            onSelected = onCloudTypeChange
        )

        // The URL field appears only for CUSTOM, and each edit is trimmed before it is passed on.
        if (cloudType == CloudType.CUSTOM) {
            OutlinedTextField(
                value = cloudUrl,
                onValueChange = { onCloudUrlChange(it.trim()) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.cloud_url)) },
                leadingIcon = { Icon(Icons.Filled.Link, null) },
                singleLine = true
            )
        }

        // The username is trimmed on every edit, so leading or trailing spaces can never be stored.
        // The password is kept as typed: trimming each edit would drop a space before the next
        // character comes.
        OutlinedTextField(
            value = username,
            onValueChange = { onUserChange(it.trim()) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.username)) },
            leadingIcon = { Icon(Icons.Filled.Person, null) },
            singleLine = true
        )
        OutlinedTextField(
            value = password,
            onValueChange = { onPassChange(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.password)) },
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                val image = if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    Icon(image, "Toggle PW")
                }
            }
        )

        // The SSID text is passed on as typed. It is parsed only at the split above.
        OutlinedTextField(
            value = wlanSSIDs,
            onValueChange = { onWlanSSIDsChange(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.wlan_ssids)) },
            leadingIcon = { Icon(Icons.Filled.Wifi, null) },
            singleLine = true
        )

        // Shown only when an SSID is known and is not yet listed. With wlanSSIDs "Home" and
        // current "Cafe", the new value is "Home, Cafe", which the split parses back into two
        // names.
        if (current != null && !isOnConfiguredWifi) {
            Button(
                onClick = {
                    val newSsids = if (wlanSSIDs.isEmpty()) current else "$wlanSSIDs, $current"
                    onWlanSSIDsChange(newSsids)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.add_current_ssid, current))
            }
        }

        // The banner appears when a local URL exists or the cloud check succeeded. Local is chosen
        // when a local URL exists and the cloud is not confirmed valid or the device is on a
        // listed Wi-Fi. Example: a local URL set, a valid result and an unlisted Wi-Fi show cloud,
        // while the same on a listed Wi-Fi show local.
        if (hasLocalUrl || connectionResult?.valid == true) {
            // connectionResult is a delegated property, so there is no smart cast; the preceding
            // null test guards the `!!`.
            val usesLocal = hasLocalUrl && (connectionResult == null || !connectionResult!!.valid || isOnConfiguredWifi)
            val infoMsg = if (usesLocal) R.string.used_local_connection else R.string.used_cloud_connection
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = if (usesLocal) Color(0xFF003F5D) else Color(0xFF006461)
            ) {
                Text(
                    text = stringResource(infoMsg),
                    modifier = Modifier.padding(16.dp),
                    color = Color.White
                )
            }
        }

        // resultText is non-null only when connectionResult is non-null, so the `!!` below has a
        // value. Green means valid and red means anything else.
        if (resultText != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = if (connectionResult!!.valid) Color(0xFF4CAF50) else Color(0xFFF44336)
            ) {
                Text(
                    text = resultText,
                    modifier = Modifier.padding(16.dp),
                    color = Color.White
                )
            }
        }
    }
}

/**
 * Builds the selector from a disabled, read-only text field, so it gets no focus or keyboard,
 * while its clickable modifier toggles the menu. The disabled colors are set to look like an
 * enabled field. Picking the option already selected only closes the menu, without calling
 * onSelected.
 */
@Composable
private fun CloudTypeDropdown(
    type: CloudType,
    onSelected: (CloudType) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = cloudTypeLabel(type),
            onValueChange = { },
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            enabled = false,
            readOnly = true,
            label = { Text(stringResource(R.string.cloud_type)) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, null) },
            colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                disabledBorderColor = MaterialTheme.colorScheme.outline,
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Lists every enum constant, so a new CloudType appears in the menu automatically. The
            // exhaustive when in cloudTypeLabel then needs a matching branch, or compilation
            // fails.
            CloudType.values().forEach { option ->
                val isSelected = option == type
                DropdownMenuItem(
                    text = { Text(cloudTypeLabel(option)) },
                    onClick = {
                        if (!isSelected) {
                            onSelected(option)
                        }
                        expanded = false
                    },
                    modifier = if (isSelected) {
                        Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                    } else {
                        Modifier
                    },
                    colors = MenuDefaults.itemColors(
                        textColor = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                    )
                )
            }
        }
    }
}

/**
 * Maps each type to its localized label. It is composable because stringResource needs a
 * composition.
 */
@Composable
private fun cloudTypeLabel(type: CloudType): String = when (type) {
    CloudType.PRO -> stringResource(R.string.cloud_type_pro)
    CloudType.CUSTOM -> stringResource(R.string.cloud_type_custom)
}
