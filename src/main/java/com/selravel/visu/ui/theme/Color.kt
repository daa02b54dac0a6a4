package com.selravel.visu.ui.theme

import androidx.compose.ui.graphics.Color

// Default color palette for the selraVel Visu app
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

/**
 * Same hues as the 80 set above, in darker tones.
 */
val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)
