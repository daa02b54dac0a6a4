/*
 * A serializable set of four display styles for an analog widget, serialized by constant name.
 */
package com.selravel.visu.widgets

import kotlinx.serialization.Serializable

@Serializable
enum class AnalogStyle {
    NUMBER,
    HALF_CIRCLE,
    HORIZONTAL_BAR,
    VERTICAL_BAR,
}
