package com.ixmetra.app.settings

import kotlin.jvm.internal.Lambda

class MeScreenItemKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Lambda<Any>(1), Function1<Int, Any> {

    /**
     * Looks up the caller's key for the item at this index; an out-of-range index throws.
     */
    override fun invoke(index: Int) = key(items[index])

}
