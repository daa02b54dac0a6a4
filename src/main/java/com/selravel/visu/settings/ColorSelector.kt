/*
 * Shows a settings color as a read-only text field with a swatch and opens a dialog to pick a new
 * one. ColorSelector holds the shown text and a showDialog flag. Tapping the field composes
 * ColorPickerDialog with that text as the starting color. The dialog keeps its own colorText,
 * edited either through an HSV wheel with an alpha slider or by typing. It reparses that text on
 * each recomposition to decide validity and the preview color, and passes it back through
 * onColorSelected. Colors travel as "#AARRGGBB" strings built by toHexString.
 */
package com.selravel.visu.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt
import com.github.skydoves.colorpicker.compose.AlphaSlider
import com.github.skydoves.colorpicker.compose.ColorEnvelope
import com.github.skydoves.colorpicker.compose.ColorPickerController
import com.github.skydoves.colorpicker.compose.HsvColorPicker
import com.selravel.visu.R

/**
 * Convert a Color to HEX string format
 */
fun Color.toHexString(): String {
    // toArgb puts alpha in the top byte, and %08X prints all 32 bits as eight zero-padded
    // uppercase hex digits. Opaque red becomes "#FFFF0000" and fully transparent black becomes
    // "#00000000".
    return "#%08X".format(toArgb())
}

@Composable
fun ColorPickerDialog(
    initialColor: String?,
    onColorSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // A null or empty initial color starts at transparent black. Because remember has no key,
    // initialColor is read only on the first composition of the dialog.
    var colorText by remember { mutableStateOf(if (initialColor != null && initialColor != "") initialColor else "#00000000")}
    val scope = rememberCoroutineScope()
    val controller = remember { ColorPickerController(scope) }
    var manualInput by remember { mutableStateOf(false) }

    var isColorValid by remember { mutableStateOf(true) }

    // This block reruns on every recomposition, so validity follows each keystroke or picker move.
    // toColorInt throws IllegalArgumentException on text it cannot parse; the catch then shows a
    // transparent preview and marks the text invalid.
    var colorValue: Color
    try {
        // An emptied manual field counts as valid and previews as transparent, so an empty string
        // can be confirmed and sent back.
        if (colorText.isNotEmpty()) {
            colorValue = Color(colorText.toColorInt())
            isColorValid = true
        } else {
            colorValue = Color.Transparent
            isColorValid = true
        }
    } catch (e: IllegalArgumentException) {
        colorValue = Color.Transparent
        isColorValid = false
    }
    
    // The confirm slot holds Cancel, which only calls onDismiss, and the dismiss slot holds OK,
    // which returns colorText. Neither button closes the dialog itself; the caller's callbacks
    // must do that.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) {
                Text(stringResource(R.string.cancel))
            }
        },
        dismissButton = {
            Button(
                onClick = { onColorSelected(colorText) },
                shape = MaterialTheme.shapes.medium,
                enabled = isColorValid && colorText != initialColor
            ) {
                // OK is enabled only when the text parses and differs from initialColor. With a
                // null or "" initial value, the default "#00000000" differs, so OK starts enabled.
                // With an initial "#FFFF0000" it stays disabled until the color changes.
                Text(stringResource(R.string.ok))
            }
        },
        title = {
            Text(stringResource(R.string.select_color))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // This row switches between typing and the picker. Both modes edit the same
                // colorText, so the current value carries across a switch.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(stringResource(R.string.manual), style = MaterialTheme.typography.bodySmall)
                    Switch(
                        checked = manualInput,
                        onCheckedChange = {
                            manualInput = it
                        }
                    )
                }

                // In manual mode each keystroke replaces colorText directly, and the parse block
                // above recomputes the preview and validity from it.
                if (manualInput) {
                    OutlinedTextField(
                        value = colorText,
                        onValueChange = {
                            colorText = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.color)) },
                        leadingIcon = {
                            // Color preview
                            Box(
                                modifier = Modifier
                                    .size(24.dp)
                                    .background(
                                        color = colorValue,
                                        shape = MaterialTheme.shapes.small
                                    )
                                    .then(
                                        if (colorText == "#00000000" || colorText == "" || !colorText.startsWith("#")) {
                                            // A border is drawn when the swatch would be
                                            // transparent, empty or not a "#" value, so it stays
                                            // visible against the field. A color name that
                                            // toColorInt accepts still gets the border because it
                                            // lacks "#".
                                            Modifier.border(
                                                width = 1.dp,
                                                color = MaterialTheme.colorScheme.outline,
                                                shape = MaterialTheme.shapes.small
                                            )
                                        } else {
                                            Modifier
                                        }
                                    )
                            )
                        }
                    )
                } else {
                    // Each picker change is written to colorText as an eight-digit hex string. The
                    // wheel starts from the color parsed from the current text.
                    HsvColorPicker(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(300.dp),
                        controller = controller,
                        initialColor = colorValue,
                        onColorChanged = { colorEnvelope: ColorEnvelope ->
                            colorText = colorEnvelope.color.toHexString()
                        },
                    )
                    // Checkered-looking backdrop behind the alpha slider
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                            .height(35.dp)
                            .background(
                                brush = Brush.horizontalGradient(
                                    listOf(Color.LightGray, Color.White, Color.LightGray, Color.White)
                                ),
                                shape = MaterialTheme.shapes.small
                            )
                    ) {
                        // The slider shares the wheel's controller and sits over the light and
                        // white gradient, so partial transparency stays visible behind it.
                        AlphaSlider(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(35.dp),
                            controller = controller,
                            initialColor = colorValue
                        )
                    }
                }
            }
        }
    )
}

@Composable
fun ColorSelector(
    label: String,
    selectedColor: String?,
    onColorSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Neither state value is keyed on selectedColor, so a later change to selectedColor from the
    // caller does not refresh the text. Only a confirmed dialog choice updates it.
    var showDialog by remember { mutableStateOf(false)}
    var text by remember { mutableStateOf(selectedColor ?: "") }
    Box(modifier = modifier) {
        // The field is disabled so it takes no typing or focus, and the clickable modifier turns
        // taps into toggles of showDialog. The disabled colors below keep it looking like an
        // active field.
        OutlinedTextField(
            value = text,
            onValueChange = { },
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = {
                        showDialog = !showDialog
                    }
                ),
            enabled = false,
            readOnly = true,
            label = { Text(label) },
            leadingIcon = {
                // Color preview
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .background(
                            color = if (text == "") Color.Transparent else Color(text.toColorInt()),
                            shape = MaterialTheme.shapes.small
                        )
                        .then(
                            if (text != "" && text != "#00000000") {
                                // A visible color needs no border.
                                Modifier
                            } else {
                                // An empty or fully transparent color gets an outline so the
                                // swatch is still visible. The text reaching the swatch comes from
                                // the caller or from the dialog, which confirms only parseable or
                                // empty text.
                                Modifier
                                    .border(
                                        width = 1.dp,
                                        color = MaterialTheme.colorScheme.outline,
                                        shape = MaterialTheme.shapes.small
                                    )
                            }
                        )
                )
            },
            trailingIcon = {
                Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
            },
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                disabledBorderColor = MaterialTheme.colorScheme.outline,
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )
        // The dialog is composed only while showDialog is true. Its remembered state is therefore
        // dropped on close and starts again from text on the next open.
        if (showDialog) {
            // The callback is remembered keyed on onColorSelected, so the dialog gets a stable
            // lambda while the caller passes the same function.
            ColorPickerDialog(
                initialColor = text,
                onColorSelected = remember(onColorSelected) {
                    { newColor ->
                        text = newColor
                        // The local text is updated before the caller is notified, so the field
                        // already shows the new color; only then does the dialog close.
                        onColorSelected(text)
                        showDialog = false
                    }
                },
                onDismiss = {
                    showDialog = false
                }
            )
        }
    }
}
