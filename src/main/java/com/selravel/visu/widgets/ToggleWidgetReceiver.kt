/*
 * Provides the ToggleWidget to the widget host and, when widgets are removed, deletes each removed
 * widget's stored config after the default cleanup.
 */
package com.selravel.visu.widgets

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import kotlinx.coroutines.runBlocking

class ToggleWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ToggleWidget()

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // onDeleted cannot suspend, so this blocks until every delete has finished.
        runBlocking {
            for (id in appWidgetIds) {
                deleteWidgetConfig(context, id)
            }
        }
    }
}
