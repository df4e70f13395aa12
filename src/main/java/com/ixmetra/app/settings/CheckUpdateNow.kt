package com.ixmetra.app.settings

import android.content.Context
import com.ixmetra.app.App
import com.ixmetra.app.core.ui.toast

/**
 * 「检查更新」：取不到版本信息时提示网络；有新版时弹出与启动检查相同的更新窗；否则提示已是最新。
 */
internal fun checkUpdateNow(model: SettingsViewModel, context: Context) {
    model.checkUpdate { r ->
        val info = r?.info
        when {
            r == null -> toast(context, "网络没连上，稍后再试")
            r.hasUpdate && info != null -> (context.applicationContext as App).container.updateManager.showPrompt(info)
            else -> toast(context, "已是最新版本")
        }
    }
}
