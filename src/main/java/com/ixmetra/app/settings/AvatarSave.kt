package com.ixmetra.app.settings

import android.content.Context
import android.net.Uri

import com.ixmetra.app.core.ui.toast

import java.io.File

// Copies the picked image into app storage and stores its path as the account avatar.
internal suspend fun saveAvatar(context: Context, uri: Uri, model: SettingsViewModel) {
    runCatching {
        // The path is fixed, so each new pick overwrites the previous avatar.
        val target = File(context.filesDir, "account/avatar.jpg")
        target.parentFile?.mkdirs()
        // A null stream copies nothing, yet the path is still stored.
        context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
        model.setAccountAvatar(target.absolutePath)
    }.onFailure {
        context.toast("图片读取失败，换一张试试")
    }
}
