package com.selravel.visu.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selravel.visu.settings.Project

/**
 * One row of the entry list followed by a divider. In pick mode only pickable entries and
 * entries with children are interactable.
 */
@Composable
internal fun LazyItemScope.EntryItemContent(
    items: List<BrowserEntry>,
    index: Int,
    project: Project,
    pickState: Boolean,
    onStatePicked: (String) -> Unit,
    prefix: MutableState<String>,
) {
    val entry = items[index]
    // Outside pick mode every row is interactable. In pick mode, rows that are neither pickable
    // nor have children are not.
    val pickable = !pickState || entry.isPickable || entry.hasChildren
    // prefix is not a key, so the action keeps writing to the MutableState it captured when it was
    // first built.
    val onClick = remember(pickState, entry, onStatePicked) {
        EntryClickAction(pickState, entry, onStatePicked, prefix)
    }
    EntryRow(
        entry,
        project,
        pickable,
        onClick,
    )
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
