package com.selravel.visu.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Adds a new empty project and selects it; at most three projects are kept.
// The edits of the currently selected project are stored before switching.
private fun createProject(
	onSave: (UserSettings, needsReload: Boolean) -> Unit,
	settings: MutableState<UserSettings>,
	keepOpen: MutableState<Boolean>,
	language: MutableState<Languages>,
	host: MutableState<String>,
	secure: MutableState<Boolean>,
	autoStart: MutableState<Boolean>,
	selectedName: MutableState<String>,
	project: Project,
	title: MutableState<String>,
	url: MutableState<String>,
	user: MutableState<String>,
	password: MutableState<String>,
	path: MutableState<String>,
	theme: MutableState<String>,
	cloudType: MutableState<CloudType>,
	cloudUrl: MutableState<String>,
	appType: MutableState<AppType>,
	appName: MutableState<String>,
	appId: MutableState<String>,
	topBarVisibility: MutableState<BarVisibilityType>,
	topBarTitle: MutableState<String>,
	bottomBarVisibility: MutableState<BarVisibilityType>,
	orientation: MutableState<Orientation>,
	fullscreen: MutableState<Boolean>,
	keepScreenOn: MutableState<Boolean>,
	showStatus: MutableState<Boolean>,
	statusText: MutableState<String>,
	darkMode: MutableState<Boolean>,
	scaleX: MutableState<Float>,
	scaleY: MutableState<Float>,
	hapticFeedback: MutableState<Boolean>,
	soundOn: MutableState<Boolean>,
	vibrate: MutableState<Boolean>,
	animate: MutableState<Boolean>,
	columns: MutableState<Int>,
	rows: MutableState<Int>,
	spacing: MutableState<Int>,
	allowZoom: MutableState<Boolean>,
	allowScroll: MutableState<Boolean>,
	allowRotate: MutableState<Boolean>,
	allowSwipe: MutableState<Boolean>,
	showHeader: MutableState<Boolean>,
	showFooter: MutableState<Boolean>,
	showMenu: MutableState<Boolean>,
	name: String
) {
	// The limit counts only stored projects, so the check runs before the current edits are merged
	// in.
	if (readSettings(settings).projects.size >= 3) return
	// The selected project's unsaved edits are stored under its current name before the new entry
	// is added. The map sum lets the last pair win: a name that already exists, even the selected
	// one, is reset to an empty Project().
	onSave(
		snapshotTopLevel(settings, keepOpen, language, host, secure, autoStart, null).copy(
			projects = readSettings(settings).projects +
				(readSelectedName(selectedName) to snapshotCurrentProject(
					project, title, url, user, password, path, theme, cloudType, cloudUrl, appType, appName,
					appId, topBarVisibility, topBarTitle, bottomBarVisibility, orientation, fullscreen,
					keepScreenOn, showStatus, statusText, darkMode, scaleX, scaleY, hapticFeedback, soundOn,
					vibrate, animate, columns, rows, spacing, allowZoom, allowScroll, allowRotate, allowSwipe,
					showHeader, showFooter, showMenu
				)) +
				(name to Project()),
			selectedProject = name
		),
		true
	)
	// The local selection changes only after saving, because the snapshot above must be keyed
	// under the old selected name.
	writeSelectedName(selectedName, name)
}

// Removes a project; the "default" project can't be deleted. Deleting the selected project
// falls back to "default".
private fun deleteProject(
	onSave: (UserSettings, needsReload: Boolean) -> Unit,
	selectedName: MutableState<String>,
	settings: MutableState<UserSettings>,
	project: Project,
	title: MutableState<String>,
	url: MutableState<String>,
	user: MutableState<String>,
	password: MutableState<String>,
	path: MutableState<String>,
	theme: MutableState<String>,
	cloudType: MutableState<CloudType>,
	cloudUrl: MutableState<String>,
	appType: MutableState<AppType>,
	appName: MutableState<String>,
	appId: MutableState<String>,
	topBarVisibility: MutableState<BarVisibilityType>,
	topBarTitle: MutableState<String>,
	bottomBarVisibility: MutableState<BarVisibilityType>,
	orientation: MutableState<Orientation>,
	fullscreen: MutableState<Boolean>,
	keepScreenOn: MutableState<Boolean>,
	showStatus: MutableState<Boolean>,
	statusText: MutableState<String>,
	darkMode: MutableState<Boolean>,
	scaleX: MutableState<Float>,
	scaleY: MutableState<Float>,
	hapticFeedback: MutableState<Boolean>,
	soundOn: MutableState<Boolean>,
	vibrate: MutableState<Boolean>,
	animate: MutableState<Boolean>,
	columns: MutableState<Int>,
	rows: MutableState<Int>,
	spacing: MutableState<Int>,
	allowZoom: MutableState<Boolean>,
	allowScroll: MutableState<Boolean>,
	allowRotate: MutableState<Boolean>,
	allowSwipe: MutableState<Boolean>,
	showHeader: MutableState<Boolean>,
	showFooter: MutableState<Boolean>,
	showMenu: MutableState<Boolean>,
	keepOpen: MutableState<Boolean>,
	language: MutableState<Languages>,
	host: MutableState<String>,
	secure: MutableState<Boolean>,
	autoStart: MutableState<Boolean>,
	name: String
) {
	// This keeps "default" as the fallback selection that the delete below relies on.
	if (name == "default") return
	// The selection stays where it is unless the deleted project is the selected one.
	val next = if (readSelectedName(selectedName) != name) readSelectedName(selectedName) else "default"
	// Deleting the selected project drops its unsaved edits. Otherwise the current edits are
	// stored first so they survive the reload. Removing a name that is not in the map changes
	// nothing but still saves and reloads.
	val projects =
		if (readSelectedName(selectedName) == name) readSettings(settings).projects
		else readSettings(settings).projects +
			(readSelectedName(selectedName) to snapshotCurrentProject(
				project, title, url, user, password, path, theme, cloudType, cloudUrl, appType, appName,
				appId, topBarVisibility, topBarTitle, bottomBarVisibility, orientation, fullscreen,
				keepScreenOn, showStatus, statusText, darkMode, scaleX, scaleY, hapticFeedback, soundOn,
				vibrate, animate, columns, rows, spacing, allowZoom, allowScroll, allowRotate, allowSwipe,
				showHeader, showFooter, showMenu
			))
	onSave(
		snapshotTopLevel(settings, keepOpen, language, host, secure, autoStart, null).copy(
			projects = projects - name,
			selectedProject = next
		),
		true
	)
	// The local selection is updated after saving, mirroring selectedProject in the saved
	// settings.
	writeSelectedName(selectedName, next)
}

// Moves a project to a new name; the "default" project keeps its name.
private fun renameProject(
	onSave: (UserSettings, needsReload: Boolean) -> Unit,
	selectedName: MutableState<String>,
	project: Project,
	title: MutableState<String>,
	url: MutableState<String>,
	user: MutableState<String>,
	password: MutableState<String>,
	path: MutableState<String>,
	theme: MutableState<String>,
	cloudType: MutableState<CloudType>,
	cloudUrl: MutableState<String>,
	appType: MutableState<AppType>,
	appName: MutableState<String>,
	appId: MutableState<String>,
	topBarVisibility: MutableState<BarVisibilityType>,
	topBarTitle: MutableState<String>,
	bottomBarVisibility: MutableState<BarVisibilityType>,
	orientation: MutableState<Orientation>,
	fullscreen: MutableState<Boolean>,
	keepScreenOn: MutableState<Boolean>,
	showStatus: MutableState<Boolean>,
	statusText: MutableState<String>,
	darkMode: MutableState<Boolean>,
	scaleX: MutableState<Float>,
	scaleY: MutableState<Float>,
	hapticFeedback: MutableState<Boolean>,
	soundOn: MutableState<Boolean>,
	vibrate: MutableState<Boolean>,
	animate: MutableState<Boolean>,
	columns: MutableState<Int>,
	rows: MutableState<Int>,
	spacing: MutableState<Int>,
	allowZoom: MutableState<Boolean>,
	allowScroll: MutableState<Boolean>,
	allowRotate: MutableState<Boolean>,
	allowSwipe: MutableState<Boolean>,
	showHeader: MutableState<Boolean>,
	showFooter: MutableState<Boolean>,
	showMenu: MutableState<Boolean>,
	settings: MutableState<UserSettings>,
	keepOpen: MutableState<Boolean>,
	language: MutableState<Languages>,
	host: MutableState<String>,
	secure: MutableState<Boolean>,
	autoStart: MutableState<Boolean>,
	oldName: String,
	newName: String
) {
	// Renaming to the same name would otherwise remove and re-add the entry for nothing.
	if (oldName == "default" || newName == oldName) return
	// Renaming the selected project carries its live, unsaved field values. Any other project is
	// taken from storage, and an unknown oldName ends the call without saving.
	val renamed =
		if (readSelectedName(selectedName) == oldName) snapshotCurrentProject(
			project, title, url, user, password, path, theme, cloudType, cloudUrl, appType, appName,
			appId, topBarVisibility, topBarTitle, bottomBarVisibility, orientation, fullscreen,
			keepScreenOn, showStatus, statusText, darkMode, scaleX, scaleY, hapticFeedback, soundOn,
			vibrate, animate, columns, rows, spacing, allowZoom, allowScroll, allowRotate, allowSwipe,
			showHeader, showFooter, showMenu
		)
		else readSettings(settings).projects[oldName] ?: return
	// The selected project's edits are stored under its own name before oldName is removed. If it
	// is the one being renamed, only the old key is dropped, since its edits travel in renamed.
	val projects =
		if (readSelectedName(selectedName) == oldName) readSettings(settings).projects - oldName
		else readSettings(settings).projects +
			(readSelectedName(selectedName) to snapshotCurrentProject(
				project, title, url, user, password, path, theme, cloudType, cloudUrl, appType, appName,
				appId, topBarVisibility, topBarTitle, bottomBarVisibility, orientation, fullscreen,
				keepScreenOn, showStatus, statusText, darkMode, scaleX, scaleY, hapticFeedback, soundOn,
				vibrate, animate, columns, rows, spacing, allowZoom, allowScroll, allowRotate, allowSwipe,
				showHeader, showFooter, showMenu
			)) - oldName
	// The selection follows the project to its new name. Renaming another project leaves the
	// selection unchanged.
	val selected = if (readSelectedName(selectedName) == oldName) newName else readSelectedName(selectedName)
	// If newName already exists, that entry is replaced by the renamed project, because the later
	// pair in a map sum wins.
	onSave(
		snapshotTopLevel(settings, keepOpen, language, host, secure, autoStart, null).copy(
			projects = projects + (newName to renamed),
			selectedProject = selected
		),
		true
	)
	// The local selection is set only after saving, to match the saved selectedProject.
	writeSelectedName(selectedName, selected)
}

private fun saveTab(
	onSave: (UserSettings, needsReload: Boolean) -> Unit,
	settings: MutableState<UserSettings>,
	index: Int
) {
	// Only the stored settings with the new tab index are saved. Edits held in the field states
	// are not merged in here.
	onSave(readSettings(settings).copy(selectedTab = index), true)
}

// Project picker above the tab row of the settings screen.
@Composable
private fun ProjectTabHeader(
	project: Project,
	onSave: (UserSettings, needsReload: Boolean) -> Unit,
	settings: MutableState<UserSettings>,
	selectedName: MutableState<String>,
	keepOpen: MutableState<Boolean>,
	language: MutableState<Languages>,
	host: MutableState<String>,
	secure: MutableState<Boolean>,
	autoStart: MutableState<Boolean>,
	title: MutableState<String>,
	url: MutableState<String>,
	user: MutableState<String>,
	password: MutableState<String>,
	path: MutableState<String>,
	theme: MutableState<String>,
	cloudType: MutableState<CloudType>,
	cloudUrl: MutableState<String>,
	appType: MutableState<AppType>,
	appName: MutableState<String>,
	appId: MutableState<String>,
	topBarVisibility: MutableState<BarVisibilityType>,
	topBarTitle: MutableState<String>,
	bottomBarVisibility: MutableState<BarVisibilityType>,
	orientation: MutableState<Orientation>,
	fullscreen: MutableState<Boolean>,
	keepScreenOn: MutableState<Boolean>,
	showStatus: MutableState<Boolean>,
	statusText: MutableState<String>,
	darkMode: MutableState<Boolean>,
	scaleX: MutableState<Float>,
	scaleY: MutableState<Float>,
	hapticFeedback: MutableState<Boolean>,
	soundOn: MutableState<Boolean>,
	vibrate: MutableState<Boolean>,
	animate: MutableState<Boolean>,
	columns: MutableState<Int>,
	rows: MutableState<Int>,
	spacing: MutableState<Int>,
	allowZoom: MutableState<Boolean>,
	allowScroll: MutableState<Boolean>,
	allowRotate: MutableState<Boolean>,
	allowSwipe: MutableState<Boolean>,
	showHeader: MutableState<Boolean>,
	showFooter: MutableState<Boolean>,
	showMenu: MutableState<Boolean>,
	dialogName: MutableState<String>,
	dialogIndex: MutableState<Int?>,
	dialogMode: MutableState<ProjectDialogMode>,
	renameSource: MutableState<String>,
	tabIndex: MutableIntState,
	tabNames: List<String>
) {
	Column {
		// Names are listed case-insensitively, so "alpha" and "Beta" sort as a reader expects.
		ProjectPicker(
			readSettings(settings).projects.keys.sortedBy { it.lowercase() },
			readSelectedName(selectedName),
			{
				// Switching projects goes through selectProject, which receives every field state
				// so the current edits can be handled before the switch.
				selectProject(
					onSave, selectedName, settings, keepOpen, language, host, secure, autoStart, project,
					title, url, user, password, path, theme, cloudType, cloudUrl, appType, appName, appId,
					topBarVisibility, topBarTitle, bottomBarVisibility, orientation, fullscreen, keepScreenOn,
					showStatus, statusText, darkMode, scaleX, scaleY, hapticFeedback, soundOn, vibrate, animate,
					columns, rows, spacing, allowZoom, allowScroll, allowRotate, allowSwipe, showHeader,
					showFooter, showMenu, it
				)
			},
			{
				// The create dialog always opens blank, with no index carried over from an earlier
				// dialog.
				writeDialogName(dialogName, "")
				writeDialogIndex(dialogIndex, null)
				writeDialogMode(dialogMode, ProjectDialogMode.CREATE)
			},
			{
				// Rename and delete both record the selection at the moment of the click. A later
				// switch of project then can't retarget the dialog.
				writeRenameSource(renameSource, readSelectedName(selectedName))
				// The rename field starts with the current name, so the user edits rather than
				// retypes it.
				writeDialogName(dialogName, readSelectedName(selectedName))
				writeDialogIndex(dialogIndex, null)
				writeDialogMode(dialogMode, ProjectDialogMode.RENAME)
			},
			{
				writeRenameSource(renameSource, readSelectedName(selectedName))
				// Delete sets no dialog name and only needs the recorded source.
				writeDialogMode(dialogMode, ProjectDialogMode.DELETE)
			}
		)
		// The row reads the same tab index state that the click handler writes.
		TabRow(selectedTabIndex = readTabIndex(tabIndex)) {
			// A click sets the local index first so the row updates at once, then saves it with
			// needsReload set.
			tabNames.forEachIndexed { index, name ->
				Tab(
					selected = readTabIndex(tabIndex) == index,
					onClick = {
						tabIndex.intValue = index
						saveTab(onSave, settings, index)
					},
					text = { Text(name) }
				)
			}
		}
	}
}
