package com.selravel.visu.widgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.UserSettings
import com.selravel.visu.ui.theme.SelraVelVisuTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AnalogWidgetConfigActivity : FragmentActivity() {

    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setResult(RESULT_CANCELED)

        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        setContent {
            val existingConfig = remember { mutableStateOf<WidgetConfig?>(null) }
            val settingsState  = remember { mutableStateOf<UserSettings?>(null) }

            LaunchedEffect(Unit) {
                val mgr = SettingsManager(this@AnalogWidgetConfigActivity)
                settingsState.value  = mgr.userSettingsFlow.first()
                existingConfig.value = loadWidgetConfig(this@AnalogWidgetConfigActivity, appWidgetId)
            }

            val settings = settingsState.value ?: return@setContent
            SelraVelVisuTheme(darkMode = settings.darkMode) {
                AnalogConfigScreen(
                    initialConfig = existingConfig.value ?: WidgetConfig(
                        projectId       = settings.selectedProject,
                        widgetType      = WidgetType.ANALOG,
                    ),
                    settings  = settings,
                    onCancel  = { finish() },
                    onConfirm = { config -> onConfirm(config) },
                )
            }
        }
    }

    private fun onConfirm(config: WidgetConfig) {
        lifecycleScope.launch(Dispatchers.IO) {
            try { saveWidgetConfig(this@AnalogWidgetConfigActivity, appWidgetId, config) }
            catch (e: Exception) { Log.e("AnalogWidgetConfig", "saveWidgetConfig failed", e) }
            try { forceWidgetRecomposition(this@AnalogWidgetConfigActivity, appWidgetId) }
            catch (e: Exception) { Log.d("AnalogWidgetConfig", "forceRecompose skipped: ${e.message}") }
            try { WidgetRefreshWorker.syncSchedule(this@AnalogWidgetConfigActivity) }
            catch (e: Exception) { Log.w("AnalogWidgetConfig", "syncSchedule failed: ${e.message}") }
            val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            runOnUiThread { setResult(RESULT_OK, resultValue); finish() }
        }
    }
}
