/*
 * Shows a slider dialog for one app widget and writes the chosen value. The widget id comes from
 * the launching intent, and the activity closes at once when the id is missing. User settings are
 * read synchronously so the theme is known before the first frame. The dialog's config and slider
 * value live in Compose state that loadSliderConfig fills. Until the config arrives, a loading
 * text shows and apply is disabled; apply then runs on lifecycleScope. submit does the write off
 * the main thread, reports the outcome in a toast and closes on success.
 */
package com.selravel.visu.widgets

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.selravel.visu.R
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.ui.theme.SelraVelVisuTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Slider dialog opened by [AnalogAction] for a writable state: shows the current value between
 * the state's min and max (0..100 when unknown) and writes the chosen value on apply.
 */
class AnalogSliderActivity : FragmentActivity() {

    companion object {
        /**
         * Intent extra key under which the launcher passes the widget id; onCreate reads it with
         * INVALID_APPWIDGET_ID as the default.
         */
        const val EXTRA_APP_WIDGET_ID = "com.selravel.visu.widget.APP_WIDGET_ID"
    }

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the extra; when it is still invalid, the
     * activity finishes before any content is set.
     */
    internal var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appWidgetId = intent.getIntExtra(EXTRA_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        // runBlocking holds the main thread until userSettingsFlow emits once, so darkMode is
        // already fixed when setContent first composes.
        val settings = runBlocking {
            SettingsManager(this@AnalogSliderActivity).userSettingsFlow.first()
        }
        setContent {
            val configState = remember { mutableStateOf<WidgetConfig?>(null) }
            val valueState = remember { mutableStateOf(0f) }
            // Keyed on Unit, so the load starts once when the content enters composition and not
            // again on recomposition.
            LaunchedEffect(Unit) { loadSliderConfig(configState, valueState) }

            SelraVelVisuTheme(darkTheme = settings.darkMode) {
                val config = configState.value
                AlertDialog(
                    onDismissRequest = { finish() },
                    title = { Text(config?.label?.ifBlank { null } ?: stringResource(R.string.widget_slider_title)) },
                    text = {
                        if (config == null) {
                            Text(stringResource(R.string.widget_loading))
                        } else {
                            Column {
                                // trim drops the trailing space when the unit is empty, so 42 with
                                // no unit shows "42" and not "42 ".
                                Text("${formatValue(valueState.value)} ${config.stateUnit}".trim())
                                // Each bound falls back on its own: with min 10 and max unknown,
                                // the range is 10..100.
                                Slider(
                                    value = valueState.value,
                                    onValueChange = { valueState.value = it },
                                    valueRange = (config.stateMin?.toFloat() ?: 0f)..(config.stateMax?.toFloat() ?: 100f),
                                )
                            }
                        }
                    },
                    confirmButton = {
                        TextButton(
                            enabled = config != null,
                            onClick = { lifecycleScope.launch { submitSliderValue(config!!, valueState) } },
                        ) { Text(stringResource(R.string.widget_slider_apply)) }
                    },
                    dismissButton = { TextButton(onClick = { finish() }) { Text(stringResource(R.string.button_cancel)) } },
                )
            }
        }
    }

    /** Writes [value] for [config]'s state; the dialog closes on success, stays open on failure. */
    internal suspend fun submit(config: WidgetConfig, value: Float) {
        // The write runs on Dispatchers.IO, and withContext resumes on the caller's dispatcher, so
        // the toast and finish below run back on the activity's scope.
        val ok = withContext(Dispatchers.IO) { config.writeSliderValue(this@AnalogSliderActivity, value) }
        Toast.makeText(
            this,
            getString(if (ok) R.string.widget_send_ok else R.string.widget_send_failed),
            Toast.LENGTH_SHORT,
        ).show()
        // A failed write leaves the dialog open with the same value, so apply can be pressed
        // again.
        if (ok) finish()
    }

    /** Rounds to one decimal; whole numbers print without ".0" (42.0 -> "42", 21.46 -> "21.5"). */
    internal fun formatValue(value: Float): String {
        // Math.round(Float) returns an Int, and dividing by 10f turns it back into a one-decimal
        // float: 21.46 becomes 214.6, then 215, then 21.5.
        val rounded = Math.round(value * 10f) / 10f
        // Negative values are checked the same way: -3.04 becomes round(-30.4) = -30, then -3.0,
        // which equals its Long form and prints "-3".
        return if (rounded == rounded.toLong().toFloat()) rounded.toLong().toString() else rounded.toString()
    }
}
