/*
 * Builds three settings dropdowns: the language entries for a locale menu, an orientation picker
 * and a bar visibility picker. The two pickers pair a read-only outlined field with a DropdownMenu
 * in a Box. Each picker keeps its own remembered expanded flag: a tap on the field toggles it,
 * choosing an entry reports the value through the callback and closes the menu, and dismissing
 * closes it too. The locale entries instead close a menu whose expanded state the caller passes
 * in. No selection is stored here, so the highlight moves only when the caller passes the new
 * value back in.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

// Language entries of the locale mode dropdown menu; the selected entry is highlighted
// and choosing any entry closes the menu.
@Composable
internal fun ColumnScope.LocaleModeDropdownContent(
    locale: Languages?,
    onSelect: (Languages?) -> Unit,
    systemLabel: String,
    expanded: MutableState<Boolean>,
) {
    // Null stands for no fixed language, so this row alone is highlighted when locale is null,
    // and systemLabel is shown in parentheses after the system text.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.language_system) + " ($systemLabel)") },
        onClick = { onSelect(null); expanded.value = false },
        colors = MenuDefaults.itemColors(
            textColor = if (locale == null) Color.White else MaterialTheme.colorScheme.onSurface
        ),
        modifier = if (locale == null) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier
    )
    // Each fixed-language row matches locale against its own enum entry, so exactly one row
    // gets the 0.12-alpha primary background and white text. The others keep the plain Modifier
    // and onSurface text.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.language_english)) },
        onClick = { onSelect(Languages.EN); expanded.value = false },
        colors = MenuDefaults.itemColors(
            textColor = if (locale == Languages.EN) Color.White else MaterialTheme.colorScheme.onSurface
        ),
        modifier = if (locale == Languages.EN) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier
    )
    // The German and Russian rows repeat the English pattern. A further language needs its own
    // row, with the onSelect value and both locale checks changed to its entry.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.language_german)) },
        onClick = { onSelect(Languages.DE); expanded.value = false },
        colors = MenuDefaults.itemColors(
            textColor = if (locale == Languages.DE) Color.White else MaterialTheme.colorScheme.onSurface
        ),
        modifier = if (locale == Languages.DE) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier
    )
    // onSelect is called before expanded is cleared within the same click, so the caller already
    // has the new language when the menu closes.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.language_russian)) },
        onClick = { onSelect(Languages.RU); expanded.value = false },
        colors = MenuDefaults.itemColors(
            textColor = if (locale == Languages.RU) Color.White else MaterialTheme.colorScheme.onSurface
        ),
        modifier = if (locale == Languages.RU) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier
    )
}

// Read-only outlined text field that opens a menu of orientations when clicked.
@Composable
fun OrientationDropdown(
    orientation: Orientation?,
    onOrientationChange: (Orientation?) -> Unit,
    modifier: Modifier = Modifier
) {
    // The remembered flag survives recomposition but starts closed again whenever this composable
    // re-enters composition.
    val expanded = remember { mutableStateOf(false) }
    // With no else branch, this when compiles only while it covers every Orientation value plus
    // null. A new orientation must be added here and to the menu list below.
    val orientationDisplayText = when (orientation) {
        Orientation.PORTRAIT -> stringResource(R.string.orientation_portrait)
        Orientation.LANDSCAPE -> stringResource(R.string.orientation_landscape)
        Orientation.PORTRAIT_UP -> stringResource(R.string.orientation_portrait_up)
        Orientation.PORTRAIT_DOWN -> stringResource(R.string.orientation_portrait_down)
        Orientation.LANDSCAPE_LEFT -> stringResource(R.string.orientation_landscape_left)
        Orientation.LANDSCAPE_RIGHT -> stringResource(R.string.orientation_landscape_right)
        null -> stringResource(R.string.orientation_default)
    }
    // The Box is the parent of both field and menu, so the DropdownMenu is anchored to it and
    // opens over the field's area.
    Box(modifier = modifier) {
        // The click toggles rather than sets the flag, so tapping the field again while the menu
        // is open closes it.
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
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.fillMaxWidth()
        ) {
            // List order is menu order, with the null default first. For example, with orientation
            // = LANDSCAPE only the third row compares equal and is highlighted. With null, only
            // the first row is highlighted.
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
                // Every selected row uses this same white. Unselected rows fall back to onSurface
                // below.
                val selectedTextColor = Color.White
                // The callback receives the pair's value, which can be null, so choosing the first
                // row hands null back to the caller.
                DropdownMenuItem(
                    text = { Text(stringResource(labelResId)) },
                    onClick = {
                        onOrientationChange(value)
                        expanded.value = false
                    },
                    modifier = if (isSelected) {
                        // This is the same 0.12-alpha primary tint the locale and visibility menus
                        // use for the selected entry.
                        Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                    } else {
                        // A plain Modifier leaves unselected rows with the menu's own background.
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

/**
 * Read-only outlined field showing the current bar visibility, with a dropdown menu
 * to pick show, hide or transparent.
 */
@Composable
fun VisibilityBarDropdown(
    othersBarActive: BarVisibilityType?,
    onOthersBarActiveChange: (BarVisibilityType) -> Unit,
    label: String,
    modifier: Modifier = Modifier
){
    // This flag belongs to this composable only; the caller cannot open or close the menu.
    val expanded = remember { mutableStateOf(false) }

    // The else branch covers both TRANSPARENT and null, so a null value still shows the
    // transparent text in the field.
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
    // Rows appear in this order. The labels in the menu are chosen by position in this list, not
    // by the option itself.
    val options = listOf(
        BarVisibilityType.SHOW,
        BarVisibilityType.HIDDEN,
        BarVisibilityType.TRANSPARENT
    )
    // TopStart pins the field to the top-left corner when the Box is larger than its content.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The field is disabled so that the clickable modifier, not text editing, handles taps.
        // Each tap flips expanded.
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

        // A tap outside the menu or a back press comes through onDismissRequest and only closes
        // the menu; the value is left unchanged.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Index 0 is labelled show, 1 hide and anything else transparent. Reordering options
            // without changing this when would put the wrong text on a row.
            options.forEachIndexed { index, option ->
                val text = when (index) {
                    0 -> stringResource(R.string.others_bar_show)
                    1 -> stringResource(R.string.others_bar_hide)
                    else -> stringResource(R.string.others_bar_transparent)
                }

                // options holds no null, so when othersBarActive is null no row is highlighted,
                // even though the field reads transparent.
                val isSelected        = (option == othersBarActive)
                // the selected entry gets white text on a tinted background
                val textColor =
                    if (isSelected) {
                        Color.White
                    }
                    else MaterialTheme.colorScheme.onSurface
                // onClick passes the non-null option, so this menu can never send null back,
                // unlike the orientation menu's default row.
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
                        textColor = textColor
                    )
                )
            }
        }
    }
}
