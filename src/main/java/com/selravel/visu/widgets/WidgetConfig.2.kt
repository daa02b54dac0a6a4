package com.selravel.visu.widgets

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields absent from stored JSON decode to these defaults.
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
     * Uses the same WidgetConfigJson instance as fromJson, so output stays readable by fromJson.
     */
    fun toJson(): String = WidgetConfigJson.encodeToString(serializer(), this)

    companion object {
        // Any decode failure, including empty or malformed input, becomes null instead of
        // throwing, so callers must handle a missing config.
        fun fromJson(value: String): WidgetConfig? = runCatching {
            WidgetConfigJson.decodeFromString(serializer(), value)
        }.getOrNull()
    }
}
