/*
 * Turns PackageInstaller status broadcasts into calls to the update manager's onInstallResult.
 * When a session is waiting for the user, it opens the system confirm screen. onReceive routes
 * each status. launchConfirm first tries the Intent carried in the broadcast, then hands off to
 * launchConfirmFallback, which builds a confirm Intent from the session id. Success is reported as
 * null, and a confirm screen that cannot be opened is reported as STATUS_FAILURE.
 */
package com.ixmetra.app.core.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.ixmetra.app.App

/**
 * PackageInstaller 的事件回调。
 *
 *  STATUS_PENDING_USER_ACTION 时，extras 里带着系统的确认页 Intent（EXTRA_INTENT）。
 *  这里把 Intent 从 broadcast 中取出 startActivity(NEW_TASK)，拉起确认页。
 *  用 runCatching：若 startActivity 失败，不能让 receiver 抛异常拖垮进程。
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as? App ?: return
        // A broadcast without EXTRA_STATUS defaults to STATUS_FAILURE, so it reaches the else
        // branch and is reported as that failure code.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Only a failed launch is reported here; if the confirm screen opens, this branch
                // reports nothing.
                if (!launchConfirm(context, intent)) {
                    app.container.updateManager.onInstallResult(PackageInstaller.STATUS_FAILURE)
                }
            }
            PackageInstaller.STATUS_SUCCESS ->
                app.container.updateManager.onInstallResult(null)
            else ->
                app.container.updateManager.onInstallResult(status)
        }
    }

    /** @return 确认页是否已拉起。 */
    private fun launchConfirm(context: Context, intent: Intent): Boolean {
        // From TIRAMISU onward the typed getParcelableExtra overload is used; older releases use
        // the deprecated untyped one.
        val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
        if (confirm != null) {
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (runCatching { context.startActivity(confirm) }.isSuccess) return true
        }
        return launchConfirmFallback(context, intent)
    }

    /**
     * EXTRA_INTENT 为空或拉起失败时兜底：按 session id 手动拼系统安装确认页。
     */
    private fun launchConfirmFallback(context: Context, intent: Intent): Boolean {
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // A missing session id reads as -1, so the fallback gives up and returns false.
        if (sessionId < 0) return false
        val confirm = Intent(ACTION_CONFIRM_INSTALL).apply {
            putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return runCatching { context.startActivity(confirm) }.isSuccess
    }

    companion object {
        /** 安装结果广播的 action。 */
        const val ACTION_INSTALL_RESULT = "com.ixmetra.app.ACTION_INSTALL_RESULT"

        // 系统安装确认页的 action，用字面值做兜底。
        private const val ACTION_CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL"
    }
}
