package com.ixmetra.app.settings

/**
 * LazyListScope.items() helpers: the default content type, which is null
 * for every item.
 */
private val FlockItemsDefaultKey: (Any?) -> Any? = { null }
