package com.selravel.visu.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.selravel.visu.R

// Language entries of the locale mode dropdown menu; the selected entry is highlighted
// and choosing any entry closes the menu.
@Composable
private fun ColumnScope.LocaleModeDropdownContent(
    languages: Languages?,
    onSelect: (Languages?) -> Unit,
    systemLabel: String,
    state: MutableState<Boolean>,
) {
    // Null stands for no fixed language, so this row alone is highlighted when languages is null,
    // and systemLabel is shown in parentheses after the system text.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.language_system) + " ($systemLabel)") },
        onClick = { onSelect(null); localeModeDropdownLambda2(state, false) },
        colors = MenuDefaults.itemColors(
            textColor = if (languages == null) Color.White else MaterialTheme.colorScheme.onSurface
        ),
        modifier = if (languages == null) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier
    )
    // Each fixed-language row matches languages against its own enum entry, so exactly one row
    // gets the 0.12-alpha primary background and white text. The others keep the plain Modifier
    // and onSurface text.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.language_english)) },
        onClick = { onSelect(Languages.EN); localeModeDropdownLambda2(state, false) },
        colors = MenuDefaults.itemColors(
            textColor = if (languages == Languages.EN) Color.White else MaterialTheme.colorScheme.onSurface
        ),
        modifier = if (languages == Languages.EN) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier
    )
    // A new Languages entry gets no row unless one is added here with its own string resource.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.language_german)) },
        onClick = { onSelect(Languages.DE); localeModeDropdownLambda2(state, false) },
        colors = MenuDefaults.itemColors(
            textColor = if (languages == Languages.DE) Color.White else MaterialTheme.colorScheme.onSurface
        ),
        modifier = if (languages == Languages.DE) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.language_russian)) },
        onClick = { onSelect(Languages.RU); localeModeDropdownLambda2(state, false) },
        colors = MenuDefaults.itemColors(
            textColor = if (languages == Languages.RU) Color.White else MaterialTheme.colorScheme.onSurface
        ),
        modifier = if (languages == Languages.RU) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier
    )
}
