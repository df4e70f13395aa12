package com.ixmetra.app.settings

import kotlin.jvm.internal.Lambda

/**
 * Maps every item to null, so all rows share one content type.
 */
object MeScreenDefaultContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {

    override fun invoke(it: Any?): Nothing? = null

}
