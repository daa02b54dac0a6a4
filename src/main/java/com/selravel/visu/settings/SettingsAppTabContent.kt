/*
 * Builds the settings tab where the user picks an app type, a project name and a postfix, using
 * Compose Material 3 fields and menus. The chosen values stay with the caller: each control shows
 * the value passed in and reports edits through a callback, so a change only appears once the
 * caller passes the new value back. SettingsAppTabContent keeps only the fetched project-name list
 * and the last selection-triggered fetch job in its own state. It fills the list through
 * getVisProjects, both from a LaunchedEffect keyed on type and connection data and directly when a
 * type is picked. For VIS and VIS_2 it then shows ProjectNameDropdown if the list is non-empty, or
 * a free text field if not.
 */
package com.selravel.visu.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.selravel.visu.getVisProjects
import com.selravel.visu.R

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Größe der App-Icons in Dropdown und Textfeld (LeadingIcon). */
private val APP_ICON_SIZE = 24.dp

/**
 * Maps each AppType to its drawable for the text field and the menu. The when is an expression
 * with no else branch, so adding an AppType constant breaks compilation here until it has an icon.
 */
private fun appTypeIconRes(appType: AppType): Int = when (appType) {
    AppType.VIS_2 -> R.drawable.vis_2
    AppType.VIS -> R.drawable.vis
    AppType.DEVICES -> R.drawable.devices
    AppType.HABPANEL -> R.drawable.habpanel
    AppType.IQONTROL -> R.drawable.iqontrol
    AppType.LOVELACE -> R.drawable.lovelace
    AppType.JARVIS -> R.drawable.jarvis
    AppType.MATERIAL -> R.drawable.material
}

/**
 * Shows the current appType in a read-only field that opens a fixed menu of all app types. It
 * never stores the selection itself: picking an item only calls onAppTypeChange and closes the
 * menu, and the label and icon change only when the caller recomposes with the new appType.
 */
@Composable
fun AppDropdown(
    appType: AppType = AppType.VIS_2,
    onAppTypeChange: (AppType) -> Unit
) {
    // The open/closed flag lives only in this composable; remember keeps it across recompositions
    // but not across a configuration change, so the menu reopens closed.
    var expanded by remember { mutableStateOf(false) }
    // Display text for the field; the strings match the item texts in the menu below, so the field
    // reads the same as the picked entry.
    val selected = when (appType) {
        AppType.VIS_2 -> "vis-2"
        AppType.VIS -> "vis"
        AppType.DEVICES -> "devices"
        AppType.HABPANEL -> "HABPanel"
        AppType.IQONTROL -> "iQontrol"
        AppType.LOVELACE -> "Lovelace"
        AppType.JARVIS -> "Jarvis"
        AppType.MATERIAL -> "Material"
    }

    // The Box puts the menu in the same place as the field, so the menu opens below it rather than
    // elsewhere in the Column.
    Box {
        // enabled = false keeps the field from taking focus or opening the keyboard, so a tap
        // reaches the clickable modifier and toggles the menu. The disabled* colors are set to the
        // normal surface and outline colors so the field does not look greyed out.
        OutlinedTextField(
            value = selected,
            onValueChange = { },
            readOnly = true,
            enabled = false,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            label = { Text("App") },
            leadingIcon = {
                Image(
                    painter = painterResource(appTypeIconRes(appType)),
                    contentDescription = null,
                    modifier = Modifier.size(APP_ICON_SIZE)
                )
            },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                disabledBorderColor = MaterialTheme.colorScheme.outline,
                disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )
        // Tapping outside the menu or pressing back calls onDismissRequest, which only closes the
        // menu and leaves the selection unchanged.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Each item reports its own type and closes the menu. The entry that equals the
            // current appType gets a primary background at 12% alpha and primary text; all others
            // use onSurface. For example, with appType = VIS only the "vis" row is tinted.
            DropdownMenuItem(
                text = { Text("vis-2") },
                onClick = {
                    onAppTypeChange(AppType.VIS_2)
                    expanded = false
                },
                leadingIcon = {
                    Image(painterResource(R.drawable.vis_2), contentDescription = null, modifier = Modifier.size(APP_ICON_SIZE))
                },
                modifier = if (appType == AppType.VIS_2) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                colors = MenuDefaults.itemColors(
                    textColor = if (appType == AppType.VIS_2) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
            )
            DropdownMenuItem(
                text = { Text("vis") },
                onClick = {
                    onAppTypeChange(AppType.VIS)
                    expanded = false
                },
                leadingIcon = {
                    Image(painterResource(R.drawable.vis), contentDescription = null, modifier = Modifier.size(APP_ICON_SIZE))
                },
                modifier = if (appType == AppType.VIS) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                colors = MenuDefaults.itemColors(
                    textColor = if (appType == AppType.VIS) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
            )
            DropdownMenuItem(
                text = { Text("devices") },
                onClick = {
                    onAppTypeChange(AppType.DEVICES)
                    expanded = false
                },
                leadingIcon = {
                    Image(painterResource(R.drawable.devices), contentDescription = null, modifier = Modifier.size(APP_ICON_SIZE))
                },
                modifier = if (appType == AppType.DEVICES) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                colors = MenuDefaults.itemColors(
                    textColor = if (appType == AppType.DEVICES) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
            )
            // Lovelace is listed before HABPanel here, unlike the order of the when branches
            // above; this listing order is the order the user sees.
            DropdownMenuItem(
                text = { Text("Lovelace") },
                onClick = {
                    onAppTypeChange(AppType.LOVELACE)
                    expanded = false
                },
                leadingIcon = {
                    Image(painterResource(R.drawable.lovelace), contentDescription = null, modifier = Modifier.size(APP_ICON_SIZE))
                },
                modifier = if (appType == AppType.LOVELACE) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                colors = MenuDefaults.itemColors(
                    textColor = if (appType == AppType.LOVELACE) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
            )
            DropdownMenuItem(
                text = { Text("HABPanel") },
                onClick = {
                    onAppTypeChange(AppType.HABPANEL)
                    expanded = false
                },
                leadingIcon = {
                    Image(painterResource(R.drawable.habpanel), contentDescription = null, modifier = Modifier.size(APP_ICON_SIZE))
                },
                modifier = if (appType == AppType.HABPANEL) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                colors = MenuDefaults.itemColors(
                    textColor = if (appType == AppType.HABPANEL) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
            )
            DropdownMenuItem(
                text = { Text("iQontrol") },
                onClick = {
                    onAppTypeChange(AppType.IQONTROL)
                    expanded = false
                },
                leadingIcon = {
                    Image(painterResource(R.drawable.iqontrol), contentDescription = null, modifier = Modifier.size(APP_ICON_SIZE))
                },
                modifier = if (appType == AppType.IQONTROL) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                colors = MenuDefaults.itemColors(
                    textColor = if (appType == AppType.IQONTROL) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
            )
            DropdownMenuItem(
                text = { Text("Jarvis") },
                onClick = {
                    onAppTypeChange(AppType.JARVIS)
                    expanded = false
                },
                leadingIcon = {
                    Image(painterResource(R.drawable.jarvis), contentDescription = null, modifier = Modifier.size(APP_ICON_SIZE))
                },
                modifier = if (appType == AppType.JARVIS) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                colors = MenuDefaults.itemColors(
                    textColor = if (appType == AppType.JARVIS) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
            )
            DropdownMenuItem(
                text = { Text("Material") },
                onClick = {
                    onAppTypeChange(AppType.MATERIAL)
                    expanded = false
                },
                leadingIcon = {
                    Image(painterResource(R.drawable.material), contentDescription = null, modifier = Modifier.size(APP_ICON_SIZE))
                },
                modifier = if (appType == AppType.MATERIAL) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                colors = MenuDefaults.itemColors(
                    textColor = if (appType == AppType.MATERIAL) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
            )
        }
    }
}

/**
 * Works like AppDropdown but builds its items from appProjectNames instead of a fixed set. The
 * field shows appProjectName even if that name is not in the list; in that case no item is
 * highlighted.
 */
@Composable
fun ProjectNameDropdown(
    appProjectName: String = "main",
    appProjectNames: List<String> = listOf("main"),
    onAppProjectNameChange: (String) -> Unit
) {
    // Separate from AppDropdown's flag, so opening one menu does not open the other.
    var expanded by remember { mutableStateOf(false) }

    // Anchors the menu to the project field, as in AppDropdown.
    Box {
        // Disabled but clickable for the same reason as the app field; it has no leading icon,
        // unlike the app field and the free-text project field.
        OutlinedTextField(
            value = appProjectName,
            onValueChange = { },
            readOnly = true,
            enabled = false,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            label = { Text("Projekt") },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                disabledBorderColor = MaterialTheme.colorScheme.outline,
                disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )
        // Dismissing only closes the menu; onAppProjectNameChange is called only when an item is
        // clicked.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Items follow the list order. Highlighting compares strings, so if the list holds
            // "main" twice, both rows are tinted. An empty list would give an empty menu, but
            // SettingsAppTabContent shows this dropdown only when the list is non-empty.
            appProjectNames.forEach { name ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        onAppProjectNameChange(name)
                        expanded = false
                    },
                    modifier = if (appProjectName == name) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier,
                    colors = MenuDefaults.itemColors(
                        textColor = if (appProjectName == name) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                    )
                )
            }
        }
    }
}

/**
 * Inhalt des Tabs „App“ (appType, appProjectName, appPostfix).
 */
@Composable
fun SettingsAppTabContent(
    appType: AppType,
    onAppTypeChange: (AppType) -> Unit,
    localUrl: String,
    localUsername: String?,
    localPassword: String?,
    appProjectName: String,
    onAppProjectNameChange: (String) -> Unit,
    appPostfix: String = "",
    onAppPostfixChange: (String) -> Unit
) {
    // Jobs launched in this scope are cancelled when the composable leaves the composition, so a
    // pending fetch cannot write to a tab that is gone.
    val coroutineScope = rememberCoroutineScope()
    // Starts empty, so until the first fetch returns a non-empty list, the free-text project field
    // is shown.
    var appProjectNames by remember { mutableStateOf<List<String>>(emptyList()) }
    // Holds only the most recent fetch started from a type selection, so the next selection can
    // cancel it.
    var selectionFetch by remember { mutableStateOf<Job?>(null) }
    // Derived again on each recomposition from the appType passed in. For the other six types, no
    // project control is shown, though the list is still fetched.
    val showProjectDropdown = appType == AppType.VIS || appType == AppType.VIS_2

    // Runs on first composition and again whenever the type, URL or credentials change, cancelling
    // its previous run first. It does not cancel selectionFetch, and that job does not cancel it,
    // so whichever finishes last sets the list.
    LaunchedEffect(appType, localUrl, localUsername, localPassword) {
        appProjectNames = getVisProjects(appType, localUrl, localUsername, localPassword)
    }

    // The app field, the optional project control and the postfix field are stacked with 16 dp
    // between them.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppDropdown(
            appType = appType,
            onAppTypeChange = { newType ->
                onAppTypeChange(newType)
                // A fetch for an earlier selection is cancelled, so its late list cannot replace
                // this one.
                selectionFetch?.cancel()
                selectionFetch = coroutineScope.launch {
                    // The LaunchedEffect also refetches once the parent passes the new appType
                    // back in, so one selection can start two fetches of the same list.
                    appProjectNames = getVisProjects(newType, localUrl, localUsername, localPassword)
                }
            }
        )
        // Two levels of choice: the project control appears only for VIS and VIS_2, and then its
        // form depends on the list. For example, VIS_2 with ["main", "test"] fetched shows the
        // dropdown, while an empty result shows the editable field.
        if (showProjectDropdown) {
            if (appProjectNames.isNotEmpty()) {
                ProjectNameDropdown(
                    appProjectName = appProjectName,
                    appProjectNames = appProjectNames,
                    onAppProjectNameChange = onAppProjectNameChange
                )
            } else {
                // Used when no names were fetched, so the user can still type a project name. Each
                // keystroke goes to onAppProjectNameChange, and the text shown is whatever the
                // caller passes back.
                OutlinedTextField(
                    value = appProjectName,
                    onValueChange = { onAppProjectNameChange(it) },
                    readOnly = false,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Projekt") },
                    leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                    singleLine = true
                )
            }
        }
        // Shown for every app type. The caller's callback is passed directly, so each edit goes
        // straight to the caller, as with the free-text project field.
        OutlinedTextField(
            value = appPostfix,
            onValueChange = onAppPostfixChange,
            readOnly = false,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Postfix") },
            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
            singleLine = true
        )
    }
}
