/*
 * Content-type lambda that ignores its item and always returns null.
 */
package com.ixmetra.app.settings

object MeScreenDefaultContentType : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? = null

}
