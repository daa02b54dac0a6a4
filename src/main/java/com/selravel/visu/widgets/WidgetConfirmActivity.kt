/*
 * Shows a confirmation dialog for a widget action and, on confirm, writes a value to the state of
 * the widget's project. onCreate reads the widget id, value and optional prompt text from the
 * intent, loads user settings once to pick the theme, then composes ConfirmDialog. Confirming
 * starts performWrite and finishes the activity at once. The write runs on an IO coroutine,
 * refreshes widgets on success and reports the outcome in a toast.
 */
package com.selravel.visu.widgets

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import com.selravel.visu.R
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.ui.theme.SelraVelVisuTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Activity that shows a Material 3 AlertDialog so the user can
 * confirm an action before the widget's state is actually written.
 */
class WidgetConfirmActivity : FragmentActivity() {

    /**
     * Intent extra keys; only the widget id is required, while a missing value or text becomes an
     * empty string.
     */
    companion object {
        const val EXTRA_APP_WIDGET_ID = "com.selravel.visu.widget.APP_WIDGET_ID"
        const val EXTRA_VALUE = "com.selravel.visu.widget.VALUE"
        const val EXTRA_TEXT = "com.selravel.visu.widget.TEXT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val widgetId = intent.getIntExtra(EXTRA_APP_WIDGET_ID, -1)
        val value = intent.getStringExtra(EXTRA_VALUE) ?: ""
        val text = intent.getStringExtra(EXTRA_TEXT) ?: ""
        // -1 is the default used above, so an intent without a widget id closes the activity
        // without showing a dialog.
        if (widgetId == -1) { finish(); return }

        // Read settings synchronously so the dialog uses the user's theme
        // from the first composition on.
        val settings = runBlocking {
            // runBlocking blocks the main thread until the settings flow emits its first value.
            SettingsManager(this@WidgetConfirmActivity).userSettingsFlow.first()
        }
        setContent {
            SelraVelVisuTheme(darkTheme = settings.darkMode) {
                ConfirmDialog(
                    customText = text,
                    onConfirm = { performWrite(widgetId, value); finish() },
                    onCancel = { finish() },
                )
            }
        }
    }

    // The write runs outside lifecycleScope: finish() right after the tap would cancel it there.
    private fun performWrite(appWidgetId: Int, value: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // A null config ends the coroutine with no write and no toast.
            val c = loadWidgetConfig(this@WidgetConfirmActivity, appWidgetId) ?: return@launch
            val settings = SettingsManager(this@WidgetConfirmActivity).userSettingsFlow.first()
            // Falls back to the "default" project when the configured project id is absent; if
            // neither exists, nothing is written and no toast appears.
            val project = settings.projects[c.projectId] ?: settings.projects["default"] ?: return@launch
            val ok = writeSelravelStateForProject(project, c.stateId, value)
            // Widgets are refreshed only after a successful write; the toast below reports either
            // outcome.
            if (ok) pushStateToWidgets(this@WidgetConfirmActivity, c.stateId, value, false)
            // The toast is posted to the main looper because this code runs on an IO thread.
            android.os.Handler(mainLooper).post {
                android.widget.Toast.makeText(
                    this@WidgetConfirmActivity,
                    getString(if (ok) R.string.widget_send_ok else R.string.widget_send_failed),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}

@Composable
private fun ConfirmDialog(customText: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Blank or whitespace-only custom text falls back to the default confirmation string.
    val text = customText.ifBlank { stringResource(R.string.widget_confirm_default) }
    // Back or an outside tap calls onCancel, so dismissing closes the activity just like Cancel.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(R.string.app_name)) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(android.R.string.cancel)) } },
        text = { Text(text) }
    )
}
