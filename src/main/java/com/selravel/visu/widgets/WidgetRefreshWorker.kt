package com.selravel.visu.widgets

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.selravel.visu.settings.SettingsManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Periodic worker that refreshes AnalogWidget values from the selraVel state in their widget
 * configuration, for widgets that opted into background refresh. Scheduling is driven by
 * [syncSchedule].
 */
class WidgetRefreshWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        // If reading settings throws or yields null, this run ends as success and the next period
        // tries again.
        val settings = runCatching {
            SettingsManager(context).userSettingsFlow.first()
        }.getOrNull() ?: return Result.success()

        val manager = GlanceAppWidgetManager(context)
        val glanceIds = manager.getGlanceIds(AnalogWidget::class.java)
        Log.d(TAG, "doWork: scanning ${glanceIds.size} analog widgets")
        for (glanceId in glanceIds) {
            val widgetId = manager.getAppWidgetId(glanceId)
            val config = loadWidgetConfig(context, widgetId) ?: continue
            if (config.refreshInterval == RefreshInterval.OFF) continue
            if (config.stateId.isBlank()) continue
            val project = settings.projects[config.projectId] ?: continue

            val freshValue = readSelravelStateForProject(project, config.stateId) ?: continue
            // An unchanged value is not written, so currentValueTs records the last change
            // rather than the last check.
            if (freshValue == config.currentValue) continue

            saveWidgetConfig(
                context,
                widgetId,
                config.copy(currentValue = freshValue, currentAck = true, currentValueTs = System.currentTimeMillis()),
            )
            // The config is saved first so the recomposed widget reads the new value.
            forceWidgetRecomposition(context, widgetId)
            Log.d(TAG, "refreshed widget=$widgetId value=$freshValue")
        }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "selravel_widget_refresh"
        private const val TAG = "WidgetRefreshWorker"

        /**
         * (Re)schedules the single shared periodic refresh worker at [shortestIntervalMinutes]
         * (the smallest of any currently-configured widget's own interval, at least 15 minutes),
         * or cancels it entirely when 0 or less — i.e. no widget has chosen background refresh.
         */
        fun reschedule(context: Context, shortestIntervalMinutes: Int) {
            val workManager = WorkManager.getInstance(context)
            if (shortestIntervalMinutes <= 0) {
                workManager.cancelUniqueWork(WORK_NAME)
                Log.d(TAG, "reschedule: cancelled — no widget opted in")
                return
            }
            // WorkManager does not run periodic work more often than every 15 minutes, so a
            // shorter request is raised to that, e.g. 5 becomes 15.
            val effectiveMinutes = shortestIntervalMinutes.coerceAtLeast(15)
            val request = PeriodicWorkRequest.Builder(
                WidgetRefreshWorker::class.java,
                effectiveMinutes.toLong(),
                TimeUnit.MINUTES,
            ).build()
            workManager.enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
            Log.d(TAG, "reschedule: every ${effectiveMinutes} min")
        }

        /** Re-derives the shortest configured refresh interval from every current AnalogWidget
         * config and [reschedule]s accordingly. Call after any widget is added, removed, or
         * reconfigured. */
        suspend fun syncSchedule(context: Context) {
            val manager = GlanceAppWidgetManager(context)
            val glanceIds = manager.getGlanceIds(AnalogWidget::class.java)
            val intervals = glanceIds.mapNotNull { glanceId ->
                val config = loadWidgetConfig(context, manager.getAppWidgetId(glanceId))
                // Intervals of 0 or less are dropped, so only widgets that opted in count.
                config?.refreshInterval?.minutes?.takeIf { it > 0 }
            }
            // With widgets at 30 and 60 minutes this schedules 30; with none it passes 0, which
            // cancels the work.
            reschedule(context, intervals.minOrNull() ?: 0)
        }
    }
}
