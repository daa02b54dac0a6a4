package com.selravel.visu.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selravel.visu.R
import java.util.Locale

@Composable
fun OtherTabContent(
    modifier: Modifier,
    state: WebViewState,
    onVisuUrlChange: (String) -> Unit,
    onVisuDarkModeChange: (Boolean?) -> Unit,
    onWebpageViewPluginChange: (Boolean) -> Unit,
    onWebpageViewFullscreenChange: (Boolean) -> Unit,
    onLocaleChange: (Languages) -> Unit,
    onDrawWithCacheChange: (Boolean) -> Unit,
    onbrowserCacheChange: (Boolean) -> Unit
) {
    // Only Success renders content. Empty, Error and Loading leave the tab blank.
    when (state) {
        Empty -> Unit
        is Error -> Unit
        Loading -> Unit
        is Success -> {
            val scrollState = rememberScrollState()

            Column(
                modifier = modifier
                    .verticalScroll(scrollState)
            ) {
                LocaleModeDropdown(languages = state.data.locale, onLocaleChange = onLocaleChange, modifier = Modifier.padding(horizontal = 10.dp))
            }
        }
    }
}

/**
 * Read-only dropdown for the nullable dim mode. Picking an item reports the new value and closes
 * the menu.
 */
@Composable
private fun WebPageDimDropdown(
    currentState: Boolean?,
    onStateChange: (Boolean?) -> Unit,
    modifier: Modifier = Modifier
) {
    var dropdownExpand by remember { mutableStateOf(false) }
    var currentStateString = ""

    // Three states, where null turns dimming off, true darkens and false brightens. The menu items
    // below pass the same values back.
    when (currentState) {
        null -> {
            currentStateString = stringResource(R.string.dim_mode_off)
        }
        true -> {
            currentStateString = stringResource(R.string.dim_mode_on_darker)
        }
        false -> {
            currentStateString = stringResource(R.string.dim_mode_on_brighter)
        }
    }

    // The field shows only unfocused colors. Its disabled look comes from the Material defaults.
    Box (modifier = modifier) {
        OutlinedTextField(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { dropdownExpand = !dropdownExpand },
            value = currentStateString,
            readOnly = true,
            enabled = false,
            label = { Text(stringResource(R.string.dim_mode_settings)) },
            onValueChange = { },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) },
            singleLine = false,
            colors = OutlinedTextFieldDefaults.colors(
                // TODO: make this more generic for all settings, or add to global UI-Theme color management
                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                unfocusedTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                unfocusedLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                unfocusedSupportingTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        )
        // Tapping outside the menu closes it without calling onStateChange.
        DropdownMenu(
            expanded = dropdownExpand,
            onDismissRequest = { dropdownExpand = false },
            modifier = Modifier
                .fillMaxWidth()
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.dim_mode_off), style = MaterialTheme.typography.bodyLarge) },
                onClick = {
                    onStateChange(null)
                    dropdownExpand = false
                }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.dim_mode_on_darker), style = MaterialTheme.typography.bodyLarge) },
                onClick = {
                    onStateChange(true)
                    dropdownExpand = false
                }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.dim_mode_on_brighter), style = MaterialTheme.typography.bodyLarge) },
                onClick = {
                    onStateChange(false)
                    dropdownExpand = false
                }
            )
        }
    }
}

/**
 * Dropdown for the app language, where null stands for the system language. Each pick calls
 * onLocaleChange and closes the menu.
 */
@Composable
fun LocaleModeDropdown(
    languages: Languages?,
    onLocaleChange: (Languages) -> Unit,
    modifier: Modifier = Modifier
) {
    // Open/closed state survives recomposition but resets on configuration change, since it uses
    // remember and not rememberSaveable.
    var dropdownExpand by remember { mutableStateOf(false) }
    // Read once per entry into composition. A later change of the device language shows only after
    // this composable leaves and re-enters composition.
    var systemLocale = remember { Locale.getDefault().language }
    // Only these three language codes get a display name. Any other code, such as "fr", is shown
    // as the raw code.
    when (systemLocale) {
        "en" -> systemLocale = "english"
        "de" -> systemLocale = "deutsch"
        "ru" -> systemLocale = "русский"
    }
    // The when must cover null and every Languages entry, so adding an entry means adding a branch
    // here.
    val currentStateString = when (languages) {
        // Null means no explicit choice, so the label shows the system language name from above in
        // parentheses.
        null -> stringResource(R.string.language_system) + " (" + systemLocale + ")"
        Languages.DEUTSCH -> "deutsch"
        Languages.ENGLISH -> "english"
        Languages.RUSSIAN -> "русский"
    }

    Box (modifier = modifier) {
        // The field is disabled so it never takes focus or opens a keyboard, which lets the
        // clickable modifier toggle the menu. The disabled colors keep it from looking greyed out.
        OutlinedTextField(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { dropdownExpand = !dropdownExpand },
            value = currentStateString,
            readOnly = true,
            enabled = false,
            label = { Text(stringResource(R.string.language_settings)) },
            onValueChange = { },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) },
            singleLine = false,
            colors = OutlinedTextFieldDefaults.colors(
                // TODO: make this more generic for all settings
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                disabledBorderColor = MaterialTheme.colorScheme.outline,
                disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        )
        DropdownMenu(
            expanded = dropdownExpand,
            onDismissRequest = { dropdownExpand = false },
            modifier = Modifier
                .fillMaxWidth()
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.language_system) + " (" + systemLocale + ")", style = MaterialTheme.typography.bodyLarge) },
                onClick = {
                    onLocaleChange(Languages.ENGLISH)
                    dropdownExpand = false
                }
            )
            DropdownMenuItem(
                text = { Text("english", style = MaterialTheme.typography.bodyLarge) },
                onClick = {
                    onLocaleChange(Languages.ENGLISH)
                    dropdownExpand = false
                }
            )
            DropdownMenuItem(
                text = { Text("deutsch", style = MaterialTheme.typography.bodyLarge) },
                onClick = {
                    onLocaleChange(Languages.DEUTSCH)
                    dropdownExpand = false
                }
            )
            DropdownMenuItem(
                text = { Text("русский", style = MaterialTheme.typography.bodyLarge) },
                onClick = {
                    onLocaleChange(Languages.RUSSIAN)
                    dropdownExpand = false
                }
            )
        }
    }
}
