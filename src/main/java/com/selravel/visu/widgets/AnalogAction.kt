/*
 * Handles a tap on an analog widget. It finds the widget's saved config by app widget id and then
 * takes one of two paths. Writable states open the slider activity. Read-only states are read once
 * from the backend and saved back with an acknowledged flag and a timestamp, and then the widget
 * is recomposed. A missing id, a missing config, a blank state, or unreadable settings end the tap
 * silently, and only a failed read shows a toast.
 */
package com.selravel.visu.widgets

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.widget.Toast
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.selravel.visu.R
import com.selravel.visu.settings.SettingsManager
import kotlinx.coroutines.flow.first

/**
 * Widget tap handler for the analog value widgets.
 *
 * For read-only states it reads the current value from the selraVel backend
 * and stores it in the widget config. For writable states a slider activity is opened.
 */
class AnalogAction : ActionCallback {

    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val appWidgetId = parameters[APP_WIDGET_ID] ?: return

        val config = loadWidgetConfig(context, appWidgetId) ?: return
        if (config.stateId.isBlank()) return

        if (config.stateWritable) {
            val activityIntent = Intent(context, AnalogSliderActivity::class.java).apply {
                // This flag is needed because the activity is started from a non-activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(AnalogSliderActivity.EXTRA_APP_WIDGET_ID, appWidgetId)
            }
            context.startActivity(activityIntent)
            return
        }

        // Any failure while loading the settings is turned into null, which ends the tap without
        // feedback.
        val settings = runCatching {
            SettingsManager(context).userSettingsFlow.first()
        }.getOrNull() ?: return
        // If the widget's project key is absent, the "default" project is used instead.
        val project = settings.projects[config.projectId]
            ?: settings.projects["default"]
            ?: return

        val value = readSelravelStateForProject(project, config.stateId)
        if (value == null) {
            toast(context, context.getString(R.string.widget_send_failed))
            return
        }

        saveWidgetConfig(
            context,
            appWidgetId,
            config.copy(
                currentValue = value,
                currentAck = true,
                currentValueTs = System.currentTimeMillis(),
            ),
        )
        // The redraw comes after the save, so the widget renders the stored value.
        forceWidgetRecomposition(context, appWidgetId)

        // trim drops the trailing space when the unit is empty, so "21.5 " becomes "21.5".
        val msg = "$value ${config.stateUnit}".trim()
        toast(context, context.getString(R.string.widget_value_updated, msg))
    }

    private fun toast(context: Context, message: String) {
        // The toast is posted to the main looper because onAction is a suspend callback and may
        // run on another thread.
        Handler(context.mainLooper).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
