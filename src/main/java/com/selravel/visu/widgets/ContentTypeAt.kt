package com.selravel.visu.widgets

/** Maps a list index to the content type of the item at that index. */
class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * The index must lie within items, as in ItemKeyAt.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
