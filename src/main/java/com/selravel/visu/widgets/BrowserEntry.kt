package com.selravel.visu.widgets

/**
 * Description:
 * Plain data model for one object in the widget browser. No serialization mark needed.
 *
 * Behavior:
 * - Stores display data and optional icon metadata.
 * - Only `STATE` entries are pickable.
 *
 * Arguments:
 * - Constructor fields hold IDs, label, kind, and optional icon payloads.
 */
internal data class BrowserEntry(
    val id: String,
    val label: String,
    val kind: EntryKind,
    val hasChildren: Boolean,
    val commonType: String? = null,
    val iconEmoji: String? = null,
    val iconDataUri: String? = null,
    val iconUrl: String? = null,
) {
    /**
     * Computed from kind on every read. Only STATE entries are pickable, even when hasChildren is
     * true, so the two flags are independent.
     */
    val isPickable: Boolean get() = kind == EntryKind.STATE
}
