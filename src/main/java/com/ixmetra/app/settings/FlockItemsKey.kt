package com.ixmetra.app.settings

/**
 * Maps a list index to the key of that item; the index must lie within items.
 */
private class FlockItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
