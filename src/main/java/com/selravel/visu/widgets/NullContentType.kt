package com.selravel.visu.widgets

/** Default content type: null for every row. */
object NullContentType : (Any?) -> Any? {
    /**
     * Returning the same value for every row puts all rows into one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
