package com.selravel.visu.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.work.WorkManager

private const val GLANCE_SESSION_WORKER_TAG = "androidx.glance.session.SessionWorker"

/**
 * Erzwingt eine Neuzusammensetzung des Widgets.
 * - cancelAllWorkByTag bricht laufende Glance-SessionWorker ab.
 * - updateAppWidgetState setzt den Touch-Key im Widget-State.
 * - ACTION_APPWIDGET_UPDATE wird an den passenden Receiver gesendet.
 */
suspend fun forceWidgetRecomposition(context: Context, appWidgetId: Int) {
    // Cancels every Glance session worker, not only this widget's; a failure is logged and the
    // update continues.
    try {
        WorkManager.getInstance(context).cancelAllWorkByTag(GLANCE_SESSION_WORKER_TAG)
    } catch (e: Throwable) {
        Log.w("WidgetPush", "cancel SessionWorker failed: ${e.message}")
    }
    try {
        val manager = GlanceAppWidgetManager(context)
        val glanceId = manager.getGlanceIdBy(appWidgetId)
        // A fresh timestamp always changes the state, so Glance sees new data and recomposes;
        // analog widgets use the same key.
        updateAppWidgetState(context, glanceId) { prefs ->
            // Für Toggle- und Analog-Widgets setzen
            prefs[ToggleWidget.STATE_TOUCH_KEY] = System.currentTimeMillis().toString()
        }
    } catch (e: Throwable) {
        // Any failure in the state update is only logged; the broadcast below is still sent.
        Log.d("WidgetPush", "updateAppWidgetState skipped: ${e.message}")
    }
    val config = loadWidgetConfig(context, appWidgetId)
    // Without a saved config, the toggle receiver is used.
    val receiverClass = if (config?.widgetType == WidgetType.ANALOG) {
        AnalogWidgetReceiver::class.java
    } else {
        ToggleWidgetReceiver::class.java
    }
    val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
        component = ComponentName(context, receiverClass)
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
    }
    context.sendBroadcast(intent)
}

/**
 * Aktualisiert alle Widgets ([ToggleWidget] und [AnalogWidget]), deren Konfiguration auf diese State-ID zeigt.
 * Nach der Aktualisierung wird für jedes betroffene Widget der SessionWorker abgebrochen, der Touch-Key gesetzt
 * und anschließend ein APPWIDGET_UPDATE gesendet.
 */
suspend fun pushStateToWidgets(context: Context, stateId: String, value: String, ack: Boolean) {
    // A blank state ID never updates any widget.
    if (stateId.isBlank()) return
    val glanceManager = GlanceAppWidgetManager(context)
    val toggleIds = glanceManager.getGlanceIds(ToggleWidget::class.java)
    val analogIds = glanceManager.getGlanceIds(AnalogWidget::class.java)
    val glanceIds = toggleIds + analogIds
    if (glanceIds.isEmpty()) {
        Log.d("WidgetPush", "pushStateToWidgets stateId=$stateId: no widgets installed")
        return
    }
    val updatedAppWidgetIds = mutableListOf<Int>()
    for (glanceId in glanceIds) {
        val appWidgetId = glanceManager.getAppWidgetId(glanceId)
        // Widgets without a saved config are skipped.
        val config = loadWidgetConfig(context, appWidgetId) ?: continue
        if (config.stateId == stateId) {
            // All other config fields are kept; only value, ack and timestamp change.
            val newConfig = config.copy(
                currentValue = value,
                currentAck = ack,
                currentValueTs = System.currentTimeMillis(),
            )
            saveWidgetConfig(context, appWidgetId, newConfig)
            // SessionWorker abbrechen und Touch-Key setzen, damit Glance neu zusammensetzt
            try {
                WorkManager.getInstance(context).cancelAllWorkByTag(GLANCE_SESSION_WORKER_TAG)
            } catch (e: Throwable) {
                Log.w("WidgetPush", "cancel SessionWorker failed: ${e.message}")
            }
            // Not guarded: an exception here ends the loop, and no broadcast is sent.
            updateAppWidgetState(context, glanceId) { prefs ->
                // Für Toggle- und Analog-Widgets setzen
                prefs[ToggleWidget.STATE_TOUCH_KEY] = System.currentTimeMillis().toString()
            }
            updatedAppWidgetIds.add(appWidgetId)
        }
    }
    Log.d("WidgetPush", "pushStateToWidgets stateId=$stateId value=$value updated=${updatedAppWidgetIds.size}")
    // Trigger immediate widget recomposition via AppWidgetManager
    if (updatedAppWidgetIds.isNotEmpty()) {
        val analogAppWidgetIds = analogIds.map { glanceManager.getAppWidgetId(it) }
        val (analogUpdated, toggleUpdated) = updatedAppWidgetIds.partition { it in analogAppWidgetIds }
        // One broadcast per receiver carries its own updated IDs.
        for ((receiverClass, ids) in listOf(
            ToggleWidgetReceiver::class.java to toggleUpdated,
            AnalogWidgetReceiver::class.java to analogUpdated,
        )) {
            if (ids.isEmpty()) continue
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                component = ComponentName(context, receiverClass)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids.toIntArray())
            }
            context.sendBroadcast(intent)
        }
    }
}
