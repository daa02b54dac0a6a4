/*
 * Stores one JSON-encoded WidgetConfig per AppWidget id in a preferences DataStore and maps widget
 * icons to bundled drawables. Saving encodes with toJson under the key derived from the id.
 * Loading reads the current snapshot and decodes with fromJson, so it yields null when nothing is
 * stored or decoding fails. Deleting removes that key.
 */
package com.selravel.visu.widgets

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.selravel.visu.R
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys lets stored JSON with fields this class lacks still decode instead of failing.
 */
internal val WidgetConfigJson = Json { ignoreUnknownKeys = true }

/**
 * The delegate yields one DataStore for this name, which load, save and delete all share.
 */
private val Context.widgetsDataStore by preferencesDataStore(name = "widgets")

/**
 * Each widget id gets its own key, e.g. id 42 becomes "widget_42".
 */
private fun widgetKey(appWidgetId: Int) = stringPreferencesKey("widget_$appWidgetId")

/** Loads the config for a given AppWidget, or null if none is stored. */
suspend fun loadWidgetConfig(context: Context, appWidgetId: Int): WidgetConfig? {
    // first() reads only the current snapshot and does not observe later changes.
    val raw = context.widgetsDataStore.data.first()[widgetKey(appWidgetId)] ?: return null
    return WidgetConfig.fromJson(raw)
}

suspend fun saveWidgetConfig(context: Context, appWidgetId: Int, config: WidgetConfig) {
    // edit writes transactionally and replaces any config already stored for this id.
    context.widgetsDataStore.edit { it[widgetKey(appWidgetId)] = config.toJson() }
}

suspend fun deleteWidgetConfig(context: Context, appWidgetId: Int) {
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

/**
 * Every field has a default, so JSON missing any field still decodes, and "{}" yields a default
 * config.
 */
@Serializable
data class WidgetConfig(
    val projectId: String = "default",
    val stateId: String = "",
    val label: String = "",
    val actionType: WidgetActionType = WidgetActionType.TOGGLE,
    val setValue: String = "",
    val commonType: String? = null,
    val stateRole: String? = null,
    val stateMin: Double? = null,
    val stateMax: Double? = null,
    val stateStates: List<StateOption> = emptyList(),
    val backgroundColor: String = "#1565C0",
    val inactiveColor: String = "#5A5A5A",
    val iconData: String = "",
    val iconChoice: WidgetIcon = WidgetIcon.AUTO,
    val confirmationEnabled: Boolean = false,
    val confirmationOn: ConfirmationTrigger = ConfirmationTrigger.BOTH,
    val confirmationText: String = "",
    val currentValue: String = "",
    val currentAck: Boolean = false,
    val currentValueTs: Long = 0,
    val widgetType: WidgetType = WidgetType.TOGGLE,
    val analogStyle: AnalogStyle = AnalogStyle.NUMBER,
    val stateUnit: String = "",
    /** True if the underlying datapoint is writable in selraVel. */
    val stateWritable: Boolean = true,
    val refreshInterval: RefreshInterval = RefreshInterval.OFF
) {
    /**
     * With Json's default encodeDefaults=false, fields still at their defaults are left out and
     * are restored from the defaults on decode.
     */
    fun toJson(): String = WidgetConfigJson.encodeToString(serializer(), this)

    companion object {
        // runCatching turns any decode failure, such as malformed JSON or an unknown enum name,
        // into null instead of throwing.
        fun fromJson(value: String): WidgetConfig? = runCatching {
            WidgetConfigJson.decodeFromString(serializer(), value)
        }.getOrNull()
    }
}
