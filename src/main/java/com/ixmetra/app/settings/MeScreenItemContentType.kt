/*
 * Maps a list index to the content type of that item.
 */
package com.ixmetra.app.settings

class MeScreenItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {

    override fun invoke(index: Int) = contentType(items[index])

}
