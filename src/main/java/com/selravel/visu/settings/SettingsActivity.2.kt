package com.selravel.visu.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selravel.visu.R

// Index of the tab for matter fabrics.
private const val MATTER_TAB_INDEX = 4
/**
 * The setter is private to this file, so other files can only read the value.
 */
var hasBiometrics by mutableStateOf(false)
	private set

@Composable
fun ShowMessageDialog(message: String, showCheckbox: Boolean = false, onDismiss: (Boolean) -> Unit) {

	// Starts unticked each time the dialog enters composition, and survives recompositions while
	// it stays shown.
	var checkBoxValue by remember { mutableStateOf(false) }

	// Dismissing by back press or an outside tap always reports false, so only the OK button can
	// pass on a ticked checkbox.
	AlertDialog(
		onDismissRequest = { onDismiss(false) },
		confirmButton = {
			TextButton(onClick = { onDismiss(checkBoxValue) }) {
				Text(text = stringResource(id = R.string.btn_ok))
			}
		},
		title = {
			Text(
				text = stringResource(id = R.string.info),
				style = MaterialTheme.typography.headlineSmall
			)
		},
		text = {

			Column(
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start
			) {
				Text(text = message)
				if (showCheckbox) {
					Spacer(modifier = Modifier.height(16.dp))
					// The whole row toggles the value, so tapping the label also ticks or unticks
					// the box.
					Row(
						modifier = Modifier.clickable { checkBoxValue = !checkBoxValue },
						verticalAlignment = Alignment.CenterVertically
					) {
						Checkbox(checked = checkBoxValue, onCheckedChange = { checkBoxValue = it })
						Text(
							text = stringResource(id = R.string.do_not_show_again),
							modifier = Modifier.padding(start = 8.dp)
						)
					}
				}
			}
		},
	)
}
