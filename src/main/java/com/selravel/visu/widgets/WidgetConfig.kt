package com.selravel.visu.widgets

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.selravel.visu.R
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * Keys in stored JSON that this decoder doesn't know are skipped instead of failing the decode.
 */
internal val WidgetConfigJson = Json { ignoreUnknownKeys = true }

private val Context.widgetsDataStore by preferencesDataStore(name = "widgets")

/**
 * One entry per AppWidget id, e.g. id 7 is stored under "widget_7".
 */
private fun widgetKey(appWidgetId: Int) = stringPreferencesKey("widget_$appWidgetId")

/** Loads the config for a given AppWidget, or null if none is stored. */
suspend fun loadWidgetConfig(context: Context, appWidgetId: Int): WidgetConfig? {
    // first() reads one snapshot of the store instead of collecting later updates.
    val raw = context.widgetsDataStore.data.first()[widgetKey(appWidgetId)] ?: return null
    return WidgetConfig.fromJson(raw)
}

suspend fun saveWidgetConfig(context: Context, appWidgetId: Int, config: WidgetConfig) {
    context.widgetsDataStore.edit { it[widgetKey(appWidgetId)] = config.toJson() }
}

suspend fun deleteWidgetConfig(context: Context, appWidgetId: Int) {
    // Removing a key that was never saved leaves the store unchanged.
    context.widgetsDataStore.edit { it.remove(widgetKey(appWidgetId)) }
}

/**
 * Maps an icon to a bundled drawable. Null for AUTO and NONE.
 */
fun WidgetIcon.drawableRes(): Int? = when (this) {
    WidgetIcon.AUTO, WidgetIcon.NONE -> null
    WidgetIcon.LAMP -> R.drawable.ic_widget_lamp
    WidgetIcon.DIMMER -> R.drawable.ic_widget_dimmer
    WidgetIcon.LOCK -> R.drawable.ic_widget_lock
    WidgetIcon.SOCKET -> R.drawable.ic_widget_socket
    WidgetIcon.SECURITY -> R.drawable.ic_widget_security
    WidgetIcon.THERMOSTAT -> R.drawable.ic_widget_thermostat
    WidgetIcon.FAN -> R.drawable.ic_widget_fan
    WidgetIcon.BLINDS -> R.drawable.ic_widget_blinds
    WidgetIcon.DOOR -> R.drawable.ic_widget_door
    WidgetIcon.WINDOW -> R.drawable.ic_widget_window
}
