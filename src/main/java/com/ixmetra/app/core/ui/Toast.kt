package com.ixmetra.app.core.ui

import android.content.Context
import android.widget.Toast

/** Short toast; called as toast(context, msg). */
fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

/** Same toast, called as context.toast(msg); its own JVM name, since both compile to toast(Context, String). */
@JvmName("toastOn")
fun Context.toast(msg: String) = toast(this, msg)
