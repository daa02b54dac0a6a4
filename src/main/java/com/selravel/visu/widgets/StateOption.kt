package com.selravel.visu.widgets

import kotlinx.serialization.Serializable

/**
 * Ein moeglicher Wert fuer ein SET_VALUE-Widget. value ist immer ein String
 * - der Wert `true` schreibt daher explizit "true", nicht das Boolean true.
 */
@Serializable
data class StateOption(val value: String, val label: String)
