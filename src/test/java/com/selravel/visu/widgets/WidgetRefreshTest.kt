/*
 * Tests widget upkeep: WidgetRefreshWorker.syncSchedule enqueues unique periodic work for widgets
 * that chose a refresh interval, and running the worker updates only those widgets; a deletion
 * broadcast removes a widget's stored config; and pushStateToWidgets writes a new value into every
 * widget bound to that state id and updates each one through its own receiver. Stored configs are
 * read back through WidgetTestBase, and broadcasts are read from Robolectric's shadow application.
 */
package com.selravel.visu.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** W5: periodic refresh and removal; N2's pushStateToWidgets, each widget updated through its own receiver. */
@RunWith(RobolectricTestRunner::class)
class WidgetRefreshTest : WidgetTestBase() {

    /**
     * An analog config that already shows "19" with a current timestamp, so a changed value can
     * only come from a refresh.
     */
    private fun analog(stateId: String, interval: RefreshInterval) = WidgetConfig(widgetType = WidgetType.ANALOG, stateId = stateId,
        refreshInterval = interval, currentValue = "19", currentValueTs = System.currentTimeMillis())

    @Test fun workerRefreshesChangedValuesOfOptedInWidgets() {
        server.setState("temp", "21")
        val optedIn = addWidget(AnalogWidgetReceiver::class.java, analog("temp", RefreshInterval.EVERY_30_MIN))
        val off = addWidget(AnalogWidgetReceiver::class.java, analog("temp", RefreshInterval.OFF))
        // Only the EVERY_30_MIN widget opts in; the scheduled work must repeat every 30 × 60,000
        // ms = 1,800,000 ms.
        runBlocking { WidgetRefreshWorker.syncSchedule(app) }
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("selravel_widget_refresh").get().single()
        assertFalse(work.state.isFinished)
        assertEquals(30 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)

        // The worker is built and run directly rather than waiting for WorkManager to trigger it.
        val result = runBlocking { TestListenableWorkerBuilder<WidgetRefreshWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals("21", config(optedIn).currentValue)
        // The widget set to OFF keeps its old value although it watches the same state.
        assertEquals("19", config(off).currentValue)
    }

    @Test fun removalDeletesTheConfig() {
        val id = addWidget(ToggleWidgetReceiver::class.java, WidgetConfig(stateId = "lamp"))
        // The deletion broadcast is sent explicitly to the toggle receiver with the widget id, as
        // the launcher would send it.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setComponent(ComponentName(app, ToggleWidgetReceiver::class.java)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        idle()
        // After the broadcast is handled, no config is left for that id.
        assertNull(runBlocking { loadWidgetConfig(app, id) })
    }

    @Test fun pushUpdatesMatchingWidgetsThroughTheirOwnReceivers() {
        val toggle = addWidget(ToggleWidgetReceiver::class.java, WidgetConfig(stateId = "lamp"))
        val other = addWidget(ToggleWidgetReceiver::class.java, WidgetConfig(stateId = "fan", currentValue = "x"))
        val analog = addWidget(AnalogWidgetReceiver::class.java, WidgetConfig(widgetType = WidgetType.ANALOG, stateId = "lamp"))
        // Drops the update broadcasts sent when the widgets were bound, so only the push is
        // counted.
        shadowOf(app).clearBroadcastIntents()
        runBlocking { pushStateToWidgets(app, "lamp", "1", true) }
        // Both "lamp" widgets take "1" whatever their type, and the "fan" widget keeps "x".
        assertEquals(listOf("1", "x", "1"), listOf(toggle, other, analog).map { config(it).currentValue })
        val sent = shadowOf(app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
            .associate { it.component!!.className to it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList() }
        // Each receiver is sent only its own matching widget, and the "fan" widget is not updated.
        assertEquals(mapOf(ToggleWidgetReceiver::class.java.name to listOf(toggle), AnalogWidgetReceiver::class.java.name to listOf(analog)), sent)
    }
}
