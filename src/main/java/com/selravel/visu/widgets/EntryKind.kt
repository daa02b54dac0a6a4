package com.selravel.visu.widgets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.DeviceHub
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Description:
 * Kind of a browser tree node.
 *
 * Behavior:
 * - Provides per-kind icon resolution.
 *
 * Arguments:
 * - `icon`: vector icon for the kind.
 */
internal enum class EntryKind(val icon: ImageVector) {
    /**
     * VIRTUAL, FOLDER and OTHER share the Folder icon, so compare the kind itself, not its icon,
     * to tell them apart.
     */
    VIRTUAL(Icons.Default.Folder),
    FOLDER(Icons.Default.Folder),
    CHANNEL(Icons.Default.Cable),
    DEVICE(Icons.Default.DevicesOther),
    ENUM(Icons.Default.DeviceHub),
    INSTANCE(Icons.Default.Settings),
    /**
     * The only kind that BrowserEntry.isPickable accepts.
     */
    STATE(Icons.Default.RadioButtonChecked),
    OTHER(Icons.Default.Folder),
}
