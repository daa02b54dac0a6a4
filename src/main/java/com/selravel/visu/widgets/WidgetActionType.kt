package com.selravel.visu.widgets

import kotlinx.serialization.Serializable

/**
 * Which action the widget performs.
 */
@Serializable
enum class WidgetActionType { TOGGLE, SET_VALUE }
