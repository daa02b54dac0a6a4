/*
 * Compose UI for choosing and managing named projects. validateProjectName checks a proposed name,
 * ProjectPicker shows the selection with a menu and action buttons, and ProjectNameDialog collects
 * a name. The picker and the dialog only report clicks and edits through callbacks. The caller
 * holds the name list, the selection, the open ProjectDialogMode and the dialog's error, which it
 * takes from validateProjectName. The literal name "default" is handled specially: it gets a
 * localized label, it can't be chosen as a new name, and rename and delete are disabled while it
 * is selected.
 */
package com.selravel.visu.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import com.selravel.visu.R

/** Which project dialog is open: none (null), create, rename or delete. */
enum class ProjectDialogMode {
    CREATE, RENAME, DELETE
}

/** Projects kept at most; createProject refuses a fourth. */
internal const val MAX_PROJECTS = 3

/**
 * Returns the string resource of the first problem with the name, or null when it can be used.
 * currentProjectName is the name being renamed, which may be kept.
 */
fun validateProjectName(name: String, existingNames: Set<String>, currentProjectName: String?): Int? {
    // Every check runs on the trimmed text, so "  Home " is judged as "Home"; the function only
    // returns an error code, and storing the trimmed name is up to the caller.
    val trimmed = name.trim()
    if (trimmed.isEmpty()) return R.string.project_error_name_empty
    // This comes before the reserved and duplicate checks, so a rename may keep its own name even
    // though that name is in existingNames: renaming "Home" to "Home " returns null.
    if (trimmed == currentProjectName) return null
    // The comparison is case-sensitive, so "Default" passes this check and is then only tested for
    // duplicates.
    if (trimmed == "default") return R.string.project_error_name_reserved
    // Exact match, so "home" and "Home" count as different projects.
    if (trimmed in existingNames) return R.string.project_error_name_duplicate
    return null
}

/**
 * Only the exact stored name "default" is shown through a string resource, and every other name is
 * shown verbatim. The function is composable because stringResource needs composition.
 */
@Composable
private fun projectLabel(name: String): String =
    if (name == "default") stringResource(R.string.project_default) else name

/**
 * Read-only field with the selected project and a menu of all projects, followed by the buttons
 * that open the create, rename and delete dialogs. "default" can't be renamed or deleted.
 */
@Composable
fun ProjectPicker(
    projectNames: List<String>,
    selectedProject: String,
    onSelect: (String) -> Unit,
    onCreate: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit
) {
    // The menu's open state belongs to the picker alone, and the caller never sees it.
    var expanded by remember { mutableStateOf(false) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.weight(1f)) {
            // The field is disabled so it takes no focus or keyboard, and clicks reach the
            // clickable modifier, which toggles the menu. The disabled colors are overridden so
            // the field still looks active.
            OutlinedTextField(
                value = projectLabel(selectedProject),
                onValueChange = { },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded },
                enabled = false,
                readOnly = true,
                label = { Text(stringResource(R.string.project)) },
                trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
                colors = OutlinedTextFieldDefaults.colors(
                    disabledTextColor = MaterialTheme.colorScheme.onSurface,
                    disabledBorderColor = MaterialTheme.colorScheme.outline,
                    disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            )
            // A dismiss closes the menu without calling onSelect.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Every name is listed, including the selected one, and choosing it calls onSelect
                // again with the same name.
                projectNames.forEach { name ->
                    DropdownMenuItem(
                        text = { Text(projectLabel(name)) },
                        onClick = {
                            expanded = false
                            onSelect(name)
                        }
                    )
                }
            }
        }
        // Create is disabled once the list holds MAX_PROJECTS names: ["default", "a", "b"] has
        // size 3, so the button is greyed out.
        IconButton(onClick = onCreate, enabled = projectNames.size < MAX_PROJECTS) {
            Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.project_create))
        }
        // This compares the raw stored name, the same literal that projectLabel and
        // validateProjectName treat as reserved.
        IconButton(onClick = onRename, enabled = selectedProject != "default") {
            Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.project_rename))
        }
        // Delete follows the same rule as rename, so the "default" project can never be removed
        // from this picker.
        IconButton(onClick = onDelete, enabled = selectedProject != "default") {
            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.project_delete))
        }
    }
}

/**
 * Dialog with one name field; error is the string resource returned by validateProjectName.
 */
@Composable
fun ProjectNameDialog(
    title: String,
    placeholder: String,
    confirmText: String,
    name: String,
    error: Int?,
    onNameChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Confirm stays enabled even when error is non-null, so the caller's onConfirm must check the
    // error itself. Back or a tap outside calls onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(placeholder) },
                singleLine = true,
                isError = error != null,
                supportingText = error?.let { { Text(stringResource(it)) } }
            )
        }
    )
}
