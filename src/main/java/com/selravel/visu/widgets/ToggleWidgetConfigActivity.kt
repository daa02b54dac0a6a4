package com.selravel.visu.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.ui.theme.SelraVelVisuTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * Configuration activity shown when the user adds a [ToggleWidget] to their home-screen.
 *
 * Hosts a Compose-based form ([ToggleWidgetConfigScreen]) for the widget's settings.
 * On confirm, the [WidgetConfig] is saved and the resulting widget is forced to
 * recompose.
 *
 * The activity is themed with the app-wide [SelraVelVisuTheme] and reads the user's
 * current dark-mode preference from [SettingsManager] so the config screen blends
 * with the rest of the app on launch.
 */
class ToggleWidgetConfigActivity : FragmentActivity() {

    /**
     * Stays INVALID unless the launching intent carries a widget id, so the check below catches a
     * missing extra.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * Initialises the activity, parses the [AppWidgetManager.EXTRA_APPWIDGET_ID] from
     * the launching intent, and renders the Compose config screen with the widget's
     * existing [WidgetConfig] (or an empty config if none was saved yet).
     *
     * @param savedInstanceState Standard Bundle delivered on configuration changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // If the user cancels, the launcher must not add the widget.
        setResult(RESULT_CANCELED)

        // Extras may be null when the activity is started without them; that also falls back to
        // INVALID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // No widget to configure, so the activity ends with RESULT_CANCELED and the launcher drops
        // the widget.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Read the user's UI/theme settings so the widget config screen matches the
        // rest of the app. Both reads block before any UI has been rendered.
        val settings = runBlocking {
            // Only the first emitted settings value is used; later changes do not update the
            // screen.
            SettingsManager(this@ToggleWidgetConfigActivity)
                .userSettingsFlow.first()
        }
        // Null when this widget id has no saved config yet, which the fallback below handles.
        val existing = runBlocking {
            loadWidgetConfig(this@ToggleWidgetConfigActivity, appWidgetId)
        }

        setContent {
            SelraVelVisuTheme(darkTheme = settings.darkMode) {
                // A new widget starts with the project currently selected in the app.
                val initialConfig = existing ?: WidgetConfig(
                    projectId = settings.selectedProject
                )
                ToggleWidgetConfigScreen(
                    initialConfig = initialConfig,
                    settings = settings,
                    onCancel = { finish() },
                    onConfirm = ::onConfirm
                )
            }
        }
    }

    /**
     * Persists the user's widget selection and signals the launcher to add the widget.
     *
     * The work is split across two background paths so that a failure in one is
     * never silent: `saveWidgetConfig` runs in a try/catch and logs to logcat
     * if it throws, and `forceWidgetRecomposition` runs in a separate try/catch
     * so its failure does not affect whether the widget gets added to the launcher.
     *
     * @param config Configuration produced by the user in the config screen.
     */
    private fun onConfirm(config: WidgetConfig) {
        // IO dispatcher avoids blocking the UI thread on the config write.
        lifecycleScope.launch(Dispatchers.IO) {
            // A failed save is logged and the activity closes with RESULT_CANCELED, so the launcher
            // does not add a widget without a config.
            try {
                saveWidgetConfig(this@ToggleWidgetConfigActivity, appWidgetId, config)
            } catch (e: Exception) {
                Log.e("ToggleWidgetConfig", "saveWidgetConfig failed", e)
                runOnUiThread { finish() }
                return@launch
            }
            try {
                // Runs after the save attempt has finished, whether or not it succeeded.
                forceWidgetRecomposition(this@ToggleWidgetConfigActivity, appWidgetId)
            } catch (e: Exception) {
                // Recomposition is best-effort; a failure only gets logged.
                Log.d("ToggleWidgetConfig", "forceWidgetRecomposition skipped: ${e.message}")
            }
            // Switch back to the main thread before touching the Activity result.
            val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The activity finishes only after both steps, so it stays open until the write is
            // done.
            runOnUiThread {
                setResult(Activity.RESULT_OK, resultValue)
                finish()
            }
        }
    }
}
