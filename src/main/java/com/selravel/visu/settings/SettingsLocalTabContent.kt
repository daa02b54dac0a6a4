/*
 * Builds the local-connection settings tab: text fields for address, username and password, a
 * debounced connection check shown as a colored status, and a QR scanner that fills in the
 * settings. The helper functions turn a scanned "iotConfig|" payload into LocalConnectionSettings.
 * Among the server's advertised IPv4 addresses, they pick the one whose subnet holds one of this
 * device's own addresses. The caller owns the field values, which come back only through the
 * change callbacks; the composable keeps just UI state and the pending check job. A change to any
 * field cancels the pending check and starts a new one 400 ms later, so only the last edit in a
 * burst reaches checkLocalConnection.
 */
package com.selravel.visu.settings

import android.util.Base64
import android.util.Log

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.selravel.visu.ConnectionResult
import com.selravel.visu.R
import com.selravel.visu.checkLocalConnection

import java.net.Inet4Address
import java.net.NetworkInterface

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Collects this device's non-loopback IPv4 addresses, each paired with its dotted subnet mask,
 * across all network interfaces. If enumeration throws, the error is logged and whatever was
 * gathered before the failure is returned, so the list may be partial or empty but never null.
 */
fun getDeviceIPAddresses(): List<IpAddress> {
    val ips = mutableListOf<IpAddress>()
    try {
        val interfaces = NetworkInterface.getNetworkInterfaces()
        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement();
            for (address in networkInterface.interfaceAddresses) {
                val inetAddress = address.address;
                if (inetAddress is Inet4Address && !inetAddress.isLoopbackAddress) {
                    // An address with no host string is skipped rather than added with an empty
                    // IP.
                    val hostAddress = inetAddress.hostAddress ?: continue
                    val subnetMask = prefixLengthToSubnetMask(address.networkPrefixLength)
                    ips.add(IpAddress(hostAddress, subnetMask))
                }
            }
        }
    } catch (e: Exception) {
        Log.e("NetworkInfo", "Failed to get IP addresses", e)
    }
    return ips
}

fun prefixLengthToSubnetMask(prefixLength: Short): String {
    // Shifting -1 left clears the host bits, and the Long mask with 0xFFFFFFFF drops the sign
    // extension; for prefix 24, -1 shl 8 gives 0xFFFFFF00, which prints as 255.255.255.0.
    val mask = (-1 shl (32 - prefixLength)).toLong() and 0xFFFFFFFF
    return listOf(
        (mask shr 24) and 0xFF,
        (mask shr 16) and 0xFF,
        (mask shr 8) and 0xFF,
        mask and 0xFF
    ).joinToString(".")
}

fun findReachableIP(serverIPs: List<IpAddress>, deviceIPs: List<IpAddress>): IpAddress? {
    for (serverIP in serverIPs) {
        for (deviceIP in deviceIPs) {
            if (isSameSubnet(serverIP.ip, deviceIP.ip, serverIP.subnet)) {
                return serverIP
            }
        }
    }
    return serverIPs.firstOrNull() // Fallback to first IP if no match found
}

/**
 * Compares two dotted IPv4 strings octet by octet after masking each with the same subnet octet. A
 * non-numeric part throws inside the try and yields false, as does any input without exactly four
 * parts.
 */
fun isSameSubnet(ip1: String, ip2: String, subnetMask: String = "255.255.255.0"): Boolean {
    return try {
        val ip1Parts = ip1.split(".").map { it.toInt() }
        val ip2Parts = ip2.split(".").map { it.toInt() }
        val subnetParts = subnetMask.split(".").map { it.toInt() }
        if (ip1Parts.size != 4 || ip2Parts.size != 4 || subnetParts.size != 4) return false
        for (i in 0..3) {
            val network1 = ip1Parts[i] and subnetParts[i]
            val network2 = ip2Parts[i] and subnetParts[i]
            if (network1 != network2) return false
        }
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * Accepts only payloads starting with "iotConfig|"; anything else yields a default
 * LocalConnectionSettings. Segments are matched by key prefix, so unknown keys are ignored and a
 * repeated key keeps its last value.
 */
fun parseQRCode(qrCode: String): LocalConnectionSettings {
    if (qrCode.startsWith("iotConfig|")) {
        val params = qrCode.split("|")
        var port = ""
        var ips = listOf<IpAddress>()
        var cloudUsername = ""
        var cloudPassword = ""
        var auth = false
        var https = false
        params.forEach { param ->
            if (param.startsWith("port:")) {
                port = param.substringAfter("port:")
            }
            if (param.startsWith("ips:")) {
                // The ips value is a comma-separated list of "ip" or "ip/mask" entries; a missing
                // mask defaults to 255.255.255.0.
                ips = param.substringAfter("ips:").split(",").map {
                    val ipList = it.split("/")
                    IpAddress(ip = ipList.get(0), subnet = ipList.getOrNull(1) ?: "255.255.255.0")
                }
            }
            if (param.startsWith("cu:")) {
                cloudUsername = param.substringAfter("cu:")
            }
            if (param.startsWith("cp:")) {
                cloudPassword = param.substringAfter("cp:")
            }
            if (param.startsWith("auth:")) {
                // Only the exact text "true" enables auth; any other value, including "TRUE",
                // leaves it false.
                auth = param.substringAfter("auth:") == "true"
            }
            if (param.startsWith("https:")) {
                https = param.substringAfter("https:") == "true"
            }
        }
        // Without an ips segment there is nothing to connect to, so defaults are returned even if
        // port or credentials were given.
        if (ips.isEmpty()) return LocalConnectionSettings()
        val reachableIP = findReachableIP(ips, getDeviceIPAddresses()) ?: ips[0]
        var ipport = ""
        if (reachableIP.ip.isNotEmpty() && port.isNotEmpty()) {
            ipport = (if (https) "https://" else "") + "${reachableIP.ip}:${port}"
        }
        // Arguments are positional: auth flag, address, cloud username, cloud password.
        return LocalConnectionSettings(auth, ipport, cloudUsername, cloudPassword)
    }
    return LocalConnectionSettings()
}

@Composable
fun SettingsLocalTabContent(
    username: String, password: String, ipPort: String,
    onUserChange: (String) -> Unit, onPassChange: (String) -> Unit, onIpPortChange: (String) -> Unit,
    onConnectionSettingsChanged: (LocalConnectionSettings) -> Unit
) {
    // Toggles between masked and plain password display; it is also used to pick the toggle icon.
    var passwordVisible = remember { mutableStateOf(false) };

    // Null means no check has finished yet, and the status surface is then hidden.
    val connectionResult = remember { mutableStateOf<ConnectionResult?>(null) };
    val scope = rememberCoroutineScope();
    // Holds the pending debounced check so a newer edit or leaving the screen can cancel it.
    var checkJob = remember { mutableStateOf<Job?>(null) };
    val showQrScanner = remember { mutableStateOf(false) };

    // Cancels any check still waiting or running before starting a new one, so stale results from
    // older input cannot overwrite newer ones. An empty address starts no check and leaves the
    // last status on screen.
    fun scheduleCheck(ip: String, user: String, pass: String) {
        checkJob.value?.cancel()
        checkJob.value = null
        if (ip.isEmpty()) return; // do NOT set connectionResult.value = null here
        checkJob.value = scope.launch {
            // Typing within 400 ms of the previous edit cancels this job during the delay, so
            // checkLocalConnection runs once per pause.
            delay(400) //Debounce
            connectionResult.value = checkLocalConnection(ip, user, pass)
            checkJob.value = null
        }
    }

    // Cancels an in-flight check when the tab leaves composition so it cannot write into state
    // that is no longer shown.
    DisposableEffect(Unit) {
        onDispose { checkJob.value?.cancel() }
    }

    // Re-run the check whenever any of the credential fields change
    LaunchedEffect(ipPort, username, password) {
        // Keyed on all three values, so a change from the callbacks or from a scanned QR code also
        // triggers a check.
        scheduleCheck(ipPort, username, password)
    }

    val connectionResultText = when (connectionResult.value) {
        null -> null;
        ConnectionResult.OK -> stringResource(R.string.ok)
        ConnectionResult.INVALID_CREDENTIALS -> stringResource(R.string.invalid_credentials)
        ConnectionResult.NO_CONNECTION -> stringResource(R.string.no_connection)
        ConnectionResult.UNEXPECTED_ERROR -> stringResource(R.string.unexpected_error)
    }

    val connectionResultString = connectionResultText?.let {
        stringResource(R.string.connection_status) + ": " + connectionResultText
    }

    // Gray is used only before any result exists; NO_CONNECTION and UNEXPECTED_ERROR share one
    // color.
    val connectionResultColor = when (connectionResult.value) {
        null -> Color.Gray
        ConnectionResult.OK -> Color(0xFF4CAF50)
        ConnectionResult.INVALID_CREDENTIALS -> Color(0xFFFF9800)
        ConnectionResult.NO_CONNECTION, ConnectionResult.UNEXPECTED_ERROR -> Color(0xFFF44336)
    }

    val icon = if (passwordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility

    // While scanning, the dialog replaces the form rather than overlaying it.
    if (showQrScanner.value) {
        // usePlatformDefaultWidth false lets the scanner fill the screen width instead of the
        // platform's dialog width.
        Dialog(
            onDismissRequest = { showQrScanner.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            QRCodeScannerScreen(
                onResult = { result ->
                    var qrContent = "";
                    if (result.isNotEmpty()) {
                        // Some QR codes are base64 encoded
                        qrContent = result;
                        // A payload without the prefix is tried as Base64; String(bytes) decodes
                        // with the platform default charset. A decode failure is logged and
                        // becomes empty text, so it fails the prefix test below.
                        if (!qrContent.startsWith("iotConfig|")) {
                            qrContent = try {
                                String(Base64.decode(qrContent, Base64.DEFAULT))
                            } catch (e: Exception) {
                                Log.e("SettingsLocal", "Failed to decode QR code", e);
                                "";
                            }
                        }
                        // Only a valid payload closes the scanner and pushes settings; otherwise
                        // the dialog stays open.
                        if (qrContent.startsWith("iotConfig|")) {
                            Log.d("SettingsLocal", "QR code scanned");
                            showQrScanner.value = false;
                            val localConnectionSettings: LocalConnectionSettings =
                                parseQRCode(qrContent);
                            onConnectionSettingsChanged(localConnectionSettings);
                        }
                    }
                },
                onClose = { showQrScanner.value = false }
            )
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Places the scan button at the start and the logo at the end of a full-width row.
            Row(
                modifier = Modifier.fillMaxWidth(), // Row takes full width
                horizontalArrangement = Arrangement.SpaceBetween, // Pushes children to edges
                verticalAlignment = Alignment.CenterVertically    // Centers items vertically
            ) {
                Button(onClick = { showQrScanner.value = true }) {
                    Icon(Icons.Filled.QrCodeScanner, contentDescription = "Scan QR Code");
                }

                Image(
                    painter = painterResource(id = R.drawable.logo),
                    contentDescription = stringResource(id = R.string.app_name),
                    modifier = Modifier
                        .height(42.dp)
                        .padding(end = 8.dp),
                    contentScale = ContentScale.Fit
                )
            }
            OutlinedTextField(
                value = ipPort,
                onValueChange = { value ->
                    onIpPortChange(value)
                    scheduleCheck(ipPort, username, password)
                },
                modifier = Modifier
                    .fillMaxWidth(),
                label = { Text("IP:Port") },
                leadingIcon = { Icon(Icons.Filled.Home, contentDescription = null) },
                singleLine = true
            )
            // Leading and trailing spaces are removed before the username reaches the caller.
            OutlinedTextField(
                value = username,
                onValueChange = {
                    onUserChange(it.trim())
                    scheduleCheck(ipPort, username, password)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Username") },
                leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
                singleLine = true
            )
            OutlinedTextField(
                value = password,
                onValueChange = {
                    // Kept as typed: trimming each edit would drop a space inside the password.
                    onPassChange(it)
                    scheduleCheck(ipPort, username, password)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                trailingIcon = {
                    if (!password.equals("")) {
                        // The toggle is offered only while the password is non-empty.
                        IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                            Icon(imageVector = icon, contentDescription = "Toggle PW");
                        }
                    }
                },
                visualTransformation = if (passwordVisible.value)
                    VisualTransformation.None else
                    PasswordVisualTransformation(),
                singleLine = true
            )
            // Rendered only once a check has produced a result, tinted by connectionResultColor.
            connectionResultString?.let {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    color = connectionResultColor
                ) {
                    Text(
                        text = connectionResultString,
                        modifier = Modifier.padding(16.dp),
                        color = Color.White
                    )
                }
            }
        }
    }
}
