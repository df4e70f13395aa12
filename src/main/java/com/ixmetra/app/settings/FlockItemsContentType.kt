package com.ixmetra.app.settings

/**
 * Maps a list index to the content type of that item; the index must lie within items.
 */
private class FlockItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
