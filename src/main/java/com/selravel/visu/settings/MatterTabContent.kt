/*
 * Shows a two-screen Compose flow for adding Matter devices through the relay that SendData talks
 * to. MatterTabContent keeps the current screen in remembered state and swaps between a main
 * chooser and a setup-code screen. When first composed, each screen fetches the adapter's instance
 * list with a "getInstances" request. The main path saves the access token and the chosen instance
 * to shared preferences, then calls onCommission. The setup-code path sends the typed code to the
 * adapter and polls its status every five seconds until it gets a final answer or reaches the poll
 * limit.
 */
package com.selravel.visu.settings

import android.content.Context
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selravel.visu.Constants
import com.selravel.visu.Notifications.SendData
import com.selravel.visu.R
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MatterTabContent(context: Context, onCommission: (String) -> Unit) {
    // Held with remember, not rememberSaveable, so activity recreation starts over on MAIN. Each
    // branch of the when below owns its own remembered state, so switching screens throws that
    // state away, reloads instances and resets the selection to the default.
    var screen by remember { mutableStateOf(MatterScreen.MAIN) }

    when (screen) {
        MatterScreen.MAIN -> MatterMainContent(
            context = context,
            onCommission = onCommission,
            onSetupCode = { screen = MatterScreen.SETUP_CODE },
        )
        MatterScreen.SETUP_CODE -> MatterSetupCodeContent(
            context = context,
            onBack = { screen = MatterScreen.MAIN },
        )
    }
}

@Composable
private fun MatterMainContent(
    context: Context,
    onCommission: (String) -> Unit,
    onSetupCode: () -> Unit,
) {
    // This scope is cancelled when the composable leaves composition, which also cancels a
    // commission coroutine launched from the confirm button.
    val scope = rememberCoroutineScope()
    val sendData = remember { SendData(context) }
    // "matter.0" stays in use when the instance request fails or returns no instances.
    var instances by remember { mutableStateOf(listOf("matter.0")) }
    var showDialog by remember { mutableStateOf(false) }
    var selectedInstance by remember { mutableStateOf("matter.0") }
    var instanceExpanded by remember { mutableStateOf(false) }

    // The Unit key runs this once each time the screen enters composition, not on recompositions.
    LaunchedEffect(Unit) {
        try {
            val request = JSONObject().apply { put("command", "getInstances"); put("adapterName", "matter") }
            val response = sendData.sendData(request.toString())
            val obj = JSONObject(response)
            val arr = obj.optJSONArray("result")
            // A missing or empty "result" array keeps the defaults. For example,
            // {"result":["matter.0","matter.1"]} sets both instances and selects "matter.0".
            if (arr != null && arr.length() > 0) {
                // If reading an element throws, the catch below handles it and the defaults stay
                // in place.
                val list = (0 until arr.length()).map { arr.getString(it) }
                instances = list
                selectedInstance = list[0]
            }
        } catch (e: Exception) {
            Log.e("MatterTab", "Failed to load instances: ${e.message}")
        }
        // Runs after the try/catch whatever its outcome, so the preference holds the first loaded
        // instance, or "matter.0" after a failure. A later pick in the dialog is stored only by
        // commissionFromMatterApp. apply() writes asynchronously.
        context.getSharedPreferences(Constants.APP_GROUP_ID, Context.MODE_PRIVATE)
            .edit().putString(Constants.SHARED_PREFERENCE_INSTANCE_KEY, selectedInstance).apply()
    }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(stringResource(R.string.matter_select_instance)) },
            text = {
                Column {
                    Text(selectedInstance)
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(onClick = { instanceExpanded = true }) {
                        Text(selectedInstance)
                    }
                    DropdownMenu(
                        expanded = instanceExpanded,
                        onDismissRequest = { instanceExpanded = false },
                    ) {
                        // Picking an item updates the selection and closes only the menu. The
                        // dialog stays open until Commission or Cancel.
                        instances.forEach { inst ->
                            DropdownMenuItem(
                                text = { Text(inst) },
                                onClick = { selectedInstance = inst; instanceExpanded = false },
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    scope.launch {
                        // The dialog is already closed at this point. onCommission runs only when
                        // a token was found. Otherwise the returned text is not shown and nothing
                        // else happens.
                        val error = commissionFromMatterApp(context, selectedInstance)
                        if (error == null) onCommission(selectedInstance)
                    }
                }) { Text(stringResource(R.string.matter_commission_btn)) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text(stringResource(R.string.matter_cancel_btn)) }
            },
        )
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.matter_already_connected_question),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(4.dp))

        // Leads to the instance dialog and then the shared-preference path, not to sendCode.
        MatterOptionRow(
            title = stringResource(R.string.matter_device_new),
            description = stringResource(R.string.matter_device_new_desc),
            onClick = { showDialog = true },
        )
        // Switches MatterTabContent to the setup-code screen, where sendCode does the
        // commissioning.
        MatterOptionRow(
            title = stringResource(R.string.matter_device_existing),
            description = stringResource(R.string.matter_device_existing_desc),
            onClick = onSetupCode,
        )
    }
}

@Composable
private fun MatterOptionRow(title: String, description: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the text column all the width the icon does not use, so the chevron
            // stays at the right edge even when the text is long.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                Text(
                    description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The setup-code screen. It loads instances like the main screen but does not write the instance
 * preference. It validates the code length, then runs sendCode and reports the outcome in a result
 * dialog.
 */
@Composable
private fun MatterSetupCodeContent(context: Context, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val sendData = remember { SendData(context) }
    var instances by remember { mutableStateOf(listOf("matter.0")) }
    var setupCode by remember { mutableStateOf("") }
    var showDialog by remember { mutableStateOf(false) }
    var selectedInstance by remember { mutableStateOf("matter.0") }
    var instanceExpanded by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    // Non-null means the result dialog is showing. commissionSuccess, set just before it, decides
    // that dialog's title and what closing it does.
    var resultMessage by remember { mutableStateOf<String?>(null) }
    var commissionSuccess by remember { mutableStateOf(false) }

    // Only hyphens are stripped, so "1234-567-8901" gives 11 digits and passes, while a code with
    // spaces fails the length check.
    val digits = setupCode.replace("-", "")
    // Enables the Commission button only. sendCode receives setupCode exactly as typed, hyphens
    // included, not these digits.
    val validCode = digits.length == 11 || digits.length == 21

    LaunchedEffect(Unit) {
        try {
            val request = JSONObject().apply { put("command", "getInstances"); put("adapterName", "matter") }
            val response = sendData.sendData(request.toString())
            val obj = JSONObject(response)
            val arr = obj.optJSONArray("result")
            if (arr != null && arr.length() > 0) {
                val list = (0 until arr.length()).map { arr.getString(it) }
                instances = list
                selectedInstance = list[0]
            }
        } catch (e: Exception) {
            Log.e("MatterTab", "Failed to load instances: ${e.message}")
        }
    }

    // Result dialog
    if (resultMessage != null) {
        // Both dismissing and pressing OK clear `resultMessage`, and they call onBack only after a
        // successful commission.
        AlertDialog(
            onDismissRequest = { resultMessage = null; if (commissionSuccess) onBack() },
            title = {
                Text(stringResource(
                    if (commissionSuccess) R.string.matter_commission_success
                    else R.string.matter_commission_failed
                ))
            },
            text = { Text(resultMessage!!) },
            confirmButton = {
                TextButton(onClick = { resultMessage = null; if (commissionSuccess) onBack() }) { Text("OK") }
            },
        )
    }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(stringResource(R.string.matter_select_instance)) },
            text = {
                Column {
                    Button(onClick = { instanceExpanded = true }) {
                        Text(selectedInstance)
                    }
                    DropdownMenu(
                        expanded = instanceExpanded,
                        onDismissRequest = { instanceExpanded = false },
                    ) {
                        instances.forEach { inst ->
                            DropdownMenuItem(
                                text = { Text(inst) },
                                onClick = { selectedInstance = inst; instanceExpanded = false },
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDialog = false
                        isLoading = true
                        scope.launch {
                            // sendCode catches its own exceptions and returns false, so once the
                            // call returns, isLoading is reset and a result message is always set.
                            val success = sendCode(sendData, setupCode, selectedInstance)
                            isLoading = false
                            commissionSuccess = success
                            // The success text also goes into `resultMessage`, because the result dialog
                            // appears whenever that value is non-null. commissionSuccess picks the
                            // title and decides whether closing the dialog returns to the main
                            // screen.
                            resultMessage = if (success) "Device has been commissioned!"
                                    else "Commission failed. Check the setup code and try again."
                        }
                    },
                    enabled = !isLoading,
                ) { Text(stringResource(R.string.matter_commission_btn)) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text(stringResource(R.string.matter_cancel_btn)) }
            },
        )
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Leaving the screen cancels rememberCoroutineScope. Any polling in progress then stops at
        // its next delay.
        TextButton(onClick = onBack) { Text("< Back") }

        Text(
            text = stringResource(R.string.matter_setup_code_header),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(R.string.matter_setup_code_desc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The number keyboard is only a hint. Pasted text can still contain other characters, and
        // only the length check in validCode stands in the way.
        OutlinedTextField(
            value = setupCode,
            onValueChange = { setupCode = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.matter_setup_code_placeholder)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )

        // Disabled while a commission is running, so a second run cannot start during polling.
        Button(
            onClick = { showDialog = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = validCode && !isLoading,
            shape = MaterialTheme.shapes.medium,
        ) { Text(stringResource(R.string.matter_commission_btn)) }
    }
}

/**
 * Hands MatterCommissioningService what it reads from the shared preferences: the relay's access
 * token and the chosen instance. Returns null when stored, else the error text.
 */
private suspend fun commissionFromMatterApp(context: Context, instance: String): String? {
    // When loadTokens returns null, nothing is written and the caller gets the error text.
    val tokens = SendData(context).loadTokens() ?: return "No access token"
    // Token and instance go into one editor, so both are applied together.
    context.getSharedPreferences(Constants.APP_GROUP_ID, Context.MODE_PRIVATE).edit()
        .putString(Constants.SHARED_PREFERENCE_TOKEN_KEY, tokens.access_token)
        .putString(Constants.SHARED_PREFERENCE_INSTANCE_KEY, instance)
        .apply()
    return null
}

/**
 * Two adapter messages make up the process: controllerCommissionDevice starts commissioning and
 * must return a pollingId, then controllerCommissionDeviceStatus is polled with that id.
 */
private suspend fun sendCode(sendData: SendData, code: String, instance: String): Boolean {
    return try {
        // Step 1: Start commissioning
        val json = JSONObject().apply {
            put("command", "sendToAdapter")
            put("message", "controllerCommissionDevice")
            put("instance", instance)
            put("data", JSONObject().apply {
                put("manualCode", code)
                // Asks the adapter for a pollingId to query later, which the code below requires.
                put("pollResponse", true)
            })
        }
        val response = sendData.sendData(json.toString())
        // A reply that is not valid JSON throws here and is handled by the catch, which returns
        // false.
        val obj = JSONObject(response)
        // A missing field yields the "" default, and the check below then fails at once without
        // polling.
        val pollingId = obj.optString("pollingId", "")
        if (pollingId.isEmpty()) {
            Log.e("MatterTab", "No pollingId in commission response")
            return false
        }

        // Step 2: Wait for commissioning, then poll
        kotlinx.coroutines.delay(5_000)
        var status = "inprogress"
        var polls = 0
        // The loop ends when the status is something other than "inprogress", or after 60 polls,
        // about five minutes. Every poll after the first is preceded by another 5 s wait.
        while (status == "inprogress" && polls++ < 60) {
            val pollJson = JSONObject().apply {
                put("command", "sendToAdapter")
                put("message", "controllerCommissionDeviceStatus")
                put("instance", instance)
                put("data", JSONObject().apply { put("pollingId", pollingId) })
            }
            // A failed request or malformed reply at any poll leaves the loop through the catch
            // with false.
            val pollResponse = sendData.sendData(pollJson.toString())
            val pollObj = JSONObject(pollResponse)
            // A reply without a "status" field, such as an error object, ends the polling as a
            // failure.
            status = pollObj.optString("status", "")
            if (status == "inprogress") kotlinx.coroutines.delay(5_000)
        }
        // Only "done" or "success" count as success. Any other final status, or one still in
        // progress after the last poll, returns false.
        status == "done" || status == "success"
    } catch (e: Exception) {
        // The exception is passed as the third argument, so the log includes the stack trace and
        // not only the message.
        Log.e("MatterTab", "Error during setup code commissioning: ${e.message}", e)
        false
    }
}
