/*
 * Handles a tap on a Glance widget. It loads the widget's stored config and resolves its project
 * from the user settings, then works out the value to send: either a fixed value or the inverse of
 * the state as just read. If shouldConfirm says so, the value goes to WidgetConfirmActivity
 * instead of being written. Otherwise it is written, mirrored to the widgets on success, and a
 * toast reports the outcome.
 */
package com.selravel.visu.widgets

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.selravel.visu.R
import com.selravel.visu.settings.SettingsManager
import kotlinx.coroutines.flow.first

/**
 * Fuehrt den Tap auf ein Widget aus (Bool-Toggle oder fester Wert).
 */
class ToggleAction : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // A tap without the widget id parameter is ignored silently, with no toast.
        val widgetId = parameters[APP_WIDGET_ID] ?: return

        val config = loadWidgetConfig(context, widgetId)
        if (config == null || config.stateId.isBlank()) {
            Log.w("ToggleAction", "Widget $widgetId not configured")
            toast(context, context.getString(R.string.widget_unconfigured))
            return
        }

        val settings = SettingsManager(context).userSettingsFlow.first()
        // An unknown projectId falls back to the project stored under "default"; the tap fails
        // only if that is missing too.
        val project = settings.projects[config.projectId] ?: settings.projects["default"]
        if (project == null) {
            Log.w("ToggleAction", "Project ${config.projectId} not found")
            toast(context, context.getString(R.string.widget_send_failed))
            return
        }

        val newValue = when (config.actionType) {
            // Fester Wert jedes Mal - kein Lesen, kein Invertieren.
            WidgetActionType.SET_VALUE -> config.setValue.takeIf { it.isNotBlank() }
            WidgetActionType.TOGGLE -> {
                val current = readSelravelStateForProject(project, config.stateId)
                // A failed read yields null, so nothing is inverted or written.
                if (current == null) {
                    Log.w("ToggleAction", "Failed to read current value of ${config.stateId}")
                    null
                } else {
                    invertValue(current, config)
                }
            }
        }

        if (newValue == null) {
            toast(context, context.getString(R.string.widget_send_failed))
            return
        }

        if (shouldConfirm(newValue, config)) {
            // Erst bestaetigen lassen, bevor irgendetwas an selraVel rausgeht.
            context.startActivity(
                Intent(context, WidgetConfirmActivity::class.java).apply {
                    // Required because the activity is started from a non-activity context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra(WidgetConfirmActivity.EXTRA_APP_WIDGET_ID, widgetId)
                    putExtra(WidgetConfirmActivity.EXTRA_VALUE, newValue)
                    putExtra(WidgetConfirmActivity.EXTRA_TEXT, config.confirmationText)
                }
            )
            return
        }

        val success = writeSelravelStateForProject(project, config.stateId, newValue)
        if (success) {
            // Widgets are updated only after a successful write, so a failure leaves them showing
            // the previous state.
            pushStateToWidgets(context, config.stateId, newValue, false)
        }
        toast(context, context.getString(if (success) R.string.widget_send_ok else R.string.widget_send_failed))
    }

    private fun toast(context: Context, message: String) {
        // onAction is a suspend function that may run off the main thread, so the toast is posted
        // to the main looper.
        Handler(context.mainLooper).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
