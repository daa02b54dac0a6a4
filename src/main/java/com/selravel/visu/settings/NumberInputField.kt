package com.selravel.visu.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Ein schönes, wiederverwendbares Zahleneingabefeld für Float-Werte mit Increment/Decrement-Buttons.
 * 
 * @param value Der aktuelle Wert
 * @param onValueChange Callback wenn sich der Wert ändert
 * @param label Label für das Textfeld
 * @param modifier Modifier für Anpassungen
 * @param minValue Mindestwert (default: 0.1)
 * @param maxValue Höchstwert (default: 5.0)
 * @param step Schrittweite für Buttons (default: 0.1)
 * @param supportingText Optionaler Hilfetext, der bei ungültiger Eingabe unter dem Feld erscheint
 */
@Composable
fun FloatInputField(
    value: Float,
    onValueChange: (Float) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    minValue: Float = 0.1f,
    maxValue: Float = 5.0f,
    step: Float = 0.1f,
    supportingText: String? = null
) {
    // Lokale Kopie für Textfeld-Editierung
    var textValue by remember { mutableStateOf(value.toString()) }
    // Only a value the field did not report itself replaces the text, so typed or formatted text
    // stays while the caller feeds the reported value back.
    var reportedValue by remember { mutableStateOf(value) }
    if (value != reportedValue) { reportedValue = value; textValue = value.toString() }
    val parsedValue = textValue.toFloatOrNull()
    // The error state follows the typed text, not value, so an empty, unparsable or out-of-range
    // entry stays flagged while value keeps the last accepted number.
    val isError = parsedValue == null || parsedValue !in minValue..maxValue

    // Both buttons step from value, not from the text, so they still work while the field holds an
    // invalid entry. coerceIn throws if minValue is greater than maxValue.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decrement Button
        IconButton(
            onClick = {
                val newValue = (value - step).coerceIn(minValue, maxValue)
                textValue = String.format(Locale.US, "%.1f", newValue)
                reportedValue = newValue
                onValueChange(newValue)
            },
            enabled = value > minValue
        ) {
            // Text is formatted with Locale.US so the decimal dot parses back with toFloatOrNull.
            // Only the shown text is rounded, e.g. 1.0 with step 0.25 reports 0.75 but shows
            // "0.8".
            DecrementIcon()
        }

        // Textfeld für direkte Eingabe
        OutlinedTextField(
            value = textValue,
            onValueChange = { newText ->
                textValue = newText
                newText.toFloatOrNull()?.let { newVal ->
                    if (newVal in minValue..maxValue) {
                        // Text that does not parse or lies outside the range stays on screen but
                        // is never reported.
                        reportedValue = newVal
                        onValueChange(newVal)
                    }
                }
            },
            modifier = Modifier.weight(1f),
            label = { Text(label) },
            singleLine = true,
            isError = isError,
            supportingText = if (isError && supportingText != null) {
                { Text(supportingText) }
            } else null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center)
        )

        // Increment Button
        IconButton(
            onClick = {
                val newValue = (value + step).coerceIn(minValue, maxValue)
                textValue = String.format(Locale.US, "%.1f", newValue)
                reportedValue = newValue
                onValueChange(newValue)
            },
            enabled = value < maxValue
        ) {
            // Disabled at maxValue; below it the sum is clamped, e.g. 4.95 plus 0.1 reports 5.0.
            IncrementIcon()
        }
    }
}

/**
 * Ein schönes Zahleneingabefeld für ganze Zahlen (Int).
 * Identisches Layout wie FloatInputField aber als Integer-Version.
 */
@Composable
fun NumberInputField(
    value: Int,
    onValueChange: (Int) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    minValue: Int = 0,
    maxValue: Int = 100,
    step: Int = 1,
    supportingText: String? = null
) {
    // Lokale Kopie für Textfeld-Editierung
    var textValue by remember { mutableStateOf(value.toString()) }
    var reportedValue by remember { mutableStateOf(value) }
    if (value != reportedValue) { reportedValue = value; textValue = value.toString() }
    // As in the Float version, the error state comes from the text, so an empty field or a decimal
    // such as "1.5" is flagged.
    val parsedValue = textValue.toIntOrNull()
    val isError = parsedValue == null || parsedValue < minValue || parsedValue > maxValue

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decrement Button
        IconButton(
            onClick = {
                val newValue = (value - step).coerceIn(minValue, maxValue)
                textValue = newValue.toString()
                reportedValue = newValue
                onValueChange(newValue)
            },
            enabled = value > minValue
        ) {
            // Clamping means 3 with step 5 reports 0 at the default minimum.
            DecrementIcon()
        }

        // Textfeld für direkte Eingabe
        OutlinedTextField(
            value = textValue,
            onValueChange = { newText ->
                textValue = newText
                newText.toIntOrNull()?.let { newVal ->
                    if (newVal in minValue..maxValue) {
                        // Only parsable, in-range text reaches the caller.
                        reportedValue = newVal
                        onValueChange(newVal)
                    }
                }
            },
            modifier = Modifier.weight(1f),
            label = { Text(label) },
            singleLine = true,
            isError = isError,
            supportingText = if (isError && supportingText != null) {
                { Text(supportingText) }
            } else null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center)
        )

        // Increment Button
        IconButton(
            onClick = {
                val newValue = (value + step).coerceIn(minValue, maxValue)
                textValue = newValue.toString()
                reportedValue = newValue
                onValueChange(newValue)
            },
            enabled = value < maxValue
        ) {
            IncrementIcon()
        }
    }
}
