/*
 * Chooses between two fixed Material 3 color schemes from an optional dark flag and applies it,
 * together with the shared Typography, through MaterialTheme.
 */
package com.selravel.visu.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these roles are overridden; all other roles keep the darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF3499CC),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF3499CC),
    secondary = Color(0xFF144578),
    onSecondary = Color.White,
    tertiary = Color(0xFF144578),
)

/**
 * This scheme reverses the two blues of the dark scheme, and it leaves onPrimary at the library
 * default.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF144578),
    primaryContainer = Color(0xFF144578),
    secondary = Color(0xFF3499CC),
    tertiary = Color(0xFF3499CC),
)

@Composable
fun SelraVelVisuTheme(
    darkTheme: Boolean?,
    content: @Composable () -> Unit,
) {
    // A null darkTheme follows the system setting
    val colorScheme = when (darkTheme) {
        // The system setting is queried only in this branch, so an explicit true or false ignores
        // it.
        null -> if (isSystemInDarkTheme()) DarkColorScheme else LightColorScheme
        true -> DarkColorScheme
        false -> LightColorScheme
    }

    // Shapes are not passed, so the Material defaults apply.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content,
    )
}
