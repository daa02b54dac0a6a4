/*
 * Serializable widget kinds; forceWidgetRecomposition sends ANALOG to the analog receiver and
 * everything else to the toggle receiver.
 */
package com.selravel.visu.widgets

import kotlinx.serialization.Serializable

@Serializable
enum class WidgetType {
    TOGGLE,
    ANALOG,
}
