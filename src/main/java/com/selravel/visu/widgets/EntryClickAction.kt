package com.selravel.visu.widgets

import androidx.compose.runtime.MutableState

/** Row tap: in pick mode a state is returned, otherwise an entry with children is opened. */
internal class EntryClickAction(
    private val pickState: Boolean,
    private val entry: BrowserEntry,
    private val onStatePicked: (String) -> Unit,
    private val prefix: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A STATE entry in pick mode is returned, even if it has children. Entries without
        // children do nothing outside pick mode.
        if (pickState && entry.kind == EntryKind.STATE) onStatePicked(entry.id)
        else if (entry.hasChildren) prefix.value = entry.id
    }
}
