package com.selravel.visu.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Theme mode menu with three items that pick null (system), false and true.
// The selected item gets white text and a tinted background.
@Composable
fun ThemeModeDropdown(
    themeModeOverride: Boolean?,
    onThemeModeOverrideChange: (Boolean?) -> Unit
) {
    // Only this composable keeps the open state. It survives recomposition but not recreation,
    // since it uses remember, not rememberSaveable.
    var themeModeExpanded by remember { mutableStateOf(false) }
    // The label follows the caller's value, so it changes only once the caller passes a new
    // themeModeOverride back in.
    var themeModeLabel = when (themeModeOverride) { null -> "System"; false -> "Hell"; true -> "Dunkel" }
    Box {
        OutlinedButton(
            onClick = { themeModeExpanded = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The weight applies inside the button's row content, so the label takes the free
            // width and the arrow sits at the end.
            Text(themeModeLabel, modifier = Modifier.weight(1f))
            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
        }
        // Dismissing closes the menu without calling onThemeModeOverrideChange, so the current
        // value stays.
        DropdownMenu(
            expanded = themeModeExpanded,
            onDismissRequest = { themeModeExpanded = false }
        ) {
            // Each item reports its value before closing. The caller must store it, or the
            // highlight stays where it was.
            DropdownMenuItem(
                colors = MenuDefaults.itemColors(
                    textColor = if (themeModeOverride == null) Color.White else MaterialTheme.colorScheme.onSurface
                ),
                modifier = if (themeModeOverride == null) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                text = { Text(themeModeLabel) },
                onClick = { onThemeModeOverrideChange(null); themeModeExpanded = false }
            )
            DropdownMenuItem(
                colors = MenuDefaults.itemColors(
                    textColor = if (themeModeOverride == false) Color.White else MaterialTheme.colorScheme.onSurface
                ),
                modifier = if (themeModeOverride == false) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                text = { Text("Hell") },
                onClick = { onThemeModeOverrideChange(false); themeModeExpanded = false }
            )
            DropdownMenuItem(
                colors = MenuDefaults.itemColors(
                    textColor = if (themeModeOverride == true) Color.White else MaterialTheme.colorScheme.onSurface
                ),
                modifier = if (themeModeOverride == true) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                text = { Text("Dunkel") },
                onClick = { onThemeModeOverrideChange(true); themeModeExpanded = false }
            )
        }
    }
}
