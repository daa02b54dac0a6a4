package com.selravel.visu.widgets

import kotlinx.serialization.Serializable

/** Semantic icon hint for widget rendering. */
@Serializable
enum class WidgetIcon { AUTO, NONE, LAMP, DIMMER, LOCK, SOCKET, SECURITY, THERMOSTAT, FAN, BLINDS, DOOR, WINDOW }
