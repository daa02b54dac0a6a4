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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selravel.visu.R

// Read-only outlined text field that opens a menu of orientations when clicked.
@Composable
fun OrientationDropdown(
    orientation: Orientation?,
    onOrientationChange: (Orientation?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Plain remember keeps this only while in composition, so a configuration change closes the
    // menu.
    val expanded = remember { mutableStateOf(false) }
    // Null stands for the default orientation. The when must cover every constant plus null, so a
    // new Orientation fails to compile here but must be added to the list below by hand.
    val orientationDisplayText = when (orientation) {
        Orientation.PORTRAIT -> stringResource(R.string.orientation_portrait)
        Orientation.LANDSCAPE -> stringResource(R.string.orientation_landscape)
        Orientation.PORTRAIT_UP -> stringResource(R.string.orientation_portrait_up)
        Orientation.PORTRAIT_DOWN -> stringResource(R.string.orientation_portrait_down)
        Orientation.LANDSCAPE_LEFT -> stringResource(R.string.orientation_landscape_left)
        Orientation.LANDSCAPE_RIGHT -> stringResource(R.string.orientation_landscape_right)
        null -> stringResource(R.string.orientation_default)
    }
    Box(modifier = modifier) {
        OutlinedTextField(
            value = orientationDisplayText,
            onValueChange = { },
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded.value = !expanded.value },
            enabled = false,
            readOnly = true,
            label = { Text(stringResource(R.string.orientation)) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
            // The field is disabled only to hand clicks to the box; keep it looking enabled
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                disabledBorderColor = MaterialTheme.colorScheme.outline,
                disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )
        // A tap outside or back closes the menu; tapping the field toggles it.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Menu order follows this list, with the null "default" entry first. The labels must
            // stay in step with the when above, or the field and the menu name the same value
            // differently.
            listOf(
                null to R.string.orientation_default,
                Orientation.PORTRAIT to R.string.orientation_portrait,
                Orientation.LANDSCAPE to R.string.orientation_landscape,
                Orientation.PORTRAIT_UP to R.string.orientation_portrait_up,
                Orientation.PORTRAIT_DOWN to R.string.orientation_portrait_down,
                Orientation.LANDSCAPE_LEFT to R.string.orientation_landscape_left,
                Orientation.LANDSCAPE_RIGHT to R.string.orientation_landscape_right
            ).forEach { (value, labelResId) ->
                val isSelected = orientation == value
                // The selected item gets white text over a 12% primary tint; the others use
                // onSurface.
                val selectedTextColor = Color.White
                // Picking an item reports its value even when it is already selected, then closes
                // the menu.
                DropdownMenuItem(
                    text = { Text(stringResource(labelResId)) },
                    onClick = {
                        onOrientationChange(value)
                        expanded.value = false
                    },
                    modifier = if (isSelected) {
                        Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                    } else {
                        Modifier
                    },
                    colors = MenuDefaults.itemColors(
                        textColor = if (isSelected) selectedTextColor else MaterialTheme.colorScheme.onSurface
                    )
                )
            }
        }
    }
}
