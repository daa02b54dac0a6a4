package com.selravel.visu.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selravel.visu.R

/**
 * Picks the theme mode: null follows the system, false forces light, true forces dark.
 */
@Composable
fun ThemeModeDropdown(
    darkMode: Boolean?,
    onDarkModeChange: (Boolean?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Whether the menu is open; plain remember, so it resets on configuration change.
    val state = remember { mutableStateOf(false) }
    // For null the label also names the theme the system currently uses, e.g. "System (Dark)", and
    // updates when the system theme changes.
    val systemDarkDefaultLabel = stringResource(R.string.theme_system) + if (isSystemInDarkTheme()) " (" + stringResource(R.string.theme_dark) + ")" else " (" + stringResource(R.string.theme_light) + ")"
    val selectedLabel = when (darkMode) {
        null -> systemDarkDefaultLabel
        false -> stringResource(R.string.theme_light)
        true -> stringResource(R.string.theme_dark)
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Disabled so the field neither takes focus nor opens the keyboard and the clickable
        // modifier toggles the menu; the disabled colours are reset to the normal theme colours so
        // it does not look greyed out.
        OutlinedTextField(
            value = selectedLabel,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .clickable { state.value = !state.value },
            enabled = false,
            readOnly = true,
            label = { Text(stringResource(R.string.theme_mode)) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                disabledBorderColor = MaterialTheme.colorScheme.outline,
                disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )
        DropdownMenu(
            expanded = state.value,
            onDismissRequest = { state.value = false },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Each item reports its value and closes the menu.
            listOf(
                null to systemDarkDefaultLabel,
                false to stringResource(R.string.theme_light),
                true to stringResource(R.string.theme_dark)
            ).forEach { (value, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        onDarkModeChange(value)
                        state.value = false
                    }
                )
            }
        }
    }
}
