package com.selravel.visu.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selravel.visu.R

/**
 * Read-only outlined field showing the current bar visibility, with a dropdown menu
 * to pick show, hide or transparent.
 */
@Composable
fun VisibilityBarDropdown(
    othersBarActive: BarVisibilityType,
    onOthersBarActiveChange: (BarVisibilityType) -> Unit,
    label: String,
    modifier: Modifier = Modifier
){
    // Remembered so the open/closed state survives recomposition; the menu starts closed.
    val expanded = remember { mutableStateOf(false) }

    // Any value other than SHOW or HIDDEN falls through to the transparent label.
    val selectedText = when (othersBarActive) {
        BarVisibilityType.SHOW -> stringResource(R.string.others_bar_show)
        BarVisibilityType.HIDDEN -> stringResource(R.string.others_bar_hide)
        else -> stringResource(R.string.others_bar_transparent)
    }
    // The field is disabled (only the click opens the menu), so the disabled colors are set
    val colors =
        OutlinedTextFieldDefaults.colors(
            disabledTextColor = MaterialTheme.colorScheme.onSurface,
            disabledBorderColor = MaterialTheme.colorScheme.outline,
            disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
            disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    // Order matters: the menu labels below are chosen by index into this list.
    val options = listOf(
        BarVisibilityType.SHOW,
        BarVisibilityType.HIDDEN,
        BarVisibilityType.TRANSPARENT
    )
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // With enabled = false the field takes no focus or typing, so the clickable modifier is
        // what toggles the menu; onValueChange is never needed.
        OutlinedTextField(
            value = selectedText,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded.value = !expanded.value },
            enabled = false,
            readOnly = true,
            label = { Text(label) },
            trailingIcon = {
                Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = null
                )
            },
            colors = colors
        )

        // Dismissing by tapping outside or pressing back closes the menu without changing the
        // value.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.fillMaxWidth()
        ) {
            options.forEachIndexed { index, option ->
                val text = when (index) {
                    // Labels are picked by position, so they only match while options stays in
                    // SHOW, HIDDEN, TRANSPARENT order; reordering the list would mislabel entries.
                    0 -> stringResource(R.string.others_bar_show)
                    1 -> stringResource(R.string.others_bar_hide)
                    else -> stringResource(R.string.others_bar_transparent)
                }

                // Selection follows the caller's value, not local state.
                val isSelected        = (option == othersBarActive)
                // the selected entry gets white text on a tinted background
                val otherTextColor =
                    if (isSelected) {
                        Color.White
                    }
                    else MaterialTheme.colorScheme.onSurface
                // The choice is only reported; the shown text and highlight change once the caller
                // passes the new value back in.
                DropdownMenuItem(
                    text =
                        { Text(
                            text
                        ) },
                    onClick = {
                        onOthersBarActiveChange(option)
                        expanded.value = false
                    },
                    modifier = Modifier
                        .then(
                            if (isSelected)
                                Modifier.background(
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                                )
                            else
                                Modifier
                        ),
                    colors = MenuDefaults.itemColors(
                        textColor = otherTextColor
                    )
                )
            }
        }
    }
}
