/*
 * Serves the analog Glance widget through AnalogWidget and calls deleteWidgetConfig for each
 * widget id the system removes.
 */
package com.selravel.visu.widgets

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import kotlinx.coroutines.runBlocking

class AnalogWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = AnalogWidget()

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // runBlocking holds the callback until every per-id deletion call has finished.
        runBlocking {
            for (id in appWidgetIds) deleteWidgetConfig(context, id)
        }
    }
}
